/*
 * Turns an XHTML chapter stream into plain text with a pull parser. Text events are appended to
 * one shared buffer, and once a body start tag has been seen, br becomes one newline and p becomes
 * two. Entering body clears the buffer, so title and head text read before it is dropped. Call
 * parse first, then read the result with getText.
 */
package com.fenrora.reader.epub;

import org.kxml2.io.KXmlParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;

public class ETextParser {

	private boolean start = false;
	private StringBuffer sb = new StringBuffer();
	
	
	
	public void parse(InputStream is) throws Exception{
		// Empty the buffer so the text of an earlier parse does not carry over.
		sb.delete(0, sb.length());
		
		XmlPullParser parser = new KXmlParser();
		parser.setInput(new BufferedReader(new InputStreamReader(is,"utf-8"),8192));
		
		String name ;
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT){
			boolean done = false;
			switch (eventType){
				case XmlPullParser.START_TAG:
					// Lowercased so that BR, Br and br all match the tests below.
					name = parser.getName().toLowerCase();
					if (start){
						if ("br".equals(name)){
							sb.append("\n");
						} 
						else if (("p".equals(name))){
							sb.append("\n\n");
						}
					}
					else{
						if ("body".equals(name)){
							// Discards text gathered before body, such as the document title.
							sb.delete(0, sb.length());
							start = true;
						}
					}
					break;
				case XmlPullParser.TEXT:
					String text = parser.getText();
					// Text nodes holding only whitespace, such as indentation between tags, are
					// skipped. Other text is appended as is, with its surrounding whitespace.
					if (! isEmpyt(text)){
						sb.append(text);
					}					
					break;
			}
			if (done){
				break;
			}
			eventType = parser.next();
		}
	}
	
	/**
	 * Returns true when every character is an ideographic space (U+3000), a space, a tab, CR or
	 * LF. It also returns true for an empty string.
	 */
	private boolean isEmpyt(String str){
		char[] chs = str.toCharArray();
		for (char ch : chs){
			if ((ch != '\u3000') && (ch != ' ') && (ch != '\t') 
					&& (ch != '\r')  && (ch != '\n') ){
				return false; 
			}
		}
		return true;
	}
	
	public String getText(){
		return sb.toString();
	}

}
