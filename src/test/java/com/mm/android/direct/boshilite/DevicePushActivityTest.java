/*
 * Exercises the push subscription screens. DevicePushActivity lists devices and marks those with a
 * live subscription. DevicePushChannelActivity lets the user tick alarm types and channels, set a
 * validity in days and send the subscription to the DVR. A TestDvr answers as the device and a
 * TestPush carries registrations and alarm messages; tests poll with TestPush.waitFor because
 * sending happens off the main thread. Outcomes are checked in the pushs table, the c2dm and
 * pushMessage preferences, the DVR's stored configuration, toasts and notifications.
 */
package com.mm.android.direct.boshilite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mm.android.direct.c2dm.C2DMessaging;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J46-J48: the push subscriptions per device, against the DVR and push stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class DevicePushActivityTest {
	private TestDvr mDvr;

	@After
	public void stop() {
		if (mDvr != null) {
			mDvr.stop();
		}
	}

	/**
	 * The same single-value query helper as in DeviceManagerActivityTest: arguments are bound as
	 * strings and column 0 of the first row is returned.
	 */
	static int count(String sql, Object... args) {
		String[] a = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			a[i] = String.valueOf(args[i]);
		}
		SQLiteDatabase db = TestDvr.db();
		Cursor c = db.rawQuery(sql, a);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		db.close();
		return n;
	}

	/**
	 * Finds the row whose device_push_desc text equals the device name and returns its icon, whose
	 * tag reads "on" or "off". Returns null when no row has that name.
	 */
	private static ImageView icon(DevicePushActivity a, String name) {
		ListView lv = a.getListView();
		for (int i = 0; i < lv.getCount(); i++) {
			if (name.equals(((TextView) TestPush.row(lv, i).findViewById(R.id.device_push_desc)).getText().toString())) {
				return (ImageView) TestPush.row(lv, i).findViewById(R.id.device_push_icon);
			}
		}
		return null;
	}

	/** Taps the device row and returns the intent the list starts the channel screen with. */
	private static Intent openChannels(final DevicePushActivity a, String name) throws Exception {
		ListView lv = a.getListView();
		for (int i = 0; i < lv.getCount(); i++) {
			// The row index is found by comparing icon views by identity, and then that row is
			// clicked.
			if (icon(a, name) == TestPush.row(lv, i).findViewById(R.id.device_push_icon)) {
				TestPush.click(lv, i);
			}
		}
		final Intent[] started = new Intent[1];
		// The channel screen is started asynchronously, so the wait passes no TestPush and polls
		// until an intent has been recorded.
		assertTrue(TestPush.waitFor(null, new TestPush.Check() {
			public boolean ok() {
				started[0] = shadowOf(a).getNextStartedActivity();
				return started[0] != null;
			}
		}));
		return started[0];
	}

	/**
	 * Builds the same extras the list sends, so a channel screen can be opened directly without
	 * going through the list.
	 */
	static Intent channelIntent(int deviceId, String name, String uid, int alarmCount) {
		return new Intent(RuntimeEnvironment.getApplication(), DevicePushChannelActivity.class)
				.putExtra("name", name).putExtra("id", deviceId).putExtra("uid", uid).putExtra("alarmCount", alarmCount);
	}

	static String uid(int deviceId) {
		SQLiteDatabase db = TestDvr.db();
		// Precondition: a devices row with this id exists.
		Cursor c = db.rawQuery("SELECT uid FROM devices WHERE id = ?", new String[] {String.valueOf(deviceId)});
		c.moveToFirst();
		String uid = c.getString(0);
		c.close();
		db.close();
		return uid;
	}

	/**
	 * Polls until the count query returns exactly n. The result tells whether that happened in
	 * time, and the tests assert it.
	 */
	private static boolean waitRows(TestPush push, final String sql, final int n, final Object... args) throws Exception {
		return TestPush.waitFor(push, new TestPush.Check() {
			public boolean ok() {
				return count(sql, args) == n;
			}
		});
	}

	private static String toast() {
		// Returns the latest toast's text as a String, or null if no toast has been shown.
		return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void listMarksSubscribedDevicesAndPurgesExpiredSubscriptions() {
		int hall = TestDvr.addDevice("hall", "127.0.0.1", 1, 2, "admin", "admin", 4);
		int gate = TestDvr.addDevice("gate", "127.0.0.1", 3, 4, "admin", "admin", 4);
		SQLiteDatabase db = TestDvr.db();
		long now = System.currentTimeMillis();
		// hall gets a subscription valid for another hour; gate gets one that expired a
		// millisecond ago.
		db.execSQL("INSERT INTO pushs(channelId,deviceId,type,uid,period,pushtype) VALUES(1,?,'VideoMotion','u1',?,0)", new Object[] {hall, now + 3600000});
		db.execSQL("INSERT INTO pushs(channelId,deviceId,type,uid,period,pushtype) VALUES(1,?,'VideoMotion','u2',?,0)", new Object[] {gate, now - 1});
		db.close();

		DevicePushActivity a = Robolectric.buildActivity(DevicePushActivity.class).setup().get();
		// Opening the list marks hall as on with the grid_check_on drawable and purges gate's
		// expired row from the table.
		assertEquals("on", icon(a, "hall").getTag());
		assertEquals(R.drawable.grid_check_on, shadowOf(icon(a, "hall").getDrawable()).getCreatedFromResId());
		assertEquals("off", icon(a, "gate").getTag());
		assertEquals(0, count("SELECT count(*) FROM pushs WHERE deviceId = ?", gate));
	}

	@Test
	public void subscriptionReachesTheDvrAndItsAlarmsArriveUntilCancelled() throws Exception {
		mDvr = new TestDvr("yard", 4);
		TestPush push = new TestPush();
		DevicePushActivity list = Robolectric.buildActivity(DevicePushActivity.class).setup().get();
		Intent open = openChannels(list, "yard");
		assertEquals(DevicePushChannelActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(mDvr.deviceId, open.getIntExtra("id", -1));
		// The intent carries an alarm count equal to the DVR's alarm input count.
		assertEquals(mDvr.dvr.state.alarmInCount, open.getIntExtra("alarmCount", -1));
		String uid = uid(mDvr.deviceId);
		assertEquals(uid, open.getStringExtra("uid"));

		DevicePushChannelActivity ch = Robolectric.buildActivity(DevicePushChannelActivity.class, open).setup().get();
		// Row 0, the VideoMotion node, opens into one row per channel, so row 2 is the second
		// channel (index 1), as the Subscribes array below confirms.
		TestPush.click(ch.getListView(), 0);
		TestPush.click(ch.getListView(), 2);
		((EditText) ch.findViewById(R.id.periodDay)).setText("7");
		ch.findViewById(R.id.title_right).performClick();
		assertTrue(waitRows(push, "SELECT count(*) FROM pushs WHERE deviceId = ?", 1, mDvr.deviceId));

		// the first registration came from the push stand-in and went to the DVR with the subscription
		String regId = C2DMessaging.getRegistrationId(ch);
		assertTrue(regId.startsWith("standin-"));
		JSONObject sub = new JSONObject(mDvr.dvr.state.f6Configs.get("MobilePushNotification." + regId));
		assertEquals("yard", sub.getString("DevName"));
		assertEquals(uid, sub.getString("DevID"));
		// The DVR receives the validity in seconds (7 days = 604800), while the table stores the
		// expiry in milliseconds, hence the check against now plus six days.
		assertEquals(7 * 86400, sub.getLong("PeriodOfValidity"));
		assertEquals("[{\"Code\":\"VideoMotion\",\"Indexs\":[1]}]", sub.getJSONArray("Subscribes").toString());
		assertEquals(1, count("SELECT count(*) FROM pushs p, channels c WHERE p.channelId = c.id AND c.did = ? AND c.num = 1"
				+ " AND p.type = 'VideoMotion' AND p.uid = ? AND p.pushtype = 0 AND p.period > ?", mDvr.deviceId, uid,
				System.currentTimeMillis() + 6 * 86400000L));
		// The chosen number of days is stored per device id in the c2dm preferences.
		assertEquals("7", ch.getSharedPreferences("com.google.android.c2dm", 0).getString(String.valueOf(mDvr.deviceId), null));
		assertEquals(str(R.string.push_success), toast());
		assertTrue(ch.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(ch).getResultCode());
		// The list refreshes on the result and shows the device as subscribed.
		shadowOf(list).receiveResult(open, Activity.RESULT_OK, null);
		assertEquals("on", icon(list, "yard").getTag());

		// an alarm the DVR raises on that channel arrives as a stored, notified message; others do not
		long t = System.currentTimeMillis() - 60000;
		// raiseAlarm returns how many messages were sent: none for unsubscribed channel 0 or the
		// VideoBlind type, and one for VideoMotion on channel 1.
		assertEquals(0, mDvr.dvr.raiseAlarm(push.push, "VideoMotion", 0, t));
		assertEquals(0, mDvr.dvr.raiseAlarm(push.push, "VideoBlind", 1, t));
		assertEquals(1, mDvr.dvr.raiseAlarm(push.push, "VideoMotion", 1, t));
		// pump delivers the queued message to the app.
		push.pump();
		String stored = list.getSharedPreferences("pushMessage", 0).getString("0", null);
		assertNotNull(stored);
		// The message is stored under key 0 as a ::-separated record: device name, id, channel,
		// type, a 19-character date and time, a number and three zero fields.
		assertTrue(stored, stored.matches("yard::" + mDvr.deviceId + "::1::VideoMotion::[-0-9: ]{19}::\\d+::0::0::0"));
		NotificationManager nm = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
		// One notification is posted for it.
		assertEquals(1, shadowOf(nm).size());

		// cancelling removes the subscription from the DVR: its alarms stop
		icon(list, "yard").performClick();
		// Tapping the on icon asks for confirmation with the delete_push message.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.delete_push), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Cancelling removes the rows and the DVR's entry for this registration, so a further
		// alarm on the same channel sends nothing.
		assertTrue(waitRows(push, "SELECT count(*) FROM pushs WHERE deviceId = ?", 0, mDvr.deviceId));
		assertNull(mDvr.dvr.state.f6Configs.get("MobilePushNotification." + regId));
		assertEquals(str(R.string.cancel_push), toast());
		assertEquals("off", icon(list, "yard").getTag());
		assertEquals(0, mDvr.dvr.raiseAlarm(push.push, "VideoMotion", 1, t));
	}

	@Test
	public void staleRegistrationIsRenewedAndTheEditedSelectionReplacesTheOld() throws Exception {
		mDvr = new TestDvr("lobby", 2);
		TestPush push = new TestPush();
		Context app = RuntimeEnvironment.getApplication();
		// A registration stored 31 days ago is treated as stale, and "30" is the remembered
		// validity for this device.
		app.getSharedPreferences("com.google.android.c2dm", 0).edit().putString("dm_registration", "old-id")
				.putLong("time", System.currentTimeMillis() - 31 * 86400000L).putString(String.valueOf(mDvr.deviceId), "30").commit();
		String uid = uid(mDvr.deviceId);
		SQLiteDatabase db = TestDvr.db();
		// One existing VideoBlind subscription on channel num 0 with pushtype 1, valid for one
		// day.
		db.execSQL("INSERT INTO pushs(channelId,deviceId,type,uid,period,pushtype) SELECT id,did,'VideoBlind',?,?,1 FROM channels WHERE did = ? AND num = 0",
				new Object[] {uid, System.currentTimeMillis() + 86400000L, mDvr.deviceId});
		db.close();

		DevicePushChannelActivity ch = Robolectric.buildActivity(DevicePushChannelActivity.class,
				channelIntent(mDvr.deviceId, "lobby", uid, 2)).setup().get();
		// The screen restores the stored days and selects spinner position 1 from the existing
		// rows' pushtype.
		assertEquals("30", ((EditText) ch.findViewById(R.id.periodDay)).getText().toString());
		assertEquals(1, ((Spinner) ch.findViewById(R.id.spinner_pushType)).getSelectedItemPosition());
		ListView lv = ch.getListView();
		// rows: VideoMotion, VideoBlind, AlarmLocal, disk; the disk node lists its three alarm types
		TestPush.click(lv, 3);
		// Expanding the disk node turns 4 rows into 7.
		assertEquals(7, lv.getCount());
		assertEquals(str(R.string.disk_alarm), ((TextView) TestPush.row(lv, 3).findViewById(R.id.changel_item_dname)).getText().toString());
		// Row 6, the last disk alarm type, is ticked. Row 1 then expands VideoBlind into its two
		// channels at rows 2 and 3.
		TestPush.click(lv, 6);
		TestPush.click(lv, 1);
		// the stored VideoBlind channel comes pre-ticked
		assertEquals(android.view.View.VISIBLE, TestPush.row(lv, 2).findViewById(R.id.change_item_icon).getVisibility());
		ch.findViewById(R.id.title_right).performClick();
		// The StorageFailure row appears once the send completes.
		assertTrue(waitRows(push, "SELECT count(*) FROM pushs WHERE deviceId = ? AND type = 'StorageFailure'", 1, mDvr.deviceId));

		String regId = C2DMessaging.getRegistrationId(ch);
		// The stale id has been replaced by a newly issued registration.
		assertTrue(regId.startsWith("standin-"));
		JSONObject sub = new JSONObject(mDvr.dvr.state.f6Configs.get("MobilePushNotification." + regId));
		assertEquals(30 * 86400, sub.getLong("PeriodOfValidity"));
		String subs = sub.getJSONArray("Subscribes").toString();
		// Both the old VideoBlind channel and the new disk type are sent; the disk type carries no
		// Indexs.
		assertTrue(subs, subs.contains("{\"Code\":\"VideoBlind\",\"Indexs\":[0]}") && subs.contains("{\"Code\":\"StorageFailure\"}"));
		// Both rows take pushtype 1 from the spinner.
		assertEquals(2, count("SELECT count(*) FROM pushs WHERE deviceId = ? AND pushtype = 1", mDvr.deviceId));
		// disk alarms come on the device's first channel
		assertEquals(1, mDvr.dvr.raiseAlarm(push.push, "StorageFailure", 0, System.currentTimeMillis()));
	}

	@Test
	public void daysAndSelectionAreCheckedBeforeAnythingIsSent() {
		int id = TestDvr.addDevice("shed", "127.0.0.1", 1, 2, "admin", "admin", 2);
		DevicePushChannelActivity ch = Robolectric.buildActivity(DevicePushChannelActivity.class,
				channelIntent(id, "shed", uid(id), 3)).setup().get();
		ListView lv = ch.getListView();
		// Row 2 expands AlarmLocal; its second input is row 4, labelled with the push_type entry
		// and the suffix 02.
		TestPush.click(lv, 2);
		// AlarmLocal lists the alarm inputs, up to the device's channel rows
		assertEquals(ch.getResources().getStringArray(R.array.push_type)[2] + " 02",
				((TextView) TestPush.row(lv, 4).findViewById(R.id.changel_item_dname)).getText().toString());
		EditText days = (EditText) ch.findViewById(R.id.periodDay);
		// Empty, zero, 366 and non-numeric days are each refused with period_out, while 365 passes
		// the day check.
		for (String bad : new String[] {"", "0", "366", "x"}) {
			days.setText(bad);
			ch.findViewById(R.id.title_right).performClick();
			assertEquals(bad, str(R.string.period_out), toast());
		}
		days.setText("365");
		ch.findViewById(R.id.title_right).performClick();
		// With nothing ticked, sending stops at no_data and no service is started.
		assertEquals(str(R.string.no_data), toast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void unreachableDeviceIsReportedAndNothingStored() throws Exception {
		mDvr = new TestDvr("barn", 2);
		mDvr.stop();
		// A current registration time keeps the registration fresh, so the failure comes only from
		// the stopped DVR.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.c2dm", 0).edit()
				.putString("dm_registration", "standin-x-1").putLong("time", System.currentTimeMillis()).commit();
		final DevicePushChannelActivity ch = Robolectric.buildActivity(DevicePushChannelActivity.class,
				channelIntent(mDvr.deviceId, "barn", uid(mDvr.deviceId), 2)).setup().get();
		// Row 0 expands VideoMotion and row 1 ticks its first channel.
		TestPush.click(ch.getListView(), 0);
		TestPush.click(ch.getListView(), 1);
		((EditText) ch.findViewById(R.id.periodDay)).setText("3");
		ch.findViewById(R.id.title_right).performClick();
		assertTrue(TestPush.waitFor(null, new TestPush.Check() {
			public boolean ok() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && str(R.string.device_login_failed).equals(shadowOf(d).getMessage().toString());
			}
		}));
		// Nothing is stored and the screen stays open for another try.
		assertEquals(0, count("SELECT count(*) FROM pushs WHERE deviceId = ?", mDvr.deviceId));
		assertFalse(ch.isFinishing());
	}
}
