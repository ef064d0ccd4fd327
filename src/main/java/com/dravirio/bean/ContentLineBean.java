/*
 * Holds the boxes of one visual line, fills them greedily from a shared box array, and draws them.
 * initContentLine must run first: it chooses the boxes and sets showWidth and the justification
 * gap showAdjust. drawContentLine then places boxes left to right from marginLeft, adding
 * showAdjust after each one and underlining runs of linked boxes. The line height is the largest
 * box ascent plus the largest box descent, updated as each box is added.
 */
package com.dravirio.bean;

import android.graphics.PointF;

import com.dravirio.layout.BookSource2;
import com.dravirio.layout.Paragraph;
import com.dravirio.layout.TextStylePaint;

import java.util.ArrayList;

public class ContentLineBean{
	
	public Paragraph parentParagraph = null;              //父段落
	public int idInParent = 0;                            //在父段落中的序号
	
	public float marginLeft = 0;  						  //与纸左边内容区的左边的间距
	public float paperPixelY = 0;                         //本行在纸内容区中的y坐标
	
	public float showWidth = 0;           				  //本行的显示宽度
	/**
	 * Spreads the leftover width over the gaps between boxes; for example a canvas of 300,
	 * showWidth 290 and 6 boxes gives 2 per gap.
	 */
	public float showAdjust = 0;                          //每个内容块要求的平均调整值
	
	public float showAscent = 0;	  	                  //本内容行的顶部至基准线的距离
	public float showDescent = 0;		                  //本内容行的底部至基准线的距离
	
	
	private ArrayList<ContentBoxBean> contentBoxList = null;   //内容块列表
	
	public ContentLineBean(){
		contentBoxList = new ArrayList<ContentBoxBean>();
	}
	
	/**
	 * Only ascent and descent grow here; the caller tracks the summed width itself.
	 */
	private void addContentBox(ContentBoxBean contentBox){
		contentBox.parent = this;
		showAscent = Math.max(contentBox.getAscent(), showAscent);
		showDescent = Math.max(contentBox.getDescent(), showDescent);
		contentBoxList.add(contentBox);		
	}
	
	/**
	 * showWidth already includes marginLeft, so the leftover is measured against the full canvas;
	 * lines with fewer than two boxes keep an adjust of 0.
	 */
	private void adjust(float contentWidth){
		if(contentBoxList.size()>=2){
			showAdjust = (contentWidth - showWidth) / (contentBoxList.size()-1);
		}
	}
	
	/**
	 * startY is the top of the line; the baseline is top + showAscent, and the return value is the
	 * line's bottom y.
	 */
	public float drawContentLine(float startY, PaperContentBean paperContent, 
			BookSource2 bs){	
		this.paperPixelY = startY;
		startY += showAscent;
		float startX = marginLeft;
		
		// x holds the start of the current linked run or -1 when none is open, and y receives its
		// end.
		PointF linkXY = new PointF(-1,-1);
		TextStylePaint linkPaint = null;
		
		int size=contentBoxList.size();
		for(int i=0;i<size;i++){
			ContentBoxBean contentBox = contentBoxList.get(i);
			
			if(linkXY.x == -1){
				if(contentBox.isLinked()){
					linkXY.x = startX;				
					linkPaint = contentBox.getPaint();
				}				
			}else if(!contentBox.isLinked()){
				if(linkPaint!=null){
					// Subtracting showAdjust ends the underline at the previous box's right edge,
					// without the justification gap; the line is inset and lowered by the paint's
					// spacing.
					linkXY.y = startX-showAdjust;
					paperContent.drawLine(linkXY.x+linkPaint.spacing, startY+linkPaint.spacing, 
							linkXY.y-linkPaint.spacing, startY+linkPaint.spacing, 
							linkPaint);
					linkXY.x = -1;
					linkXY.y = -1;
				}
			}
			if(linkXY.x == -1 && contentBox.isLinked()){
				linkXY.x = startX;
			}
			
			startX = contentBox.drawContentBox(startX, startY, paperContent, bs)+showAdjust;
		}
		// A linked run that reaches the end of the line is closed here.
		if(linkXY.x > -1 && linkPaint!=null){
			linkXY.y = startX-showAdjust;
			paperContent.drawLine(linkXY.x+linkPaint.spacing, startY+linkPaint.spacing, 
					linkXY.y-linkPaint.spacing, startY+linkPaint.spacing, 
					linkPaint);
		}
		return startY+showDescent;
	}	
	
	public ArrayList<ContentBoxBean> getContentBoxList() {
		return contentBoxList;
	}
	
	public int getContentSize(){
		return contentBoxList.size();
	}
	
