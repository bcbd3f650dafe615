package com.mm.android.audiorecord;

/**
 * Callers size out; the G.711 encoders here write one byte for every two input bytes.
 */
public interface AudioEncode {
	/**
	 * encodes 16-bit little-endian PCM
	 * @return the number of bytes written to out
	 */
	public int encode(byte[] in, int nInOffset, int nInLength, byte[] out, int nOutOffset);
}
