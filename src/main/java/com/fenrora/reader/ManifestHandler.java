/*
 * Collects, in document order, the href of every element whose media-type is
 * application/xhtml+xml, each prefixed with the whole opfPath string (nothing for null). Elements
 * without an href are skipped, and getHrefs returns the list itself.
 */
package com.fenrora.reader;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ManifestHandler extends DefaultHandler {
	ArrayList<String> hrefs = new ArrayList<String>();
	String basePath = "";
	public ManifestHandler(String opfPath) {
		basePath = opfPath == null? "" : opfPath;
	}

	public ArrayList<String> getHrefs() {
		return hrefs;
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) {
	}
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (attributes != null && "application/xhtml+xml".equals(attributes.getValue("media-type"))) {
			String val = attributes.getValue("href");
			if (val != null)
				hrefs.add(basePath+val);
		}
	}
}
