/*
 * Builds the TextStylePaint objects the layout draws with: one base paint for body text and
 * derived paints for text inside HTML tags. configure stores size, color and font file and
 * rebuilds the base paint, and setShadow and setFontSize then adjust it in place. createTagPaint
 * walks a tag's ancestors, applies size, bold, italic and link styling from the tag names it
 * knows, and returns the base paint itself when nothing differs. indentWidth follows the base
 * paint and is measured again whenever that paint is created or resized.
 */
package com.dravirio.layout;

import android.graphics.Color;
import android.graphics.Typeface;

import com.dravirio.bean.TagRawBean;
import com.dravirio.content.HtmlTags;

import java.io.File;
import java.util.ArrayList;

public class TextPainter {
    private TextStylePaint paint = null;
    private float density = 1.0f;
    
    private int fontSize = 0;
    private int color = 0;
    /**
     * Default weight. It matches the stroke factor of the two-argument TextStylePaint constructor,
     * and StyleState compares against it.
     */
    private int fontStyle = 2;
    private String fontPath = "";
    public float indentWidth = 0;
    private float shadowRadius = 0;
    private float shadowDx = 1;
    private float shadowDy = 1;   
    private int shadowColor = 0;   
    
    public TextPainter(float density) {
        this.density = density;
        tags = new ArrayList<TagRawBean>(); 
    }
    
