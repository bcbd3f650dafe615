/*
 * Stands for one logged-in device and serves as its handle. Requests are serialized and written on
 * the main socket; those expecting a reply are queued with their command byte, match key and send
 * time, and the main socket's reader thread feeds each packet to onPacket, which hands GPS,
 * snapshot and talk data to the registered handlers or completes a matching pending request and
 * wakes its waiter. Packets from data sockets go to the listener registered for that socket. A
 * break of the main socket marks the device disconnected once and tells the status listener, the
 * talk handle and every data listener.
 */
package com.mm.android.avnetsdk.module.device;

import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.alarmSubscibe.CGpsSubscibe;
import com.mm.android.avnetsdk.module.capturePicture.CCapture;
import com.mm.android.avnetsdk.module.talk.CTalk;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.Afk_connect_param_t;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.protocolstack.Afk_dvrdevice_info;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.LogoutRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A logged-in device: the main connection, the data connections, and the requests waiting for
 * their replies. Replies are matched as the wire rules say: 0xf6 and 0xf5 by the sequence id at [8..11],
 * 0xf4 by the TransactionID line, 0xa4 by the type byte [8], any other command by its byte alone,
 * oldest first.
 */
public class CDevice implements AV_HANDLE {
	public static final int CMD_MEDIA_DATA = 0xbc;
	public static final int CMD_SNAP_DATA = 0x15;
	public static final int CMD_GPS_DATA = 0x6b;
	public static final int CMD_TALK_DATA = 0x1f;

	/** Receives what arrives on one data connection. */
	public interface IDataListener {
		void onData(byte[] pkt, int nLen);

		void onDisConnect();
	}

	/** Per-device registry of the handles that take unasked data. */
	public class OperateData {
		private CGpsSubscibe m_gps = null;
		private CTalk m_talk = null;
		private List<CCapture> m_captures = new LinkedList<CCapture>();
		private Map<CTcpSocket, IDataListener> m_dataListeners = new HashMap<CTcpSocket, IDataListener>();

		public synchronized void setGps(CGpsSubscibe gps) {
			m_gps = gps;
		}

		public synchronized void addCapture(CCapture capture) {
			m_captures.add(capture);
		}

		public synchronized void setTalk(CTalk talk) {
			m_talk = talk;
		}

		public synchronized void addDataListener(CTcpSocket socket, IDataListener listener) {
			m_dataListeners.put(socket, listener);
		}

		public synchronized void removeDataListener(CTcpSocket socket) {
			m_dataListeners.remove(socket);
		}
	}

	private static class Pending {
		COperate op;
		int nCmd;
		String strKey;
		long nTime;
	}

	/**
	 * Built with this device as owner, so its reader passes packets to onPacket from the start
	 * instead of taking the first one as a register ack.
	 */
	private CTcpSocket m_mainSocket = new CTcpSocket(this);
	/**
	 * Keyed by connect id and guarded by its own lock, since caller threads add and remove sockets
	 * while clean closes them all.
	 */
	private Map<Integer, CTcpSocket> m_subSockets = new HashMap<Integer, CTcpSocket>();
	/**
	 * Kept in send order; dispatchReply scans from the front, which gives the oldest-first
	 * matching.
	 */
	private List<Pending> m_pending = new LinkedList<Pending>();
	private OperateData m_operateData = new OperateData();
	private ConnectStatusListener m_connStatusListener = null;
	private Afk_dvrdevice_info m_devInfo = null;
	private String m_strDevIp = null;
	private int m_nDevPort = 0;
	private String m_strUser = null;
	private boolean m_bSupportSub = true;
	private int m_nChnCfgProVersion = 0;
	/**
	 * volatile: set by the reader thread in onDisConnect or by clean, read by caller threads in
	 * pushOperate and heartbeat.
	 */
	private volatile boolean m_bDisConnect = false;

	public CDevice() {
	}

	public void setConnectStatusListener(ConnectStatusListener listener) {
		m_connStatusListener = listener;
	}

