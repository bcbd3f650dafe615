// Stands in for the DDNS web service that DeviceManagerActivity asks for getDeviceList by SOAP 1.1.
package com.mm.android.stub.ddns;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A loopback HTTP server answering getDeviceList for the accounts it holds. The app's fixed DDNS
 * URL reaches it through http.proxyHost=127.0.0.1 and http.proxyPort=port(): every request is
 * served, whatever host it names. errorCode 0 lists the devices, 1 an account without devices,
 * 2 an unknown account or a wrong password.
 */
public class DdnsServer {
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String NAMESPACE = "http://webservice.ddns.vendor.example/";

	private final Map<String, String> m_passwords = new HashMap<String, String>();
	private final Map<String, List<String[]>> m_devices = new HashMap<String, List<String[]>>();
	private HttpServer m_server;

	public synchronized void addAccount(String strEmail, String strPassword) {
		m_passwords.put(strEmail, strPassword);
		if (!m_devices.containsKey(strEmail))
			m_devices.put(strEmail, new ArrayList<String[]>());
	}

	/** Adds a device to an account added before; domainName as the service returns it. */
	public synchronized void addDevice(String strEmail, String strDevName, String strDomainName, int nPort) {
		m_devices.get(strEmail).add(new String[] { strDevName, strDomainName, String.valueOf(nPort) });
	}

	/** Starts on 127.0.0.1 (nPort 0 picks a free port) and returns the port. */
	public int start(int nPort) throws IOException {
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), nPort), 0);
		m_server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				answer(ex);
			}
		});
		m_server.start();
		return port();
	}

	public int port() {
		return m_server.getAddress().getPort();
	}

	public void stop() {
		if (m_server != null) {
			m_server.stop(0);
			m_server = null;
		}
	}

	private void answer(HttpExchange ex) throws IOException {
		String strXml;
		int nCode = 200;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document doc = f.newDocumentBuilder().parse(ex.getRequestBody());
			if (doc.getElementsByTagNameNS(NAMESPACE, "getDeviceList").getLength() == 0)
				throw new IOException("no getDeviceList");
			strXml = deviceList(text(doc, "email"), text(doc, "password"));
		} catch (Exception e) {
			nCode = 500;
			strXml = "<S:Fault><faultcode>S:Client</faultcode><faultstring>" + escape(e.toString())
					+ "</faultstring></S:Fault>";
		}
		byte[] data = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><S:Envelope xmlns:S=\"" + ENV + "\"><S:Body>"
				+ strXml + "</S:Body></S:Envelope>").getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
		ex.sendResponseHeaders(nCode, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	private synchronized String deviceList(String strEmail, String strPassword) {
		StringBuilder sb = new StringBuilder("<ns2:getDeviceListResponse xmlns:ns2=\"" + NAMESPACE + "\"><return>");
		String strPass = m_passwords.get(strEmail);
		List<String[]> devices = m_devices.get(strEmail);
		if (strPass == null || !strPass.equals(strPassword)) {
			sb.append("<errorCode>2</errorCode>");
		} else if (devices.isEmpty()) {
			sb.append("<errorCode>1</errorCode>");
		} else {
			sb.append("<errorCode>0</errorCode>");
			for (String[] dev : devices) {
				sb.append("<deviceList><devname>").append(escape(dev[0])).append("</devname><domainName>")
						.append(escape(dev[1])).append("</domainName><port>").append(dev[2]).append("</port></deviceList>");
			}
		}
		return sb.append("</return></ns2:getDeviceListResponse>").toString();
	}

	private static String text(Document doc, String strName) {
		NodeList nodes = doc.getElementsByTagNameNS("*", strName);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Usage: DdnsServer port [email:password[:devname:domainName:devport]]... Then run the app's JVM
	 * with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=port.
	 */
	public static void main(String[] args) throws IOException {
		DdnsServer server = new DdnsServer();
		for (int i = 1; i < args.length; i++) {
			String[] f = args[i].split(":");
			server.addAccount(f[0], f[1]);
			if (f.length >= 5)
				server.addDevice(f[0], f[2], f[3], Integer.parseInt(f[4]));
		}
		int nPort = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("DDNS stand-in on 127.0.0.1:" + nPort + " (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + nPort + ")");
	}
}
