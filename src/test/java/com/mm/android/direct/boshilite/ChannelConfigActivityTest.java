/*
 * Tests the channel encode settings screen against a TestDvr in two modes. With highVersion true,
 * settings travel as JSON strings in newConfigs keyed "Encode/<channel>"; with it false, they are
 * binary blocks in configs keyed by a number and '/'. open creates the device once per test,
 * reopens the screen from the device list and waits until the bit rate field is filled, which
 * marks the settings as loaded. Tests edit through set and select, save through the title button,
 * and then read back both the device state and a freshly opened screen. Bad input must stop before
 * it reaches the device, and login or read failures close the screen after a dialog.
 */
package com.mm.android.direct.boshilite;

import static com.mm.android.direct.boshilite.DeviceManagerActivityTest.count;
import static com.mm.android.direct.boshilite.DeviceManagerActivityTest.manager;
import static com.mm.android.direct.boshilite.DeviceManagerActivityTest.message;
import static com.mm.android.direct.boshilite.DeviceManagerActivityTest.set;
import static com.mm.android.direct.boshilite.DeviceManagerActivityTest.tapRow;
import static com.mm.android.direct.boshilite.DeviceManagerActivityTest.waitFor;
import static com.mm.android.direct.boshilite.DeviceManagerActivityTest.waitForMessage;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.mm.android.avnetsdk.protocolstack.NativeProtocolHelper;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassEncodeOption;
import com.mm.android.stub.dvr.DvrState;

