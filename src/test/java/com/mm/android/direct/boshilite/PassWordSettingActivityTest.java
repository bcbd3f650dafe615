/*
 * Covers the app password screen and the password prompt that an alarm notification starts, both
 * backed by the "dss_password" preferences. open reaches the screen through local settings, so
 * each call builds a new activity that reads the stored state again. save fills the old, new and
 * confirm fields with DeviceManagerActivityTest.set and presses save, and error reads each field's
 * EditText error. The second test builds the home grid from an alarm intent and passes its
 * password dialog's result back by hand.
 */
package com.mm.android.direct.boshilite;

import static com.mm.android.direct.boshilite.DeviceManagerActivityTest.message;
import static com.mm.android.direct.boshilite.DeviceManagerActivityTest.set;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class PassWordSettingActivityTest {

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("dss_password", 0);
	}

	/** Opens the screen as tile 7's local settings does. */
	private static PassWordSettingActivity open() {
		LocalSettingActivity s = Robolectric.setupActivity(LocalSettingActivity.class);
		s.findViewById(R.id.setting_password).performClick();
		return Robolectric.buildActivity(PassWordSettingActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
	}

	private static String error(PassWordSettingActivity a, int id) {
		CharSequence e = ((EditText) a.findViewById(id)).getError();
		// Returns null when the field has no error set, so assertions can tell no error from an
		// empty message.
		return e == null ? null : e.toString();
	}

	private static void save(PassWordSettingActivity a, String old, String pw, String confirm) {
		set(a, R.id.old_password_edit, old);
		set(a, R.id.new_password_edit, pw);
		set(a, R.id.password_confirm_edit, confirm);
		a.findViewById(R.id.password_save).performClick();
	}

	@Test
	public void setChangeAndSwitchThePassword() {
		// The protection starts switched off. Turning it on shows the save button, but isOpen
		// stays 0 until a password has actually been saved.
		PassWordSettingActivity a = open();
		ToggleButton toggle = (ToggleButton) a.findViewById(R.id.toggleButton1);
		assertFalse(toggle.isChecked());
		toggle.performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.password_save).getVisibility());
		assertEquals(0, prefs().getInt("isOpen", 0));
		// A confirm value that does not match sets confirm_failed on the confirm field and stores
		// no password.
		save(a, "", "1234", "123");
		assertEquals(a.getString(R.string.confirm_failed), error(a, R.id.password_confirm_edit));
		assertNull(prefs().getString("password", null));
		save(a, "", "1234", "1234");
		assertEquals(a.getString(R.string.password_save_success), message());
		// Pressing the negative button of the success dialog, then idling, finishes the screen,
		// and by then both the password and isOpen 1 are stored.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
		assertEquals("1234", prefs().getString("password", null));
		assertEquals(1, prefs().getInt("isOpen", 0));

		a = open();
		toggle = (ToggleButton) a.findViewById(R.id.toggleButton1);
		assertTrue(toggle.isChecked());
		// With a password stored, editing shows the old-password row. The old password must match
		// before the confirm check is applied, and only the third save stores "abcd".
		a.findViewById(R.id.edit_password).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.old_password_row).getVisibility());
		save(a, "12345", "abcd", "abcd");
		assertEquals(a.getString(R.string.old_password_error), error(a, R.id.old_password_edit));
		save(a, "1234", "abcd", "abc");
		assertEquals(a.getString(R.string.confirm_failed), error(a, R.id.password_confirm_edit));
		save(a, "1234", "abcd", "abcd");
		assertEquals(a.getString(R.string.password_save_success), message());
		assertEquals("abcd", prefs().getString("password", null));

		a = open();
		toggle = (ToggleButton) a.findViewById(R.id.toggleButton1);
		// Switching the protection off writes isOpen 0 and hides the edit button. Switching it
		// back on writes 1 without asking again, and the stored "abcd" is kept.
		toggle.performClick();
		assertEquals(0, prefs().getInt("isOpen", 1));
		assertEquals(View.GONE, a.findViewById(R.id.edit_password).getVisibility());
		toggle.performClick();
		assertEquals(1, prefs().getInt("isOpen", 0));
		assertEquals("abcd", prefs().getString("password", null));
	}

	@Test
	public void alarmNotificationAsksForThePasswordOnce() {
		// Stores a password with isOpen 1, then builds the grid from an alarm intent; the grid
		// starts DialogActivity for a result with type 1.
		prefs().edit().putString("password", "1234").putInt("isOpen", 1).commit();
		Intent push = new Intent(RuntimeEnvironment.getApplication(), FunctionGridActivity.class).putExtra("type", true)
				.putExtra("msg", "Shop::5::0::StorageNotExist::1::2::3::77::0").putExtra("pushType", 0);
		FunctionGridActivity grid = Robolectric.buildActivity(FunctionGridActivity.class, push).setup().get();
		Intent check = shadowOf(grid).getNextStartedActivityForResult().intent;
		assertEquals(1, check.getIntExtra("type", -1));
		DialogActivity d = Robolectric.buildActivity(DialogActivity.class, check).setup().get();
		set(d, R.id.enter_password_edit, "1234 ");
		// "1234 " with a trailing space is rejected with login_PASSWORD_INVALID, and the dialog
		// stays open.
		d.findViewById(R.id.group_confirm).performClick();
		assertEquals(d.getString(R.string.login_PASSWORD_INVALID), String.valueOf(((EditText) d.findViewById(R.id.enter_password_edit)).getError()));
		assertFalse(d.isFinishing());
		set(d, R.id.enter_password_edit, "1234");
		d.findViewById(R.id.group_confirm).performClick();
		assertTrue(d.isFinishing());
		// Once the correct password's result reaches the grid, the grid starts PushMessageActivity
		// and IsLogin becomes true.
		shadowOf(grid).receiveResult(check, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		assertEquals(PushMessageActivity.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
		assertTrue(prefs().getBoolean("IsLogin", false));

		// IsLogin is reset before a second alarm so that the grid prompts again; cancelling that
		// prompt finishes the grid.
		prefs().edit().putBoolean("IsLogin", false).commit();
		grid = Robolectric.buildActivity(FunctionGridActivity.class, new Intent(push).putExtra("type", true)).setup().get();
		check = shadowOf(grid).getNextStartedActivityForResult().intent;
		d = Robolectric.buildActivity(DialogActivity.class, check).setup().get();
		d.findViewById(R.id.group_cancel).performClick();
		shadowOf(grid).receiveResult(check, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		assertTrue(grid.isFinishing());
	}
}
