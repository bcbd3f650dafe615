/*
 * Drives DeviceManagerActivity under Robolectric through several flows: adding, editing and
 * deleting a device through DeviceDetailActivity; deleting devices that hold push subscriptions;
 * the three configuration modes; and logging in to a DDNS account served by a local DdnsServer.
 * Results are checked both on screen and in the app database, which each query helper opens
 * through TestDvr.db() and closes again. Robolectric does not run the screens the manager starts,
 * so the helpers build each started activity from its recorded intent and hand its result back
 * with receiveResult. Other test classes import the static helpers here.
 */
package com.mm.android.direct.boshilite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mm.android.stub.ddns.DdnsServer;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerActivityTest {

	/** Polls up to 10 s, running the main looper, until the condition holds. */
	static void waitFor(Callable<Boolean> done) throws Exception {
		// Each round idles the main looper before checking, so work posted from background threads
		// runs first. 500 rounds with a 20 ms sleep give the ten-second limit, and the test fails
		// if the condition never holds.
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			if (done.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/**
	 * Returns the text of the newest AlertDialog, or null when there is none or it has been
	 * dismissed, so a message left by an earlier closed dialog never satisfies a wait.
	 */
	static String message() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
	}

	static void waitForMessage(final int resId) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The expected string is the receiver, so a null message just yields false and
				// polling goes on.
				return RuntimeEnvironment.getApplication().getString(resId).equals(message());
			}
		});
	}

	/**
	 * Runs a single-value query such as count(*) and returns column 0 of the first row. Arguments
	 * become strings because rawQuery binds only String[] values; an int id 7, for example, is
	 * bound as "7".
	 */
	static int count(String sql, Object... args) {
		String[] s = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			s[i] = String.valueOf(args[i]);
		}
		SQLiteDatabase db = TestDvr.db();
		Cursor c = db.rawQuery(sql, s);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		db.close();
		return n;
	}

	/** The list row that shows this device id, or null. */
	static ListView laid(ListView list) {
		// Robolectric does not lay views out by itself. Pending adapter changes are flushed first,
		// then an exact 480 by 2000 pass makes the ListView create the row children that row and
		// the DDNS test read.
		ShadowLooper.idleMainLooper();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list;
	}

	static View row(ListView list, int deviceId) {
		laid(list);
		// Only the rows that layout created are searched, matched on the decimal id shown in
		// device_item_id. Null means the device is not listed, which the delete tests rely on.
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			if (String.valueOf(deviceId).equals(((TextView) v.findViewById(R.id.device_item_id)).getText().toString())) {
				return v;
			}
		}
		return null;
	}

	/** Taps a device row of the manager (or a device list) and returns the screen it starts. */
	static Intent tapRow(ListActivity a, int deviceId) {
		ListView list = a.getListView();
		View v = row(list, deviceId);
		// The click goes through the list's item listener with the row's real position and id. The
		// activity it starts is returned, or null if none was started.
		int pos = list.getPositionForView(v);
		list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
		return shadowOf(a).getNextStartedActivity();
	}

	static DeviceManagerActivity manager(int mode) {
		// The mode extra selects the screen: 0 is the device manager with add and delete, and 1 to
		// 3 are the configuration lists tested below.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DeviceManagerActivity.class).putExtra("mode", mode);
		return Robolectric.buildActivity(DeviceManagerActivity.class, i).setup().get();
	}

	static void set(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Runs the detail screen the manager started and hands its result back. */
	static DeviceDetailActivity detail(DeviceManagerActivity m, Intent started, String[] fields) {
		DeviceDetailActivity d = Robolectric.buildActivity(DeviceDetailActivity.class, started).setup().get();
		// The field order matches the string arrays the tests pass: name, address, port, HTTP
		// port, user, password, channel count. A null entry keeps the value the screen already
		// shows.
		int[] ids = {R.id.device_edit_name, R.id.device_edit_address, R.id.device_edit_port, R.id.device_edit_http_port,
				R.id.device_edit_user_name, R.id.device_edit_password, R.id.device_edit_channel};
		for (int i = 0; i < fields.length; i++) {
			if (fields[i] != null) {
				set(d, ids[i], fields[i]);
			}
		}
		d.findViewById(R.id.title_right).performClick();
		// The manager receives a result only when saving finished the detail screen, so a rejected
		// form leaves the manager as it was.
		if (d.isFinishing()) {
			shadowOf(m).receiveResult(started, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		}
		return d;
	}

	static void chooseAdd(DeviceManagerActivity m, int item) {
		// The title's right button opens a choice dialog: item 0 leads to the manual add screen
		// and item 1 to the DDNS login dialog.
		m.findViewById(R.id.title_right).performClick();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choice).clickOnItem(item);
	}

	static int deviceId(String name) {
		SQLiteDatabase db = TestDvr.db();
		Cursor c = db.rawQuery("SELECT id FROM devices WHERE devicename = ?", new String[] {name});
		// Returns -1 when no device has that name.
		int id = c.moveToNext() ? c.getInt(0) : -1;
		c.close();
		db.close();
		return id;
	}

	@Test
	public void addEditAndDeleteADevice() throws Exception {
		DeviceManagerActivity m = manager(0);
		assertEquals(m.getString(R.string.device_manager), ((TextView) m.findViewById(R.id.title_center)).getText());
		chooseAdd(m, 0);
		Intent add = shadowOf(m).getNextStartedActivity();
		assertEquals(DeviceDetailActivity.class.getName(), add.getComponent().getClassName());
		assertEquals("add", add.getStringExtra("type"));
		// Saving a device with 4 channels also creates its channel rows. The next asserts expect 4
		// channel rows, 20 alarm-channel rows in state 0, and channel num 3 named with the
		// one-based, two-digit suffix 04.
		detail(m, add, new String[] {"Shop", "127.0.0.1", "37777", "80", "admin", "pw", "4"});
		int id = deviceId("Shop");
		assertNotNull(row(m.getListView(), id));
		assertEquals(4, count("SELECT count(*) FROM channels WHERE did = ?", id));
		assertEquals(20, count("SELECT count(*) FROM alarmchannel WHERE did = ? AND state = 0", id));
		assertEquals(1, count("SELECT count(*) FROM channels WHERE did = ? AND num = 3 AND name = ?", id, m.getString(R.string.channel_id) + " 04"));

		Intent edit = tapRow(m, id);
		assertEquals("edit", edit.getStringExtra("type"));
		assertEquals(id, edit.getIntExtra("id", -1));
		// Only name and port are changed. The address stays as shown, the password (not typed
		// again) must still read pw in the row, and the channel count can no longer be edited.
		DeviceDetailActivity d = detail(m, edit, new String[] {"Shop 2", null, "37778"});
		assertFalse(d.findViewById(R.id.device_edit_channel).isEnabled());
		assertEquals(1, count("SELECT count(*) FROM devices WHERE id = ? AND devicename = 'Shop 2' AND port = 37778 AND password = 'pw'", id));
		assertEquals("Shop 2", ((TextView) row(m.getListView(), id).findViewById(R.id.device_item_desc)).getText().toString());

		row(m.getListView(), id).findViewById(R.id.device_delete_icon).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(m.getString(R.string.device_delete), shadowOf(confirm).getMessage().toString());
		// Confirming removes the list row, the device row and its channel rows.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNull(row(m.getListView(), id));
		assertEquals(0, count("SELECT count(*) FROM devices WHERE id = ?", id));
		assertEquals(0, count("SELECT count(*) FROM channels WHERE did = ?", id));
	}

	@Test
	public void deletingASubscribedDeviceStopsItsPushFirst() throws Exception {
		TestDvr t = new TestDvr("Pushed", 4);
		try {
			// Three things make the device count as subscribed: a registration id in the c2dm
			// preferences, a matching MobilePushNotification entry on the DVR, and a push row
			// valid for one more day (86400000 ms).
			RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.c2dm", 0).edit().putString("dm_registration", "reg-1").commit();
			// The DVR's shared state is read and changed only while holding its own lock.
			synchronized (t.dvr.state) {
				t.dvr.state.f6Configs.put("MobilePushNotification.reg-1", "{}");
			}
			SQLiteDatabase db = TestDvr.db();
			db.execSQL("INSERT INTO pushs(channelId,deviceId,type,uid,period,pushtype) VALUES(0,?,'VideoMotion','u',?,0)",
					new Object[] {t.deviceId, System.currentTimeMillis() + 86400000L});
			db.close();
			final DeviceManagerActivity m = manager(0);
			final int id = t.deviceId;
			row(m.getListView(), id).findViewById(R.id.device_delete_icon).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Deletion finishes asynchronously after the DVR is contacted, so the test polls for
			// the row to disappear.
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return row(m.getListView(), id) == null;
				}
			});
			synchronized (t.dvr.state) {
				// The DVR's subscription entry is removed along with the push rows and the device
				// row.
				assertFalse(t.dvr.state.f6Configs.containsKey("MobilePushNotification.reg-1"));
			}
			assertEquals(0, count("SELECT count(*) FROM pushs WHERE deviceId = ?", id));
			assertEquals(0, count("SELECT count(*) FROM devices WHERE id = ?", id));
		} finally {
			t.stop();
		}
	}

	@Test
	public void subscribedDeviceThatCannotBeReachedIsKept() throws Exception {
		TestDvr t = new TestDvr("Gone", 4);
		// The DVR is stopped before the manager opens, so the subscribed device cannot be reached
		// when it is deleted.
		t.stop();
		SQLiteDatabase db = TestDvr.db();
		db.execSQL("INSERT INTO pushs(channelId,deviceId,type,uid,period,pushtype) VALUES(0,?,'VideoMotion','u',0,0)", new Object[] {t.deviceId});
		db.close();
		DeviceManagerActivity m = manager(0);
		row(m.getListView(), t.deviceId).findViewById(R.id.device_delete_icon).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The unreachable device is reported and kept, both in the list and in the database.
		waitForMessage(R.string.delete_device_with_push);
		assertNotNull(row(m.getListView(), t.deviceId));
		assertEquals(1, count("SELECT count(*) FROM devices WHERE id = ?", t.deviceId));
	}

	@Test
	public void configModesOpenTheirScreenWithoutAddOrDelete() {
		int id = TestDvr.addDevice("Cfg", "127.0.0.1", 1, 2, "admin", "admin", 4);
		int[] titles = {R.string.config_channel, R.string.config_alarm, R.string.config_disk};
		Class<?>[] screens = {ChannelConfigActivity.class, AlarmOutActivity.class, DiskStateActivity.class};
		// mode - 1 indexes the expected title and screen: 1 is channel config, 2 alarm output, 3
		// disk state.
		for (int mode = 1; mode <= 3; mode++) {
			DeviceManagerActivity m = manager(mode);
			assertEquals(m.getString(titles[mode - 1]), ((TextView) m.findViewById(R.id.title_center)).getText());
			// Configuration modes hide the add button and the delete icon on each row.
			assertEquals(View.INVISIBLE, m.findViewById(R.id.title_right).getVisibility());
			assertEquals(View.INVISIBLE, row(m.getListView(), id).findViewById(R.id.device_delete_icon).getVisibility());
			Intent open = tapRow(m, id);
			assertEquals(screens[mode - 1].getName(), open.getComponent().getClassName());
			assertEquals(id, open.getIntExtra("id", -1));
		}
	}

	private static DdnsServer ddns() throws Exception {
		DdnsServer s = new DdnsServer();
		// One account with two devices and one with none, so a successful login, an empty account
		// and a wrong password can all be tried.
		s.addAccount("me@example.com", "secret");
		s.addDevice("me@example.com", "Shop", "shop", 37777);
		s.addDevice("me@example.com", "Home", "home.ddnsvendor.example", 37778);
		s.addAccount("empty@example.com", "secret");
		// start(0) returns the port the server listens on. The standard http.proxyHost and
		// http.proxyPort properties then route the app's HTTP requests to it, and stop clears them
		// again.
		int port = s.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		return s;
	}

	private static void stop(DdnsServer s) {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		s.stop();
	}

	private static void login(DeviceManagerActivity m, String user, String password) {
		// Item 1 of the add choice opens the DDNS login dialog. The looper is idled after the
		// positive button is pressed so the login request gets under way.
		chooseAdd(m, 1);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.username_edit)).setText(user);
		((EditText) d.findViewById(R.id.password_edit)).setText(password);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void ddnsLoginListsTheAccountsDevicesAndAddsAPickedOne() throws Exception {
		DdnsServer s = ddns();
		try {
			// An existing device with the same host and port as the account's Home entry, so that
			// entry is shown as already added.
			TestDvr.addDevice("Old", "home.ddnsvendor.example", 37778, 80, "admin", "admin", 1);
			final DeviceManagerActivity m = manager(0);
			login(m, "me@example.com", "secret");
			// The device list dialog appears only once the login response has been handled.
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					Dialog d = ShadowDialog.getLatestDialog();
					return d != null && d.isShowing() && d.findViewById(R.id.ddns_text) != null;
				}
			});
			// A successful login stores the account name in the dss_config preferences under
			// ddnsName.
			assertEquals("me@example.com", m.getSharedPreferences("dss_config", 0).getString("ddnsName", null));
			Dialog list = ShadowDialog.getLatestDialog();
			// The row text's grandparent is the dialog's ListView.
			ListView lv = laid((ListView) list.findViewById(R.id.ddns_text).getParent().getParent());
			assertEquals(2, lv.getCount());
			// Row 0 (Shop, not yet added) shows dra_add; row 1 (Home, matching Old) shows
			// star_normal.
			assertEquals(R.drawable.dra_add, shadowOf(((android.widget.ImageView) lv.getChildAt(0).findViewById(R.id.ddns_icon)).getDrawable()).getCreatedFromResId());
			assertEquals(R.drawable.star_normal, shadowOf(((android.widget.ImageView) lv.getChildAt(1).findViewById(R.id.ddns_icon)).getDrawable()).getCreatedFromResId());

			lv.performItemClick(lv.getChildAt(0), 0, 0);
			Intent add = shadowOf(m).getNextStartedActivity();
			// Name, address and port come prefilled from the DDNS entry and are left as shown. The
			// stored address is the account's short host with the service's domain appended.
			DeviceDetailActivity d = detail(m, add, new String[] {null, null, null, "80", "admin", "admin", "4"});
			assertEquals("Shop", ((EditText) d.findViewById(R.id.device_edit_name)).getText().toString());
			assertEquals(1, count("SELECT count(*) FROM devices WHERE devicename = 'Shop' AND ip = 'shop.ddnsvendor.example' AND port = 37777"));
			// After it is added, the Shop row is marked as added too.
			assertEquals(R.drawable.star_normal, shadowOf(((android.widget.ImageView) laid(lv).getChildAt(0).findViewById(R.id.ddns_icon)).getDrawable()).getCreatedFromResId());
		} finally {
			stop(s);
		}
	}

	@Test
	public void ddnsWrongPasswordEmptyAccountOrNoServiceIsReported() throws Exception {
		DdnsServer s = ddns();
		try {
			DeviceManagerActivity m = manager(0);
			login(m, "me@example.com", "wrong");
			// Each failure shows its own message: a wrong password gives login_ddns_error, an
			// account without devices gives ddns_null, and an unreachable server gives
			// exception_error.
			waitForMessage(R.string.login_ddns_error);
			login(m, "empty@example.com", "secret");
			waitForMessage(R.string.ddns_null);
			s.stop();
			login(m, "me@example.com", "secret");
			waitForMessage(R.string.exception_error);
			// A blank user name is caught on the form as a field error, before any request is
			// made.
			login(m, " ", "secret");
			assertEquals(m.getString(R.string.device_username_null),
					String.valueOf(((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.username_edit)).getError()));
		} finally {
			stop(s);
		}
	}
}
