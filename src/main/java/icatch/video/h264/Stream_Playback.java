/*
 * Requests net_playback.cgi for the channel fixed at construction, checks the reply status, then
 * splits the multipart body part by part and decodes each of the channel's frames into m_bmp under
 * its lock, posting a message per picture. The worker runs receiveStream once; m_run, cleared by
 * stop, silences its end and error messages.
 */
package icatch.video.h264;

import android.os.Handler;
import android.util.Log;

import icatch.video.h264.exception.HTTPException;
import icatch.video.h264.exception.HTTPUnauthorizedException;
import icatch.video.h264.exception.StreamParseException;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * The recording of the client's current channel, as the DVR plays it back: Moai H.264 parts
 * (Header_Moai, then FrameHeader_Moai and data for each frame) until the DVR ends the connection.
 * Each frame is decoded into a BMPImage of its own; the playback screen's handler is told with
 * Msg's DECODE_* codes, or with CLIENT_CONNECT_FAILED and the text of an error.
 */
public class Stream_Playback extends StreamThread {
	private static final String LOGTAG = "__Stream_Playback__";

	private Handler m_handler;
	private int m_ch;
	/**
	 * Room for the largest picture decodeOneFrame accepts, 576 rows of rowSize(720) bytes, after
	 * the 54 bytes that decode skips before the rows.
	 */
	final BMPImage m_bmp = new BMPImage(54 + BMPImage.rowSize(H264Decoder.MAX_WIDTH) * H264Decoder.MAX_HEIGHT);

	Stream_Playback(Client client, Handler handler) {
		super(client);
		m_handler = handler;
		// Read once, so frames keep following this channel even if the client's channel changes
		// later.
		m_ch = client.ch();
		newThread();
	}

	public void newThread() {
		m_run = true;
		m_thread = new Thread() {
			@Override
			public void run() {
				try {
					receiveStream();
					if (m_run)
						MessageFactory.sendMessage(m_handler, Msg.DECODE_STREAM_END);
				} catch (Exception e) {
					Log.i(LOGTAG, "run: " + e);
					// The text shown is chosen by exception class; any other failure, parse errors
					// included, shows exception_receive_stream.
					if (m_run)
						MessageFactory.sendMessage(m_handler, Msg.CLIENT_CONNECT_FAILED,
								(e instanceof UnknownHostException) ? R.string.exception_unknown_host
								: (e instanceof ConnectException) ? R.string.exception_connection_refused
								: (e instanceof HTTPUnauthorizedException) ? R.string.exception_http_401_unauthorized
								: R.string.exception_receive_stream);
				}
			}
		};
	}

	/** Plays the recording to its end: the DVR closes the connection after the closing boundary. */
	private void receiveStream() throws Exception {
		m_socket = new ClientSocket();
		m_socket.connect(m_client.ip(), m_client.port());
		HTTP http = new HTTP(m_socket, this);
		http.Request_Begin("GET", "/cgi-bin/net_playback.cgi?ch=" + Integer.toString(m_ch));
		http.Request_Authentication(m_client.user(), m_client.password());
		if (!http.Request())
			throw new HTTPException("!http.Request()");
		int[] statusCode = new int[1];
		StringBuffer boundary = new StringBuffer();
		http.Response_Receive(statusCode, new boolean[1], new int[1], boundary);
		// Any status other than 200 is thrown as HTTPUnauthorizedException, so it shows the 401
		// text.
		if (statusCode[0] != 200)
			throw new HTTPUnauthorizedException("statusCode=" + Integer.toString(statusCode[0]));

		ByteBuffer remain = ByteBuffer.allocate(1024 * 1024);
		int[] bodyLength = new int[1], bodyPos = new int[1];
		// A part is complete once the boundary after it has arrived; the bytes after that
		// boundary are moved to the buffer start and kept for the next part.
		while (http.Response_Multipart(true, boundary.toString(), remain.capacity(), remain.position(), remain, bodyLength, bodyPos) && m_run) {
			split(bodyPos[0], remain.array());
			// Skips the part, the boundary and 4 more bytes; e.g. bodyPos 1000, a 20-character
			// boundary and bodyLength 1500 give next 1024, so 476 bytes move to the start and the
			// position becomes 476.
			int next = bodyPos[0] + boundary.length() + 4;
			System.arraycopy(remain.array(), next, remain.array(), 0, bodyLength[0] - next);
			remain.position(bodyLength[0] - next);
		}
		// The closing boundary (the boundary and --) ends the last part.
		ByteBuffer close = ByteBuffer.allocate(4 + boundary.length()).put(("\r\n" + boundary + "--").getBytes());
		int end = HTTP.MemoryMemory(remain, close);
		// -1 means the closing boundary was not found, and the bytes left are not decoded.
		if (end > -1 && m_run)
			split(end, remain.array());
	}

	/** Decodes the frames of the channel in one part: [part headers CR LF CR LF] Header_Moai, frames. */
	private void split(int length, byte[] part) throws StreamParseException {
		int pos = 0;
		// Finds the first CR LF CR LF within length bytes; e.g. "Content-Type: x" then CR LF CR LF
		// puts pos at 19. If none is found, pos stays 0 and the header is read from the part's
		// start.
		for (int i = 3; i < length; i++) {
			if (part[i - 3] == '\r' && part[i - 2] == '\n' && part[i - 1] == '\r' && part[i] == '\n') {
				pos = i + 1;
				break;
			}
		}
		Header_Moai header = new Header_Moai();
		// Only the frame count is read; a part too short for it throws IndexOutOfBoundsException,
		// which reaches the worker's catch.
		header.setNum(part, pos + 28);
		pos += Header_Moai.SIZE;
		for (int i = 0; i < header.num(); i++) {
			FrameHeader_Moai frame = new FrameHeader_Moai(part, pos);
			pos += FrameHeader_Moai.SIZE;
			// After stepping past the frame header, the frame must lie within length bytes and its
			// decoded size must not exceed its stored size.
			if (pos > length || frame.actualSize() < 0 || frame.size() < frame.actualSize() || frame.size() > length - pos)
				throw new StreamParseException("Split error");
			Object video = frame.Member();
			if (video instanceof FrameHeaderVideo_Moai && ((FrameHeaderVideo_Moai) video).channel() == m_ch
					&& (m_first_I_coming || frame.type() == 0))
				decode(part, pos, frame.actualSize());
			pos += frame.size();
		}
	}

	private void decode(byte[] data, int offset, int length) {
		synchronized (m_bmp) {
			m_bmp.bytebuffer().clear();
			// Clearing then setting position 54 makes the rows start after that room.
			m_bmp.bytebuffer().position(54);
			int width_height = m_h264.decodeOneFrame(data, offset, length, m_bmp.bytebuffer());
			if (width_height < 0) {
				Log.i(LOGTAG, "decode: no picture");
				return;
			}
			m_bmp.setChannel(m_ch);
			// e.g. 47186496 unpacks to width 720 and height 576.
			m_bmp.setSizeInfo((width_height >> 16) & 0xffff, width_height & 0xffff);
			m_videoFrameCount++;
		}
		// Reached only after a successful decode and outside the lock, so the popup closes on the
		// first decoded picture.
		if (!m_first_I_coming) {
			m_first_I_coming = true;
			MessageFactory.sendMessage(m_handler, Msg.DECODE_FIRST_I_FRAME);
		}
		MessageFactory.sendMessage(m_handler, Msg.DECODE_KEEP_DRAW);
	}
}
