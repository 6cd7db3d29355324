/*
 * Channel of a Moai video frame, returned by FrameHeader_Moai.Member() for types 0 and 1.
 */
package icatch.video.h264;

public class FrameHeaderVideo_Moai {
	private int m_channel;

	FrameHeaderVideo_Moai(int channel) { m_channel = channel; }

	public int channel() { return m_channel; }
}
