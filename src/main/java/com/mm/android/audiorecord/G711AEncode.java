/*
 * Encodes 16-bit little-endian PCM into G.711 A-law, one output byte per two input bytes; an odd
 * trailing byte is skipped and the sample count is returned.
 */
package com.mm.android.audiorecord;

/**
 * G.711 A-law, one byte per sample.
 */
public class G711AEncode implements AudioEncode {
	
	private static final int[] SEG_END = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};
	
	@Override
	public int encode(byte[] in, int nInOffset, int nInLength, byte[] out, int nOutOffset) {
		int nSamples = nInLength / 2;
		for (int i = 0; i < nSamples; i++) {
			// The low byte is masked while the high byte keeps its sign, so the short cast gives a
			// signed sample.
			int nPcm = (short) ((in[nInOffset + 2 * i] & 0xff) | (in[nInOffset + 2 * i + 1] << 8));
			out[nOutOffset + i] = linearToALaw(nPcm);
		}
		return nSamples;
	}
	
	private static byte linearToALaw(int nPcm) {
		int nMask = 0xD5;
		nPcm >>= 3;
		if (nPcm < 0) {
			nMask = 0x55;
			nPcm = -nPcm - 1;
		}
		int nSeg = 0;
		while (nSeg < 8 && nPcm > SEG_END[nSeg]) {
			nSeg++;
		}
		// Magnitudes past the last segment end saturate to the top code.
		if (nSeg >= 8) {
			return (byte) (0x7F ^ nMask);
		}
		int nVal = nSeg << 4;
		nVal |= (nPcm >> (nSeg < 2 ? 1 : nSeg)) & 0x0F;
		return (byte) (nVal ^ nMask);
	}
}
