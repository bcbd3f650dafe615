/*
 * Converts little-endian device structures to and from the classstruct objects. Most readers take
 * a reply buffer and an offset and build new objects from it. The two setters write one channel
 * back into a buffer that starts at channel 0's block, and they touch only the bytes the matching
 * reader reads. This lets a config block be read, edited and sent back. Every multi-byte value
 * goes through ExtByte.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.protocolstack.classstruct.COLOR_PARAM;
import com.mm.android.avnetsdk.protocolstack.classstruct.CONFIG_COLOR;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassDevATTR;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassDevDspCap;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassEncodeOption;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassPrevideoCapture;
import com.mm.android.avnetsdk.protocolstack.classstruct.DIRINFO2;
import com.mm.android.avnetsdk.utilty.ExtByte;

/**
 * Reads and writes the binary structures of the device replies and config blocks. All values are
 * little-endian.
 */
public class NativeProtocolHelper {
	private static final int DIRINFO2_SIZE = 20;
	private static final int DIRINFO3_SIZE = 32;
	private static final int DEVATTR_SIZE = 16;
	private static final int PRECAPTURE_SIZE = 8;
	private static final int ENCODE_OPTION_SIZE = 16;
	private static final int COLOR_PARAM_SIZE = 8;
	/**
	 * Each channel owns COLOR_PARAM_NUM blocks of COLOR_PARAM_SIZE bytes, which is 16 bytes per
	 * channel.
	 */
	private static final int COLOR_PARAM_NUM = 2;

	/** 5 = DIRINFO2 record, 6 = DIRINFO3 record. */
	public static int getStructSize(int nKind) {
		switch (nKind) {
		case 5:
			return DIRINFO2_SIZE;
		case 6:
			return DIRINFO3_SIZE;
		}
		// Any other kind gives 0.
		return 0;
	}

	/** Stream capability mask (0x2 = extra stream), then 64 extra-stream image size masks. */
	public static int getExtStream(byte[] buffer, int[] dwImageSizeMask) {
		// A buffer of fewer than 4 bytes returns 0 and leaves the masks untouched.
		if (buffer == null || buffer.length < 4) {
			return 0;
		}
		// Mask i is read from offset 4 + 4i only while that DWORD fits: a 12-byte buffer fills
		// masks 0 and 1, and the rest keep their values.
		for (int i = 0; i < dwImageSizeMask.length && 8 + i * 4 <= buffer.length; i++) {
			dwImageSizeMask[i] = ExtByte.getDWORD(buffer, 4 + i * 4);
		}
		return ExtByte.getDWORD(buffer, 0);
	}

	/** DHTIME: second 6 bits, minute 6, hour 5, day 5, month 4, year-2000 6, low bits first. */
	public static void getDHTIMEBuffer(byte[] buf, int nYear, int nMonth, int nDay, int nHour, int nMinute, int nSecond) {
		ExtByte.DWORD(buf, 0, toDHTIME(nYear, nMonth, nDay, nHour, nMinute, nSecond));
	}

	static int toDHTIME(int nYear, int nMonth, int nDay, int nHour, int nMinute, int nSecond) {
		// Each field is masked to its bit width, so values wrap instead of spilling into the next
		// field; only years 2000 through 2063 survive, and a time of 10:20:30 packs to 30 + 1280 +
		// 40960 = 42270.
		return (nSecond & 0x3f) | (nMinute & 0x3f) << 6 | (nHour & 0x1f) << 12 | (nDay & 0x1f) << 17
				| (nMonth & 0x0f) << 22 | ((nYear - 2000) & 0x3f) << 26;
	}

	static AV_Time getDHTIME(byte[] buf, int nOffset) {
		int v = ExtByte.getDWORD(buf, nOffset);
		// The unsigned shift keeps the 6-bit year positive when it reaches the sign bit; for
		// example, a stored 40 decodes as 2040.
		return new AV_Time((v >>> 26) + 2000, (v >> 22) & 0x0f, (v >> 17) & 0x1f, (v >> 12) & 0x1f,
				(v >> 6) & 0x3f, v & 0x3f, 0);
	}

