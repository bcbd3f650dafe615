/*
 * Tests the talk audio capture of AVPlaySDK with a Robolectric microphone that yields an
 * alternating square wave of 1000 and -1000. firstPacket opens capture for one rate and coding,
 * keeps the first packet the listener gets and closes capture again; each test case then checks
 * the packet head and its first coded bytes.
 */
package com.mm.android.audiorecord;

import static org.junit.Assert.*;

import com.mm.android.avplaysdk.AVPlaySDK;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/** The talk audio packets: 8-byte head (00 00 01 f0, coding, rate, length LE) and the coded samples. */
@RunWith(RobolectricTestRunner.class)
public class VoiceIntercomTest {

	@After
	public void tearDown() {
		// Closing again here makes sure no capture from a failed test is left running.
		AVPlaySDK.closeAudioRecord();
		ShadowAudioRecord.clearSource();
	}

	/** The microphone gives 1000, -1000, 1000 ... ; returns the first packet. */
	private static byte[] firstPacket(AVPlaySDK.SAMPLE_PERSEC rate, AVPlaySDK.AUDIO_ENC_TYPE type) throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int off, int size, boolean blocking) {
				// Fills the buffer with 16-bit little-endian samples that alternate 1000 and
				// -1000.
				for (int i = 0; i + 1 < size; i += 2) {
					short s = (short) ((i / 2) % 2 == 0 ? 1000 : -1000);
					data[off + i] = (byte) s;
					data[off + i + 1] = (byte) (s >> 8);
				}
				try {
					// A short pause per read keeps the capture thread from spinning.
					Thread.sleep(5);
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
		// A one-slot array lets the listener, which runs on the capture thread, hand back the
		// first packet; later packets are ignored.
		final byte[][] got = new byte[1][];
		assertTrue(AVPlaySDK.openAudioRecord(new IVoiceIntercomListener() {
			public void onVoiceData(byte[] voiceData, int nOffset, int nDataLength) {
				synchronized (got) {
					if (got[0] == null) {
						got[0] = Arrays.copyOfRange(voiceData, nOffset, nOffset + nDataLength);
					}
				}
			}
		}, rate, AVPlaySDK.BIT_PERSAMPLE.BIT_PERSAMPLE_16, AVPlaySDK.CHANNEL.CHANNEL_MONO, type));
		// Waits up to 2 seconds for the first packet.
		for (int i = 0; i < 200 && got[0] == null; i++) {
			Thread.sleep(10);
		}
		assertTrue(AVPlaySDK.closeAudioRecord());
		// A second close returns false, showing the first one ended capture.
		assertFalse(AVPlaySDK.closeAudioRecord());
		return got[0];
	}

	private static void assertHead(byte[] p, int nCoding, int nRate) {
		assertEquals(0x000001f0, ((p[0] & 0xff) << 24) | ((p[1] & 0xff) << 16) | ((p[2] & 0xff) << 8) | (p[3] & 0xff));
		assertEquals(nCoding, p[4] & 0xff);
		assertEquals(nRate, p[5] & 0xff);
		// The length field in bytes 6 and 7 is little-endian and counts only the payload after the
		// 8-byte head.
		assertEquals(p.length - 8, (p[6] & 0xff) | ((p[7] & 0xff) << 8));
		assertTrue(p.length > 8);
	}

	@Test
	public void packetsCarryCodingRateAndLength() throws Exception {
		byte[] a = firstPacket(AVPlaySDK.SAMPLE_PERSEC.SAMPLE_PERSEC_8000, AVPlaySDK.AUDIO_ENC_TYPE.AET_G711A);
		assertHead(a, 0x0e, 0x02);
		// The two bytes coded from the samples 1000 and -1000.
		assertEquals(0xfa, a[8] & 0xff);
		assertEquals(0x7a, a[9] & 0xff);

		byte[] u = firstPacket(AVPlaySDK.SAMPLE_PERSEC.SAMPLE_PERSEC_16000, AVPlaySDK.AUDIO_ENC_TYPE.AET_G711U);
		assertHead(u, 0x0a, 0x04);
		assertEquals(0xce, u[8] & 0xff);
		assertEquals(0x4e, u[9] & 0xff);

		byte[] pcm = firstPacket(AVPlaySDK.SAMPLE_PERSEC.SAMPLE_PERSEC_8000, AVPlaySDK.AUDIO_ENC_TYPE.AET_PCM16);
		assertHead(pcm, 0x0c, 0x02);
		// PCM16 keeps the samples as they were read, little-endian.
		assertEquals(1000, (short) ((pcm[8] & 0xff) | (pcm[9] << 8)));
		assertEquals(-1000, (short) ((pcm[10] & 0xff) | (pcm[11] << 8)));

		byte[] pcm8 = firstPacket(AVPlaySDK.SAMPLE_PERSEC.SAMPLE_PERSEC_8000, AVPlaySDK.AUDIO_ENC_TYPE.AET_PCM8);
		// Only the head is checked for PCM8.
		assertHead(pcm8, 0x07, 0x02);
	}
}
