/*
 * Turns one XHTML chapter from an EFile book into a Container of styled RText and Image components
 * for the reader. parse pulls XML events one at a time, appending body text to buf and keeping the
 * component that will own that text, or an image waiting to be emitted, in last. Tag starts and
 * ends call insertLast to cut buf into the pending component and add it to the container, so
 * components arrive in document order. Sizes and colour come from the ReadConfigureBean passed to
 * parse; getContainer returns the result afterwards.
 */
package com.fenrora.rich;

import android.graphics.Color;

import com.fenrora.reader.bean.ReadConfigureBean;
import com.fenrora.reader.epub.EFile;
import com.fenrora.res.CoverBuilder;
import org.kxml2.io.KXmlParser;
import com.fenrora.util.UrlUtility;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;

public class XmlParser {
	/**
	 * Default heading sizes scaled by screen density; parse recomputes all seven from the
	 * configured font size before any heading is built.
	 */
	private int SIZE_H1 = (int) (24 * CoverBuilder.density);
	private int SIZE_H2 = (int) (22 * CoverBuilder.density);
	private int SIZE_H3 = (int) (20 * CoverBuilder.density);
	private int SIZE_H4 = (int) (18 * CoverBuilder.density);
	private int SIZE_H5 = (int) (16 * CoverBuilder.density);
	private int SIZE_H6 = (int) (14 * CoverBuilder.density);
	private int SIZE_H7 = (int) (12 * CoverBuilder.density);

	private int width = 100;
	/**
	 * Base path of the current chapter, used to resolve relative img src values into book paths.
	 */
	private String base = "";
	private EFile epub;
	/**
	 * Component waiting to receive buf's text or to be added to the container; null means any text
	 * in buf has no owner yet.
	 */
	public Component last = null;
	private Container container = new Container();
	private int textcolor = Color.BLACK;
	private int textsize = 24;
	/**
	 * Text collected since the last flush; insertLast moves it into an RText and empties it.
	 */
	private StringBuffer buf = new StringBuffer();

	public XmlParser(EFile epub) {
		this.epub = epub;
	}

