/*
 * Parses an XML stream into an XmlElement tree through a SAX handler. The handler tracks the
 * element being filled in current: a start tag creates a node, attaches it to current and makes it
 * current; an end tag goes back to the parent; text goes to current. The first element seen
 * becomes the root that parse returns.
 */
package com.inet.report.config.datasource;

import com.inet.report.ReportHelper;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class XmlReader {
	private final ParserAdapter parser;
	private XmlElement root = null;
	private XmlElement current = null;

	public XmlReader() throws Exception {
		SAXParser saxParser = ReportHelper.getSaxParserFactory().newSAXParser();
		this.parser = new ParserAdapter(saxParser.getParser());
		this.parser.setContentHandler(new SaxHandler());
	}

	public XmlElement parse(InputStream is) throws Exception {
		try {
			// root and current are instance state, so both are reset before each parse, and calls
			// on one reader must not overlap; the stream is closed even when parsing throws.
			this.current = this.root = null;
			this.parser.parse(new InputSource(is));
			return this.root;
		} finally {
			is.close();
		}
	}

	private class SaxHandler extends DefaultHandler {
		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
			XmlElement xml = new XmlElement(localName);

			for (int i = 0; i < atts.getLength(); i++) {
				xml.addAttribute(atts.getLocalName(i), atts.getValue(i));
			}

			if (XmlReader.this.current != null) {
				XmlReader.this.current.addChild(xml);
			}

			XmlReader.this.current = xml;
			if (XmlReader.this.root == null) {
				XmlReader.this.root = xml;
			}
		}

		@Override
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
			XmlReader.this.current = XmlReader.this.current.getParent();
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			XmlReader.this.current.appendText(ch, start, length);
		}
	}
}
