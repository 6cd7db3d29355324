/*
 * One daemon thread accepts connections and starts one daemon thread for each, and the first line
 * read picks the protocol: a line starting with "GET " is taken as an HTTP request, anything else
 * as the robot's first line. Every H.264 stream makes its own Camera objects, so each stream
 * starts at frame 0 with a key frame, while single and pushed JPEGs share the cameras in
 * m_cameras. PTZ commands move nothing: they are checked, recorded and, for GOPRESET and
 * SETPRESET, kept as the channel's last preset, which ptzCommands() and lastPreset() give back.
 */
package dvr;

// Stand-in for the DVR (a device that can't be had here): a small server on 127.0.0.1 that serves the
// DVR's HTTP streams in the framing of its series (X11/X11Z: sync bytes and 64-byte frame headers, and
// one JPEG per request; Moai: multipart parts with Moai headers), a short recording for playback,
// and, on the same port, the requests of the native robot library (stubs/litedvrobot): one text
// line each, answered "OK [value]", "ERR <reason>" or "401". It keeps the PTZ commands it is sent.

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;

import org.jcodec.common.VideoEncoder.EncodedFrame;

public class DvrServer
{
	static final String BOUNDARY = "--dvrboundary";
	static final List<String> SERIES = Arrays.asList("Unknown", "X11", "X11Z", "Moai");
	public static final int FRAME_PERIOD = 100, PLAYBACK_FRAMES = 50;
	static final int X11_I = 1, X11_P = 2, MOAI_I = 0, MOAI_P = 1, MOAI_JPEG = 3;
	static final byte[] SYNC = {(byte)0xE4, (byte)0xF6, 0x4E, 0x03};

	private final int m_port;
	private final String m_series;
	private final String[] m_channels;
	private final String m_user, m_password;
	private final Camera[] m_cameras;	// the JPEG pictures' cameras; each H.264 stream has its own
	private int[] m_ptz = {0};
	private int m_presets = 16;
	private ServerSocket m_server;
	private Thread m_thread;
	private final Set<Socket> m_sockets = ConcurrentHashMap.newKeySet();
	private final List<String> m_ptzCommands = new ArrayList<>();
	private final Map<Integer, Integer> m_lastPreset = new HashMap<>();

	public DvrServer(int port, String series, String[] channels, String user, String password)
	{
		if(SERIES.indexOf(series) < 1)
			throw new IllegalArgumentException("series must be X11, X11Z or Moai: " + series);
		m_port = port;
		m_series = series;
		m_channels = channels;
		m_user = user;
		m_password = password;
		m_cameras = new Camera[channels.length];
		for(int i = 0; i < channels.length; i++)
			m_cameras[i] = new Camera(i, channels[i]);
	}

	public DvrServer setPtz(int[] channels, int presets)
	{
		m_ptz = channels.clone();
		m_presets = presets;
		return this;
	}

	public void start() throws IOException
	{
		m_server = new ServerSocket(m_port, 50, InetAddress.getLoopbackAddress());
		m_thread = new Thread(this::accept, "dvr");
		m_thread.setDaemon(true);
		m_thread.start();
	}

	public int port()
	{
		return m_server.getLocalPort();
	}

