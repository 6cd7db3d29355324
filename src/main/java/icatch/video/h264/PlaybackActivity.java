package icatch.video.h264;

import android.app.Activity;

/**
 * Placeholder for the playback screen opened by the main toolbar's playback button.
 */
public class PlaybackActivity extends Activity {
}
