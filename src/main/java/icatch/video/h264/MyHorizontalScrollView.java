/*
 * Adds only the (Context, AttributeSet) constructor, the one layout inflation calls, so the view
 * can be named in layout XML.
 */
package icatch.video.h264;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Root of the main toolbar layout; its first child is the LinearLayout of tool buttons.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {
	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
