/*
 * A paragraph built from one parsed line's items. layoutContent turns each item into a
 * ContentBoxBean measured with the painter's paint, then packs the boxes into ContentLineBean
 * lines and indents the first line. The file start and end flags set by TextParser are reported
 * through isChapterStart and isChapterEnd.
 */
package com.dravirio.text;

import com.dravirio.bean.ContentBoxBean;
import com.dravirio.bean.ContentItemBean;
import com.dravirio.bean.ContentLineBean;
import com.dravirio.content.HtmlTags;
import com.dravirio.layout.Paragraph;
import com.dravirio.layout.TextPainter;
import com.dravirio.layout.TextStylePaint;

import java.util.ArrayList;

/**
 * Paragraph built from the items of one line. getFirstItem() returns the first item and
 * getLastItem() the last. Both need a non-empty list, which parseFrom ensures before returning.
 */
public class TextResult extends Paragraph {
	private boolean atFileEnd = false;
	private boolean atFileStart = false;
    
	private ArrayList<ContentItemBean> items = null;
	
	public TextResult() {
        parentIndex = 0;
        items = new ArrayList<ContentItemBean>();
	}
    
    public ContentItemBean getLastItem() {
        return items.get(items.size() - 1);
    }
    
	@Override
	public String getSnippet(int idInParent) {
        StringBuffer result;
        int count = 0;
        
        if (idInParent >= lines.size()) {
        	idInParent = lines.size() - 1;
        }
        
		result = new StringBuffer();
        count = 0;
        
		if (idInParent < 0) {
			idInParent = 0;
		}
		
		for (int i = idInParent; i < lines.size(); i++) {
			ContentLineBean line = lines.get(i);
			for (int j = 0; j < line.getContentSize(); j++) {
				if (++count > 20) {
					break;
				}
				
				result.append(line.getSpecifiedBox(j).getStringContent());
			}
		}
        
		return result.toString();
	}
	
	@Override
	public void layoutContent(float maxWidth, float maxHeight, TextPainter painter) {
        float contentHeight;
        TextStylePaint paint;
        ArrayList<ContentBoxBean> boxes;
        
		// the indent item for paragraph begin 
		indent = HtmlTags.getIndent("p");
		// The space left for boxes is maxHeight minus the paragraph indent.
		contentHeight = maxHeight - indent;
		lines.clear();
		
		boxes = new ArrayList<ContentBoxBean>(512);
		
        int size = items.size();
        // first do initialize ContentBox
        ContentItemBean item;
        ContentBoxBean box;
        paint = painter.getPaint();
		for (int i = 0; i < size; i++) {
			item =  items.get(i);
			box = new ContentBoxBean(item, paint);
			box.initContentBox(maxWidth, contentHeight, paint, painter.getDensity());
			boxes.add(box);
		}
		
		// Lets other threads run between the box pass and the line pass.
		Thread.yield();
		
		// then do initialize ContentLine
        ContentLineBean line;
        int boxNo;
        boolean firstLine;
        
        boxNo = 0;
        firstLine = true;
        
        size = boxes.size();
		while (boxNo < size) {
			line = new ContentLineBean();
			if (firstLine) {
                line.marginLeft = painter.indentWidth;
			}
            
            // initContentLine returns the first box it did not place, and the loop goes on from
            // there. A line that took no boxes is not added, so firstLine stays set and the indent
            // goes to the next line.
            boxNo = line.initContentLine(boxes, boxNo, maxWidth);
			if (line.getContentSize() > 0) {
                addLine(line);
                firstLine = false;
			}
		}
	}
	
	public void addItem(ContentItemBean item) {
		items.add(item);
	}
	
	public void setAtFileEnd(boolean atFileEnd) {
		this.atFileEnd = atFileEnd;
	}

	public void setAtFileStart(boolean atFileStart) {
		this.atFileStart = atFileStart;
	}
    
	@Override
	public boolean hasContent() {
        if (items.size() > 0) {
            return true;
        } else {
            return false;
        }
	}

	@Override
	public boolean isChapterEnd() {
        return atFileEnd;
	}

	@Override
	public boolean isChapterStart() {
        return atFileStart;
	}

	public ContentItemBean getFirstItem() {
        return items.get(0);
	}
}
