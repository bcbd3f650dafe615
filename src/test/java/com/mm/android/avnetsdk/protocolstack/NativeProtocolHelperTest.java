/*
 * Tests the native protocol helpers on hand-built byte buffers. It covers record-search replies in
 * a 20-byte and a 32-byte entry layout, stream capability masks, device attribute parsing, and the
 * AV_Time second conversions and comparisons. The time test changes the default zone, and the
 * @After method restores the zone saved when the instance was made, so it never leaks into other
 * tests.
 */
package com.mm.android.avnetsdk.protocolstack;

import static org.junit.Assert.*;

import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassDevATTR;
import com.mm.android.avnetsdk.utilty.ExtByte;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

public class NativeProtocolHelperTest {
	/**
	 * Captured per test instance; JUnit creates a new instance for each test method.
	 */
	private final TimeZone mZone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(mZone);
	}

	private static void assertTime(String expected, AV_Time t) {
		assertEquals(expected, t.toString());
	}

	@Test
	public void recordListsInBothLayouts() {
		// DIRINFO2: DHTIME start and end, size, cluster, drive, hint, type
		byte[] old = new byte[32 + 2 * 20];
		// Entries are 20 bytes from offset 32: start time at +0, end at +4, size at +8 and type at
		// +18. The second entry starts one minute earlier, with size 1001 and type 2.
		for (int i = 0; i < 2; i++) {
			byte[] t = new byte[4];
			NativeProtocolHelper.getDHTIMEBuffer(t, 2014, 12, 31, 23, 59 - i, 58);
			System.arraycopy(t, 0, old, 32 + 20 * i, 4);
			NativeProtocolHelper.getDHTIMEBuffer(t, 2063, 2, 28, 1, 2, 3);
			System.arraycopy(t, 0, old, 32 + 20 * i + 4, 4);
			ExtByte.DWORD(old, 32 + 20 * i + 8, 1000 + i);
			old[32 + 20 * i + 18] = (byte) (i + 1);
		}
		SearchRecordResponse rsp = new SearchRecordResponse();
		// Byte [16] carries no marker, so the 40 body bytes must parse as two 20-byte entries.
		assertTrue(rsp.Deserialize(old));
		assertEquals(2, rsp.m_searchResult.length);
		assertTime("20141231235958", rsp.m_searchResult[0].stStartTime);
		assertTime("20141231235858", rsp.m_searchResult[1].stStartTime);
		assertTime("20630228010203", rsp.m_searchResult[1].stEndTime);
		assertEquals(1001, rsp.m_searchResult[1].nFileSize);
		assertEquals(2, rsp.m_searchResult[1].nRecordType);

		// DIRINFO3 (marked by [16] = 0x0F): SHORT year, month, day, hour, minute, second, pad
		byte[] wide = new byte[32 + 32];
		// With the marker set, the 32-byte body parses as a single record.
		wide[16] = 0x0F;
		ExtByte.SHORT(wide, 32, 2015);
		wide[34] = 6;
		wide[35] = 30;
		wide[36] = 23;
		wide[37] = 59;
		wide[38] = 59;
		// The end time starts at offset 40; its hour, minute and second bytes stay 0, so it reads
		// as 000000 on the next day.
		ExtByte.SHORT(wide, 40, 2015);
		wide[42] = 7;
		wide[43] = 1;
		// Size sits at +16 and record type at +26 of the entry.
		ExtByte.DWORD(wide, 48, 77);
		wide[58] = 4;
		rsp = new SearchRecordResponse();
		assertTrue(rsp.Deserialize(wide));
		assertEquals(1, rsp.m_searchResult.length);
		assertTime("20150630235959", rsp.m_searchResult[0].stStartTime);
		assertTime("20150701000000", rsp.m_searchResult[0].stEndTime);
		assertEquals(77, rsp.m_searchResult[0].nFileSize);
		assertEquals(4, rsp.m_searchResult[0].nRecordType);
	}

	@Test
	public void streamMaskAndDeviceAttributes() {
		byte[] caps = new byte[12];
		// With 3 in the first DWORD, bit 1 of the result is set, and with 1 it is clear; the
		// second DWORD lands in masks[0].
		ExtByte.DWORD(caps, 0, 3);
		ExtByte.DWORD(caps, 4, 0x18);
		int[] masks = new int[64];
		assertEquals(2, NativeProtocolHelper.getExtStream(caps, masks) & 2);
		assertEquals(0x18, masks[0]);
		ExtByte.DWORD(caps, 0, 1);
		assertEquals(0, NativeProtocolHelper.getExtStream(caps, masks) & 2);

		byte[] attr = new byte[16];
		// The 16 bytes hold DWORDs at 0, 4 and 8, then a SHORT year at 12; the DWORD at 0 is not
		// checked.
		ExtByte.DWORD(attr, 0, 8);
		ExtByte.DWORD(attr, 4, 16);
		ExtByte.DWORD(attr, 8, 3);
		ExtByte.SHORT(attr, 12, 2014);
		ClassDevATTR a = NativeProtocolHelper.getClassDevATTR(attr, 0);
		assertEquals(16, a.iAlarmInCaps);
		assertEquals(3, a.iAlarmOutCaps);
		assertEquals(2014, a.year);
		// A buffer one byte short of 16 yields null instead of a partial object.
		assertNull(NativeProtocolHelper.getClassDevATTR(new byte[15], 0));
	}

	@Test
	public void timeHelpersCountLocalWallClockSeconds() {
		// Berlin is at UTC+2 in summer, so a local 12:30:15 is 10:30:15 UTC, which is 1404210615
		// epoch seconds. The reverse conversion must give back the same local fields.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		AV_Time summer = new AV_Time(2014, 7, 1, 12, 30, 15, 0);
		assertEquals(1404210615L, ProtocolDefine.getSeconds(summer));
		assertTime("20140701123015", ProtocolDefine.getAV_Time(1404210615L));
		AV_Time feb = new AV_Time(2014, 2, 28, 23, 59, 50, 0);
		AV_Time mar = new AV_Time(2014, 3, 1, 0, 0, 10, 0);
		// 2014 is not a leap year, so 23:59:50 on 28 February to 00:00:10 on 1 March is 20
		// seconds. getDifSeconds returns its first argument minus its second.
		assertEquals(20, ProtocolDefine.getSeconds(mar) - ProtocolDefine.getSeconds(feb));
		assertEquals(20, ProtocolDefine.getDifSeconds(mar, feb));
		assertEquals(-20, ProtocolDefine.getDifSeconds(feb, mar));

		// timeCmp returns 1, -1 or 0. timeMax and timeMin return one of their arguments itself, as
		// assertSame shows.
		assertEquals(1, ProtocolDefine.timeCmp(mar, feb));
		assertEquals(-1, ProtocolDefine.timeCmp(new AV_Time(2014, 3, 1, 0, 0, 9, 0), mar));
		assertEquals(0, ProtocolDefine.timeCmp(new AV_Time(2014, 3, 1, 0, 0, 10, 0), mar));
		assertSame(mar, ProtocolDefine.timeMax(feb, mar));
		assertSame(feb, ProtocolDefine.timeMin(mar, feb));
	}
}
