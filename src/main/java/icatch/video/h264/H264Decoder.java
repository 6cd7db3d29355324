/*
 * Turns one H.264 access unit into bottom-up B, G, R rows in the caller's buffer: jcodec decodes
 * into a YUV buffer kept across calls, ColorUtil converts that into a reused RGB picture, and the
 * cropped area is copied row by row.
 */
package icatch.video.h264;

import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * H.264 decoder (jcodec). decodeOneFrame decodes one access unit (Annex B) and writes the picture
 * as BMP pixel rows (see BMPImage) into the output buffer from its position.
 */
public class H264Decoder {
	private static final String LOGTAG = "__H264Decoder__";
	static final int MAX_WIDTH = 720;
	static final int MAX_HEIGHT = 576;

	private org.jcodec.codecs.h264.H264Decoder m_decoder = new org.jcodec.codecs.h264.H264Decoder();
	private byte[][] m_yuv;
	private Picture m_rgb;

	/**
	 * Returns (width << 16) | height of the decoded picture, or -1 when no picture came out (a
	 * P frame before the first I frame, broken data, a picture larger than MAX_WIDTH x MAX_HEIGHT
	 * or than the space left in out).
	 */
	public int decodeOneFrame(byte[] in, int offset, int length, ByteBuffer out) {
		try {
			// Made once at the largest size and reused, so a frame allocates no new YUV planes;
			// destroy drops it and the next call makes it again.
			if (m_yuv == null)
				m_yuv = Picture.create(MAX_WIDTH, MAX_HEIGHT, ColorSpace.YUV420J).getData();
			Picture yuv = m_decoder.decodeFrame(ByteBuffer.wrap(in, offset, length), m_yuv);
			if (yuv == null)
				return -1;
			int width = yuv.getCroppedWidth(), height = yuv.getCroppedHeight();
			int rowSize = BMPImage.rowSize(width);
			// Checked before any write, so a frame that does not fit leaves out untouched.
			if (out.remaining() < rowSize * height)
				return -1;
			if (m_rgb == null || m_rgb.getWidth() != yuv.getWidth() || m_rgb.getHeight() != yuv.getHeight())
				m_rgb = Picture.create(yuv.getWidth(), yuv.getHeight(), ColorSpace.RGB);
			ColorUtil.getTransform(yuv.getColor(), ColorSpace.RGB).transform(yuv, m_rgb);

			// jcodec keeps samples as value - 128; BMP rows run bottom-up in B, G, R order.
			byte[] rgb = m_rgb.getPlaneData(0);
			// Allocated once per call and only its first width * 3 bytes are written, so any bytes
			// past those stay zero in every row.
			byte[] row = new byte[rowSize];
			for (int y = height - 1; y >= 0; y--) {
				// The RGB plane holds three bytes per pixel with a stride of the full width; e.g.
				// startX 0, startY 8 and width 720 put row y 0 at byte 8 * 720 * 3 = 17280.
				int src = ((yuv.getStartY() + y) * m_rgb.getWidth() + yuv.getStartX()) * 3;
				for (int x = 0; x < width; x++, src += 3) {
					// Adding 128 maps a sample of -128 to byte 0 and 127 to 255.
					row[x * 3] = (byte) (rgb[src + 2] + 128);
					row[x * 3 + 1] = (byte) (rgb[src + 1] + 128);
					row[x * 3 + 2] = (byte) (rgb[src] + 128);
				}
				out.put(row);
			}
			// e.g. 720 x 576 gives 720 * 65536 + 576 = 47186496.
			return (width << 16) | height;
		} catch (Exception e) {
			Log.i(LOGTAG, "decodeOneFrame: " + e);
			return -1;
		}
	}

	public void destroy() {
		m_yuv = null;
		m_rgb = null;
	}
}
