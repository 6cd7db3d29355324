/*
 * Channel of a Moai JPEG picture, returned by FrameHeader_Moai.Member() for type 3.
 */
package icatch.video.h264;

public class FrameHeaderJPEG_Moai {
	private int m_channel;

	FrameHeaderJPEG_Moai(int channel) { m_channel = channel; }

	public int channel() { return m_channel; }
}
