/*
 * Parses an NCX table-of-contents stream with a tolerant pull parser into a title, an author and a
 * flat list of NavPoints in document order. Each NavPoint records its own playOrder and the
 * playOrder of its enclosing navPoint. setPath must run before parse: it supplies the base
 * directory for content paths and creates the list that parse appends to.
 */
package com.dravirio.content;

import com.fenrora.util.TolerantXmlParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 按 NCX 的格式，使用 XPP 解析文件内容
 */
public class NcxParser {
	private String title;
	private String author;
	private String path;
	private ArrayList<NavPoint> navPoints;

	public String getTitle() {
		return title;
	}

	public NcxParser() {
		title = "";
		author = "";
		path = "";
		navPoints = null;
	}

	/**
	 * openTags is a stack of lowercased open element names, so a text event can check its parent
	 * and grandparent. parentList is a stack of enclosing navPoints, and item is the innermost
	 * open navPoint that has not yet been pushed.
	 */
	public void parse(InputStream stream, String encoding)
			throws IOException, XmlPullParserException {
		@SuppressWarnings("unchecked")
		ArrayList<String> openTags = new ArrayList();
		ArrayList<NavPoint> parentList = new ArrayList<NavPoint>();
		int eventType;
		String tagName;
		int i;
		NavPoint item = null;
		// The directory of the NCX file, with a trailing slash; it is empty when the path has no
		// parent.
		String parent = new File(path).getParent();
		if (parent != null) {
			parent += "/";
		} else {
			parent = "";
		}
		XmlPullParser parser = new TolerantXmlParser();
		parser.setInput(stream, encoding);
		eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				tagName = parser.getName().toLowerCase();
				openTags.add(tagName);
				if ("navpoint".equals(tagName)) {
					// A nested navPoint pushes the current one as its ancestor before replacing
					// it.
					if (item != null)
						parentList.add(item);
					item = new NavPoint();
					for (i = 0; i < parser.getAttributeCount(); i++)
						if ("playorder".equals(parser.getAttributeName(i)
								.toLowerCase()))
							item.playOrder = Integer.valueOf(parser
									.getAttributeValue(i));
					navPoints.add(item);
				} else if ("content".equals(tagName) && item != null) {
					for (i = 0; i < parser.getAttributeCount(); i++) {
						if ("src".equals(parser.getAttributeName(i)
								.toLowerCase())) {
							// src is resolved against the NCX directory, its fragment is cut off,
							// and it is percent-decoded as UTF-8.
							item.path = parent + parser.getAttributeValue(i);
							if (item.path.indexOf("#") > -1)
								item.path = item.path.substring(0,
										item.path.indexOf("#"));
							if (item.path.indexOf('%') > -1)
								try {
									item.path = URLDecoder.decode(item.path,
											"utf-8");
								} catch (Exception e) {
									e.printStackTrace();
								}
						}
					}
				}
				break;
			case XmlPullParser.END_TAG:
				tagName = parser.getName().toLowerCase();
				openTags.remove(openTags.size() - 1);
				if ("navpoint".equals(tagName)) {
					// If item is still set, the navPoint that just closed had no closed child, and
					// its parent is the top of the stack. If item is null, the closing navPoint is
					// popped and takes its parent from the new top. For example, A(1) containing
					// B(2) gives B.parentPlayOrder 1, and A keeps -1.
					if (parentList.size() > 0)
						if (item != null)
							item.parentPlayOrder = parentList.get(
									parentList.size() - 1).playOrder;
						else {
							NavPoint parentItem = parentList
									.remove(parentList.size() - 1);
							if (parentList.size() > 0)
								parentItem.parentPlayOrder = parentList.get(
										parentList.size() - 1).playOrder;
						}
					item = null;
				}
				break;
			case XmlPullParser.TEXT:
				// Only text directly inside a text element counts, and it is assigned by the
				// grandparent: docTitle, docAuthor or navLabel.
				if (openTags.size() > 0 && "text".equals(openTags.get(openTags.size() - 1)))
					if ("doctitle".equals(openTags.get(openTags.size() - 2)))
						title = parser.getText();
					else if ("docauthor".equals(openTags.get(openTags.size() - 2)))
						author = parser.getText();
					else if ("navlabel".equals(openTags.get(openTags.size() - 2))
							&& item != null)
						item.title = parser.getText();
				break;
			}
			eventType = parser.next();
		}
	}

	/**
	 * Also replaces the navPoints list, so each parse after it starts from an empty list.
	 */
	public void setPath(String path) {
		this.path = path;
		navPoints = new ArrayList<NavPoint>();
	}

	public String getAuthor() {
		return author;
	}

	public ArrayList<NavPoint> getNavPoints() {
		return navPoints;
	}

	/**
	 * After this call getNavPoints returns null until setPath runs again.
	 */
	public void clear() {
		if (navPoints != null) {
			navPoints.clear();
			navPoints = null;
		}
	}

	public class NavPoint {
		/**
		 * Stays -1 for a top-level navPoint.
		 */
		public int parentPlayOrder;
		public int playOrder;
		public String title;
		public String path;

		public NavPoint() {
			this.parentPlayOrder = -1;
		}

		@Override
		public String toString() {
			return "NavPoint [parentPlayOrder=" + parentPlayOrder
					+ ", playOrder=" + playOrder + ", title=" + title
					+ ", path=" + path + "]";
		}

	}
}
