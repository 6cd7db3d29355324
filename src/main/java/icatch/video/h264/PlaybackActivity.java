/*
 * Shows decoded frames in a full-screen ImageView: onCreate shows a loading popup and starts the
 * playback thread, whose messages reach m_handler on the main thread to close the popup, draw,
 * finish or show an error. Back and onDestroy stop the thread.
 */
package icatch.video.h264;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

/**
 * Playback screen, opened by the live view's playback button: it plays the recording of the
 * current channel that the DVR logged in to keeps, and goes back to the live view at its end or
 * on Back. An error shows its popup; the screen closes when the popup does.
 */
public class PlaybackActivity extends Activity {
	private static final String LOGTAG = "__PlaybackActivity__";

	private ImageView m_image;
	private ProgressShower m_popup;
	Stream_Playback m_stream = null;

	/**
	 * Made while the activity is built on the main thread, so its messages run there.
	 */
	private final Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Msg.DECODE_FIRST_I_FRAME:
				Log.i(LOGTAG, "DECODE_FIRST_I_FRAME");
				m_popup.dismiss();
				break;
			case Msg.DECODE_KEEP_DRAW:
				Bitmap picture;
				// Locks the same m_bmp that decode writes under, so the bytes aren't rewritten
				// mid-read; the length read is the buffer's position, the end of the last write.
				synchronized (m_stream.m_bmp) {
					picture = BitmapFactory.decodeByteArray(m_stream.m_bmp.getByte(), 0, m_stream.m_bmp.position());
				}
				// decodeByteArray gives null for bytes it cannot decode, which clears the view.
				m_image.setImageBitmap(picture);
				break;
			case Msg.DECODE_STREAM_END:
				Log.i(LOGTAG, "DECODE_STREAM_END");
				finish();
				break;
			case Msg.CLIENT_CONNECT_FAILED:
				showError(msg.arg1);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(LOGTAG, "__onCreate__");
		super.onCreate(savedInstanceState);
		m_image = new ImageView(this);
		m_image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		setContentView(m_image);

		Client client = Client.current();
		m_popup = new ProgressShower(this, getString(R.string.loading));
		m_popup.show();
		m_stream = new Stream_Playback(client, m_handler);
		m_stream.m_thread.start();
	}

	private void showError(int text) {
		Log.i(LOGTAG, "error: " + getString(text));
		// The loading popup goes first, so only the error popup stays on screen.
		if (m_popup != null)
			m_popup.dismiss();
		m_popup = new ProgressShower(this, getString(text));
		m_popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		m_popup.show();
	}

	@Override
	public void onBackPressed() {
		Log.i(LOGTAG, "__onBackPressed__");
		if (m_stream != null)
			m_stream.stop();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		Log.i(LOGTAG, "__onDestroy__");
		if (m_stream != null)
			m_stream.stop();
		// Drops messages still queued, so none reaches the handler after the activity is gone.
		m_handler.removeCallbacksAndMessages(null);
		if (m_popup != null)
			m_popup.dismiss();
		super.onDestroy();
	}
}
