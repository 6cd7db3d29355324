/*
 * Tracks the span and midpoint of a two-finger touch and reports begin, each change and end to one
 * listener; a null m_center marks that no scale is under way.
 */
package icatch.video.h264;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Pinch detector for events with exactly two fingers down: the scale begins when the second
 * finger comes down (or at the first move of two fingers), goes on with each move and ends when
 * one of the two is lifted.
 */
public class ScaleGestureDetector {
	public interface OnScaleGestureListener {
		boolean onScale(ScaleGestureDetector detector);
		boolean onScaleBegin(ScaleGestureDetector detector);
		void onScaleEnd(ScaleGestureDetector detector);
	}

	private OnScaleGestureListener m_listener;
	private PointF m_center = null;  // midpoint of the two fingers; null while no scale is under way
	private float m_currentSpan, m_previousSpan;

	public ScaleGestureDetector(Context context, OnScaleGestureListener listener) {
		m_listener = listener;
	}

	/** Distance between the two fingers now and at the event before. */
	public float getCurrentSpan() { return m_currentSpan; }
	public float getPreviousSpan() { return m_previousSpan; }

	public void resetCenterXY() {
		m_center = null;
	}

	public boolean onTouchEvent(MotionEvent event) {
		// Other counts are ignored and return false; on ACTION_POINTER_UP Android still counts the
		// lifting finger, so lifting one of two arrives here with a count of 2.
		if (event.getPointerCount() != 2)
			return false;
		// e.g. fingers at (0, 0) and (30, 40) give span 50 and center (15, 20).
		float span = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
		PointF center = new PointF((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (m_center == null) {
				// Both spans start equal, so the first onScale compares with the span at begin; if
				// onScaleBegin returns false the center stays null and the next move asks again.
				m_previousSpan = m_currentSpan = span;
				if (m_listener.onScaleBegin(this))
					m_center = center;
			} else {
				m_center = center;
				m_previousSpan = m_currentSpan;
				m_currentSpan = span;
				m_listener.onScale(this);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (m_center != null)
				m_listener.onScaleEnd(this);
			resetCenterXY();
			break;
		}
		return true;
	}
}