	/**
	 * 解析xml文件
	 * 
	 * @param base
	 * @param encode
	 * @param is
	 * @param readConfigureBean
	 */
	public void parse(String base, String encode, InputStream is,
			ReadConfigureBean readConfigureBean) throws Exception {
		// 重新设置标题大小
		SIZE_H1 = (int) (readConfigureBean.fontSize * 24 * CoverBuilder.density / 16.0f);
		// Each heading size is fontSize times level weight over 16 times density, cut to int at
		// the end, e.g. fontSize 20 at density 1.5 gives H1 20*24*1.5/16 = 45.
		SIZE_H2 = (int) (readConfigureBean.fontSize * 22 * CoverBuilder.density / 16.0f);
		SIZE_H3 = (int) (readConfigureBean.fontSize * 20 * CoverBuilder.density / 16.0f);
		SIZE_H4 = (int) (readConfigureBean.fontSize * 18 * CoverBuilder.density / 16.0f);
		SIZE_H5 = (int) (readConfigureBean.fontSize * 16 * CoverBuilder.density / 16.0f);
		SIZE_H6 = (int) (readConfigureBean.fontSize * 14 * CoverBuilder.density / 16.0f);
		SIZE_H7 = (int) (readConfigureBean.fontSize * 12 * CoverBuilder.density / 16.0f);
		// These locals, not the fields of the same name, style every body RText built during this
		// call; the body size uses weight 16, so fontSize 16 at density 2 gives 32.
		int textsize = (int) (readConfigureBean.fontSize * 16
				* CoverBuilder.density / 16.0f);
		int textcolor = readConfigureBean.currentTheme.textColor;// 字体颜色

		// Set on <body> and cleared on </body>, so text and end tags outside the body are ignored;
		// start tags are handled wherever they occur.
		boolean start = false;
		String name = null;
		// A missing encoding falls back to UTF-8 and a missing base to an empty prefix for image
		// paths.
		if (encode == null)
			encode = "UTF-8";
		if (base == null)
			base = "";
		this.base = base;
		XmlPullParser parser = new KXmlParser();
		parser.setInput(new BufferedReader(new InputStreamReader(is, encode),
				8192));
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				// Lower-casing makes tag matching case-insensitive, so <P> and <p> take the same
				// branch.
				name = parser.getName().toLowerCase();
				if ("body".equals(name)) {
					start = true;
				} else if ("a".equals(name)) {
				} else if ("b".equals(name)) {
					// Loose text before the bold run is first emitted in body style; the new bold
					// RText then collects text until </b> flushes it.
					wrapLoose(textsize, textcolor);
					insertLast(0);
					last = new RText(true);
					((RText) last).setTextSize(textsize);
					((RText) last).setTextColor(textcolor);
				} else if ("br".equals(name)) {
					// A break inside pending text becomes a newline; after an image it emits the
					// image; with no owner it adds a newline only when text already exists, so no
					// empty leading line appears.
					if (last instanceof RText) {
						buf.append("\n");
					} else if (last instanceof Image) {
						insertLast(0);
						last = null;
					} else if (last == null) {
						if (buf.length() > 0)
							buf.append("\n");
					}
				} else if ("h1".equals(name)) {
					// Headings follow the same order as bold: wrap and emit prior loose text, then
					// start an RText at the heading size that gathers text until the end tag.
					wrapLoose(textsize, textcolor);
					insertLast(0);
					last = new RText(SIZE_H1);
					((RText) last).setTextColor(textcolor);
				} else if ("h2".equals(name)) {
					wrapLoose(textsize, textcolor);
					insertLast(0);
					last = new RText(SIZE_H2);
					((RText) last).setTextColor(textcolor);
				} else if ("h3".equals(name)) {
					wrapLoose(textsize, textcolor);
					insertLast(0);
					last = new RText(SIZE_H3);
					((RText) last).setTextColor(textcolor);
				} else if ("h4".equals(name)) {
					wrapLoose(textsize, textcolor);
					insertLast(0);
					last = new RText(SIZE_H4);
					((RText) last).setTextColor(textcolor);
				} else if ("h5".equals(name)) {
					wrapLoose(textsize, textcolor);
					insertLast(0);
					last = new RText(SIZE_H5);
					((RText) last).setTextColor(textcolor);
				} else if ("h6".equals(name)) {
					wrapLoose(textsize, textcolor);
					insertLast(0);
					last = new RText(SIZE_H6);
					((RText) last).setTextColor(textcolor);
				} else if ("h7".equals(name)) {
					wrapLoose(textsize, textcolor);
					insertLast(0);
					last = new RText(SIZE_H7);
					((RText) last).setTextColor(textcolor);
				} else if ("img".equals(name)) {
					// Loose text preceding an image is wrapped in a body RText so it is emitted
					// ahead of the image and keeps document order.
					if ((last == null) && (buf.length() > 0)) {
						last = new RText();
						((RText) last).setTextSize(textsize);
						((RText) last).setTextColor(textcolor);
					}
					insertLast(0);
					// getImage returns null when the img tag has no src attribute, and then no
					// image is queued.
					Image img = getImage(getAttribute(parser, "src"));
					if (img != null)
						last = img;
				} else if ("p".equals(name)) {
					// A paragraph reuses pending text by adding a blank line and two ideographic
					// spaces, or after an image emits the image and leaves text unowned.
					if (last == null) {
						last = new RText();
						((RText) last).setTextSize(textsize);
						((RText) last).setTextColor(textcolor);
						if (buf.length() > 0)
							buf.append("\n\n\u3000\u3000");
					} else if (last instanceof RText) {
						buf.append("\n\n\u3000\u3000");
					} else if (last instanceof Image) {
						insertLast(0);
						last = null;
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (start) {
					name = parser.getName().toLowerCase();
					if ("body".equals(name)) {
						start = false;
						// Text left without an owner at the end of the body gets a body RText so
						// the flush after the loop emits it.
						if (buf.length() > 0 && last == null) {
							last = new RText();
							((RText) last).setTextSize(textsize);
							((RText) last).setTextColor(textcolor);
						}
					} else if ("a".equals(name)) {
					} else if ("h1".equals(name) || "h2".equals(name)
							|| "h3".equals(name) || "h4".equals(name)
							|| "p".equals(name)) {
						// Closing h1-h4 or a paragraph ends the line, emits the component and
						// clears last so following text starts fresh.
						if (buf.length() > 0)
							buf.append("\n");
						insertLast(0);
						last = null;
					} else if ("b".equals(name) || "h5".equals(name)
							|| "h6".equals(name) | "h7".equals(name)
							| "img".equals(name)) {
						insertLast(0);
						last = null;
					}
				}
				break;
			case XmlPullParser.TEXT:
				if (start) {
					String s = parser.getText();
					// Text nodes holding only whitespace, such as indentation between tags, never
					// reach buf.
					if (isEmpyt(s) == false) {
						buf.append(s);
					}
				}
				break;
			}
			event = parser.next();
		}
		// Final flush for whatever is still pending when the document ends.
		insertLast(0);

	}

