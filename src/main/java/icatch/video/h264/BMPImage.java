/*
 * Fixed-capacity byte buffer for one picture, plus the channel it came from. setSizeInfo writes a
 * BMP header into the first 54 bytes of the backing array without moving the buffer position.
 * Readers decode getByte() up to position().
 */
package icatch.video.h264;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One slot of the client's frame ring. It holds either a JPEG picture (from position 0) or a
 * decoded H.264 picture as a BMP file: the 54-byte header written by setSizeInfo, then 24-bit
 * BGR rows, bottom row first, each padded to 4 bytes. Both kinds are whole image files.
 */
public class BMPImage {
	private ByteBuffer m_buffer;
	private int m_channel;
	private boolean m_decodedDone = false;

	BMPImage(int capacity) {
		m_buffer = ByteBuffer.allocate(capacity);
	}

	public ByteBuffer bytebuffer() { return m_buffer; }
	public byte[] getByte() { return m_buffer.array(); }
	public int position() { return m_buffer.position(); }
	/**
	 * clear() sets the position back to 0, so the next picture overwrites the slot from its start.
	 */
	public void resetPos() { m_buffer.clear(); }

	public void setChannel(int channel) { m_channel = channel; }
	public int channel() { return m_channel; }

	public void setDecodedDone(boolean done) { m_decodedDone = done; }

	/** Bytes of one BMP pixel row: 3 per pixel, padded to a multiple of 4. */
	static int rowSize(int width) {
		// Example: width 5 needs 15 bytes, and (15 + 3) & ~3 = 16. Width 4 needs 12 bytes and
		// stays 12.
		return (width * 3 + 3) & ~3;
	}

	/** Writes the BMP file and info headers for a 24-bit picture of width x height. */
	public void setSizeInfo(int width, int height) {
		// Wraps the same array, so the header lands at offset 0 whatever the main buffer's
		// position is.
		ByteBuffer header = ByteBuffer.wrap(m_buffer.array(), 0, 54).order(ByteOrder.LITTLE_ENDIAN);
		// Example: 5 x 2 pixels gives 16 * 2 = 32 image bytes, so the file size field holds 86.
		int imageSize = rowSize(width) * height;
		header.put((byte) 'B').put((byte) 'M').putInt(54 + imageSize).putInt(0).putInt(54);
		header.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24);
		header.putInt(0).putInt(imageSize).putInt(2835).putInt(2835).putInt(0).putInt(0);
	}
}
