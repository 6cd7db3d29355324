package dvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.Picture;
import org.junit.After;
import org.junit.Test;

/** The stand-in DVR's streams, read as the app's requests and parsers read them. */
public class DvrServerTest
{
	static final byte[] DELIMITER = "\r\n--dvrboundary\r\n".getBytes(StandardCharsets.US_ASCII);

	private DvrServer m_dvr;
	private final H264Decoder m_decoder = new H264Decoder();

	@After
	public void close() throws IOException
	{
		m_dvr.close();
	}

	private DataInputStream get(String series, String target, String password, String header) throws IOException
	{
		if(m_dvr == null)
		{
			m_dvr = new DvrServer(0, series, new String[] {"Gate", "Yard", "Lobby"}, "admin", "123456");
			m_dvr.start();
		}
		Socket socket = new Socket("127.0.0.1", m_dvr.port());
		String auth = Base64.getEncoder().encodeToString(("admin:" + password).getBytes());
		socket.getOutputStream().write(("GET " + target + " HTTP/1.1\r\nAuthorization: Basic " + auth + "\r\n" + header + "\r\n").getBytes());
		return new DataInputStream(socket.getInputStream());
	}

	/** The response header through its blank line, as both clients read it. */
	private static String header(InputStream in) throws IOException
	{
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		while(!header.toString().endsWith("\r\n\r\n"))
			header.write(in.read());
		assertFalse(header.toString().contains("Content-Length"));
		return header.toString();
	}

	private static int indexOf(byte[] data, byte[] token, int from)
	{
		for(int i = from; i + token.length <= data.length; i++)
			if(Arrays.equals(data, i, i + token.length, token, 0, token.length))
				return i;
		return -1;
	}

	/** Decodes an Annex B access unit and checks it is a 320x240 picture whose first NAL is SPS (I) or a P slice. */
	private void decode(byte[] h264, boolean key)
	{
		assertArrayEquals(new byte[] {0, 0, 0, 1}, Arrays.copyOf(h264, 4));
		assertEquals(key ? 7 : 1, h264[4] & 0x1F);
		Picture picture = m_decoder.decodeFrame(ByteBuffer.wrap(h264), new byte[3][320 * 240]);
		assertEquals(320, picture.getWidth());
		assertEquals(240, picture.getHeight());
	}

	/** Checks a JPEG ends at its first EOI and decodes to 320x240. */
	private static void jpeg(byte[] jpeg) throws IOException
	{
		assertEquals(jpeg.length - 2, indexOf(jpeg, new byte[] {(byte)0xFF, (byte)0xD9}, 0));
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
		assertEquals(320, image.getWidth());
		assertEquals(240, image.getHeight());
	}

	/** Reads up to count multipart parts, split the way HTTP.Response_Multipart splits them: each one's data after its header. */
	private static List<ByteBuffer> parts(InputStream in, int count) throws IOException
	{
		List<ByteBuffer> parts = new ArrayList<>();
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		byte[] chunk = new byte[1 << 16];
		for(int start = 0, length; parts.size() < count && (length = in.read(chunk)) > 0; )
		{
			received.write(chunk, 0, length);
			byte[] data = received.toByteArray();
			for(int end; parts.size() < count && (end = indexOf(data, DELIMITER, start)) >= 0; start = end + DELIMITER.length)
			{
				int body = indexOf(data, "\r\n\r\n".getBytes(), start) + 4;
				parts.add(ByteBuffer.wrap(data, body, end - body).slice().order(ByteOrder.LITTLE_ENDIAN));
			}
		}
		return parts;
	}

	/** Checks Moai H.264 parts: Header_Moai (size, num 1) + FrameHeader_Moai (type, channel, sizes) + access unit. */
	private void moaiVideo(List<ByteBuffer> parts, int channel)
	{
		for(int i = 0; i < parts.size(); i++)
		{
			ByteBuffer part = parts.get(i);
			int size = part.limit() - 64;
			assertEquals(32 + size, part.getInt(24));
			assertEquals(1, part.getInt(28));
			assertEquals(i % 10 == 0 ? 0 : 1, part.getInt(32));
			assertEquals(channel, part.getInt(36));
			assertEquals(size, part.getInt(40));
			assertEquals(size, part.getInt(44));
			decode(Arrays.copyOfRange(part.array(), part.arrayOffset() + 64, part.arrayOffset() + part.limit()), i % 10 == 0);
		}
	}

