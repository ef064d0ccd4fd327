/*
 * SAX handler that collects the href of each element whose media-type is application/xhtml+xml, in
 * document order and prefixed with root. A null root is treated as empty.
 */
package com.fenrora.reader;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EpubHandle extends DefaultHandler {

	ArrayList<String> chapters = new ArrayList<String>();

	String root = "";

	public EpubHandle(String root) {
		this.root = root == null ? "" : root;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if (attributes != null) {
			String mediatype = attributes.getValue("media-type");
			if ("application/xhtml+xml".equals(mediatype)) {
				String href = attributes.getValue("href");
				if (href != null) {
					// root is joined as is, for example "OEBPS/" plus "ch1.xhtml" gives
					// "OEBPS/ch1.xhtml", so root needs its own trailing slash.
					chapters.add(root + href);
				}
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {

	}

	public ArrayList<String> getChapters() {
		return chapters;
	}
}