	public CTcpSocket getMainSocket() {
		return m_mainSocket;
	}

	public OperateData getOperateData() {
		return m_operateData;
	}

	public void updateDeviceInfo(Afk_dvrdevice_info devInfo, String strIp, int nPort, String strUser, String strPwd) {
		m_devInfo = devInfo;
		m_strDevIp = strIp;
		m_nDevPort = nPort;
		m_strUser = strUser;
	}

	public Afk_dvrdevice_info getDevInfo() {
		return m_devInfo;
	}

	public String getDevIp() {
		return m_strDevIp;
	}

	public int getDevPort() {
		return m_nDevPort;
	}

	public String getUserName() {
		return m_strUser;
	}

	public void setSupportSub(boolean bSupport) {
		m_bSupportSub = bSupport;
	}

	public boolean isSupportSub() {
		return m_bSupportSub;
	}

	public int getChnCfgProVersion() {
		return m_nChnCfgProVersion;
	}

	public void setChnCfgProVersion(int nVer) {
		m_nChnCfgProVersion = nVer;
	}

	public boolean isDisConnect() {
		return m_bDisConnect;
	}

	/**
	 * A different socket already under the same id is closed after the lock is released; setDevice
	 * then routes the new socket's packets to this device.
	 */
	public void addSubTcpSocket(int nConnectID, CTcpSocket socket) {
		CTcpSocket old;
		synchronized (m_subSockets) {
			old = m_subSockets.put(nConnectID, socket);
		}
		if (old != null && old != socket) {
			old.close();
		}
		socket.setDevice(this);
	}

	public CTcpSocket getSubTcpSocket(int nConnectID) {
		synchronized (m_subSockets) {
			return m_subSockets.get(nConnectID);
		}
	}

	/**
	 * The listener is dropped before the socket closes, so packets read until then find no
	 * listener.
	 */
	public void removeSubTcpSocket(int nConnectID) {
		CTcpSocket socket;
		synchronized (m_subSockets) {
			socket = m_subSockets.remove(nConnectID);
		}
		if (socket != null) {
			m_operateData.removeDataListener(socket);
			socket.close();
		}
	}

	/**
	 * Opens the data connection of one stream: below version 6 the login port with the channel as
	 * connect id (reused when login already opened it), from 6 on a session of its own. Returns the
	 * connect id, or -1.
	 */
	public int createDataConnect(int nChannelID) {
		Afk_connect_param_t connParam = new Afk_connect_param_t();
		// Returns -1 before device info is set or when the config module cannot set up a session;
		// on success connParam holds the connect id to use.
		if (null == m_devInfo || !CManager.instance().getConfigMdl().SetupSession(this, nChannelID, connParam)) {
			return -1;
		}
		boolean bOldVersion = m_devInfo.protocol_version < 6;
		// Example: with protocol version 5 and connect id 2 already open, 2 is returned and no new
		// connection is made.
		if (bOldVersion && getSubTcpSocket(connParam.nConnectID) != null) {
			return connParam.nConnectID;
		}
		if (!CManager.instance().getDeviceMdl().createOneSubConnect(this, connParam, connParam.nConnectID, bOldVersion)) {
			return -1;
		}
		return connParam.nConnectID;
	}

	public void closeDataConnect(int nConnectID) {
		// From version 6 each stream owns its socket, so it is closed; below 6 the socket is
		// shared, so only this stream's listener goes and the socket stays open.
		if (m_devInfo != null && m_devInfo.protocol_version >= 6) {
			removeSubTcpSocket(nConnectID);
		} else {
			CTcpSocket socket = getSubTcpSocket(nConnectID);
			if (socket != null) {
				m_operateData.removeDataListener(socket);
			}
		}
	}

