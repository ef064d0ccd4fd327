package com.fenrora.res;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.Reader;

/**
 * Base of the resource config parsers: hands each start tag of the stream to parseElement.
 */
public abstract class ResXmlHandler {

	protected final Context context;

	public ResXmlHandler(Context context) {
		this.context = context;
	}

	/**
	 * @return false when the element could not be applied
	 */
	abstract boolean parseElement(XmlPullParser parser, String elementName);

	/**
	 * Parses the whole stream and closes it. Returns false when the XML is unreadable or any
	 * element failed; later elements are still parsed after a failed one.
	 */
	public boolean parseStream(Reader reader) {
		boolean result = true;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(reader);
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG && !parseElement(parser, parser.getName())) {
					result = false;
				}
				event = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
			}
		}
		return result;
	}
}
