/*
 * Adds to GestureDetector two flags that it never sets itself: both start false, and callers store
 * and read them through the setters and getters, so they hold whatever was last recorded.
 */
package icatch.video.h264;

import android.view.GestureDetector;

/**
 * Gesture detector that also keeps whether the last finger (ACTION_UP) and whether one of two
 * fingers (ACTION_POINTER_UP) has been lifted, as the panel records them.
 */
public class MyGestureDetector extends GestureDetector {
	private boolean m_actionUp = false;
	private boolean m_actionPointerUp = false;

	public MyGestureDetector(GestureDetector.SimpleOnGestureListener listener) {
		super(listener);
	}

	public void setActionUp(boolean up) { m_actionUp = up; }
	public boolean getActionUp() { return m_actionUp; }
	public void setActionPointerUp(boolean up) { m_actionPointerUp = up; }
	public boolean getActionPointerUp() { return m_actionPointerUp; }
}
