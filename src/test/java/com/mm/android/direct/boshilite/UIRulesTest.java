/*
 * Checks three UI rules directly, without starting any activity: the name filter that refuses
 * separator characters, the device filter by channel count, and the mapping from error codes to
 * string resources.
 */
package com.mm.android.direct.boshilite;

import static org.junit.Assert.*;

import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_Login_ErrorCode;
import com.mm.android.avnetsdk.protocolstack.Afk_dvrdevice_info;

import org.junit.Test;

/** The UI's input filter, device filter and error messages. */
public class UIRulesTest {

	@Test
	public void namesWithStoredSeparatorsAreRefused() {
		String[] bad = {"a:b", "Gate::1", "a,b", "A&B", "x>y"};
		for (String s : bad) {
			assertFalse(s, UIUtility.stringFilter(s));
		}
		// The empty string and non-ASCII letters pass; only the separator characters are refused.
		String[] good = {"Front door 1", "Tür-2_(alt)", "大门", ""};
		for (String s : good) {
			assertTrue(s, UIUtility.stringFilter(s));
		}
	}

	@Test
	public void deviceFilterRefusesUnusableChannelCounts() {
		CDevice device = new CDevice();
		// A device with no info set is refused.
		assertTrue(UIUtility.filtrateDevice(device));
		int[] counts = {0, 1, 4, 128, 129, -1};
		// Worked cases: 0, 129 and -1 are refused, while 1, 4 and 128 are accepted, so the usable
		// range is 1 to 128.
		boolean[] refused = {true, false, false, false, true, true};
		for (int i = 0; i < counts.length; i++) {
			Afk_dvrdevice_info info = new Afk_dvrdevice_info();
			info.channelcount = counts[i];
			// The same device is reused; each call replaces its info.
			device.updateDeviceInfo(info, "127.0.0.1", 37777, "admin", "admin");
			assertEquals("channels " + counts[i], refused[i], UIUtility.filtrateDevice(device));
		}
	}

	@Test
	public void everyErrorCodeHasAMessage() {
		MsgHelper msg = MsgHelper.instance();
		// Every code from -20 to 20, Integer.MIN_VALUE and a null login code must map to a
		// non-zero resource.
		for (int code = -20; code <= 20; code++) {
			assertNotEquals("code " + code, 0, msg.getMsg(code));
		}
		assertNotEquals(0, msg.getMsg(Integer.MIN_VALUE));
		for (AV_Login_ErrorCode code : AV_Login_ErrorCode.values()) {
			assertNotEquals(code.name(), 0, msg.getMsg(code));
		}
		assertNotEquals(0, msg.getMsg((AV_Login_ErrorCode) null));
		assertEquals(R.string.noRecord, msg.getMsg(4));
		assertEquals(R.string.playback_failed, msg.getMsg(-7));
		assertEquals(R.string.no_operate, msg.getMsg(8));
	}
}
