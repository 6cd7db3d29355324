/*
 * Drives LiveView against DvrServer instances on free local ports and checks what a user would
 * see: the channel and type labels, popups, the rows of list dialogs, and the colour of the
 * picture in each render cell. dvr starts a server and records it, so that close in @After can
 * stop every server and the app. choose and dialogRows open toolbar dialogs through their buttons.
 * assertShows compares a cell's pixel with the colour the server uses for a channel. Most tests
 * log in, wait for frames, act, then wait again before asserting.
 */
package icatch.video.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import dvr.DvrServer;

/**
 * Live view use, run as a user would against the stand-in DVR.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	/**
	 * The order fixes the channel indices: channel 0 is Gate and channel 2 is Lobby. PlaybackTest
	 * uses the same names.
	 */
	static final String[] NAMES = {"Gate", "Yard", "Lobby", "Garage", "Door"};

	List<DvrServer> dvrs = new ArrayList<DvrServer>();
	LiveView app;

	DvrServer dvr(String series) throws Exception {
		// Port 0 lets the server take a free port, which the tests read back through port().
		DvrServer dvr = new DvrServer(0, series, NAMES, "admin", "123456");
		dvr.start();
		dvrs.add(dvr);
		return dvr;
	}

	@After
	public void close() throws Exception {
		// Every test must assign app, because close uses it without a check.
		app.close();
		for (DvrServer dvr : dvrs)
			dvr.close();
	}

	/** The colour of channel ch's pictures on the stand-in DVR, and that of the picture shown in a cell. */
	static void assertShows(int ch, LiveView app, int cell) {
		// The expected colour for channel ch has hue ch * 0.29, with fixed saturation and
		// brightness; for example, channel 2 has hue 0.58. getRGB puts alpha in the top byte, so
		// the loop compares only the low three bytes.
		int expected = java.awt.Color.getHSBColor(ch * 0.29f, 0.7f, 0.8f).getRGB();
		int actual = app.render.m_cells[cell].getPixel(300, 10);
		for (int shift = 0; shift < 24; shift += 8)
			assertEquals("cell " + cell + " colour " + Integer.toHexString(actual), (expected >> shift) & 0xFF, (actual >> shift) & 0xFF, 40);
	}

	/** Rows of a list dialog opened with a toolbar button. */
	List<Object> dialogRows(int button) {
		app.main.findViewById(button).performClick();
		// The latest dialog is the one the click just opened.
		ListAdapter rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < rows.getCount(); i++)
			list.add(((Map<?, ?>) rows.getItem(i)).values().iterator().next());
		return list;
	}

	@Test
	public void connectingShowsTheChannelsAndTheFirstChannel() throws Exception {
		DvrServer x11 = dvr("X11");
		app = new LiveView();
		app.login("Office", "127.0.0.1", x11.port(), "123456", true);
		app.settle();
		// Right after login a Loading… popup shows, and it is gone once frames have arrived.
		assertEquals("Loading…", LiveView.popup());
		app.waitForFrames(3);
		assertNull(LiveView.popup());
		assertEquals("Gate", app.text(R.id.ch_text));
		assertEquals("H264", app.text(R.id.button_type));
		assertShows(0, app, 0);
		assertEquals(java.util.Arrays.asList((Object[]) NAMES), dialogRows(R.id.button_channel));
		// Five channels give two quarter rows: one for channels 1 to 4, and one for channel 5
		// alone.
		assertEquals(java.util.Arrays.asList("CH01 - CH04", "CH05"), dialogRows(R.id.button_quarter));
		BMPImage bmp = app.client.bmp(0);
		// The BMPImage's lock is held so that the byte array and position are read as one state.
		// The expected size, 54 + 320 * 3 * 240 = 230454, is a 54-byte BMP header plus 24-bit
		// pixels for 320x240.
		synchronized (bmp) {
			assertEquals('B', bmp.getByte()[0]);
			assertEquals(54 + 320 * 3 * 240, bmp.position());
		}
	}

	/** Chooses a row of the list dialog that a toolbar button opens. */
	void choose(int button, int row) {
		app.main.findViewById(button).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(row);
	}

	@Test
	public void dialogsAndTheTypeButtonSwitchWhatIsShown() throws Exception {
		DvrServer x11 = dvr("X11");
		app = new LiveView();
		// A last login argument of false gives the JPEG type and true gives H264, as the type
		// label checks show.
		app.login("Office", "127.0.0.1", x11.port(), "123456", false);
		app.waitForFrames(2);
		assertEquals("JPEG", app.text(R.id.button_type));
		choose(R.id.button_channel, 2);
		app.waitForFrames(2);
		assertEquals("Lobby", app.text(R.id.ch_text));
		assertShows(2, app, 0);
		// Quarter row 0 switches to channel mode 1. Cells 0 to 3 then show channels 0 to 3, and
		// the channel label is emptied.
		choose(R.id.button_quarter, 0);
		app.waitForFrames(8);
		assertEquals(1, app.client.channelMode());
		for (int cell = 0; cell < 4; cell++)
			assertShows(cell, app, cell);
		assertEquals("", app.text(R.id.ch_text));
		// The type button toggles the stream type and brings back the single channel that was
		// chosen before the quarter view, here Lobby.
		app.main.findViewById(R.id.button_type).performClick();
		app.waitForFrames(2);
		assertEquals("H264", app.text(R.id.button_type));
		assertEquals("Lobby", app.text(R.id.ch_text));
		assertShows(2, app, 0);
		app.main.findViewById(R.id.button_type).performClick();
		app.waitForFrames(2);
		assertEquals("JPEG", app.text(R.id.button_type));
		assertShows(2, app, 0);
	}

	@Test
	public void theLoginButtonLeadsToAnotherDvr() throws Exception {
		DvrServer x11 = dvr("X11"), moai = dvr("Moai");
		app = new LiveView();
		app.login("Office", "127.0.0.1", x11.port(), "123456", true);
		app.waitForFrames(2);
		choose(R.id.button_channel, 1);
		app.waitForFrames(2);
		// The old stream is kept so the test can check that its thread has ended once the app has
		// switched to the second DVR.
		StreamThread old = app.client.m_stream;
		app.main.findViewById(R.id.button_login).performClick();
		app.login("Shop", "127.0.0.1", moai.port(), "123456", false);
		app.waitForFrames(2);
		// The second server's Moai series gives a Stream_Moai, and the view starts over on channel
		// 0 with the type from the new login.
		assertTrue(!old.m_thread.isAlive() && app.client.m_stream instanceof Stream_Moai);
		assertEquals("Gate", app.text(R.id.ch_text));
		assertEquals("JPEG", app.text(R.id.button_type));
		assertShows(0, app, 0);
	}

	@Test
	public void aMoaiStreamStoppedBeforeItsThreadBeginsEndsAndSwitchesGoOn() throws Exception {
		DvrServer moai = dvr("Moai");
		app = new LiveView();
		app.login("Shop", "127.0.0.1", moai.port(), "123456", false);
		app.waitForFrames(2);
		// Event stops a stream right behind its start when two switches come in quick succession.
		StreamThread stream = new Stream_Moai(app.client);
		stream.stop();
		stream.m_thread.start();
		stream.m_thread.join(5000);
		assertFalse(stream.m_thread.isAlive());
		// Two choices in a row must end on the last one chosen, Lobby.
		choose(R.id.button_channel, 1);
		choose(R.id.button_channel, 2);
		app.waitForFrames(2);
		assertEquals("Lobby", app.text(R.id.ch_text));
		assertShows(2, app, 0);
	}

	@Test
	public void failedLoginsEndInPopupsAndTheAppGoesOn() throws Exception {
		DvrServer x11 = dvr("X11");
		// Opening and then closing a server socket yields a port where nothing listens, so
		// connecting to it is refused.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		app = new LiveView();
		// A wrong password must end in the 401 popup.
		app.login("Office", "127.0.0.1", x11.port(), "654321", true);
		app.settle();
		assertEquals(app.main.getString(R.string.exception_http_401_unauthorized), LiveView.popup());
		// After each failure the login button is pressed again, the way a user returns to the DVR
		// list.
		app.main.findViewById(R.id.button_login).performClick();
		app.login("Closed", "127.0.0.1", closed.getLocalPort(), "123456", true);
		app.settle();
		assertEquals(app.main.getString(R.string.exception_dvrobot_connect_failed), LiveView.popup());
		app.main.findViewById(R.id.button_login).performClick();
		app.login("Office", "127.0.0.1", x11.port(), "123456", true);
		app.waitForFrames(2);
		assertEquals("Gate", app.text(R.id.ch_text));
		assertShows(0, app, 0);
	}

	void rotate(String orientation) {
		RuntimeEnvironment.setQualifiers(orientation);
		// Sets the qualifiers first so that the configuration handed to the controller carries the
		// new orientation.
		app.controller.configurationChange(app.main.getResources().getConfiguration());
	}

	@Test
	public void rotatingShowsTheToolbarsOfTheOrientation() throws Exception {
		DvrServer x11 = dvr("X11");
		app = new LiveView();
		app.login("Office", "127.0.0.1", x11.port(), "123456", false);
		app.waitForFrames(2);
		rotate("+land");
		// In landscape the main toolbar and the channel panel are both hidden.
		assertEquals(View.GONE, app.main.getMainToorbar().getVisibility());
		assertEquals(View.GONE, app.main.findViewById(R.id.channel_panel_layout).getVisibility());
		rotate("+port");
		assertEquals(View.VISIBLE, app.main.getMainToorbar().getVisibility());
		assertEquals(View.VISIBLE, app.main.findViewById(R.id.channel_panel_layout).getVisibility());
		// The portrait PTZ toolbar stays hidden when the app returns to portrait.
		assertEquals(View.GONE, app.main.getPTZToolbarPortraint().getVisibility());
	}

	@Test
	public void quarterRowsNameTheFirstAndLastChannelOfTheirTurn() throws Exception {
		app = new LiveView();
		for (int count : new int[] {10, 9}) {
			// No DVR is involved here. Message 4099 goes straight to the handler with a chname
			// array whose length is all that matters; its names are null.
			android.os.Bundle data = new android.os.Bundle();
			data.putStringArray("chname", new String[count]);
			android.os.Message msg = android.os.Message.obtain(app.main.handler(), 4099);
			msg.setData(data);
			msg.sendToTarget();
			app.settle();
		}
		// The counts are sent as 10 and then 9, and the rows match 9 channels (1 to 4, 5 to 8, and
		// 9). This shows the rows are rebuilt from the last message rather than added to.
		assertEquals(java.util.Arrays.asList("CH01 - CH04", "CH05 - CH08", "CH09"), dialogRows(R.id.button_quarter));
	}
}