	/** Sends without waiting. An operation with a recv PDU stays pending until its reply comes. */
	public int pushOperate(COperate op) {
		// A disconnected device refuses every send with -1.
		if (null == op || null == op.getSendPDU() || m_bDisConnect) {
			return -1;
		}
		byte[] data = op.getSendPDU().Serialize();
		// Anything shorter than the 32-byte header cannot be a packet and is not sent.
		if (null == data || data.length < 32) {
			return -1;
		}
		if (op.getSendPDU() instanceof LogoutRequest) {
			// the device closes the connection after a logout; that is no disconnect
			m_mainSocket.setDetectDisconnect(false);
		}
		// The entry is queued before the write, so a reply that arrives before write returns still
		// finds it.
		Pending p = null;
		if (op.getRecvPDU() != null) {
			p = new Pending();
			p.op = op;
			p.nCmd = data[0] & 0xff;
			// The key comes from the request bytes by the same rules applied to the reply; it is
			// null for commands matched by their byte alone.
			p.strKey = getMatchKey(data);
			p.nTime = System.currentTimeMillis();
			synchronized (m_pending) {
				m_pending.add(p);
			}
		}
		// On a failed write the entry is removed so it cannot take a later reply meant for another
		// request.
		if (m_mainSocket.write(0, data) < 0) {
			removePending(op);
			return -1;
		}
		return 0;
	}

