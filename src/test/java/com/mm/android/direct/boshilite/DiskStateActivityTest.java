/*
 * Tests DiskStateActivity as the device manager opens it in mode 3. Against a running TestDvr it
 * lists one row per disk with name, state, total and free size. Against a stopped one it reports
 * the failed login and closes once the message is confirmed. Disk rows arrive after a background
 * query, so the test waits for them.
 */
package com.mm.android.direct.boshilite;

import static com.mm.android.direct.boshilite.DeviceManagerActivityTest.manager;
import static com.mm.android.direct.boshilite.DeviceManagerActivityTest.tapRow;
import static com.mm.android.direct.boshilite.DeviceManagerActivityTest.waitFor;
import static com.mm.android.direct.boshilite.DeviceManagerActivityTest.waitForMessage;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DiskStateActivityTest {

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void eachDiskIsShownWithStateFreeAndTotal() throws Exception {
		TestDvr t = new TestDvr("Disks", 4);
		try {
			// The intent comes from tapping the device's row in mode 3, exactly as the manager
			// builds it.
			DiskStateActivity a = Robolectric.buildActivity(DiskStateActivity.class, tapRow(manager(3), t.deviceId)).setup().get();
			final LinearLayout rows = (LinearLayout) a.findViewById(R.id.disk_layout_parent);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// Two rows mean the disk query has finished.
					return rows.getChildCount() == 2;
				}
			});
			assertEquals("Disks", ((TextView) a.findViewById(R.id.title_center)).getText().toString());
			String[] status = a.getResources().getStringArray(R.array.disk_status);
			View first = rows.getChildAt(0), second = rows.getChildAt(1);
			// Disks are numbered from 01. The state text is each disk's entry in disk_status, and
			// sizes are shown with two decimals and a G suffix.
			assertEquals(a.getString(R.string.disk) + " 01", text(first, R.id.disk_item_name_value));
			assertEquals(status[0], text(first, R.id.disk_item_status_value));
			assertEquals(status[1], text(second, R.id.disk_item_status_value));
			assertEquals("931.51 G", text(first, R.id.disk_item_total_value));
			assertEquals("465.76 G", text(first, R.id.disk_item_free_value));
			assertEquals("310.50 G", text(second, R.id.disk_item_free_value));
		} finally {
			t.stop();
		}
	}

	@Test
	public void unreachableDeviceShowsTheLoginMessageAndCloses() throws Exception {
		TestDvr t = new TestDvr("Off", 4);
		t.stop();
		DiskStateActivity a = Robolectric.buildActivity(DiskStateActivity.class, tapRow(manager(3), t.deviceId)).setup().get();
		// The failed connection is shown as login_connect_failed and no disk rows are added;
		// confirming the message finishes the screen.
		waitForMessage(R.string.login_connect_failed);
		assertEquals(0, ((LinearLayout) a.findViewById(R.id.disk_layout_parent)).getChildCount());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
	}
}
