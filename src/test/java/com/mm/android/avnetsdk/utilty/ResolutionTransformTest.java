/*
 * Pins ResolutionTransform's table from a resolution index and a video standard to width and
 * height. It also checks that getImageSize inverts the table for every index from 0 to 29 in both
 * standards, accepts one nonstandard height, and falls back for an index outside the table.
 */
package com.mm.android.avnetsdk.utilty;

import static org.junit.Assert.*;

import org.junit.Test;

public class ResolutionTransformTest {
	/**
	 * The standard is the second argument: 0 gives the 576 and 288 heights, 1 the 480 and 240
	 * ones.
	 */
	private static final int PAL = 0, NTSC = 1;

	private static void assertSize(int w, int h, int[] wh) {
		assertArrayEquals(new int[] {w, h}, wh);
	}

	@Test
	public void sizesInBothStandardsAndBackToTheirIndex() {
		// indexes as ChannelConfigActivity names them: D1, HD1, BCIF, CIF, QCIF, VGA ... 720, 1080 ... 960H
		assertSize(704, 576, ResolutionTransform.GetWidthHeight(0, PAL));
		assertSize(704, 480, ResolutionTransform.GetWidthHeight(0, NTSC));
		assertSize(352, 576, ResolutionTransform.GetWidthHeight(1, PAL));
		assertSize(704, 240, ResolutionTransform.GetWidthHeight(2, NTSC));
		assertSize(352, 288, ResolutionTransform.GetWidthHeight(3, PAL));
		assertSize(352, 240, ResolutionTransform.GetWidthHeight(3, NTSC));
		assertSize(176, 120, ResolutionTransform.GetWidthHeight(4, NTSC));
		assertSize(640, 480, ResolutionTransform.GetWidthHeight(5, PAL));
		assertSize(1280, 720, ResolutionTransform.GetWidthHeight(17, NTSC));
		assertSize(1920, 1080, ResolutionTransform.GetWidthHeight(18, PAL));
		assertSize(960, 480, ResolutionTransform.GetWidthHeight(28, NTSC));
		assertEquals(352 * 288, ResolutionTransform.GetFenbianLv(3, PAL));
		// GetFenbianLv is width times height: 352 * 288 = 101376 for index 3 with standard 0.
		assertEquals(704 * 480, ResolutionTransform.GetFenbianLv(0, NTSC));

		// what the screen saves as width x height must read back as the same index
		for (int i = 0; i < 30; i++) {
			for (int std = PAL; std <= NTSC; std++) {
				int[] wh = ResolutionTransform.GetWidthHeight(i, std);
				assertEquals("index " + i + " std " + std, i, ResolutionTransform.getImageSize(wh[0], wh[1]));
			}
		}
		// A height of 1088 is still read as index 18.
		assertEquals(18, ResolutionTransform.getImageSize(1920, 1088));
		// An index outside the table falls back to 352x288, the size of index 3 with standard 0.
		assertSize(352, 288, ResolutionTransform.GetWidthHeight(99, PAL));
	}
}
