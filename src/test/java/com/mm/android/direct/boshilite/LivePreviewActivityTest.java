/*
 * End-to-end tests of the live preview screen with two local DVRs: DVR A with four channels and
 * DVR B with two. Helpers drive the screen as a user would: start taps the home tile, open picks a
 * channel through the device list and hands its result back, and waitFor polls while idling the
 * main looper until the DVR state or a window's text shows the effect. Checks read back from the
 * DVR state, the app database through query, and files under /sdcard/snapshot. callee and result
 * must be used in pairs, since result reuses the intent that callee stored.
 */
package com.mm.android.direct.boshilite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mm.android.stub.dvr.DvrServer;
import com.mm.android.stub.dvr.DvrState;
import com.mm.android.ui.widget.DragGrid;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class, qualifiers = "w360dp-h720dp")
public class LivePreviewActivityTest {
	/**
	 * Ids of the four preview windows; the helpers take the window index 0 to 3.
	 */
	static final int[] WINDOWS = {R.id.window1, R.id.window2, R.id.window3, R.id.window4};
	static final File SNAP = new File("/sdcard/snapshot"), VIDEO = new File(SNAP, "video");
	TestDvr a, b;
	ActivityController<LivePreviewActivity> controller;
	LivePreviewActivity live;
	/**
	 * Recordings present before the test, so the recording check can find the new files by
	 * difference.
	 */
	List<File> before;
	Intent request;

	@Before
	public void setUp() throws Exception {
		a = new TestDvr("DVR A", 4);
		b = new TestDvr("DVR B", 2);
		VIDEO.mkdirs();
		// Storage is mounted and given free space so capture and recording can write; one check
		// unmounts it to get the no-card toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		before = videos();
	}

