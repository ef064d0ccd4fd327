package com.fenrora.util;

/**
 * The XML pull parser of the older readers: kXML2's.
 */
public class KXmlParser extends org.kxml2.io.KXmlParser {
}