	/** DIRINFO2: DHTIME start, DHTIME end, size KB, start cluster, drive, hint, record type, channel. */
	public static void getDirInfo(byte[] buf, int nOffset, int nLen, DIRINFO2[] dirInfo) {
		// The record count is dirInfo.length, and nLen is not read, so the caller must size the
		// array to the records present.
		for (int i = 0; i < dirInfo.length; i++) {
			int off = nOffset + i * DIRINFO2_SIZE;
			DIRINFO2 info = new DIRINFO2();
			info.stStartTime = getDHTIME(buf, off);
			info.stEndTime = getDHTIME(buf, off + 4);
			info.nFileSize = ExtByte.getDWORD(buf, off + 8);
			info.startCluster = ExtByte.getDWORD(buf, off + 12);
			// Drive, hint and record type are signed bytes widened to int, so 0xff reads as -1.
			info.driveNo = buf[off + 16];
			info.nHint = buf[off + 17];
			info.nRecordType = buf[off + 18];
			dirInfo[i] = info;
		}
	}

	/** DIRINFO3: start and end as SHORT year + month, day, hour, minute, second + pad, then as DIRINFO2. */
	public static void getDirInfo3(byte[] buf, int nOffset, int nLen, DIRINFO2[] dirInfo) {
		for (int i = 0; i < dirInfo.length; i++) {
			int off = nOffset + i * DIRINFO3_SIZE;
			DIRINFO2 info = new DIRINFO2();
			info.stStartTime = getTime(buf, off);
			info.stEndTime = getTime(buf, off + 8);
			info.nFileSize = ExtByte.getDWORD(buf, off + 16);
			info.startCluster = ExtByte.getDWORD(buf, off + 20);
			info.driveNo = buf[off + 24];
			info.nHint = buf[off + 25];
			info.nRecordType = buf[off + 26];
			dirInfo[i] = info;
		}
	}

	private static AV_Time getTime(byte[] buf, int off) {
		// The year is unsigned 0..65535; the other parts are signed bytes.
		return new AV_Time(ExtByte.getSHORT(buf, off), buf[off + 2], buf[off + 3], buf[off + 4],
				buf[off + 5], buf[off + 6], 0);
	}

	/** Video-in, alarm-in and alarm-out counts (DWORDs), build year (SHORT), month, day. */
	public static ClassDevATTR getClassDevATTR(byte[] buf, int nOffset) {
		// All 16 bytes from nOffset must be present, else the method returns null.
		if (buf == null || buf.length < nOffset + DEVATTR_SIZE) {
			return null;
		}
		ClassDevATTR attr = new ClassDevATTR();
		// The DWORD at nOffset, the video-in count, is not read into the result.
		attr.iAlarmInCaps = ExtByte.getDWORD(buf, nOffset + 4);
		attr.iAlarmOutCaps = ExtByte.getDWORD(buf, nOffset + 8);
		attr.year = ExtByte.getSHORT(buf, nOffset + 12);
		attr.month = buf[nOffset + 14];
		attr.day = buf[nOffset + 15];
		return attr;
	}

	/** Records of image size index and its maximum frame rate (DWORDs). */
	public static ClassPrevideoCapture[] getPreCapture(byte[] buf, int nLen) {
		// Records start at index 0 of buf, not at an offset; a partial last record is dropped, so
		// 20 bytes give 2 records.
		ClassPrevideoCapture[] caps = new ClassPrevideoCapture[nLen / PRECAPTURE_SIZE];
		for (int i = 0; i < caps.length; i++) {
			caps[i] = new ClassPrevideoCapture();
			caps[i].iCifCaps = ExtByte.getDWORD(buf, i * PRECAPTURE_SIZE);
			caps[i].iFrameCaps = ExtByte.getDWORD(buf, i * PRECAPTURE_SIZE + 4);
		}
		return caps;
	}

	/** Encode power (DWORD), channels (SHORT), channels set in step (SHORT). */
	public static ClassDevDspCap getDevDspCap(byte[] buf, int nOffset) {
		ClassDevDspCap cap = new ClassDevDspCap();
		// An object is always returned; with fewer than 8 bytes from nOffset, its fields stay 0.
		if (buf != null && buf.length >= nOffset + 8) {
			cap.MaxEncodePower = ExtByte.getDWORD(buf, nOffset);
			cap.MaxSupportChannel = ExtByte.getSHORT(buf, nOffset + 4);
			cap.ChannelMaxSetSync = ExtByte.getSHORT(buf, nOffset + 6);
		}
		return cap;
	}