	@After
	public void tearDown() {
		// Destroys the screen only if the test left it running, since some tests finish it
		// themselves.
		if (controller != null && !live.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		a.stop();
		b.stop();
	}

	static List<File> videos() {
		File[] in = VIDEO.listFiles();
		// A missing folder counts as empty.
		return new ArrayList<File>(Arrays.asList(in == null ? new File[0] : in));
	}

	void waitFor(Callable<Boolean> done) throws Exception {
		// Polls up to 200 times 50 ms, 10 seconds, idling the main looper each time so posted UI
		// work runs; on failure the message shows the text of all four windows.
		for (int i = 0; i < 200 && !done.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();
		assertTrue(text(0) + "|" + text(1) + "|" + text(2) + "|" + text(3), done.call());
	}

	/** Taps the preview tile of the home grid and starts the screen with the intent it sends. */
	void start() {
		FunctionGridActivity grid = Robolectric.setupActivity(FunctionGridActivity.class);
		DragGrid g = (DragGrid) grid.findViewById(R.id.gridview);
		View tile = g.getChildAt(0);
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// Taps 10 pixels inside the first tile, so the grid's own click handling picks the
			// tile.
			MotionEvent e = MotionEvent.obtain(t, t, action, tile.getLeft() + 10, tile.getTop() + 10, 0);
			g.dispatchTouchEvent(e);
		}
		// Lets the delayed click run so the grid starts its activity.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		Intent intent = shadowOf(grid).getNextStartedActivity();
		assertEquals(LivePreviewActivity.class.getName(), intent.getComponent().getClassName());
		// The screen starts from the intent the grid sent, not one built here.
		controller = Robolectric.buildActivity(LivePreviewActivity.class, intent).setup();
		live = controller.get();
	}

	View window(int win, int id) {
		return live.findViewById(WINDOWS[win]).findViewById(id);
	}

	String text(int win) {
		return ((TextView) window(win, R.id.preview_text)).getText().toString();
	}

	void select(int win) {
		window(win, R.id.preview_surface).performClick();
	}

	/** Clicks a view of the home panel (menu Home first). */
	void home(int id) {
		// The home panel is shown first, so its buttons can be clicked.
		live.findViewById(R.id.menu_home).performClick();
		ShadowLooper.idleMainLooper();
		live.findViewById(id).performClick();
	}

	static int resOf(View v) {
		// The resource id the icon's drawable was made from, used to check on and off states.
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	static int row(ListView lv, String name) {
		// Builds the rows, then matches the name against either the channel or the device text of
		// each row; the test fails if no row matches.
		shadowOf(lv).populateItems();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View r = lv.getAdapter().getView(i, null, lv);
			if (name.equals(((TextView) r.findViewById(R.id.changel_item_cname)).getText().toString())
					|| name.equals(((TextView) r.findViewById(R.id.changel_item_dname)).getText().toString())) {
				return i;
			}
		}
		fail(name);
		return -1;
	}

	static void click(ListView lv, int row) {
		shadowOf(lv).performItemClick(row);
		ShadowLooper.idleMainLooper();
	}

	/** Starts the screen the preview asked for, with the intent it sent. */
	<T extends Activity> ActivityController<T> callee(Class<T> cls, int requestCode) {
		// Checks that the preview asked for this screen with this request code, and keeps the
		// intent for result.
		ShadowActivity.IntentForResult req = shadowOf(live).getNextStartedActivityForResult();
		assertEquals(cls.getName(), req.intent.getComponent().getClassName());
		assertEquals(requestCode, req.requestCode);
		request = req.intent;
		return Robolectric.buildActivity(cls, req.intent).setup();
	}

	/** Hands the callee's result back to the preview, as the system does when it finishes. */
	void result(ActivityController<? extends Activity> c) {
		Activity a = c.get();
		// The callee must have finished itself, as the user action would make it do.
		assertTrue(a.isFinishing());
		shadowOf(live).receiveResult(request, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		c.pause().stop().destroy();
	}

	/** J03: the list icon of the selected window, the device row, then the channel row. */
	void open(int win, String device, int num) throws Exception {
		select(win);
		home(R.id.home_list);
		ActivityController<DeviceListActivity> c = callee(DeviceListActivity.class, 101);
		ListView lv = c.get().getListView();
		int d = row(lv, device);
		// Clicking the device row lists its channels right below it, so channel num is row d + 1 +
		// num: device at row 3, channel 1 at row 5.
		click(lv, d);
		click(lv, d + 1 + num);
		result(c);
	}

	void waitText(final int win, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(text(win));
			}
		});
		// A refused window keeps its icon shown along with the reason.
		assertEquals(View.VISIBLE, window(win, R.id.preview_icon).getVisibility());
	}

	static boolean talking(TestDvr d) {
		// The DVR's own thread writes this flag, so it is read under the state's lock.
		synchronized (d.dvr.state) {
			return d.dvr.state.talking;
		}
	}

	void waitPlaying(final int win, final String name) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A window is playing when its title starts with the name and its icon is gone.
				return text(win).startsWith(name) && window(win, R.id.preview_icon).getVisibility() == View.GONE;
			}
		});
	}

	int channelId(int deviceId, int num) {
		SQLiteDatabase db = TestDvr.db();
		Cursor c = db.rawQuery("SELECT id FROM channels WHERE did = ? AND num = ?", new String[] {"" + deviceId, "" + num});
		// -1 when the device has no channel with that number.
		int id = c.moveToNext() ? c.getInt(0) : -1;
		c.close();
		db.close();
		return id;
	}

	String query(String sql, String... args) {
		SQLiteDatabase db = TestDvr.db();
		Cursor c = db.rawQuery(sql, args);
		String s = "";
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				// Columns are joined by "|" and rows by ";": rows (5, 0) and (7, 1) give
				// "5|0;7|1".
				s += (i > 0 ? "|" : s.length() > 0 ? ";" : "") + c.getString(i);
			}
		}
		c.close();
		db.close();
		return s;
	}

	/** Waits for a stop command, then gives each PTZ command the stand-in got as "channel/type/param1/param2/stop". */
	String ptz(final DvrState s) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (s) {
					// The wait ends when the latest command carries the stop flag in field 5.
					return s.ptzCommands.size() > 0 && s.ptzCommands.get(s.ptzCommands.size() - 1)[5] == 1;
				}
			}
		});
		synchronized (s) {
			String r = "";
			for (int[] p : s.ptzCommands) {
				// Field 4 is left out of the string.
				r += " " + p[0] + "/" + p[1] + "/" + p[2] + "/" + p[3] + "/" + p[5];
			}
			// Cleared so the next check sees only new commands.
			s.ptzCommands.clear();
			return r.trim();
		}
	}

	/** J12: snapshots the selected window until its JPEG (named by the second) appears; returns its colour. */
	int snap() throws Exception {
		SimpleDateFormat name = new SimpleDateFormat("yyyyMMddHHmmss");
		for (int i = 0; i < 100; i++) {
			Date t = new Date();
			home(R.id.home_capture);
			// The file is named by the second of capture, which may change during the click, so
			// both the second before and the second after are tried.
			for (File f : new File[] {new File(SNAP, name.format(t) + ".jpg"), new File(SNAP, name.format(new Date()) + ".jpg")}) {
				if (f.isFile()) {
					BufferedImage jpeg = ImageIO.read(f);
					f.delete();
					assertEquals(352, jpeg.getWidth());
					// A frame of width 352; the colour is taken at pixel (100, 100) without alpha.
					return jpeg.getRGB(100, 100) & 0xFFFFFF;
				}
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
		fail("no snapshot");
		return 0;
	}

	static void assertColour(int expected, int actual) {
		for (int shift = 0; shift < 24; shift += 8) {
			// Each colour byte may differ by up to 24 to allow for JPEG loss: red 0xFF accepts
			// 0xE7 and above.
			assertEquals(expected >> shift & 0xFF, actual >> shift & 0xFF, 24);
		}
	}

	void touch(View v, int action, float x, float y, long down, long at) {
		MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	void doubleTap(View v) {
		long t = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, 50, 50, t, t);
		touch(v, MotionEvent.ACTION_UP, 50, 50, t, t + 20);
		touch(v, MotionEvent.ACTION_DOWN, 50, 50, t + 100, t + 100);
		touch(v, MotionEvent.ACTION_UP, 50, 50, t + 100, t + 120);
		// The two taps are 100 ms apart; idling 400 ms lets the gesture timeouts pass before the
		// next check.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
	}

	void fling(View v, float x1, float y1, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, x1, y1, t, t);
		// The move is split into two steps 10 ms apart and ends with the UP 30 ms after the DOWN.
		touch(v, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, t, t + 10);
		touch(v, MotionEvent.ACTION_MOVE, x2, y2, t, t + 20);
		touch(v, MotionEvent.ACTION_UP, x2, y2, t, t + 30);
	}

	void drag(View bar, float f) {
		long t = SystemClock.uptimeMillis();
		// The touch lands at fraction f of the bar's width: 0.8 on the colour bar gives 80.
		float x = bar.getWidth() * f;
		touch(bar, MotionEvent.ACTION_DOWN, x, 5, t, t);
		touch(bar, MotionEvent.ACTION_MOVE, x, 5, t, t + 10);
		touch(bar, MotionEvent.ACTION_UP, x, 5, t, t + 20);
	}

	void pinch(View v, float from, float to) {
		MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		pp[1].id = 1;
		MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		// Pointer 0 stays at (10, 10); pointer 1 goes down 10 + from to the right and lifts at 10
		// + to, so from 100 to 300 spreads the fingers.
		pc[0].x = pc[0].y = pc[1].y = 10;
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP}) {
			pc[1].x = 10 + (action == MotionEvent.ACTION_POINTER_UP ? to : from);
			// The action carries pointer index 1, the second finger going down and up.
			MotionEvent e = MotionEvent.obtain(t, t, action | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	@Test
	public void twoDevicesPlaySideBySideWithSnapshotRecordPtzColourAndAlarms() throws Exception {
		start();
		// J03 + J08: a channel of each device in the first two windows
		open(0, "DVR A", 1);
		waitPlaying(0, "DVR A - Channel 02");
		open(1, "DVR B", 0);
		waitPlaying(1, "DVR B - Channel 01");
		// Each device serves exactly one live stream.
		assertEquals(1, a.dvr.state.liveStreams);
		assertEquals(1, b.dvr.state.liveStreams);
		// NAMESYNC wrote the device's names
		assertEquals("CAM 1|CAM 2|CAM 3|CAM 4", query("SELECT name FROM channels WHERE did = ? ORDER BY num", "" + a.deviceId).replace(";", "|"));
		// another device's channel in a playing window logs the old device out: reopening it logs in anew
		int logins = b.dvr.state.logins;
		open(1, "DVR A", 0);
		waitPlaying(1, "DVR A - CAM 1");
		open(1, "DVR B", 0);
		waitPlaying(1, "DVR B - CAM 1");
		assertEquals(logins + 1, b.dvr.state.logins);

		// J12: each window's snapshot holds its own channel's decoded frame (stand-in: ch0 red, ch1 green)
		assertColour(0xFF0000, snap());
		select(0);
		assertColour(0x00FF00, snap());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		home(R.id.home_capture);
		assertEquals(live.getString(R.string.no_sdcard), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// J09: sound on plays the live audio, off stops it
		final AtomicInteger pcm = new AtomicInteger();
		// Counts the PCM bytes the app writes to any AudioTrack.
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				pcm.addAndGet(data.length);
			}
		});
		PlayBackActivityTest.idle(500);
		assertEquals(0, pcm.get());
		home(R.id.home_sound);
		assertEquals(R.drawable.menu_home_soundon, resOf(live.findViewById(R.id.home_sound)));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pcm.get() > 0;
			}
		});
		home(R.id.home_sound);
		assertEquals(R.drawable.menu_home_soundoff, resOf(live.findViewById(R.id.home_sound)));
		// The 300 ms wait lets audio in flight finish; after it the count must stay the same for a
		// second.
		PlayBackActivityTest.idle(300);
		int played = pcm.get();
		PlayBackActivityTest.idle(1000);
		assertEquals(played, pcm.get());

		// J13: record to a .dav with a thumbnail of the same name
		home(R.id.home_record);
		Thread.sleep(1500);
		home(R.id.home_record);
		List<File> made = videos();
		made.removeAll(before);
		File dav = null;
		// The last .dav among the new files is the recording.
		for (File f : made) {
			dav = f.getName().endsWith(".dav") ? f : dav;
		}
		File thumb = new File(dav.getPath().replace(".dav", ".jpg"));
		assertTrue(dav.length() > 0);
		assertTrue(thumb.isFile());
		thumb.delete();
		dav.delete();

		// J14: press and hold an arrow, then release
		live.findViewById(R.id.menu_cloud).performClick();
		ShadowLooper.idleMainLooper();
		View up = live.findViewById(R.id.cloud_ptz_up);
		long t = SystemClock.uptimeMillis();
		touch(up, MotionEvent.ACTION_DOWN, 5, 5, t, t);
		Thread.sleep(250);
		touch(up, MotionEvent.ACTION_UP, 5, 5, t, t + 250);
		String s = ptz(a.dvr.state);
		// A held arrow sends one or more start commands, then a single stop.
		assertTrue(s, s.matches("(1/0/0/5/0 )+1/0/0/5/1"));

		// J15: zoom in, stopped 200 ms later
		live.findViewById(R.id.cloud_ptz_zoom_in).performClick();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		// A click sends one start and the matching stop 200 ms later.
		assertEquals("1/4/0/5/0 1/4/0/5/1", ptz(a.dvr.state));

		// J17: a preset through DialogActivity type 4
		live.findViewById(R.id.ptz_point).performClick();
		ActivityController<DialogActivity> dc = callee(DialogActivity.class, 119);
		assertEquals(4, request.getIntExtra("type", -1));
		EditText point = (EditText) dc.get().findViewById(R.id.groupname_edit);
		point.setText("128");
		// 128 is refused with an error on the field and the dialog stays open; 7 is accepted.
		dc.get().findViewById(R.id.group_confirm).performClick();
		assertEquals(dc.get().getString(R.string.cloud_point_error), point.getError().toString());
		point.setText("7");
		dc.get().findViewById(R.id.group_confirm).performClick();
		result(dc);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (a.dvr.state) {
					// A single command of type 0x10 with the preset number 7 in field 3.
					return a.dvr.state.ptzCommands.size() == 1 && a.dvr.state.ptzCommands.get(0)[1] == 0x10 && a.dvr.state.ptzCommands.get(0)[3] == 7;
				}
			}
		});
		a.dvr.state.ptzCommands.clear();

		// J16: double tap for full screen, then a fling left pans right, a diagonal one moves both ways, a spread zooms in
		View surface = window(0, R.id.preview_surface);
		doubleTap(surface);
		// Full screen hides the other windows.
		assertEquals(View.GONE, live.findViewById(WINDOWS[1]).getVisibility());
		// A fling from x 200 to x 100 on the full-screen window.
		fling(surface, 200, 100, 100, 100);
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals("1/3/0/5/0 1/3/0/5/1", ptz(a.dvr.state));
		Thread.sleep(600);
		fling(surface, 100, 50, 200, 150);
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals("1/32/5/5/0 1/32/5/5/1", ptz(a.dvr.state));
		pinch(surface, 100, 300);
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals("1/4/0/5/0 1/4/0/5/1", ptz(a.dvr.state));
		doubleTap(surface);
		assertEquals(View.VISIBLE, live.findViewById(WINDOWS[1]).getVisibility());

		// J18: the colour bar shows the device's value; a drag sends it, and it reads back
		live.findViewById(R.id.menu_color).performClick();
		ShadowLooper.idleMainLooper();
		View bar = live.findViewById(R.id.colorSeekBar);
		assertEquals(50f, ((com.mm.android.ui.widget.ColorSeekBar) bar).getProgress(), 0.01);
		drag(bar, 0.8f);
		// Bytes 16 to 19 of the colour config hold the bar values; the bar opens on brightness, so
		// the 0.8 drag lands in byte 16 and byte 17 keeps 50.
		byte[] colour = colourBlob(a.dvr.state);
		assertEquals(80, colour[16]);
		assertEquals(50, colour[17]);
		live.findViewById(R.id.color_con).performClick();
		// Switching values moves the bar to what the device holds for each.
		assertEquals(50f, ((com.mm.android.ui.widget.ColorSeekBar) bar).getProgress(), 0.01);
		live.findViewById(R.id.color_bri).performClick();
		assertEquals(80f, ((com.mm.android.ui.widget.ColorSeekBar) bar).getProgress(), 0.01);
		live.findViewById(R.id.color_hue).performClick();
		drag(bar, 0.3f);
		assertEquals(30, colourBlob(a.dvr.state)[19]);
		live.findViewById(R.id.color_resert).performClick();
		// Reset sets all four values back to 50.
		assertEquals("[50, 50, 50, 50]", Arrays.toString(Arrays.copyOfRange(colourBlob(a.dvr.state), 16, 20)));

		// J19: the alarm outputs of the window's device; a tap switches one on
		live.findViewById(R.id.menu_alarm).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		ViewGroup rows = (ViewGroup) pop.getContentView().findViewById(R.id.alarm_layout);
		// One row per alarm output of DVR A.
		assertEquals(2, rows.getChildCount());
		rows.getChildAt(1).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (a.dvr.state) {
					// Only the tapped second output is switched on.
					return Arrays.toString(a.dvr.state.triggerModes).equals("[0, 1]");
				}
			}
		});
		// the query synced the device's two outputs into alarmchannel
		assertEquals("0|0;1|0", query("SELECT num,state FROM alarmchannel WHERE did = ? ORDER BY num", "" + a.deviceId));
	}

	@Test
	public void refusedChannelsShowTheReasonInTheirWindowInsteadOfAFrame() throws Exception {
		DvrServer four = DvrServer.start(0, 4);
		try {
			// A device stored with 8 channels that has 4.
			int eight = TestDvr.addDevice("Eight", "127.0.0.1", four.getPort(), four.getHttpPort(), "admin", "admin", 8);
			start();
			// the device's password was changed
			a.dvr.state.users.put("admin", "changed");
			open(0, "DVR A", 0);
			waitText(0, live.getString(R.string.login_PASSWORD_INVALID) + " - DVR A - Channel 01");
			// "user" may watch channel 1 only
			SQLiteDatabase db = TestDvr.db();
			db.execSQL("UPDATE devices SET username = ?, password = ? WHERE id = ?", new Object[] {"user", "user", b.deviceId});
			db.close();
			open(1, "DVR B", 1);
			waitText(1, live.getString(R.string.no_operate) + " - DVR B - Channel 02");
			// stored with 8 channels, the device has 4: NAMESYNC drops the extra rows and the pick is refused
			open(2, "Eight", 6);
			waitText(2, live.getString(R.string.out_of_channelCount) + " - Eight - Channel 07");
			assertEquals("4", query("SELECT count(*) FROM channels WHERE did = ?", "" + eight));
			// No refused pick starts a stream on any device.
			assertEquals(0, a.dvr.state.liveStreams + b.dvr.state.liveStreams + four.state.liveStreams);
			// a playing device that drops off the network
			open(3, "Eight", 0);
			waitPlaying(3, "Eight - CAM 1");
			four.disconnectAll();
			// The playing window shows the disconnect reason in front of its old title.
			waitText(3, live.getString(R.string.disconnect) + " - Eight - CAM 1");
		} finally {
			four.stop();
		}
	}

	@Test
	public void leavingRemembersTheLayoutThatOpenAndOpenAllRestore() throws Exception {
		start();
		open(0, "DVR A", 1);
		waitPlaying(0, "DVR A - Channel 02");
		open(1, "DVR B", 0);
		waitPlaying(1, "DVR B - Channel 01");
		int a1 = channelId(a.deviceId, 1), b0 = channelId(b.deviceId, 0);
		// a channel already on screen cannot be picked again
		home(R.id.home_list);
		ActivityController<DeviceListActivity> lc = callee(DeviceListActivity.class, 101);
		// The list is told which channel ids are already on screen, in window order.
		assertEquals(Arrays.asList(a1, b0), request.getIntegerArrayListExtra("openChannels"));
		ListView lv = lc.get().getListView();
		int d = row(lv, "DVR A");
		click(lv, d);
		// Row d + 2 is A's channel 1, already playing in window 0.
		click(lv, d + 2);
		assertEquals(live.getString(R.string.channel_is_open), shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(lc.get().isFinishing());
		lc.get().onBackPressed();
		result(lc);

		// J22: back saves the layout, logs out and returns OK
		live.findViewById(R.id.title_left_image).performClick();
		assertTrue(live.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(live).getResultCode());
		// Each window's channel is saved with its window index as playNum.
		assertEquals(a1 + "|0;" + b0 + "|1", query("SELECT id,playNum FROM channels WHERE isplay = 1 ORDER BY playNum"));
		controller.pause().stop().destroy();

		// J06: open fills the selected window, open all the others
		start();
		home(R.id.home_open);
		waitPlaying(0, "DVR A - CAM 2");
		// Open all fills the remaining windows with what was remembered for them.
		home(R.id.home_openall);
		waitPlaying(1, "DVR B - CAM 1");
		// a window with nothing remembered opens the list instead
		select(2);
		home(R.id.home_open);
		lc = callee(DeviceListActivity.class, 101);
		lc.get().onBackPressed();
		result(lc);

		// RELEASE: a second channel of A shares its login, and closing one window keeps the other playing
		int logins = a.dvr.state.logins;
		open(2, "DVR A", 0);
		waitPlaying(2, "DVR A - CAM 1");
		// A's channel 0 uses the login of A's already playing window.
		assertEquals(logins, a.dvr.state.logins);
		// J07: close the selected window, then all
		select(0);
		home(R.id.home_close);
		assertEquals("", text(0));
		assertEquals(View.VISIBLE, window(0, R.id.preview_icon).getVisibility());
		select(2);
		// Window 2 still plays A's channel 0 after window 0 closed.
		assertColour(0xFF0000, snap());
		home(R.id.home_closeall);
		assertEquals("", text(1) + text(2));
		// Closing windows leaves the saved layout rows in place, including the one for window 2.
		assertEquals(a1 + "|0;" + b0 + "|1;" + channelId(a.deviceId, 0) + "|2", query("SELECT id,playNum FROM channels WHERE isplay = 1 ORDER BY playNum"));
	}

	@Test
	public void talkWithTheWindowsDeviceThenWithAnotherStoredDevice() throws Exception {
		start();
		open(0, "DVR A", 0);
		waitPlaying(0, "DVR A - Channel 01");
		// J10
		home(R.id.home_talk);
		View talk = live.findViewById(R.id.home_talk);
		assertTrue(talking(a));
		assertEquals(R.drawable.menu_home_talkon, resOf(talk));
		assertEquals(View.VISIBLE, window(0, R.id.preview_talk).getVisibility());
		// the microphone's audio reaches the device
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (a.dvr.state) {
					return a.dvr.state.talkReceived.size() > 0;
				}
			}
		});
		talk.performClick();
		assertEquals(R.drawable.menu_home_talk, resOf(talk));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !talking(a);
			}
		});

		// J11: a long press lists the stored devices, marking the one talking; its release also ends that talk
		talk.performClick();
		assertTrue(talking(a));
		talk.performLongClick();
		talk.performClick();
		ActivityController<DeviceTalkActivity> tc = callee(DeviceTalkActivity.class, 110);
		assertEquals(a.deviceId, request.getIntExtra("talkId", -1));
		ListView lv = tc.get().getListView();
		shadowOf(lv).populateItems();
		int rowA = -1, rowB = -1;
		for (int i = 0; i < lv.getChildCount(); i++) {
			String name = ((TextView) lv.getChildAt(i).findViewById(R.id.device_talk_desc)).getText().toString();
			int icon = lv.getChildAt(i).findViewById(R.id.device_talk_icon).getVisibility();
			if (name.equals("DVR A")) {
				rowA = i;
				assertEquals(View.VISIBLE, icon);
			} else {
				assertEquals(name, View.GONE, icon);
				rowB = name.equals("DVR B") ? i : rowB;
			}
		}
		shadowOf(lv).performItemClick(rowA);
		ShadowLooper.idleMainLooper();
		assertEquals(tc.get().getString(R.string.talk_opend), ShadowToast.getTextOfLatestToast());
		assertFalse(tc.get().isFinishing());
		shadowOf(lv).performItemClick(rowB);
		assertEquals(b.deviceId, shadowOf(tc.get()).getResultIntent().getIntExtra("talkId", -1));
		result(tc);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return talking(b) && !talking(a);
			}
		});
		assertEquals(R.drawable.menu_home_talkon, resOf(talk));
		assertEquals(0, b.dvr.state.liveStreams);
	}

	@Test
	public void windowsSavedAsAGroupReopenFromThePickerAndTheWheel() throws Exception {
		start();
		View fav = live.findViewById(R.id.group_layout);
		live.findViewById(R.id.menu_favorite).performClick();
		fav.findViewById(R.id.group_favorite).performClick();
		// With no window playing, there is nothing to store.
		assertEquals(live.getString(R.string.no_channel), ShadowToast.getTextOfLatestToast());
		open(0, "DVR A", 1);
		waitPlaying(0, "DVR A - Channel 02");
		open(2, "DVR B", 0);
		waitPlaying(2, "DVR B - Channel 01");
		int a1 = channelId(a.deviceId, 1), b0 = channelId(b.deviceId, 0);

		// J20: the star asks for a name (DialogActivity type 0), then stores "channel&slot"
		for (String name : new String[] {"Yard", "Yard"}) {
			live.findViewById(R.id.menu_favorite).performClick();
			fav.findViewById(R.id.group_favorite).performClick();
			ActivityController<DialogActivity> dc = callee(DialogActivity.class, 108);
			assertEquals(0, request.getIntExtra("type", -1));
			EditText edit = (EditText) dc.get().findViewById(R.id.groupname_edit);
			edit.setText(name);
			dc.get().findViewById(R.id.group_confirm).performClick();
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
			// Only the second, duplicate name leaves the dialog open; it is then cancelled.
			if (!dc.get().isFinishing()) {
				// a second group of the same name is refused
				assertEquals(dc.get().getString(R.string.group_name_exit), edit.getError().toString());
				dc.get().findViewById(R.id.group_cancel).performClick();
				ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
			}
			result(dc);
		}
		// The slot after "&" is the window index plus one: windows 0 and 2 give slots 1 and 3.
		assertEquals("Yard|" + a1 + "&1," + b0 + "&3", query("SELECT name,channelMap FROM groups"));

		// J04: the group icon in the picker opens the group in its slots
		home(R.id.home_closeall);
		home(R.id.home_list);
		ActivityController<DeviceListActivity> lc = callee(DeviceListActivity.class, 101);
		ListView lv = lc.get().getListView();
		click(lv, row(lv, lc.get().getString(R.string.favorite)));
		int g = row(lv, "Yard");
		lv.getChildAt(g).findViewById(R.id.change_item_icon).performClick();
		// The picker returns result code 1 when a group icon opens the group.
		assertEquals(1, shadowOf(lc.get()).getResultCode());
		result(lc);
		waitPlaying(0, "DVR A - CAM 2");
		waitPlaying(2, "DVR B - CAM 1");

		// J21: a second group holds only A's channel; the wheel steps to it and back, closing all first
		select(2);
		// With window 2 closed, the new group holds only A's channel in window 0.
		home(R.id.home_close);
		live.findViewById(R.id.menu_favorite).performClick();
		fav.findViewById(R.id.group_favorite).performClick();
		ActivityController<DialogActivity> dc = callee(DialogActivity.class, 108);
		((EditText) dc.get().findViewById(R.id.groupname_edit)).setText("Gate");
		dc.get().findViewById(R.id.group_confirm).performClick();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		result(dc);
		View wheel = fav.findViewById(R.id.group_wheel);
		TextView groupName = (TextView) fav.findViewById(R.id.group_name);
		// A fling to the left steps the wheel to Gate, which closes all windows and opens its
		// channel.
		fling(wheel, 200, 20, 100, 20);
		assertEquals("Gate", groupName.getText().toString());
		waitPlaying(0, "DVR A - ");
		waitFor(new Callable<Boolean>() {
			// Waits for the progress dialog to close before checking that window 2 stays empty.
			public Boolean call() {
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		assertEquals("", text(2));
		fling(wheel, 100, 20, 200, 20);
		assertEquals("Yard", groupName.getText().toString());
		waitPlaying(0, "DVR A - Channel 02");
		waitPlaying(2, "DVR B - Channel 01");
		// Window 0 has now been opened on A four times: the first open, the group from the picker,
		// Gate and Yard.
		assertEquals(4, a.dvr.state.liveStreams);
	}

	@Test
	public void channelTappedOnAnEMapOpensAndABurstTakesFiveShots() throws Exception {
		int a1 = channelId(a.deviceId, 1);
		SQLiteDatabase db = TestDvr.db();
		// The map record's desc lists A's channel 1 with two more values, and is passed to the map
		// screen as is.
		db.execSQL("INSERT INTO emap(name,path,desc) VALUES(?,?,?)", new Object[] {"Yard map", "/sdcard/yard.jpg", a1 + ",10,10"});
		db.close();
		// captureMode 2 makes one capture click take a burst.
		RuntimeEnvironment.getApplication().getSharedPreferences("dss_config", 0).edit().putInt("captureMode", 2).commit();
		start();
		home(R.id.home_list);
		ActivityController<DeviceListActivity> lc = callee(DeviceListActivity.class, 101);
		ListView lv = lc.get().getListView();
		click(lv, row(lv, "E-Map"));
		click(lv, row(lv, "Yard map"));
		ShadowActivity.IntentForResult show = shadowOf(lc.get()).getNextStartedActivityForResult();
		assertEquals(EMapShowActivity.class.getName(), show.intent.getComponent().getClassName());
		assertEquals(a1 + ",10,10", show.intent.getStringExtra("desc"));
		// the map returns the channel id of the icon tapped
		shadowOf(lc.get()).receiveResult(show.intent, Activity.RESULT_OK, new Intent().putExtra("id", a1));
		result(lc);
		waitPlaying(0, "DVR A - Channel 02");

		// J12 burst: captureMode 2 takes five shots, one a second
		Thread.sleep(1000);
		// The start is rounded down to a whole second so that every name from the first shot on is
		// tried.
		final long from = System.currentTimeMillis() / 1000 * 1000;
		home(R.id.home_capture);
		final SimpleDateFormat name = new SimpleDateFormat("yyyyMMddHHmmss");
		final List<File> shots = new ArrayList<File>();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Tries one file name per second from the start until now, and gathers each shot
				// once.
				for (long ms = from; ms <= System.currentTimeMillis(); ms += 1000) {
					File f = new File(SNAP, name.format(new Date(ms)) + ".jpg");
					if (f.isFile() && !shots.contains(f)) {
						shots.add(f);
					}
				}
				return shots.size() == 5;
			}
		});
		for (File f : shots) {
			f.delete();
		}
	}

	static byte[] colourBlob(DvrState s) {
		synchronized (s) {
			// The first config whose key starts with 126/, the colour config; null if there is
			// none.
			for (String k : s.configs.keySet()) {
				if (k.startsWith("126/")) {
					return s.configs.get(k);
				}
			}
		}
		return null;
	}
}
