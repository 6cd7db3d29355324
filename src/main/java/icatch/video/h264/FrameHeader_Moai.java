/*
 * Decodes the first 16 bytes of a Moai frame header from a byte array at a given offset, reading
 * each field with Header_Moai.readInt.
 */
package icatch.video.h264;

/**
 * Header in front of each Moai frame: type at byte 0 (0 = I video, 1 = P video, 2 = other, 3 = JPEG
 * picture), channel at 4, size at 8 (bytes up to the next header) and actual size at 12 (bytes
 * of the picture), 32-bit little-endian.
 */
public class FrameHeader_Moai {
	/**
	 * Full header length; the bytes after the four fields are not read here.
	 */
	public static int SIZE = 32;

	private int m_type, m_channel, m_size, m_actualSize;

	public FrameHeader_Moai(byte[] buf, int offset) {
		m_type = Header_Moai.readInt(buf, offset);
		m_channel = Header_Moai.readInt(buf, offset + 4);
		m_size = Header_Moai.readInt(buf, offset + 8);
		m_actualSize = Header_Moai.readInt(buf, offset + 12);
	}

	public int type() { return m_type; }
	public int size() { return m_size; }
	public int actualSize() { return m_actualSize; }

	/**
	 * The part of the header that its type gives meaning to: video frames and JPEG pictures name
	 * their channel; other types have none (null).
	 */
	public Object Member() {
		switch (m_type) {
		case 0:
		case 1:
			return new FrameHeaderVideo_Moai(m_channel);
		case 3:
			return new FrameHeaderJPEG_Moai(m_channel);
		}
		return null;
	}
}
