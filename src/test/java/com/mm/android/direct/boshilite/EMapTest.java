/*
 * Covers the e-map feature end to end on a 360 by 720 dp screen. A map is created from a picture
 * in EMapManagerActivity, channels are bound through DeviceListActivity and their icons dragged,
 * the map is named in DialogActivity and then appears in EMapGridtActivity. A saved map is opened
 * to play, unbind or delete, and a channel is chosen from a map in EMapShowActivity with pinch
 * zoom and drag. A map's desc column holds id,x,y entries joined by ::, where x and y are offsets
 * from the picture's centre as fractions of its width and height. Child 0 of each map layout is
 * the picture, followed by the icons.
 */
package com.mm.android.direct.boshilite;

import static com.mm.android.direct.boshilite.FavoriteListActivityTest.answer;
import static com.mm.android.direct.boshilite.FavoriteListActivityTest.channelId;
import static com.mm.android.direct.boshilite.FavoriteListActivityTest.click;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class, qualifiers = "w360dp-h720dp")
public class EMapTest {

	static File picture(String name) throws Exception {
		// A 400 by 200 PNG in the cache directory; the scale and offset arithmetic below depends
		// on these sizes.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	static long addMap(SQLiteDatabase db, String name, String path, String desc) {
		db.execSQL("INSERT INTO emap(name,path,\"desc\") VALUES(?,?,?)", new Object[] {name, path, desc});
		// The id is read back by name, so names must be unique. The caller keeps and closes db.
		Cursor c = db.rawQuery("SELECT id FROM emap WHERE name = ?", new String[] {name});
		c.moveToNext();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	/** Presses a view in place for the given time. */
	static void hold(View v, long ms) {
		// Down and up share one position and differ only in event time, so ms decides whether the
		// view sees a tap or a long press, as the tests use it.
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0);
		MotionEvent up = MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 10, 10, 0);
		v.dispatchTouchEvent(down);
		v.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
	}

	static void touch(View v, int action, float... xy) {
		// xy holds one x,y pair per pointer, with pointer ids counting up from 0; four values, for
		// example, make a two-finger event.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		// Pointer count n, then meta and button state 0, precision 1 in x and y, and zero for
		// device, edge flags, source and flags.
		MotionEvent e = MotionEvent.obtain(t, t, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** The next activity started for a result (Robolectric also lists it among the plain starts). */
	static Intent started(Activity a) {
		// Both queues are consumed together so that a later getNextStartedActivity does not return
		// this same intent again.
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		assertSame(i, shadowOf(a).getNextStartedActivity());
		return i;
	}

	static AbsoluteLayout.LayoutParams at(AbsoluteLayout root, int child) {
		// Icons are placed with AbsoluteLayout params, so x and y here are their positions in the
		// layout.
		return (AbsoluteLayout.LayoutParams) root.getChildAt(child).getLayoutParams();
	}

	/** Runs the channel picker as the e-map editor opens it and returns what it gives back. */
	static Intent bind(EMapManagerActivity manager, String channel) {
		manager.findViewById(R.id.emap_manager_bind).performClick();
		Intent pick = started(manager);
		// The picker lists devices and then the channels of the clicked device; clicking a channel
		// finishes it with that choice.
		ActivityController<DeviceListActivity> c = Robolectric.buildActivity(DeviceListActivity.class, pick).setup();
		click(c.get().getListView(), "DVR A");
		click(c.get().getListView(), channel);
		shadowOf(manager).receiveResult(pick, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
		// its lists are dropped on finish, so no layout may reach it any more
		c.pause().stop().destroy();
		return pick;
	}

	@Test
	public void mapAddedWithTwoChannelsIsSavedAndListed() throws Exception {
		int did = TestDvr.addDevice("DVR A", "127.0.0.1", 1, 2, "admin", "admin", 4);
		EMapGridtActivity grid = Robolectric.setupActivity(EMapGridtActivity.class);
		assertEquals(View.VISIBLE, grid.findViewById(R.id.photo_grid_background).getVisibility());
		grid.findViewById(R.id.title_right).performClick();
		Intent add = started(grid);
		assertTrue(add.getBooleanExtra("add", false));
		EMapManagerActivity manager = Robolectric.buildActivity(EMapManagerActivity.class, add).setup().get();
		ShadowActivity sm = shadowOf(manager);

		// no channel before a picture
		manager.findViewById(R.id.emap_manager_bind).performClick();
		// Binding before a picture is chosen starts nothing and shows emap_picture_null.
		assertNull(sm.getNextStartedActivity());
		assertEquals(manager.getString(R.string.emap_picture_null), ShadowToast.getTextOfLatestToast());
		manager.findViewById(R.id.emap_manager_picture).performClick();
		Intent get = started(manager);
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		// The picture comes back as a file URI, as a GET_CONTENT picker would return it.
		sm.receiveResult(get, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("floor.png"))));

		bind(manager, "Channel 02");
		// a bound channel is refused by the picker
		manager.findViewById(R.id.emap_manager_bind).performClick();
		Intent pick = started(manager);
		// The picker is told which channels are already bound: channel num 1, which is Channel 02.
		assertEquals("[" + channelId(TestDvr.db(), did, 1) + "]", pick.getIntegerArrayListExtra("openChannels").toString());
		ActivityController<DeviceListActivity> lc = Robolectric.buildActivity(DeviceListActivity.class, pick).setup();
		click(lc.get().getListView(), "DVR A");
		click(lc.get().getListView(), "Channel 02");
		// Choosing a bound channel keeps the picker open and shows channel_is_bind; after OK, a
		// free channel can be picked.
		assertFalse(lc.get().isFinishing());
		answer(manager.getString(R.string.channel_is_bind), DialogInterface.BUTTON_POSITIVE);
		click(lc.get().getListView(), "Channel 04");
		sm.receiveResult(pick, shadowOf(lc.get()).getResultCode(), shadowOf(lc.get()).getResultIntent());
		lc.pause().stop().destroy();
		AbsoluteLayout root = (AbsoluteLayout) manager.findViewById(R.id.emap_manager_root);
		// The picture plus two icons.
		assertEquals(3, root.getChildCount());
		// the second icon is dragged 40 px right of the centre
		View icon = root.getChildAt(2);
		int x = at(root, 2).x;
		touch(icon, MotionEvent.ACTION_DOWN, 100, 100);
		touch(icon, MotionEvent.ACTION_MOVE, 140, 100);
		touch(icon, MotionEvent.ACTION_UP, 140, 100);
		// A 40 px move shifts the icon's x by exactly 40.
		assertEquals(x + 40, at(root, 2).x);

		manager.findViewById(R.id.title_right).performClick();
		Intent name = started(manager);
		// Saving asks for a name in the type 3 dialog.
		assertEquals(3, name.getIntExtra("type", 0));
		DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, name).setup().get();
		((EditText) dialog.findViewById(R.id.groupname_edit)).setText("Floor 1");
		dialog.findViewById(R.id.group_confirm).performClick();
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		sm.receiveResult(name, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		// The name result makes the manager store the map and finish.
		assertTrue(manager.isFinishing());

		SQLiteDatabase db = TestDvr.db();
		Cursor c = db.rawQuery("SELECT name,path,\"desc\" FROM emap", null);
		assertTrue(c.moveToNext());
		assertEquals("Floor 1", c.getString(0));
		File saved = new File(c.getString(1));
		// The picture is copied into the app's own e-map folder on the SD card.
		assertTrue(saved.getPath().startsWith("/sdcard/.boshilite/emap/"));
		assertTrue(saved.exists());
		String[] desc = c.getString(2).split("::");
		c.close();
		assertEquals(2, desc.length);
		// The first icon stayed at the centre, so its offsets are 0.0,0.0.
		assertEquals(channelId(db, did, 1) + ",0.0,0.0", desc[0]);
		String[] second = desc[1].split(",");
		assertEquals("" + channelId(db, did, 3), second[0]);
		// scale fits the 400 by 200 picture into the layout. The stored x fraction times 400 times
		// scale gives back the 40 px drag; at scale 0.9, for example, a 40 px drag stores about
		// 0.111.
		float scale = Math.min(root.getWidth() / 400f, root.getHeight() / 200f);
		assertEquals(40, Double.parseDouble(second[1]) * 400 * scale, 0.5);
		assertEquals(0, Double.parseDouble(second[2]), 0);
		saved.delete();

		shadowOf(grid).receiveResult(add, shadowOf(manager).getResultCode(), shadowOf(manager).getResultIntent());
		GridView gv = (GridView) grid.findViewById(R.id.emap_grid);
		// Handing the result to the grid lists the new map and hides the empty background.
		assertEquals(View.VISIBLE, gv.getVisibility());
		assertEquals(1, gv.getAdapter().getCount());
		assertEquals("Floor 1", ((TextView) gv.getAdapter().getView(0, null, gv).findViewById(R.id.emap_item_text)).getText().toString());
	}

	@Test
	public void tappedChannelOnSavedMapPlaysAndDeletedMapLosesRowAndPicture() throws Exception {
		TestDvr dvr = new TestDvr("DVR A", 4);
		try {
			SQLiteDatabase db = TestDvr.db();
			File pic = picture("yard.png");
			int ch2 = channelId(db, dvr.deviceId, 1), ch4 = channelId(db, dvr.deviceId, 3);
			// Channel 02 sits a quarter of the width left of centre and Channel 04 a quarter
			// right, with small vertical offsets of opposite sign.
			addMap(db, "Yard", pic.getPath(), ch2 + ",-0.25,0.1::" + ch4 + ",0.25,-0.1");
			EMapGridtActivity grid = Robolectric.setupActivity(EMapGridtActivity.class);
			GridView gv = (GridView) grid.findViewById(R.id.emap_grid);
			assertEquals(1, gv.getAdapter().getCount());
			gv.performItemClick(gv.getAdapter().getView(0, null, gv), 0, 0);
			Intent edit = started(grid);
			// Opening an existing map passes add as false together with its picture path.
			assertFalse(edit.getBooleanExtra("add", true));
			assertEquals(pic.getPath(), edit.getStringExtra("path"));

			ActivityController<EMapManagerActivity> mc = Robolectric.buildActivity(EMapManagerActivity.class, edit).setup();
			ShadowLooper.idleMainLooper();
			AbsoluteLayout root = (AbsoluteLayout) mc.get().findViewById(R.id.emap_manager_root);
			assertEquals(3, root.getChildCount());
			// Icon 1 lands left of the middle and icon 2 right of it, following the signs of their
			// stored x offsets.
			assertTrue(at(root, 1).x < root.getWidth() / 2 && at(root, 2).x > root.getWidth() / 2);
			// a long press offers to unbind, a tap plays the channel
			hold(root.getChildAt(2), ViewConfiguration.getLongPressTimeout());
			// Declining the unbind dialog keeps the icon and starts nothing.
			answer(mc.get().getString(R.string.emap_unbind), DialogInterface.BUTTON_NEGATIVE);
			assertNull(shadowOf(mc.get()).getNextStartedActivity());
			hold(root.getChildAt(2), 50);
			Intent live = shadowOf(mc.get()).getNextStartedActivity();
			assertEquals(EMapRealPlayActivity.class.getName(), live.getComponent().getClassName());
			// The play intent carries the channel id, zero-based num 3 and a device - channel
			// title.
			assertEquals(ch4, live.getIntExtra("id", -1));
			assertEquals(3, live.getIntExtra("num", -1));
			assertEquals("DVR A - Channel 04", live.getStringExtra("textName"));
			ActivityController<EMapRealPlayActivity> lc = Robolectric.buildActivity(EMapRealPlayActivity.class, live).setup();
			// Polls up to 200 times 50 ms for the live stream to open on the DVR.
			for (int i = 0; i < 200 && dvr.dvr.state.liveStreams == 0; i++) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(50);
			}
			assertEquals(1, dvr.dvr.state.liveStreams);
			// The play screen is titled with the map's name.
			assertEquals("Yard", ((TextView) lc.get().findViewById(R.id.title_center)).getText().toString());
			lc.pause().stop().destroy();

			// editing: the first channel unbound, saved under its unchanged name but not another map's
			hold(root.getChildAt(1), ViewConfiguration.getLongPressTimeout());
			answer(mc.get().getString(R.string.emap_unbind), DialogInterface.BUTTON_POSITIVE);
			assertEquals(2, root.getChildCount());
			// A second map named Gate is added only so its name clashes.
			addMap(db, "Gate", pic.getPath(), "");
			mc.get().findViewById(R.id.title_right).performClick();
			Intent name = started(mc.get());
			DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, name).setup().get();
			EditText text = (EditText) dialog.findViewById(R.id.groupname_edit);
			assertEquals("Yard", text.getText().toString());
			text.setText("Gate");
			dialog.findViewById(R.id.group_confirm).performClick();
			// Another map's name is refused, while the map keeping its own name Yard passes.
			assertEquals(dialog.getString(R.string.emap_name_exsit), text.getError().toString());
			text.setText("Yard");
			dialog.findViewById(R.id.group_confirm).performClick();
			ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
			shadowOf(mc.get()).receiveResult(name, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
			// Gate is removed before the grid reloads, so only Yard is counted below.
			db.execSQL("DELETE FROM emap WHERE name = 'Gate'");
			shadowOf(grid).receiveResult(edit, shadowOf(mc.get()).getResultCode(), shadowOf(mc.get()).getResultIntent());
			mc.pause().stop().destroy();
			Cursor c = db.rawQuery("SELECT name,path,\"desc\" FROM emap", null);
			assertEquals(1, c.getCount());
			c.moveToNext();
			assertEquals(pic.getPath(), c.getString(1));
			// After unbinding, only Channel 04's entry remains with its coordinates unchanged, and
			// the picture path is kept.
			assertEquals(ch4 + ",0.25,-0.1", c.getString(2));
			c.close();

			gv.getOnItemLongClickListener().onItemLongClick(gv, gv.getChildAt(0), 0, 0);
			// Declining the delete prompt leaves the picture file; confirming then deletes both
			// the file and the row and shows the empty background again.
			answer(grid.getString(R.string.local_file_delete), DialogInterface.BUTTON_NEGATIVE);
			assertTrue(pic.exists());
			gv.getOnItemLongClickListener().onItemLongClick(gv, gv.getChildAt(0), 0, 0);
			answer(grid.getString(R.string.local_file_delete), DialogInterface.BUTTON_POSITIVE);
			assertFalse(pic.exists());
			c = db.rawQuery("SELECT count(*) FROM emap", null);
			c.moveToNext();
			assertEquals(0, c.getInt(0));
			c.close();
			assertEquals(0, gv.getAdapter().getCount());
			assertEquals(View.VISIBLE, grid.findViewById(R.id.photo_grid_background).getVisibility());
		} finally {
			dvr.stop();
		}
	}

	@Test
	public void mapInChannelPickerShowsItsChannelsZoomsAndReturnsAPickedOne() throws Exception {
		int did = TestDvr.addDevice("DVR A", "127.0.0.1", 1, 2, "admin", "admin", 4);
		SQLiteDatabase db = TestDvr.db();
		int ch1 = channelId(db, did, 0), ch3 = channelId(db, did, 2);
		File pic = picture("hall.png");
		// the third entry's channel is gone
		addMap(db, "Hall", pic.getPath(), ch1 + ",0.0,0.0::" + ch3 + ",0.25,0.25::99999,0.1,0.1");
		ArrayList<Integer> open = new ArrayList<Integer>();
		open.add(ch1);
		// as live view opens the channel list
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DeviceListActivity.class).putIntegerArrayListExtra("openChannels", open);
		// The list is opened with ch1 marked as already open in live view.
		ActivityController<DeviceListActivity> dc = Robolectric.buildActivity(DeviceListActivity.class, i).setup();
		// The E-Map entry lists saved maps; clicking one starts the map screen for a result.
		click(dc.get().getListView(), "E-Map");
		click(dc.get().getListView(), "Hall");
		Intent show = started(dc.get());
		assertEquals(EMapShowActivity.class.getName(), show.getComponent().getClassName());

		EMapShowActivity map = Robolectric.buildActivity(EMapShowActivity.class, show).setup().get();
		AbsoluteLayout root = (AbsoluteLayout) map.findViewById(R.id.emap_show_root);
		// a touch before the map is shown is ignored
		touch(root, MotionEvent.ACTION_DOWN, 10, 10);
		touch(root, MotionEvent.ACTION_UP, 10, 10);
		// Idling lets the map appear. The entry for missing channel 99999 gets no icon, leaving
		// the picture plus two.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertEquals(3, root.getChildCount());
		float scale = Math.min(root.getWidth() / 400f, root.getHeight() / 200f);
		int cx = root.getWidth() / 2, cy = root.getHeight() / 2;
		assertEquals(cx, at(root, 1).x);
		assertEquals(cy, at(root, 1).y);
		// Offsets scale from the picture: 0.25 times 400 is 100 px and 0.25 times 200 is 50 px,
		// each multiplied by scale.
		assertEquals(cx + 100 * scale, at(root, 2).x, 1);
		assertEquals(cy + 50 * scale, at(root, 2).y, 1);
		// a tap leaves the map where it is, and the icons, which the pinch below starts from
		float[] before = new float[9], after = new float[9];
		((ImageView) root.getChildAt(0)).getImageMatrix().getValues(before);
		touch(root, MotionEvent.ACTION_DOWN, cx + 50, 20);
		touch(root, MotionEvent.ACTION_UP, cx + 50, 20);
		((ImageView) root.getChildAt(0)).getImageMatrix().getValues(after);
		assertArrayEquals(before, after, 0f);

		// a pinch to twice the spread zooms the map and its icons about the fingers' midpoint
		touch(root, MotionEvent.ACTION_DOWN, cx - 40, 20);
		// Pointer index 1 goes down, giving two fingers 80 px apart around (cx, 20).
		touch(root, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 40, 20, cx + 40, 20);
		touch(root, MotionEvent.ACTION_MOVE, cx - 80, 20, cx + 80, 20);
		touch(root, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 80, 20, cx + 80, 20);
		assertEquals(cx + 200 * scale, at(root, 2).x, 2);
		// The spread doubles from 80 to 160, so positions double about the midpoint (cx, 20). x
		// becomes cx plus 200 times scale, and y becomes 20 plus twice its former distance below
		// 20.
		assertEquals(20 + 2 * (cy + 50 * scale - 20), at(root, 2).y, 2);
		// then a drag moves map and icons together
		int x = at(root, 2).x;
		touch(root, MotionEvent.ACTION_DOWN, cx, 20);
		touch(root, MotionEvent.ACTION_MOVE, cx - 30, 20);
		touch(root, MotionEvent.ACTION_UP, cx - 30, 20);
		// A 30 px drag to the left shifts the icon 30 px left.
		assertEquals(x - 30, at(root, 2).x);

		// the channel already open in live view is refused
		root.getChildAt(1).performClick();
		// Channel ch1 is already open, so it is refused with a toast and the map stays open.
		assertEquals(map.getString(R.string.channel_is_open), ShadowToast.getTextOfLatestToast());
		assertFalse(map.isFinishing());
		root.getChildAt(2).performClick();
		assertTrue(map.isFinishing());
		// A free channel finishes the map with that channel's id.
		assertEquals(ch3, shadowOf(map).getResultIntent().getIntExtra("id", -1));

		shadowOf(dc.get()).receiveResult(show, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		Intent back = shadowOf(dc.get()).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(dc.get()).getResultCode());
		// DeviceListActivity passes the pick back with its id, zero-based num 2, channel name and
		// device name.
		assertEquals(ch3, back.getIntExtra("channelId", -1));
		assertEquals(2, back.getIntExtra("channelNum", -1));
		assertEquals("Channel 03", back.getStringExtra("channelName"));
		assertEquals("DVR A", back.getStringExtra("deviceName"));
		dc.pause().stop().destroy();
	}
}