	public int pushOperate(COperate op, int nWaitTime) {
		// The send happens while holding the wait event's lock; dispatchReply needs the same lock
		// to signal, so a reply that arrives before wait() blocks until wait releases the lock and
		// cannot be lost. An interrupt or timeout falls through to the bSet check, and a timeout
		// removes the pending entry.
		synchronized (op.getWaitEvent()) {
			if (0 != pushOperate(op)) {
				return -1;
			}
			try {
				op.getWaitEvent().wait(nWaitTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (op.getWaitEvent().bSet) {
				return 0;
			}
		}
		removePending(op);
		return -1;
	}

	/** The sequence or TransactionID is read back from the request bytes themselves. */
	public int pushAsSequenceOperate(IPDU req, IPDU rsp, int nSequence, int nWaitTime) {
		COperate op = new COperate();
		op.setSRPDU(req, rsp);
		return pushOperate(op, nWaitTime);
	}

	public void heartbeat() {
		if (!m_bDisConnect) {
			// Writes the socket's keep-alive bytes, if any were set, only while the device is
			// connected.
			m_mainSocket.keepLive();
		}
	}

	public void clean() {
		// Marked first so pushOperate and heartbeat stop before the sockets close; waiters of the
		// cleared entries are not woken and run to their timeout.
		m_bDisConnect = true;
		m_mainSocket.close();
		synchronized (m_subSockets) {
			for (CTcpSocket socket : m_subSockets.values()) {
				socket.close();
			}
			m_subSockets.clear();
		}
		synchronized (m_pending) {
			m_pending.clear();
		}
	}

	/**
	 * Runs on a socket's reader thread. Data-socket packets go only to that socket's listener and
	 * are dropped when none is registered.
	 */
	void onPacket(CTcpSocket socket, byte[] pkt) {
		int nCmd = pkt[0] & 0xff;
		int nLen = pkt.length;
		if (socket != m_mainSocket) {
			IDataListener listener;
			synchronized (m_operateData) {
				listener = m_operateData.m_dataListeners.get(socket);
			}
			if (listener != null) {
				listener.onData(pkt, nLen);
			}
			return;
		}
		if (CMD_GPS_DATA == nCmd) {
			CGpsSubscibe gps = m_operateData.m_gps;
			if (gps != null) {
				// The 32-byte header is skipped; the handler gets the body from offset 32.
				gps.onData(pkt, 32, nLen - 32);
			}
		} else if (CMD_SNAP_DATA == nCmd) {
			List<CCapture> captures;
			synchronized (m_operateData) {
				// Copied under the lock so handlers run without holding it while other threads add
				// captures.
				captures = new LinkedList<CCapture>(m_operateData.m_captures);
			}
			for (CCapture capture : captures) {
				// Every capture whose channel id equals byte 8 of the header gets the whole
				// packet, header included.
				if (capture.getChannelId() == pkt[8]) {
					capture.onData(pkt, nLen);
				}
			}
		} else if (CMD_TALK_DATA == nCmd) {
			CTalk talk = m_operateData.m_talk;
			if (talk != null) {
				talk.onData(pkt, 32, nLen - 32);
			}
		} else {
			// Anything else on the main socket is taken as a reply to a pending request.
			dispatchReply(nCmd, pkt);
		}
	}

	private void dispatchReply(int nCmd, byte[] pkt) {
		String strKey = getMatchKey(pkt);
		// Entries older than nWaitTime plus one second are dropped during the scan; with the
		// default 5000 ms, anything sent more than 6000 ms ago is discarded even if it would
		// match.
		long nExpire = System.currentTimeMillis() - CManager.instance().getNetWorkParam().nWaitTime - 1000;
		COperate op = null;
		synchronized (m_pending) {
			Iterator<Pending> iter = m_pending.iterator();
			while (iter.hasNext()) {
				Pending p = iter.next();
				if (p.nTime < nExpire) {
					iter.remove();
				} else if (p.nCmd == nCmd && (null == strKey || null == p.strKey || strKey.equals(p.strKey))) {
					iter.remove();
					op = p.op;
					break;
				}
			}
		}
		if (null == op) {
			return;
		}
		try {
			// A reply that fails to deserialize is dropped after its entry was removed, so its
			// waiter times out.
			op.getRecvPDU().Deserialize(pkt);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		synchronized (op.getWaitEvent()) {
			op.getWaitEvent().setEvent();
			op.getWaitEvent().notifyAll();
		}
	}

	private void removePending(COperate op) {
		synchronized (m_pending) {
			Iterator<Pending> iter = m_pending.iterator();
			while (iter.hasNext()) {
				if (iter.next().op == op) {
					iter.remove();
				}
			}
		}
	}

	private static String getMatchKey(byte[] data) {
		int nCmd = data[0] & 0xff;
		if (0xf6 == nCmd || 0xf5 == nCmd) {
			// Example: bytes 8..11 = 01 02 00 00 give the key "513", read little-endian.
			return String.valueOf((data[8] & 0xff) | ((data[9] & 0xff) << 8) | ((data[10] & 0xff) << 16) | ((data[11] & 0xff) << 24));
		} else if (0xa4 == nCmd) {
			return String.valueOf(data[8]);
		} else if (0xf4 == nCmd) {
			// The body is decoded with the platform default charset; the value runs from after the
			// 14-character label to the next carriage return or the end and is trimmed, so
			// "TransactionID: 42\r\n" gives "42".
			String strBody = new String(data, 32, data.length - 32);
			int nPos = strBody.indexOf("TransactionID:");
			if (nPos < 0) {
				return null;
			}
			int nEnd = strBody.indexOf('\r', nPos);
			return strBody.substring(nPos + 14, nEnd < 0 ? strBody.length() : nEnd).trim();
		}
		return null;
	}

	void onDisConnect(CTcpSocket socket) {
		// Only a break of the main socket counts, and only once: m_bDisConnect stops repeats and
		// also silences breaks after clean.
		if (socket != m_mainSocket || m_bDisConnect) {
			return;
		}
		m_bDisConnect = true;
		if (m_connStatusListener != null) {
			// The status listener, the talk handle and the data listeners all run on the reader
			// thread that saw the break.
			m_connStatusListener.onConnectStatus(this, false, m_strDevIp, m_nDevPort, null);
		}
		CTalk talk = m_operateData.m_talk;
		if (talk != null) {
			talk.onDisConnect();
		}
		List<IDataListener> listeners;
		synchronized (m_operateData) {
			listeners = new LinkedList<IDataListener>(m_operateData.m_dataListeners.values());
		}
		for (IDataListener listener : listeners) {
			listener.onDisConnect();
		}
	}
}
