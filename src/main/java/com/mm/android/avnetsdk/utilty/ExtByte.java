/*
 * Static helpers used by the Serialize and Deserialize methods; the writers truncate to the field
 * width, and the readers assemble bytes lowest first.
 */
package com.mm.android.avnetsdk.utilty;

/**
 * Writes and reads multi-byte values in a packet buffer, little-endian.
 */
public class ExtByte {

	public static void DWORD(byte[] b, int off, int v) {
		// For example, 0x12345678 is stored as 78 56 34 12.
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
		b[off + 2] = (byte) (v >> 16);
		b[off + 3] = (byte) (v >> 24);
	}

	public static void SHORT(byte[] b, int off, int v) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
	}

	public static int getDWORD(byte[] b, int off) {
		// The result is signed, so bytes ff ff ff ff read as -1.
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
	}

	/** Unsigned, 0..65535. */
	public static int getSHORT(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8;
	}
}