	/** One 16-byte extra-stream option block per channel. */
	public static ClassEncodeOption[] getAssiOption(byte[] buf, int nOffset, int nChannels) {
		if (buf == null) {
			return null;
		}
		// Only whole blocks are read, capped at nChannels: a 40-byte buffer from offset 0 gives 2
		// options even for 4 channels.
		int nCount = (buf.length - nOffset) / ENCODE_OPTION_SIZE;
		if (nCount > nChannels) {
			nCount = nChannels;
		}
		ClassEncodeOption[] options = new ClassEncodeOption[nCount];
		for (int i = 0; i < nCount; i++) {
			int off = nOffset + i * ENCODE_OPTION_SIZE;
			ClassEncodeOption opt = new ClassEncodeOption();
			opt.mainImageSize = buf[off];
			opt.mainFrames = buf[off + 1];
			opt.VideoEnable = buf[off + 2];
			opt.AudioEnable = buf[off + 3];
			opt.ImageSize = buf[off + 4];
			opt.Frames = buf[off + 5];
			opt.ImgQlty = buf[off + 6];
			// The interval is masked to 0..255 so that 255 keeps its value; the other byte fields
			// stay signed.
			opt.IFrameInterval = buf[off + 7] & 0xff;
			opt.BitRateControl = buf[off + 8];
			opt.usBitRate = ExtByte.getSHORT(buf, off + 10);
			options[i] = opt;
		}
		return options;
	}

	/** Writes the option of channel nChannel back into its block; other bytes stay as read. */
	public static void setAssiOption(byte[] buf, ClassEncodeOption[] options, int nChannel) {
		// Channel n's block starts at n * 16 with no offset, so buf must begin at channel 0's
		// block; bytes 9 and 12..15 keep their old values.
		int off = nChannel * ENCODE_OPTION_SIZE;
		ClassEncodeOption opt = options[nChannel];
		buf[off] = opt.mainImageSize;
		buf[off + 1] = opt.mainFrames;
		buf[off + 2] = opt.VideoEnable;
		buf[off + 3] = opt.AudioEnable;
		buf[off + 4] = opt.ImageSize;
		buf[off + 5] = opt.Frames;
		buf[off + 6] = opt.ImgQlty;
		buf[off + 7] = (byte) opt.IFrameInterval;
		buf[off + 8] = opt.BitRateControl;
		ExtByte.SHORT(buf, off + 10, opt.usBitRate);
	}

	/** Two 8-byte colour blocks per channel: brightness, contrast, saturation, hue, 4 reserved. */
	public static CONFIG_COLOR[] getConfigColor(byte[] buf, int nOffset, int nChannels) {
		int nChnSize = COLOR_PARAM_SIZE * COLOR_PARAM_NUM;
		// The whole range for nChannels channels must be present, else the method returns null; no
		// partial result is returned.
		if (buf == null || buf.length < nOffset + nChannels * nChnSize) {
			return null;
		}
		CONFIG_COLOR[] colors = new CONFIG_COLOR[nChannels];
		for (int i = 0; i < nChannels; i++) {
			colors[i] = new CONFIG_COLOR();
			colors[i].Color = new COLOR_PARAM[COLOR_PARAM_NUM];
			for (int j = 0; j < COLOR_PARAM_NUM; j++) {
				// For example, channel 1's second block starts at nOffset + 16 + 8 = nOffset + 24.
				int off = nOffset + i * nChnSize + j * COLOR_PARAM_SIZE;
				COLOR_PARAM color = new COLOR_PARAM();
				color.Brightness = buf[off];
				color.Contrast = buf[off + 1];
				color.Saturation = buf[off + 2];
				color.Hue = buf[off + 3];
				colors[i].Color[j] = color;
			}
		}
		return colors;
	}

	/** Writes the colours of channel nChannel back into its blocks. */
	public static void setConfigColor(byte[] buf, CONFIG_COLOR[] colors, int nChannel) {
		for (int j = 0; j < COLOR_PARAM_NUM; j++) {
			// This uses the reader's layout with offset 0, so channel 1, block 1 lands at (2 + 1)
			// * 8 = 24; the four reserved bytes are left alone.
			int off = (nChannel * COLOR_PARAM_NUM + j) * COLOR_PARAM_SIZE;
			COLOR_PARAM color = colors[nChannel].Color[j];
			buf[off] = color.Brightness;
			buf[off + 1] = color.Contrast;
			buf[off + 2] = color.Saturation;
			buf[off + 3] = color.Hue;
		}
	}
}
