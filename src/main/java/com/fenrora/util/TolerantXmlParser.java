package com.fenrora.util;

import org.xmlpull.v1.XmlPullParserException;

/**
 * kXML2 pull parser in relaxed mode: tolerates the loose XHTML and unknown entities found in
 * e-books.
 */
public class TolerantXmlParser extends org.kxml2.io.KXmlParser {
	public TolerantXmlParser() {
		try {
			setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
		} catch (XmlPullParserException e) {
			// Strict parsing stays in force.
		}
	}
}
