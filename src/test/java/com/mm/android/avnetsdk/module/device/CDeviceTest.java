/*
 * Runs CDevice's main socket against a local ServerSocket that plays the device. Eight requests
 * are queued with pushOperate, and the peer reads exactly their bytes. The peer then writes nine
 * replies in reverse order, one of them unrequested, split into irregular chunks. Each operation
 * must end up holding its own reply. The 0xa3 replies carry a key neither request used, yet must
 * reach the two 0xa3 requests in sending order. The long body must arrive whole.
 */
package com.mm.android.avnetsdk.module.device;

import static org.junit.Assert.*;

import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.protocolstack.IPDU;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** Reply matching in CDevice and packet cutting in CTcpSocket, against a scripted peer. */
public class CDeviceTest {

	/**
	 * A minimal IPDU that sends the given bytes and keeps whatever Deserialize receives, so the
	 * test can read the raw reply.
	 */
	private static class Pdu implements IPDU {
		byte[] data;

		Pdu(byte[] d) {
			data = d;
		}

		public byte[] Serialize() {
			return data;
		}

		public boolean Deserialize(byte[] serialize) {
			data = serialize;
			return true;
		}
	}

	/** A packet: command, [8..11] = key, the body, and the body length at [4..7]. */
	private static byte[] packet(int nCmd, int nKey, String strBody) {
		// Only the low two bytes of the length and the key are written; the 5000-byte body fits
		// because 5000 < 65536.
		byte[] body = strBody.getBytes();
		byte[] p = new byte[32 + body.length];
		p[0] = (byte) nCmd;
		p[4] = (byte) body.length;
		p[5] = (byte) (body.length >> 8);
		p[8] = (byte) nKey;
		p[9] = (byte) (nKey >> 8);
		System.arraycopy(body, 0, p, 32, body.length);
		return p;
	}

	private static String pad(String s, int n) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < n) {
			sb.append('.');
		}
		return sb.toString();
	}

	@Test
	public void repliesReachTheirRequestWhateverTheOrderAndCutting() throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		CDevice device = new CDevice();
		// Backlog 1 holds the pending connection, so connect can return 0 before accept runs.
		assertEquals(0, device.getMainSocket().connect("127.0.0.1", server.getLocalPort(), 3000));
		Socket peer = server.accept();

		byte[][] requests = {
			packet(0xf6, 0x107, ""), packet(0xf6, 0x207, ""),
			packet(0xf4, 0, "Method:x\r\nTransactionID:3\r\n"), packet(0xf4, 0, "TransactionID:13\r\n"),
			packet(0xa4, 2, ""), packet(0xa4, 5, ""),
			packet(0xa3, 1, ""), packet(0xa3, 2, ""),
		};
		COperate[] ops = new COperate[requests.length];
		int nSent = 0;
		for (int i = 0; i < ops.length; i++) {
			nSent += requests[i].length;
			ops[i] = new COperate();
			// Each operation gets an empty receive PDU, whose data the device fills when the reply
			// arrives.
			ops[i].setSRPDU(new Pdu(requests[i]), new Pdu(null));
			assertEquals(0, device.pushOperate(ops[i]));
		}
		DataInputStream in = new DataInputStream(peer.getInputStream());
		// Reading exactly the sum of the request lengths shows that every queued request was sent
		// in full before any reply goes out.
		in.readFully(new byte[nSent]);

		// answers in reverse order, one unasked, one body longer than a read, all in odd pieces
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		// The unrequested 0xf6 reply with key 0x307 comes first; it must not disturb the matching
		// of the rest.
		all.write(packet(0xf6, 0x307, "stray"));
		// This 5032-byte packet spans several of the written pieces, so the receiver must
		// reassemble it from its length field.
		all.write(packet(0xa3, 9, pad("a3-1", 5000)));
		all.write(packet(0xa3, 9, "a3-2"));
		all.write(packet(0xa4, 5, "sys5"));
		all.write(packet(0xa4, 2, "sys2"));
		all.write(packet(0xf4, 0, "TransactionID:13\r\nFaultCode:OK\r\n"));
		all.write(packet(0xf4, 0, "TransactionID:3\r\nFaultCode:OK\r\n"));
		all.write(packet(0xf6, 0x207, "seq207"));
		all.write(packet(0xf6, 0x107, "seq107"));
		byte[] bytes = all.toByteArray();
		OutputStream out = peer.getOutputStream();
		// The cumulative cuts 1 and 31 fall inside the first 32-byte header, and 4070 falls inside
		// the 5032-byte packet. This exercises both header and body reassembly. After the list
		// runs out, pieces are 41 bytes.
		int[] cuts = {1, 30, 2, 37, 4000, 1100, 3};
		int off = 0;
		for (int i = 0; off < bytes.length; i++) {
			int n = Math.min(i < cuts.length ? cuts[i] : 41, bytes.length - off);
			out.write(bytes, off, n);
			out.flush();
			off += n;
			// The pause makes it likely that each piece reaches the reader separately instead of
			// merging in the socket buffer.
			Thread.sleep(5);
		}

		String[] expected = {"seq107", "seq207", "TransactionID:3", "TransactionID:13", "sys2", "sys5", "a3-1", "a3-2"};
		for (int i = 0; i < ops.length; i++) {
			// Waits up to about 2 seconds per operation for its event to be set before checking
			// the reply.
			for (int t = 0; t < 200 && !ops[i].getWaitEvent().bSet; t++) {
				Thread.sleep(10);
			}
			byte[] reply = ((Pdu) ops[i].getRecvPDU()).data;
			assertNotNull("reply " + i, reply);
			// Replies are compared by prefix, because the padded body and the session replies
			// carry more text after the expected start.
			assertTrue(i + ": " + new String(reply, 32, reply.length - 32), new String(reply, 32, reply.length - 32).startsWith(expected[i]));
		}
		// The first 0xa3 reply must be the full 32-byte header plus the 5000-byte padded body.
		assertEquals(32 + 5000, ((Pdu) ops[6].getRecvPDU()).data.length);

		device.clean();
		peer.close();
		server.close();
	}
}
