/*
 * Wraps one blocking TCP socket. connect waits at most CONNECT_TIMEOUT, and every later read waits
 * at most RECV_TIMEOUT. recv reports a timeout as -1 instead of throwing.
 */
package icatch.video.h264;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * One TCP connection of a stream to the DVR.
 */
public class ClientSocket {
	private static final String LOGTAG = "__ClientSocket__";
	private static final int CONNECT_TIMEOUT = 3000;
	private static final int RECV_TIMEOUT = 1000;

	/**
	 * Created unconnected. A closed Socket cannot connect again, so each connection needs a new
	 * ClientSocket.
	 */
	private Socket m_socket = new Socket();

	/**
	 * Returns 12290 (CLIENT_CONNECT_SUCCESS) once connected. An unknown host, a refused or timed
	 * out connection are thrown as UnknownHostException, ConnectException and
	 * SocketTimeoutException, which the streams report.
	 */
	public int connect(String ip, int port) throws IOException {
		m_socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
		// The read timeout applies to every later recv. Without it, a DVR that sends nothing would
		// block the reader indefinitely.
		m_socket.setSoTimeout(RECV_TIMEOUT);
		Log.i(LOGTAG, "connected to " + ip + ":" + port);
		return Msg.CLIENT_CONNECT_SUCCESS;
	}

	/**
	 * Returns the number of bytes read, 0 when len is 0, or -1 when nothing arrived within
	 * RECV_TIMEOUT or the DVR closed the connection. A close() by another thread is thrown.
	 */
	public int recv(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		try {
			// InputStream.read returns -1 at end of stream, so callers see a timeout and a closed
			// connection as the same -1.
			return m_socket.getInputStream().read(b, off, len);
		} catch (SocketTimeoutException e) {
			return -1;
		}
	}

	public void send(String data) throws IOException {
		// The string is sent as bytes in the platform default charset.
		m_socket.getOutputStream().write(data.getBytes());
	}

	public void close() {
		try {
			m_socket.close();
		} catch (IOException e) {
			Log.i(LOGTAG, "close: " + e.getMessage());
		}
	}
}