	public int getEndFilePosition(){
		// An empty line reports position 0.
		return contentBoxList.size()>0?contentBoxList.get(contentBoxList.size()-1).getContentItem().filePosition:0;
	}	

	public float getLineHeight(){
		return showAscent+showDescent;
	}
	
	public ContentBoxBean getSpecifiedBox(int pos){
		return (pos>=0 && pos<contentBoxList.size())?contentBoxList.get(pos):null;
	}
	
	public int getStartFilePosition() {
		return contentBoxList.size()>0?contentBoxList.get(0).getContentItem().filePosition:0;
	}
	
	/**
	 * 在给定宽度下，初始化内容行
	 * 
	 * @param canvasWidth 指定的宽度(像素值)
	 * @return 下一个未放入本行的内容块的下标
	 */
	public int initContentLine(ArrayList<ContentBoxBean> contentBoxArray, 
			int startPosition, float canvasWidth){

		// The running width starts at marginLeft, so the indent counts against canvasWidth.
		float sumWidth = marginLeft; //当前的累计宽度
		ContentBoxBean contentBox=null;	
		for(;startPosition<contentBoxArray.size();){
			contentBox = contentBoxArray.get(startPosition);
			// Boxes are taken while they fit, and the loop stops at the first box that does not.
			if(sumWidth + contentBox.getBoxWidth() <= canvasWidth){
				sumWidth = sumWidth + contentBox.getBoxWidth();
				this.addContentBox(contentBox);
				startPosition++;
			}else{
				// An English punctuation mark joins the line even past the edge. A Chinese mark
				// joins counted at 2/3 of its width. A space is skipped, so the next line does not
				// start with it. Any other box is left for the next line.
				if(contentBox.isEnglishPunctuation()){
					//英文标点符号放在上一个文字后面，有可能会超过边界
					sumWidth += contentBox.getBoxWidth();
					this.addContentBox(contentBox);
					startPosition++;
				}else if(contentBox.isChinesePunctuation()){
					//中文标点符号可挤入行尾, 标点按2/3个汉字宽度计算
					sumWidth += 2*contentBox.getBoxWidth()/3;
					this.addContentBox(contentBox);
					startPosition++;
				}else if(contentBox.isEmptySpace()){
					startPosition++;
				}
				break;
			}
		}
		
		// When nothing fit, the overflowing box is placed alone and centered; a box of 400 on a
		// 300 canvas gives marginLeft -50.
		if(contentBoxList.size()<1){ //如果是空行
			// 本段落第一个内容块(行)，可能比页面宽，居中放置
			float boxWidth = contentBox.getBoxWidth();
			marginLeft = (canvasWidth - boxWidth)/2;
			sumWidth = marginLeft + boxWidth;
			this.addContentBox(contentBox);
			startPosition++;
		}else if(contentBoxList.size() == 1){ //如果只有一个单元
			// A line holding only a space becomes empty, while a lone image is centered.
			if(contentBoxList.get(0).isEmptySpace()){
				contentBoxList.clear();
				sumWidth = marginLeft;
			}else if(contentBoxList.get(0).isImage()){
				marginLeft = (canvasWidth - contentBoxList.get(0).getBoxWidth())/2;
				sumWidth = marginLeft + contentBoxList.get(0).getBoxWidth();
			}
		}else{
			// At most one space is removed, and a leading space is checked before a trailing one.
			if(contentBoxList.get(0).isEmptySpace()){
				//空格出现在行首，去掉空格
				sumWidth = sumWidth - contentBoxList.remove(0).getBoxWidth();
			}else if(contentBoxList.get(contentBoxList.size()-1).isEmptySpace()){
				//空格出现在行尾，去掉空格
				sumWidth = sumWidth - contentBoxList.remove(contentBoxList.size()-1).getBoxWidth();
			}
		}
		
		this.showWidth = sumWidth;
		
		// Only when boxes remain is the line justified, so a paragraph's last line stays
		// left-aligned.
		if(startPosition<contentBoxArray.size()){//不是最后一行时两端对齐
			this.adjust(canvasWidth);
		}
		
		return startPosition;
	}
	
	/**
	 * Clears and drops the box list, so the line holds no boxes afterward.
	 */
	public void recycle(){
		if(contentBoxList != null){
			contentBoxList.clear();
			contentBoxList = null;
		}
	}

	@Override
	public String toString() {
		return "ContentLineBean [" +
				"marginLeft=" + marginLeft + 
				", showWidth=" + showWidth + 
				", showAdjust=" + showAdjust +
				", showAscent=" + showAscent +
				", showDescent=" + showDescent +
				", contentBoxeList=" + contentBoxList + "]";
	}
}
