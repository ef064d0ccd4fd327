/*
 * A contiguous run of source characters, or an image, with back-links to its box and tag, plus
 * single-character tests that line breaking uses.
 */
package com.dravirio.bean;

/**
 * 内容条目，指在文件中的连续几个字符。在HTML文件情形下，指标签之间的字符（不包含标签）。
 */
public class ContentItemBean {

	public int filePosition = 0;           //字符在文件中的位置    
	public String contentString = null;    //字符内容
	public ContentBoxBean parentBox = null;//父内容块
	public ImageBean image = null;         //图象
	
	//网页内容
	public ContentTagBean parentTag = null; //父内容标签
	/**
	 * Set by ContentTagBean.addContentItem to the item's index in that tag's list.
	 */
	public int idInParent = 0;              //在父标签中的序号

	//txt文件
	public int indexInArray = 0;//在数组中的下标 
	
	/**
	 * Each of these tests returns false for images, for null text and for text longer than one
	 * character.
	 */
	public boolean isChinesePunctuation(){
		if(image==null && contentString!=null && contentString.length()==1){
			char ch = contentString.charAt(0);
			return (ch==0xFF0C || ch==0x3002 || ch==0xFF1F || ch==0xFF01 || ch==0x3001 //，。？！、 
					|| ch==0xFF1B || ch==0xFF1A || ch==0x2019 || ch==0x201D //；： ’ ”
					|| ch==0x3011 || ch==0x300B || ch==0xFF09); //】 》 ）
		}
		return false;
	}
	
	public boolean isEmptySpace(){
		if(image==null && contentString!=null && contentString.length()==1){
			char ch = contentString.charAt(0);
			// Accepts an ASCII space or the ideographic space U+3000.
			return (ch==' ' || ch==0x3000);
		}
		return false;
	}
	
	public boolean isEnglishPunctuation(){
		if(image==null && contentString!=null && contentString.length()==1){
			char ch = contentString.charAt(0);
			return (ch==',' || ch=='.' || ch==';' || ch==':' || ch=='?' || ch=='!'//, . ; : ? !
					|| ch==')' || ch==']' || ch=='}' || ch=='"' || ch=='\''); // ) ] } " '
		}
		return false;
	}

}
