/*
 * Parses an NCX table of contents with a KXml pull parser, collecting the document title, author
 * and a flat list of NavPoint entries in the order their start tags appear. Nested navPoint
 * elements are tracked with a stack so each entry records its parent's playOrder, and each content
 * src is resolved against the NCX file's directory, cut at any anchor and URL-decoded.
 * setNcxFullName must be called before parsing, because it creates the list and supplies the base
 * directory. Tag and attribute names are lowercased before matching.
 */
package com.dravirio.epub;

import org.kxml2.io.KXmlParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EpubNcx{	
	private String epubTitle = "";	
	private String epubAuthor = "";	
	private String ncxFullName = "";	
	private ArrayList<NavPoint> navPoints = null;

	
	public void setNcxFullName(String ncxFullName){
		this.ncxFullName = ncxFullName;
		// Each call starts a new, empty entry list, so parsing again does not append to an earlier
		// result.
		navPoints = new ArrayList<NavPoint>();
	}
	
	public String getEpubTitle() {
		return epubTitle;
	}
	
	public String getEpubAuthor(){
		return epubAuthor;
	}
	
	public ArrayList<NavPoint> getNavPoints(){
		return navPoints;
	}
	
	public void parserXmlNCX(InputStream inputStream, String charset) throws XmlPullParserException, IOException {
		NavPoint tempNavPoint = null;
		// Mirrors the open element names so that text can be attributed to the element enclosing
		// its text element.
		ArrayList< String > nodeStack = new ArrayList<String>();
		ArrayList< NavPoint > parentNavPointStack = new ArrayList<NavPoint>();
		
		File file = new File(ncxFullName);
		String parentFileName = file.getParent();
		// For "OEBPS/toc.ncx" the base is "OEBPS/", and for a bare file name it is empty.
		if(parentFileName != null){
			parentFileName += "/";
		}else{
			parentFileName = "";
		}
		
		XmlPullParser parser = new KXmlParser();

		parser.setInput(inputStream, charset);
		int eventType = parser.getEventType();
		String tagName;
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:	
				tagName = parser.getName().toLowerCase();
				nodeStack.add(tagName);//每次解析到一个开始标签就加入到堆栈中
				
				if("navpoint".equals(tagName)){
					// A navPoint opening while another is still current makes that one a parent,
					// so it is pushed.
					if(tempNavPoint!=null){
						parentNavPointStack.add(tempNavPoint);
					}
					
					tempNavPoint = new NavPoint();
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						if ("playorder".equals(parser.getAttributeName(i).toLowerCase())) {
							// A non-numeric playOrder throws NumberFormatException, which leaves
							// the parse.
							tempNavPoint.playOrder = Integer.valueOf(parser.getAttributeValue(i));
						}
					}
					navPoints.add(tempNavPoint);					
				}
				else if ("content".equals(tagName) && tempNavPoint != null) {
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						if ("src".equals(parser.getAttributeName(i).toLowerCase())) {
							tempNavPoint.path = parentFileName+parser.getAttributeValue(i);
							
							// For base "OEBPS/" and src "ch1.html#sec2" the path becomes
							// "OEBPS/ch1.html".
							if(tempNavPoint.path.indexOf("#")>-1)
								tempNavPoint.path = tempNavPoint.path.substring(0, tempNavPoint.path.indexOf("#"));//解决"#"后面的锚点问题
							
							// Decoding runs only when a percent escape is present; if it fails the
							// undecoded path is kept.
							if(tempNavPoint.path.indexOf('%')>-1){
								try {
									tempNavPoint.path = URLDecoder.decode(tempNavPoint.path, "utf-8");
								} catch (Exception e) {
									e.printStackTrace();
								}
							}							
						}
					}
				}
				
				break;
			case XmlPullParser.END_TAG:
				tagName = parser.getName().toLowerCase();
				nodeStack.remove(nodeStack.size()-1);
				
	    		// For A containing B, closing B sets B's parent to A and clears the current entry,
	    		// so closing A pops A from the stack; a top-level entry keeps -1.
	    		if("navpoint".equals(tagName)){
	    			if(parentNavPointStack.size()>0){
	    				if(tempNavPoint!=null){
	    					tempNavPoint.parentPlayOrder = parentNavPointStack.get(parentNavPointStack.size()-1).playOrder;
	    				}else{
	    					tempNavPoint = parentNavPointStack.remove(parentNavPointStack.size()-1);
	    					if(parentNavPointStack.size()>0){
	    						tempNavPoint.parentPlayOrder = parentNavPointStack.get(parentNavPointStack.size()-1).playOrder;
	    					}
	    				}
	    			}
	    			tempNavPoint = null;
				}

				break;
			case XmlPullParser.TEXT:
				// Text counts only inside a text element and is assigned by the element that
				// contains that text element.
				if(nodeStack.size() > 0 && "text".equals(nodeStack.get(nodeStack.size()-1))){
					tagName = nodeStack.get(nodeStack.size()-2);
					if("doctitle".equals(tagName)){
						epubTitle = parser.getText();
					}else if("docauthor".equals(tagName)){
						epubAuthor = parser.getText();
					}else if("navlabel".equals(tagName) && tempNavPoint != null){
						tempNavPoint.title = parser.getText();
					}
				}
			// The text case falls through to default, which only breaks.
			default:
				break;
			}
			
			eventType = parser.next();
		}
	}

	
	public class NavPoint {
		
		public int playOrder;//播放顺序
		public String title;//目录
		public String path;//路径
		
		/**
		 * Stays -1 for entries with no enclosing navPoint.
		 */
		public int parentPlayOrder = -1;//父目录的播放顺序
		
		@Override
		public String toString() {
			return "NavPoint [parentPlayOrder=" + parentPlayOrder
					+ ", playOrder=" + playOrder + ", title=" + title
					+ ", path=" + path + "]";
		}

		
	}
	
	public void recycle(){
		if(navPoints!=null){
			// After recycle getNavPoints returns null until setNcxFullName is called again.
			navPoints.clear();
			navPoints = null;
		}
	}
	
}
