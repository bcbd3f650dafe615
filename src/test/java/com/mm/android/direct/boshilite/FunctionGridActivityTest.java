/*
 * Robolectric tests for the home grid of function tiles, driven through a DragGrid with synthetic
 * touch events. A tap opens a screen, a one-second hold enters edit mode and lets a tile be
 * dragged, a delete badge removes a tile, and Back either leaves edit mode and saves or asks to
 * quit. The tile order is read as a comma list of ViewSource ids, and saving is checked by
 * starting a new activity. Configure.isEditMode is static state shared by every test, so
 * leaveEditMode clears it after each one.
 */
package com.mm.android.direct.boshilite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.android.avnetsdk.CManager;
import com.mm.android.ui.widget.Configure;
import com.mm.android.ui.widget.DragGrid;
import com.mm.android.ui.widget.ViewSource;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class, qualifiers = "w360dp-h720dp")
public class FunctionGridActivityTest {

	@After
	public void leaveEditMode() {
		// The flag is static and outlives the activity, so without this reset a drag in one test
		// would leave the next one in edit mode.
		Configure.isEditMode = false;
	}

	private static DragGrid grid(FunctionGridActivity activity) {
		return (DragGrid) activity.findViewById(R.id.gridview);
	}

	private static String ids(DragGrid grid) {
		String s = "";
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			s += (i > 0 ? "," : "") + ((ViewSource) grid.getAdapter().getItem(i)).id;
		return s;
	}

	private static void touch(DragGrid grid, int action, int pos) {
		View tile = grid.getChildAt(pos);
		long t = SystemClock.uptimeMillis();
		// The event is placed at the tile's centre in the grid's coordinates, so the grid resolves
		// it to that tile.
		MotionEvent e = MotionEvent.obtain(t, t, action, tile.getLeft() + tile.getWidth() / 2f, tile.getTop() + tile.getHeight() / 2f, 0);
		grid.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void tap(DragGrid grid, int pos) {
		touch(grid, MotionEvent.ACTION_DOWN, pos);
		touch(grid, MotionEvent.ACTION_UP, pos);
		// Idling 200 ms delivers the tap but stays short of the one-second hold that drag uses for
		// a long press.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
	}

	/** Long press on tile from (which enters edit mode), move onto tile to, let go. */
	private static void drag(DragGrid grid, int from, int to) {
		touch(grid, MotionEvent.ACTION_DOWN, from);
		// Holding for a full second lets the long press fire and enter edit mode before the finger
		// moves.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		touch(grid, MotionEvent.ACTION_MOVE, to);
		touch(grid, MotionEvent.ACTION_UP, to);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void firstStartShowsDefaultTilesAndSecondStartDoesNotSeedAgain() {
		ActivityController<FunctionGridActivity> first = Robolectric.buildActivity(FunctionGridActivity.class).setup();
		DragGrid grid = grid(first.get());
		int[] titles = {R.string.preview, R.string.device_manager, R.string.photo, R.string.local_setting, R.string.help, R.string.main_add};
		int[] icons = {R.drawable.main_preview, R.drawable.main_device, R.drawable.main_localfile, R.drawable.main_setting, R.drawable.main_help, R.drawable.main_add};
		// A first start shows six tiles, checked in order for both title and icon resource.
		assertEquals(titles.length, grid.getChildCount());
		for (int i = 0; i < titles.length; i++) {
			View tile = grid.getChildAt(i);
			assertEquals(first.get().getString(titles[i]), ((TextView) tile.findViewById(R.id.text)).getText().toString());
			assertEquals(icons[i], shadowOf(((ImageView) tile.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		}
		first.pause().stop().destroy();

		FunctionGridActivity second = Robolectric.setupActivity(FunctionGridActivity.class);
		SQLiteDatabase db = second.openOrCreateDatabase("devicechannel.db", 0, null);
		// A second start must not seed the demo device again, so its address appears in exactly
		// one devices row.
		Cursor c = db.rawQuery("SELECT count(*) FROM devices WHERE ip = ?", new String[] {new DemoDevice().address});
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		c.close();
		db.close();
	}

	@Test
	public void editedGridIsKeptAfterBackAndRecreate() {
		ActivityController<FunctionGridActivity> controller = Robolectric.buildActivity(FunctionGridActivity.class).setup();
		FunctionGridActivity activity = controller.get();
		DragGrid grid = grid(activity);
		drag(grid, 0, 2);
		assertTrue(Configure.isEditMode);
		// The start order is 1,3,6,7,8,0; moving tile 0 (id 1) onto index 2 gives 3,6,1,7,8,0.
		assertEquals("3,6,1,7,8,0", ids(grid));
		// the add tile has no badge and cannot be displaced
		assertEquals(View.INVISIBLE, grid.getChildAt(5).findViewById(R.id.delete).getVisibility());
		// Dragging id 8 onto the add tile at index 5 leaves the order unchanged.
		drag(grid, 4, 5);
		assertEquals("3,6,1,7,8,0", ids(grid));

		// The badge on index 0 removes id 3.
		grid.getChildAt(0).findViewById(R.id.delete).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("6,1,7,8,0", ids(grid));
		// only Back saves this last move
		drag(grid, 0, 1);
		// Moving index 0 onto index 1 swaps ids 6 and 1.
		assertEquals("1,6,7,8,0", ids(grid));

		// In edit mode Back leaves edit mode and saves without showing the quit dialog.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
		assertFalse(Configure.isEditMode);
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.delete).getVisibility());
		controller.pause().stop().destroy();

		assertEquals("1,6,7,8,0", ids(grid(Robolectric.setupActivity(FunctionGridActivity.class))));
	}

	@Test
	public void backOutsideEditModeAsksToQuitAndQuitCleansUp() {
		FunctionGridActivity activity = Robolectric.setupActivity(FunctionGridActivity.class);
		// IsLogin is set so the test can see that quitting clears it.
		activity.getSharedPreferences("dss_password", 0).edit().putBoolean("IsLogin", true).commit();
		// The current SDK instance is kept so the test can check that quitting makes instance()
		// return a different object.
		CManager sdk = CManager.instance();

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.main_dialog_mess), shadowOf(dialog).getMessage().toString());
		assertFalse(activity.isFinishing());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNotSame(sdk, CManager.instance());
		assertFalse(activity.getSharedPreferences("dss_password", 0).getBoolean("IsLogin", true));
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void tileTapOpensItsScreenOutsideEditModeOnly() {
		FunctionGridActivity activity = Robolectric.setupActivity(FunctionGridActivity.class);
		DragGrid grid = grid(activity);
		// Index 1 opens the device manager in mode 0, and index 4 opens the web view.
		tap(grid, 1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(DeviceManagerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(0, intent.getIntExtra("mode", -1));
		tap(grid, 4);
		assertEquals(WebViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Dragging a tile onto itself only enters edit mode, so no tile moves.
		drag(grid, 2, 2);
		tap(grid, 1);
		assertTrue(Configure.isEditMode);
		// In edit mode a tap starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
