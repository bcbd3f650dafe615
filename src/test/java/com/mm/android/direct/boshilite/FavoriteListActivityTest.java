/*
 * Robolectric tests for the favourites screen: they drive FavoriteListActivity, the editor tree it
 * starts and the live view it opens, and check both the rows drawn and the channels and groups
 * tables in TestDvr's database. The static helpers flatten the ListView into "name|second line"
 * strings joined by semicolons, so tests find, click and long-press rows by their text rather than
 * by position. The tests that start a TestDvr stop it in finally, and play polls the main looper
 * until the DVR counts one live stream and window 1 shows text.
 */
package com.mm.android.direct.boshilite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class, qualifiers = "w360dp-h720dp")
public class FavoriteListActivityTest {

	/** The rows on screen as "name|second line" (parents have only a name). */
	static String rows(ListView lv) {
		// Makes the shadow lay the adapter's current rows out as children, so the visibilities
		// read below match what the list would draw now.
		shadowOf(lv).populateItems();
		String s = "";
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Passing null as convertView builds each row fresh, so no state is carried over from
			// a recycled view.
			View row = lv.getAdapter().getView(i, null, lv);
			TextView d = (TextView) row.findViewById(R.id.changel_item_dname);
			TextView c = (TextView) row.findViewById(R.id.changel_item_cname);
			// The "|" appears only when both lines are visible: a channel gives "Channel 03|DVR
			// A", while a parent with its second line hidden gives just "Single Channels".
			s += (i > 0 ? ";" : "") + (d.getVisibility() == View.VISIBLE ? d.getText() : "")
					+ (d.getVisibility() == View.VISIBLE && c.getVisibility() == View.VISIBLE ? "|" : "")
					+ (c.getVisibility() == View.VISIBLE ? c.getText() : "");
		}
		return s;
	}

	static int find(ListView lv, String row) {
		// Returns the first match, so a channel listed twice (under "Single Channels" and under a
		// group) resolves to its earlier row; a missing row fails with the whole list in the
		// message.
		String[] all = rows(lv).split(";");
		for (int i = 0; i < all.length; i++)
			if (all[i].equals(row))
				return i;
		throw new AssertionError(row + " not in " + rows(lv));
	}

	static void click(ListView lv, String row) {
		shadowOf(lv).performItemClick(find(lv, row));
	}

	/** Long-presses a row and returns its delete icon as drawn after the press. */
	static View longPress(ListView lv, String row) {
		int pos = find(lv, row);
		// getChildAt counts only drawn rows, so the adapter position is offset by the first
		// visible one; the position also serves as the row id.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(pos - lv.getFirstVisiblePosition()), pos, pos);
		// Lays the rows out again so the icon read next reflects the state set by the long press.
		shadowOf(lv).populateItems();
		View icon = lv.getChildAt(pos - lv.getFirstVisiblePosition()).findViewById(R.id.change_item_icon);
		assertEquals(View.VISIBLE, icon.getVisibility());
		return icon;
	}

	/** Answers the dialog now showing, after checking its message. */
	static void answer(String message, int button) {
		// Takes the most recent dialog and fails if its message is not the expected confirmation.
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(message, shadowOf(d).getMessage().toString());
		d.getButton(button).performClick();
		// Runs whatever the button posted to the main thread, such as the list refresh, before the
		// caller asserts.
		ShadowLooper.idleMainLooper();
	}

	static int channelId(SQLiteDatabase db, int deviceId, int num) {
		// num is zero-based while names are one-based: num 2 is "Channel 03". Only the first
		// matching row's id is read.
		Cursor c = db.rawQuery("SELECT id FROM channels WHERE did = ? AND num = ?", new String[] {"" + deviceId, "" + num});
		c.moveToNext();
		int id = c.getInt(0);
		c.close();
		return id;
	}

	static String favourites(SQLiteDatabase db) {
		// Names are joined with commas in id order, and the result is the empty string when no
		// channel is a favourite.
		Cursor c = db.rawQuery("SELECT name FROM channels WHERE isfavorite = 1 ORDER BY id", null);
		String s = "";
		while (c.moveToNext())
			s += (s.length() > 0 ? "," : "") + c.getString(0);
		c.close();
		return s;
	}

	/** Starts the live view as the favourite list asked and waits for its stream; returns window 1's text. */
	static String play(TestDvr dvr, Intent intent) throws Exception {
		assertEquals(LivePreviewActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<LivePreviewActivity> c = Robolectric.buildActivity(LivePreviewActivity.class, intent).setup();
		// Waits up to 200 rounds of 50 ms, idling the main looper each time, because the stream
		// reaches the DVR asynchronously.
		for (int i = 0; i < 200 && dvr.dvr.state.liveStreams == 0; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertEquals(1, dvr.dvr.state.liveStreams);
		// A second wait of up to 100 rounds lasts until window 1's preview text is non-empty.
		for (int i = 0; i < 100 && ((TextView) c.get().findViewById(R.id.window1).findViewById(R.id.preview_text)).length() == 0; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		String text = ((TextView) c.get().findViewById(R.id.window1).findViewById(R.id.preview_text)).getText().toString();
		c.pause().stop().destroy();
		return text;
	}

	@Test
	public void channelMarkedInEditorIsListedAndPlaysInLiveView() throws Exception {
		TestDvr dvr = new TestDvr("DVR A", 4);
		try {
			ActivityController<FavoriteListActivity> c = Robolectric.buildActivity(FavoriteListActivity.class).setup();
			FavoriteListActivity fav = c.get();
			// With no favourites and no groups the list starts with no rows at all.
			assertEquals(0, fav.getListView().getAdapter().getCount());

			fav.findViewById(R.id.title_right).performClick();
			Intent edit = shadowOf(fav).getNextStartedActivityForResult().intent;
			assertEquals(FavoriteTreeActivity.class.getName(), edit.getComponent().getClassName());
			FavoriteTreeActivity tree = Robolectric.buildActivity(FavoriteTreeActivity.class, edit).setup().get();
			ListView lv = tree.getListView();
			// Expanding DVR A, then marking Channel 03, then marking Channel 02 and unmarking it
			// again, leaves only Channel 03 as a favourite.
			click(lv, "DVR A");
			click(lv, "Channel 03");
			click(lv, "Channel 02");
			click(lv, "Channel 02");
			tree.findViewById(R.id.title_right).performClick();
			assertTrue(tree.isFinishing());
			// The editor has already saved the choice to the database when it finishes, before any
			// result reaches the list.
			assertEquals("Channel 03", favourites(TestDvr.db()));
			// The editor's result is handed back by hand, since the two activities are driven
			// separately here.
			shadowOf(fav).receiveResult(edit, shadowOf(tree).getResultCode(), shadowOf(tree).getResultIntent());

			lv = fav.getListView();
			// The new favourite sits under a collapsed "Single Channels" parent until that row is
			// clicked.
			assertEquals("Single Channels", rows(lv));
			click(lv, "Single Channels");
			assertEquals("Single Channels;Channel 03|DVR A", rows(lv));
			click(lv, "Channel 03|DVR A");
			assertTrue(fav.isFinishing());
			Intent live = shadowOf(fav).getNextStartedActivity();
			assertTrue(live.getBooleanExtra("favorite", false));
			// The live view gets the channel's row id and its zero-based number: 2 for Channel 03.
			assertEquals(channelId(TestDvr.db(), dvr.deviceId, 2), live.getIntExtra("channelId", -1));
			assertEquals(2, live.getIntExtra("channelNum", -1));
			assertEquals("DVR A - Channel 03", play(dvr, live));
		} finally {
			dvr.stop();
		}
	}

	@Test
	public void savedGroupListsItsChannelsAndAMemberPlays() throws Exception {
		TestDvr dvr = new TestDvr("DVR A", 4);
		try {
			SQLiteDatabase db = TestDvr.db();
			// as live view saves windows 1 and 2 as a group
			db.execSQL("INSERT INTO groups(name,channelMap) VALUES(?,?)", new Object[] {"Hall",
					channelId(db, dvr.deviceId, 3) + "&1," + channelId(db, dvr.deviceId, 1) + "&2"});
			FavoriteListActivity fav = Robolectric.setupActivity(FavoriteListActivity.class);
			ListView lv = fav.getListView();
			assertEquals("Hall", rows(lv));
			click(lv, "Hall");
			assertEquals("Hall;Channel 04|DVR A;Channel 02|DVR A", rows(lv));
			// A second click on the parent collapses it again.
			click(lv, "Hall");
			assertEquals("Hall", rows(lv));
			click(lv, "Hall");
			click(lv, "Channel 02|DVR A");
			Intent live = shadowOf(fav).getNextStartedActivity();
			assertEquals(channelId(db, dvr.deviceId, 1), live.getIntExtra("channelId", -1));
			assertEquals(1, live.getIntExtra("channelNum", -1));
			assertEquals("DVR A - Channel 02", play(dvr, live));
		} finally {
			dvr.stop();
		}
	}

	@Test
	public void oneFavouriteAllFavouritesOrAGroupAreRemovedOnConfirmOnly() {
		int did = TestDvr.addDevice("DVR B", "127.0.0.1", 1, 2, "admin", "admin", 3);
		SQLiteDatabase db = TestDvr.db();
		// Every channel of DVR B becomes a favourite, so the list holds Channel 01 to 03.
		db.execSQL("UPDATE channels SET isfavorite = 1 WHERE did = ?", new Object[] {did});
		db.execSQL("INSERT INTO groups(name,channelMap) VALUES(?,?)", new Object[] {"Gate", channelId(db, did, 0) + "&1"});
		db.execSQL("INSERT INTO groups(name,channelMap) VALUES(?,?)", new Object[] {"Yard", channelId(db, did, 2) + "&1"});
		FavoriteListActivity fav = Robolectric.setupActivity(FavoriteListActivity.class);
		ListView lv = fav.getListView();
		click(lv, "Single Channels");
		// Yard stays collapsed, which is why only its name shows in the expected rows.
		click(lv, "Gate");

		// Cancelling the dialog must leave every favourite in place.
		longPress(lv, "Channel 02|DVR B").performClick();
		answer(fav.getString(R.string.cancel_channel_favorite), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Channel 01,Channel 02,Channel 03", favourites(db));
		longPress(lv, "Channel 02|DVR B").performClick();
		answer(fav.getString(R.string.cancel_channel_favorite), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Channel 01,Channel 03", favourites(db));
		// After the removal the list is rebuilt at once, and Gate still shows its member Channel
		// 01.
		assertEquals("Single Channels;Channel 01|DVR B;Channel 03|DVR B;Gate;Channel 01|DVR B;Yard", rows(lv));

		// a group member cannot be removed on its own: a long press offers no delete
		int member = find(lv, "Gate") + 1;
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(member), member, member);
		assertEquals(View.GONE, lv.getChildAt(member).findViewById(R.id.change_item_icon).getVisibility());
		longPress(lv, "Gate").performClick();
		// Removing a group deletes only its groups row; the member channel stays a favourite under
		// "Single Channels".
		answer(fav.getString(R.string.cancel_group_favorite), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Single Channels;Channel 01|DVR B;Channel 03|DVR B;Yard", rows(lv));
		Cursor c = db.rawQuery("SELECT name FROM groups", null);
		assertEquals(1, c.getCount());
		c.moveToNext();
		assertEquals("Yard", c.getString(0));
		c.close();

		// Removing all single favourites also drops their parent row, while the Yard group
		// remains.
		longPress(lv, "Single Channels").performClick();
		answer(fav.getString(R.string.cancel_channel_favorite_all), DialogInterface.BUTTON_POSITIVE);
		assertEquals("", favourites(db));
		assertEquals("Yard", rows(lv));
		// the editor's return reloads the lists from the database
		db.execSQL("UPDATE channels SET isfavorite = 1 WHERE did = ? AND num = 1", new Object[] {did});
		// Even a cancelled return from the editor reloads from the database, so the favourite set
		// above reappears under a collapsed parent.
		fav.findViewById(R.id.title_right).performClick();
		shadowOf(fav).receiveResult(shadowOf(fav).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("Single Channels;Yard", rows(lv));
	}
}
