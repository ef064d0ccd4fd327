/*
 * Static helpers over tag text and tag names. classifyTag takes the trimmed text between "<" and
 * ">" that parseTagTree collected, sets the tag's kind and lowercase name, and returns false to
 * have the tag discarded. isKnownTag is the list of names it accepts. The other name tests and
 * getIndent answer layout questions from a tag name alone, and findAttribute pulls a quoted
 * attribute value out of tag text.
 */
package com.dravirio.content;

import android.text.TextUtils;

import com.dravirio.bean.TagRawBean;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlTags {
	/**
	 * attr is joined into the regex as is, followed by optional spaces, "=", and a quoted value
	 * with no whitespace; double quotes are tried before single. E.g. "src" on "img src = 'a.jpg'"
	 * gives a.jpg, while a quoted value containing a space gives null.
	 */
	public static String findAttribute(String attr, String line) {
		String value = null;
		Pattern p = Pattern.compile(attr + " *= *\"\\S+\"");
		Matcher m = p.matcher(line);
		if(m.find()) {
			String group = m.group();
			value = m.group().substring(group.indexOf('"')+1, group.length()-1);
		}
		else {
			p = Pattern.compile(attr + " *= *'\\S+'");
			m = p.matcher(line);
			if(m.find()) {
				String group = m.group();
				value = m.group().substring(group.indexOf('\'')+1, group.length()-1);
			}
		}
		return value;
	}
	
	public static boolean classifyTag(TagRawBean rb) {
		boolean result = true;
		if('!' == rb.tagString.charAt(0) && '?' == rb.tagString.charAt(0)) {
			result = false;
		}
		else {
			// The name is the first space-separated token, lowercased, so "P class=x" yields "p".
			String tagName = rb.tagString.split(" ")[0].toLowerCase().trim();
			// A leading "/" makes an end tag. "/br", "/hr" and "/img" get TYPE_ERROR, since in
			// HTML these elements take no end tag.
			if(tagName.startsWith("/")) {
				tagName = tagName.substring(1).trim();
				if(isKnownTag(tagName)) {
					if("br".equals(tagName) 
							|| "hr".equals(tagName) 
							|| "img".equals(tagName)) {
						//错误的自闭合标签的结束标签
						rb.type = TagRawBean.TYPE_ERROR;
						rb.tagName = tagName;
					}
					else {
						rb.type = TagRawBean.TYPE_END;
						rb.tagName = tagName;
					}
				}
				else {
					result = false;
				}
			}
			else if(rb.tagString.endsWith("/")) {
				if(tagName.endsWith("/")) {
					tagName = tagName.substring(0, tagName.length()-1).trim();
				}
				
				if(isKnownTag(tagName)) {
					rb.type = TagRawBean.TYPE_SINGLE;
					rb.tagName = tagName;
				}
				else {
					result = false;
				}
			}
			else {
				if(isKnownTag(tagName)) {
					// Void elements written without a slash are still classed as single tags;
					// every other known name opens a tag.
					if("br".equals(tagName) 
						|| "hr".equals(tagName) 
						|| "img".equals(tagName)
						|| "input".equals(tagName)
						|| "param".equals(tagName)
						|| "meta".equals(tagName)
						|| "link".equals(tagName)
						|| "col".equals(tagName)) {
						rb.type = TagRawBean.TYPE_SINGLE;
						rb.tagName = tagName;
					}
					else {
						rb.type = TagRawBean.TYPE_START;
						rb.tagName = tagName;
					}
				}
				else {
					result = false;
				}
				
			}
		}
		return result;	
	}
	
	/**
	 * Comparison is exact, so callers must pass a lowercase name, as classifyTag does.
	 */
	public static boolean isKnownTag(String tagName) {
		return "br".equals(tagName) ||
		"p".equals(tagName) ||
		"img".equals(tagName) ||
		"h1".equals(tagName) ||
		"h2".equals(tagName) ||
		"h3".equals(tagName) ||
		"h4".equals(tagName) ||
		"h5".equals(tagName) ||
		"h6".equals(tagName) ||
		"div".equals(tagName) ||
		"html".equals(tagName) ||
		"body".equals(tagName) ||
		"head".equals(tagName) ||
		"a".equals(tagName) ||
		"hr".equals(tagName) ||
		"i".equals(tagName) ||
		"em".equals(tagName) ||
		"big".equals(tagName) ||
		"small".equals(tagName) ||
		"span".equals(tagName) ||
		"strong".equals(tagName) ||
		"del".equals(tagName) ||
		"abbr".equals(tagName) ||
		"acronym".equals(tagName) ||
		"address".equals(tagName) ||
		"applet".equals(tagName) ||
		"area".equals(tagName) ||
		"b".equals(tagName) ||
		"base".equals(tagName) ||
		"basefont".equals(tagName) ||
		"bdo".equals(tagName) ||
		"blockquote".equals(tagName) ||
		"button".equals(tagName) ||
		"caption".equals(tagName) ||
		"center".equals(tagName) ||
		"cite".equals(tagName) ||
		"code".equals(tagName) ||
		"col".equals(tagName) ||
		"colgroup".equals(tagName) ||
		"dd".equals(tagName) ||
		"dir".equals(tagName) ||
		"dfn".equals(tagName) ||
		"dl".equals(tagName) ||
		"dt".equals(tagName) ||
		"fieldset".equals(tagName) ||
		"font".equals(tagName) ||
		"form".equals(tagName) ||
		"frame".equals(tagName) ||
		"frameset".equals(tagName) ||
		"iframe".equals(tagName) ||
		"input".equals(tagName) ||
		"ins".equals(tagName) ||
		"isindex".equals(tagName) ||
		"kbd".equals(tagName) ||
		"label".equals(tagName) ||
		"legend".equals(tagName) ||
		"li".equals(tagName) ||
		"link".equals(tagName) ||
		"map".equals(tagName) ||
		"menu".equals(tagName) ||
		"meta".equals(tagName) ||
		"noframes".equals(tagName) ||
		"noscript".equals(tagName) ||
		"object".equals(tagName) ||
		"ol".equals(tagName) ||
		"optgroup".equals(tagName) ||
		"option".equals(tagName) ||
		"p".equals(tagName) ||
		"param".equals(tagName) ||
		"pre".equals(tagName) ||
		"q".equals(tagName) ||
		"s".equals(tagName) ||
		"samp".equals(tagName) ||
		"script".equals(tagName) ||
		"select".equals(tagName) ||
		"strike".equals(tagName) ||
		"style".equals(tagName) ||
		"sub".equals(tagName) ||
		"sup".equals(tagName) ||
		"table".equals(tagName) ||
		"tbody".equals(tagName) ||
		"td".equals(tagName) ||
		"textarea".equals(tagName) ||
		"tfoot".equals(tagName) ||
		"th".equals(tagName) ||
		"thead".equals(tagName) ||
		"title".equals(tagName) ||
		"tr".equals(tagName) ||
		"tt".equals(tagName) ||
		"u".equals(tagName) ||
		"ul".equals(tagName) ||
		"var".equals(tagName) ||
		"xmp".equals(tagName);
		
	}
	
	/**
	 * Matches exact lowercase names; every name accepted by isLineBreakTag is also in this set.
	 */
	public static boolean isBlockTag(String tagName) {
		return "br".equals(tagName) ||
				"p".equals(tagName) ||
				"h1".equals(tagName) ||
				"h2".equals(tagName) ||
				"h3".equals(tagName) ||
				"h4".equals(tagName) ||
				"h5".equals(tagName) ||
				"h6".equals(tagName) ||
				"body".equals(tagName) ||
				"div".equals(tagName) ||
				"hr".equals(tagName) ||
				"ul".equals(tagName) ||
				"li".equals(tagName) ||
				"tbody".equals(tagName) ||
				"td".equals(tagName) ||
				"table".equals(tagName) ||
				"blockquote".equals(tagName) ||
				"title".equals(tagName);
	}
	
	/**
	 * 将要断行的情况
	 */
	public static boolean isLineBreakTag(String tagName) {
		return "br".equals(tagName) ||
				"p".equals(tagName) ||
				"body".equals(tagName) ||
				"li".equals(tagName);
	}
	
	/**
	 * 根据不同的标签名使用不同的缩进。如果为空字符串或null返回值为0。
	 * @return 文档中不同的标签使用不同级别的缩进。
	 */
	public static int getIndent(String tagName) {
		if(!TextUtils.isEmpty(tagName)) {
			if(tagName.equals("p")) {
				return 10;
			}
			else if(tagName.equals("h1") || tagName.equals("h2") || tagName.equals("h3") || tagName.equals("h4")
					 || tagName.equals("h5")  || tagName.equals("h6")) {
				return 15;
			}
		}
		return 0;
	}
}
