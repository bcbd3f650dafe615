/*
 * Tests the alarm list screen against messages seeded into the "pushMessage" preferences, with the
 * keys "first" and "last" bounding the numbered entries. Each test calls open(), which saves a
 * device through the add screen, seeds three entries for it and starts the activity fully set up.
 * Rows are then laid out and read through TestPush.row. The tests check the order and labels of
 * rows, the read icons, where a tap leads, and deletion after a dialog is confirmed.
 */
package com.mm.android.direct.boshilite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J64-J66: the event list of stored alarms. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class PushMessageActivityTest {
	/**
	 * Shared by all three alarms; its digits, 20210203040506, are also the picture folder name in
	 * the delete test.
	 */
	private static final String TIME = "2021-02-03 04:05:06";
	/**
	 * Set by open() and reused to build expected messages, subscriptions and the push uid.
	 */
	private int mDeviceId;

	@After
	public void clear() {
		// Removes picture folders a test created under the working directory, so they do not carry
		// over to the next test.
		TestPush.clearSdCard();
	}

	/**
	 * The same preferences file the activity reads, so the tests can seed entries and check read
	 * flags and deletions there.
	 */
	private SharedPreferences messages() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("pushMessage", 0);
	}

	/** Three stored alarms: 0 video (pushType 0), 1 pictures (pushType 1, read), 2 disk. */
	private PushMessageActivity open() {
		// No server is started in this class, so the ports only fill the form; the row supplies
		// the name and id.
		mDeviceId = TestDvr.addDevice("yard", "127.0.0.1", 1, 2, "admin", "admin", 4);
		// Keys "0" to "2" are stored with "last" one past them; replaceAll turns the trailing read
		// flag of entry "1" from 0 to 1.
		messages().edit().putInt("first", 0).putInt("last", 3)
				.putString("0", TestPush.stored("yard", mDeviceId, 1, "VideoMotion", TIME, 7, 0, 0))
				.putString("1", TestPush.stored("yard", mDeviceId, 2, "VideoBlind", TIME, 8, 1, 1).replaceAll("0$", "1"))
				.putString("2", TestPush.stored("yard", mDeviceId, 0, "StorageFailure", TIME, 9, 0, 2)).commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PushMessageActivity.class).putExtra("full", true);
		// setup() runs create, start and resume, so the list is filled before the test reads it.
		return Robolectric.buildActivity(PushMessageActivity.class, intent).setup().get();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsAlarmsNewestFirstAndRefreshesOnAPush() {
		PushMessageActivity a = open();
		ListView lv = a.getListView();
		// One row per stored entry.
		assertEquals(3, lv.getCount());
		// Position 0 holds key "2", the last stored, so the newest alarm comes first; this disk
		// alarm shows only the device name.
		View disk = TestPush.row(lv, 0);
		assertEquals("yard", text(disk, R.id.push_device));
		assertEquals(UIUtility.getAlarmStringByType(a, "StorageFailure"), text(disk, R.id.push_type_name));
		assertEquals(TIME, text(disk, R.id.push_time));
		View blind = TestPush.row(lv, 1);
		// Stored channel 2 is shown as channel 3.
		assertEquals("yard - " + a.getString(R.string.channel_id) + " 3", text(blind, R.id.push_device));
		assertEquals(R.drawable.event_read, shadowOf(((ImageView) blind.findViewById(R.id.push_type)).getDrawable()).getCreatedFromResId());
		// Position 2 is key "0", still unread.
		assertEquals(R.drawable.event_notread, shadowOf(((ImageView) TestPush.row(lv, 2).findViewById(R.id.push_type)).getDrawable()).getCreatedFromResId());

		TestPush push = new TestPush();
		String regId = push.register();
		TestPush.subscribe(mDeviceId, 3, "AlarmLocal", 0);
		// A local alarm on channel 3, matching the subscription above; pump() then runs the
		// receiver, which stores it and refreshes the list to four rows with the new alarm on top.
		assertTrue(push.push.send(regId, "yard", DevicePushActivityTest.uid(mDeviceId), "AlarmLocal", 3, System.currentTimeMillis()));
		push.pump();
		assertEquals(4, lv.getCount());
		assertEquals(UIUtility.getAlarmStringByType(a, "AlarmLocal"), text(TestPush.row(lv, 0), R.id.push_type_name));
	}

	@Test
	public void tapMarksReadAndOpensVideoOrPictures() {
		// Opening video or pictures needs a mounted card with free space.
		TestPush.mountSdCard();
		PushMessageActivity a = open();
		ListView lv = a.getListView();
		// Position 2 is key "0" with pushType 0, which leads to playback.
		TestPush.click(lv, 2);
		Intent video = shadowOf(a).getNextStartedActivity();
		assertEquals(PushPlayBackActivity.class.getName(), video.getComponent().getClassName());
		// The extra carries the text as stored before the tap, with read flag 0.
		assertEquals(TestPush.stored("yard", mDeviceId, 1, "VideoMotion", TIME, 7, 0, 0), video.getStringExtra("msg"));
		// The tap rewrote the stored entry's read flag to 1.
		assertTrue(messages().getString("0", "").endsWith("::1"));

		TestPush.click(lv, 1);
		// Key "1" has pushType 1, so it opens pictures.
		assertEquals(PushImageActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		TestPush.click(lv, 0);
		// The disk alarm opens nothing, yet it is still marked read and its icon is redrawn.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(messages().getString("2", "").endsWith("::1"));
		assertEquals(R.drawable.event_read, shadowOf(((ImageView) TestPush.row(lv, 0).findViewById(R.id.push_type)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void deleteOneWithItsPicturesThenClearAll() throws Exception {
		final PushMessageActivity a = open();
		String root = a.getSharedPreferences("demoDevice", 0).getString("pushId", null);
		// The folder path is the "pushId" root, then 8 (the pushId of entry "1"), then TIME
		// without separators.
		File pictures = new File("sdcard/.boshilite/pushImage/" + root + "/8/20210203040506/");
		pictures.mkdirs();
		final ListView lv = a.getListView();
		TestPush.row(lv, 1).findViewById(R.id.push_img).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.clear_push_one), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the deletion that was posted to the main thread run.
		ShadowLooper.idleMainLooper();
		assertFalse(messages().contains("1"));
		assertFalse(pictures.exists());
		assertEquals(2, lv.getCount());

		a.findViewById(R.id.title_right_image).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.clear_push), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Polled for up to 10 s, because the full clear may complete after a single idle.
		assertTrue(TestPush.waitFor(null, new TestPush.Check() {
			public boolean ok() {
				return lv.getCount() == 0;
			}
		}));
		assertTrue(messages().getAll().isEmpty());
		a.findViewById(R.id.title_right_image).performClick();
		// With nothing left, the clear button shows the no_data toast and no dialog.
		assertEquals(a.getString(R.string.no_data), ShadowToast.getTextOfLatestToast().toString());
	}
}
