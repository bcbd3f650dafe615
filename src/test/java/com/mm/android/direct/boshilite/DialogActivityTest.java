/*
 * Checks the input rules DialogActivity applies for three dialog types: group names (type 0),
 * e-map names (type 3) and preset point numbers (type 4). Each entry is typed and confirmed in
 * turn, the field error is collected, and the accepted value comes back as an extra of the result.
 */
package com.mm.android.direct.boshilite;

import static com.mm.android.direct.boshilite.DeviceManagerActivityTest.set;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The name and number rules of the dialog types the live view (0, 4) and the e-map editor (3) open. */
@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

	/** Types each entry in turn; returns the errors shown, then the extra returned for the last one. */
	private static String run(Intent i, String extra, String... entries) {
		DialogActivity d = Robolectric.buildActivity(DialogActivity.class,
				i.setClass(RuntimeEnvironment.getApplication(), DialogActivity.class)).setup().get();
		EditText edit = (EditText) d.findViewById(R.id.groupname_edit);
		// out gathers one error text per entry (empty when there is none), each followed by |, and
		// ends with the result extra, for example "e1|e2|e3||Back".
		String out = "";
		for (String s : entries) {
			set(d, R.id.groupname_edit, s);
			// The error is cleared first so that only the error this confirm sets is recorded.
			edit.setError(null);
			d.findViewById(R.id.group_confirm).performClick();
			// Idled for 300 ms so the screen's delayed work runs, after which it is expected to be
			// finishing.
			ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
			out += (edit.getError() == null ? "" : edit.getError().toString()) + "|";
		}
		assertTrue(d.isFinishing());
		return out + shadowOf(d).getResultIntent().getExtras().get(extra);
	}

	private static String s(int id) {
		return RuntimeEnvironment.getApplication().getString(id) + "|";
	}

	@Test
	public void namesAndPresetNumbersAreChecked() {
		UIUtility.checkInit(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = TestDvr.db();
		// The table and column names are quoted so SQLite reads them as identifiers rather than
		// keywords.
		db.execSQL("INSERT INTO \"groups\"(name,channelMap) VALUES('Front','1&1')");
		db.execSQL("INSERT INTO emap(name,path,\"desc\") VALUES('Floor 1','/x','')");
		db.execSQL("INSERT INTO emap(name,path,\"desc\") VALUES('Floor 2','/y','')");
		db.close();
		// Group names: a blank, a name with a comma and an existing name are refused; " Back " is
		// accepted and returned trimmed.
		assertEquals(s(R.string.group_name_null) + s(R.string.alarm_name_invalid) + s(R.string.group_name_exit) + "|Back",
				run(new Intent().putExtra("type", 0), "groupName", " ", "a,b", "Front", " Back "));
		// E-map names: the map's own name Floor 1 is accepted even though it exists, but another
		// map's name is not.
		assertEquals(s(R.string.emap_name_null) + s(R.string.alarm_name_invalid) + s(R.string.emap_name_exsit) + "|Floor 1",
				run(new Intent().putExtra("type", 3).putExtra("name", "Floor 1"), "emapName", "", "a:b", "Floor 2", "Floor 1"));
		String e = s(R.string.cloud_point_error);
		// Preset numbers: non-numeric, 0 and 128 are refused, and 127 is returned.
		assertEquals(e + e + e + "|127", run(new Intent().putExtra("type", 4), "point", "x", "0", "128", "127"));
	}
}
