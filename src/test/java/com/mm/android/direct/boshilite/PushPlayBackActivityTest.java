/*
 * Tests the alarm playback screen against a DvrServer started by TestDvr, with a subscription row
 * and a stored message built by TestPush. The time passed to open() decides whether the server has
 * video: alarmTime() gives half past the previous hour, while a 2001 time has none. The tests
 * check the channel title, the server's record stream count and trigger modes, and the intents the
 * screen starts. stop() in @After shuts down the server that open() started.
 */
package com.mm.android.direct.boshilite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** J67-J68: the video around an alarm, from the DVR stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class PushPlayBackActivityTest {
	/**
	 * Created by open() in each test; stop() needs it after every test.
	 */
	private TestDvr mDvr;

	@After
	public void stop() {
		mDvr.stop();
	}

	private PushPlayBackActivity open(String time) throws Exception {
		mDvr = new TestDvr("yard", 4);
		TestPush.mountSdCard();
		// The subscription's id is written into the message, tying the alarm to device channel 1
		// and type VideoMotion.
		int pushId = TestPush.subscribe(mDvr.deviceId, 1, "VideoMotion", 0);
		String msg = TestPush.stored("yard", mDvr.deviceId, 1, "VideoMotion", time, pushId, 0, 0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PushPlayBackActivity.class)
				.putExtra("full", true).putExtra("msg", msg);
		return Robolectric.buildActivity(PushPlayBackActivity.class, intent).setup().get();
	}

	@Test
	public void alarmVideoPlaysAndSwitchesToPictures() throws Exception {
		final PushPlayBackActivity a = open(TestPush.alarmTime());
		SQLiteDatabase db = TestDvr.db();
		// The expected title uses the channel name the add screen stored for channel 1, the
		// subscribed channel.
		Cursor c = db.rawQuery("SELECT name FROM channels WHERE did = ? AND num = 1", new String[] {String.valueOf(mDvr.deviceId)});
		c.moveToFirst();
		final String title = "yard - " + c.getString(0);
		c.close();
		db.close();
		// The title appears only after the screen has reached the server, so it is polled.
		assertTrue(TestPush.waitFor(null, new TestPush.Check() {
			public boolean ok() {
				return title.equals(((TextView) a.findViewById(R.id.push_playBack_SurfaceText)).getText().toString());
			}
		}));
		// The screen opened exactly one record stream on the server.
		assertEquals(1, mDvr.dvr.state.recordStreams);

		a.findViewById(R.id.push_hor_menuswitch).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(PushImageActivity.class.getName(), next.getComponent().getClassName());
		// The picture screen gets the same message, and this screen finishes.
		assertEquals(a.getIntent().getStringExtra("msg"), next.getStringExtra("msg"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void alarmWithoutRecordingGoesToLiveView() throws Exception {
		// No video exists at this time, so the screen falls back to live view with the noRecord
		// flag and a toast.
		final PushPlayBackActivity a = open("2001-01-01 10:00:00");
		assertTrue(TestPush.waitFor(null, new TestPush.Check() {
			public boolean ok() {
				return a.isFinishing();
			}
		}));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(PushRealPlayActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("noRecord", false));
		assertEquals(a.getString(R.string.noRecord), ShadowToast.getTextOfLatestToast().toString());
	}

	@Test
	public void channgeOpensLiveViewOfTheAlarmChannel() throws Exception {
		final PushPlayBackActivity a = open(TestPush.alarmTime());
		a.findViewById(R.id.push_hor_menuchannge).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(PushRealPlayActivity.class.getName(), next.getComponent().getClassName());
		// Here recording exists, so noRecord is false; type 0 is passed to live view.
		assertFalse(next.getBooleanExtra("noRecord", true));
		assertEquals(0, next.getIntExtra("type", -1));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void alarmMenuSwitchesAnOutputOfTheDevice() throws Exception {
		final PushPlayBackActivity a = open(TestPush.alarmTime());
		// Waits until the screen is connected before opening the alarm menu.
		assertTrue(TestPush.waitFor(null, new TestPush.Check() {
			public boolean ok() {
				return ((TextView) a.findViewById(R.id.push_playBack_SurfaceText)).getText().length() > 0;
			}
		}));
		a.findViewById(R.id.push_hor_menualarm).performClick();
		// The popup is taken from the application's shadow, which tracks the latest one shown.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		ViewGroup rows = (ViewGroup) pop.getContentView().findViewById(R.id.alarm_layout);
		assertEquals(2, rows.getChildCount());
		rows.getChildAt(1).performClick();
		assertTrue(TestPush.waitFor(null, new TestPush.Check() {
			public boolean ok() {
				// The server thread writes triggerModes, so it is read under the same lock; "[0,
				// 1]" means only the second output was switched on.
				synchronized (mDvr.dvr.state) {
					return java.util.Arrays.toString(mDvr.dvr.state.triggerModes).equals("[0, 1]");
				}
			}
		}));
	}
}