    /**
     * The font file is used only if it exists. If Typeface.createFromFile throws, the error is
     * printed and the default typeface stays.
     */
    private void createPaint() {
        this.paint = new TextStylePaint(density, fontSize);
        this.paint.setColor(color);

        if (fontPath != null && fontPath.length() > 0) {
            File fontFile = new File(fontPath);
            if (fontFile.exists()) {
                try {
                    Typeface tf = Typeface.createFromFile(fontPath);
                    this.paint.setTypeface(tf);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        this.paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        this.indentWidth = this.paint.measureText("　　");
    }   
    
    /**
     * Starts from the painter's current values, and isSameAs also requires no bold, italic or
     * link. fontPath is copied but not compared.
     */
    private class StyleState {
        public String href = null;
        public int size = fontSize;
        public boolean bold = false;
        public boolean italic = false;
        public int weight = fontStyle;
        public int color = TextPainter.this.color;    
        public String fontPath = TextPainter.this.fontPath;
        public float shadowRadius = TextPainter.this.shadowRadius;
        public float shadowDx = TextPainter.this.shadowDx;
        public float shadowDy = TextPainter.this.shadowDy;
        public int shadowColor = TextPainter.this.shadowColor;
        
        public boolean isSameAs() {
            boolean same = size == fontSize
                && bold == false 
                && italic == false
                && weight == fontStyle
                && href == null
                && color == TextPainter.this.color
                && shadowRadius == TextPainter.this.shadowRadius
                && shadowDx == TextPainter.this.shadowDx
                && shadowDy == TextPainter.this.shadowDy
                && shadowColor == TextPainter.this.shadowColor;
            return same;
        }
    }
    
    /**
     * Scratch list, cleared and refilled by each createTagPaint call.
     */
    private ArrayList<TagRawBean> tags = null;
    public TextStylePaint createTagPaint(TagRawBean top) {
        tags.clear();
        // The tag itself is included only when it is a start tag; its ancestors always are.
        if (top.type == TagRawBean.TYPE_START) {            
            tags.add(top);
        }
        TagRawBean p = top.getParentTagRaw();
        while (p != null) {
            tags.add(p);
            p = p.getParentTagRaw();
        }
        
        StyleState state = new StyleState();
        // Starting at size-2 skips the outermost ancestor, and applying from outer to inner lets
        // inner tags override. For example, small inside big gives fontSize - 3, not fontSize.
        for (int i = tags.size() - 2; i >= 0; i--) {
            p = tags.get(i);
            // A heading of level n maps to size fontSize + (6 - n) * 3, in bold; at size 20, h1
            // gives 35 and h6 gives 20. Other names starting with h, such as hr, fail to parse,
            // and the exception is caught and printed with no style change.
            if (p.tagName.startsWith("h")) {
                String label = p.tagName.substring(1);
                if (label.length() > 0) {
                    try {
                        int size = Integer.valueOf(label);
                        size = 6 - size;
                        state.size = fontSize + size * 3;
                        state.bold = true;
                    }
                    catch (NumberFormatException nfe) {
                       nfe.printStackTrace();
                    }
                }
            }
            else if ("small".equals(p.tagName)) {                
                state.size = fontSize - 3;
            }
            else if ("big".equals(p.tagName)) {
                state.size = fontSize + 3;
            }
            else if ("b".equals(p.tagName) || "strong".equals(p.tagName)) {
                state.bold = true;
            }
            else if ("i".equals(p.tagName) || "em".equals(p.tagName) || "cite".equals(p.tagName)) {
                state.italic = true;
            }                
            else if ("a".equals(p.tagName)) {
                state.color = Color.parseColor("#0000ff");
                state.weight = 1;
                state.href = HtmlTags.findAttribute("href", p.tagString);
            }                          
        }
           
        TextStylePaint newPaint = null;
        // The shared base paint is returned as is, so changing the result changes body text too.
        if (state.isSameAs()) {
            newPaint = paint;
        }
        else {
            newPaint = new TextStylePaint(state.weight, density, state.size);
            newPaint.setColor(state.color);
            newPaint.link = state.href;
            newPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
            newPaint.setFakeBoldText(state.bold);
            
            if (fontPath != null && fontPath.length() > 0) {
                File fontFile = new File(fontPath);
                if (fontFile.exists()) {
                    try {
                        Typeface tf = Typeface.createFromFile(fontPath);
                        newPaint.setTypeface(tf);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Italic is layered on whatever typeface is set by this point, either the custom font
            // or the default.
            if (state.italic) {
                newPaint.setTypeface(Typeface.create(newPaint.getTypeface(), Typeface.ITALIC));
            }
            
        }    
        
        return newPaint;
    }    
    
    public float getDensity() {
        return density;
    }
    
    /**
     * Sets the shadow of the painter.
     */
    public void setShadow(float radius, float dx, float dy, int color) {
        this.shadowRadius = radius;
        this.shadowDx = dx;
        this.shadowDy = dy;
        this.shadowColor = color;
        if (this.paint != null) {
            this.paint.setShadowLayer(radius, dx, dy, color);
        }
    } 
    
    /**
     * Uses the paint directly, so configure or getPaint must have run first.
     */
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
        this.paint.setTextSize(density * this.fontSize);
        this.indentWidth = this.paint.measureText("　　");
    }
    
    /**
     * Each call builds a new base paint; paints returned earlier keep their old settings.
     */
    public void configure(int fontSize, int color, String fontPath) {
        this.fontPath = fontPath;
        this.fontSize = fontSize;
        this.color = color;
        this.createPaint();
    }
    
    public TextStylePaint createTitlePaint() {
        // Fixed size 11 scaled by density, independent of fontSize.
        TextStylePaint p = new TextStylePaint(density, 11);
        p.setColor(color);
        return p;
    }
    
    public TextStylePaint createAntiAliasPaint() {
        TextStylePaint p = new TextStylePaint(
            1, density, 11);
        p.setColor(color);
        p.setAntiAlias(true);
        return p;
    }
    
    public TextStylePaint getPaint() {
        if (this.paint == null) {
            this.createPaint();
        }
        return paint;
    }
    
    public TextStylePaint createHintPaint() {
        TextStylePaint p = new TextStylePaint(density, fontSize);
        // Color.parseColor reads eight hex digits as alpha first, then red, green and blue.
        p.setColor(Color.parseColor("#333333ff"));
        return p;
    }
}
