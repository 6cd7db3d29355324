/*
 * Opens PlaybackActivity from the live view's playback button, using the intent the live view
 * asked for, and checks its screen and stream against a DvrServer on channel 2. loginOnLobby must
 * run before openPlayback, because the playback button belongs to the logged-in live view. close
 * in @After shuts the app and the server. One test plays the recording to its end and returns to
 * the live view; the other leaves early with the back key.
 */
package icatch.video.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import dvr.DvrServer;

/**
 * The playback screen, opened from the live view as a user would, against the stand-in DVR's
 * recording (DvrServer.PLAYBACK_FRAMES parts, each one frame, ended by the closing boundary).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	DvrServer dvr;
	LiveView app;
	ShadowActivity.IntentForResult toPlayback;
	PlaybackActivity playback;

	@After
	public void close() throws Exception {
		app.close();
		if (dvr != null)
			dvr.close();
	}

	/** Logs the live view in to the stand-in DVR and switches it to channel 2 (Lobby). */
	void loginOnLobby() throws Exception {
		dvr = new DvrServer(0, "X11", LiveViewTest.NAMES, "admin", "123456");
		dvr.start();
		app = new LiveView();
		app.login("Office", "127.0.0.1", dvr.port(), "123456", false);
		// Waits for a frame before switching, and again after, so that the live view is streaming
		// Lobby when playback opens.
		app.waitForFrames(1);
		app.main.findViewById(R.id.button_channel).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		app.waitForFrames(1);
	}

	void openPlayback() {
		app.main.findViewById(R.id.button_playback).performClick();
		toPlayback = shadowOf(app.main).getNextStartedActivityForResult();
		// The live view must ask for playback with request code 28672.
		assertEquals(28672, toPlayback.requestCode);
		playback = Robolectric.buildActivity(PlaybackActivity.class, toPlayback.intent).setup().get();
	}

	ImageView screen() {
		// The screen is the first child of the content view, an ImageView that shows each decoded
		// picture.
		return (ImageView) ((ViewGroup) playback.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void playbackShowsTheRecordingOfTheChannelAndEndsBackInTheLiveView() throws Exception {
		loginOnLobby();
		openPlayback();
		assertEquals("Loading…", LiveView.popup());
		app.waitFor("the first frame", () -> screen().getDrawable() != null);
		assertNull(LiveView.popup());
		// The same colour check as LiveViewTest.assertShows for channel 2, with the same tolerance
		// of 40 per byte.
		int expected = java.awt.Color.getHSBColor(2 * 0.29f, 0.7f, 0.8f).getRGB();
		int actual = ((BitmapDrawable) screen().getDrawable()).getBitmap().getPixel(300, 10);
		for (int shift = 0; shift < 24; shift += 8)
			assertEquals("colour " + Integer.toHexString(actual), (expected >> shift) & 0xFF, (actual >> shift) & 0xFF, 40);
		// At the end of the recording the activity finishes by itself without a popup, and it has
		// decoded exactly PLAYBACK_FRAMES frames.
		app.waitFor("the end of the recording", () -> playback.isFinishing());
		assertNull(LiveView.popup());
		assertEquals(DvrServer.PLAYBACK_FRAMES, playback.m_stream.decodedFrameCount());
		// The result goes back with no data, and the live view must then show Lobby again.
		shadowOf(app.main).receiveResult(toPlayback.intent, shadowOf(playback).getResultCode(), null);
		app.waitForFrames(2);
		LiveViewTest.assertShows(2, app, 0);
	}

	@Test
	public void backInTheMiddleStopsThePlayback() throws Exception {
		loginOnLobby();
		openPlayback();
		app.waitFor("the first frame", () -> screen().getDrawable() != null);
		playback.onBackPressed();
		assertTrue(playback.isFinishing());
		// Checked right after the back press with no wait, so stopping must end the stream's
		// thread before onBackPressed returns. Fewer frames than the recording holds have been
		// decoded.
		assertFalse(playback.m_stream.m_thread.isAlive());
		assertTrue(playback.m_stream.decodedFrameCount() < DvrServer.PLAYBACK_FRAMES);
	}
}
