/*
 * Opens the alarm picture screen with push messages stored by TestPush for a TestDvr, then checks
 * where pictures are stored and which screen follows. open mounts the SD card and starts the
 * activity with the "full" and "msg" extras. stop runs after every test and stops mDvr
 * unconditionally, so each test must create the DVR first. folder rebuilds the path of the alarm's
 * pictures from the "demoDevice" preference, the push id and the converted alarm time, and time
 * turns a stamp into the HH:MM:SS the seek bar shows.
 */
package com.mm.android.direct.boshilite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.android.avnetsdk.param.AV_Time;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** J69-J70: the pictures around an alarm, downloaded from the DVR stand-in into the app's folder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class PushImageActivityTest {
	private TestDvr mDvr;

	@After
	public void stop() {
		mDvr.stop();
		TestPush.clearSdCard();
	}

	private PushImageActivity open(String msg) {
		TestPush.mountSdCard();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PushImageActivity.class)
				.putExtra("full", true).putExtra("msg", msg);
		return Robolectric.buildActivity(PushImageActivity.class, intent).setup().get();
	}

	@Test
	public void picturesAreDownloadedOnceShownAndSwitchToVideo() throws Exception {
		mDvr = new TestDvr("yard", 4);
		int pushId = TestPush.subscribe(mDvr.deviceId, 2, "VideoMotion", 1);
		String time = TestPush.alarmTime();
		String msg = TestPush.stored("yard", mDvr.deviceId, 2, "VideoMotion", time, pushId, 1, 0);
		// The stamp is the converted alarm time, and it names the picture file taken at the alarm
		// moment.
		String stamp = UIUtility.getTimeByString(time, "yyyy-MM-dd HH:mm:ss").toString();
		final File folder = folder(pushId, time);

		final PushImageActivity a = open(msg);
		// down.txt in the alarm's folder is what the test waits for before checking that the
		// alarm-moment picture is not empty.
		assertTrue(TestPush.waitFor(null, new TestPush.Check() {
			public boolean ok() {
				return new File(folder, "down.txt").exists();
			}
		}));
		assertTrue(new File(folder, stamp + ".jpg").length() > 0);
		// The DVR's login count is saved so the second opening can be shown not to log in again.
		final int logins = mDvr.dvr.state.logins;

		// a second opening shows the stored pictures without asking the DVR again
		final PushImageActivity again = open(msg);
		assertTrue(TestPush.waitFor(null, new TestPush.Check() {
			public boolean ok() {
				// The second screen is ready once the seek bar's start caption shows the alarm
				// stamp as HH:MM:SS.
				return ((TextView) again.findViewById(R.id.seekbar_startTime)).getText().toString().equals(time(stamp));
			}
		}));
		assertEquals(logins, mDvr.dvr.state.logins);
		assertFalse(again.findViewById(R.id.push_image_alarm).isEnabled());

		// The switch button passes the same msg to PushPlayBackActivity and finishes the picture
		// screen.
		again.findViewById(R.id.push_image_switch).performClick();
		Intent next = shadowOf(again).getNextStartedActivity();
		assertEquals(PushPlayBackActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(msg, next.getStringExtra("msg"));
		assertTrue(again.isFinishing());
	}

	/** Where the app keeps the pictures of that alarm. */
	private static File folder(int pushId, String time) {
		// The path is relative to the working directory and nests the stored pushId, the alarm's
		// push id and the converted time.
		String pushRoot = RuntimeEnvironment.getApplication().getSharedPreferences("demoDevice", 0).getString("pushId", null);
		return new File("sdcard/.boshilite/pushImage/" + pushRoot + "/" + pushId + "/" + UIUtility.getTimeByString(time, "yyyy-MM-dd HH:mm:ss") + "/");
	}

	@Test
	public void saveCopiesTheShownPictureToSnapshot() throws Exception {
		mDvr = new TestDvr("yard", 4);
		int pushId = TestPush.subscribe(mDvr.deviceId, 2, "VideoMotion", 1);
		String time = TestPush.alarmTime();
		final PushImageActivity a = open(TestPush.stored("yard", mDvr.deviceId, 2, "VideoMotion", time, pushId, 1, 0));
		assertTrue(TestPush.waitFor(null, new TestPush.Check() {
			public boolean ok() {
				// the DVR's 352x288 picture, not the layout's default one
				android.graphics.drawable.Drawable d = ((ImageView) a.findViewById(R.id.push_image_gallery)).getDrawable();
				return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 352;
			}
		}));
		// The snapshot folder is emptied before the save, so the single JPEG found afterwards is
		// the one the save wrote. Its size is read before the folder is cleared again.
		File snap = new File("/sdcard/snapshot");
		snap.mkdirs();
		PlayBackActivityTest.clear(snap.getPath());
		a.findViewById(R.id.push_image_save).performClick();
		assertEquals(a.getString(R.string.snapshot), ShadowToast.getTextOfLatestToast());
		String[] saved = PlayBackActivityTest.list(snap.getPath(), ".jpg");
		assertEquals(1, saved.length);
		long size = new File(snap, saved[0]).length();
		PlayBackActivityTest.clear(snap.getPath());
		assertTrue(size > 0);
		// The saved file must be as long as the file of the same name in the alarm's folder, so
		// the save copies the shown picture.
		assertEquals(new File(folder(pushId, time), saved[0]).length(), size);
	}

	private static String time(String stamp) {
		// Takes characters 8-13 of the stamp as hours, minutes and seconds: characters 8-13 of
		// 103000 give 10:30:00.
		return stamp.substring(8, 10) + ":" + stamp.substring(10, 12) + ":" + stamp.substring(12, 14);
	}

	@Test
	public void alarmWithoutPicturesGoesToLiveView() throws Exception {
		mDvr = new TestDvr("yard", 4);
		int pushId = TestPush.subscribe(mDvr.deviceId, 0, "VideoMotion", 1);
		// The screen finishes by itself and starts PushRealPlayActivity with noRecord set to true.
		final PushImageActivity a = open(TestPush.stored("yard", mDvr.deviceId, 0, "VideoMotion", "2001-01-01 10:00:00", pushId, 1, 0));
		assertTrue(TestPush.waitFor(null, new TestPush.Check() {
			public boolean ok() {
				return a.isFinishing();
			}
		}));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(PushRealPlayActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("noRecord", false));
	}
}
