/*
 * Sets the picker's range from a preset count: setLimit(8) allows 1 to 8, setLimit(0) leaves 0 to
 * 0, and getCurrent returns the value boxed as Integer.
 */
package icatch.video.h264.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * Preset number chooser of the go/set preset dialogs: 1 up to the camera's preset count.
 */
public class PresetPicker extends NumberPicker {
	public PresetPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** count presets; a camera without presets leaves only 0. */
	public void setLimit(int count) {
		setMinValue(Math.min(1, count));
		setMaxValue(count);
	}

	public Integer getCurrent() {
		return getValue();
	}
}