	public void close() throws IOException
	{
		m_server.close();
		try
		{
			// the port stays open until the accepting thread has left accept()
			m_thread.join();
		}
		catch(InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		for(Socket socket : m_sockets)
			socket.close();
	}

	public synchronized List<String> ptzCommands()
	{
		return new ArrayList<>(m_ptzCommands);
	}

	public synchronized int lastPreset(int channel)
	{
		return m_lastPreset.getOrDefault(channel, -1);
	}

	private void accept()
	{
		while(!m_server.isClosed())
		{
			try
			{
				Socket socket = m_server.accept();
				m_sockets.add(socket);
				Thread thread = new Thread(() -> serve(socket), "dvr-" + socket.getPort());
				thread.setDaemon(true);
				thread.start();
			}
			catch(IOException e)
			{
				// closed
			}
		}
	}

	private void serve(Socket socket)
	{
		try(socket)
		{
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String line = readLine(in);
			if(line != null && line.startsWith("GET "))
				http(line, in, socket.getOutputStream());
			else
				robot(line, in, socket.getOutputStream());
		}
		catch(IOException | InterruptedException e)
		{
			// the client went away or the server closed
		}
		finally
		{
			m_sockets.remove(socket);
		}
	}

	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for(int c; (c = in.read()) != '\n'; )
		{
			if(c < 0)
				return line.size() > 0 ? line.toString(StandardCharsets.UTF_8) : null;
			if(c != '\r')
				line.write(c);
		}
		return line.toString(StandardCharsets.UTF_8);
	}

	// ---- the robot's requests -------------------------------------------------------------------

	private void robot(String line, InputStream in, OutputStream out) throws IOException
	{
		boolean loggedIn = false;
		for( ; line != null; line = readLine(in))
		{
			String[] words = line.split(" ");
			String reply;
			if(words[0].equals("LOGIN"))
			{
				loggedIn = line.equals("LOGIN " + m_user + " " + m_password);
				reply = loggedIn ? "OK" : "401";
				line = "LOGIN " + (words.length > 1 ? words[1] : "");
			}
			else
				reply = loggedIn ? command(words) : "401";
			System.out.println("ROBOT " + line + " -> " + reply);
			out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
		}
	}

	private String command(String[] words)
	{
		try
		{
			int channel = words.length > 1 ? Integer.parseInt(words[1]) : -1;
			switch(words[0])
			{
			case "ACK": return "OK";
			case "SERIES": return "OK " + SERIES.indexOf(m_series);
			case "CHANNELS": return "OK " + m_channels.length;
			case "NAME": return channel >= 0 && channel < m_channels.length ? "OK " + m_channels[channel] : "ERR no channel";
			case "PTZ": return hasPtz(channel) ? "OK 1" : "OK 0";
			case "PRESETS": return hasPtz(channel) ? "OK " + m_presets : "ERR no ptz";
			default: return ptzCommand(words, channel);
			}
		}
		catch(NumberFormatException e)
		{
			return "ERR bad number";
		}
	}

	private boolean hasPtz(int channel)
	{
		return channel >= 0 && channel < m_channels.length && Arrays.stream(m_ptz).anyMatch(ptz -> ptz == channel);
	}

	private synchronized String ptzCommand(String[] words, int channel)
	{
		int index = Arrays.asList("STOP", "ZOOMIN", "ZOOMOUT", "FOCUSIN", "FOCUSOUT", "IRISOPEN", "IRISCLOSE",
				"GOPRESET", "SETPRESET", "PANTILT").indexOf(words[0]);
		// STOP takes only a channel (2 words), ZOOMIN through SETPRESET take a channel and one
		// number (3 words), and PANTILT takes a channel and four numbers (6 words). The numbers
		// are parsed only so that a bad one is answered with ERR bad number; none of them acts.
		// For example, "ZOOMIN 1 5" on a PTZ channel is just added to the list and answered OK.
		if(index < 0 || words.length != (index == 0 ? 2 : index < 9 ? 3 : 6))
			return "ERR bad command";
		if(!hasPtz(channel))
			return "ERR no ptz";
		for(int i = 2; i < words.length; i++)
			Integer.parseInt(words[i]);
		m_ptzCommands.add(String.join(" ", words));
		if(words[0].endsWith("PRESET"))
			m_lastPreset.put(channel, Integer.parseInt(words[2]));
		return "OK";
	}

	// ---- HTTP streams -------------------------------------------------------------------------

