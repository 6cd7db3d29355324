package icatch.video.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import dvr.DvrServer;
import icatch.video.h264.exception.LiteError;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LiteDVRobot through the native library (liblitedvrobot.so on java.library.path) against the stand-in DVR. */
@RunWith(RobolectricTestRunner.class)
public class LiteDVRobotTest
{
	private final DvrServer m_dvr = new DvrServer(0, "Moai", new String[] {"Gate", "Yard", "Lobby"}, "admin", "123456")
			.setPtz(new int[] {1}, 8);
	private final LiteDVRobot m_robot = new LiteDVRobot();

	@After
	public void close() throws IOException
	{
		m_robot.destroy();
		m_dvr.close();
	}

	@Test
	public void connectReadsTheDvrAndSendsPtzCommands() throws IOException
	{
		m_dvr.start();
		assertEquals(LiteError.Ok, m_robot.connect("127.0.0.1", m_dvr.port(), "admin", "123456"));
		assertTrue(m_robot.isConnected());
		assertEquals(3, m_robot.getDVRSeries()); // DVRSeries.Moai
		assertEquals(3, m_robot.getChannelCount());
		assertEquals("Lobby", m_robot.getChannelName(2));
		assertEquals(0, m_robot.getPTZ(0));
		m_robot.goPreset(3);
		assertNotEquals(0, m_robot.getPTZ(1));
		assertEquals(8, m_robot.getPresentCount());
		m_robot.panTilt(3, 0, 1, 0, false);
		m_robot.zoomIn(2, true);
		m_robot.zoomOut(2, false);
		m_robot.focusIn(1, true);
		m_robot.focusOut(1, false);
		m_robot.irisOpen(4, true);
		m_robot.irisClose(4, false);
		m_robot.goPreset(5);
		m_robot.setPreset(6);
		m_robot.ack();
		m_robot.ptzStop();
		assertEquals(Arrays.asList("PANTILT 1 3 0 1 0", "ZOOMIN 1 2", "ZOOMOUT 1 2", "FOCUSIN 1 1", "FOCUSOUT 1 1",
				"IRISOPEN 1 4", "IRISCLOSE 1 4", "GOPRESET 1 5", "SETPRESET 1 6", "STOP 1"), m_dvr.ptzCommands());
		assertEquals(6, m_dvr.lastPreset(1));
		assertEquals(-1, m_dvr.lastPreset(0));
	}

	@Test
	public void connectErrorsAreMapped() throws Exception
	{
		m_dvr.start();
		assertEquals(LiteError.HTTP_401, m_robot.connect("127.0.0.1", m_dvr.port(), "admin", "654321"));
		assertFalse(m_robot.isConnected());
		assertEquals(0, m_robot.getChannelCount());
		assertEquals(LiteError.Connect_Error, m_robot.connect("no-such-dvr.invalid", m_dvr.port(), "admin", "123456"));
		try(ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			Thread thread = new Thread(() -> {
				try(Socket socket = peer.accept())
				{
					socket.getOutputStream().write("220 ready\n".getBytes());
					socket.getInputStream().read();
				}
				catch(IOException e)
				{
				}
			});
			thread.start();
			assertEquals(LiteError.Error, m_robot.connect("127.0.0.1", peer.getLocalPort(), "admin", "123456"));
			thread.join();
		}
		int closed = m_dvr.port();
		m_dvr.close();
		assertEquals(LiteError.Connect_Error, m_robot.connect("127.0.0.1", closed, "admin", "123456"));
	}
}
