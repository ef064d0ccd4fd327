/*
 * Static helpers that classify raw tag text and answer lookups by tag name. parseTagRaw takes a
 * TagRawBean whose tagString is the tag text without its angle brackets, treats the first
 * space-separated word, lowercased, as the name, and sets the bean's type to start, end, single or
 * error. It calls isLegalTag to reject unknown names. isReturnTag, needIndentation and
 * getTagMargin are case-sensitive tests on a name, and getTagKeyContent pulls one quoted attribute
 * value out of tag text with a regular expression. The class has no fields, so each method stands
 * alone.
 */
package com.dravirio.epub;

import android.text.TextUtils;

import com.dravirio.bean.TagRawBean;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlTagUtil {
	/**
	 * Returns true when the bean was classified; on false (declaration, processing instruction or
	 * unknown name) type and tagName are left untouched. Example: "br/" gives name "br" and
	 * TYPE_SINGLE, "/P" gives "p" and TYPE_END, and "/img" gives TYPE_ERROR.
	 */
	public static boolean parseTagRaw(TagRawBean tagRaw) {
		boolean isOK = true;
		// tagString must be non-empty, or charAt(0) throws StringIndexOutOfBoundsException.
		char firstChar = tagRaw.tagString.charAt(0);
		// 对DOCTYPE,CDATA ,comment 不进行操作
		if ('!' == firstChar||'?'==firstChar) {
			isOK = false;
		} else {
			// Only a single space separates the name from attributes, so in "a href='x'" the name
			// token is "a"; attributes play no part in the classification.
			String[] tmp = tagRaw.tagString.split(" ");
			String tagname = tmp[0].toLowerCase().trim();
			// 若是结束标签，则将type置为2
			if (tagname.startsWith("/")) {
				tagname = tagname.substring(1).trim();
				if (isLegalTag(tagname)) {
					if ("br".equals(tagname) || "hr".equals(tagname)
							|| "img".equals(tagname)) {// 对这些不合法的结束标签,按照合法的开始标签处理
						// br, hr and img have no end tag of their own, so "/br", "/hr" and "/img"
						// get TYPE_ERROR rather than TYPE_END, while the name is still recorded.
						tagRaw.type = TagRawBean.TYPE_ERROR;
						tagRaw.tagName = tagname;
					} else {
						tagRaw.type = TagRawBean.TYPE_END;
						tagRaw.tagName = tagname;
					}
				} else {
					isOK = false;
				}
			} else {
				// The self-closing test is on the whole tagString, so "img src='a.png' /" counts
				// even though its name token carries no slash.
				if (tagRaw.tagString.endsWith("/")) {
					// The slash belongs to the name token only when no space comes before it, as
					// in "br/".
					if (tagname.endsWith("/")) {
						tagname = tagname.substring(0, tagname.length() - 1)
								.trim();

					}
					if (isLegalTag(tagname)) {
						tagRaw.type = TagRawBean.TYPE_SINGLE;
						tagRaw.tagName = tagname;
					} else {
						isOK = false;
					}
				} else {

					if (isLegalTag(tagname)) {
						if ("br".equals(tagname) || "hr".equals(tagname)
								|| "img".equals(tagname)
								|| "input".equals(tagname)
								|| "param".equals(tagname)
								|| "meta".equals(tagname)
								|| "link".equals(tagname)
								|| "col".equals(tagname)) { // 对img,br等独立标签，不存在闭合标签
							// Written without a trailing slash, these names still become
							// TYPE_SINGLE, the same result as the self-closing branch.
							tagRaw.type = TagRawBean.TYPE_SINGLE;
							tagRaw.tagName = tagname;
						} else {
							tagRaw.type = TagRawBean.TYPE_START;
							tagRaw.tagName = tagname;
						}
					} else {
						isOK = false;
					}

				}
			}
		}

		return isOK;
	}

	/**
	 * 该标签是否是html语言合法标签
	 */
	public static boolean isLegalTag(String tagname) {
		// Exact, case-sensitive match against the fixed list, so callers must pass a lowercase
		// name, as parseTagRaw does; null or an empty string gives false.
		boolean result = true;
		if (!"br".equals(tagname) 
				&& !"p".equals(tagname) 
				&& !"img".equals(tagname)
				&& !"h1".equals(tagname) 


				&& !"h2".equals(tagname) 
				&& !"h3".equals(tagname) 
				&& !"h4".equals(tagname) 
				&& !"h5".equals(tagname) 
				&& !"h6".equals(tagname) 
				&& !"div".equals(tagname)

				&& !"html".equals(tagname) 
				&& !"body".equals(tagname) 
				&& !"head".equals(tagname) 
				&& !"hr".equals(tagname) 
				&& !"a".equals(tagname)
				&& !"i".equals(tagname) 
				&& !"em".equals(tagname) 
				&& !"big".equals(tagname)
				&& !"small".equals(tagname) 
				&& !"span".equals(tagname) 
				&& !"strong".equals(tagname)
				&& !"del".equals(tagname) 
				&& !"abbr".equals(tagname) 
				&& !"acronym".equals(tagname) 
				&& !"address".equals(tagname) 
				&& !"applet".equals(tagname) 
				&& !"area".equals(tagname) 
				&& !"b".equals(tagname) 
				&& !"base".equals(tagname)
				&& !"basefont".equals(tagname) 
				&& !"bdo".equals(tagname) 
				&& !"blockquote".equals(tagname) 
				&& !"button".equals(tagname) 
				&& !"caption".equals(tagname) 
				&& !"center".equals(tagname) 
				&& !"cite".equals(tagname) 
				&& !"code".equals(tagname) 
				&& !"col".equals(tagname) 
				&& !"colgroup".equals(tagname) 
				&& !"dd".equals(tagname) 
				&& !"dir".equals(tagname) 
				&& !"dfn".equals(tagname) 
				&& !"dl".equals(tagname) 
				&& !"dt".equals(tagname) 
				&& !"fieldset".equals(tagname) 
				&& !"font".equals(tagname) 
				&& !"form".equals(tagname) 
				&& !"frame".equals(tagname) 
				&& !"frameset".equals(tagname) 
				&& !"iframe".equals(tagname) 
				&& !"input".equals(tagname) 
				&& !"ins".equals(tagname) 
				&& !"isindex".equals(tagname) 
				&& !"kbd".equals(tagname) 
				&& !"label".equals(tagname) 
				&& !"legend".equals(tagname) 
				&& !"li".equals(tagname) 
				&& !"link".equals(tagname) 
				&& !"map".equals(tagname) 
				&& !"menu".equals(tagname) 
				&& !"meta".equals(tagname) 
				&& !"noframes".equals(tagname) 
				&& !"noscript".equals(tagname) 
				&& !"object".equals(tagname) 
				&& !"ol".equals(tagname) 
				&& !"optgroup".equals(tagname) 
				&& !"option".equals(tagname) 
				&& !"p".equals(tagname) 
				&& !"param".equals(tagname) 
				&& !"pre".equals(tagname) 
				&& !"q".equals(tagname) 
				&& !"s".equals(tagname) 
				&& !"samp".equals(tagname) 
				&& !"script".equals(tagname) 
				&& !"select".equals(tagname) 
				&& !"strike".equals(tagname) 
				&& !"style".equals(tagname) 
				&& !"sub".equals(tagname) 
				&& !"sup".equals(tagname) 
				&& !"table".equals(tagname) 
				&& !"tbody".equals(tagname) 
				&& !"td".equals(tagname) 
				&& !"textarea".equals(tagname) 
				&& !"tfoot".equals(tagname) 
				&& !"th".equals(tagname) 
				&& !"thead".equals(tagname) 
				&& !"title".equals(tagname) 
				&& !"tr".equals(tagname) 
				&& !"tt".equals(tagname) 
				&& !"u".equals(tagname) 
				&& !"ul".equals(tagname) 
				&& !"var".equals(tagname) 
				&& !"xmp".equals(tagname)
				) {
			result = false;
		}
		return result;

	}

	/**
	 * Case-sensitive membership test over block-like names (paragraph, div, headings, lists, table
	 * parts, body, title, blockquote) plus br and hr; any other name, uppercase input or null
	 * gives false.
	 */
	public static boolean isReturnTag(String tagname) {
		if ("br".equals(tagname) || "p".equals(tagname) || "h1".equals(tagname)
				|| "h2".equals(tagname) || "h3".equals(tagname)|| "h4".equals(tagname)|| "h5".equals(tagname)|| "h6".equals(tagname)
				|| "body".equals(tagname) || "div".equals(tagname)
				|| "hr".equals(tagname) || "ul".equals(tagname) || "li".equals(tagname)|| "tbody".equals(tagname) || "td".equals(tagname)
				|| "table".equals(tagname)|| "blockquote".equals(tagname)|| "title".equals(tagname)) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * True only for exactly br, p, body and li; the match is case-sensitive and null gives false.
	 */
	public static boolean needIndentation(String tag) {
		if ("br".equals(tag)
				|| "p".equals(tag)
				|| "body".equals(tag)
				|| "li".equals(tag)
				) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 取标签的key(例如class,style)的值
	 * 
	 * @param key 例如class,style
	 */
	public static String getTagKeyContent(String key, String tagString) {
		String result = null;
		// <p class="jx_maintext2">1.可以选择插入图片和链接</p>
		Pattern pattern = Pattern.compile(key + " *= *\"(\\S+)\"");
		// The double-quoted form is tried first, then single quotes, and null is returned when
		// neither matches. The key is joined into the pattern as given, and the value must contain
		// no whitespace, so a value such as "a b" is not matched by either form.
		Matcher matcher = pattern.matcher(tagString);
		if (matcher.find()) {
			// The value is the last capture group, so spaces around '=' are allowed. For key
			// "class" and match class = "jx" this gives "jx".
			result = matcher.group(matcher.groupCount());
		} else {
			pattern = Pattern.compile(key + " *= *'(\\S+)'");
			matcher = pattern.matcher(tagString);
			if (matcher.find()) {
				result = matcher.group(matcher.groupCount());
			}
		}

		return result;
	}

	/**
	 * Returns 10 for p, 15 for h1 to h6, and 0 for any other name, null or the empty string; names
	 * are compared case-sensitively.
	 */
	public static int getTagMargin(String tagName) {
		if (!TextUtils.isEmpty(tagName)){
			if (tagName.equals("p"))
				return 10;
			else if (tagName.equals("h1")||tagName.equals("h2")||tagName.equals("h3")||tagName.equals("h4")||tagName.equals("h5")||tagName.equals("h6"))
				return 15;
			else
				return 0;
		}else{
			return 0;
		}
		
	}
}
