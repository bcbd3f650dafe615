package com.mm.android.direct.boshilite;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.mm.android.direct.c2dm.C2DMessaging;
import com.mm.android.stub.push.PushServer;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Test support: plays the phone's part for the push stand-in (stubs/.../push/PushServer) under
 * Robolectric, which starts no services itself: the app's REGISTER goes to the stand-in, and each
 * start of C2DMReceiver (by C2DMBroadcastReceiver) runs that service.
 */
public class TestPush {
	public final PushServer push = new PushServer(RuntimeEnvironment.getApplication());

	/** Handles every service start made so far, returns how many. */
	public int pump() {
		int n = 0;
		// Idling first queues the services that were started from posted work.
		ShadowLooper.idleMainLooper();
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (PushServer.REGISTER.equals(i.getAction())) {
				push.register(i);
			} else if (C2DMReceiver.class.getName().equals(i.getComponent().getClassName())) {
				// The whole service lifecycle runs synchronously here.
				Robolectric.buildIntentService(C2DMReceiver.class, i).create().handleIntent().destroy();
			}
			// Services started by the one just handled are picked up in the same loop.
			ShadowLooper.idleMainLooper();
			n++;
		}
		return n;
	}

	/** Registers the app with the push stand-in, as C2DMessaging does, and returns the id. */
	public String register() {
		C2DMessaging.register(RuntimeEnvironment.getApplication(), "test");
		// The registration reply must be handled before the id is read.
		pump();
		return C2DMessaging.getRegistrationId(RuntimeEnvironment.getApplication());
	}

	/** A mounted SD card with 40 MB free (the push screens want more than 30 MB). */
	public static void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 10000 available blocks at Robolectric's default 4096 bytes each is about 40 MB.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 20000, 10000, 10000);
	}

	/** Removes the alarm pictures the app wrote under the working directory ("sdcard/..."). */
	public static void clearSdCard() {
		UIUtility.DeleteFolder("sdcard/.boshilite/pushImage/");
		// delete() removes only empty folders, so any other files there survive.
		new java.io.File("sdcard/.boshilite").delete();
		new java.io.File("sdcard").delete();
	}

	/** Stores a subscription row as DevicePushChannelActivity does; returns its id. */
	public static int subscribe(int deviceId, int channelNum, String type, int pushType) {
		SQLiteDatabase db = TestDvr.db();
		// period is one day ahead. If the device has no channel with that number, nothing is
		// inserted, and max(id) returns an older id, or 0 when the table is empty.
		db.execSQL("INSERT INTO pushs(channelId,deviceId,type,uid,period,pushtype) SELECT c.id, d.id, ?, d.uid, ?, ?"
				+ " FROM devices d, channels c WHERE c.did = d.id AND d.id = ? AND c.num = ?",
				new Object[] {type, System.currentTimeMillis() + 86400000L, pushType, deviceId, channelNum});
		Cursor c = db.rawQuery("SELECT max(id) FROM pushs", null);
		c.moveToFirst();
		int id = c.getInt(0);
		c.close();
		db.close();
		return id;
	}

	/** Half past the previous hour: the DVR stand-in has video then and a picture at that moment. */
	public static String alarmTime() {
		Calendar c = Calendar.getInstance();
		// At 14:10 this gives 13:30:00; at 00:10 it rolls back to 23:30 of the previous day.
		c.add(Calendar.HOUR_OF_DAY, -1);
		c.set(Calendar.MINUTE, 30);
		c.set(Calendar.SECOND, 0);
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime());
	}

	/** A message as C2DMReceiver stores it (read flag 0). */
	public static String stored(String name, int deviceId, int channel, String type, String time, int pushId, int pushType, int seq) {
		// For example, stored("yard", 5, 2, "VideoMotion", "2021-02-03 04:05:06", 8, 1, 1) gives
		// "yard::5::2::VideoMotion::2021-02-03 04:05:06::8::1::1::0".
		return name + "::" + deviceId + "::" + channel + "::" + type + "::" + time + "::" + pushId + "::" + pushType + "::" + seq + "::0";
	}

	/** Pumps and idles the main looper until check holds, for up to 10 s. */
	public static boolean waitFor(TestPush push, Check check) throws Exception {
		// 200 rounds of 50 ms make 10 s. The check runs on the test thread.
		for (int i = 0; i < 200; i++) {
			if (push != null) {
				push.pump();
			}
			ShadowLooper.idleMainLooper();
			if (check.ok()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** The row view at position, after laying the list out. */
	public static View row(ListView list, int position) {
		// 6000 px is tall enough for every row to be laid out; a row outside the layout would come
		// back null.
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 6000);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	public static void click(ListView list, int position) {
		// The row id passed is the position itself.
		list.performItemClick(row(list, position), position, position);
		ShadowLooper.idleMainLooper();
	}

	public interface Check {
		boolean ok() throws Exception;
	}
}
