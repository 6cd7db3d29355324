/*
 * Tests the stream parsers by serving hand-built byte streams from a local server that answers one
 * connection (Dvr). Each stream is started directly through setLoginData and an event message
 * instead of the login screen. Payloads are real JPEGs from ImageIO or H.264 frames from jcodec,
 * wrapped in X11 frame headers or Moai part headers built with le. Results are read from the
 * client's BMP ring slots, decoded by BitmapFactory, or from the render cells. Each test ends with
 * stopQuietly, which stops the stream and checks that no message is still queued. The last test
 * checks which popup each failure ends in.
 */
package icatch.video.h264;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The streams' parsers on bytes built here: X11 sync and frame headers, Moai multipart parts
 * with their headers, and the popups of failed streams.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamParseTest {
	static final String OK = "HTTP/1.1 200 OK\r\n\r\n";
	/**
	 * The delimiter lines in the body carry the boundary value exactly as written here, with no
	 * extra leading --, so the parser is expected to match this text as it stands.
	 */
	static final String MULTIPART = "HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=--dvrb\r\n\r\n";
	static final String PART = "--dvrb\r\nContent-Type: application/octet-stream\r\n\r\n";
	/**
	 * NEXT ends one part and opens the next: a CRLF, the boundary, and a CRLF, 10 bytes in all.
	 */
	static final String NEXT = "\r\n--dvrb\r\n";

	LiveView app;

	@After
	public void close() {
		app.close();
	}

	/**
	 * Answers one connection's request with the chunks, one write each, then waits for the close.
	 * An empty chunk is a pause longer than a read's timeout.
	 */
	static class Dvr extends Thread {
		final ServerSocket server;
		final byte[][] chunks;
		/**
		 * Volatile because the server thread writes it and the test thread reads it.
		 */
		volatile String request = "";

		Dvr(byte[]... chunks) throws Exception {
			this.chunks = chunks;
			server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			// The socket is bound before start, so a client can connect as soon as the constructor
			// returns.
			start();
		}

		public void run() {
			try (ServerSocket listening = server; Socket socket = listening.accept()) {
				InputStream in = socket.getInputStream();
				// The whole request is read before answering, so the test can check its first
				// lines.
				request = request(in);
				OutputStream out = socket.getOutputStream();
				for (byte[] chunk : chunks) {
					out.write(chunk);
					out.flush();
					// An empty chunk writes nothing and sleeps 1500 ms. Other chunks are followed
					// by a 20 ms gap, so each chunk is likely to reach the client as a separate
					// read.
					Thread.sleep(chunk.length == 0 ? 1500 : 20);
				}
				// Blocks until the client closes the connection or sends a byte, which keeps the
				// socket open while the client parses.
				in.read();
			} catch (Exception e) {
				// the client closed the connection
			}
		}
	}

	static String request(InputStream in) throws Exception {
		StringBuilder text = new StringBuilder();
		// Reads one byte at a time, so nothing after the blank line that ends the header is
		// consumed.
		while (!text.toString().endsWith("\r\n\r\n"))
			text.append((char) in.read());
		return text.toString();
	}

	static byte[] bytes(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts)
			out.writeBytes(part instanceof String ? ((String) part).getBytes() : (byte[]) part);
		return out.toByteArray();
	}

	/** 32-bit little-endian values, zero-padded to size bytes. */
	static byte[] le(int size, int... values) {
		// For example, le(64, ch, type, length) gives 12 bytes of values followed by 52 zero
		// bytes. More values than size / 4 overflow the buffer.
		ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		for (int value : values)
			buffer.putInt(value);
		return buffer.array();
	}

	static BufferedImage picture(int rgb) {
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 240; y++)
			for (int x = 0; x < 320; x++)
				image.setRGB(x, y, rgb);
		return image;
	}

	static byte[] jpeg(int rgb) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(picture(rgb), "jpg", out);
		return out.toByteArray();
	}

	/** An I frame and then P frames of a picture in one colour. */
	static List<byte[]> h264(int rgb, int frames) {
		Picture image = Picture.create(320, 240, ColorSpace.RGB);
		byte[] data = image.getPlaneData(0);
		for (int i = 0; i < data.length; i += 3) {
			// jcodec's RGB planes hold each sample as a signed byte, shifted down by 128. rgb must
			// hold no bits above 0xFFFFFF.
			data[i] = (byte) ((rgb >> 16) - 128);
			data[i + 1] = (byte) (((rgb >> 8) & 0xFF) - 128);
			data[i + 2] = (byte) ((rgb & 0xFF) - 128);
		}
		Picture yuv = Picture.create(320, 240, ColorSpace.YUV420J);
		ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420J).transform(image, yuv);
		H264Encoder encoder = H264Encoder.createH264Encoder();
		List<byte[]> list = new ArrayList<byte[]>();
		for (int i = 0; i < frames; i++) {
			// Each frame is encoded into its own 200000-byte buffer, and only its remaining bytes
			// are copied out.
			ByteBuffer frame = encoder.encodeFrame(yuv, ByteBuffer.allocate(200000)).getData();
			byte[] out = new byte[frame.remaining()];
			frame.get(out);
			list.add(out);
		}
		return list;
	}

	static byte[] x11Frame(int ch, int type, byte[] payload) {
		// An X11 frame is four sync bytes, then a 64-byte little-endian header holding the
		// channel, type and payload length, then the payload. The header takes 68 bytes in all.
		return bytes(new byte[] {(byte) 0xE4, (byte) 0xF6, 0x4E, 0x03}, le(64, ch, type, payload.length), payload);
	}

	static byte[] moaiFrame(int type, int ch, byte[] payload) {
		// A Moai frame is a 32-byte header with the type, the channel and the payload length
		// twice, followed by the payload.
		return bytes(le(32, type, ch, payload.length, payload.length), payload);
	}

	void start(int series, int type, int ch, int turn, int port) throws Exception {
		app = new LiveView();
		// The login array holds the name, user, password, IP, port, and the type's resource id as
		// text; ch and turn follow it.
		app.client.setLoginData(new String[] {"dvr", "admin", "123456", "127.0.0.1", Integer.toString(port), Integer.toString(type)}, ch, turn);
		// The tests rely on event 4097 with a series to start that series' stream.
		app.main.event().sendMessage(4097, series);
	}

	/** Colour of the middle of a ring slot's picture (JPEG or decoded BMP). */
	int colour(int slot) {
		BMPImage bmp = app.client.bmp(slot);
		// The same decode works for a slot holding a JPEG or a decoded BMP, since only the bytes
		// up to position() are used.
		Bitmap bitmap = BitmapFactory.decodeByteArray(bmp.getByte(), 0, bmp.position());
		assertEquals(320, bitmap.getWidth());
		assertEquals(240, bitmap.getHeight());
		return bitmap.getPixel(160, 120);
	}

	static void assertColour(int expected, int actual) {
		for (int shift = 0; shift < 24; shift += 8)
			assertEquals("colour " + Integer.toHexString(actual), (expected >> shift) & 0xFF, (actual >> shift) & 0xFF, 12);
	}

	void stopQuietly() {
		// Pending 12292 messages are removed before 12291 is sent. After settle, the stream must
		// be gone and no 12289 left queued.
		app.main.handler().removeMessages(12292);
		app.main.event().sendMessage(12291);
		app.settle();
		assertNull(app.client.m_stream);
		assertFalse(app.main.handler().hasMessages(12289));
	}

	@Test
	public void x11FramesOfTheChannelAreDecodedFromTheFirstIFrame() throws Exception {
		List<byte[]> gate = h264(0x20C040, 1), yard = h264(0xC83030, 4);
		byte[] split = x11Frame(1, Frame.HEADER_TYPE_I, yard.get(0));
		Dvr dvr = new Dvr(bytes(OK, "junk", x11Frame(1, Frame.HEADER_TYPE_P, yard.get(1)), x11Frame(0, Frame.HEADER_TYPE_I, gate.get(0))),
				java.util.Arrays.copyOf(split, 100), java.util.Arrays.copyOfRange(split, 100, split.length),
				bytes(x11Frame(1, Frame.HEADER_TYPE_P, yard.get(1)), x11Frame(1, 7, new byte[50]), x11Frame(1, Frame.HEADER_TYPE_P, yard.get(2))));
		start(DVRSeries.X11, R.string.button_type_h264, 1, 0, dvr.server.getLocalPort());
		LiveView.poll("3 frames", () -> app.client.streamVideoFrameCount() == 3);
		// The request must name channel 1 as chbits=2 and carry the basic authorization header
		// built from the login.
		assertTrue(dvr.request.startsWith("GET /cgi-bin/net_video.cgi?chbits=2 HTTP/1.1\r\nAuthorization: Basic YWRtaW46MTIzNDU2\r\n"));
		for (int slot = 0; slot < 3; slot++) {
			assertEquals(1, app.client.bmp(slot).channel());
			assertColour(0xC83030, colour(slot));
		}
		// Message 12292 is still pending while the stream runs.
		assertTrue(app.main.handler().hasMessages(12292));
		stopQuietly();
	}

	@Test
	public void x11FramesAreFoundOutOfStepAndAcrossSlowReads() throws Exception {
		List<byte[]> yard = h264(0xC83030, 3);
		byte[] second = x11Frame(1, Frame.HEADER_TYPE_P, yard.get(1)), pause = new byte[0];
		// A cut point 68 header bytes plus half the picture into the second frame, which falls
		// inside its payload.
		int inPicture = 68 + yard.get(1).length / 2;
		// a stray byte before the first frame; a zero byte and then the second frame with its sync
		// code split and pauses in its header and its picture
		Dvr dvr = new Dvr(bytes(OK, "x", x11Frame(1, Frame.HEADER_TYPE_I, yard.get(0)), new byte[1], java.util.Arrays.copyOf(second, 2)), pause,
				java.util.Arrays.copyOfRange(second, 2, 30), pause, java.util.Arrays.copyOfRange(second, 30, inPicture), pause,
				java.util.Arrays.copyOfRange(second, inPicture, second.length), x11Frame(1, Frame.HEADER_TYPE_P, yard.get(2)));
		start(DVRSeries.X11, R.string.button_type_h264, 1, 0, dvr.server.getLocalPort());
		LiveView.poll("3 frames", () -> app.client.streamVideoFrameCount() == 3);
		for (int slot = 0; slot < 3; slot++)
			assertColour(0xC83030, colour(slot));
		stopQuietly();
	}

	@Test
	public void x11JpegPollingClosesTheConnectionOfEachPicture() throws Exception {
		// Each answer is the status line and one JPEG, with no length given, so the picture ends
		// when the connection does.
		byte[] answer = bytes(OK, jpeg(0x2020E0));
		AtomicInteger closed = new AtomicInteger();
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (ServerSocket listening = server) {
				for (;;) {
					try (Socket socket = listening.accept()) {
						InputStream in = socket.getInputStream();
						request(in);
						socket.getOutputStream().write(answer);
						// the next picture is answered once the app has closed this connection
						socket.setSoTimeout(3000);
						// read returns -1 once the app closes the connection. Any data, or 3 s
						// without a close, ends the server loop, so the count stops and the poll
						// fails.
						if (in.read() >= 0)
							return;
						closed.incrementAndGet();
					}
				}
			} catch (Exception e) {
				// the test ended
			}
		}).start();
		app = new LiveView();
		// Gives the channel list one entry before the stream starts.
		app.main.channelDialogContentHelper().list().add(new java.util.HashMap<String, Object>());
		app.client.setLoginData(new String[] {"dvr", "admin", "123456", "127.0.0.1", Integer.toString(server.getLocalPort()), Integer.toString(R.string.button_type_jpge)}, 0, 0);
		app.main.event().sendMessage(4097, DVRSeries.X11);
		// Three closed connections show that each picture was fetched on a connection of its own.
		LiveView.poll("3 closed connections", () -> closed.get() >= 3);
		assertColour(0x2020E0, colour(0));
		stopQuietly();
		server.close();
	}

	@Test
	public void moaiPartsAreSplitAtTheBoundaryWhereverItArrives() throws Exception {
		List<byte[]> gate = h264(0x20C040, 1), yard = h264(0xC83030, 3);
		// The channel 1 frames of types 0 and 1 are the three video frames expected. The type 2
		// frame and the channel 0 frame must not be counted. The second part has a Content-Type
		// line after its boundary and the third does not.
		byte[] body = bytes(PART, le(32, 0, 0, 5, 0, 0, 0, 0, 3), moaiFrame(2, 1, new byte[8]), moaiFrame(0, 0, gate.get(0)), moaiFrame(0, 1, yard.get(0)),
				NEXT, "Content-Type: application/octet-stream\r\n\r\n", le(32, 0, 0, 1, 0, 0, 0, 0, 1), moaiFrame(1, 1, yard.get(1)),
				NEXT, le(32, 0, 0, 1, 0, 0, 0, 0, 1), moaiFrame(1, 1, yard.get(2)), NEXT);
		// The first cut falls 100 bytes past the first part's header lines, inside its binary
		// data.
		int cut = bytes(PART).length + 100;
		// This is 5 bytes past the end of the boundary before the last part, inside that part's
		// 32-byte header. The last write is then the other 27 header bytes, the 32-byte frame
		// header, the payload, and the closing 10-byte NEXT.
		int inBoundary = body.length - yard.get(2).length - 32 - 32 - NEXT.length() + 5;
		Dvr dvr = new Dvr(bytes(MULTIPART), java.util.Arrays.copyOf(body, cut), java.util.Arrays.copyOfRange(body, cut, inBoundary),
				java.util.Arrays.copyOfRange(body, inBoundary, body.length));
		start(DVRSeries.Moai, R.string.button_type_h264, 1, 0, dvr.server.getLocalPort());
		LiveView.poll("3 frames", () -> app.client.streamVideoFrameCount() == 3);
		assertTrue(dvr.request.startsWith("GET /cgi-bin/net_video.cgi?hq=0&iframe=2&pframe=2&complete=0 HTTP/1.1\r\n"));
		for (int slot = 0; slot < 3; slot++) {
			assertEquals(1, app.client.bmp(slot).channel());
			assertColour(0xC83030, colour(slot));
		}
		stopQuietly();
	}

	@Test
	public void moaiQuarterPicturesGoToTheCellsOfTheirChannels() throws Exception {
		int[] colours = {0xE02020, 0x20E020, 0x2020E0, 0xE0E020, 0x20E0E0};
		int[] channels = {4, 5, 9, 6, 7};
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < channels.length; i++)
			body.writeBytes(bytes(PART, jpeg(colours[i]), le(32, 3, channels[i]), "\r\n"));
		body.writeBytes(bytes("--dvrb\r\n"));
		Dvr dvr = new Dvr(bytes(MULTIPART), body.toByteArray());
		// Starts with type 0 (neither type resource id), channel 0 and turn 2; the request must be
		// the JPEG push with ch=240.
		start(DVRSeries.Moai, 0, 0, 2, dvr.server.getLocalPort());
		LiveView.poll("5 pictures", () -> app.client.streamVideoFrameCount() == 5);
		assertTrue(dvr.request.startsWith("GET /cgi-bin/net_jpeg.cgi?push=1&ch=240 HTTP/1.1\r\n"));
		// Moves the received pictures into the cells before they are read.
		app.render.takeFrames();
		for (int cell = 0; cell < 4; cell++) {
			// Cells 0 to 3 expect the pictures at indices 0, 1, 3 and 4, which are channels 4 to
			// 7. The channel 9 picture counts among the five but lands in no cell.
			int i = (cell < 2) ? cell : cell + 1;
			assertColour(colours[i], app.render.m_cells[cell].getPixel(160, 120));
		}
		stopQuietly();
	}

	void assertPopup(int series, int type, int port, String host, int message) throws Exception {
		// ShadowDialog.reset clears the record of earlier dialogs before this attempt.
		ShadowDialog.reset();
		app = new LiveView();
		app.client.setLoginData(new String[] {"dvr", "admin", "123456", host, Integer.toString(port), Integer.toString(type)}, 0, 0);
		app.main.event().sendMessage(4097, series);
		app.waitFor("popup", () -> LiveView.popup() != null);
		assertEquals(app.main.getString(message), LiveView.popup());
		app.settle();
		// A failed stream leaves m_stream null once pending work has run.
		assertNull(app.client.m_stream);
		app.close();
		app = null;
	}

	@Test
	public void failedStreamsEndInTheirPopups() throws Exception {
		Dvr refusing = new Dvr(bytes("HTTP/1.1 401 Unauthorized\r\n\r\n"));
		assertPopup(DVRSeries.X11, R.string.button_type_h264, refusing.server.getLocalPort(), "127.0.0.1", R.string.exception_http_401_unauthorized);
		Dvr missing = new Dvr(bytes("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n"));
		// A 404 is expected to end in the same 401 popup text.
		assertPopup(DVRSeries.Moai, R.string.button_type_jpge, missing.server.getLocalPort(), "127.0.0.1", R.string.exception_http_401_unauthorized);
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		assertPopup(DVRSeries.X11, R.string.button_type_h264, closed.getLocalPort(), "127.0.0.1", R.string.exception_connection_refused);
		// Names under .invalid never resolve, so this lookup fails with an unknown host.
		assertPopup(DVRSeries.Moai, R.string.button_type_h264, 80, "dvr.invalid", R.string.exception_unknown_host);
		// assertPopup leaves app null, so a fresh LiveView is made for the close in @After.
		app = new LiveView();
	}
}