import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChannelConfigActivityTest {
	private TestDvr mDvr;

	@After
	public void stopDvr() {
		if (mDvr != null) {
			mDvr.stop();
		}
	}

	/** Opens the screen from tile 11's device list and waits until the device's settings are shown. */
	private ChannelConfigActivity open(boolean highVersion) throws Exception {
		// The device is created only on the first open, so a second open in the same test sees
		// what the earlier save wrote. The version flag passed to later calls is then ignored.
		if (mDvr == null) {
			mDvr = new TestDvr("Cam", 4);
			synchronized (mDvr.dvr.state) {
				mDvr.dvr.state.highVersion = highVersion;
				// Protocol version 6 goes with the JSON mode and 5 with the binary one.
				mDvr.dvr.state.protocolVersion = highVersion ? 6 : 5;
			}
		}
		Intent i = tapRow(manager(1), mDvr.deviceId);
		final ChannelConfigActivity a = Robolectric.buildActivity(ChannelConfigActivity.class, i).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(a, R.id.channel_bit_rate).length() > 0;
			}
		});
		return a;
	}

	private static String text(ChannelConfigActivity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	private static Spinner spinner(ChannelConfigActivity a, int id) {
		return (Spinner) a.findViewById(id);
	}

	private static void select(ChannelConfigActivity a, int id, Object item) {
		Spinner s = spinner(a, id);
		// as the drop-down offers them: straight from the adapter
		for (int i = 0; i < s.getAdapter().getCount(); i++) {
			if (item.equals(s.getAdapter().getItem(i))) {
				s.setSelection(i, false);
				// Runs the selection listener, which can refill dependent spinners; a resolution
				// change, for example, changes the frame rates offered.
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// Failing here is how tests show that a spinner does not list a value.
		fail(item + " not offered");
	}

	private static void save(final ChannelConfigActivity a) throws Exception {
		a.findViewById(R.id.title_right).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Either message ends the wait, so each test must still assert which of the two
				// appeared.
				return a.getString(R.string.channel_config_success).equals(message()) || a.getString(R.string.channel_config_failed).equals(message());
			}
		});
	}

	/**
	 * Reads the first sub-stream entry from the JSON the device last received for that channel.
	 */
	private JSONObject extra(int channel) throws Exception {
		synchronized (mDvr.dvr.state) {
			return new JSONObject(mDvr.dvr.state.newConfigs.get("Encode/" + channel)).getJSONObject("Encode")
					.getJSONArray("ExtraFormat").getJSONObject(0);
		}
	}

	@Test
	public void jsonDeviceShowsNameAndSubStreamAndSavesBoth() throws Exception {
		ChannelConfigActivity a = open(true);
		assertEquals("CAM 1", text(a, R.id.channel_config_name));
		// Only the opened channel is shown, but the other channels' names are stored locally too;
		// the second channel is saved as "CAM 2" at num 1.
		assertEquals(1, count("SELECT count(*) FROM channels WHERE did = ? AND num = 1 AND name = 'CAM 2'", mDvr.deviceId));
		// Two resolutions are offered here, and frame rate 7 and bit rate 256 are what the device
		// currently holds for the sub-stream.
		assertEquals("CIF", spinner(a, R.id.spinner_resolution).getSelectedItem());
		assertEquals(2, spinner(a, R.id.spinner_resolution).getCount());
		assertEquals(7, spinner(a, R.id.spinner_frame_rate).getSelectedItem());
		assertEquals("256", text(a, R.id.channel_bit_rate));

		set(a, R.id.channel_config_name, "Gate");
		select(a, R.id.spinner_resolution, "QCIF");
		set(a, R.id.channel_bit_rate, "64");
		save(a);
		assertEquals(a.getString(R.string.channel_config_success), message());
		synchronized (mDvr.dvr.state) {
			assertEquals("Gate", mDvr.dvr.state.channelNames[0]);
			assertEquals("CAM 2", mDvr.dvr.state.channelNames[1]);
		}
		// QCIF is saved as width 176 and the typed bit rate as 64. GOP goes out as 14 although no
		// field on the screen sets it.
		JSONObject video = extra(0).getJSONObject("Video");
		assertEquals(176, video.getInt("Width"));
		assertEquals(64, video.getInt("BitRate"));
		assertEquals(14, video.getInt("GOP"));

		// Reopening against the same device shows the saved values, which shows they were read
		// back from it.
		a = open(true);
		assertEquals("Gate", text(a, R.id.channel_config_name));
		assertEquals("QCIF", spinner(a, R.id.spinner_resolution).getSelectedItem());
		assertEquals("64", text(a, R.id.channel_bit_rate));
	}

	@Test
	public void jsonDeviceLoadsAndSavesThePickedChannel() throws Exception {
		ChannelConfigActivity a = open(true);
		assertEquals(4, spinner(a, R.id.spinner_channel).getCount());
		synchronized (mDvr.dvr.state) {
			// Channel 3's settings are placed on the device only after the screen opened, so
			// picking channel 3 has to fetch them at that point.
			mDvr.dvr.state.newConfigs.put("Encode/2", "{\"Encode\":{\"MainFormat\":[{\"Video\":{\"FPS\":25,\"Width\":704,\"Height\":576}}],"
					+ "\"ExtraFormat\":[{\"AudioEn\":1,\"VideoEn\":1,\"Video\":{\"Width\":176,\"Height\":144,"
					+ "\"BitRateControl\":\"VBR\",\"BitRate\":48,\"FPS\":5,\"Quality\":6,\"GOP\":255}}]}}");
		}
		select(a, R.id.spinner_channel, a.getString(R.string.channel_id) + " 03");
		assertEquals("CAM 3", text(a, R.id.channel_config_name));
		assertEquals("QCIF", spinner(a, R.id.spinner_resolution).getSelectedItem());
		assertEquals("48", text(a, R.id.channel_bit_rate));
		// VBR shows as bit rate type position 1, and Quality 6 shows as quality position 5, one
		// below the device value.
		assertEquals(1, spinner(a, R.id.spinner_bit_rate_type).getSelectedItemPosition());
		assertEquals(5, spinner(a, R.id.spinner_ime_quality).getSelectedItemPosition());
		assertTrue(((android.widget.CheckBox) a.findViewById(R.id.channel_audio)).isChecked());

		set(a, R.id.channel_config_name, "Back door");
		save(a);
		assertEquals(a.getString(R.string.channel_config_success), message());
		synchronized (mDvr.dvr.state) {
			assertEquals("Back door", mDvr.dvr.state.channelNames[2]);
			// Saving channel 3 sends only Encode/2, so no other channel's settings are written.
			assertFalse(mDvr.dvr.state.newConfigs.containsKey("Encode/0"));
		}
		// GOP 255 and AudioEn 1 came from the device and go back unchanged.
		assertEquals(255, extra(2).getJSONObject("Video").getInt("GOP"));
		assertEquals(1, extra(2).getInt("AudioEn"));
	}

	@Test
	public void binaryDeviceSavesThroughTheOptionBlock() throws Exception {
		ChannelConfigActivity a = open(false);
		assertEquals("CAM 1", text(a, R.id.channel_config_name));
		assertEquals("CIF", spinner(a, R.id.spinner_resolution).getSelectedItem());
		assertEquals("256", text(a, R.id.channel_bit_rate));

		set(a, R.id.channel_config_name, "Yard");
		select(a, R.id.spinner_resolution, "QCIF");
		set(a, R.id.channel_bit_rate, "64");
		save(a);
		assertEquals(a.getString(R.string.channel_config_success), message());
		DvrState s = mDvr.dvr.state;
		synchronized (s) {
			assertEquals("Yard", s.channelNames[0]);
			// The binary save writes its sub-stream options as one block under a key starting
			// "127/", and the loop keeps the last such key found.
			byte[] block = null;
			for (Map.Entry<String, byte[]> e : s.configs.entrySet()) {
				if (e.getKey().startsWith("127/")) {
					block = e.getValue();
				}
			}
			// Decodes four options starting at offset 0. Channel 1, set to QCIF, now has image
			// size 4 and bit rate 64, while channel 2 keeps image size 3.
			ClassEncodeOption[] o = NativeProtocolHelper.getAssiOption(block, 0, 4);
			assertEquals(4, o[0].ImageSize);
			assertEquals(64, o[0].usBitRate);
			assertEquals(3, o[1].ImageSize);
		}
		a = open(false);
		assertEquals("Yard", text(a, R.id.channel_config_name));
		assertEquals("QCIF", spinner(a, R.id.spinner_resolution).getSelectedItem());
	}

	@Test
	public void binaryDeviceOffersTheFrameRatesItsEncodeBudgetLeaves() throws Exception {
		open(false);
		// all four main streams at D1 25 fps, the other three sub-streams at CIF 7 fps, and room for CIF at 10 fps
		int d1 = 704 * 576, cif = 352 * 288;
		// The total is written into the first four bytes, low byte first, and byte 4 is set to 4.
		// Every "16/" block is replaced with it so the next open reads this budget.
		byte[] budget = new byte[8];
		// With D1 at 405504 pixels and CIF at 101376, this is 40550400 + 2128896 + 1013760 =
		// 43693056, which fits in an int.
		int power = 4 * 25 * d1 + 3 * 7 * cif + 10 * cif;
		for (int i = 0; i < 4; i++) {
			budget[i] = (byte) (power >> (8 * i));
		}
		budget[4] = 4;
		synchronized (mDvr.dvr.state) {
			for (String key : mDvr.dvr.state.configs.keySet()) {
				if (key.startsWith("16/")) {
					mDvr.dvr.state.configs.put(key, budget);
				}
			}
		}
		ChannelConfigActivity a = open(false);
		// What is left for this channel's sub-stream is 10 CIF frames, so ten frame rates are
		// offered. At QCIF, a quarter of the pixels, 40 frames would fit, and all 25 rates are
		// offered.
		assertEquals(10, spinner(a, R.id.spinner_frame_rate).getAdapter().getCount());
		assertEquals(7, spinner(a, R.id.spinner_frame_rate).getSelectedItem());
		select(a, R.id.spinner_resolution, "QCIF");
		assertEquals(25, spinner(a, R.id.spinner_frame_rate).getAdapter().getCount());
	}

	@Test
	public void badNameOrBitRateIsRefusedAndNothingIsSent() throws Exception {
		ChannelConfigActivity a = open(true);
		set(a, R.id.channel_config_name, " ");
		a.findViewById(R.id.title_right).performClick();
		assertEquals(a.getString(R.string.channel_config_name_null), String.valueOf(((EditText) a.findViewById(R.id.channel_config_name)).getError()));
		set(a, R.id.channel_config_name, "0123456789012345678901234567890123");
		a.findViewById(R.id.title_right).performClick();
		assertEquals(a.getString(R.string.channel_config_name_long), String.valueOf(((EditText) a.findViewById(R.id.channel_config_name)).getError()));
		set(a, R.id.channel_config_name, "Gate");
		set(a, R.id.channel_bit_rate, "");
		a.findViewById(R.id.title_right).performClick();
		assertEquals(a.getString(R.string.channel_bit_rate_not_null), String.valueOf(((EditText) a.findViewById(R.id.channel_bit_rate)).getError()));
		set(a, R.id.channel_bit_rate, "5000");
		a.findViewById(R.id.title_right).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(a.getString(R.string.channel_bit_rate_area) + " 56~320", message());
		synchronized (mDvr.dvr.state) {
			assertEquals("CAM 1", mDvr.dvr.state.channelNames[0]);
			assertTrue(mDvr.dvr.state.newConfigs.isEmpty());
		}
	}

	/**
	 * Opens without waiting for settings, because the screen is expected to fail, show resId in a
	 * dialog, and finish when its positive button is pressed.
	 */
	private void closesWith(int resId) throws Exception {
		ChannelConfigActivity a = Robolectric.buildActivity(ChannelConfigActivity.class, tapRow(manager(1), mDvr.deviceId)).setup().get();
		waitForMessage(resId);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
	}

	@Test
	public void loginOrReadFailureClosesTheScreenWithItsMessage() throws Exception {
		mDvr = new TestDvr("Cam", 4);
		synchronized (mDvr.dvr.state) {
			// An empty JSON encode config for channel 0 makes reading fail. Changing the admin
			// password afterwards makes login fail on the next open of the same device.
			mDvr.dvr.state.newConfigs.put("Encode/0", "{}");
		}
		closesWith(R.string.channel_config_getfailed);
		synchronized (mDvr.dvr.state) {
			mDvr.dvr.state.users.put("admin", "changed");
		}
		closesWith(R.string.login_PASSWORD_INVALID);
	}
}