	private void http(String requestLine, InputStream in, OutputStream out) throws IOException, InterruptedException
	{
		String authorization = "";
		for(String line; (line = readLine(in)) != null && !line.isEmpty(); )
			if(line.regionMatches(true, 0, "Authorization: Basic ", 0, 21))
				authorization = line.substring(21).trim();
		String target = requestLine.split(" ")[1];
		String path = target.replaceFirst("\\?.*", "");
		Map<String, Integer> query = new HashMap<>();
		for(String parameter : target.replaceFirst("^[^?]*\\??", "").split("&"))
			if(parameter.matches("\\w+=\\d{1,9}"))
				query.put(parameter.split("=")[0], Integer.parseInt(parameter.split("=")[1]));
		String kind = path.equals("/cgi-bin/net_playback.cgi") ? "playback"
				: !path.matches("/cgi-bin/net_(video|jpeg)\\.cgi") ? "none"
				: (m_series.equals("Moai") ? "Moai " : "X11 ") + (path.contains("video") ? "video" : query.containsKey("push") ? "push" : "jpeg");
		int ch = query.getOrDefault("ch", -1);
		int[] channels = {};
		switch(kind)
		{
		case "playback":
		case "X11 jpeg": channels = ch >= 0 && ch < m_channels.length ? new int[] {ch} : channels; break;
		case "X11 video": channels = IntStream.of(channels(query.getOrDefault("chbits", 0))).limit(1).toArray(); break;
		case "Moai video": channels = channels(query.getOrDefault("iframe", 0)); break;
		case "Moai push": channels = channels(ch); break;
		}
		String status = !authorized(authorization) ? "401 Unauthorized"
				: channels.length == 0 ? "404 Not Found" : "200 OK";
		System.out.println("GET " + target + " -> " + status);
		if(!status.startsWith("200"))
		{
			out.write(("HTTP/1.1 " + status + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			return;
		}
		switch(kind)
		{
		// Playback, whatever the series, is a newly generated Moai-style stream of PLAYBACK_FRAMES
		// (50) frames at FRAME_PERIOD (100 ms), about 5 seconds, ended by the closing boundary.
		// Nothing recorded earlier is replayed.
		case "playback": moaiVideo(out, channels, PLAYBACK_FRAMES); break;
		case "Moai video": moaiVideo(out, channels, -1); break;
		case "Moai push": moaiJpeg(out, channels); break;
		case "X11 video": x11Video(out, channels[0]); break;
		default:
			header(out, "image/jpeg");
			out.write(m_cameras[channels[0]].jpeg());
		}
	}

	private boolean authorized(String authorization)
	{
		try
		{
			return new String(Base64.getDecoder().decode(authorization), StandardCharsets.UTF_8).equals(m_user + ":" + m_password);
		}
		catch(IllegalArgumentException e)
		{
			return false;
		}
	}

	/** The channels of a bit mask that this DVR has, lowest first. */
	private int[] channels(int mask)
	{
		return IntStream.range(0, Math.min(m_channels.length, 32)).filter(ch -> (mask >> ch & 1) != 0).toArray();
	}

	private static void header(OutputStream out, String contentType) throws IOException
	{
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + contentType + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
	}

	/** Sleeps until frame number frame + 1 is due. */
	private static void pace(long start, long frame) throws InterruptedException
	{
		Thread.sleep(Math.max(0, start + (frame + 1) * FRAME_PERIOD - System.currentTimeMillis()));
	}

	private static byte[] bytes(ByteBuffer buffer)
	{
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return bytes;
	}

	private static ByteBuffer le(int size)
	{
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** X11/X11Z: sync, 64-byte frame header (channel, type, size, time in ms) and an H.264 access unit per frame. */
	private void x11Video(OutputStream out, int channel) throws IOException, InterruptedException
	{
		Camera camera = new Camera(channel, m_channels[channel]);
		long start = System.currentTimeMillis();
		header(out, "application/octet-stream");
		for(int frame = 0; ; frame++)
		{
			EncodedFrame encoded = camera.h264();
			boolean key = encoded.isKeyFrame();
			byte[] h264 = bytes(encoded.getData());
			ByteBuffer buffer = le(4 + 64 + h264.length).put(SYNC).putInt(channel).putInt(key ? X11_I : X11_P)
					.putInt(h264.length).putLong(System.currentTimeMillis() - start);
			buffer.position(4 + 64);
			out.write(buffer.put(h264).array());
			pace(start, frame);
		}
	}

	/** Moai H.264: one part per frame, each Header_Moai + FrameHeader_Moai + access unit; frames < 0 for no end. */
	private void moaiVideo(OutputStream out, int[] channels, int frames) throws IOException, InterruptedException
	{
		Camera[] cameras = new Camera[channels.length];
		for(int i = 0; i < channels.length; i++)
			cameras[i] = new Camera(channels[i], m_channels[channels[i]]);
		long start = System.currentTimeMillis();
		header(out, "multipart/x-mixed-replace; boundary=" + BOUNDARY);
		for(int frame = 0; frame != frames; frame++)
		{
			int index = frame % channels.length;
			EncodedFrame encoded = cameras[index].h264();
			boolean key = encoded.isKeyFrame();
			byte[] h264 = bytes(encoded.getData());
			ByteBuffer data = le(32 + 32 + h264.length).putInt(24, 32 + h264.length).putInt(28, 1).position(32)
					.putInt(key ? MOAI_I : MOAI_P).putInt(channels[index]).putInt(h264.length).putInt(h264.length);
			data.position(64);
			part(out, "application/octet-stream", data.put(h264).array());
			pace(start, frame);
		}
		out.write((BOUNDARY + "--\r\n").getBytes(StandardCharsets.US_ASCII));
	}

	/** Moai JPEG: one part per picture, the JPEG followed by a FrameHeader_Moai (JPEG type, channel). */
	private void moaiJpeg(OutputStream out, int[] channels) throws IOException, InterruptedException
	{
		long start = System.currentTimeMillis();
		header(out, "multipart/x-mixed-replace; boundary=" + BOUNDARY);
		for(int frame = 0; ; frame++)
		{
			int channel = channels[frame % channels.length];
			byte[] jpeg = m_cameras[channel].jpeg();
			ByteBuffer data = le(jpeg.length + 32).put(jpeg).putInt(MOAI_JPEG).putInt(channel);
			part(out, "image/jpeg", data.array());
			pace(start, frame);
		}
	}

	private static void part(OutputStream out, String contentType, byte[] data) throws IOException
	{
		ByteArrayOutputStream part = new ByteArrayOutputStream();
		part.write((BOUNDARY + "\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		part.write(data);
		part.write("\r\n".getBytes(StandardCharsets.US_ASCII));
		out.write(part.toByteArray());
	}

	// ---- command line -----------------------------------------------------------------------------

	public static void main(String[] args) throws Exception
	{
		Map<String, String> options = new HashMap<>(Map.of("--port", "8080", "--series", "X11",
				"--channels", "CH1,CH2,CH3,CH4", "--user", "admin", "--password", "123456", "--ptz", "0", "--presets", "16"));
		for(int i = 0; i + 1 < args.length; i += 2)
			if(options.put(args[i], args[i + 1]) == null)
				throw new IllegalArgumentException("unknown option " + args[i]);
		DvrServer server = new DvrServer(Integer.parseInt(options.get("--port")), options.get("--series"),
				options.get("--channels").split(","), options.get("--user"), options.get("--password"));
		server.setPtz(Arrays.stream(options.get("--ptz").split(",")).filter(s -> !s.isEmpty()).mapToInt(Integer::parseInt).toArray(),
				Integer.parseInt(options.get("--presets")));
		server.start();
		System.out.println("DVR " + server.m_series + " on 127.0.0.1:" + server.port() + ", channels "
				+ String.join(",", server.m_channels) + ", user " + server.m_user + ", PTZ on channels "
				+ options.get("--ptz") + " with " + server.m_presets + " presets");
		server.m_thread.join();
	}
}