	/**
	 * An RText with an empty buf returns early and is never added. Any other component is added
	 * whatever buf holds. spacing == -1 keeps the existing followed value; other values are cast to
	 * byte.
	 */
	private void insertLast(int spacing) {
		if (last != null) {
			if (last instanceof RText) {
				if (buf.length() <= 0)
					return;
				// Text at RText.DEFAULT_SIZE gets paragraph indentation from repair; any other
				// size, headings included, only gets cleanup and a trailing blank line from
				// repair_t.
				if (((RText) last).getTextSize() == RText.DEFAULT_SIZE) {
					buf = repair(buf);
				} else {
					buf = repair_t(buf);
				}
				((RText) last).setText(buf.toString());
				// repair and repair_t return the same buffer they were given, so clearing it here
				// leaves the next component an empty buf.
				buf.delete(0, buf.length());
			}
			if (spacing != -1) {
				last.followed = (byte) spacing;
			}
			container.add(last);
		}
	}

	/**
	 * Gives loose pending text its own body-styled RText so the next insertLast emits it.
	 */
	private void wrapLoose(int size, int color) {
		if (last == null && buf.length() > 0) {
			last = new RText();
			((RText) last).setTextSize(size);
			((RText) last).setTextColor(color);
		}
	}

	/**
	 * Strips tabs and carriage returns, then ends non-empty text with exactly one blank line:
	 * "Title" and "Title\n" both become "Title\n\n", while "Title\n\n" stays unchanged.
	 */
	private StringBuffer repair_t(StringBuffer buf) {
		char[] chs = buf.toString().toCharArray();
		buf.delete(0, buf.length());
		for (int i = 0; i < chs.length; i++) {
			char ch = chs[i];
			switch (ch) {
			case '\t':
			case '\r':
				break;
			default:
				buf.append(ch);
			}
		}
		if (buf.length() > 0 && !buf.toString().endsWith("\n\n")) {
			if (!buf.toString().endsWith("\n"))
				buf.append("\n\n");
			else
				buf.append("\n");
		}
		return buf;
	}

	/**
	 * 整理缓冲
	 */
	private StringBuffer repair(StringBuffer buf) {
		// Removes carriage returns and tabs, drops spaces and ideographic spaces at line starts,
		// and prefixes each line's first visible character with two U+3000 spaces, e.g. " ab\n cd"
		// becomes two U+3000 + "ab\n" + two U+3000 + "cd".
		char[] chs = buf.toString().toCharArray();
		buf.delete(0, buf.length());
		boolean atLineStart = true;
		for (int i = 0; i < chs.length; i++) {
			char ch = chs[i];
			switch (ch) {
			case '\n':
				buf.append(ch);
				atLineStart = true;
				break;
			case '\r':
				break;
			case (char) 0x3000:
			case ' ':
				if (!atLineStart)
					buf.append(ch);
				break;
			case '\t':
				break;
			default:
				if (atLineStart)
					buf.append((char) 0x3000).append((char) 0x3000);
				atLineStart = false;
				buf.append(ch);
				break;
			}
		}
		return buf;
	}

	/**
	 * 创建图片
	 */
	private Image getImage(String src) {
		// The src is resolved against the chapter base, so images in other folders of the book are
		// located.
		if (src == null)
			return null;
		String url = buildUrl(base, src);
		Image img = new Image();
		img.setPath(epub, url);
		return img;
	}

	/**
	 * 是否为空串
	 */
	private boolean isEmpyt(String str) {
		// Returns true for an empty string or one made only of spaces, ideographic spaces, tabs,
		// CR or LF; the first other character returns false at once.
		boolean res = false;
		char[] chs = str.toCharArray();
		for (char ch : chs) {
			if (ch == 0x3000 || ch == ' ' || ch == '\t'
					|| ch == '\r' || ch == '\n')
				continue;
			else {
				return res;
			}
		}
		res = true;
		return res;
	}

	private String buildUrl(String base, String src) {
		return UrlUtility.geturl(base, src);
	}

	/*
	 * 获取属性的值
	 */
	private String getAttribute(XmlPullParser parser, String attributeName) {
		// The empty namespace matches plain, unprefixed attributes such as src.
		return parser.getAttributeValue("", attributeName);
	}

	public String toString() {
		return container.toString();
	}

	public Container getContainer() {
		return container;
	}
}
