/*
 * A block of text in the layout tree that wraps its string into lines during layout and then draws
 * them. Wrapping measures characters below code 127 with the paint and counts every other
 * character as one CJK glyph wide; each stored line keeps its string and its starting x. The line
 * pitch is the text size times (lineSpacing + 100) / 100, so with the default 80 a 16-pixel font
 * advances 28 pixels per line. paginate uses the same pitch to find page breaks among the lines
 * that layout produced.
 */
package com.fenrora.html;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.fenrora.reader.bean.TextLineBean;
import com.fenrora.res.CoverBuilder;

import java.util.Vector;

public class TextNode extends LayoutNode {
    
    /**
     * Scaled by the screen density from CoverBuilder, so a density of 2 gives 32.
     */
    public static final int DEFAULT_TEXT_SIZE = (int)(16f * CoverBuilder.density);
    
    private int textColor = 0xff111111;
    private int textSize = DEFAULT_TEXT_SIZE;
    private String text = "";
    private Vector<TextLineBean> lines = null;
    private int lineSpacing = 80;
    
    public TextNode() {
        super();
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        // Spacing 0 makes layout take the wrapping branch rather than the inline one, unless
        // spacing is later set to -1 or below.
        spacing = 0;
    }
    
    public TextNode(int size) {
    	this();
        setTextSize(size);
    }
    
    public TextNode(boolean bold) {
    	this();
        setBold(bold);
    }
    
    private void addLine(TextLineBean line) {
        if (lines == null) {
            lines = new Vector<TextLineBean>();
        }
        lines.add(line);
    }
    
    public int paginate(Vector<Integer> pageBreaks, int viewHeight, int space) {
    	int textHeight = (int)paint.getTextSize();
    	// height is one text height plus one pitch; a line fits only while the remaining space
    	// exceeds it, yet each line that fits uses up just one pitch.
    	int lineSpacing = (int)(paint.getTextSize() * (this.lineSpacing + 100) / 100);
    	int height = textHeight + lineSpacing;
    	// The per-line branch runs whenever lines exist and there are not exactly one; no lines,
    	// or a single line, is treated as one block at the node's top.
    	if (lines != null && (lines.size() <=0 || lines.size()!=1)) {
	        int cnt = lines.size();
	        int y = getY();
	        for (int i=0; i<cnt; i++) {	        	
		        if (space > height) {
		            space = space - (lineSpacing);
		        } else {
		            // A page break is recorded at the y of the line that did not fit, and the new
		            // page starts with viewHeight less one pitch.
		            pageBreaks.add(y);
		            space = viewHeight - (lineSpacing);
		        }
		        y += lineSpacing;
	        }
    	}
    	else
    	{
    		if (space > textHeight) {
	            space = space - (lineSpacing);
	        } else {
	            pageBreaks.add(getY());
	            space = viewHeight - (lineSpacing);
	        }
    	}
    	return space;
    }
    
    public void draw(Canvas c, RectF bb) {
        // check if it's on the page
        float xOff = 0;
        // The first baseline sits one text size plus the descent below the node's top.
        float y = getY() + paint.getTextSize();
        y = y + paint.descent();
        int lineSpacing = (int)(paint.getTextSize() * (this.lineSpacing + 100) / 100);
            if (lines != null) {
	            for (int i=0; i<lines.size(); i++) {
	                // Lines above bb are skipped while y still advances, and drawing stops at the
	                // first line below bb.
	                if (y < bb.top) {
	                    y += lineSpacing;
	                } else if (y > bb.bottom) {
	                    break;
	                } else {	
	                	
	                    c.drawText(lines.elementAt(i).str, lines.elementAt(i).offset, y, paint);
	                    y += lineSpacing;
	                }
	            }
            } else {
            	// Without wrapped lines, the raw text is drawn as one line at the node's x.
            	c.drawText(text, getX() + xOff, y, paint);
            }
    }
    
    public void setText(String text) {
        this.text = text;
    }
    
    public void setBold(boolean bold) {
        paint.setFakeBoldText(bold);
    }
    
