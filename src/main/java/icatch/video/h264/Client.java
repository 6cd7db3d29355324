/*
 * Holds the connection settings and view state shared by the activity, the Event thread, the
 * stream and the renderer. It also holds a ring of FRAME_BUFFER_LENGH BMPImage slots that the
 * stream fills and FrameRender reads by index. The robot and stream references are volatile
 * because the Event thread replaces them while other threads read them.
 */
package icatch.video.h264;

import android.util.Log;

import org.apache.commons.codec.binary.Base64;

/**
 * State of the live view: the DVR logged in to, the robot, the current stream with its type,
 * channel and quarter turn, the PTZ mode and the ring of received frames.
 */
public class Client {
	private static final String LOGTAG = "__Client__";

	public static int FRAME_BUFFER_LENGH = 8;

	private static Client s_current = null;

	private UIMainActivity m_main;
	private BMPImage[] m_bmp = new BMPImage[FRAME_BUFFER_LENGH];
	volatile LiteDVRobot m_robot = null;
	volatile StreamThread m_stream = null;

	private String m_ip, m_user, m_password;
	private int m_port = -1;
	private int m_ch = 0;
	private int m_turn = 0;
	private int m_type = 0;
	private int m_oldType = 0;
	private boolean m_ptzMode = false;
	private volatile boolean m_firstFrame = false;

	Client(UIMainActivity main) {
		m_main = main;
		// Each new client replaces the one that current() returns.
		s_current = this;
		for (int i = 0; i < FRAME_BUFFER_LENGH; i++) {
			// Each slot is sized for the largest decoded picture: 54 header bytes plus MAX_HEIGHT
			// padded rows of H264Decoder.MAX_WIDTH pixels.
			m_bmp[i] = new BMPImage(54 + BMPImage.rowSize(H264Decoder.MAX_WIDTH) * H264Decoder.MAX_HEIGHT);
		}
	}

	/** The client of the live view made last; the playback screen plays back from its DVR. */
	static Client current() { return s_current; }

	public UIMainActivity getMainActivity() { return m_main; }
	public BMPImage bmp(int index) { return m_bmp[index]; }
	public LiteDVRobot robot() { return m_robot; }

	/**
	 * values: DVR name, user, password, IP, port, stream type (string id of JPEG or H264), as
	 * LoginActivity returns them.
	 */
	public void setLoginData(String[] values, int ch, int turn) {
		m_user = values[1];
		m_password = values[2];
		m_ip = values[3];
		// Port and stream type are parsed from strings. A non-numeric value throws
		// NumberFormatException, and the user, password and IP set before it stay changed.
		m_port = Integer.parseInt(values[4]);
		m_type = Integer.parseInt(values[5]);
		// The loaded type also becomes the old type, so the two match until one of the setters
		// changes one.
		m_oldType = m_type;
		m_ch = ch;
		m_turn = turn;
	}

	public String ip() { return m_ip; }
	public int port() { return m_port; }
	public String user() { return m_user; }
	public String password() { return m_password; }

	/** user:password in Base64, for an Authorization: Basic header. */
	public String auth() {
		// user:password is turned into bytes with the platform default charset before encoding.
		return new String(Base64.encodeBase64((m_user + ":" + m_password).getBytes()));
	}

	public int ch() { return m_ch; }
	public void setChannel(int ch) { m_ch = ch; }
	public int channelTurn() { return m_turn; }
	public void setChannelTurn(int turn) { m_turn = turn; }
	public int type() { return m_type; }
	public void setType(int type) { m_type = type; }
	public int oldType() { return m_oldType; }
	public void setOldType(int type) { m_oldType = type; }

	/** 1 for the quarter view (type 0: four channels of a turn), 0 for a single channel. */
	public int channelMode() { return (m_type == 0) ? 1 : 0; }

	public boolean ptzMode() { return m_ptzMode; }
	public void setPTZMode(boolean mode) { m_ptzMode = mode; }

	/** Whether the first picture of the current stream has been drawn. */
	public boolean firstFrame() { return m_firstFrame; }
	public void setFirstFrame(boolean first) { m_firstFrame = first; }

	public int streamVideoFrameCount() {
		// Read once into a local, so the null check and the count use the same stream even if
		// stopStream clears the field meanwhile.
		StreamThread stream = m_stream;
		return (stream == null) ? 0 : stream.m_videoFrameCount;
	}

	void stopStream() {
		StreamThread stream = m_stream;
		if (stream != null) {
			// The field is cleared before stop(), so readers such as streamVideoFrameCount see no
			// stream while it shuts down.
			m_stream = null;
			stream.stop();
			Log.i(LOGTAG, "stream stopped");
		}
	}

	public void destroy() {
		stopStream();
		// After destroy() the client has neither stream nor robot, so a second call does nothing.
		if (m_robot != null) {
			m_robot.destroy();
			m_robot = null;
		}
	}
}
