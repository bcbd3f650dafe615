package com.mm.android.avnetsdk.param;

/**
 * One audio format a device can talk in. Two formats are equal when all three values are.
 */
public class AV_Audio_Format {
	public int nEncodeType;
	public int nSamplesPerSecond;
	public int nBitsPerSample;

	public AV_Audio_Format(int nEncodeType, int nSamplesPerSecond, int nBitsPerSample) {
		this.nEncodeType = nEncodeType;
		this.nSamplesPerSecond = nSamplesPerSecond;
		this.nBitsPerSample = nBitsPerSample;
	}

	/**
	 * Equality needs all three fields to match. instanceof rejects null, so formats can be
	 * compared and searched in lists.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AV_Audio_Format)) {
			return false;
		}
		AV_Audio_Format f = (AV_Audio_Format) o;
		return nEncodeType == f.nEncodeType && nSamplesPerSecond == f.nSamplesPerSecond
				&& nBitsPerSample == f.nBitsPerSample;
	}

	/**
	 * This stays consistent with equals. For example, encode 1 at 8000 Hz and 16 bits hashes to
	 * (1*31+8000)*31+16 = 248977.
	 */
	@Override
	public int hashCode() {
		return (nEncodeType * 31 + nSamplesPerSecond) * 31 + nBitsPerSample;
	}
}
