/*
 * Each call to jpeg() or h264() copies the background, drawn once in the constructor, and advances
 * one shared frame counter, so the bar moves 16 pixels per call whatever the format and comes back
 * to the left edge after 20 calls (20 × 16 = 320). The picture therefore changes with the number
 * of frames asked for, not with the time or any scene, as a real camera's would.
 */
package dvr;

// Part of the stand-in DVR (see DvrServer): one channel's camera, a generated 320x240 picture showing
// the channel's name and number on its own colour, with a bar that moves from frame to frame,
// given as a JPEG (javax.imageio) or as H.264 frames (jcodec's encoder).

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder.EncodedFrame;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

class Camera
{
	static final int WIDTH = 320, HEIGHT = 240;

	private final int m_channel;
	private final String m_name;
	private final BufferedImage m_background;
	static final int KEY_INTERVAL = 10;

	private final H264Encoder m_encoder = H264Encoder.createH264Encoder();
	private final Transform m_toYuv = ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420J);
	private int m_frameCount = 0;

	Camera(int channel, String name)
	{
		m_channel = channel;
		m_name = name;
		m_background = background();
		m_encoder.setKeyInterval(KEY_INTERVAL);
		// the pictures barely move, and a motion search would cost most of the frame period
		m_encoder.setMotionSearchRange(0);
	}

	/** The channel's colour, number and name, drawn once. */
	private BufferedImage background()
	{
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.getHSBColor(m_channel * 0.29f, 0.7f, 0.8f));
		graphics.fillRect(0, 0, WIDTH, HEIGHT);
		graphics.setColor(Color.WHITE);
		graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 96));
		graphics.drawString(Integer.toString(m_channel + 1), 20, 110);
		graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40));
		graphics.drawString(m_name, 20, 170);
		graphics.dispose();
		return image;
	}

	/** The next picture: the background with a white bar that moves along its bottom. */
	private BufferedImage picture()
	{
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		m_background.copyData(image.getRaster());
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(m_frameCount * 16 % WIDTH, 200, 32, 24);
		graphics.dispose();
		m_frameCount++;
		return image;
	}

	synchronized byte[] jpeg() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(picture(), "jpg", out);
		return out.toByteArray();
	}

	/** The next picture as an H.264 access unit: SPS, PPS and an IDR slice every KEY_INTERVAL frames, else a P slice. */
	EncodedFrame h264()
	{
		int[] pixels = ((DataBufferInt)picture().getRaster().getDataBuffer()).getData();
		Picture rgb = Picture.create(WIDTH, HEIGHT, ColorSpace.RGB);
		byte[] data = rgb.getPlaneData(0);
		for(int i = 0; i < pixels.length; i++)
		{
			data[3 * i] = (byte)((pixels[i] >> 16 & 0xFF) - 128);
			data[3 * i + 1] = (byte)((pixels[i] >> 8 & 0xFF) - 128);
			data[3 * i + 2] = (byte)((pixels[i] & 0xFF) - 128);
		}
		Picture yuv = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420J);
		m_toYuv.transform(rgb, yuv);
		ByteBuffer out = ByteBuffer.allocate(m_encoder.estimateBufferSize(yuv));
		return m_encoder.encodeFrame(yuv, out);
	}
}
