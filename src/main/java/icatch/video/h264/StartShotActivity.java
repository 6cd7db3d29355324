/*
 * Shows the start_shot drawable stretched over the whole screen and finishes after SHOW_TIME
 * milliseconds or on a tap, whichever comes first.
 */
package icatch.video.h264;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * OEM start shot: a full-screen picture over the DVR list that closes by itself after a moment or
 * when tapped. It ends without a result, so LoginActivity takes it for no change.
 */
public class StartShotActivity extends Activity
{
	private static final String LOGTAG = "__StartShotActivity__";
	/**
	 * In milliseconds: the close is posted 2000 ms after onCreate.
	 */
	private static final int SHOW_TIME = 2000;

	private final Handler m_handler = new Handler();
	private final Runnable m_close = new Runnable() {
		public void run() {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.i(LOGTAG, "__onCreate__");
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window flags and features are set before setContentView; requestWindowFeature called
		// after it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		ImageView image = new ImageView(this);
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		image.setImageResource(R.drawable.start_shot);
		image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		setContentView(image);

		m_handler.postDelayed(m_close, SHOW_TIME);
	}

	@Override
	protected void onDestroy()
	{
		Log.i(LOGTAG, "__onDestroy__");
		// A tap can finish before the delay runs out; removing the posted close keeps it from
		// running after the activity is destroyed.
		m_handler.removeCallbacks(m_close);
		super.onDestroy();
	}
}
