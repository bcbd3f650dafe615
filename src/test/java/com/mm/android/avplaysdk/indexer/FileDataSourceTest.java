/*
 * Writes a small recording of framed packets to a temporary file, lets FileDataSource index it,
 * and checks the reported key-frame count, start and end times, and a seek. A second test feeds
 * entries straight to PlayFileIndex to pin which ones it counts and which entry a seek picks. Each
 * frame carries its own second and millisecond stamp, and the file's times come from those stamps.
 */
package com.mm.android.avplaysdk.indexer;

import static org.junit.Assert.*;

import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.IPlayHandle;
import com.mm.android.avplaysdk.IPlayListener;
import com.mm.android.avplaysdk.PlayEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The key-frame index of a local recording (plain media format, see the notes) and seeking in it. */
public class FileDataSourceTest {
	/**
	 * Epoch seconds of the first frame; each frame's time is T0 plus its second number.
	 */
	private static final int T0 = 1404210600;

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/** One frame: magic, kind, channel, codec, rate, seconds, ms, width, height, reserved, length, payload. */
	private static void frame(ByteArrayOutputStream out, int nKind, int nSecond, int nMs, int nPayload) {
		// The 24-byte header holds the magic at 0..3, kind at 4, byte 7 (1 for kind 3, else 5),
		// seconds at 8..11, ms at 12..13 and payload length at 20..23, all little-endian.
		byte[] f = new byte[24 + nPayload];
		f[0] = 'P';
		f[1] = 'M';
		f[2] = 'F';
		f[3] = '1';
		f[4] = (byte) nKind;
		f[7] = (byte) (nKind == 3 ? 1 : 5);
		for (int i = 0; i < 4; i++) {
			f[8 + i] = (byte) (nSecond >> (8 * i));
			f[20 + i] = (byte) (nPayload >> (8 * i));
		}
		f[12] = (byte) nMs;
		f[13] = (byte) (nMs >> 8);
		out.write(f, 0, f.length);
	}

	private static IndexInfo info(int nTime, long nPos) {
		IndexInfo info = new IndexInfo();
		info.nDateTime = nTime;
		info.nFilePos = nPos;
		return info;
	}

	@Test
	public void indexListsKeyFramesOfTheWholeFile() throws Exception {
		// seconds 0..3 open with a key frame of 3000 bytes (so frames cross the 4096-byte reads);
		// second 4 has none; audio in between
		ByteArrayOutputStream dav = new ByteArrayOutputStream();
		for (int s = 0; s < 5; s++) {
			for (int n = 0; n < 5; n++) {
				// Each second has five video frames. For seconds 0 to 3 the first is kind 1 with
				// 3000 bytes; the rest are kind 2 with 700 bytes. Every video frame is followed by
				// a 320-byte kind 3 frame.
				frame(dav, s < 4 && n == 0 ? 1 : 2, T0 + s, n * 200, n == 0 ? 3000 : 700);
				frame(dav, 3, T0 + s, n * 200, 320);
			}
		}
		File file = mTmp.newFile("20140701103000.dav");
		FileOutputStream out = new FileOutputStream(file);
		out.write(dav.toByteArray());
		out.close();

		final List<PlayEvent> events = new ArrayList<PlayEvent>();
		FileDataSource source = new FileDataSource(file.getPath());
		source.setPlayListener(new IPlayListener() {
			public int onPlayPosition(IPlayHandle h, int nTotalSize, int nPlayTime, int nCurPos) {
				return 0;
			}

			public int onLostFrame(IPlayHandle h) {
				return 0;
			}

			public int onNotSupportStream(IPlayHandle h) {
				return 0;
			}

			public int onPlayStatus(PlayEvent playEvent) {
				synchronized (events) {
					events.add(playEvent);
				}
				return 0;
			}

			public int onSolutionChanged(IPlayHandle h, int nWidth, int nHeight) {
				return 0;
			}
		});
		// start returns at once; the index is reported later by a single onPlayStatus event, which
		// is awaited here for up to about 2 seconds.
		assertTrue(source.start());
		for (int i = 0; i < 200 && events.isEmpty(); i++) {
			Thread.sleep(10);
		}
		assertEquals(1, events.size());
		// Four seconds open with a kind-1 frame, giving four key frames; second 4 still sets the
		// end time.
		assertEquals(4, events.get(0).IFrameListSize);
		assertEquals(T0, source.getStartTime());
		assertEquals(T0 + 4, source.getEndTime());
		assertTrue(source.setPlayPos(T0 + 2));
		assertTrue(source.stop());
		source.destroy();

		// For a file that does not exist, start fails and leaves -7 as the last error.
		assertFalse(new FileDataSource(new File(mTmp.getRoot(), "none.dav").getPath()).start());
		assertEquals(-7, AVPlaySDK.getLastError());
	}

	@Test
	public void seekStartsAtTheKeyFrameAtOrBeforeTheTime() {
		PlayFileIndex index = new PlayFileIndex("x.dav");
		index.onAddOneIndex(info(T0, 0));
		index.onAddOneIndex(info(T0 + 1, 100));
		index.onAddOneIndex(info(T0 + 2, 200));
		// Entries with file position -1 are not counted, but they still move the end time to their
		// second.
		index.onAddOneIndex(info(T0 + 3, -1));
		index.onAddOneIndex(info(T0 + 4, -1));
		assertEquals(3, index.getIndexCount());
		assertEquals(T0 + 4, index.getEndTime());

		// Pairs of seek time and expected file position. A time before the first entry gives the
		// first entry, an exact time gives its own entry, and any later time gives the last
		// counted entry at or before it: T0 + 3 and T0 + 9 both give 200.
		int[][] seeks = {{T0 - 5, 0}, {T0 + 1, 100}, {T0, 0}, {T0 + 3, 200}, {T0 + 2, 200}, {T0 + 9, 200}};
		for (int[] seek : seeks) {
			assertTrue(index.setPlayPos(seek[0]));
			assertEquals("seek to +" + (seek[0] - T0), seek[1], index.getOneIndex().nFilePos);
		}
		index.destroy();
	}
}
