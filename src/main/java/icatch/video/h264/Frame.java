/*
 * Reusable buffers for one frame. The header and image positions record how far each buffer is
 * filled, and setCH, setType and setSize decode fields from the header bytes.
 */
package icatch.video.h264;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One frame of the X11 H.264 stream: the 64-byte header that follows the sync code (channel at
 * byte 0, type at 4, payload size at 8, 32-bit little-endian) and the payload.
 */
public class Frame {
	public static int HEADER_TYPE_I = 1;
	public static int HEADER_TYPE_P = 2;

	private byte[] m_header = new byte[64];
	/**
	 * Fixed 1 MiB payload buffer, so a frame's size() must fit within it.
	 */
	private byte[] m_image = new byte[1024 * 1024];
	private int m_headerPos, m_imagePos;
	private int m_ch, m_size, m_type;

	public byte[] header() { return m_header; }
	public byte[] image() { return m_image; }

	public void resetHeaderPos() { m_headerPos = 0; }
	public int headerPos() { return m_headerPos; }
	public void setHeaderPos(int pos) { m_headerPos = pos; }

	public void resetImagePos() { m_imagePos = 0; }
	public int imagePos() { return m_imagePos; }
	public void setImagePos(int pos) { m_imagePos = pos; }

	/**
	 * Each setter decodes from the header bytes at the time of the call, so call them only once
	 * the whole header is in.
	 */
	public void setCH() { m_ch = headerInt(0); }
	public void setType() { m_type = headerInt(4); }
	public void setSize() { m_size = headerInt(8); }

	public int ch() { return m_ch; }
	public int type() { return m_type; }
	public int size() { return m_size; }

	private int headerInt(int offset) {
		// Wraps the array on each call. Example: bytes 02 00 00 00 at offset 4 give type 2.
		return ByteBuffer.wrap(m_header).order(ByteOrder.LITTLE_ENDIAN).getInt(offset);
	}
}
