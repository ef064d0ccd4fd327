/*
 * Paint subclass for reader text that turns anti-aliasing on, scales text size and stroke width by
 * density, and carries a link target and a spacing of 2 × density.
 */
package com.dravirio.layout;

import android.graphics.Paint;
import android.graphics.Typeface;

public class TextStylePaint extends Paint {
    public String link = null;
    public float spacing = 0;
    
    public TextStylePaint(float density, float size) {
        this(2, density, size);
    }
    
    public TextStylePaint(int paintStyle, float density, float size) {
        this.setAntiAlias(true);
        this.spacing = 2 * density;
        this.setAntiAlias(true);
        // Example: style 2 at density 1.5 gives a stroke width of 3.
        this.setStrokeWidth(paintStyle * density);
        this.setTextSize(density * size);
    }
    
    public void setBold() {
        setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));          
    }
    
    public void setItalic() {          
        setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
    }
}
