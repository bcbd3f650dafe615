// Stands in for a networked video recorder: a loopback TCP server speaking the SDK's wire protocol (the PDUs in protocolstack).
package com.mm.android.stub.dvr;

import com.mm.android.stub.push.PushServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The stand-in recorder. One thread accepts connections, one thread per connection reads requests
 * and one thread per data connection streams frames. Start it in-process with {@link #start} or
 * from the command line: DvrServer port channels [httpPort [protocolVersion]].
 */
public class DvrServer {
	static final int MEDIA = 0xbc, SNAP_DATA = 0x15, GPS_DATA = 0x6b, TALK_DATA = 0x1f, REG_ACK = 0xf2;
	private static final int[] COLORS = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00};

	public final DvrState state;
	private final ServerSocket mServer;
	private final HttpServer mHttp;
	private final List<Conn> mConns = new ArrayList<Conn>();
	private final Map<Integer, Session> mSessions = new HashMap<Integer, Session>();
	private int mNextSession = 1;
	private volatile boolean mRunning = true;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 37777;
		int channels = args.length > 1 ? Integer.parseInt(args[1]) : 4;
		int httpPort = args.length > 2 ? Integer.parseInt(args[2]) : port + 1;
		DvrServer server = start(port, channels, httpPort);
		if (args.length > 3) {
			server.state.protocolVersion = Integer.parseInt(args[3]);
		}
		System.out.println("DVR stand-in on 127.0.0.1:" + server.getPort() + ", HTTP " + server.getHttpPort() + ", " + channels + " channels");
	}

	/** Port 0 picks a free port; the HTTP CGI then listens on another free port. */
	public static DvrServer start(int port, int channels) throws IOException {
		return start(port, channels, port == 0 ? 0 : port + 1);
	}

	public static DvrServer start(int port, int channels, int httpPort) throws IOException {
		return new DvrServer(port, channels, httpPort);
	}

	private DvrServer(int port, int channels, int httpPort) throws IOException {
		state = new DvrState(channels);
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		mServer = new ServerSocket(port, 50, lo);
		mHttp = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
		mHttp.createContext("/cgi-bin/configManager.cgi", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				onCgi(ex);
			}
		});
		mHttp.start();
		Thread t = new Thread(new Runnable() {
			public void run() {
				acceptLoop();
			}
		}, "dvr-accept");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return mServer.getLocalPort();
	}

	public int getHttpPort() {
		return mHttp.getAddress().getPort();
	}

	public void stop() {
		mRunning = false;
		try {
			mServer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mHttp.stop(0);
		disconnectAll();
	}

	/** Drops every connection, as a recorder that goes off the network. */
	public void disconnectAll() {
		List<Conn> conns;
		synchronized (mConns) {
			conns = new ArrayList<Conn>(mConns);
		}
		for (Conn c : conns) {
			c.close();
		}
	}

	/**
	 * Raises an alarm of code (VideoMotion, AlarmLocal, StorageFailure ...) on a 0-based channel at
	 * time (ms): each MobilePushNotification subscription that covers it goes to push. Returns how
	 * many were sent.
	 */
	public int raiseAlarm(PushServer push, String code, int channel, long time) throws Exception {
		int sent = 0;
		synchronized (state) {
			for (Map.Entry<String, String> e : state.f6Configs.entrySet()) {
				if (!e.getKey().startsWith("MobilePushNotification.")) {
					continue;
				}
				JSONObject sub = new JSONObject(e.getValue());
				JSONArray codes = sub.getJSONArray("Subscribes");
				for (int i = 0; i < codes.length(); i++) {
					JSONObject c = codes.getJSONObject(i);
					JSONArray idx = c.optJSONArray("Indexs");
					boolean hit = idx == null;
					for (int j = 0; idx != null && j < idx.length(); j++) {
						hit |= idx.getInt(j) == channel;
					}
					if (code.equals(c.getString("Code")) && hit && push.send(e.getKey().substring(23),
							sub.optString("DevName"), sub.optString("DevID"), code, channel, time)) {
						sent++;
					}
				}
			}
		}
		return sent;
	}

	private void acceptLoop() {
		while (mRunning) {
			try {
				final Conn c = new Conn(mServer.accept());
				synchronized (mConns) {
					mConns.add(c);
				}
				Thread t = new Thread(c, "dvr-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (mRunning) {
					e.printStackTrace();
				}
			}
		}
	}

	// ---------------------------------------------------------------- HTTP

	private void onCgi(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		boolean ok = false;
		if (auth != null && auth.startsWith("Basic ")) {
			String[] up = new String(java.util.Base64.getDecoder().decode(auth.substring(6).trim()), "UTF-8").split(":", 2);
			synchronized (state) {
				ok = up.length == 2 && up[1].equals(state.users.get(up[0]));
			}
		}
		String query = ex.getRequestURI().getQuery();
		StringBuilder sb = new StringBuilder();
		int code = 200;
		if (!ok) {
			code = 401;
			sb.append("Error\r\n");
		} else if (query != null && query.contains("action=getConfig") && query.contains("name=Ptz")) {
			for (int i = 0; i < state.channels; i++) {
				sb.append("table.Ptz[").append(i).append("].ProtocolName=PELCOD\r\n");
			}
		} else {
			code = 400;
			sb.append("Error\r\n");
		}
		byte[] body = sb.toString().getBytes("UTF-8");
		ex.sendResponseHeaders(code, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	// ---------------------------------------------------------------- packets

	static byte[] packet(int cmd, byte[] body) {
		byte[] p = new byte[32 + (body == null ? 0 : body.length)];
		p[0] = (byte) cmd;
		if (body != null) {
			putInt(p, 4, body.length);
			System.arraycopy(body, 0, p, 32, body.length);
		}
		return p;
	}

	static void putInt(byte[] b, int off, int v) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
		b[off + 2] = (byte) (v >> 16);
		b[off + 3] = (byte) (v >> 24);
	}

	static int getInt(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
	}

	static byte[] utf8(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static String text(byte[] p) {
		try {
			return new String(p, 32, p.length - 32, "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** "Key:Value" lines of a 0xf4 body, split at the first colon. */
	static Map<String, String> lines(byte[] p) {
		Map<String, String> m = new HashMap<String, String>();
		for (String line : text(p).split("\r\n")) {
			int i = line.indexOf(':');
			if (i > 0) {
				m.put(line.substring(0, i), line.substring(i + 1));
			}
		}
		return m;
	}

	static long seconds(int y, int mo, int d, int h, int mi, int s) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(y, mo - 1, d, h, mi, s);
		return cal.getTimeInMillis() / 1000;
	}

	static long seconds(String yMdhms) {
		String[] v = yMdhms.split("&");
		return seconds(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]),
				Integer.parseInt(v[3]), Integer.parseInt(v[4]), Integer.parseInt(v[5]));
	}

	static long dhtime(int v) {
		return seconds((v >>> 26) + 2000, (v >> 22) & 0x0f, (v >> 17) & 0x1f, (v >> 12) & 0x1f, (v >> 6) & 0x3f, v & 0x3f);
	}

	static int toDhtime(Calendar c) {
		return c.get(Calendar.SECOND) | c.get(Calendar.MINUTE) << 6 | c.get(Calendar.HOUR_OF_DAY) << 12
				| c.get(Calendar.DAY_OF_MONTH) << 17 | (c.get(Calendar.MONTH) + 1) << 22 | (c.get(Calendar.YEAR) - 2000) << 26;
	}

	static Calendar cal(long sec) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(sec * 1000);
		return c;
	}

	// ---------------------------------------------------------------- recordings

	/**
	 * Recordings of the last seven days by the server clock: one file per hour (types 0, 1 alarm, 2
	 * motion) and one picture at half past each hour. Each is {start, end, type, hint}.
	 */
	static List<long[]> records(long from, long to, boolean pictures) {
		// Nothing is stored: the recording list is rebuilt from the current clock on every call,
		// so the same search gives different files as time passes, where a real recorder lists
		// what it has actually recorded.
		List<long[]> list = new ArrayList<long[]>();
		long now = System.currentTimeMillis() / 1000;
		Calendar day = cal(now);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.add(Calendar.DAY_OF_MONTH, -6);
		for (int d = 0; d < 7; d++, day.add(Calendar.DAY_OF_MONTH, 1)) {
			for (int h = 0; h < 24 && list.size() < 64; h++) {
				Calendar c = (Calendar) day.clone();
				c.set(Calendar.HOUR_OF_DAY, h);
				long start = c.getTimeInMillis() / 1000;
				if (pictures) {
					start += 1800;
					if (start < now && start >= from && start <= to) {
						list.add(new long[] {start, start + 1, 0, 1});
					}
				} else {
					long end = Math.min(start + 3600, now);
					if (start < now && start < to && end > from) {
						list.add(new long[] {start, end, h % 6 == 3 ? 1 : (h % 4 == 1 ? 2 : 0), 0});
					}
				}
			}
		}
		return list;
	}

	static boolean isPicture(long start) {
		Calendar c = cal(start);
		return c.get(Calendar.MINUTE) == 30 && c.get(Calendar.SECOND) == 0
				&& !records(start, start, true).isEmpty();
	}

	private byte[] searchReply(byte[] p) {
		int ch = (p[8] & 0xff) - 1;
		boolean pictures = p[25] == 0x10;
		long from = seconds((p[9] & 0xff) | (p[10] & 0xff) << 8, p[11], p[12], p[13], p[14], p[15]);
		long to = p.length >= 39 ? seconds((p[32] & 0xff) | (p[33] & 0xff) << 8, p[34], p[35], p[36], p[37], p[38])
				: from - from % 86400 + 86400 * 2;
		List<long[]> list = (ch >= 0 && ch < state.channels) || p[8] == (byte) 0xff ? records(from, to, pictures)
				: new ArrayList<long[]>();
		// record types 1 external alarm, 2 motion, 3 any alarm; the others (and every search by time) list all
		int type = p[16];
		for (int i = list.size() - 1; !pictures && type >= 1 && type <= 3 && i >= 0; i--) {
			if (list.get(i)[2] == 0 || (type != 3 && list.get(i)[2] != type)) {
				list.remove(i);
			}
		}
		int size = pictures ? 32 : 20;
		byte[] body = new byte[list.size() * size];
		for (int i = 0; i < list.size(); i++) {
			long[] r = list.get(i);
			int off = i * size;
			if (pictures) {
				putTime(body, off, cal(r[0]));
				putTime(body, off + 8, cal(r[1]));
			} else {
				putInt(body, off, toDhtime(cal(r[0])));
				putInt(body, off + 4, toDhtime(cal(r[1])));
			}
			int t = off + (pictures ? 16 : 8);
			putInt(body, t, (int) (r[1] - r[0]) * 64);
			putInt(body, t + 4, i + 1);
			body[t + 9] = (byte) r[3];
			body[t + 10] = (byte) r[2];
			body[t + 11] = (byte) Math.max(ch, 0);
		}
		byte[] r = packet(0xa5, body);
		r[8] = p[8];
		r[16] = (byte) (pictures ? 0x0F : 0);
		return r;
	}

	static void putTime(byte[] b, int off, Calendar c) {
		int y = c.get(Calendar.YEAR);
		b[off] = (byte) y;
		b[off + 1] = (byte) (y >> 8);
		b[off + 2] = (byte) (c.get(Calendar.MONTH) + 1);
		b[off + 3] = (byte) c.get(Calendar.DAY_OF_MONTH);
		b[off + 4] = (byte) c.get(Calendar.HOUR_OF_DAY);
		b[off + 5] = (byte) c.get(Calendar.MINUTE);
		b[off + 6] = (byte) c.get(Calendar.SECOND);
	}

	// ---------------------------------------------------------------- media

	static int color(int ch) {
		return ch < COLORS.length ? COLORS[ch] : 0xFFFFFF;
	}

	/** One frame of the plain media format (README, "Plain media format"). */
	static byte[] frame(int kind, int ch, int codec, int fpsOrChannels, long sec, int ms, int w, int h, byte[] payload) {
		byte[] f = new byte[24 + payload.length];
		f[0] = 'P';
		f[1] = 'M';
		f[2] = 'F';
		f[3] = '1';
		f[4] = (byte) kind;
		f[5] = (byte) ch;
		f[6] = (byte) codec;
		f[7] = (byte) fpsOrChannels;
		putInt(f, 8, (int) sec);
		f[12] = (byte) ms;
		f[13] = (byte) (ms >> 8);
		f[14] = (byte) w;
		f[15] = (byte) (w >> 8);
		f[16] = (byte) h;
		f[17] = (byte) (h >> 8);
		putInt(f, 20, payload.length);
		System.arraycopy(payload, 0, f, 24, payload.length);
		return f;
	}

	static byte[] jpeg(int ch) {
		BufferedImage img = new BufferedImage(352, 288, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(new Color(color(ch)));
		g.fillRect(0, 0, 352, 288);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "jpg", out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return out.toByteArray();
	}

	/** 40 ms of a 500 Hz square wave in the talk encoding (1 PCM16, 2 A-law, 4 u-law). */
	static byte[] tone(int encodeType, int rate) {
		int n = rate / 25;
		byte[] b = new byte[encodeType == 2 || encodeType == 4 ? n : n * 2];
		for (int i = 0; i < n; i++) {
			int v = (i * 1000 / rate) % 2 == 0 ? 4000 : -4000;
			if (encodeType == 2) {
				b[i] = alaw(v);
			} else if (encodeType == 4) {
				b[i] = ulaw(v);
			} else {
				b[2 * i] = (byte) v;
				b[2 * i + 1] = (byte) (v >> 8);
			}
		}
		return b;
	}

	static byte ulaw(int v) {
		int sign = v < 0 ? 0x80 : 0;
		v = Math.min(Math.abs(v), 32635) + 0x84;
		int exp = 7;
		for (int mask = 0x4000; (v & mask) == 0 && exp > 0; mask >>= 1) {
			exp--;
		}
		return (byte) ~(sign | exp << 4 | (v >> (exp + 3)) & 0x0f);
	}

	static byte alaw(int v) {
		int sign = v >= 0 ? 0x80 : 0;
		v = Math.min(Math.abs(v), 32767) >> 3;
		int seg = 0;
		while (seg < 7 && v >= (32 << seg)) {
			seg++;
		}
		int low = seg == 0 ? v >> 1 : v >> seg;
		return (byte) ((sign | seg << 4 | low & 0x0f) ^ 0x55);
	}

	// ---------------------------------------------------------------- sessions and connections

	class Session {
		final int id;
		final Conn main;
		final Map<Integer, Conn> subs = new java.util.concurrent.ConcurrentHashMap<Integer, Conn>();
		int nextConnectId = 100;

		Session(int nId, Conn c) {
			id = nId;
			main = c;
		}
	}

	/** A data stream on one connection: live (end 0) or a recording from start to end. */
	class Stream implements Runnable {
		final Conn conn;
		final int ch;
		final boolean live;
		final long start, end;
		volatile long pos;
		volatile boolean paused, stopped;

		Stream(Conn c, int nCh, boolean bLive, long nStart, long nEnd) {
			conn = c;
			ch = nCh;
			live = bLive;
			start = nStart;
			end = nEnd;
			pos = nStart * 1000;
		}

		public void run() {
			try {
				if (!live && isPicture(start)) {
					byte[] img = jpeg(ch);
					for (int off = 0; off < img.length; off += 8192) {
						conn.send(media(java.util.Arrays.copyOfRange(img, off, Math.min(img.length, off + 8192)), start));
					}
					conn.send(media(null, start));
					return;
				}
				int fps = state.fps;
				// Each video frame carries only the channel's three-byte colour, not encoded
				// pictures, so the client sees a solid colour where a real recorder would send
				// camera video.
				byte[] rgb = {(byte) (color(ch) >> 16), (byte) (color(ch) >> 8), (byte) color(ch)};
				for (int n = 0; !stopped && conn.open; n++) {
					if (paused) {
						Thread.sleep(50);
						continue;
					}
					long ms = live ? System.currentTimeMillis() : pos;
					if (!live && ms >= end * 1000) {
						conn.send(media(null, end));
						return;
					}
					boolean key = live ? n % fps == 0 : ms % 1000 < 1000 / fps;
					conn.send(media(frame(key ? 1 : 2, ch, 0, fps, ms / 1000, (int) (ms % 1000), 352, 288, rgb), ms / 1000));
					// live and recorded streams carry sound: 40 ms of PCM16 tone after each picture
					conn.send(media(frame(3, ch, 1, 1, ms / 1000, (int) (ms % 1000), 8000, 0, tone(1, 8000)), ms / 1000));
					if (pos == ms) {
						pos = ms + 1000 / fps;
					}
					// recordings go out at twice their speed so the player can run ahead
					Thread.sleep(live ? 1000 / fps : 500 / fps);
				}
			} catch (Exception e) {
				conn.close();
			}
		}

		byte[] media(byte[] body, long sec) {
			byte[] p = packet(MEDIA, body);
			p[8] = (byte) ch;
			p[9] = (byte) (live ? 0 : 1);
			putInt(p, 12, conn.connectId);
			putInt(p, 16, (int) sec);
			return p;
		}
	}

	class Conn implements Runnable {
		final Socket sock;
		final OutputStream out;
		volatile boolean open = true;
		Session session;
		int connectId = -1;
		Stream stream;
		Thread talkThread, gpsThread;

		Conn(Socket s) throws IOException {
			sock = s;
			sock.setTcpNoDelay(true);
			out = s.getOutputStream();
		}

		void send(byte[] p) throws IOException {
			synchronized (out) {
				out.write(p);
				out.flush();
			}
		}

		void close() {
			if (!open) {
				return;
			}
			open = false;
			stopStream();
			try {
				sock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			synchronized (mConns) {
				mConns.remove(this);
			}
			if (session != null && session.main == this) {
				synchronized (mSessions) {
					mSessions.remove(session.id);
				}
				synchronized (state) {
					state.talking = false;
					state.gpsSubscribed = false;
				}
				for (Conn c : new ArrayList<Conn>(session.subs.values())) {
					c.close();
				}
			}
		}

		void stopStream() {
			Stream s = stream;
			if (s != null) {
				s.stopped = true;
				stream = null;
			}
		}

		void startStream(Stream s) {
			stopStream();
			stream = s;
			synchronized (state) {
				if (s.live) {
					state.liveStreams++;
				} else {
					state.recordStreams++;
				}
			}
			Thread t = new Thread(s, "dvr-stream");
			t.setDaemon(true);
			t.start();
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(sock.getInputStream());
				while (open) {
					byte[] head = new byte[32];
					in.readFully(head);
					int len = getInt(head, 4);
					if ((head[0] & 0xff) == 0xc6 && len == 0) {
						len = 16 * 32; // the fixed-slot channel-name set leaves its length field 0
					}
					byte[] p = new byte[32 + len];
					System.arraycopy(head, 0, p, 0, 32);
					in.readFully(p, 32, len);
					byte[] reply = handle(this, p);
					if (reply != null) {
						send(reply);
					}
				}
			} catch (Exception e) {
				if (open && !(e instanceof IOException)) {
					e.printStackTrace();
				}
			}
			close();
		}
	}

	/** The data connection of a session with this id, or null. */
	private Conn subConn(Conn c, int connectId) {
		return c.session == null ? null : c.session.subs.get(connectId);
	}

	private void startRecord(Conn c, int ch, int connectId, long start, long end) {
		Conn sub = subConn(c, connectId);
		if (sub != null && ch >= 0 && ch < state.channels) {
			sub.startStream(new Stream(sub, ch, false, start, end));
		}
	}

	private Stream recordStream(Conn c, int connectId) {
		Conn sub = subConn(c, connectId);
		return sub == null ? null : sub.stream;
	}

	// ---------------------------------------------------------------- requests

	private byte[] handle(final Conn c, byte[] p) throws Exception {
		int cmd = p[0] & 0xff;
		if (c.session == null && cmd != 0xa0 && cmd != 0xf1 && cmd != 0xf4) {
			return null;
		}
		switch (cmd) {
		case 0xa0:
			return login(c, p);
		case 0x0a:
			c.close();
			return null;
		case 0xa1:
			return null;
		case 0xa4:
			return sysInfo(p);
		case 0xa3: {
			byte[] r = packet(0xa3, config(p));
			r[16] = p[16];
			return r;
		}
		case 0xc1: {
			synchronized (state) {
				state.configs.put(configKey(p), java.util.Arrays.copyOfRange(p, 32, p.length));
			}
			return packet(0xc1, null);
		}
		case 0xc6: {
			String[] names = getInt(p, 4) > 0 ? text(p).split("&&") : null;
			if (names == null) {
				names = new String[16];
				for (int i = 0; i < 16; i++) {
					names[i] = new String(p, 32 + 32 * i, 32, "UTF-8").replace("\0", "");
				}
			}
			synchronized (state) {
				for (int i = 0; i < names.length && i < state.channels; i++) {
					state.channelNames[i] = names[i];
				}
			}
			return null;
		}
		case 0xa8: {
			StringBuilder sb = new StringBuilder();
			synchronized (state) {
				for (int i = 0; i < state.channels; i++) {
					sb.append(i > 0 ? "&&" : "").append(state.channelNames[i]);
				}
			}
			byte[] r = packet(0xa8, utf8(sb.toString()));
			r[8] = 1;
			return r;
		}
		case 0x85:
			return packet(0x85, mediaAbility(getInt(p, 16)));
		case 0xf5:
		case 0xf6:
			return jsonConfig(cmd, p);
		case 0xf4:
			return textCommand(c, p);
		case 0xf1: {
			Session s;
			synchronized (mSessions) {
				s = mSessions.get(getInt(p, 8));
			}
			int connectId = (p[13] & 0xff) - 1;
			if (s == null || connectId < 0 || connectId > state.channels) {
				c.close();
				return null;
			}
			register(c, s, connectId);
			return packet(REG_ACK, null);
		}
		case 0xa5:
			return searchReply(p);
		case 0xc2: {
			int ch = (p[8] & 0xff) - 1;
			long start = seconds((p[9] & 0xff) | (p[10] & 0xff) << 8, p[11], p[12], p[13], p[14], p[15]);
			startRecord(c, ch, ch, start, dhtime(getInt(p, 28)));
			return null;
		}
		case 0xc9:
		case 0xcc:
		case 0xca: {
			Conn sub = subConn(c, (p[8] & 0xff) - 1);
			Stream s = sub == null ? null : sub.stream;
			if (s != null && cmd == 0xc9) {
				sub.stopStream();
			} else if (s != null && cmd == 0xcc) {
				s.paused = p[1] == 0;
			} else if (s != null) {
				s.pos = (s.start + getInt(p, 9)) * 1000;
			}
			return null;
		}
		case 0x11: {
			int ch = (p[8] & 0xff) - 1;
			Conn sub = subConn(c, getInt(p, 12));
			if (p[9] == 0) {
				if (sub != null) {
					sub.stopStream();
				}
				return null;
			}
			// the start is answered: [8] 0 = streaming, 1 = unknown channel or no data connection
			byte[] r = packet(0x11, null);
			if (sub != null && ch >= 0 && ch < state.channels) {
				sub.startStream(new Stream(sub, ch, true, 0, 0));
			} else {
				r[8] = 1;
			}
			return r;
		}
		case 0x12:
			synchronized (state) {
				state.ptzCommands.add(new int[] {(p[8] & 0xff) - 1, p[9] & 0xff, getInt(p, 12), getInt(p, 16), getInt(p, 20), p[10]});
			}
			return null;
		case 0x14:
			if (p[9] != (byte) 0xff) {
				snapshot(c, p[8], p[25]);
			}
			return null;
		case 0x69:
			return alarm(p);
		case 0x6a:
			synchronized (state) {
				int type = p[8], id = getInt(p, 12), flag = getInt(p, 16);
				state.ioControls.add(new int[] {type, id, flag});
				byte[] states = type == 1 ? state.alarmInStates : state.alarmOutStates;
				if (id >= 0 && id < states.length) {
					states[id] = (byte) flag;
				}
			}
			return null;
		case 0x68:
			gps(c, p[8] == 2, getInt(p, 24));
			return null;
		case 0xa6:
			return modifyPassword(p);
		case 0xa7: {
			StringBuilder sb = new StringBuilder();
			for (int i = 1; i <= state.channels; i++) {
				sb.append(i).append(":Monitor_").append(i).append("&&").append(100 + i).append(":Replay_").append(i).append("&&");
			}
			sb.append("200:Account");
			return packet(0xa7, utf8(sb.toString()));
		}
		case 0xa9:
			return packet(0xa9, utf8(userList()));
		case 0xc0: {
			synchronized (state) {
				state.talking = p[8] == 1;
			}
			return p[8] == 1 ? packet(0xc0, null) : null;
		}
		case 0x1d:
			talk(c, p[8] == 1, p[12]);
			return null;
		case 0x1e:
			synchronized (state) {
				state.talkReceived.write(p, 32, p.length - 32);
			}
			return null;
		}
		return null;
	}

	private byte[] login(Conn c, byte[] p) {
		String[] v = text(p).split("&&", -1);
		byte[] r = packet(0xa0, utf8(state.devType));
		synchronized (state) {
			String pwd = state.users.get(v[0]);
			if (pwd == null || v.length < 2 || !pwd.equals(v[1])) {
				r[8] = 1;
				r[9] = (byte) (pwd == null ? 1 : 0);
				return r;
			}
			state.logins++;
			r[9] = 8;
			r[10] = (byte) state.channels;
			r[11] = (byte) (state.pal ? 1 : 0);
			r[12] = (byte) state.protocolVersion;
		}
		synchronized (mSessions) {
			c.session = new Session(mNextSession++, c);
			mSessions.put(c.session.id, c.session);
		}
		putInt(r, 16, c.session.id);
		return r;
	}

	private void register(Conn c, Session s, int connectId) {
		c.session = s;
		c.connectId = connectId;
		Conn old = s.subs.put(connectId, c);
		if (old != null && old != c) {
			old.close();
		}
	}

	private String userList() {
		StringBuilder sb = new StringBuilder();
		int n = 1;
		synchronized (state) {
			for (Map.Entry<String, String> e : state.users.entrySet()) {
				sb.append(n > 1 ? "&&" : "").append(n).append(':').append(e.getKey()).append(':').append(e.getValue()).append(":remark:");
				// "admin" may do everything; the others only see and replay channel 1
				if ("admin".equals(e.getKey())) {
					for (int i = 1; i <= state.channels; i++) {
						sb.append(i).append(',').append(100 + i).append(',');
					}
					sb.append(200);
				} else {
					sb.append("1,101");
				}
				n++;
			}
		}
		return sb.toString();
	}

	private byte[] modifyPassword(byte[] p) {
		String[] v = text(p).split(":", -1);
		byte[] r = packet(0xa6, null);
		synchronized (state) {
			String pwd = state.users.get(v[0]);
			if (v.length < 4 || pwd == null || !pwd.equals(v[1])) {
				r[8] = 8;
			} else if (!v[2].equals(v[3])) {
				r[8] = 9;
			} else {
				state.users.put(v[0], v[2]);
			}
		}
		return r;
	}

	private byte[] sysInfo(byte[] p) {
		int type = p[8] & 0xff;
		byte[] body;
		synchronized (state) {
			switch (type) {
			case 1:
				body = new byte[16];
				putInt(body, 0, state.channels);
				putInt(body, 4, state.alarmInCount);
				putInt(body, 8, state.alarmOutCount);
				body[12] = (byte) state.buildYear;
				body[13] = (byte) (state.buildYear >> 8);
				body[14] = (byte) state.buildMonth;
				body[15] = (byte) state.buildDay;
				break;
			case 2:
				body = new byte[4 + 32];
				putInt(body, 0, 2);
				for (int i = 0; i < 2; i++) {
					// Both entries carry the same fixed numbers on every call, where a real
					// recorder would report values read from its own hardware.
					putInt(body, 4 + 16 * i, 953869);
					putInt(body, 8 + 16 * i, 953869 / (i + 2));
					putInt(body, 12 + 16 * i, i);
					body[16 + 16 * i] = (byte) i;
				}
				break;
			case 4:
				body = new byte[] {(byte) state.encodeCap};
				break;
			case 7:
				body = utf8(state.serial + "\0");
				break;
			case 8:
				body = utf8(state.version);
				break;
			case 10: {
				int[][] formats = {{1, 16, 8000}, {2, 8, 8000}, {4, 8, 8000}, {1, 16, 16000}};
				body = new byte[formats.length * 8];
				for (int i = 0; i < formats.length; i++) {
					body[8 * i] = (byte) formats[i][0];
					body[8 * i + 2] = (byte) formats[i][1];
					putInt(body, 8 * i + 4, formats[i][2]);
				}
				break;
			}
			case 25:
				body = new byte[state.channels];
				java.util.Arrays.fill(body, (byte) 1);
				break;
			case 26:
				body = utf8("FTP:1:1&&SMTP:1:1&&NTP:1:1&&DHCP:1:1&&SNAP:1:1&&DEFAULTQUERY:1:1&&DAHUA.GPS:1:1&&PLAYBACKSPEEDCONTROL:1:1"
						+ (state.highVersion ? "&&Json:1:1" : ""));
				break;
			case 32: {
				int[][] caps = {{0, 25}, {3, 25}, {4, 25}};
				body = new byte[caps.length * 8];
				for (int i = 0; i < caps.length; i++) {
					putInt(body, 8 * i, caps[i][0]);
					putInt(body, 8 * i + 4, caps[i][1]);
				}
				break;
			}
			default:
				body = null;
			}
		}
		byte[] r = packet(0xa4, body);
		r[8] = p[8];
		return r;
	}

	static String configKey(byte[] p) {
		return (p[16] & 0xff) + "/" + p[17] + "/" + p[18] + "/" + p[24] + "/" + p[25];
	}

	private byte[] config(byte[] p) {
		String key = configKey(p);
		synchronized (state) {
			byte[] stored = state.configs.get(key);
			if (stored != null) {
				return stored;
			}
			byte[] b;
			int n = state.channels;
			switch (p[16] & 0xff) {
			case 0x10:
				b = new byte[8];
				putInt(b, 0, 704 * 576 * 25 * 2 * n);
				b[4] = (byte) n;
				break;
			case 0x7f:
				b = new byte[16 * n];
				for (int i = 0; i < n; i++) {
					byte[] opt = {0, 25, 1, 0, 3, 7, 4, 50, 0, 0, 0, 1};
					System.arraycopy(opt, 0, b, 16 * i, opt.length);
				}
				break;
			case 126:
				b = new byte[16 * n];
				for (int i = 0; i < 2 * n; i++) {
					java.util.Arrays.fill(b, 8 * i, 8 * i + 4, (byte) 50);
				}
				break;
			case 39:
				// Network settings are a fixed loopback entry, not the interfaces a real recorder
				// would report.
				b = utf8("eth0,127.0.0.1,255.0.0.0,02:00:00:00:00:01,127.0.0.1&&eth0");
				break;
			default:
				b = new byte[64];
			}
			state.configs.put(key, b);
			return b;
		}
	}

	private byte[] mediaAbility(int infoType) {
		if (infoType == 0xD2) {
			return utf8("ExtraResolution_1:3&25\r\nExtraResolution_1:4&25\r\n");
		}
		byte[] b = new byte[4 + 64 * 4];
		putInt(b, 0, 3);
		for (int i = 0; i < 64; i++) {
			putInt(b, 4 + 4 * i, 0x18);
		}
		return b;
	}

	private byte[] jsonConfig(int cmd, byte[] p) throws Exception {
		JSONObject req = new JSONObject(text(p));
		String method = req.optString("method");
		JSONObject params = req.optJSONObject("params");
		String name = params == null ? "" : params.optString("name");
		int id = req.optInt("id");
		JSONObject res = new JSONObject();
		res.put("id", id);
		res.put("result", true);
		byte[] body = null;
		int ret = 0;
		synchronized (state) {
			if (cmd == 0xf5) {
				String key = name + "/" + params.optInt("channel");
				if (method.endsWith("setConfig")) {
					state.newConfigs.put(key, params.getJSONObject("table").toString());
				} else {
					String v = state.newConfigs.get(key);
					if (v == null && "Encode".equals(name)) {
						v = "{\"Encode\":{\"MainFormat\":[{\"Video\":{\"FPS\":25,\"Width\":704,\"Height\":576}}],"
								+ "\"ExtraFormat\":[{\"AudioEn\":0,\"VideoEn\":1,\"Video\":{\"Width\":352,\"Height\":288,"
								+ "\"BitRateControl\":\"CBR\",\"BitRate\":256,\"FPS\":7,\"Quality\":4,\"GOP\":50}}]}}";
					}
					if (v == null) {
						ret = 2;
					} else {
						body = utf8(v);
					}
				}
			} else if (method.endsWith("getConfig")) {
				String v = state.f6Configs.get(name);
				if (v == null) {
					res.put("result", false);
				} else {
					res.put("params", new JSONObject().put("table", new JSONObject(v)));
				}
			} else if (method.endsWith("setConfig")) {
				JSONObject table = params.getJSONObject("table");
				JSONArray keys = table.names();
				for (int i = 0; keys != null && i < keys.length(); i++) {
					state.f6Configs.put(name + "." + keys.getString(i), table.get(keys.getString(i)).toString());
				}
			} else if (method.endsWith("deleteConfig")) {
				res.put("result", state.f6Configs.remove(name) != null);
			}
		}
		byte[] r = packet(cmd, cmd == 0xf6 ? utf8(res.toString()) : body);
		putInt(r, 8, id);
		r[12] = (byte) ret;
		return r;
	}

	private byte[] textCommand(Conn c, byte[] p) {
		Map<String, String> m = lines(p);
		String name = m.get("ParameterName");
		String head = "TransactionID:" + m.get("TransactionID") + "\r\nMethod:" + m.get("Method") + "\r\nParameterName:" + name + "\r\n";
		if (name == null) {
			return null;
		}
		if (name.endsWith("ControlConnection.AckSubChannel")) {
			Session s;
			synchronized (mSessions) {
				s = mSessions.get(Integer.parseInt(m.get("SessionID").trim()));
			}
			int connectId = Integer.parseInt(m.get("ConnectionID").trim());
			byte[] r = packet(REG_ACK, null);
			if (s == null || connectId < 100 || connectId >= s.nextConnectId) {
				r[8] = 1;
			} else {
				register(c, s, connectId);
			}
			return r;
		}
		if (c.session == null) {
			return null;
		}
		if (name.endsWith("ControlConnection.Passive")) {
			int ch = Integer.parseInt(m.get("TransactionID").trim()) - 1;
			if (ch < 0 || ch >= state.channels) {
				return packet(0xf4, utf8(head + "FaultCode:Error\r\n\r\n"));
			}
			int connectId;
			synchronized (mSessions) {
				connectId = c.session.nextConnectId++;
			}
			return packet(0xf4, utf8(head + "FaultCode:OK\r\nPort:" + getPort() + "\r\nConnectionID:" + connectId + "\r\n\r\n"));
		}
		if (name.contains("PlayBack.")) {
			int connectId = Integer.parseInt(m.get("ConnectionID").trim());
			Stream s = recordStream(c, connectId);
			if (name.endsWith("download")) {
				startRecord(c, Integer.parseInt(m.get("channel").trim()) - 1, connectId, seconds(m.get("StartTime")), seconds(m.get("EndTime")));
			} else if (s != null && name.endsWith("Stop")) {
				subConn(c, connectId).stopStream();
			} else if (s != null && name.endsWith("Pause")) {
				s.paused = "0".equals(m.get("Pause"));
			} else if (s != null && name.endsWith("Offset") && "1".equals(m.get("OffsetType"))) {
				s.pos = (s.start + Integer.parseInt(m.get("Length").trim())) * 1000;
			}
			return null;
		}
		if (name.endsWith("EventMessageSending.Cfg")) {
			StringBuilder sb = new StringBuilder(head);
			synchronized (state) {
				if ("SetParameterValues".equals(m.get("Method"))) {
					state.smsEnable = Integer.parseInt(m.get("Enable"));
					state.smsType = Integer.parseInt(m.get("Type"));
					state.smsTitle = m.get("Title");
					state.smsReceivers.clear();
					for (String line : text(p).split("\r\n")) {
						if (line.startsWith("Receivers:")) {
							state.smsReceivers.add(line.substring(10));
						}
					}
					sb.append("FaultCode:OK\r\n");
				} else {
					sb.append("Result:OK\r\nEnable:").append(state.smsEnable).append("\r\nType:").append(state.smsType)
							.append("\r\nTitle:").append(state.smsTitle).append("\r\n");
					for (String r : state.smsReceivers) {
						sb.append("Receivers:").append(r).append("\r\n");
					}
				}
			}
			return packet(0xf4, utf8(sb.toString()));
		}
		return null;
	}

	private byte[] alarm(byte[] p) {
		int type = p[8];
		synchronized (state) {
			if (type == 6) {
				System.arraycopy(p, 32, state.triggerModes, 0, Math.min(p.length - 32, state.triggerModes.length));
				return null;
			}
			byte[] src = type == 0 ? state.alarmInStates : (type == 1 ? state.alarmOutStates : state.triggerModes);
			byte[] r = packet(0x69, src.clone());
			r[8] = (byte) type;
			r[12] = (byte) (state.triggerMode ? 1 : 0);
			return r;
		}
	}

	private void snapshot(final Conn c, final byte ch, final byte serial) {
		new Thread(new Runnable() {
			public void run() {
				// The snapshot is a plain 352x288 JPEG in the channel's colour, not a picture
				// taken from a camera as on a real recorder.
				byte[] img = jpeg(ch);
				try {
					// chunks of the JPEG, then a packet with an empty body that ends the picture
					for (int off = 0; off < img.length; off += 4096) {
						byte[] r = packet(SNAP_DATA, java.util.Arrays.copyOfRange(img, off, Math.min(img.length, off + 4096)));
						r[8] = ch;
						r[25] = serial;
						c.send(r);
					}
					byte[] end = packet(SNAP_DATA, null);
					end[8] = ch;
					end[25] = serial;
					c.send(end);
					synchronized (state) {
						state.snapshotsSent++;
					}
				} catch (IOException e) {
					c.close();
				}
			}
		}, "dvr-snap").start();
	}

	private void gps(final Conn c, boolean start, final int interval) {
		synchronized (state) {
			state.gpsSubscribed = start;
		}
		if (!start || c.gpsThread != null) {
			return;
		}
		c.gpsThread = new Thread(new Runnable() {
			public void run() {
				try {
					for (int n = 0; c.open; n++) {
						synchronized (state) {
							if (!state.gpsSubscribed) {
								break;
							}
						}
						// 31.23 N, 121.47 E, moving slowly east
						String csv = (90000000 + 31230000) + "," + (180000000 + 121470000 + n * 10) + ",36,12,90,0,1,1,8";
						c.send(packet(GPS_DATA, utf8(csv)));
						Thread.sleep(Math.max(1, interval) * 1000L);
					}
				} catch (Exception e) {
					c.close();
				}
				c.gpsThread = null;
			}
		}, "dvr-gps");
		c.gpsThread.start();
	}

	private void talk(final Conn c, boolean start, final int encodeType) {
		if (!start || c.talkThread != null) {
			return;
		}
		c.talkThread = new Thread(new Runnable() {
			public void run() {
				try {
					while (c.open) {
						synchronized (state) {
							if (!state.talking) {
								break;
							}
						}
						long ms = System.currentTimeMillis();
						byte[] f = frame(3, 0, encodeType, 1, ms / 1000, (int) (ms % 1000), 8000, 0, tone(encodeType, 8000));
						byte[] r = packet(TALK_DATA, f);
						c.send(r);
						Thread.sleep(40);
					}
				} catch (Exception e) {
					c.close();
				}
				c.talkThread = null;
			}
		}, "dvr-talk");
		c.talkThread.start();
	}
}
