/*
 * Opens the screens reached from the home grid's tiles and checks each one against the preferences
 * and results it exchanges with the home grid. open finds a tile by its ViewSource id, clicks it
 * and returns the intent started for result. ids joins the tile ids in grid order, so a whole
 * layout can be compared as one string. The function-list test follows the checked set through the
 * returned "funclist" extra into the grid and the "functions" preference. The others check the tab
 * specs, the binding between spinners and the "dss_config" keys, and the help page loaded from
 * assets.
 */
package com.mm.android.direct.boshilite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.mm.android.ui.widget.DragGrid;
import com.mm.android.ui.widget.ViewSource;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The screens the home grid opens for tiles 0 (add), 6, 7 and 8. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class, qualifiers = "w360dp-h720dp")
public class NewScreensTest {

	/** Taps the grid tile with this id and returns what the grid started. */
	static Intent open(FunctionGridActivity home, String id) {
		DragGrid grid = (DragGrid) home.findViewById(R.id.gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Tiles are matched by their ViewSource id, not by position, so a reordered grid still
			// finds the right tile.
			if (((ViewSource) grid.getAdapter().getItem(i)).id.equals(id)) {
				grid.performItemClick(grid.getChildAt(i), i, i);
				Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
				// Also takes the next plain started activity, so later getNextStartedActivity
				// calls in a test only see starts made after this one.
				shadowOf(home).getNextStartedActivity();
				return intent;
			}
		}
		// Reached only when no tile in the adapter has the id.
		throw new AssertionError("no tile " + id);
	}

	static String ids(FunctionGridActivity home) {
		DragGrid grid = (DragGrid) home.findViewById(R.id.gridview);
		// Builds a comma-joined string such as "1,6,7,8,9,0" from the tile ids in adapter order.
		String s = "";
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			s += (i > 0 ? "," : "") + ((ViewSource) grid.getAdapter().getItem(i)).id;
		return s;
	}

	@Test
	public void functionListReturnsTheCheckedSetThatBecomesTheGrid() {
		// On a fresh grid, the add tile "0" opens the function list.
		FunctionGridActivity home = Robolectric.setupActivity(FunctionGridActivity.class);
		Intent intent = open(home, "0");
		FunctionListActivity list = Robolectric.buildActivity(FunctionListActivity.class, intent).setup().get();
		ListView lv = list.getListView();
		// Populates the list view's items so that the adapter views below reflect what the screen
		// shows.
		shadowOf(lv).populateItems();
		assertEquals(14, lv.getAdapter().getCount());
		String checked = "";
		// Collects the 1-based positions whose check icon is grid_check_on; the default grid gives
		// "1,3,6,7,8".
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			ImageView check = (ImageView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.function_item_check);
			if (shadowOf(check.getDrawable()).getCreatedFromResId() == R.drawable.grid_check_on)
				checked += (checked.length() > 0 ? "," : "") + (i + 1);
		}
		assertEquals("1,3,6,7,8", checked);
		assertEquals(list.getString(R.string.favorite), ((TextView) lv.getAdapter().getView(4, null, lv).findViewById(R.id.function_item_name)).getText().toString());

