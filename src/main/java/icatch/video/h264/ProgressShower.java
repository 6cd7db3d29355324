/*
 * Spinner-style progress dialog that is also a Runnable, so runOnUiThread or a handler can post it
 * to show itself.
 */
package icatch.video.h264;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressShower  extends ProgressDialog implements Runnable{

	ProgressShower(Context context) {
		super(context);
		setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}
	
	ProgressShower(Context context,String msg) {
		super(context);
		setMessage(msg);
		setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}

	@Override
	public void run() {
		show();
	}
}
