/*
 * Checks the A-law and µ-law encoders against fixed output bytes for seven 16-bit samples,
 * including zero and both extremes. The input starts with two filler bytes and the output is
 * written from index 8, so the encoders must honour both offsets and return one byte per sample.
 */
package com.mm.android.audiorecord;

import static org.junit.Assert.*;

import org.junit.Test;

public class G711EncodeTest {
	private static final short[] PCM = {0, 16, 1000, -1000, 4000, 32767, -32768};

	/** The samples as 16-bit little-endian after two bytes of something else. */
	private static byte[] input() {
		byte[] in = new byte[2 + 2 * PCM.length];
		in[0] = 0x7f;
		in[1] = 0x7f;
		for (int i = 0; i < PCM.length; i++) {
			in[2 + 2 * i] = (byte) PCM[i];
			in[3 + 2 * i] = (byte) (PCM[i] >> 8);
		}
		return in;
	}

	private static void assertEncodes(AudioEncode encoder, int... expected) {
		byte[] out = new byte[8 + PCM.length];
		assertEquals(PCM.length, encoder.encode(input(), 2, 2 * PCM.length, out, 8));
		for (int i = 0; i < expected.length; i++) {
			assertEquals("sample " + PCM[i], expected[i], out[8 + i] & 0xff);
		}
		// The byte just before the output offset must still be 0, so nothing is written ahead of
		// the offset.
		assertEquals(0, out[7]);
	}

	@Test
	public void knownSamples() {
		assertEncodes(new G711AEncode(), 0xd5, 0xd4, 0xfa, 0x7a, 0x9a, 0xaa, 0x2a);
		assertEncodes(new G711UEncode(), 0xff, 0xfd, 0xce, 0x4e, 0xaf, 0x80, 0x00);
	}
}