		// the grid's order is kept and a new function follows it
		shadowOf(lv).performItemClick(2);
		// Clicking position 2 unticks function 3 and clicking position 8 ticks function 9. The
		// returned list keeps the grid's order and puts 9 after it.
		shadowOf(lv).performItemClick(8);
		list.findViewById(R.id.title_right).performClick();
		assertEquals("[1, 6, 7, 8, 9]", shadowOf(list).getResultIntent().getStringArrayListExtra("funclist").toString());
		shadowOf(home).receiveResult(intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		// The grid is rebuilt from the returned list with the add tile "0" last, while the saved
		// "functions" preference leaves "0" out.
		assertEquals("1,6,7,8,9,0", ids(home));
		assertEquals("1,6,7,8,9", home.getSharedPreferences("dss_config", 0).getString("functions", ""));

		// back leaves the grid as it is
		intent = open(home, "0");
		list = Robolectric.buildActivity(FunctionListActivity.class, intent).setup().get();
		// The tick on item 0 is thrown away when title_left goes back, so the grid keeps its
		// previous layout.
		shadowOf(list.getListView()).performItemClick(0);
		list.findViewById(R.id.title_left).performClick();
		shadowOf(home).receiveResult(intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals("1,6,7,8,9,0", ids(home));
	}

	@Test
	public void localFilesShowPhotoAndVideoTabs() {
		FunctionGridActivity home = Robolectric.setupActivity(FunctionGridActivity.class);
		// Tile "6" opens the tab screen; only the photo and video specs are checked.
		LocalFileTabActivity tabs = Robolectric.buildActivity(LocalFileTabActivity.class, open(home, "6")).setup().get();
		// Robolectric's TabHost keeps the specs only
		TabHost.TabSpec photo = shadowOf(tabs.getTabHost()).getSpecByTag("photo");
		TabHost.TabSpec video = shadowOf(tabs.getTabHost()).getSpecByTag("video");
		assertEquals(tabs.getString(R.string.image), shadowOf(photo).getIndicatorLabel());
		assertEquals(GridPhotoActivity.class.getName(), shadowOf(photo).getContentAsIntent().getComponent().getClassName());
		assertEquals(tabs.getString(R.string.video), shadowOf(video).getIndicatorLabel());
		assertEquals(GridVideoActivity.class.getName(), shadowOf(video).getContentAsIntent().getComponent().getClassName());
	}

	@Test
	public void localSettingsShowAndSaveTheKeysTheScreensRead() {
		FunctionGridActivity home = Robolectric.setupActivity(FunctionGridActivity.class);
		SharedPreferences config = home.getSharedPreferences("dss_config", 0);
		// The preferences are seeded before the settings screen opens so that its spinners start
		// from these stored values.
		config.edit().putInt("ptz", 3).putInt("captureMode", 2).putInt("pushTime", 0).commit();
		LocalSettingActivity setting = Robolectric.buildActivity(LocalSettingActivity.class, open(home, "7")).setup().get();
		Spinner ptz = (Spinner) setting.findViewById(R.id.setting_ptz);
		Spinner capture = (Spinner) setting.findViewById(R.id.setting_capture);
		Spinner pushTime = (Spinner) setting.findViewById(R.id.setting_push_time);
		assertEquals("3", ptz.getSelectedItem().toString());
		assertEquals(2, capture.getSelectedItemPosition());
		assertEquals(0, pushTime.getSelectedItemPosition());

		// The ptz spinner stores the value shown in the chosen item, so position 7 saves 8.
		// captureMode and pushTime store the selected position itself.
		ptz.setSelection(7);
		capture.setSelection(1);
		pushTime.setSelection(4);
		// Selection listeners only run from the looper, so the main looper is idled before the
		// preferences are read.
		ShadowLooper.idleMainLooper();
		assertEquals(8, config.getInt("ptz", 0));
		assertEquals(1, config.getInt("captureMode", 0));
		assertEquals(4, config.getInt("pushTime", 0));

		setting.findViewById(R.id.setting_password).performClick();
		// The password row starts PassWordSettingActivity as a plain start.
		assertEquals(PassWordSettingActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void helpShowsThePageFromAssets() throws Exception {
		FunctionGridActivity home = Robolectric.setupActivity(FunctionGridActivity.class);
		WebViewActivity help = Robolectric.buildActivity(WebViewActivity.class, open(home, "8")).setup().get();
		assertEquals(help.getString(R.string.help), ((TextView) help.findViewById(R.id.title_center)).getText().toString());
		String url = shadowOf((WebView) help.findViewById(R.id.web_view)).getLastLoadedUrl();
		assertTrue(url.startsWith("file:///android_asset/"));
		InputStream page = help.getAssets().open(url.substring("file:///android_asset/".length()));
		assertTrue(page.read() != -1);
		page.close();
		help.findViewById(R.id.title_left).performClick();
		// title_left finishes the help screen.
		assertTrue(help.isFinishing());
	}
}
