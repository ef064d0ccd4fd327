/*
 * Base type for nodes of the layout tree. It stores bounds as x, y, width and height, along with
 * alignment flags, a parent group, prev/next siblings and its own Paint. The default layout places
 * a node in the flow using a four-int array shared with its siblings, holding the next x, the
 * current row's y, the width still free in the row, and the row height. Each instance takes a
 * unique id from a static counter.
 */
package com.fenrora.html;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Vector;

public abstract class LayoutNode {

    protected static final boolean ENABLED = true;
    
    public static final int FLAG_ALIGN_START        = 1;
    public static final int FLAG_ALIGN_CENTER       = 2;
    public static final int FLAG_ALIGN_END          = 4;
    public static final int FLAG_FLOAT              = 8;
    public static final int FLAG_FIXED              = 16;
    public static final int FLAG_HIDDEN             = 32;
    
    public static int nextId = 1;
	
    protected int id = nextId++;    
    protected Paint paint = new Paint();
    protected int bounds[] = new int[4];
    protected int padding[] = new int[4];
    protected LayoutGroup parent = null;
    protected Integer tag = null;
    protected int flags = FLAG_ALIGN_START | FLAG_FLOAT;
    protected LayoutNode prev = null;
    protected LayoutNode next = null;
    public byte spacing = -1;
    
    public LayoutNode() {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        paint.setStrokeCap(Paint.Cap.BUTT);
    }
    
    public int getX() {
        return bounds[0];
    }
    
    public void setX(int x) {
        bounds[0] = x;
    }
    
    public void setSize(int w, int h) {
        bounds[2] = w;
        bounds[3] = h;
    }
    
    public abstract int paginate(Vector<Integer> pages, int viewHeight, int space);
    
    public void draw(Canvas c, RectF bb) { }
    
    protected void layout(int[] boundings, int pageHeight) {
	
		// A new row starts when the node is wider than the remaining width or has a spacing set
		// (any value above -1).
		boolean lineBreak = getWidth() > boundings[2] || spacing > -1;
		
		// In layout mode 1, a node taller than the current row height also starts a new row; this
		// reads parent, so a parent must be set.
		if (!lineBreak && parent.layoutMode == 1) {
		    lineBreak = getHeight() > boundings[3];
		}
		
		if (lineBreak) {
		    setX(parent.getX());
		    // On a break, the node moves to the parent's x, below the current row plus spacing,
		    // and the row continues to its right. Example: row y 100, row height 20, spacing 5 and
		    // width 50 at parent x 0 put the node at y 125 and leave the next x at 50.
		    setY(boundings[1] + boundings[3] + (spacing == -1 ? 0 : spacing));
		    boundings[0] = parent.getX() + getWidth();
		    boundings[1] = boundings[1] + boundings[3] + 
		            (spacing == -1 ? 0 : spacing);
		    boundings[2] = parent.getWidth() - getWidth();
		    boundings[3] = getHeight();
		    
		} else {
		    // inline
		    setX(boundings[0]);
		    setY(boundings[1]);
		    boundings[0] = boundings[0] + getWidth();
		    boundings[2] = boundings[2] - getWidth();
		    // A row height below 1 marks an empty row, which takes this node's height.
		    if (boundings[3] < 1) {
		        boundings[3] = getHeight();
		    } else {
		        boundings[3] = 
		            parent.layoutMode == 1 ?
                        getHeight() : Math.max(getHeight(), boundings[3]);
		    }
		}
    }
    
    public int getY() {
        return bounds[1];
    }
    
    public void setY(int y) {
        bounds[1] = y;
    }
    
    public int getWidth() {
        return bounds[2];
    }
    
    public void setWidth(int w) {
        bounds[2] = w;
    }
    
    public int getHeight() {
        return bounds[3];
    }
    
    public void setHeight(int h) {
        bounds[3] = h;
    }
    
    public void release() { }
    
    protected String getTypeName() {
        return "Component";
    }
    
    public String toString() {
        StringBuffer buffy = new StringBuffer();
        LayoutGroup par = parent;
        while (par != null) {
            buffy.append("\t");
            par = par.parent;
        }
        buffy.append(getTypeName()).append(": ");
        buffy.append("[").append(bounds[0]).append(", ").append(bounds[1]);
        buffy.append(", ").append(bounds[2]).append(", ").append(bounds[3]).append("]");
        return buffy.toString();
    }
}
