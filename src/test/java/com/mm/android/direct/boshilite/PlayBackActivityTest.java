/*
 * Robolectric tests drive PlayBackActivity against a TestDvr device. They open the channel picker,
 * take its result and watch window 1's caption, its icon and the timeline bar while the main
 * looper is advanced by hand. Each test builds the activity through start(), or through playing()
 * for one already showing its play time. That stores the controller and activity fields, which
 * tearDown needs to close the activity. The helpers pick, waitFor, idle and progressMoves connect
 * these steps and poll until background playback shows in the views.
 */
package com.mm.android.direct.boshilite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * A fixed screen size keeps the view sizes the same on every run; the drag and double-tap checks
 * depend on those widths.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class PlayBackActivityTest {
	/**
	 * A caption in play shows a four-digit year, two-digit month and day, two spaces, then hours
	 * and minutes.
	 */
	static final String DATE = "\\d{4}-\\d{2}-\\d{2}  \\d{2}:\\d{2}";
	TestDvr dvr;
	/**
	 * These stay null until start() runs, and tearDown uses that to skip closing an activity that
	 * was never built.
	 */
	ActivityController<PlayBackActivity> controller;
	PlayBackActivity activity;

	@Before
	public void setUp() throws Exception {
		// A fresh device for each test; tearDown stops it, even for tests that never start the
		// activity.
		dvr = new TestDvr("pb", 4);
		// The snapshot and video folders and the mounted storage state let the capture buttons
		// write files during the test.
		new File("/sdcard/snapshot/video").mkdirs();
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		// Before destroying the activity, this clicks the title's left image while the activity is
		// still live.
		if (controller != null) {
			activity.findViewById(R.id.title_left_image).performClick();
			controller.pause().stop().destroy();
		}
		dvr.stop();
	}

	/**
	 * Each try idles the main looper first and then checks the condition. It returns true on the
	 * first success, and false after 200 tries 50 ms apart, roughly ten seconds in all.
	 */
	static boolean waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			if (done.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** Runs the channel picker the caller started and picks a channel of the device with that id; daysBack > 0 sets start and end to that day, from startHour:00 to endHour:59. */
	static Intent pick(Activity caller, int deviceId, int channel, int daysBack, int startHour, int endHour) {
		// Takes the intent the caller started for a result; this fails if the caller started
		// nothing.
		Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
		assertEquals(PlayBackDeviceListActivity.class.getName(), started.getComponent().getClassName());
		ActivityController<PlayBackDeviceListActivity> pc = Robolectric.buildActivity(PlayBackDeviceListActivity.class, started).setup();
		PlayBackDeviceListActivity picker = pc.get();
		// With daysBack 0 both times keep the picker's defaults.
		if (daysBack > 0) {
			// Moves today back by daysBack days; with daysBack 10 and hours 10 and 11, the range
			// runs from 10:00 to 11:59 ten days ago.
			java.util.Calendar c = java.util.Calendar.getInstance();
			c.add(java.util.Calendar.DAY_OF_MONTH, -daysBack);
			int[] ids = {R.id.playback_starttime, R.id.playback_endtime};
			for (int i = 0; i < 2; i++) {
				picker.findViewById(ids[i]).performClick();
				// The latest popup is the one this click just opened, so its pickers belong to the
				// start or end field in turn.
				PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
				((DatePicker) popup.getContentView().findViewById(R.id.datePicker)).updateDate(c.get(java.util.Calendar.YEAR),
						c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH));
				android.widget.TimePicker time = (android.widget.TimePicker) popup.getContentView().findViewById(R.id.timePicker);
				time.setHour(i == 0 ? startHour : endHour);
				time.setMinute(i == 0 ? 0 : 59);
				// The values are set before dismiss, so the picker reads them as it closes.
				popup.dismiss();
			}
		}
		ListView list = picker.getListView();
		// The device's row index in the list equals the number of devices with a smaller id. For
		// example, two such devices put it at row 2.
		android.database.Cursor c = TestDvr.db().rawQuery("SELECT count(*) FROM devices WHERE id < ?", new String[] {String.valueOf(deviceId)});
		c.moveToFirst();
		int row = c.getInt(0);
		c.close();
		shadowOf(list).performItemClick(row);
		// The channel rows are expected right after the device row once it is clicked, so channel
		// 0 of a device at row 2 is row 3.
		shadowOf(list).performItemClick(row + 1 + channel);
		// Picking a channel must finish the picker, or no result intent would exist.
		assertTrue(picker.isFinishing());
		Intent result = shadowOf(picker).getResultIntent();
		pc.pause().stop().destroy();
		return result;
	}

	PlayBackActivity start() {
		controller = Robolectric.buildActivity(PlayBackActivity.class).setup();
		activity = controller.get();
		return activity;
	}

	/** Search, pick the channel row, hand the result back; returns the caption view of window 1. */
	TextView play(int channel, int daysBack) {
		activity.findViewById(R.id.playbackSearch).performClick();
		Intent result = pick(activity, dvr.deviceId, channel, daysBack, 10, 11);
		// Hands the picker's result back as if the picker had returned RESULT_OK.
		shadowOf(activity).receiveResult(new Intent(activity, PlayBackDeviceListActivity.class), Activity.RESULT_OK, result);
		return (TextView) activity.findViewById(R.id.window1).findViewById(R.id.preview_text);
	}

	DVRSeekBar seekBar() {
		return (DVRSeekBar) activity.findViewById(R.id.PlayBackSeekBar);
	}

	/** Plays channel 1 of the last hour until its caption shows the play time and the bar has moved. */
	TextView playing() throws Exception {
		start();
		final TextView caption = play(0, 0);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return caption.getText().toString().matches(DATE) && seekBar().getProgress() > 0;
			}
		}));
		return caption;
	}

	static void idle(long ms) throws Exception {
		// This waits by wall clock and idles the looper every 50 ms, so background threads keep
		// working while posted UI work runs.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * True when the bar's float progress differs after ms milliseconds; a still bar or a bar that
	 * returned to the same value gives false.
	 */
	boolean progressMoves(long ms) throws Exception {
		float first = seekBar().getProgress();
		idle(ms);
		return seekBar().getProgress() != first;
	}

	static void touch(View v, int action, float x) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are equal, and y is the view's vertical middle, so only x
		// chooses the spot.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, v.getHeight() / 2f, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static String[] list(String dir, final String ext) {
		String[] names = new File(dir).list(new java.io.FilenameFilter() {
			public boolean accept(File d, String n) {
				return n.endsWith(ext);
			}
		});
		// File.list gives null for a missing folder; the caller still gets an empty array.
		return names == null ? new String[0] : names;
	}

	static void clear(String dir) {
		File[] files = new File(dir).listFiles();
		// Only plain files are deleted. Clearing the snapshot folder keeps its video subfolder.
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isFile()) {
				files[i].delete();
			}
		}
	}

	@Test
	public void pickedChannelPlaysWithMovingPosition() throws Exception {
		playing();
		assertTrue(progressMoves(1500));
		// Exactly one record stream on the device means one playback was opened for the pick.
		assertEquals(1, dvr.dvr.state.recordStreams);
		assertEquals(View.GONE, activity.findViewById(R.id.window1).findViewById(R.id.preview_icon).getVisibility());
	}

	@Test
	public void dragOnTimelineSeeks() throws Exception {
		playing();
		final DVRSeekBar bar = seekBar();
		assertTrue(bar.getWidth() > 0);
		// The press lands at 75% of the width. The later check allows 70% of the maximum as slack
		// for rounding and playback moving on.
		touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.75f);
		touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 0.75f);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return bar.getProgress() > bar.getMax() * 0.7f;
			}
		}));
		// After the seek, playback still has to keep advancing.
		assertTrue(progressMoves(1500));

		// a bar made in code, without layout attributes, sizes and draws with the layouts' thumb
		DVRSeekBar made = new DVRSeekBar(activity);
		// Only a non-zero layout and a draw onto a real bitmap are needed; any failure while
		// sizing or drawing throws out of the test.
		made.layout(0, 0, 300, 40);
		made.draw(new android.graphics.Canvas(Bitmap.createBitmap(300, 40, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void pickerOpenedAndDismissedWithoutAChangeKeepsItsTime() throws Exception {
		start();
		activity.findViewById(R.id.playbackSearch).performClick();
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		ActivityController<PlayBackDeviceListActivity> pc = Robolectric.buildActivity(PlayBackDeviceListActivity.class, started).setup();
		PlayBackDeviceListActivity picker = pc.get();
		TextView from = (TextView) picker.findViewById(R.id.playback_starttime_text);
		String shown = from.getText().toString();
		picker.findViewById(R.id.playback_starttime).performClick();
		// Closing the popup without touching its pickers must leave the shown start time
		// unchanged.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
		assertEquals(shown, from.getText().toString());
		pc.pause().stop().destroy();
	}

	@Test
	public void timeWithoutRecordingShowsNoRecord() throws Exception {
		start();
		// Ten days back, 10:00 to 11:59, is a range the test expects to give the no-record
		// caption.
		final TextView caption = play(0, 10);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return caption.getText().toString().startsWith(activity.getString(R.string.noRecord) + " - ");
			}
		}));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.window1).findViewById(R.id.preview_icon).getVisibility());
		// A range that shows no record must also open no stream.
		assertEquals(0, dvr.dvr.state.recordStreams);
	}

	@Test
	public void userWithoutReplayRightIsRefused() throws Exception {
		android.database.sqlite.SQLiteDatabase db = TestDvr.db();
		// Changes the saved login of this device to user/user. The database is closed before the
		// activity reads it.
		db.execSQL("UPDATE devices SET username = 'user', password = 'user' WHERE id = ?", new Object[] {dvr.deviceId});
		db.close();
		start();
		final TextView caption = play(2, 0);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return caption.getText().toString().startsWith(activity.getString(R.string.no_operate) + " - ");
			}
		}));
		assertEquals(0, dvr.dvr.state.recordStreams);
	}

	AlertDialog disclaimer() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns the newest dialog only while it is showing and carries the disclaimer title;
		// otherwise it returns null.
		return d != null && d.isShowing() && activity.getString(R.string.playback_Disclaimer_title).equals(shadowOf(d).getTitle().toString()) ? d : null;
	}

	@Test
	public void disclaimerRefusedPlaysNothingAcceptedPlays() throws Exception {
		// The test relies on the disclaimer dialog appearing once buildMonth is 10, and waitFor
		// fails if it never shows.
		dvr.dvr.state.buildMonth = 10;
		start();
		play(0, 0);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return disclaimer() != null;
			}
		}));
		final AlertDialog dialog = disclaimer();
		assertEquals("Recordings are for authorised viewing only.", ((TextView) dialog.findViewById(R.id.playback_disclaimer_text)).getText().toString());
		// Refusing must leave the bar still and open no stream.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(progressMoves(1000));
		assertEquals(0, dvr.dvr.state.recordStreams);

		play(0, 0);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// This waits for a new dialog. The refused one may still be the latest, so it must
				// not count.
				return disclaimer() != null && disclaimer() != dialog;
			}
		}));
		disclaimer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return dvr.dvr.state.recordStreams == 1 && seekBar().getProgress() > 0;
			}
		}));
	}

	@Test
	public void pauseStopsPositionAndResumeGoesOn() throws Exception {
		playing();
		android.widget.ImageView button = (android.widget.ImageView) activity.findViewById(R.id.PlayBackPlay);
		button.performClick();
		// While paused the button shows the play image; the shadow reports which resource the
		// drawable came from.
		assertEquals(R.drawable.playback_play, shadowOf(button.getDrawable()).getCreatedFromResId());
		// Lets frames still on their way land; its result is ignored before the real 1.5 s
		// stillness check.
		progressMoves(500);
		assertFalse(progressMoves(1500));
		button.performClick();
		assertEquals(R.drawable.playback_pause, shadowOf(button.getDrawable()).getCreatedFromResId());
		assertTrue(progressMoves(2000));
	}

	@Test
	public void snapshotAndRecordingGoToSdcard() throws Exception {
		// Registers plenty of free blocks for external storage, so free-space checks while saving
		// do not refuse the capture.
		org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		clear("/sdcard/snapshot");
		clear("/sdcard/snapshot/video");
		playing();
		activity.findViewById(R.id.playback_menucamera).performClick();
		String[] shots = list("/sdcard/snapshot", ".jpg");
		assertEquals(1, shots.length);
		byte[] jpeg = java.nio.file.Files.readAllBytes(new File("/sdcard/snapshot/" + shots[0]).toPath());
		Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// Samples the centre pixel, away from any overlay near the frame's edges.
		int px = shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2);
		// channel 1 is red
		assertTrue(android.graphics.Color.red(px) > 200 && android.graphics.Color.green(px) < 60 && android.graphics.Color.blue(px) < 60);

		activity.findViewById(R.id.playback_menurecord).performClick();
		progressMoves(1500);
		// A second click ends the recording after about 1.5 s of playback.
		activity.findViewById(R.id.playback_menurecord).performClick();
		String[] davs = list("/sdcard/snapshot/video", ".dav");
		assertEquals(1, davs.length);
		// The file must be larger than 24 bytes, and a .jpg with the same base name must exist
		// beside it.
		assertTrue(new File("/sdcard/snapshot/video/" + davs[0]).length() > 24);
		assertTrue(new File("/sdcard/snapshot/video/" + davs[0].replace(".dav", ".jpg")).exists());
	}

	@Test
	public void closeEmptiesWindowAndStopsStream() throws Exception {
		final TextView caption = playing();
		activity.findViewById(R.id.playback_menuclose).performClick();
		// Closing clears the caption, resets the bar to 0 and stops it moving.
		assertEquals("", caption.getText().toString());
		assertEquals(0f, seekBar().getProgress(), 0f);
		assertFalse(progressMoves(1000));
		// the empty selected window opens the picker on a tap
		View surface = activity.findViewById(R.id.window1).findViewById(R.id.preview_surface);
		// The click selects the empty window, then a touch down and up make the tap.
		surface.performClick();
		touch(surface, MotionEvent.ACTION_DOWN, 10);
		touch(surface, MotionEvent.ACTION_UP, 10);
		// Runs one second of looper time, so delayed tap handling runs before the check for the
		// started picker.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(PlayBackDeviceListActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void soundOnPlaysTheRecordingsAudioAndOffStopsIt() throws Exception {
		// Counts PCM bytes written to any AudioTrack through a static shadow listener; the finally
		// block removes it so it cannot reach other tests.
		final java.util.concurrent.atomic.AtomicInteger pcm = new java.util.concurrent.atomic.AtomicInteger();
		org.robolectric.shadows.ShadowAudioTrack.OnAudioDataWrittenListener heard = new org.robolectric.shadows.ShadowAudioTrack.OnAudioDataWrittenListener() {
			public void onAudioDataWritten(android.media.AudioTrack track, byte[] data, android.media.AudioFormat format) {
				pcm.addAndGet(data.length);
			}
		};
		org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener(heard);
		try {
			playing();
			// Sound is off by default, so nothing has been written yet.
			assertEquals(0, pcm.get());
			android.widget.ImageView sound = (android.widget.ImageView) activity.findViewById(R.id.playback_menusound);
			sound.performClick();
			assertEquals(R.drawable.menu_home_soundon, shadowOf(sound.getDrawable()).getCreatedFromResId());
			assertTrue(waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return pcm.get() > 0;
				}
			}));
			sound.performClick();
			assertEquals(R.drawable.menu_home_soundoff, shadowOf(sound.getDrawable()).getCreatedFromResId());
			// Writes already under way may finish in the first 300 ms; after that the count must
			// stay fixed for a full second.
			idle(300);
			int played = pcm.get();
			idle(1000);
			assertEquals(played, pcm.get());
		} finally {
			org.robolectric.shadows.ShadowAudioTrack.removeAudioDataListener(heard);
		}
	}

	static void doubleTap(View v) {
		long t = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
		for (int i = 0; i < 4; i++) {
			// The two taps use down times t and t+100, and the four events fall at t, t+50, t+100
			// and t+150, all at the point (10, 10).
			MotionEvent e = MotionEvent.obtain(i < 2 ? t : t + 100, t + 50 * i, actions[i], 10, 10, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	@Test
	public void tapSelectsWindowDoubleTapFillsScreenAndBarHidesInLandscape() throws Exception {
		playing();
		View window1 = activity.findViewById(R.id.window1), window2 = activity.findViewById(R.id.window2);
		View surface1 = window1.findViewById(R.id.preview_surface);
		window2.findViewById(R.id.preview_surface).performClick();
		assertEquals(R.drawable.surface_icon_pressed, shadowOf(((android.widget.ImageView) window2.findViewById(R.id.preview_icon)).getDrawable()).getCreatedFromResId());
		// Selecting window 2, where nothing plays, shows progress 0 on the bar.
		assertEquals(0f, seekBar().getProgress(), 0f);
		// back on window 1 the timeline shows its play time again
		surface1.performClick();
		assertTrue(seekBar().getProgress() > 0);

		// The width is read before the double tap; filling the screen must double it exactly, and
		// a second double tap must restore it.
		int width = window1.getLayoutParams().width;
		doubleTap(surface1);
		assertEquals(View.GONE, window2.getVisibility());
		assertEquals(2 * width, window1.getLayoutParams().width);
		doubleTap(surface1);
		assertEquals(View.VISIBLE, window2.getVisibility());
		assertEquals(width, window1.getLayoutParams().width);

		// Turning to landscape reaches the running activity through a configuration change, and
		// the control bar starts hidden.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		final View bar = activity.findViewById(R.id.playBackControl);
		assertEquals(View.GONE, bar.getVisibility());
		surface1.performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each try moves looper time on by 100 ms, so the delayed hide of the bar can run
				// within waitFor's tries.
				ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
				return bar.getVisibility() == View.GONE;
			}
		}));
	}
}
