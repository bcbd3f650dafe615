package com.mm.android.avnetsdk.operate;

import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.tplayer.Event;

/**
 * One request to a device and the reply it waits for. The receive side parses the reply into the
 * recv PDU, then sets the wait event and notifies under its monitor.
 */
public class COperate {
	private OpType m_type = OpType.NULL;
	private IPDU m_sendPDU = null;
	private IPDU m_recvPDU = null;
	/**
	 * Created unsignalled, so a waiter blocks until the reply has been handled.
	 */
	private Event m_waitEvent = new Event(false);

	public COperate() {
	}

	public COperate(OpType type) {
		m_type = type;
	}

	public void setSendPDU(IPDU pdu) {
		m_sendPDU = pdu;
	}

	public IPDU getSendPDU() {
		return m_sendPDU;
	}

	public void setRecvPDU(IPDU pdu) {
		m_recvPDU = pdu;
	}

	public IPDU getRecvPDU() {
		return m_recvPDU;
	}

	/**
	 * Callers keep the recv object and read the parsed reply from it after the wait.
	 */
	public void setSRPDU(IPDU send, IPDU recv) {
		m_sendPDU = send;
		m_recvPDU = recv;
	}

	public Event getWaitEvent() {
		return m_waitEvent;
	}
}
