/*
 * Exercises the local photo and video grids and the screens they open, using files the tests write
 * to external storage. setUp mounts storage, registers free space and empties the snapshot and
 * video folders, and tearDown empties them again, so each count asserted covers only the files
 * that test wrote. The shared helpers write JPEGs, idle the main looper before the grid is read,
 * and enter check mode through a long press and the popup menu. The mail helper unwraps the
 * chooser intent. The video test records a file with PlayBackActivityTest's helpers and reads the
 * elapsed play time back from the player's captions.
 */
package com.mm.android.direct.boshilite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class LocalFilesTest {
	/**
	 * VIDEO lies inside SNAP, so the single mkdirs in setUp creates both folders.
	 */
	static final String SNAP = "/sdcard/snapshot/", VIDEO = "/sdcard/snapshot/video/";

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// Reports 100000 blocks as total, free and available for the storage root, so any space
		// query the screens make sees room to spare.
		ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		new File(VIDEO).mkdirs();
		// Both folders are emptied before use so files left by other tests cannot change the
		// adapter counts asserted below.
		PlayBackActivityTest.clear(SNAP);
		PlayBackActivityTest.clear(VIDEO);
	}

	@After
	public void tearDown() {
		PlayBackActivityTest.clear(SNAP);
		PlayBackActivityTest.clear(VIDEO);
	}

	/**
	 * Writes a 352x288 JPEG at quality 80; the tests only need a decodable picture of a fixed
	 * size.
	 */
	static void jpeg(String path) throws Exception {
		FileOutputStream out = new FileOutputStream(path);
		Bitmap.createBitmap(352, 288, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		out.close();
	}

	/**
	 * Idles the main looper after finding the grid, so queued adapter loads and layout run before
	 * callers read counts or child views.
	 */
	static GridView grid(android.app.Activity a) {
		GridView grid = (GridView) a.findViewById(R.id.photo_grid);
		ShadowLooper.idleMainLooper();
		return grid;
	}

	/** Long press an item (check mode and its menu), tick it, then press a menu entry. */
	static void checkAndPress(android.app.Activity a, int position, int menuId) {
		// The long press turns on check mode and opens the menu, and the item click then ticks the
		// item; the position is passed as the id as well. The menu entry is looked up in the
		// latest popup window, so that popup must be the check-mode menu.
		GridView grid = grid(a);
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
		grid.performItemClick(grid.getChildAt(position), position, position);
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(menuId).performClick();
	}

	static Intent mailed(android.app.Activity a) {
		// Consumes the next started activity and asserts that it is a chooser wrapping an
		// ACTION_SEND_MULTIPLE intent, which is returned so callers can read its EXTRA_STREAM
		// list.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		return mail;
	}

	/**
	 * Opens the second of two snapshots in the viewer. Item 0 of the viewer's title menu mails
	 * just that file and item 1 deletes it. Back then reports result code 1, and the grid relists
	 * one file once that result is handed to it.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void snapshotsBrowseMailAndDeleteInViewer() throws Exception {
		jpeg(SNAP + "20240101100000.jpg");
		jpeg(SNAP + "20240101110000.jpg");
		ActivityController<GridPhotoActivity> gc = Robolectric.buildActivity(GridPhotoActivity.class).setup();
		GridPhotoActivity photos = gc.get();
		GridView grid = grid(photos);
		assertEquals(2, grid.getAdapter().getCount());
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		// The grid starts the viewer for a result, so it is fetched from the for-result queue and
		// the same intent is replayed into a separately built viewer.
		Intent open = shadowOf(photos).getNextStartedActivityForResult().intent;
		assertEquals(PhotoActivity.class.getName(), open.getComponent().getClassName());

		PhotoActivity viewer = Robolectric.buildActivity(PhotoActivity.class, open).setup().get();
		viewer.findViewById(R.id.title_right).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(0);
		Intent mail = mailed(viewer);
		ArrayList<Uri> uris = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(1, uris.size());
		String picked = uris.get(0).getPath();
		assertTrue(new File(picked).exists());

		viewer.findViewById(R.id.title_right).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertFalse(new File(picked).exists());
		viewer.findViewById(R.id.title_left).performClick();
		assertEquals(1, shadowOf(viewer).getResultCode());
		// The two activities are built separately, so the viewer's result is delivered to the grid
		// by hand with the original request intent.
		shadowOf(photos).receiveResult(open, 1, shadowOf(viewer).getResultIntent());
		assertEquals(1, grid(photos).getAdapter().getCount());
		// The controller is kept only so the grid activity can be torn down through pause, stop
		// and destroy.
		gc.pause().stop().destroy();
	}

	/**
	 * Ticks item 0 and mails it, which attaches exactly one file, then ticks item 1 and deletes
	 * after the confirm dialog.
	 */
	@Test
	public void checkedSnapshotsMailAndDeleteInGrid() throws Exception {
		jpeg(SNAP + "20240101100000.jpg");
		jpeg(SNAP + "20240101110000.jpg");
		GridPhotoActivity photos = Robolectric.buildActivity(GridPhotoActivity.class).setup().get();
		checkAndPress(photos, 0, R.id.photo_menu_email);
		ArrayList<Uri> uris = mailed(photos).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(1, uris.size());

		checkAndPress(photos, 1, R.id.photo_menu_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The wait expects no JPEG left, so after the delete both files are gone, not only item 1.
		// Deletion is polled, not asserted at once.
		assertTrue(PlayBackActivityTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return PlayBackActivityTest.list(SNAP, ".jpg").length == 0;
			}
		}));
	}

	/** Records about three seconds of channel 1 through the playback screen's record button. */
	static void recordDav() throws Exception {
		// Drives a fresh PlayBackActivityTest: channel playback starts, the record button starts
		// recording and, after 3000 ms of idling, stops it.
		PlayBackActivityTest pb = new PlayBackActivityTest();
		pb.setUp();
		try {
			pb.playing();
			pb.activity.findViewById(R.id.playback_menurecord).performClick();
			PlayBackActivityTest.idle(3000);
			pb.activity.findViewById(R.id.playback_menurecord).performClick();
		} finally {
			// Teardown runs in finally, so the playback screen is released even when an assertion
			// inside fails.
			pb.tearDown();
		}
		// Clears only SNAP; the next test still finds the recorded .dav in VIDEO afterwards.
		PlayBackActivityTest.clear(SNAP);
	}

	/** Seconds of the file played, from the player's start and current time captions. */
	static int played(FilePlayBackActivity a) {
		// Each caption is parsed as H:M:S into seconds. Adding 86400 before the modulo handles a
		// clock that passes midnight: a start of 23:59:58 and a current time of 00:00:01 give (1 -
		// 86398 + 86400) % 86400 = 3.
		int[] t = new int[2];
		int[] ids = {R.id.file_playBack_startTime, R.id.file_playBack_currentTime};
		for (int i = 0; i < 2; i++) {
			String[] hms = ((TextView) a.findViewById(ids[i])).getText().toString().split(":");
			t[i] = Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Integer.parseInt(hms[2]);
		}
		return (t[1] - t[0] + 86400) % 86400;
	}

	static int icon(FilePlayBackActivity a) {
		// Returns the resource the play button's drawable was built from; the tests expect
		// playback_play while paused and playback_pause while playing.
		return shadowOf(((ImageView) a.findViewById(R.id.file_playback_play)).getDrawable()).getCreatedFromResId();
	}

	/** Milliseconds until the file has played the given second. */
	static long until(final FilePlayBackActivity a, final int second) throws Exception {
		// Wall-clock time is measured around waitFor, and the assertion fails if waitFor gives up
		// before the wanted second is played.
		long start = System.currentTimeMillis();
		assertTrue(PlayBackActivityTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return played(a) >= second;
			}
		}));
		return System.currentTimeMillis() - start;
	}

	/**
	 * Plays the single recorded file from the video grid and covers pause, a seek to the start,
	 * the 4x speed and the return to the start at the end.
	 */
	@Test
	public void recordedVideoPlaysPausesSeeksChangesSpeedAndFinishes() throws Exception {
		recordDav();
		String[] davs = PlayBackActivityTest.list(VIDEO, ".dav");
		assertEquals(1, davs.length);
		GridVideoActivity videos = Robolectric.buildActivity(GridVideoActivity.class).setup().get();
		GridView grid = grid(videos);
		assertEquals(1, grid.getAdapter().getCount());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent open = shadowOf(videos).getNextStartedActivityForResult().intent;
		assertEquals(FilePlayBackActivity.class.getName(), open.getComponent().getClassName());
		// The player is handed the full path of the .dav file in the fileName extra.
		assertEquals(VIDEO + davs[0], open.getStringExtra("fileName"));

		ActivityController<FilePlayBackActivity> fc = Robolectric.buildActivity(FilePlayBackActivity.class, open).setup();
		final FilePlayBackActivity player = fc.get();
		final TextView caption = (TextView) player.findViewById(R.id.file_playBack_SurfaceText);
		final DVRSeekBar bar = (DVRSeekBar) player.findViewById(R.id.file_playBack_seekbar);
		// the file is opened half a second after the screen starts
		ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
		// Reaching second 1 first means normal measures about one second of play at normal speed,
		// from second 1 to second 2.
		until(player, 1);
		// A maximum of at least 4 on the seek bar is what the roughly three-second recording is
		// expected to give.
		assertTrue(bar.getMax() >= 4);
		long normal = until(player, 2);

		// Tapping play while the file is playing pauses it, and the button then shows the play
		// icon.
		player.findViewById(R.id.file_playback_play).performClick();
		PlayBackActivityTest.idle(300);
		assertEquals(R.drawable.playback_play, icon(player));
		int held = played(player);
		PlayBackActivityTest.idle(1500);
		// After 1500 ms paused, the played time must still equal the value held at the pause.
		assertEquals(held, played(player));

		// a drag to the start plays from there again
		PlayBackActivityTest.touch(bar, android.view.MotionEvent.ACTION_DOWN, 0);
		PlayBackActivityTest.touch(bar, android.view.MotionEvent.ACTION_UP, 0);
		// After the drag the player must be at second 0 and playing again, which the pause icon
		// shows.
		assertTrue(PlayBackActivityTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return played(player) == 0 && icon(player) == R.drawable.playback_pause;
			}
		}));

		// Two presses of fast give 4x, and the caption shows the file name without .dav followed
		// by the speed.
		player.findViewById(R.id.file_playback_fast).performClick();
		player.findViewById(R.id.file_playback_fast).performClick();
		assertEquals(davs[0].replace(".dav", "") + " - 4x", caption.getText().toString());
		// At 4x, going from second 0 to second 2 must take less wall time than one second took at
		// normal speed.
		assertTrue(until(player, 2) < normal);
		// at the end it goes back to the start, paused
		assertTrue(PlayBackActivityTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return bar.getProgress() == 0 && icon(player) == R.drawable.playback_play;
			}
		}));
		fc.pause().stop().destroy();
	}

	/**
	 * Writes an empty .dav together with a JPEG of the same name. The grid mails the .dav path,
	 * not the picture, and the delete must leave the video folder completely empty, picture
	 * included.
	 */
	@Test
	public void checkedVideoDeletesDavAndThumbnail() throws Exception {
		jpeg(VIDEO + "20240101100000.jpg");
		new FileOutputStream(VIDEO + "20240101100000.dav").close();
		GridVideoActivity videos = Robolectric.buildActivity(GridVideoActivity.class).setup().get();
		checkAndPress(videos, 0, R.id.photo_menu_email);
		ArrayList<Uri> uris = mailed(videos).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(VIDEO + "20240101100000.dav", uris.get(0).getPath());

		checkAndPress(videos, 0, R.id.photo_menu_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(PlayBackActivityTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return new File(VIDEO).list().length == 0;
			}
		}));
	}
}
