/*
 * Tests alarm pushes end to end. subscribe registers a device, this app and a push subscription;
 * send delivers a message through TestPush and pumps it into C2DMReceiver. Results are read from
 * the pushMessage preferences and from the notification posted under the app_name id. Stored
 * alarms are '::'-separated records keyed by index, with "first" and "last" bounding the stored
 * indexes. clear resets the receiver listener, FunctionGridActivity.mMsg and the sd card after
 * each test, because these are static or on disk and would outlive a test.
 */
package com.mm.android.direct.boshilite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** J71-J72: an alarm push received, stored and notified, and the notification opening it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class C2DMReceiverTest {
	private final Context mApp = RuntimeEnvironment.getApplication();
	private final TestPush mPush = new TestPush();
	private int mDeviceId;
	private String mUid;
	private String mRegId;

	@After
	public void clear() {
		C2DMReceiver.setReciveListener(null);
		FunctionGridActivity.mMsg = null;
		TestPush.clearSdCard();
	}

	private int subscribe(String type, int channel, int pushType) {
		// The device is stored as "yard" with channel count 4. uid gives the id that pushes must
		// carry to match it, and register gives the registration id the pushes are sent to.
		mDeviceId = TestDvr.addDevice("yard", "127.0.0.1", 1, 2, "admin", "admin", 4);
		mUid = DevicePushActivityTest.uid(mDeviceId);
		mRegId = mPush.register();
		return TestPush.subscribe(mDeviceId, channel, type, pushType);
	}

	private void send(String uid, String type, int channel) {
		// The push names its sender "dvr-own-name", yet stored records begin with "yard", which
		// shows the device is matched by uid and named from the local table.
		assertTrue(mPush.push.send(mRegId, "dvr-own-name", uid, type, channel, System.currentTimeMillis()));
		mPush.pump();
	}

	private SharedPreferences messages() {
		return mApp.getSharedPreferences("pushMessage", 0);
	}

	private Notification notification() {
		return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.string.app_name);
	}

	@Test
	public void alarmIsStoredNotifiedAndHandedOn() {
		int pushId = subscribe("VideoMotion", 1, 1);
		final List<String> calls = new ArrayList<String>();
		C2DMReceiver.setReciveListener(new C2DMReciveListenter() {
			public void getRegisiterId(String id) {
				calls.add(id);
			}
		});
		send(mUid, "VideoMotion", 1);

		String msg = messages().getString("0", null);
		// The record holds the local name, device id, channel, type, a 19-character time, the
		// subscription's push id, push type 1 and two zero fields.
		assertTrue(msg, msg.matches("yard::" + mDeviceId + "::1::VideoMotion::[-0-9: ]{19}::" + pushId + "::1::0::0"));
		// "last" moves to 1, the index after the record just stored at "0".
		assertEquals(1, messages().getInt("last", -1));
		Notification n = notification();
		String title = UIUtility.getAlarmStringByType(mApp, "VideoMotion") + "    yard";
		assertEquals(title, n.tickerText.toString());
		// The notification reopens FunctionGridActivity with the record and push type. The same
		// record, suffixed ">1", is also left in FunctionGridActivity.mMsg.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(FunctionGridActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("type", false));
		assertEquals(msg, open.getStringExtra("msg"));
		assertEquals(1, open.getIntExtra("pushType", -1));
		assertEquals(msg + ">1", FunctionGridActivity.mMsg);
		assertEquals(1, calls.size());
		assertEquals("", calls.get(0));
	}

	@Test
	public void alarmsWithoutSubscriptionOrMalformedAreDropped() {
		// The subscription covers only VideoMotion on channel 1. The wrong channel, the wrong
		// type, an unknown uid and a raw broadcast with too few fields are all dropped, leaving no
		// record and no notification.
		subscribe("VideoMotion", 1, 0);
		send(mUid, "VideoMotion", 2);
		send(mUid, "VideoBlind", 1);
		send("other-uid", "VideoMotion", 1);
		mApp.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", "yard::" + mUid + "::1"));
		mPush.pump();
		assertTrue(messages().getAll().isEmpty());
		assertNull(notification());
	}

	@Test
	public void fullStoreDropsTheOldestAlarmWithItsPictures() {
		int pushId = subscribe("AlarmLocal", 0, 1);
		String oldTime = "2020-05-06 07:08:09";
		// Seeds 48 records at indexes 0 to 47 with an old time, a store the next push has to trim
		// by evicting index 0.
		SharedPreferences.Editor e = messages().edit().putInt("first", 0).putInt("last", 48);
		for (int i = 0; i < 48; i++) {
			e.putString(String.valueOf(i), TestPush.stored("yard", mDeviceId, 0, "AlarmLocal", oldTime, pushId + i, 1, i));
		}
		e.commit();
		String root = mApp.getSharedPreferences("demoDevice", 0).getString("pushId", null);
		// The oldest record's pictures sit under pushImage, then the root pushId, then its push
		// id, then its time with separators removed, which is where eviction has to delete them.
		File pictures = new File("sdcard/.boshilite/pushImage/" + root + "/" + pushId + "/20200506070809/");
		pictures.mkdirs();

		// The new alarm takes index 48, "first" moves to 1 and "last" to 49, and the evicted
		// record's picture folder is removed.
		send(mUid, "AlarmLocal", 0);
		assertFalse(messages().contains("0"));
		assertEquals(1, messages().getInt("first", -1));
		assertTrue(messages().getString("48", "").contains("::AlarmLocal::"));
		assertEquals(49, messages().getInt("last", -1));
		assertFalse(pictures.exists());
	}

	@Test
	public void notificationOpensTheAlarmAfterTheAppPassword() {
		TestPush.mountSdCard();
		subscribe("VideoMotion", 1, 1);
		send(mUid, "VideoMotion", 1);
		// The app password is turned on only after the alarm is stored, so opening the
		// notification has to ask for it first.
		mApp.getSharedPreferences("dss_password", 0).edit().putInt("isOpen", 1).putString("password", "4711").commit();
		Intent open = shadowOf(notification().contentIntent).getSavedIntent();
		ActivityController<FunctionGridActivity> grid = Robolectric.buildActivity(FunctionGridActivity.class, open).setup();
		// The password prompt is the only activity started: DialogActivity with type 1, started
		// for a result.
		Intent ask = shadowOf(grid.get()).getNextStartedActivityForResult().intent;
		assertEquals(ask, shadowOf(grid.get()).getNextStartedActivity());
		assertEquals(DialogActivity.class.getName(), ask.getComponent().getClassName());
		assertEquals(1, ask.getIntExtra("type", -1));

		DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, ask).setup().get();
		((EditText) dialog.findViewById(R.id.enter_password_edit)).setText("4711");
		dialog.findViewById(R.id.group_confirm).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		// The dialog's result is fed back by hand. With the right password the grid goes on to
		// PushImageActivity, sets the record's last field to 1 and stores IsLogin.
		shadowOf(grid.get()).receiveResult(ask, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
		Intent shown = shadowOf(grid.get()).getNextStartedActivity();
		assertEquals(PushImageActivity.class.getName(), shown.getComponent().getClassName());
		assertTrue(messages().getString("0", "").endsWith("::1"));
		assertTrue(mApp.getSharedPreferences("dss_password", 0).getBoolean("IsLogin", false));
	}
}
