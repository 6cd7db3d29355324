/*
 * Runs UIMainActivity under Robolectric and gives tests a user's handle on it: logging in through
 * the DVR list and form activities, sending touches, reading texts and popups, and waiting for
 * video frames. The constructor takes the panel's FrameRender and sets up its surface so
 * waitForFrames can draw on the test thread. Waiting combines settle, which drains the main and
 * Event loopers, with poll, which rechecks a condition on wall-clock time. close comes last, as it
 * destroys the activity.
 */
package icatch.video.h264;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test support: the live view started under Robolectric and driven as a user would.
 */
class LiveView {
	/** A GL that draws nothing, for driving FrameRender where the panel's GL thread would. */
	static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] {GL10.class}, (proxy, method, args) -> null);

	/**
	 * setup takes the activity through create, start and resume, so main and client are ready
	 * before the constructor body runs.
	 */
	final ActivityController<UIMainActivity> controller = Robolectric.buildActivity(UIMainActivity.class).setup();
	final UIMainActivity main = controller.get();
	final Client client = main.client();
	final FrameRender render;

	LiveView() throws Exception {
		// m_render is private in GLPanel, so it is read by reflection.
		Field field = GLPanel.class.getDeclaredField("m_render");
		field.setAccessible(true);
		render = (FrameRender) field.get(main.panel());
		// The surface calls the panel's GL thread would make come first, sized to the screen, so
		// later onDrawFrame calls have a surface to draw on.
		render.onSurfaceCreated(GL, null);
		render.onSurfaceChanged(GL, (int) main.getScreenWidth(), (int) main.getScreenHeight());
	}

	/** Whether the DVR list of the last login() showed the start shot over it first. */
	boolean startShotShown;

	/**
	 * In the DVR list that the live view opened, adds an entry typed in the form and chooses it.
	 * A start shot over the list is waited out first.
	 */
	void login(String name, String ip, int port, String password, boolean h264) {
		// The list is the activity main started for a result; Robolectric does not launch started
		// activities, so it is built here from that intent.
		ShadowActivity.IntentForResult toList = shadowOf(main).getNextStartedActivityForResult();
		LoginActivity list = Robolectric.buildActivity(LoginActivity.class, toList.intent).setup().get();
		ShadowActivity.IntentForResult shot = shadowOf(list).getNextStartedActivityForResult();
		startShotShown = shot != null;
		if (startShotShown) {
			StartShotActivity startShot = Robolectric.buildActivity(StartShotActivity.class, shot.intent).setup().get();
			// Two seconds of looper time let the start shot finish before its result code goes
			// back to the list.
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
			shadowOf(list).receiveResult(shot.intent, shadowOf(startShot).getResultCode(), null);
		}
		list.findViewById(R.id.button_new).performClick();
		ShadowActivity.IntentForResult toForm = shadowOf(list).getNextStartedActivityForResult();
		ModifyDVRActivity form = Robolectric.buildActivity(ModifyDVRActivity.class, toForm.intent).setup().get();
		((EditText) form.findViewById(R.id.dvr_edit)).setText(name);
		((EditText) form.findViewById(R.id.ip_edit)).setText(ip);
		((EditText) form.findViewById(R.id.port_edit)).setText(Integer.toString(port));
		((EditText) form.findViewById(R.id.pass_edit)).setText(password);
		form.findViewById(h264 ? R.id.h264_radio : R.id.jpeg_radio).performClick();
		form.findViewById(R.id.button_save).performClick();
		// The form's result goes to the list, and idling lets the list show the new entry before
		// its last row is clicked.
		shadowOf(list).receiveResult(toForm.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		shadowOf(getMainLooper()).idle();
		ListView rows = list.findViewById(android.R.id.list);
		shadowOf(rows).performItemClick(rows.getCount() - 1);
		Intent result = shadowOf(list).getResultIntent();
		shadowOf(main).receiveResult(toList.intent, shadowOf(list).getResultCode(), result);
	}

	/** Runs the main looper and Event's thread until both are idle. */
	void settle() {
		// Each round idles the main looper and Event's thread so work one posts to the other runs;
		// three rounds and a last main idle cover a chain of such hand-offs.
		for (int i = 0; i < 3; i++) {
			shadowOf(getMainLooper()).idle();
			shadowOf(main.event().m_thread.getLooper()).idle();
		}
		shadowOf(getMainLooper()).idle();
	}

	/** Checks the condition every few milliseconds until it holds (at most 20 s). */
	static void poll(String what, BooleanSupplier condition) throws InterruptedException {
		// The deadline is wall-clock, not looper time, so conditions fed by other threads get real
		// time to come true.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Settles until the condition holds. */
	void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		poll(what, () -> {
			settle();
			return condition.getAsBoolean();
		});
	}

	/**
	 * Waits until the current stream has written n more frames into the ring, then draws as the
	 * panel does on each frame (a switch first clears the screen).
	 */
	void waitForFrames(int n) throws InterruptedException {
		settle();
		// The target is taken after a settle, so frames from earlier work already count.
		int target = client.streamVideoFrameCount() + n;
		waitFor(n + " frames", () -> client.streamVideoFrameCount() >= target);
		// Draws until no clear request is pending, then once more for the frame itself.
		while (main.panel()._requestClearCount > 0)
			render.onDrawFrame(GL);
		render.onDrawFrame(GL);
		settle();
	}

	/**
	 * Touches the window after ms milliseconds of the main looper's clock, with a finger at each
	 * x, y pair; the down time is that of the last ACTION_DOWN.
	 */
	void touch(int action, long ms, float... xy) {
		// Advancing the looper clock moves SystemClock.uptimeMillis under Robolectric, so events
		// carry the gaps the gestures ask for.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
		long now = SystemClock.uptimeMillis();
		// Only ACTION_DOWN resets the down time; a second finger's pointer-down keeps the first
		// finger's.
		if (action == MotionEvent.ACTION_DOWN)
			m_down = now;
		// xy holds one x, y pair per finger, so touch(ACTION_MOVE, 20, 60, 200, 260, 200) makes
		// two pointers with ids 0 and 1.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < properties.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Meta and button state, device, edge flags, source and flags are 0, and both precisions
		// are 1.
		main.dispatchTouchEvent(MotionEvent.obtain(m_down, now, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private long m_down;

	/** Text of the popup on screen, or null. */
	static String popup() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a ProgressDialog still showing counts; any other latest dialog gives null.
		return (dialog instanceof ProgressDialog && dialog.isShowing()) ? shadowOf((ProgressDialog) dialog).getMessage().toString() : null;
	}

	String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	void close() {
		// Pending clear requests are drawn off before the activity is paused, stopped and
		// destroyed.
		while (main.panel()._requestClearCount > 0)
			render.onDrawFrame(GL);
		controller.pause().stop().destroy();
	}
}
