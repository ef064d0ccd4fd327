/*
 * Pull-parses an OPF package file, remembering the cover image path and the NCX path and appending
 * one EChapter per guide reference to the caller's list. Attributes are looked up in the empty
 * namespace, and hrefs are prefixed with root, the OPF's directory.
 */
package com.fenrora.reader.epub;

import org.kxml2.io.KXmlParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;

public class EOpfParser {
	private String cover = null;
	private String href = null;
	/**
	 * Kept when no item has the NCX media type; this default is not root-prefixed.
	 */
	private String ncx = "toc.ncx";
	private String root = "";
	public EOpfParser(String root) {
		this.root = root;
	}

	/**
	 * 解析opf文件
	 * @param chapters
	 * @param file
	 * @throws Exception
	 */
	public void parse(ArrayList<EChapter> chapters, InputStream file) throws Exception {
		XmlPullParser parser = new KXmlParser();
		parser.setInput(new BufferedReader(new InputStreamReader(file, "utf-8"), 8192));
		int eventType = parser.getEventType();
		String name;
		boolean done = false;
		Hashtable<String, String> links = new Hashtable<String, String>();
		while (eventType != XmlPullParser.END_DOCUMENT && !done) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				name = parser.getName().toLowerCase();
				if ("meta".equals(name)) {
					if ("cover".equals(getAttribute(parser, "name"))) {
						cover = getAttribute(parser, "content");
					}
				} else if ("item".equals(name)) {
					links .put(getAttribute(parser, "id"), root + getAttribute(parser, "href"));
					if ("application/x-dtbncx+xml".equals(getAttribute(parser, "media-type"))) {
						this.ncx = getAttribute(parser, "href");
						// Hrefs beginning with "/" are kept unchanged; others get the root prefix.
						if(ncx != null && !ncx.startsWith("/"))
							ncx = root + ncx;
					} else {
						// Cover matching depends on order: a meta cover seen before the items
						// selects the item with that id; otherwise only an item whose id is
						// literally "cover" is used.
						if (cover != null) {
							if (cover.equals(getAttribute(parser, "id"))) {
								this.href = root + getAttribute(parser, "href");
							}
						} else {
							if("cover".equals(getAttribute(parser, "id"))){
								this.href = root + getAttribute(parser, "href");
							}
						}
					}
				} else if ("reference".equals(name)) {
					String title = getAttribute(parser, "title");
					String text = getAttribute(parser, "href");
					// References missing a title or href are skipped.
					if (title != null && text != null) {
						EChapter chapter = new EChapter(root);
						chapter.setText(title);
						chapter.setSrc(root + text);
						chapters.add(chapter);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				name = parser.getName().toLowerCase();
				break;
			}
			eventType = parser.next();
		}

	}

	public String getCoverHref() {
		return href;
	}

	public String getNcx() {
		return ncx;
	}

	private String getAttribute(XmlPullParser parser, String name) {
		return parser.getAttributeValue("", name);
	}

	public static void main(String[] args) {

	}
}
