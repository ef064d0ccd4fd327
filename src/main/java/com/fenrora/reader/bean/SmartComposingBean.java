/*
 * Holds the smart typesetting switches. Most option getters report an option as on only when both
 * that option and the master switch composingEnable are on, while the fields keep their own stored
 * values.
 */
package com.fenrora.reader.bean;

/** 智能排版对象 */
public class SmartComposingBean {
	/** 智能排版总开关 */
	public boolean composingEnable = true;
	/** 段前缩进2空格 **/
	public boolean twoBlankBeginParagraph = true;
	/** 删除空行**/
	public boolean deleteBlankLine = true;
	/** 段间空空行 **/
	public boolean blankLineBetweenParagraph = false;
	/** 段落识别 **/
	public boolean smartParagraphAnalysis = false;
	/** 删除行内空格**/
	public boolean deleteBlankInLine = false;
	
	
	/** 智能排版总开关 */
	public boolean isEnable() {
		return composingEnable;
	}
	/** 智能排版总开关 */
	public void setEnable(boolean composingEnable) {
		this.composingEnable = composingEnable;
	}
	
	/**
	 * Returns the stored flag alone, without checking the master switch as the other option
	 * getters do.
	 */
	public boolean isTwoBlankBeginParagraph() {
		return twoBlankBeginParagraph;
	}

	public void setTwoBlankBeginParagraph(boolean twoBlankBeginParagraph) {
		this.twoBlankBeginParagraph = twoBlankBeginParagraph;
		 
	}

	public boolean isDeleteBlankLine() {
		// With composingEnable false this returns false whatever deleteBlankLine holds; turning
		// the master switch back on restores the stored choice.
		return composingEnable&&deleteBlankLine;
	}

	public void setDeleteBlankLine(boolean deleteBlankLine) {
		this.deleteBlankLine = deleteBlankLine;
		 
	}

	public boolean isBlankLineBetweenParagraph() {
		return composingEnable&&blankLineBetweenParagraph;
	}

	public void setBlankLineBetweenParagraph(boolean blankLineBetweenParagraph) {
		this.blankLineBetweenParagraph = blankLineBetweenParagraph;
		 
	}

	public boolean isSmartParagraphAnalysis() {
		return composingEnable&&smartParagraphAnalysis;
	}

	public void setSmartParagraphAnalysis(boolean smartParagraphAnalysis) {
		this.smartParagraphAnalysis = smartParagraphAnalysis;
		 
	}

	public boolean isDeleteBlankInLine() {
		return composingEnable&&deleteBlankInLine;
	}

	public void setDeleteBlankInLine(boolean deleteBlankInLine) {
		this.deleteBlankInLine = deleteBlankInLine;
		 
	}


}
