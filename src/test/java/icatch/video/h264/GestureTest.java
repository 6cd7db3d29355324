/*
 * Drives the live view with synthetic touches, key events and clicks against a DvrServer started
 * per test, and checks channel and page changes, toolbar visibility, PTZ mode and the PTZ commands
 * the server receives. connect starts the server and logs in through LiveView; the gesture helpers
 * build touch sequences with fixed timings. assertCommands consumes the server's command log in
 * order, tracking its place in m_seen. close in @After shuts the app down before the server.
 */
package icatch.video.h264;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import icatch.video.h264.component.PresetPicker;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import dvr.DvrServer;

/**
 * Gestures on the live view and the PTZ control, run as a user would against the stand-in DVR
 * (PTZ camera on channel 0).
 */
@RunWith(RobolectricTestRunner.class)
public class GestureTest {
	/**
	 * ACTION_POINTER_DOWN with pointer index 1 in the index bits, as Android reports a second
	 * finger going down; with the platform's shift of 8 this is 5 | 256 = 261.
	 */
	static final int SECOND_DOWN = ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT);
	static final int SECOND_UP = ACTION_POINTER_UP | (1 << ACTION_POINTER_INDEX_SHIFT);

	DvrServer dvr;
	LiveView app;

	void connect(String series, boolean h264) throws Exception {
		// Port 0 is passed, and the port actually used is read back with port() after start.
		dvr = new DvrServer(0, series, LiveViewTest.NAMES, "admin", "123456").setPtz(new int[] {0}, 8);
		dvr.start();
		app = new LiveView();
		app.login("Office", "127.0.0.1", dvr.port(), "123456", h264);
		// Waiting for a first frame makes every test start with video running.
		app.waitForFrames(1);
	}

	@After
	public void close() throws Exception {
		app.close();
		dvr.close();
	}

	/**
	 * A horizontal swipe at y 200 in three moves 20 ms apart; from 250 to 50 goes left.
	 */
	void fling(float fromX, float toX) {
		app.touch(ACTION_DOWN, 20, fromX, 200);
		app.touch(ACTION_MOVE, 20, (fromX + toX) / 2, 200);
		app.touch(ACTION_MOVE, 20, toX, 200);
		app.touch(ACTION_UP, 20, toX, 200);
	}

	/**
	 * ms is the wait before the finger goes down; the up follows 20 ms later.
	 */
	void tap(long ms, float x, float y) {
		app.touch(ACTION_DOWN, ms, x, y);
		app.touch(ACTION_UP, 20, x, y);
	}

	/** Two fingers 100 px apart that move to span apart, then lift. */
	void pinch(float span) {
		app.touch(ACTION_DOWN, 20, 110, 200);
		app.touch(SECOND_DOWN, 20, 110, 200, 210, 200);
		// Both fingers stay centred on x 160, so pinch(200) spreads them to 60 and 260 and
		// pinch(40) brings them to 140 and 180.
		app.touch(ACTION_MOVE, 20, 160 - span / 2, 200, 160 + span / 2, 200);
		app.touch(SECOND_UP, 20, 160 - span / 2, 200, 160 + span / 2, 200);
		// The first finger lifts last, so the sequence ends with a plain ACTION_UP for one
		// pointer.
		app.touch(ACTION_UP, 20, 160 - span / 2, 200);
	}

	void drag(float x, float y) {
		app.touch(ACTION_DOWN, 20, 100, 250);
		// Screen y grows downwards, so a positive y drags up: drag(120, 10) ends at (220, 240).
		app.touch(ACTION_MOVE, 20, 100 + x, 250 - y);
		app.touch(ACTION_UP, 20, 100 + x, 250 - y);
	}

	/** Presses and releases a PTZ toolbar button. */
	void press(int button) {
		int[] at = new int[2];
		View view = app.main.findViewById(button);
		view.getLocationInWindow(at);
		// The touch lands on the centre of the button in window coordinates, the frame in which
		// main receives touches.
		app.touch(ACTION_DOWN, 20, at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
		app.touch(ACTION_UP, 20, at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
	}

	/** Waits until the DVR has received these PTZ commands since the last call. */
	void assertCommands(String... commands) throws Exception {
		app.settle();
		// Polling on the count lets slow delivery finish; the exact compare after it fails on any
		// extra or different command.
		LiveView.poll(Arrays.toString(commands), () -> dvr.ptzCommands().size() >= m_seen + commands.length);
		List<String> all = dvr.ptzCommands();
		assertEquals(Arrays.asList(commands), all.subList(m_seen, all.size()));
		// Advancing m_seen makes the next call check only commands sent after this one.
		m_seen = all.size();
	}

	int m_seen = 0;

	void rotate(String orientation) {
		RuntimeEnvironment.setQualifiers(orientation);
		// Forwarding the new configuration makes the running activity switch layout as it would on
		// a device rotation.
		app.controller.configurationChange(app.main.getResources().getConfiguration());
	}

	@Test
	public void gesturesMoveBetweenChannelsAndPages() throws Exception {
		connect("X11", false);
		// One fling left switches to the next channel's single view, whose name ch_text shows.
		fling(250, 50);
		app.waitForFrames(1);
		assertEquals("Yard", app.text(R.id.ch_text));
		fling(50, 250);
		fling(50, 250);
		app.waitForFrames(1);
		assertEquals("Door", app.text(R.id.ch_text));
		// A spread pinch in single view switches to channel mode 1 at turn 2.
		pinch(200);
		app.waitForFrames(1);
		assertTrue(app.client.channelMode() == 1 && app.client.channelTurn() == 2);
		fling(250, 50);
		app.waitForFrames(4);
		assertEquals(1, app.client.channelTurn());
		LiveViewTest.assertShows(3, app, 3);
		// Two quick taps at (80, 300) open the channel at that point of the page in single view,
		// here Lobby.
		tap(20, 80, 300);
		tap(60, 80, 300);
		app.waitForFrames(1);
		assertEquals("Lobby", app.text(R.id.ch_text));
		rotate("+land");
		// In landscape a tap on the video shows the main toolbar and the next tap hides it; the
		// 400 ms idle lets any delayed show or hide run.
		tap(20, 200, 150);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(View.VISIBLE, app.main.getMainToorbar().getVisibility());
		tap(20, 200, 150);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(View.GONE, app.main.getMainToorbar().getVisibility());
	}

	@Test
	public void aTapInLandscapeBeforeAnyLoginTogglesTheToolbar() throws Exception {
		dvr = new DvrServer(0, "X11", LiveViewTest.NAMES, "admin", "123456");
		dvr.start();
		app = new LiveView();
		rotate("+land");
		tap(20, 200, 150);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
		// Without a login the same tap leaves the toolbar hidden.
		assertEquals(View.GONE, app.main.getMainToorbar().getVisibility());
	}

	void back() {
		// A back press is sent as the down and up key events a device delivers.
		app.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void thePtzButtonEntersPtzModeAndExitOrBackLeavesIt() throws Exception {
		connect("X11", false);
		View ptz = app.main.findViewById(R.id.button_ptz);
		assertEquals(View.VISIBLE, ptz.getVisibility());
		ptz.performClick();
		assertTrue(app.client.ptzMode());
		assertEquals(View.VISIBLE, app.main.getPTZToolbarPortraint().getVisibility());
		// Portrait PTZ mode shows its own toolbar and leaves the main one INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, app.main.getMainToorbar().getVisibility());
		app.main.findViewById(R.id.button_exit_p).performClick();
		assertFalse(app.client.ptzMode());
		assertEquals(View.VISIBLE, app.main.getMainToorbar().getVisibility());
		rotate("+land");
		tap(20, 200, 150);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
		ptz.performClick();
		assertTrue(app.client.ptzMode());
		assertEquals(View.VISIBLE, app.main.getPTZToolbarLandscape().getVisibility());
		back();
		assertFalse(app.client.ptzMode());
		assertEquals(View.GONE, app.main.getPTZToolbarLandscape().getVisibility());
		app.main.findViewById(R.id.button_ptz).performClick();
		app.main.findViewById(R.id.button_exit_l).performClick();
		assertFalse(app.client.ptzMode());
		rotate("+port");
		// Flinging away from channel 0, the only channel connect sets up with PTZ, hides the PTZ
		// button.
		fling(250, 50);
		app.waitForFrames(1);
		assertEquals(View.GONE, ptz.getVisibility());
	}

	@Test
	public void inPtzModeDragsPinchesAndButtonsMoveTheCamera() throws Exception {
		connect("X11", true);
		app.main.findViewById(R.id.button_ptz).performClick();
		drag(120, 10);
		// Every gesture or button press is followed by a STOP for channel 0.
		assertCommands("PANTILT 0 5 5 170 0", "STOP 0");
		pinch(300);
		assertCommands("ZOOMIN 0 5", "STOP 0");
		pinch(40);
		assertCommands("ZOOMOUT 0 5", "STOP 0");
		press(R.id.button_iris_open_p);
		press(R.id.button_iris_close_p);
		press(R.id.button_focus_in_p);
		press(R.id.button_focus_out_p);
		assertCommands("IRISOPEN 0 5", "STOP 0", "IRISCLOSE 0 5", "STOP 0", "FOCUSIN 0 5", "STOP 0", "FOCUSOUT 0 5", "STOP 0");
	}

	/** The preset picker in the dialog that a PTZ toolbar button opened. */
	static PresetPicker picker(View view) {
		if (view instanceof PresetPicker)
			return (PresetPicker) view;
		// Depth-first search of the view tree; the first PresetPicker found is returned, or null
		// when there is none.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (picker(((ViewGroup) view).getChildAt(i)) != null)
				return picker(((ViewGroup) view).getChildAt(i));
		return null;
	}

	void choosePreset(int button, int preset) {
		app.main.findViewById(button).performClick();
		// The dialog the click opened is the latest one Robolectric recorded.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		PresetPicker picker = picker(dialog.getWindow().getDecorView());
		assertEquals(1, picker.getMinValue());
		assertEquals(8, picker.getMaxValue());
		picker.setValue(preset);
		// Confirming with the neutral button sends the preset set on the picker.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
	}

	@Test
	public void presetDialogsSendTheChosenPreset() throws Exception {
		connect("X11", false);
		app.main.findViewById(R.id.button_ptz).performClick();
		choosePreset(R.id.button_go_preset_p, 7);
		choosePreset(R.id.button_set_preset_p, 3);
		assertCommands("GOPRESET 0 7", "SETPRESET 0 3");
		// lastPreset shows the server kept the SETPRESET value.
		assertEquals(3, dvr.lastPreset(0));
	}

	@Test
	public void dragsSnapToTheAxisNearThem() throws Exception {
		connect("X11", false);
		app.main.findViewById(R.id.button_ptz).performClick();
		drag(10, 120);
		drag(100, 100);
		drag(-100, -10);
		// A drag mostly along one axis drops the other, as with (10, 120) and (-100, -10), while
		// the diagonal (100, 100) keeps both.
		assertCommands("PANTILT 0 5 5 0 170", "STOP 0", "PANTILT 0 5 5 150 150", "STOP 0", "PANTILT 0 5 5 -150 0", "STOP 0");
	}

	@Test
	public void moaiDragsShorterThan50PixelsAreIgnored() throws Exception {
		connect("Moai", false);
		app.main.findViewById(R.id.button_ptz).performClick();
		drag(30, 10);
		drag(120, -10);
		// On the Moai series the 30-pixel drag sends nothing and the 120-pixel one a pan of 120,
		// unlike the X11 values in the other tests.
		assertCommands("PANTILT 0 5 5 120 0", "STOP 0");
	}

	@Test
	public void aPinchOpensTheQuarterPageOfTheChannel() throws Exception {
		connect("X11", false);
		// Starting from single view of channel 3, the pinch lands on turn 1, not the turn 2
		// reached in the first test.
		app.main.switch2SingleChannel(3);
		app.waitForFrames(1);
		pinch(200);
		app.waitForFrames(1);
		assertEquals(1, app.client.channelTurn());
	}
}
