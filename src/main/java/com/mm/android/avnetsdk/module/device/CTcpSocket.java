/*
 * Wraps a blocking java.net.Socket with one daemon reader thread per connection. The reader reads
 * a header, takes a little-endian body length from it, reads the body and passes the whole packet
 * either to the register-ack slot guarded by m_registerEvent or to the owning CDevice. Writes are
 * serialized on the object. A read or write error closes the socket and, when disconnect detection
 * is on, reports to the device; an explicit close reports nothing.
 */
package com.mm.android.avnetsdk.module.device;

import com.mm.android.avnetsdk.CManager;
import com.mm.android.tplayer.Event;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * One TCP connection to a device. A reader thread cuts the stream into packets (32-byte header,
 * body length at [4..7]) and hands them to the owning device. Until a device owns the socket, the
 * first packet is taken as the sub-connection register ack.
 */
public class CTcpSocket {
	private static final int HEADER_SIZE = 32;
	private static final int CMD_REGISTER_ACK = 0xf2;

	/**
	 * The reader stores the packet in m_registerAck before setting and notifying under this
	 * event's lock, so a waiter that sees the event set also sees the packet.
	 */
	public Event m_registerEvent = new Event(false);
	public byte[] m_registerAck = null;

	private Socket m_socket = null;
	private InputStream m_in = null;
	private OutputStream m_out = null;
	private CDevice m_device = null;
	private byte[] m_keepLiveBuf = null;
	private boolean m_bDetectDisconnect = false;
	private boolean m_bReconnectEnable = false;
	private volatile boolean m_bClosed = false;

	public CTcpSocket() {
	}

	CTcpSocket(CDevice device) {
		m_device = device;
	}

	void setDevice(CDevice device) {
		m_device = device;
	}

	public int connect(String strIP, int nPort, int nTimeout) {
		try {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(strIP, nPort), nTimeout);
			socket.setTcpNoDelay(true);
			m_socket = socket;
			m_in = socket.getInputStream();
			m_out = socket.getOutputStream();
		} catch (Exception e) {
			return -1;
		}
		m_bClosed = false;
		Thread reader = new Thread("TcpRecv " + strIP + ":" + nPort) {
			public void run() {
				recvLoop();
			}
		};
		reader.setDaemon(true);
		reader.start();
		return 0;
	}

	/**
	 * Each attempt uses a new object; a pause of nSpanTime follows every failure, the last one
	 * included, so with the defaults 3 failed tries take up to 3 × (3000 + 500) = 10500 ms. Zero
	 * tries or an interrupt during a pause return null.
	 */
	public static CTcpSocket connectWithRetry(String strIP, int nPort, int nTryNum, int nSpanTime) {
		for (int i = 0; i < nTryNum; i++) {
			CTcpSocket socket = new CTcpSocket();
			if (0 == socket.connect(strIP, nPort, CManager.instance().getNetWorkParam().nConnTime)) {
				return socket;
			}
			try {
				Thread.sleep(nSpanTime);
			} catch (InterruptedException e) {
				break;
			}
		}
		return null;
	}

	/**
	 * The lock keeps two packets from interleaving on the stream; the result is the byte count or
	 * -1, and a write error breaks the connection.
	 */
	public int write(int nType, byte[] data) {
		OutputStream out = m_out;
		if (null == out || null == data || m_bClosed) {
			return -1;
		}
		try {
			synchronized (this) {
				out.write(data);
				out.flush();
			}
		} catch (IOException e) {
			onBroken();
			return -1;
		}
		return data.length;
	}

	public void close() {
		// Set before closing so the reader's resulting exception is ignored by onBroken.
		m_bClosed = true;
		try {
			if (m_socket != null) {
				m_socket.close();
			}
		} catch (IOException e) {
		}
	}

	public void setDetectDisconnect(boolean bDetect) {
		m_bDetectDisconnect = bDetect;
	}

	public void setKeepLiveBuf(byte[] buf) {
		m_keepLiveBuf = buf;
	}

	public void setReconnectEnable(boolean bEnable) {
		m_bReconnectEnable = bEnable;
	}

	void keepLive() {
		if (m_keepLiveBuf != null) {
			write(0, m_keepLiveBuf);
		}
	}

	private void recvLoop() {
		byte[] header = new byte[HEADER_SIZE];
		try {
			while (!m_bClosed) {
				readFully(header, 0, HEADER_SIZE);
				// Little-endian: header bytes 4..7 = 10 00 00 00 give a 16-byte body and a 48-byte
				// packet.
				int nLen = (header[4] & 0xff) | ((header[5] & 0xff) << 8) | ((header[6] & 0xff) << 16) | ((header[7] & 0xff) << 24);
				byte[] pkt = new byte[HEADER_SIZE + nLen];
				System.arraycopy(header, 0, pkt, 0, HEADER_SIZE);
				readFully(pkt, HEADER_SIZE, nLen);
				CDevice device = m_device;
				// A 0xf2 packet goes to the register slot even on an owned socket, and a later ack
				// overwrites an earlier one.
				if (null == device || CMD_REGISTER_ACK == (pkt[0] & 0xff)) {
					synchronized (m_registerEvent) {
						m_registerAck = pkt;
						m_registerEvent.setEvent();
						m_registerEvent.notifyAll();
					}
				} else {
					device.onPacket(this, pkt);
				}
			}
		} catch (Exception e) {
			onBroken();
		}
	}

	/**
	 * Loops because read may return fewer bytes than asked; end of stream becomes an IOException
	 * that ends recvLoop through onBroken.
	 */
	private void readFully(byte[] buf, int nOff, int nLen) throws IOException {
		while (nLen > 0) {
			int n = m_in.read(buf, nOff, nLen);
			if (n < 0) {
				throw new IOException("closed");
			}
			nOff += n;
			nLen -= n;
		}
	}

	private void onBroken() {
		// Runs once per connection: close sets m_bClosed, so a second error, or the reader's error
		// after an explicit close, returns here.
		if (m_bClosed) {
			return;
		}
		close();
		if (m_bDetectDisconnect && m_device != null) {
			m_device.onDisConnect(this);
		}
	}
}
