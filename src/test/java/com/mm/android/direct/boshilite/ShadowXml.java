/*
 * Replaces android.util.Xml.parse(InputStream, Encoding, ContentHandler) in tests that list this
 * shadow, handing the stream to a JDK SAX reader that calls the given handler.
 */
package com.mm.android.direct.boshilite;

import android.util.Xml;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** Robolectric has no native Expat behind Xml.parse(InputStream, ...); the JDK's SAX parser stands in. */
@Implements(Xml.class)
public class ShadowXml {
	@Implementation
	protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Makes startElement receive namespace URIs and local names.
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(in));
	}
}
