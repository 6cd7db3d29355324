/*
 * Holds the decoder and two counters for a decode worker, which reads and advances them around
 * each onDecode call; subclasses reach the client through m_client.
 */
package icatch.video.h264;

/**
 * Counts and positions of the frames decoded from the client's ring by a decode worker, which
 * calls onDecode() for each frame.
 */
public abstract class H264DecodeCaller {
	protected Client m_client;
	private H264Decoder m_decoder;
	private int m_decodedCount = 0;
	private int m_decodeIndex = 0;

	/**
	 * Package-private, so only classes of this package make callers.
	 */
	H264DecodeCaller(Client client, H264Decoder decoder) {
		m_client = client;
		m_decoder = decoder;
	}

	protected abstract void onDecode();

	public H264Decoder getDecoder() { return m_decoder; }
	public int decodedCount() { return m_decodedCount; }
	public void decodedCountAddOne() { m_decodedCount++; }
	public int decodeIndex() { return m_decodeIndex; }
	public void setDecodeIndex(int index) { m_decodeIndex = index; }
}
