/*
 * Tests the DVR list activity and its add/edit form through clicks, reading results from
 * Robolectric shadows and from the SQLite table behind the list. A form is built by hand from the
 * intent the list asked for. Its result is then fed back with receiveResult, because Robolectric
 * does not run that round trip on its own. Stored rows are read with a direct query on dvr.db
 * ordered by id, so row ids and the stored stream-type resource ids can be checked. Several tests
 * rely on edit mode staying on from one form to the next.
 */
package icatch.video.h264;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The DVR list and its form, driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
	/**
	 * Holds the controller from the latest start, so restart can tear that activity down.
	 */
	private ActivityController<LoginActivity> m_controller;

	private LoginActivity start()
	{
		// setup takes the activity through create, start and resume, and makes it visible.
		m_controller = Robolectric.buildActivity(LoginActivity.class).setup();
		return m_controller.get();
	}

	private void restart()
	{
		// Only tears the activity down; the next start() builds a new one that reads the same
		// database, which is how the tests check that data persists.
		m_controller.pause().stop().destroy();
	}

	private static ListView list(LoginActivity login)
	{
		ListView lv = (ListView) login.findViewById(android.R.id.list);
		// A fixed 480x800 layout makes the ListView create its child views. tap and the edit-icon
		// check need those children; before layout, getChildAt finds none.
		lv.measure(0, 0);
		lv.layout(0, 0, 480, 800);
		return lv;
	}

	private static List<String> names(LoginActivity login)
	{
		ListView lv = list(login);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			names.add(((java.util.Map<?, ?>) lv.getAdapter().getItem(i)).get("dvr").toString());
		return names;
	}

	private static List<String> rows(Activity activity)
	{
		// Opens the app's database by the same name and version, and closes both the cursor and
		// the database before returning.
		SQLiteDatabase db = new DatabaseHelper(activity, "dvr.db", null, 1).getReadableDatabase();
		Cursor c = db.rawQuery("select id, dvr_name, ip, port, stream_type from login order by id", null);
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext())
			rows.add(c.getInt(0) + ":" + c.getString(1) + "@" + c.getString(2) + ":" + c.getString(3) + "/" + c.getInt(4));
		c.close();
		db.close();
		return rows;
	}

	/** Opens the form the way LoginActivity asked for it and returns it. */
	private static ModifyDVRActivity openForm(LoginActivity login)
	{
		Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(ModifyDVRActivity.class.getName(), intent.getComponent().getClassName());
		// The form is built from the list's own intent, so the form receives whatever extras the
		// list put on that intent.
		return Robolectric.buildActivity(ModifyDVRActivity.class, intent).setup().get();
	}

	/** Hands the form's result back to the list, as Android does when the form finishes. */
	private static void finishForm(LoginActivity login, ModifyDVRActivity form)
	{
		// The form must already have finished itself; otherwise there would be no result to hand
		// back.
		assertTrue(form.isFinishing());
		ShadowActivity shadow = shadowOf(form);
		Intent request = new Intent(login, ModifyDVRActivity.class);
		// Delivers the form's result code and intent to the list as the answer to a request for
		// ModifyDVRActivity.
		shadowOf(login).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
	}

	private static void type(Activity form, int id, String text)
	{
		((EditText) form.findViewById(id)).setText(text);
	}

	private static ModifyDVRActivity addDVR(LoginActivity login, String name, String ip, boolean h264)
	{
		login.findViewById(R.id.button_new).performClick();
		ModifyDVRActivity form = openForm(login);
		type(form, R.id.dvr_edit, name);
		type(form, R.id.ip_edit, ip);
		// H264 is clicked only when asked for; otherwise the form's default type is kept, which
		// rows() shows as button_type_jpge.
		if (h264)
			((RadioButton) form.findViewById(R.id.h264_radio)).performClick();
		form.findViewById(R.id.button_save).performClick();
		finishForm(login, form);
		return form;
	}

	private static void tap(LoginActivity login, int position)
	{
		ListView lv = list(login);
		// The same number is passed as the position and as the id.
		lv.performItemClick(lv.getChildAt(position), position, position);
	}

	private static ModifyDVRActivity edit(LoginActivity login, int position)
	{
		// Edit turns on edit mode, so the tap that follows opens that row's form instead of
		// connecting.
		login.findViewById(R.id.button_edit).performClick();
		tap(login, position);
		return openForm(login);
	}

	@Test
	public void showsTheStoredDVRs()
	{
		LoginActivity login = start();
		SQLiteDatabase db = new DatabaseHelper(login, "dvr.db", null, 1).getWritableDatabase();
		// The row is inserted directly with bound arguments, so the list can only show it by
		// reading the database after the restart.
		db.execSQL("insert into login (dvr_name,user, password, ip, port, stream_type) values (?,?,?,?,?,?)",
				new Object[] {"Shop", "admin", "123456", "127.0.0.1", "8080", R.string.button_type_jpge});
		db.close();
		restart();

		assertEquals(List.of("Shop"), names(start()));
	}

	@Test
	public void newFormHasDefaultsAndSaveAddsTheDVR()
	{
		LoginActivity login = start();
		login.findViewById(R.id.button_new).performClick();
		ModifyDVRActivity form = openForm(login);
		assertEquals("admin", ((EditText) form.findViewById(R.id.user_edit)).getText().toString());
		assertEquals("123456", ((EditText) form.findViewById(R.id.pass_edit)).getText().toString());
		// A new form starts with admin, 123456 and port 80.
		assertEquals("80", ((EditText) form.findViewById(R.id.port_edit)).getText().toString());

		type(form, R.id.dvr_edit, "Office");
		type(form, R.id.ip_edit, "127.0.0.1");
		form.findViewById(R.id.button_save).performClick();
		finishForm(login, form);

		assertEquals(List.of("Office"), names(login));
		// The first row saved gets id 1 and the default JPEG type.
		assertEquals(List.of("1:Office@127.0.0.1:80/" + R.string.button_type_jpge), rows(login));
	}

	@Test
	public void editModeOpensTheRowAndSaveUpdatesIt()
	{
		LoginActivity login = start();
		addDVR(login, "Office", "10.0.0.1", true);
		ModifyDVRActivity form = edit(login, 0);

		assertEquals("Office", ((EditText) form.findViewById(R.id.dvr_edit)).getText().toString());
		assertEquals("10.0.0.1", ((EditText) form.findViewById(R.id.ip_edit)).getText().toString());
		assertTrue(((RadioButton) form.findViewById(R.id.h264_radio)).isChecked());

		type(form, R.id.dvr_edit, "Home");
		((RadioButton) form.findViewById(R.id.jpeg_radio)).performClick();
		form.findViewById(R.id.button_save).performClick();
		finishForm(login, form);

		assertEquals(List.of("Home"), names(login));
		assertEquals(List.of("1:Home@10.0.0.1:80/" + R.string.button_type_jpge), rows(login));
	}

	@Test
	public void deleteRemovesAndCancelOrBackChangeNothing()
	{
		LoginActivity login = start();
		addDVR(login, "Office", "10.0.0.1", false);
		addDVR(login, "Home", "10.0.0.2", false);

		ModifyDVRActivity form = edit(login, 0);
		type(form, R.id.dvr_edit, "changed");
		// Cancel, and later the back key, must leave the stored data as it was, even after a field
		// has been changed.
		form.findViewById(R.id.button_cancel).performClick();
		finishForm(login, form);

		// No Edit click here: edit mode is still on after the form returned, so the tap opens the
		// form again.
		form = openFormAgain(login, 1);
		type(form, R.id.dvr_edit, "changed");
		form.onBackPressed();
		finishForm(login, form);
		assertEquals(List.of("Office", "Home"), names(login));

		form = openFormAgain(login, 0);
		form.findViewById(R.id.button_delete).performClick();
		finishForm(login, form);

		assertEquals(List.of("Home"), names(login));
		// Deleting Office leaves Home with its id 2, so ids are not renumbered.
		assertEquals(List.of("2:Home@10.0.0.2:80/" + R.string.button_type_jpge), rows(login));
	}

	/** Edit mode stays on after a form returns, so a tap opens the next form. */
	private static ModifyDVRActivity openFormAgain(LoginActivity login, int position)
	{
		tap(login, position);
		return openForm(login);
	}

	@Test
	public void clearEmptiesAndAnEmptyIpOrPortIsRefused()
	{
		LoginActivity login = start();
		login.findViewById(R.id.button_new).performClick();
		ModifyDVRActivity form = openForm(login);
		form.findViewById(R.id.button_clear).performClick();
		// Clear empties all five fields, including the defaults.
		for (int id : new int[] {R.id.dvr_edit, R.id.user_edit, R.id.pass_edit, R.id.ip_edit, R.id.port_edit})
			assertEquals("", ((EditText) form.findViewById(id)).getText().toString());

		type(form, R.id.port_edit, "80");
		form.findViewById(R.id.button_save).performClick();
		// A save with no IP is refused; the next attempt refuses an empty port.
		assertRefused(form);

		type(form, R.id.ip_edit, "127.0.0.1");
		type(form, R.id.port_edit, "");
		form.findViewById(R.id.button_save).performClick();
		assertRefused(form);
	}

	private static void assertRefused(ModifyDVRActivity form)
	{
		// Runs the main looper's pending work so that the popup has been shown before it is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		assertEquals(form.getString(R.string.exception_ip_or_port_empty),
				shadowOf((android.app.ProgressDialog) popup).getMessage().toString());
		assertFalse(form.isFinishing());
		// The popup is dismissed before the next save so the next check looks at a fresh popup.
		popup.dismiss();
	}

	@Test
	public void tappingADVRReturnsItsValuesToConnect()
	{
		LoginActivity login = start();
		addDVR(login, "Office", "127.0.0.1", true);
		// Outside edit mode a tap finishes the list with RESULT_OK. Its intent carries action
		// 20485 and six strings: name, user, password, IP, port, and the type's resource id as
		// text.
		tap(login, 0);

		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		Intent result = shadowOf(login).getResultIntent();
		assertEquals(20485, result.getIntExtra("action", 0));
		assertArrayEquals(new String[] {"Office", "admin", "123456", "127.0.0.1", "80",
				Integer.toString(R.string.button_type_h264)}, result.getStringArrayExtra("values"));
	}

	@Test
	public void theFirstStartShowsTheStartShotOverTheListAndTheLoginButtonDoesNot()
	{
		ActivityController<UIMainActivity> live = Robolectric.buildActivity(UIMainActivity.class).setup();
		// On its first start the live view asks for the DVR list; the list then asks for
		// StartShotActivity with request code 20480.
		ShadowActivity.IntentForResult toList = shadowOf(live.get()).getNextStartedActivityForResult();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toList.intent).setup().get();
		ShadowActivity.IntentForResult shot = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(StartShotActivity.class.getName(), shot.intent.getComponent().getClassName());
		assertEquals(20480, shot.requestCode);

		StartShotActivity byItself = Robolectric.buildActivity(StartShotActivity.class, shot.intent).setup().get();
		// The start shot is still open after 1000 ms and has finished after 2500 ms in all, so it
		// closes by itself somewhere in that window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertFalse(byItself.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(byItself.isFinishing());
		// Once the shot's result is back, the list shows no DVRs, because none has been added.
		shadowOf(login).receiveResult(shot.intent, shadowOf(byItself).getResultCode(), shadowOf(byItself).getResultIntent());
		assertEquals(List.of(), names(login));

		StartShotActivity tapped = Robolectric.buildActivity(StartShotActivity.class, shot.intent).setup().get();
		((android.view.ViewGroup) tapped.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertTrue(tapped.isFinishing());

		live.get().findViewById(R.id.button_login).performClick();
		toList = shadowOf(live.get()).getNextStartedActivityForResult();
		// Opening the list again through the login button starts nothing, so the start shot
		// appears only on the first start.
		assertNull(shadowOf(Robolectric.buildActivity(LoginActivity.class, toList.intent).setup().get()).getNextStartedActivityForResult());
		// The live view is torn down here because it is not held in m_controller.
		live.pause().stop().destroy();
	}

	@Test
	public void newAndSaveInEditModeGiveEveryRowTheEditIcon()
	{
		LoginActivity login = start();
		addDVR(login, "Office", "10.0.0.1", false);
		// Edit is pressed between the two adds, so the second row is saved while edit mode is on.
		// Both rows must show the edit icon.
		login.findViewById(R.id.button_edit).performClick();
		addDVR(login, "Home", "10.0.0.2", false);
		ListView lv = list(login);
		for (int i = 0; i < lv.getChildCount(); i++)
			assertEquals(android.view.View.VISIBLE, lv.getChildAt(i).findViewById(R.id.edit_mode_image).getVisibility());
	}

	@Test
	public void idsStayRightAfterDeletingTheLastRowAndRestarting()
	{
		LoginActivity login = start();
		addDVR(login, "A", "10.0.0.1", false);
		addDVR(login, "B", "10.0.0.2", false);
		ModifyDVRActivity form = edit(login, 1);
		form.findViewById(R.id.button_delete).performClick();
		finishForm(login, form);
		restart();

		login = start();
		addDVR(login, "C", "10.0.0.3", false);
		// After the restart, A has id 1 and C is added after it. Position 1 must open C, and C's
		// saved row is expected with id 3, so the id 2 of the deleted B is not reused.
		form = edit(login, 1);
		assertEquals("C", ((EditText) form.findViewById(R.id.dvr_edit)).getText().toString());
		type(form, R.id.ip_edit, "10.0.0.4");
		form.findViewById(R.id.button_save).performClick();
		finishForm(login, form);

		assertEquals(List.of("1:A@10.0.0.1:80/" + R.string.button_type_jpge, "3:C@10.0.0.4:80/" + R.string.button_type_jpge),
				rows(login));
	}
}
