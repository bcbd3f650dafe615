/*
 * Drives the alarm-output screen against a fresh TestDvr for each test, using list, wait and
 * database helpers from DeviceManagerActivityTest. Each test seeds the device state, opens the
 * screen from the device list and waits for a condition. It then checks the rows, the local
 * alarmchannel table or what the device recorded. A tap on a row's icon switches that output, a
 * tap on the row renames it through DialogActivity, and a dropped connection ends in a dialog that
 * finishes the screen. Every access to the device state holds that object's lock, and results are
 * awaited with waitFor because the screen reaches the device asynchronously.
 */
package com.mm.android.direct.boshilite;

import static com.mm.android.direct.boshilite.DeviceManagerActivityTest.count;
import static com.mm.android.direct.boshilite.DeviceManagerActivityTest.laid;
import static com.mm.android.direct.boshilite.DeviceManagerActivityTest.manager;
import static com.mm.android.direct.boshilite.DeviceManagerActivityTest.set;
import static com.mm.android.direct.boshilite.DeviceManagerActivityTest.tapRow;
import static com.mm.android.direct.boshilite.DeviceManagerActivityTest.waitFor;
import static com.mm.android.direct.boshilite.DeviceManagerActivityTest.waitForMessage;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AlarmOutActivityTest {
	private TestDvr mDvr;

	@Before
	public void startDvr() throws Exception {
		// A new device for each test keeps one test's switched outputs out of the next; stopDvr
		// releases it afterwards.
		mDvr = new TestDvr("Alarm", 4);
	}

	@After
	public void stopDvr() {
		mDvr.stop();
	}

	/** Opens the screen from tile 12's device list and waits for the device's outputs. */
	private AlarmOutActivity open() throws Exception {
		// tapRow acts as a pick of the device row in manager(2)'s list and returns the intent that
		// row starts, so the screen gets the same extras it gets in the app.
		Intent i = tapRow(manager(2), mDvr.deviceId);
		final AlarmOutActivity a = Robolectric.buildActivity(AlarmOutActivity.class, i).setup().get();
		// open returns only once the list has laid out both output rows, so callers can read rows
		// straight away.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return laid(a.getListView()).getChildCount() == 2;
			}
		});
		return a;
	}

	private static View row(AlarmOutActivity a, int i) {
		return laid(a.getListView()).getChildAt(i);
	}

	private static String name(AlarmOutActivity a, int i) {
		return ((TextView) row(a, i).findViewById(R.id.device_push_desc)).getText().toString();
	}

	/**
	 * The icon's tag holds "on" or "off", and the tests read it as the output's shown state.
	 */
	private static Object state(AlarmOutActivity a, int i) {
		return row(a, i).findViewById(R.id.device_push_icon).getTag();
	}

	/**
	 * Reads one output's trigger mode under the state lock, so waitForMode can poll it until the
	 * screen's switch reaches the device.
	 */
	private byte mode(final int out) throws Exception {
		synchronized (mDvr.dvr.state) {
			return mDvr.dvr.state.triggerModes[out];
		}
	}

	private void waitForMode(final int out, final int value) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return mode(out) == value;
			}
		});
	}

	@Test
	public void outputsAreListedAndSwitchedOnTheDevice() throws Exception {
		// Output 0 starts at trigger mode 1, which shows as "on" and is stored with state 1 in
		// alarmchannel. Output 1 keeps mode 0 and shows "off".
		synchronized (mDvr.dvr.state) {
			mDvr.dvr.state.triggerModes[0] = 1;
		}
		AlarmOutActivity a = open();
		assertEquals(a.getString(R.string.alarm_out) + " 02", name(a, 1));
		assertEquals("on", state(a, 0));
		assertEquals("off", state(a, 1));
		assertEquals(2, count("SELECT count(*) FROM alarmchannel WHERE did = ?", mDvr.deviceId));
		assertEquals(1, count("SELECT state FROM alarmchannel WHERE did = ? AND num = 0", mDvr.deviceId));

		// Switching output 1 from off to on sets its mode to 1. Switching output 0 from on to off
		// sets mode 2 while output 1 stays at 1, so each tap changes only its own output.
		row(a, 1).findViewById(R.id.device_push_icon).performClick();
		waitForMode(1, 1);
		assertEquals("on", state(a, 1));
		row(a, 0).findViewById(R.id.device_push_icon).performClick();
		waitForMode(0, 2);
		assertEquals(1, mode(1));

		// Reopening reads the states back from the device, which shows the switches were kept
		// there.
		a = open();
		assertEquals("off", state(a, 0));
		assertEquals("on", state(a, 1));
	}

	@Test
	public void deviceWithoutTriggerModesHasItsOutputsSwitchedOneByOne() throws Exception {
		// With trigger modes off, the screen reads output states from alarmOutStates, so output 1
		// at 1 shows as on.
		synchronized (mDvr.dvr.state) {
			mDvr.dvr.state.triggerMode = false;
			mDvr.dvr.state.alarmOutStates[1] = 1;
		}
		AlarmOutActivity a = open();
		assertEquals("off", state(a, 0));
		assertEquals("on", state(a, 1));
		row(a, 1).findViewById(R.id.device_push_icon).performClick();
		// The tap has to clear output 1 and leave two IO control records. The first record is {2,
		// 0, 0}, and the trigger mode of output 1 stays 0.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (mDvr.dvr.state) {
					return mDvr.dvr.state.alarmOutStates[1] == 0 && mDvr.dvr.state.ioControls.size() == 2;
				}
			}
		});
		synchronized (mDvr.dvr.state) {
			assertArrayEquals(new int[] {2, 0, 0}, mDvr.dvr.state.ioControls.get(0));
			assertEquals(0, mDvr.dvr.state.triggerModes[1]);
		}
	}

	@Test
	public void rowTapRenamesTheOutputThroughTheNameDialog() throws Exception {
		AlarmOutActivity a = open();
		ListView list = a.getListView();
		// A row click starts DialogActivity for a result with type 2; the test builds that dialog
		// itself from the recorded intent.
		list.performItemClick(row(a, 1), 1, 1);
		Intent dialog = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(2, dialog.getIntExtra("type", -1));

		DialogActivity d = Robolectric.buildActivity(DialogActivity.class, dialog).setup().get();
		EditText edit = (EditText) d.findViewById(R.id.groupname_edit);
		// Each bad name is paired with the error it must raise: a blank name, one containing '>',
		// and one equal to output 1's default name.
		String[] bad = {" ", "a>b", a.getString(R.string.alarm_out) + " 01"};
		int[] msg = {R.string.group_name_null, R.string.alarm_name_invalid, R.string.group_name_exit};
		for (int i = 0; i < bad.length; i++) {
			set(d, R.id.groupname_edit, bad[i]);
			d.findViewById(R.id.group_confirm).performClick();
			assertEquals(d.getString(msg[i]), String.valueOf(edit.getError()));
		}
		set(d, R.id.groupname_edit, "Siren");
		d.findViewById(R.id.group_confirm).performClick();
		// The dialog finishes only after the main looper moves on, so the clock is advanced 300 ms
		// before the check.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertTrue(d.isFinishing());
		// Robolectric does not route a result back between activities by itself, so it is
		// delivered by hand. The new name then has to appear in the row and in alarmchannel.
		shadowOf(a).receiveResult(dialog, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		assertEquals("Siren", name(a, 1));
		assertEquals(1, count("SELECT count(*) FROM alarmchannel WHERE did = ? AND num = 1 AND name = 'Siren'", mDvr.deviceId));
	}

	@Test
	public void droppedConnectionClosesTheScreen() throws Exception {
		AlarmOutActivity a = open();
		// Dropping every connection must raise the device_disconnect message. Pressing its
		// positive button finishes the screen.
		mDvr.dvr.disconnectAll();
		waitForMessage(R.string.device_disconnect);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
	}
}
