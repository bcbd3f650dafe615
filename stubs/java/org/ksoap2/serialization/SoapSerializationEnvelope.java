// Replaces the ksoap2 SOAP client (org.ksoap2), which no registry here serves: writes bodyOut and reads bodyIn as SOAP 1.1 XML.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds the request XML by joining strings and reads the reply through DOM; unlike ksoap2, it
 * writes no xsi:type attributes on the properties.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/** The request: Envelope/Body holding bodyOut, its properties as unqualified child elements. */
	public void write(OutputStream out) throws IOException {
		SoapObject so = (SoapObject) bodyOut;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Header /><v:Body>");
		sb.append("<n0:").append(so.name).append(" xmlns:n0=\"").append(escape(so.namespace)).append("\">");
		for (int i = 0; i < so.getPropertyCount(); i++) {
			Object value = so.getProperty(i);
			sb.append('<').append(so.propNames.get(i)).append('>');
			if (value != null)
				sb.append(escape(value.toString()));
			sb.append("</").append(so.propNames.get(i)).append('>');
		}
		sb.append("</n0:").append(so.name).append("></v:Body></v:Envelope>");
		out.write(sb.toString().getBytes("UTF-8"));
	}

	/** The response: bodyIn is the first element in Body; elements with child elements become SoapObjects, the others their text. */
	public void parse(InputStream in) throws IOException {
		Element root;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			root = f.newDocumentBuilder().parse(in).getDocumentElement();
		} catch (Exception e) {
			throw new IOException(e.toString());
		}
		Element body = firstChild(root, "Body");
		Element content = body == null ? null : firstChild(body, null);
		if (content == null)
			throw new IOException("no SOAP body");
		if (ENV.equals(content.getNamespaceURI()) && "Fault".equals(content.getLocalName()))
			throw new IOException("SOAP fault: " + content.getTextContent());
		bodyIn = read(content);
	}

	private static Object read(Element e) {
		// An element with no child elements gives its text as a plain String, where ksoap2 gives a
		// SoapPrimitive; href/id references are not resolved.
		if (firstChild(e, null) == null)
			return e.getTextContent();
		SoapObject so = new SoapObject(e.getNamespaceURI(), e.getLocalName());
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE)
				so.addProperty(n.getLocalName(), read((Element) n));
		}
		return so;
	}

	private static Element firstChild(Element e, String localName) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(n.getLocalName())))
				return (Element) n;
		}
		return null;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
