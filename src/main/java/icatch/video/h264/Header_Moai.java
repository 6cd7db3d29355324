/*
 * Reads 32-bit little-endian fields of a Moai part header from a byte array, at offsets the caller
 * passes.
 */
package icatch.video.h264;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Header of one Moai H.264 part: type at byte 8, size of the frames at 24, number of frames at 28
 * (32-bit little-endian).
 */
public class Header_Moai {
	public static int SIZE = 32;

	private int m_type, m_size, m_num;

	public void setType(byte[] buf, int offset) { m_type = readInt(buf, offset); }
	public void setSize(byte[] buf, int offset) { m_size = readInt(buf, offset); }
	public void setNum(byte[] buf, int offset) { m_num = readInt(buf, offset); }

	public int num() { return m_num; }

	static int readInt(byte[] buf, int offset) {
		// An absolute read at offset: bytes 01 02 00 00 give 513, and fewer than four bytes from
		// offset throw IndexOutOfBoundsException.
		return ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getInt(offset);
	}
}