    protected void layout(int[] boundings, int pageHeight) {
        int height = 0;
        int xStart = boundings[0];
        int lineSpacing = (int)(paint.getTextSize() * (this.lineSpacing + 100) / 100);
        
        // Width used for every character at or above code 127.
        float cjkCharWidth = paint.measureText("张");
        
        boolean lineBreak = spacing > -1;
        if (lineBreak) {
            // Earlier lines are dropped, so a repeated layout does not append to them.
            lines = null;
            setX(parent.getX()); 
            setY(boundings[1] + boundings[3]);
            boundings[0] = parent.getX();
            boundings[1] = boundings[1] + boundings[3];
            boundings[2] = parent.getWidth();
            boundings[3] = 0;
            
        char[] tArray = text.toCharArray();
          
            TextLineBean tb = null;
           
            StringBuffer buffy = new StringBuffer();
            int offset = boundings[0];
            // A width narrower than one text size is widened to the text size plus one, so at
            // least one glyph fits per line.
            if (boundings[2] < paint.getTextSize()) {
                boundings[2] = (int) (paint.getTextSize() + 1);
            }
            float contentWidth = boundings[2];
            float letterWidth = 0;   
            for (int t=0; t< tArray.length; t++) {
              
                tb = null;
                    if (tArray[t] == '\r') {
                    	// carriage returns are skipped
                    } else
                        if (tArray[t] == '\n') {
                    	tb = new TextLineBean();
                    	tb.str = buffy.toString();
                    	tb.offset = offset;
                    	addLine(tb);
                    	height += lineSpacing;
                    	offset = parent.getX();
                    	contentWidth = parent.getWidth();
                    	buffy.delete(0, buffy.length());   
                    }
                    else {  
                    	if(tArray[t]<127)
                    	{
                    		letterWidth = paint.measureText(tArray, t, 1);
                    		// A character wider than the remaining width starts a new line at the
                    		// parent's x, with the parent width less that character left over.
                    		if (letterWidth > contentWidth) {
		                    	tb = new TextLineBean();
		                    	tb.str = buffy.toString();
		                    	tb.offset = offset;
		                    	addLine(tb);
		                    	height += lineSpacing;
		                    	offset = parent.getX();
		                    	contentWidth = parent.getWidth() - letterWidth;
		                    	buffy.delete(0, buffy.length());
		                    	buffy.append(tArray[t]);
		                    } else {
		                        buffy.append(tArray[t]);
		                        contentWidth = contentWidth - letterWidth;
		                    }
                    	}
                    	else
                    	{
                    		// non-ASCII characters take the width of a CJK glyph
                    		letterWidth = cjkCharWidth;
                    		if (letterWidth > contentWidth) {
		                    	tb = new TextLineBean();
		                    	tb.str = buffy.toString();
		                    	tb.offset = offset;
		                    	addLine(tb);
		                    	height += lineSpacing;
		                    	offset = parent.getX();
		                    	contentWidth = parent.getWidth() - letterWidth;
		                    	buffy.delete(0, buffy.length());
		                    	buffy.append(tArray[t]);
		                    } else {
		                        buffy.append(tArray[t]);
		                        contentWidth = contentWidth - letterWidth;
		                    }
                    	}
                        
                    }
            }
            // The last unfinished line is flushed; an empty string produces no lines and a height
            // of zero.
            if (buffy.length() > 0) {            	
            	tb = new TextLineBean();
            	tb.str = buffy.toString();
            	tb.offset = offset;
            	addLine(tb);
            	height += lineSpacing;
            	
            }
            setHeight(height);
            
            
            
        } else {
            // inline
            setX(boundings[0]);
            setY(boundings[1]);
            boundings[0] = boundings[0] + getWidth();
            boundings[2] = boundings[2] - getWidth();
            if (boundings[3] < 1) {
                boundings[3] = getHeight();
            } else {
                boundings[3] = 
                	parent.layoutMode == 1 ?
                        getHeight() : Math.max(getHeight(), boundings[3]);
            }

          
        }
    
        // After wrapped text, the flow moves to a fresh row below the block; since boundings[3]
        // was reset to 0, y advances by exactly the text height.
        if (height > 0) {
            boundings[0] = parent.getX();
            boundings[1] = boundings[1] + boundings[3] + height;
            boundings[2] = parent.getWidth();
            boundings[3] = 0;
        }
    }
    
    public void setTextColor(int color) {
        textColor = color;
        // A color whose RGB part is pure white is forced fully opaque.
        if ((textColor & 0xffffff) == 0xffffff) {
            textColor |= 0xff000000;
        }
        paint.setColor(textColor);
    }
    
    protected String getTypeName() {
        return "RT";
    }
    
    public void setTextSize(int size) {
        textSize = size;
        paint.setTextSize(size);
    }
    
    public int getTextColor() {
        return textColor;
    }
    
    public int getTextSize() {
        return textSize;
    }
    
    public String getText() {
        return text;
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
        buffy.append(", ").append(bounds[2]).append(", ").append(bounds[3]).append("] ");
        buffy.append(text);
        return buffy.toString();
    }
}
