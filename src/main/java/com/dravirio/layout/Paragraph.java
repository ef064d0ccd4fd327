/*
 * Base for a laid-out paragraph: subclasses fill its ContentLineBean list through layoutContent
 * and addLine, and drawLines then draws a range of those lines down the page. addLine links every
 * line back to this paragraph and keeps a running height. After release the line list is null, so
 * no line method may be called on that instance.
 */
package com.dravirio.layout;

import com.dravirio.bean.ContentLineBean;
import com.dravirio.bean.ContentTagBean;
import com.dravirio.bean.PaperContentBean;

import java.util.ArrayList;

public abstract class Paragraph implements Cloneable {
    public int parentIndex = -1;
    /**
     * Sum of the heights of the lines passed to addLine; clearLines leaves it unchanged.
     */
    public float height = 0;
    public float indent = 0;
    protected ArrayList<ContentLineBean> lines = null;
    
    @Override
    public Object clone() {
        return copy();
    }
    
    public Paragraph copy() {
        Paragraph r = null;
        try {
            // super.clone copies height, indent and parentIndex, but the copy gets a new empty
            // line list. It therefore starts with no lines while keeping the original's height.
            r = (Paragraph)super.clone();
            r.lines = new ArrayList<ContentLineBean>();
        }
        catch(CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return r;
    }
    
    public Paragraph() {
        this.lines = new ArrayList<ContentLineBean>();
    }
    
    public ContentTagBean getLastTag() {
        return null;
    }
    
    public void release() {
        this.parentIndex = -1;
        this.lines.clear();
        this.lines = null;
    }       
    
    public ContentTagBean getFirstTag() {
        return null;
    }
    
    public ContentLineBean getLine(int index) {
        // Returns null past the end. index must not be negative.
        return (this.lines.size() < 1 || this.lines.size() < index + 1) ? null : lines.get(index);
    }
    
    /**
     * Returns the last line whose start position is at or below position, or the first line when
     * position precedes all of them. Example: starts 0, 40, 90 with position=50 gives the line
     * starting at 40.
     */
    public ContentLineBean getLineAt(int position) {
        if (this.lines.size() < 1) {
            return null;
        }
        int i = 1;
        for (; i < this.lines.size(); i++) {
            // stop at the first line starting after the position
            if (this.lines.get(i).getStartFilePosition() > position) {
                break;
            }            
        }
        return this.lines.get(i - 1);  
    }    
    
    public void addLine(ContentLineBean line) {
        line.parentParagraph = this;
        this.height += line.getLineHeight();
        // The id is the list index the line is about to take, which stays valid while lines are
        // only appended.
        line.idInParent = lines.size();
        lines.add(line);
    }
    
    public int getLineCount() {
        return lines.size();  
    }
    
    public void clearLines() {
        this.lines.clear();      
    }

    public float getTotalHeight() {
        return this.height + this.indent;
    }
    
    public float drawLines(boolean drawIndent, float top, int startIndex, int endIndex,
        float step, PaperContentBean contentBean, BookSource2 bookSource) {
        // The indent is added before the range check, so an out-of-range call with startIndex 0
        // still returns top moved down by the indent.
        if (startIndex == 0 && drawIndent) {
            top += this.indent;
        }
        if (startIndex < 0 || startIndex > endIndex || endIndex >= this.lines.size()) {
            return top;
        }        
        for (int i = startIndex; i <= endIndex; ++i) {
            Thread.yield();
            // Each line returns the y below itself and step is added on top, so the result
            // includes a step after the last line too. Example: top 100, two lines of 30 and step
            // 4 give 134, then 168.
            top = lines.get(i).drawContentLine(top, contentBean, bookSource)
                + step;
        }
        return top;
    } 
    
    public abstract void layoutContent(float width, float height, TextPainter painter);
    
    public abstract boolean hasContent();
    
    public abstract String getSnippet(int lineIndex);
    
    public abstract boolean isChapterStart();
    
    public abstract boolean isChapterEnd();
}
