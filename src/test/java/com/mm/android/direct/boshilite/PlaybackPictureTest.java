/*
 * Exercises the picture playback screen against a TestDvr, covering paging, pausing, capture, time
 * modes, dragging and zoom over one picked day's pictures. setUp mounts storage, empties the
 * relative "sdcard/playback" download folder and the "/sdcard/snapshot" folder, and builds the
 * activity. tearDown destroys it, stops the DVR and deletes the download folders. Every test
 * starts with shown, which picks the day and waits until the first picture window has a drawable,
 * since pictures load off the UI thread. The page and time texts are then read from the start and
 * end time captions.
 */
package com.mm.android.direct.boshilite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class PlaybackPictureTest {
	TestDvr dvr;
	ActivityController<PlaybackPicture> controller;
	PlaybackPicture activity;

	@Before
	public void setUp() throws Exception {
		// The DVR is created before the activity, so it already exists when the day is picked.
		dvr = new TestDvr("pb", 4);
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		PlayBackActivityTest.clear("sdcard/playback");
		new File("/sdcard/snapshot").mkdirs();
		PlayBackActivityTest.clear("/sdcard/snapshot");
		controller = Robolectric.buildActivity(PlaybackPicture.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		dvr.stop();
		PlayBackActivityTest.clear("sdcard/playback");
		new File("sdcard/playback").delete();
		new File("sdcard").delete();
	}

	/** Picks channel 1 of the day two days back, 10:00 to 13:59: four pictures, at 10:30, 11:30, 12:30, 13:30. */
	void pickDay() {
		activity.findViewById(R.id.menulist).performClick();
		Intent result = PlayBackActivityTest.pick(activity, dvr.deviceId, 0, 2, 10, 13);
		// The device list's answer is handed back by hand as a RESULT_OK result carrying the
		// picked device, channel and hours.
		shadowOf(activity).receiveResult(new Intent(activity, PlayBackDeviceListActivity.class), Activity.RESULT_OK, result);
	}

	ImageView shown() throws Exception {
		pickDay();
		final ImageView gesture = (ImageView) activity.findViewById(R.id.gesture1);
		assertTrue(PlayBackActivityTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return gesture.getDrawable() != null;
			}
		}));
		return gesture;
	}

	@Test
	public void picturesOfPickedDayPageThrough() throws Exception {
		shown();
		final TextView start = (TextView) activity.findViewById(R.id.playBackStartTime);
		// The first picture sets the start caption to its own time, 10:30:00.
		assertEquals("10:30:00", start.getText().toString());
		// paused, the page buttons move the hour shown to the next or previous picture
		activity.findViewById(R.id.PlayBackPlay).performClick();
		// No toast means each page found a picture. Next, next, previous goes from the 11 o'clock
		// hour to 12 and back to 11.
		int[] buttons = {R.id.PlayBackSeekNext, R.id.PlayBackSeekNext, R.id.PlayBackSeekPre};
		String[] pages = {"11:00:00-12:00:00", "12:00:00-13:00:00", "11:00:00-12:00:00"};
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			ShadowLooper.idleMainLooper();
			assertNull(ShadowToast.getLatestToast());
			assertEquals(pages[i], text(R.id.playBackStartTime) + "-" + text(R.id.playBackEndTime));
		}
		activity.findViewById(R.id.PlayBackPlay).performClick();
		// After resuming, play moves on to the 13:00 hour. By then one JPEG per picture, four in
		// all, has been downloaded into sdcard/playback.
		assertTrue(PlayBackActivityTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return start.getText().toString().equals("13:00:00");
			}
		}));
		assertEquals(4, PlayBackActivityTest.list("sdcard/playback", ".jpg").length);
	}

	@Test
	public void pauseHoldsThePageAndCaptureSavesThePicture() throws Exception {
		shown();
		activity.findViewById(R.id.PlayBackPlay).performClick();
		// While paused the page stays on 10:30 through 2500 ms of idling. Capture writes exactly
		// one JPEG into the snapshot folder.
		PlayBackActivityTest.idle(2500);
		assertEquals("10:30:00", ((TextView) activity.findViewById(R.id.playBackStartTime)).getText().toString());
		activity.findViewById(R.id.menucapture).performClick();
		assertEquals(1, PlayBackActivityTest.list("/sdcard/snapshot", ".jpg").length);
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void timeModeSetsThePageAndADragJumpsToTheFirstPictureAfterIt() throws Exception {
		shown();
		activity.findViewById(R.id.PlayBackPlay).performClick();
		ImageView mode = (ImageView) activity.findViewById(R.id.PlayBackTimemode);
		// From hour paging, one click gives 5-minute mode, and the window starts at the shown
		// picture: 10:30:00 to 10:35:00.
		mode.performClick();
		assertEquals(R.drawable.playback_5min, shadowOf(mode.getDrawable()).getCreatedFromResId());
		assertEquals("10:30:00-10:35:00", text(R.id.playBackStartTime) + "-" + text(R.id.playBackEndTime));
		// 10:34:30 has no picture: the drag shows the 11:30 one and its 5 minutes
		DVRSeekBar bar = (DVRSeekBar) activity.findViewById(R.id.PlayBackSeekBar);
		// The touch lands at 90% of the bar's width and must be released before the jump happens.
		PlayBackActivityTest.touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.9f);
		PlayBackActivityTest.touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 0.9f);
		// the picture is fetched off the UI thread
		assertTrue(PlayBackActivityTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(R.id.playBackEndTime).equals("11:35:00");
			}
		}));
		assertEquals("11:30:00-11:35:00", text(R.id.playBackStartTime) + "-" + text(R.id.playBackEndTime));
		// By now only the two pictures shown, 10:30 and 11:30, have been downloaded.
		assertEquals(2, PlayBackActivityTest.list("sdcard/playback", ".jpg").length);
		// The next click widens the window to 11:30-12:00. The click after that selects 60 minutes
		// and aligns the window to the whole hour, 11:00-12:00.
		mode.performClick();
		assertEquals("11:30:00-12:00:00", text(R.id.playBackStartTime) + "-" + text(R.id.playBackEndTime));
		mode.performClick();
		assertEquals(R.drawable.playback_60min, shadowOf(mode.getDrawable()).getCreatedFromResId());
		assertEquals("11:00:00-12:00:00", text(R.id.playBackStartTime) + "-" + text(R.id.playBackEndTime));
	}

	static float scale(ImageView v) {
		// Reads the x scale of the view's image matrix; the y scale is not checked.
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		return m[Matrix.MSCALE_X];
	}

	@Test
	public void zoomEnlargesOnlyTheTappedWindow() throws Exception {
		ImageView first = shown();
		// menuswitch shows more than one window, and 100 ms of idling lets the layout give the
		// second window a width before it is touched.
		activity.findViewById(R.id.menuswitch).performClick();
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, first.getVisibility());
		ImageView second = (ImageView) activity.findViewById(R.id.gesture2);
		assertTrue(second.getWidth() > 0);
		PlayBackActivityTest.touch(second, MotionEvent.ACTION_DOWN, 10);
		PlayBackActivityTest.touch(second, MotionEvent.ACTION_UP, 10);
		// Tapping a window selects it, and its parent's background turns rgb(255, 180, 0).
		assertEquals(Color.rgb(255, 180, 0), ((ColorDrawable) activity.findViewById(R.id.gesture2_parent).getBackground()).getColor());
		float fit = scale(second);
		activity.findViewById(R.id.zoomin).performClick();
		activity.findViewById(R.id.zoomin).performClick();
		// Each zoomin multiplies the selected window's scale by 1.25, so two of them give fit ×
		// 1.5625. The first window keeps its fit scale, and zoomout divides by 1.25 again.
		assertEquals(fit * 1.25f * 1.25f, scale(second), 0.001f);
		assertEquals(fit, scale(first), 0.001f);
		activity.findViewById(R.id.zoomout).performClick();
		assertEquals(fit * 1.25f, scale(second), 0.001f);
	}
}
