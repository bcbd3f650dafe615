// Stands in for the native player/decoder: plain Java for the plain media format (frame header, then payload; see README).
package com.mm.android.avplaysdk.nativeplayer;

import android.graphics.Bitmap;
import android.os.Environment;

import com.mm.android.avplaysdk.AVErrorCenter;
import com.mm.android.avplaysdk.indexer.IIndexListener;
import com.mm.android.avplaysdk.indexer.IndexInfo;
import com.mm.android.avplaysdk.render.IRenderListener;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DHPlayer {
	private static final int HEAD_LEN = 24;
	private static final int MAX_PAYLOAD = 1 << 20;
	private static final int MAX_FRAMES = 1000;
	private static final int INDEX_LIMIT = 5000;
	private static final int KIND_KEY = 1, KIND_AUDIO = 3;
	private static final int[] COLOURS = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00};

	private static final Map<Long, Object> s_objects = new HashMap<Long, Object>();
	private static long s_nNextHandle = 1;

	static class Frame {
		byte[] data;
		long nPos;
		int nKind, nChannel, nCodec, nRate, nSecond, nWidth, nHeight;
		long nTime;

		Frame(byte[] buf, int nOffset, int nLen, long nStreamPos) {
			data = new byte[nLen];
			System.arraycopy(buf, nOffset, data, 0, nLen);
			nPos = nStreamPos;
			nKind = data[4] & 0xff;
			nChannel = data[5] & 0xff;
			nCodec = data[6] & 0xff;
			nRate = data[7] & 0xff;
			nSecond = readInt(data, 8);
			nTime = nSecond * 1000L + readShort(data, 12);
			nWidth = readShort(data, 14);
			nHeight = readShort(data, 16);
		}

		int colour() {
			if (data.length >= HEAD_LEN + 3) {
				return ((data[HEAD_LEN] & 0xff) << 16) | ((data[HEAD_LEN + 1] & 0xff) << 8) | (data[HEAD_LEN + 2] & 0xff);
			}
			return nChannel < COLOURS.length ? COLOURS[nChannel] : 0xFFFFFF;
		}
	}

	/** Cuts a byte stream into frames; bytes before a magic are skipped. */
	static class Parser {
		byte[] m_buf = new byte[8192];
		int m_nLen = 0;
		long m_nPos = 0;

		void input(byte[] data, int nOffset, int nLen, List<Frame> frames) {
			if (m_nLen + nLen > m_buf.length) {
				byte[] buf = new byte[Math.max(m_buf.length * 2, m_nLen + nLen)];
				System.arraycopy(m_buf, 0, buf, 0, m_nLen);
				m_buf = buf;
			}
			System.arraycopy(data, nOffset, m_buf, m_nLen, nLen);
			m_nLen += nLen;
			int p = 0;
			while (m_nLen - p >= HEAD_LEN) {
				int nPayload = readInt(m_buf, p + 20);
				if (m_buf[p] != 'P' || m_buf[p + 1] != 'M' || m_buf[p + 2] != 'F' || m_buf[p + 3] != '1'
						|| nPayload < 0 || nPayload > MAX_PAYLOAD) {
					p++;
					continue;
				}
				if (m_nLen - p < HEAD_LEN + nPayload) {
					break;
				}
				frames.add(new Frame(m_buf, p, HEAD_LEN + nPayload, m_nPos + p));
				p += HEAD_LEN + nPayload;
			}
			System.arraycopy(m_buf, p, m_buf, 0, m_nLen - p);
			m_nLen -= p;
			m_nPos += p;
		}

		void reset() {
			m_nLen = 0;
			m_nPos = 0;
		}
	}

	static long span(LinkedList<Frame> frames) {
		return frames.isEmpty() ? 0 : frames.getLast().nTime - frames.getFirst().nTime;
	}

	static class Index {
		Parser m_parser = new Parser();
		LinkedList<Frame> m_frames = new LinkedList<Frame>();
		IIndexListener m_listener = null;
		int m_nLastSecond = 0;

		synchronized boolean full() {
			return span(m_frames) >= INDEX_LIMIT || m_frames.size() >= MAX_FRAMES;
		}

		synchronized void reset() {
			m_parser.reset();
			m_frames.clear();
		}
	}

	static class Player {
		Parser m_parser = new Parser();
		LinkedList<Frame> m_frames = new LinkedList<Frame>();
		IRenderListener m_listener = null;
		boolean m_bPureAudio;
		volatile boolean m_bSound = false, m_bRecord = false, m_bScale = false;
		boolean m_bRecStarted = false, m_bBadVideo = false;
		int m_nAudioFormat = -1, m_nWidth = 0, m_nHeight = 0, m_nRate = 25, m_nSecond = 0;
		int m_nShowColour = -1, m_nShowWidth = 0, m_nShowHeight = 0;
		long m_indexer = 0;

		/** Records and queues one frame; audio of a pure audio player is played at once. */
		boolean put(Frame f) {
			if (m_bRecord && (m_bRecStarted || f.nKind == KIND_KEY) && m_listener != null) {
				m_bRecStarted = true;
				m_listener.onFrameData(f.data, 0, f.data.length);
			}
			if (m_bPureAudio) {
				if (f.nKind == KIND_AUDIO) {
					audio(f);
				}
				return true;
			}
			synchronized (this) {
				if (m_frames.size() < MAX_FRAMES) {
					m_frames.add(f);
					return true;
				}
			}
			if (m_listener != null) {
				m_listener.onLostFrame();
			}
			return false;
		}

		void audio(Frame f) {
			if (!m_bSound || m_listener == null) {
				return;
			}
			boolean bSupported = f.nCodec == 1 || f.nCodec == 2 || f.nCodec == 4;
			int nChannels = Math.max(f.nRate, 1);
			int nFormat = (f.nCodec << 24) | (nChannels << 20) | f.nWidth;
			if (nFormat != m_nAudioFormat) {
				m_nAudioFormat = nFormat;
				if (bSupported) {
					m_listener.onAudioInfo(nChannels, 16, f.nWidth);
				} else {
					m_listener.onAudioInfo(-1, -1, -1);
				}
			}
			if (bSupported) {
				byte[] pcm = decodeAudio(f);
				m_listener.onAudioData(pcm, 0, pcm.length);
			}
		}

		/** Takes the next video frame; the audio before it is played (or dropped when muted). */
		int decode(byte[] rgba, int[] info, boolean bDecode) {
			List<Frame> audio = new ArrayList<Frame>();
			Frame f = null;
			int nRet = 0, w = 0, h = 0;
			synchronized (this) {
				while (!m_frames.isEmpty()) {
					Frame head = m_frames.getFirst();
					if (head.nKind == KIND_AUDIO) {
						audio.add(m_frames.removeFirst());
						continue;
					}
					w = head.nWidth;
					h = head.nHeight;
					while (m_bScale && (w > 1024 || h > 1024)) {
						w /= 2;
						h /= 2;
					}
					if (bDecode && rgba != null && w * h * 4 > rgba.length) {
						// kept for the next call, when the buffer has grown
						info[0] = w;
						info[1] = h;
						nRet = -1;
					} else {
						f = m_frames.removeFirst();
					}
					break;
				}
			}
			for (Frame a : audio) {
				audio(a);
			}
			if (m_listener == null) {
				return nRet;
			}
			m_listener.onListInfo(m_frames.size());
			if (f == null) {
				return nRet;
			}
			if (f.nCodec != 0) {
				if (!m_bBadVideo) {
					m_bBadVideo = true;
					m_listener.onVideoInfo(IRenderListener.INFO_TYPE_NOT_SUPPORT_VIDEO_FORMAT, m_nRate, f.nWidth, f.nHeight, f.nSecond);
				}
				return 0;
			}
			int nRate = f.nRate == 0 ? 25 : f.nRate;
			if (nRate != m_nRate) {
				m_nRate = nRate;
				m_listener.onVideoInfo(IRenderListener.INFO_TYPE_FRAME_RATE_CHANGED, nRate, f.nWidth, f.nHeight, f.nSecond);
			}
			if (f.nWidth != m_nWidth || f.nHeight != m_nHeight) {
				m_nWidth = f.nWidth;
				m_nHeight = f.nHeight;
				m_listener.onVideoInfo(IRenderListener.INFO_TYPE_RESOLUTION_CHANGED, nRate, f.nWidth, f.nHeight, f.nSecond);
			}
			if (f.nSecond != m_nSecond) {
				m_nSecond = f.nSecond;
				m_listener.onPlayPosition(f.nSecond);
			}
			if (!bDecode || rgba == null || info == null) {
				return 0;
			}
			int c = f.colour();
			// one pixel in the byte order this platform's Bitmap reads (R, G, B, A on a phone, as GL_RGBA),
			// so copyPixelsFromBuffer in a snapshot gets the colour on the host too
			Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			pixel.eraseColor(0xFF000000 | c);
			ByteBuffer px = ByteBuffer.allocate(4);
			pixel.copyPixelsToBuffer(px);
			int nLen = w * h * 4;
			for (int i = 0; i < nLen; i += 4) {
				System.arraycopy(px.array(), 0, rgba, i, 4);
			}
			info[0] = w;
			info[1] = h;
			m_nShowColour = c;
			m_nShowWidth = w;
			m_nShowHeight = h;
			return nLen;
		}
	}

	static int readInt(byte[] b, int p) {
		return (b[p] & 0xff) | ((b[p + 1] & 0xff) << 8) | ((b[p + 2] & 0xff) << 16) | ((b[p + 3] & 0xff) << 24);
	}

	static int readShort(byte[] b, int p) {
		return (b[p] & 0xff) | ((b[p + 1] & 0xff) << 8);
	}

	static byte[] decodeAudio(Frame f) {
		int nLen = f.data.length - HEAD_LEN;
		if (f.nCodec == 1) {
			byte[] pcm = new byte[nLen];
			System.arraycopy(f.data, HEAD_LEN, pcm, 0, nLen);
			return pcm;
		}
		byte[] pcm = new byte[nLen * 2];
		for (int i = 0; i < nLen; i++) {
			int v = f.data[HEAD_LEN + i] & 0xff;
			int s = f.nCodec == 2 ? alawToLinear(v) : ulawToLinear(v);
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		return pcm;
	}

	static int alawToLinear(int v) {
		v ^= 0x55;
		int t = (v & 0x0f) << 4;
		int nSeg = (v & 0x70) >> 4;
		if (nSeg == 0) {
			t += 8;
		} else {
			t = (t + 0x108) << (nSeg - 1);
		}
		return (v & 0x80) != 0 ? t : -t;
	}

	static int ulawToLinear(int v) {
		v = ~v & 0xff;
		int t = (((v & 0x0f) << 3) + 0x84) << ((v & 0x70) >> 4);
		return (v & 0x80) != 0 ? 0x84 - t : t - 0x84;
	}

	private static synchronized long add(Object o) {
		long h = s_nNextHandle++;
		s_objects.put(h, o);
		return h;
	}

	private static synchronized Object get(long h) {
		return s_objects.get(h);
	}

	private static synchronized void remove(long h) {
		s_objects.remove(h);
	}

	private static Player player(long h) {
		Object o = get(h);
		return o instanceof Player ? (Player) o : null;
	}

	private static Index index(long h) {
		Object o = get(h);
		return o instanceof Index ? (Index) o : null;
	}

	public static int startup(String strAppPath, String strPlayBackDir) {
		return 0;
	}

	public static boolean cleanup() {
		return true;
	}

	public static long createPlayer(int nPort, int nDelayTime, boolean bPureAudio) {
		Player p = new Player();
		p.m_bPureAudio = bPureAudio;
		return add(p);
	}

	public static void destroyPlayer(long hPlayer) {
		remove(hPlayer);
	}

	public static void setRenderListener(long hPlayer, IRenderListener listener) {
		Player p = player(hPlayer);
		if (p != null) {
			p.m_listener = listener;
		}
	}

	public static boolean play(long hPlayer, int nBufTime) {
		return player(hPlayer) != null;
	}

	public static boolean stop(long hPlayer) {
		Player p = player(hPlayer);
		if (p == null) {
			return false;
		}
		p.m_bSound = false;
		synchronized (p) {
			p.m_frames.clear();
		}
		return true;
	}

	/** Drops the queued data, and that of the indexer that fed the player. */
	public static boolean resetPlayer(long hPlayer) {
		Player p = player(hPlayer);
		if (p == null) {
			return false;
		}
		synchronized (p) {
			p.m_frames.clear();
			p.m_parser.reset();
			p.m_nSecond = 0;
		}
		Index idx = index(p.m_indexer);
		if (idx != null) {
			idx.reset();
		}
		return true;
	}

	public static int inputData(long hPlayer, byte[] buf, int nOffset, int nLen) {
		Player p = player(hPlayer);
		if (p == null) {
			return -1;
		}
		List<Frame> frames = new ArrayList<Frame>();
		synchronized (p) {
			p.m_parser.input(buf, nOffset, nLen, frames);
		}
		int nRet = 0;
		for (Frame f : frames) {
			if (!p.put(f)) {
				nRet = -1;
			}
		}
		return nRet;
	}

	public static int decodeOneVideoFrame(long hPlayer, byte[] rgba, int[] info, boolean bDecode) {
		Player p = player(hPlayer);
		return p == null ? 0 : p.decode(rgba, info, bDecode);
	}

	public static void setScaleImage(long hPlayer, boolean bScale) {
		Player p = player(hPlayer);
		if (p != null) {
			p.m_bScale = bScale;
		}
	}

	public static boolean playSound(long hPlayer) {
		Player p = player(hPlayer);
		if (p == null) {
			return false;
		}
		// announce the format again to the new audio render
		p.m_nAudioFormat = -1;
		p.m_bSound = true;
		return true;
	}

	public static boolean stopSound(long hPlayer) {
		Player p = player(hPlayer);
		if (p == null) {
			return false;
		}
		p.m_bSound = false;
		return true;
	}

	/** Writes the frame shown last as a JPEG of its size and colour. */
	public static boolean snapPicture(long hPlayer, String strFileName, int nQuality) {
		Player p = player(hPlayer);
		if (p == null || p.m_nShowColour < 0) {
			AVErrorCenter.put(-1);
			return false;
		}
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			AVErrorCenter.put(-8);
			return false;
		}
		File file = new File(strFileName);
		FileOutputStream fos = null;
		boolean bRet = false;
		try {
			File dir = file.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdir();
			}
			Bitmap bitmap = Bitmap.createBitmap(p.m_nShowWidth, p.m_nShowHeight, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(0xFF000000 | p.m_nShowColour);
			fos = new FileOutputStream(file);
			bRet = bitmap.compress(Bitmap.CompressFormat.JPEG, nQuality, fos);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
				bRet = false;
			}
		}
		if (!bRet) {
			file.delete();
			AVErrorCenter.put(-9);
		}
		return bRet;
	}

	public static boolean startRecord(long hPlayer) {
		Player p = player(hPlayer);
		if (p == null) {
			return false;
		}
		p.m_bRecStarted = false;
		p.m_bRecord = true;
		return true;
	}

	public static boolean stopRecord(long hPlayer) {
		Player p = player(hPlayer);
		if (p == null) {
			return false;
		}
		p.m_bRecord = false;
		return true;
	}

	public static long createIndexer() {
		return add(new Index());
	}

	public static void destroyIndexer(long hIndexer) {
		remove(hIndexer);
	}

	public static void setIndexListener(long hIndexer, IIndexListener listener) {
		Index idx = index(hIndexer);
		if (idx != null) {
			idx.m_listener = listener;
		}
	}

	/**
	 * With a listener (file index): reports each key frame, and each new second as a time only.
	 * Without: buffers the frames for sendData; while that buffer is full the block is refused
	 * with false and must be sent again.
	 */
	public static boolean inputStream(long hIndexer, byte[] buf, int nOffset, int nLen) {
		Index idx = index(hIndexer);
		if (idx == null) {
			return false;
		}
		List<Frame> frames = new ArrayList<Frame>();
		synchronized (idx) {
			if (idx.m_listener == null && idx.full()) {
				return false;
			}
			idx.m_parser.input(buf, nOffset, nLen, frames);
			if (idx.m_listener == null) {
				idx.m_frames.addAll(frames);
				return true;
			}
		}
		for (Frame f : frames) {
			if (f.nKind == KIND_KEY || f.nSecond != idx.m_nLastSecond) {
				IndexInfo info = new IndexInfo();
				info.nDateTime = f.nSecond;
				info.nFilePos = f.nKind == KIND_KEY ? f.nPos : -1;
				idx.m_listener.onAddOneIndex(info);
				idx.m_nLastSecond = f.nSecond;
			}
		}
		return true;
	}

	public static long createEngine(long nMinThreshold) {
		return add(new Object());
	}

	public static boolean destroyEngine(long hEngine) {
		remove(hEngine);
		return true;
	}

	/**
	 * Moves frames from the indexer to the player until nThreshold ms are queued there.
	 * @return 1 when the indexer can take more input, 2 when it is still full
	 */
	public static int sendData(long hEngine, long hIndexer, long hPlayer, int nThreshold) {
		Index idx = index(hIndexer);
		Player p = player(hPlayer);
		if (idx == null || p == null) {
			return 2;
		}
		p.m_indexer = hIndexer;
		while (true) {
			synchronized (p) {
				if (span(p.m_frames) >= nThreshold || p.m_frames.size() >= MAX_FRAMES / 2) {
					break;
				}
			}
			Frame f;
			synchronized (idx) {
				f = idx.m_frames.poll();
			}
			if (f == null) {
				break;
			}
			p.put(f);
		}
		return idx.full() ? 2 : 1;
	}

	public static int getIndexRemainTime(long hIndexer) {
		Index idx = index(hIndexer);
		if (idx == null) {
			return 0;
		}
		synchronized (idx) {
			return (int) span(idx.m_frames);
		}
	}
}