	@Test
	public void x11H264Frames() throws IOException
	{
		DataInputStream in = get("X11Z", "/cgi-bin/net_video.cgi?chbits=2", "123456", "Accept: */*\r\nAccept-Language: UTF-8\r\n");
		assertTrue(header(in).startsWith("HTTP/1.1 200 OK\r\n"));
		for(int i = 0; i < 12; i++)
		{
			byte[] sync = new byte[4], frame = new byte[64];
			in.readFully(sync);
			assertArrayEquals(new byte[] {(byte)0xE4, (byte)0xF6, 0x4E, 0x03}, sync);
			in.readFully(frame);
			ByteBuffer header = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
			assertEquals(1, header.getInt(0));
			assertEquals(i % 10 == 0 ? 1 : 2, header.getInt(4));
			byte[] h264 = new byte[header.getInt(8)];
			in.readFully(h264);
			decode(h264, i % 10 == 0);
		}
	}

	@Test
	public void x11JpegOnePicturePerConnection() throws IOException
	{
		DataInputStream in = get("X11", "/cgi-bin/net_jpeg.cgi?ch=2", "123456", "Accept: */*\r\nAccept-Language: UTF-8\r\n");
		assertTrue(header(in).matches("HTTP/1\\.1 200 OK\r\n(.*\r\n)*Content-Type: image/jpeg\r\n(.*\r\n)*\r\n"));
		jpeg(in.readAllBytes());
	}

	@Test
	public void moaiH264Parts() throws IOException
	{
		DataInputStream in = get("Moai", "/cgi-bin/net_video.cgi?hq=0&iframe=4&pframe=4&complete=0", "123456", "");
		assertTrue(header(in).matches("HTTP/1\\.1 200 OK\r\n(.*\r\n)*Content-Type: [^\r]*boundary=--dvrboundary\r\n(.*\r\n)*\r\n"));
		moaiVideo(parts(in, 11), 2);
	}

	@Test
	public void moaiJpegPartsCycleTheMask() throws IOException
	{
		DataInputStream in = get("Moai", "/cgi-bin/net_jpeg.cgi?push=1&ch=15", "123456", "");
		header(in);
		List<ByteBuffer> parts = parts(in, 4);
		for(int i = 0; i < parts.size(); i++)
		{
			ByteBuffer part = parts.get(i);
			int eoi = part.limit() - 32;
			jpeg(Arrays.copyOfRange(part.array(), part.arrayOffset(), part.arrayOffset() + eoi));
			assertEquals(3, part.getInt(eoi));
			assertEquals(i % 3, part.getInt(eoi + 4));
			assertEquals(0L, part.getLong(eoi + 8));
		}
	}

	@Test
	public void playbackIsFiftyMoaiFramesThenTheEnd() throws IOException
	{
		DataInputStream in = get("X11", "/cgi-bin/net_playback.cgi?ch=1", "123456", "");
		header(in);
		byte[] stream = in.readAllBytes(), close = "\r\n--dvrboundary--\r\n".getBytes();
		int end = stream.length - close.length;
		assertEquals(end, indexOf(stream, close, 0));
		ByteArrayOutputStream delimited = new ByteArrayOutputStream();
		delimited.write(stream, 0, end);
		delimited.write(DELIMITER);
		List<ByteBuffer> parts = parts(new ByteArrayInputStream(delimited.toByteArray()), 100);
		assertEquals(50, parts.size());
		moaiVideo(parts, 1);
	}

	@Test
	public void wrongPasswordIs401() throws IOException
	{
		for(String target : new String[] {"/cgi-bin/net_video.cgi?chbits=1", "/cgi-bin/net_jpeg.cgi?ch=0"})
			assertEquals("HTTP/1.1 401 Unauthorized\r\n\r\n", new String(get("X11", target, "12345", "").readAllBytes()));
		m_dvr.close();
		m_dvr = null;
		assertEquals("HTTP/1.1 401 Unauthorized\r\n\r\n",
				new String(get("Moai", "/cgi-bin/net_jpeg.cgi?push=1&ch=1", "", "").readAllBytes()));
	}
}
