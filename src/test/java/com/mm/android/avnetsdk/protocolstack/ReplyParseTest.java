/*
 * Feeds hand-built reply packets to three response parsers. The helper writes a little-endian
 * length at [4..7], single bytes at [8] and [16], and the body from offset 32.
 * ChannelNameGetResponse reports [8] as m_nProVer, and a 1 at [16] makes SI_DeviceFunListResponse
 * fail. The tests vary these bytes and the length field to reach each layout and failure.
 */
package com.mm.android.avnetsdk.protocolstack;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class ReplyParseTest {

	private static byte[] packet(int b8, int b16, byte[] body, int lenField) {
		byte[] p = new byte[32 + body.length];
		// The length field is set apart from the real body length, so a test can make the two
		// disagree.
		ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN).putInt(4, lenField);
		p[8] = (byte) b8;
		p[16] = (byte) b16;
		System.arraycopy(body, 0, p, 32, body.length);
		return p;
	}

	@Test
	public void channelNamesInFixedSlotsAndJoined() throws Exception {
		// Sixteen zero-filled 32-byte slots, with names in slots 0 and 1.
		byte[] slots = new byte[16 * 32];
		System.arraycopy("Gate".getBytes("utf-8"), 0, slots, 0, 4);
		System.arraycopy("Yard".getBytes("utf-8"), 0, slots, 32, 4);
		ChannelNameGetResponse old = new ChannelNameGetResponse();
		assertTrue(old.Deserialize(packet(0, 0, slots, slots.length)));
		assertEquals(0, old.m_nProVer);
		assertEquals(16, old.m_strChnNames.length);
		// Slots carry padding after the name, so the name is compared after that padding is
		// stripped.
		assertEquals("Yard", old.m_strChnNames[1].trim().replace("\0", ""));
		// A 100-byte body cannot hold the sixteen 32-byte slots, and it is rejected.
		assertFalse(new ChannelNameGetResponse().Deserialize(packet(0, 0, new byte[100], 100)));

		byte[] joined = "Gate&&Yard&&Hall".getBytes("utf-8");
		ChannelNameGetResponse rsp = new ChannelNameGetResponse();
		// With [8] = 1, the body is split on "&&" into as many names as it holds.
		assertTrue(rsp.Deserialize(packet(1, 0, joined, joined.length)));
		assertEquals(1, rsp.m_nProVer);
		assertArrayEquals(new String[] {"Gate", "Yard", "Hall"}, rsp.m_strChnNames);
		// A length field of 0 with a non-empty body makes the joined layout fail.
		assertFalse(new ChannelNameGetResponse().Deserialize(packet(1, 0, joined, 0)));
	}

	@Test
	public void functionListEntriesNeedAValue() throws Exception {
		// Entries are joined by "&&", and keys come back upper-cased. "Snap:" with an empty value
		// maps to 0, and Unknown is absent from the map.
		byte[] body = "ftp:1:1&&SMTP:1&&Snap:&&ntp:1:1&&Unknown:1:1&&Json".getBytes("utf-8");
		SI_DeviceFunListResponse rsp = new SI_DeviceFunListResponse();
		rsp.Deserialize(packet(0, 0, body, body.length));
		assertTrue(rsp.m_success);
		assertTrue(rsp.m_bHighVersion);
		assertEquals(Integer.valueOf(1), rsp.mFunMap.get("FTP"));
		assertEquals(Integer.valueOf(1), rsp.mFunMap.get("SMTP"));
		assertEquals(Integer.valueOf(0), rsp.mFunMap.get("SNAP"));
		assertEquals(Integer.valueOf(1), rsp.mFunMap.get("NTP"));
		assertFalse(rsp.mFunMap.containsKey("UNKNOWN"));

		SI_DeviceFunListResponse failed = new SI_DeviceFunListResponse();
		// [16] = 1 marks the reply as failed, even though the body is the same.
		failed.Deserialize(packet(0, 1, body, body.length));
		assertFalse(failed.m_success);
	}

	@Test
	public void sessionReplyFields() throws Exception {
		// Of the five lines, the one with no colon is dropped, so the map holds four entries,
		// TransactionID among them.
		byte[] body = "TransactionID:3\r\nFaultCode:OK\r\nPort:37778\r\nConnectionID:5\r\nbad\r\n".getBytes("ISO-8859-1");
		SessionResponse rsp = new SessionResponse();
		rsp.Deserialize(packet(0, 0, body, body.length));
		assertEquals("OK", rsp.mMap.get("FaultCode"));
		assertEquals("37778", rsp.mMap.get("Port"));
		assertEquals("5", rsp.mMap.get("ConnectionID"));
		assertEquals(4, rsp.mMap.size());
	}
}
