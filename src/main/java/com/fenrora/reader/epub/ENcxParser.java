/*
 * Reads an NCX table of contents into a flat list of EChapter in document order, nested navPoints
 * included. A stack of open navPoints decides which chapter later content and text elements belong
 * to, so when a child closes its parent becomes current again.
 */
package com.fenrora.reader.epub;

import org.kxml2.io.KXmlParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class ENcxParser {
	private String root = "";

	public ENcxParser(String root) {
		this.root = root;
	}

	public ArrayList<EChapter> parse(InputStream file) throws Exception {
		KXmlParser parser = new KXmlParser();
		parser.setInput(new BufferedReader(new InputStreamReader(file, "utf-8"), 8192));

		int eventType = parser.getEventType();
		String name;
		EChapter chapter = new EChapter(root);
		boolean flag = false;
		String text = "";

		ArrayList<EChapter> chapters = new ArrayList<EChapter>();
		ArrayList<EChapter> open = new ArrayList<EChapter>();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				name = parser.getName().toLowerCase();
				if ("navpoint".equals(name)) {
					chapter = new EChapter(root);
					open.add(chapter);
					chapters.add(chapter);
					flag = true;
				} else
					if ("content".equals(name)) {
					// src is root-prefixed and percent-decoded, e.g. "Text/ch%201.xhtml" becomes
					// "Text/ch 1.xhtml".
					chapter.setSrc(root + getAttribute(parser, "src"));
				}
				break;
			case XmlPullParser.END_TAG:
				name = parser.getName().toLowerCase();
				if ("text".equals(name)) {
					// Uses the last text node seen inside a navPoint, which is the label text.
					chapter.setText(text);
				} else if ("navpoint".equals(name)) {

					open.remove(open.size() - 1);
					if (!open.isEmpty()) {
						chapter = open.get(open.size() - 1);
					}
					// Text nodes are ignored once the outermost navPoint has closed.
					flag = !open.isEmpty();
				}
				break;
			case XmlPullParser.TEXT:
				if (flag) {
					text = parser.getText();
				}
				break;
			}
			eventType = parser.next();
		}
		return chapters;
	}

	private String getAttribute(XmlPullParser parser, String name) {
		String temp = parser.getAttributeValue("", name);
		// A decoding failure keeps the raw value.
		if (temp.indexOf('%') > -1) {
			try {
				temp = URLDecoder.decode(temp, "UTF-8");
			} catch (Exception ex) {

			}
		}
		return temp;
	}
}
