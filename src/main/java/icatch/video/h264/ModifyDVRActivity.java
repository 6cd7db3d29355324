/*
 * Edits one DVR connection entry and hands the outcome back to the launching activity as a result
 * intent. onCreate reads the "action", "select" and, when editing, "values" extras, then fills the
 * form; for a new entry it hides Delete and presets the login and port. Each button ends the
 * screen with RESULT_OK and an "action" extra. Save also adds five text values and a "type" extra;
 * cancel and delete add nothing else. m_type is kept in step by setUIValue and the radio-group
 * listener.
 */
package icatch.video.h264;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class ModifyDVRActivity extends Activity {
	static final String LOGTAG = "__ModifyDVRActivity__";
	EditText m_dvr, m_user, m_password, m_ip, m_port;
	RadioButton m_jpeg, m_h264;
	/**
	 * m_action decides whether the form is prefilled, whether Delete is shown, and which action
	 * Save returns.
	 */
	int m_action = Msg.ID;
	int m_select = Msg.ID;
	/**
	 * Holds a string resource id, not a StreamType, and starts as JPEG until loaded values or a
	 * radio change override it.
	 */
	int m_type = R.string.button_type_jpge;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(LOGTAG, "__onCreate__");
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.modify_dvr_activity);
		// get UI object;
		m_dvr = (EditText) findViewById(R.id.dvr_edit);
		m_user = (EditText) findViewById(R.id.user_edit);
		m_password = (EditText) findViewById(R.id.pass_edit);
		m_ip = (EditText) findViewById(R.id.ip_edit);
		m_port = (EditText) findViewById(R.id.port_edit);
		m_jpeg = (RadioButton) findViewById(R.id.jpeg_radio);
		m_h264 = (RadioButton) findViewById(R.id.h264_radio);
		// This call also sets m_action from the extras, so the ACTION_NEW check below must run
		// after it.
		String[] parameter = getParentActivityResult();
		if (parameter != null) {
			setUIValue(parameter);
		}
		// get default value.
		if (m_action == Msg.ACTION_NEW) {
			findViewById(R.id.button_delete).setVisibility(View.GONE);
			m_user.setText("admin");
			m_password.setText("123456");
			m_port.setText("80");
		}
		handleEventListener();
	}

	@Override
	protected void onDestroy() {
		Log.i(LOGTAG, "__onDestroy__");
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		cancel();
	}

	/**
	 * When "action" is absent, getInt yields 0; values are returned only for ACTION_EDIT.
	 */
	private String[] getParentActivityResult() {
		Bundle mBundle = this.getIntent().getExtras();
		if (mBundle != null) {
			m_action = mBundle.getInt("action");
			m_select = mBundle.getInt("select");
			if (m_action == Msg.ACTION_EDIT) {
				return mBundle.getStringArray("values");
			}
		}
		return null;
	}

	/**
	 * Expects at least six entries: name, user, password, IP, port, and the type as a decimal
	 * resource id. A non-numeric type makes parseInt throw. For example, Clear passes "0", which
	 * matches no resource id, so H.264 gets checked.
	 */
	private void setUIValue(String[] values) {
		m_dvr.setText(values[0]);
		m_user.setText(values[1]);
		m_password.setText(values[2]);
		m_ip.setText(values[3]);
		m_port.setText(values[4]);
		if (Integer.parseInt(values[5]) == R.string.button_type_jpge) {
			m_type = R.string.button_type_jpge;
			m_jpeg.setChecked(true);
		} else {
			m_type = R.string.button_type_h264;
			m_h264.setChecked(true);
		}
	}

	/**
	 * Back and Cancel share this path, and it also reports RESULT_OK, so the caller must read
	 * "action" to tell a cancel from a save.
	 */
	private void cancel() {
		// set return bundle;
		Bundle mBundle = new Bundle();
		// set action
		m_action = Msg.ACTION_CANCLE;
		mBundle.putInt("action", m_action);
		Intent mIntent = new Intent();
		mIntent.putExtras(mBundle);
		// prepare to return result code;
		setResult(RESULT_OK, mIntent);
		finish();
	}

	private void handleEventListener() {
		View.OnClickListener mSaveClickCallback = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only IP and port are required; if either is empty, a spinner dialog shows the
				// message and the screen stays open.
				if (m_ip.getText().toString().length() == 0 || m_port.getText().toString().length() == 0) {
					ProgressShower ps = new ProgressShower(v.getContext());
					ps.setMessage(getString(R.string.exception_ip_or_port_empty));
					runOnUiThread(ps);
					return;
				}
				// set return bundle;
				Bundle mBundle = new Bundle();
				// set action
				mBundle.putInt("action", m_action);
				// set values;
				mBundle.putStringArray("values", new String[] {
						/* 0 */m_dvr.getText().toString(),
						/* 1 */m_user.getText().toString(),
						/* 2 */m_password.getText().toString(),
						/* 3 */m_ip.getText().toString(),
						/* 4 */m_port.getText().toString()
					}
				);
				mBundle.putInt("type", m_type);
				Intent mIntent = new Intent();
				mIntent.putExtras(mBundle);
				// prepare to return result code;
				setResult(RESULT_OK, mIntent);
				finish();
			}
		};
		View.OnClickListener mClearClickCallback = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setUIValue(new String[] { "", "", "", "", "", "0" });
			}
		};
		View.OnClickListener mCancelClickCallback = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancel();
			}
		};
		View.OnClickListener deleteClickCallback = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// set return bundle;
				Bundle mBundle = new Bundle();
				// set action
				m_action = Msg.ACTION_DELETE;
				// Only the action is returned, with no field values.
				mBundle.putInt("action", m_action);
				Intent mIntent = new Intent();
				mIntent.putExtras(mBundle);
				// prepare to return result code;
				setResult(RESULT_OK, mIntent);
				finish();
			}
		};
		RadioGroup.OnCheckedChangeListener mTypeCheckCallback = new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any checked id other than the JPEG button, including -1 when the group is
				// cleared, maps to H.264.
				if (checkedId == m_jpeg.getId()) {
					m_type = R.string.button_type_jpge;
				} else {
					m_type = R.string.button_type_h264;
				}
			}
		};
		findViewById(R.id.button_save).setOnClickListener(mSaveClickCallback);
		findViewById(R.id.button_clear).setOnClickListener(mClearClickCallback);
		findViewById(R.id.button_cancel).setOnClickListener(mCancelClickCallback);
		findViewById(R.id.button_delete).setOnClickListener(deleteClickCallback);
		((RadioGroup) findViewById(R.id.type_radio)).setOnCheckedChangeListener(mTypeCheckCallback);
	}
}
