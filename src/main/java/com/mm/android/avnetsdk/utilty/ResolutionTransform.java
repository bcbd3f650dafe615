package com.mm.android.avnetsdk.utilty;

/**
 * Image size index (the order of the resolution names in ChannelConfigActivity) to width and height,
 * for PAL (videoStd 0) and NTSC (videoStd 1), and back.
 */
public class ResolutionTransform {
	// {width, PAL height, NTSC height} per index: D1, HD1, BCIF, CIF, QCIF, VGA, QVGA, SVCD, QQVGA,
	// SVGA, XVGA, WXGA, SXGA, WSXGA, UXGA, WUXGA, LFT, 720, 1080, 1_3M, 2M, 5M, 3M, 5_0M, 1_2M,
	// 1408_1024, 8M, 2560_1920, 960H, 960_720.
	private static final int[][] SIZES = {
		{704, 576, 480}, {352, 576, 480}, {704, 288, 240}, {352, 288, 240}, {176, 144, 120},
		{640, 480, 480}, {320, 240, 240}, {480, 480, 480}, {160, 128, 128}, {800, 600, 600},
		{1024, 768, 768}, {1280, 800, 800}, {1280, 1024, 1024}, {1600, 1024, 1024}, {1600, 1200, 1200},
		{1920, 1200, 1200}, {240, 192, 192}, {1280, 720, 720}, {1920, 1080, 1080}, {1280, 960, 960},
		{1872, 1408, 1408}, {3744, 1408, 1408}, {2048, 1536, 1536}, {2432, 2050, 2050}, {1216, 1024, 1024},
		{1408, 1024, 1024}, {3296, 2472, 2472}, {2560, 1920, 1920}, {960, 576, 480}, {960, 720, 720},
	};
	private static final int CIF = 3;

	/** {width, height}; an unknown index gives CIF. */
	public static int[] GetWidthHeight(int nImageSize, int nVideoStd) {
		// Any index outside the table, negative ones included, falls back to CIF: index 3, 352 x
		// 288 in PAL.
		int[] s = SIZES[nImageSize >= 0 && nImageSize < SIZES.length ? nImageSize : CIF];
		// Any videoStd other than 1 is treated as PAL.
		return new int[] {s[0], nVideoStd == 1 ? s[2] : s[1]};
	}

	/** Pixels per frame of the size, the weight the encode power is shared by. */
	public static int GetFenbianLv(int nImageSize, int nVideoStd) {
		int[] wh = GetWidthHeight(nImageSize, nVideoStd);
		// For example, D1 in PAL is 704 * 576 = 405504 pixels.
		return wh[0] * wh[1];
	}

	/** The index of width x height in either standard; otherwise the index nearest in pixels. */
	public static int getImageSize(int nWidth, int nHeight) {
		int nBest = 0;
		long lBest = Long.MAX_VALUE;
		for (int i = 0; i < SIZES.length; i++) {
			// The first exact match wins at once. The width must match and the height may be the
			// PAL or the NTSC one.
			if (SIZES[i][0] == nWidth && (SIZES[i][1] == nHeight || SIZES[i][2] == nHeight)) {
				return i;
			}
			// Distance is measured against the PAL area. It uses long so large sizes cannot
			// overflow, and on a tie the lower index is kept.
			long d = Math.abs((long) SIZES[i][0] * SIZES[i][1] - (long) nWidth * nHeight);
			if (d < lBest) {
				lBest = d;
				nBest = i;
			}
		}
		return nBest;
	}
}
