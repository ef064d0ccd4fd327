/*
 * Represents one EPUB chapter entry, holding its title text and zip path, and classifies it as
 * image, text or mixed content. analysis first checks the file extension, then the zip entry size.
 * Only entries of 100 KB or more are pull-parsed as XHTML to count images and non-blank text.
 * While parsing it also records the linked stylesheets and images, which EFile.extract later
 * copies out alongside the chapter.
 */
package com.fenrora.reader.epub;

import org.kxml2.io.KXmlParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

import org.amse.ys.zip.LocalFileHeader;
import org.amse.ys.zip.ZipFile;
import org.xmlpull.v1.XmlPullParser;

public class EChapter {
	public static final byte IMAGE = 1;
	public static final byte TEXT = 2;
	public static final byte MIX = 3;// 文章中包含图片类型

	private String text = "";
	private String src = "";
	/**
	 * Path of the last img seen in the body; it becomes src when the chapter turns out to be a
	 * single image.
	 */
	private String imagesrc = null;
	private int type = MIX;
	private boolean words = false;
	private int images = 0;
	private boolean start = false;
	/**
	 * Zip paths of the stylesheets and images the chapter refers to, each prefixed with root.
	 */
	private Vector<String> externalfiles = new Vector<String>();
	/**
	 * Directory of the OPF file, prepended to relative hrefs, e.g. "OEBPS/" + "images/a.jpg".
	 */
	private String root = "";

	public EChapter(String root) {
		this.root = root;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public int getType() {
		return type;
	}

	/**
	 * 目前暂不处理css
	 * @param ef
	 * @throws Exception
	 */
	public void analysis(EFile ef) throws Exception {
		String text = src;
		// e.g. "Text/ch1.xhtml#p3" becomes "Text/ch1.xhtml" before the extension check and the zip
		// lookup.
		int index = text.indexOf('#');// 去除锚点部分
		if (index > -1) {
			text = text.substring(0, index);
		}

		String tmp = text.toLowerCase();// Change to lowercase
		if (tmp.endsWith(".png") || tmp.endsWith(".jpg")
				|| tmp.endsWith(".jpeg") || tmp.endsWith(".gif")) {
			type = IMAGE;
			return;
		}

		ZipFile zip = ef.getZipFile();
		LocalFileHeader file = zip.getEntry(text);
		long size = file.getTotalSize();
		// Entries below 102400 bytes stay MIX without parsing; a size of -1 falls through to
		// parsing.
		if (size > -1 && size < 100 * 1024) {// 按文章大小做判断
			// 小于100k默认为混合类型
			type = MIX;
			return;
		}

		KXmlParser parser = new KXmlParser();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				ef.getInputStream(file.getEntryName()), "utf-8"), 8192);
		try {
		parser.setInput(reader);

		int eventType = parser.getEventType();
		String name;
		boolean done = false;
		while (eventType != XmlPullParser.END_DOCUMENT && !done) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				name = parser.getName().toLowerCase();
				// Before body only link hrefs are collected; after body, img tags are recorded and
				// counted.
				if (!start) {
					if ("body".equals(name)) {
						start = true;
					} else if ("link".equals(name)) {
						String s = getAttribute(parser, "href");
						if (!"".equals(s) && !externalfiles.contains(s)) {
							externalfiles.add(root + s);
						}
					}
				} else {
					if ("img".equals(name)) {
						imagesrc = root + getAttribute(parser, "src");
						if (!"".equals(imagesrc)
								&& !externalfiles.contains(imagesrc)) {
							externalfiles.add(imagesrc);
						}
						images++;
					} else if ("h1".equals(name) || "h2".equals(name)
							|| "h3".equals(name) || "h4".equals(name)
							|| "h5".equals(name) || "h6".equals(name)) {

					} else if ("h7".equals(name)) {

					}
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			case XmlPullParser.TEXT:
				if (start) {
					String nodeText = parser.getText();
					if (!words) {
						if (!isEmpty(nodeText)) {
							words = true;
						}
					} else {
						if (!isEmpty(nodeText)) {
							// Parsing stops at a second non-blank text node once at least one
							// image has been seen, since the type can then only end up MIX.
							done = (words && images > 0);
							words = true;
						}
					}
				}
				break;
			default:
				break;
			}
			eventType = parser.next();
		}
		} finally {
			reader.close();
		}
		type = MIX;
		// A single image with no visible text makes the chapter an image page, and src is
		// redirected to that image.
		if (images == 1 && !words) {
			type = IMAGE;
			src = imagesrc;
		}
		if (images == 0) {
			type = TEXT;
		}
	}

	/**
	 * True when every char is a full-width space, space, tab, CR or LF; an empty string counts as
	 * blank.
	 */
	private boolean isEmpty(String text) {
		boolean flag = false;
		char[] charses = text.toCharArray();
		for (char c : charses) {
			if (c != '\u3000' && c != ' ' && c != '\t' && c != '\r'
					&& c != '\n') {
				return flag;
			}
		}
		flag = true;
		return flag;
	}

	/**
	 * An overload, not Object.equals: true when this src ends with the other's src, e.g.
	 * "OEBPS/ch1.xhtml" against "ch1.xhtml".
	 */
	public boolean equals(EChapter chapter) {
		return src.endsWith(chapter.getSrc());
	}

	private String getAttribute(XmlPullParser parser, String name) {
		return parser.getAttributeValue("", name);
	}

	public Vector<String> getExternal() {
		return externalfiles;
	}
}
