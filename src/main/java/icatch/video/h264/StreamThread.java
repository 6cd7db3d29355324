/*
 * Shared state of a stream's worker thread: the volatile m_run, m_socket and m_videoFrameCount are
 * read from other threads, and stop ends the worker before the decoder buffers are dropped.
 */
package icatch.video.h264;

import android.util.Log;

/**
 * Base of the DVR streams (Stream_X11, Stream_Moai). A stream receives the pictures for the
 * client's type, channel and turn on m_thread and writes them into the client's frame ring.
 */
public abstract class StreamThread {
	private static final String LOGTAG = "__StreamThread__";

	protected Client m_client;
	protected volatile ClientSocket m_socket;
	protected volatile boolean m_run = false;
	protected Thread m_thread;
	protected boolean m_first_I_coming = false;
	protected volatile int m_videoFrameCount = 0;
	protected int m_index = 0;
	protected boolean m_wait = false;
	protected H264DecodeCaller m_caller;
	protected H264Decoder m_h264;

	StreamThread(Client client) {
		m_client = client;
		m_h264 = new H264Decoder();
	}

	/** Makes m_thread; Event starts it. */
	public abstract void newThread();

	/**
	 * Stops the stream: its loops end on m_run, and closing the socket ends a receive under way
	 * (the threads take the IOException then as a normal stop). Waits for the thread to end.
	 */
	void stop() {
		// Cleared before the socket is closed, so a thread woken by the close finds m_run false
		// and takes it as a stop.
		m_run = false;
		if (m_socket != null)
			m_socket.close();
		try {
			m_thread.join();
		} catch (InterruptedException e) {
			Log.i(LOGTAG, "stop: interrupted");
		}
		// After join, so a worker that has ended is no longer decoding when the buffers go.
		destroy();
	}

	public void destroy() {
		m_h264.destroy();
	}

	public int decodedFrameCount() {
		return m_videoFrameCount;
	}

	/** Ring slot written last. */
	public int decodedFrameIndex() {
		// Adding the length keeps the sum non-negative; with length L, a count of 0 gives L - 1
		// and a count of L + 2 gives 1.
		return (m_videoFrameCount + Client.FRAME_BUFFER_LENGH - 1) % Client.FRAME_BUFFER_LENGH;
	}

	/** Lets a stream that waits for the next request go on. */
	public void requestStream() {
	}
}
