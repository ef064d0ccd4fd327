/*
 * Holds an ordered list of child nodes and runs layout, pagination, drawing and release over them
 * in that order. All children share one bounds array during layout, so each is placed after the
 * one before it. Afterwards, children flagged centered or end-aligned are shifted within the
 * group's width. layoutAt starts the pass and sets the group's height from the result.
 */
package com.fenrora.html;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.Vector;

public class LayoutGroup extends LayoutNode {
    
    protected Vector<LayoutNode> children = new Vector<LayoutNode>();
    // 1: a row breaks on a taller child and takes the height of its last child
    protected int layoutMode = 1;
    protected LayoutNode lastChild = null;
    
    private void alignChildren() {
        int cnt = children.size();
        LayoutNode c;
        for (int i=0; i<cnt; i++) {
            c = children.elementAt(i);
            // Centering adds half the free width; a child wider than the group keeps its x.
            if ((c.flags & FLAG_ALIGN_CENTER) == FLAG_ALIGN_CENTER) {
                int diff = getWidth() - c.getWidth();
                if (diff > 0) {
                    int oldX = c.getX();
                    c.setX(oldX + (diff/2));
                }
                
            } else if ((c.flags & FLAG_ALIGN_END) == FLAG_ALIGN_END) {
                int diff = getWidth() - c.getWidth();
                if (diff > 0) {
                    c.setX(c.getX() + diff);
                }
            }
        }
    }
    
    public int paginate(Vector<Integer> pagebreaks, int viewHeight, int space) {
    	int cnt = children.size();
    	for (int i=0; i<cnt; i++) {
    		// The remaining space is passed through every child in turn, so each child's page
    		// breaks depend on the children before it.
    		space = children.elementAt(i).paginate(pagebreaks, viewHeight, space);
    	}
    	return space;
    }
    
    public void draw(Canvas c, RectF bb) {
       
            int cnt = children.size();
            for (int i=0; i<cnt; i++) {
                children.elementAt(i).draw(c, bb);
            }
         
    }
    
    public void addChild(LayoutNode child) {
        // Besides storing the child, this links it into the prev/next chain after the previous
        // last child.
        child.parent = this;
        children.add(child);
        if (lastChild != null) {
            lastChild.next = child;
            child.prev = lastChild;
        }
        lastChild = child;
    }
    
    protected void layout(int[] boundings, int pageHeight) {

        int cnt = children.size();
        for (int i=0; i<cnt; i++) {
            children.elementAt(i).layout(boundings, pageHeight);
        }
        
        alignChildren();
    }
    
    public void release() {
        int cnt = children.size();
        for (int i=0; i<cnt; i++) {
            LayoutNode c = children.elementAt(i);
            c.release();
        }
        
        System.gc();
    }
    
    public void layoutAt(int y) {

        // Layout starts at x 0 and y 20, with the full group width and no current row height. The
        // final height is the last row's y plus its height plus 20. Example: a last row at y 500
        // with height 40 gives 560.
        int boundings[] = new int[4];
        boundings[0] = 0;
        boundings[1] = 20;
        boundings[2] = getWidth();
        boundings[3] = 0;
        layout(boundings, y);
        setHeight(boundings[1] + (boundings[3] > 0 ? boundings[3] : 0));
        setHeight(getHeight() + 20);
    }
    
    protected String getTypeName() {
        return "C";
    }
    
    public void clearChildren() {
        lastChild = null;
        children.removeAllElements();
    }
    
    public String toString() {
        StringBuffer buffy = new StringBuffer();
        int cnt = children.size();
        for (int i=0; i<cnt; i++) {
            buffy.append(children.elementAt(i).toString()).append("\r\n");
        }
        return buffy.toString();
    }
}
