/*
 * Encodes 16-bit little-endian PCM into G.711 u-law, one byte per sample, clipping magnitudes to
 * 32635 before the bias is added.
 */
package com.mm.android.audiorecord;

/**
 * G.711 u-law, one byte per sample.
 */
public class G711UEncode implements AudioEncode {
	
	private static final int BIAS = 0x84;
	private static final int CLIP = 32635;
	
	@Override
	public int encode(byte[] in, int nInOffset, int nInLength, byte[] out, int nOutOffset) {
		int nSamples = nInLength / 2;
		for (int i = 0; i < nSamples; i++) {
			int nPcm = (short) ((in[nInOffset + 2 * i] & 0xff) | (in[nInOffset + 2 * i + 1] << 8));
			out[nOutOffset + i] = linearToULaw(nPcm);
		}
		return nSamples;
	}
	
	private static byte linearToULaw(int nPcm) {
		int nSign = 0;
		if (nPcm < 0) {
			nSign = 0x80;
			nPcm = -nPcm;
		}
		if (nPcm > CLIP) {
			nPcm = CLIP;
		}
		nPcm += BIAS;
		int nExp = 7;
		// The exponent is the highest set bit among bits 14..8; example: silence 0 plus bias 0x84
		// sets none of them, giving exponent 0, mantissa 0 and, after inversion, 0xFF.
		while (nExp > 0 && (nPcm & (0x4000 >> (7 - nExp))) == 0) {
			nExp--;
		}
		int nMantissa = (nPcm >> (nExp + 3)) & 0x0F;
		return (byte) ~(nSign | (nExp << 4) | nMantissa);
	}
}
