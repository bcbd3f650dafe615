/*
 * Tests the add and edit form for devices. open starts DeviceDetailActivity with the given extras
 * after UIUtility.checkInit. save fills fields in FIELDS order, taps save and reports the first
 * field error as "<field id name>:<message>", and err builds the same string for an expectation.
 * Both tests first seed devices with TestDvr.addDevice so that name and address clashes can be
 * reached. Afterwards they count rows in the devices and channels tables to see whether anything
 * was stored.
 */
package com.mm.android.direct.boshilite;

import static com.mm.android.direct.boshilite.DeviceManagerActivityTest.count;
import static com.mm.android.direct.boshilite.DeviceManagerActivityTest.set;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceDetailActivityTest {

	/**
	 * Sets the order of the values save takes; fields past the values given keep what the form
	 * shows.
	 */
	private static final int[] FIELDS = {R.id.device_edit_name, R.id.device_edit_address, R.id.device_edit_port,
			R.id.device_edit_http_port, R.id.device_edit_user_name, R.id.device_edit_password, R.id.device_edit_channel};

	private static DeviceDetailActivity open(Intent i) {
		UIUtility.checkInit(RuntimeEnvironment.getApplication());
		return Robolectric.buildActivity(DeviceDetailActivity.class, i.setClass(RuntimeEnvironment.getApplication(), DeviceDetailActivity.class)).setup().get();
	}

	/** Fills the form, saves, and returns the error shown on the field that has one (null if none). */
	private static String save(DeviceDetailActivity a, String... values) {
		for (int i = 0; i < values.length; i++) {
			set(a, FIELDS[i], values[i]);
		}
		a.findViewById(R.id.title_right).performClick();
		// Fields are checked in FIELDS order, so only the first field with an error is reported.
		for (int id : FIELDS) {
			CharSequence e = ((EditText) a.findViewById(id)).getError();
			if (e != null) {
				return a.getResources().getResourceEntryName(id) + ":" + e;
			}
		}
		return null;
	}

	private static String err(int field, int msg) {
		return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(field) + ":" + RuntimeEnvironment.getApplication().getString(msg);
	}

	@Test
	public void eachBadFieldIsRefusedWithItsMessageAndNothingIsStored() {
		TestDvr.addDevice("Taken", "127.0.0.1", 5000, 80, "admin", "admin", 1);
		// Each row has exactly one fault: an empty, ':'-containing or 81-character name, a taken
		// name, an empty, 0, 65536 or space-led port, a non-numeric HTTP port, a blank address, an
		// address and port already in use, a blank user name, or an empty or 129 channel count. A
		// blank password is never refused.
		String[][] cases = {
				{"", "127.0.0.1", "1", "80", "admin", "", "4"},
				{"a:b", "127.0.0.1", "1", "80", "admin", "", "4"},
				{new String(new char[81]).replace('\0', 'x'), "127.0.0.1", "1", "80", "admin", "", "4"},
				{"Taken", "127.0.0.1", "1", "80", "admin", "", "4"},
				{"New", "127.0.0.1", "", "80", "admin", "", "4"},
				{"New", "127.0.0.1", "0", "80", "admin", "", "4"},
				{"New", "127.0.0.1", "65536", "80", "admin", "", "4"},
				{"New", "127.0.0.1", " 80", "80", "admin", "", "4"},
				{"New", "127.0.0.1", "1", "x", "admin", "", "4"},
				{"New", " ", "1", "80", "admin", "", "4"},
				{"New", "127.0.0.1", "5000", "80", "admin", "", "4"},
				{"New", "127.0.0.1", "1", "80", " ", "", "4"},
				{"New", "127.0.0.1", "1", "80", "admin", "", ""},
				{"New", "127.0.0.1", "1", "80", "admin", "", "129"},
		};
		String[] expected = {
				err(R.id.device_edit_name, R.string.device_name_null),
				err(R.id.device_edit_name, R.string.alarm_name_invalid),
				err(R.id.device_edit_name, R.string.channel_config_name_long),
				err(R.id.device_edit_name, R.string.device_exsit),
				err(R.id.device_edit_port, R.string.device_port_null),
				err(R.id.device_edit_port, R.string.device_port_invalid),
				err(R.id.device_edit_port, R.string.device_port_invalid),
				err(R.id.device_edit_port, R.string.device_port_invalid),
				err(R.id.device_edit_http_port, R.string.device_port_invalid),
				err(R.id.device_edit_address, R.string.device_ip_null),
				err(R.id.device_edit_address, R.string.device_exsit),
				err(R.id.device_edit_user_name, R.string.device_username_null),
				err(R.id.device_edit_channel, R.string.device_channelcount_null),
				err(R.id.device_edit_channel, R.string.device_channelcount_failed),
		};
		for (int i = 0; i < cases.length; i++) {
			DeviceDetailActivity a = open(new Intent().putExtra("type", "add"));
			assertEquals("case " + i, expected[i], save(a, cases[i]));
			// A refused save leaves the form open.
			assertFalse(a.isFinishing());
		}
		// an add prefilled from a found device is checked like a typed one
		DeviceDetailActivity found = open(new Intent().putExtra("type", "add").putExtra("deviceName", "Found")
				.putExtra("name", "127.0.0.1").putExtra("port", "5000"));
		assertEquals(err(R.id.device_edit_address, R.string.device_exsit), save(found, "Found", "127.0.0.1", "5000", "80", "admin", "", "4"));
		// None of the refused forms, typed or prefilled, stored a device.
		assertEquals(0, count("SELECT count(*) FROM devices WHERE devicename = 'New' OR devicename = 'Found'"));
		// The upper and lower bounds pass: port 65535, HTTP port 1 and 128 channels. The save
		// creates 128 channel rows.
		assertNull(save(open(new Intent().putExtra("type", "add")), "New", "127.0.0.1", "65535", "1", "admin", "", "128"));
		assertEquals(128, count("SELECT count(*) FROM channels WHERE did = (SELECT id FROM devices WHERE devicename = 'New')"));
	}

	@Test
	public void editKeepsItsOwnNameAndAddressButNotAnothers() {
		int id = TestDvr.addDevice("Mine", "127.0.0.1", 6000, 80, "admin", "admin", 2);
		TestDvr.addDevice("Other", "127.0.0.1", 6001, 80, "admin", "admin", 2);
		// Editing identifies the device by id. Its own name and address are not a clash, but port
		// 6001 matches Other's address and the name "Other" matches Other's name.
		Intent edit = new Intent().putExtra("type", "edit").putExtra("id", id).putExtra("name", "Mine");
		DeviceDetailActivity a = open(edit);
		assertEquals("6000", ((EditText) a.findViewById(R.id.device_edit_port)).getText().toString());
		assertEquals(err(R.id.device_edit_address, R.string.device_exsit), save(a, "Mine", "127.0.0.1", "6001"));
		a = open(edit);
		assertEquals(err(R.id.device_edit_name, R.string.device_exsit), save(a, "Other"));
		a = open(edit);
		// Saving with its own name, address and port succeeds and closes the form. It stores the
		// new HTTP port and user name, and the channel count stays 2 because no channel value is
		// passed.
		assertNull(save(a, "Mine", "127.0.0.1", "6000", "81", "user", "user"));
		assertTrue(a.isFinishing());
		assertEquals(1, count("SELECT count(*) FROM devices WHERE id = ? AND httpport = 81 AND username = 'user' AND channelcount = 2", id));
	}
}
