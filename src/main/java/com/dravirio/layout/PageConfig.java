/*
 * Holds the reader's page layout and theme settings (paddings, font size, line spacing, font file,
 * text color, shadow and background) and turns them into a configured TextPainter and a page
 * background bitmap. applyConfig copies them from a ReadConfigureBean and its current theme. The
 * set and shift methods change one value within a fixed range and return whether it was accepted.
 * saveSnapshot records the current values in a ConfigSnapshot and hasChanged compares against that
 * record, so calling saveSnapshot after a layout lets later edits be detected. lineGap is derived,
 * not set: it is only current after prepareStyle or updateLineGap.
 */
package com.dravirio.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;

import com.fenrora.reader.bean.ReadConfigureBean;
import com.fenrora.reader.bean.ThemeBean;
import com.fenrora.res.ResManager;

public class PageConfig {
    private Context context = null;
    /**
     * Created in the constructor with the same defaults as the fields here, so hasChanged before
     * the first saveSnapshot compares against those defaults.
     */
    private ConfigSnapshot snapshot = null;
    
    public int backgroundColor;
    /**
     * Owned by this object: renderBackground recycles the previous bitmap before assigning a new
     * one, so holders of an old reference must not draw it afterwards.
     */
    public Bitmap background = null;
    /**
     * Pixels per sp, set in the constructor; TextPainter multiplies font sizes by it.
     */
    private float density = 1.0f;
    
    private int topPadding = 35;
    private int leftPadding = 35;
    private int bottomPadding = 35;
    private int fontSize = 20;
    private int textColor;
    /**
     * Recomputed in prepareStyle() and updateLineGap() whenever the painter's metrics change.
     */
    private int lineGap = 0;          // extra spacing between lines, derived from lineSpace
    private int lineSpace = 0;        // percentage of the text height
    
    private String fontPath = "";
    private float shadowRadius = 0;
    private float shadowDx = 1;
    private float shadowDy = 1;
    private int shadowColor = 0;
    
    private String bgImageName = null;
    private boolean bgUsedImage = true;
    private boolean bgTiled = true;    
    
    /**
     * All ranges below are inclusive at both ends. The setters reject values outside them and
     * change nothing in that case.
     */
    private static final int MAX_PADDING = 60;
    private static final int MIN_PADDING = 5;
    private static final int MAX_FONT_SIZE = 40;
    private static final int MIN_FONT_SIZE = 10;
    private static final int MAX_LINE_SPACE = 20;
    private static final int MIN_LINE_SPACE = -3;
    
    public boolean hasChanged() {
        return snapshot.isChanged();
    }       
    
    /**
     * Sets up text painter.
     */
    public TextPainter prepareStyle(TextPainter p) {
        // A null painter is replaced by a new one at this density; otherwise the given painter is
        // reconfigured and returned.
        if (p == null) {
            p = new TextPainter(density);
        }
        p.configure(fontSize, textColor, fontPath);
        // Example: a text height (descent minus ascent) of 30 px with lineSpace 10 gives
        // (int)(300/100f) = 3. lineSpace -3 gives -0.9, which the cast truncates to 0.
        lineGap = (int) (lineSpace * (p.getPaint().descent() - p.getPaint().ascent()) / 100f);
        // configure rebuilt the paint with the painter's previous shadow values, so the shadow is
        // set afterwards to replace them.
        p.setShadow(shadowRadius, shadowDx, shadowDy, shadowColor);
        return p;
    }
    
    /**
     * Copy of the settings made by save(), which isChanged() compares field by field. The Strings
     * are compared by content.
     */
    class ConfigSnapshot {
        private int topPadding = 35;
        private int leftPadding = 35;
        private int bottomPadding = 35;
        private int fontSize = 20;
        private int backgroundColor;
        private int lineGap = 0;
        
        private String fontPath = "";
        private float shadowRadius = 0;
        private float shadowDx = 1;
        private float shadowDy = 1;
        private int textColor = 0;
        private int shadowColor = 0;
        
        private String bgImageName = null;
        private boolean bgUsedImage = true;
        private boolean bgTiled = true;
        
        public boolean isChanged() {
            // The gap is compared, not lineSpace, so a lineSpace change shows only once the gap
            // has been recomputed.
            boolean changed = topPadding != PageConfig.this.topPadding
                || leftPadding != PageConfig.this.leftPadding
                || bottomPadding != PageConfig.this.bottomPadding
                || fontSize != PageConfig.this.fontSize
                || lineGap != PageConfig.this.lineGap
                || !TextUtils.equals(fontPath, PageConfig.this.fontPath)
                || textColor != PageConfig.this.textColor
                || shadowRadius != PageConfig.this.shadowRadius
                || shadowDx != PageConfig.this.shadowDx
                || shadowDy != PageConfig.this.shadowDy
                || shadowColor != PageConfig.this.shadowColor
                || backgroundColor != PageConfig.this.backgroundColor
                || !TextUtils.equals(bgImageName, PageConfig.this.bgImageName)
                || bgUsedImage != PageConfig.this.bgUsedImage
                || bgTiled != PageConfig.this.bgTiled;
            return changed;
        }
        
        /**
         * Strings are copied by reference, which is enough because isChanged compares them by
         * content.
         */
        public void save() {
            this.topPadding = PageConfig.this.topPadding;
            this.leftPadding = PageConfig.this.leftPadding;
            this.bottomPadding = PageConfig.this.bottomPadding;
            this.fontSize = PageConfig.this.fontSize;
            this.lineGap = PageConfig.this.lineGap;
            this.fontPath = PageConfig.this.fontPath;
            this.textColor = PageConfig.this.textColor;
            this.shadowRadius = PageConfig.this.shadowRadius;
            this.shadowDx = PageConfig.this.shadowDx;
            this.shadowDy = PageConfig.this.shadowDy;
            this.shadowColor = PageConfig.this.shadowColor;
            this.backgroundColor = PageConfig.this.backgroundColor;
            this.bgImageName = PageConfig.this.bgImageName;
            this.bgUsedImage = PageConfig.this.bgUsedImage;
            this.bgTiled = PageConfig.this.bgTiled;           
        }
    }
    
    public PageConfig(Context context) {
        this.context = context;
        this.snapshot = new ConfigSnapshot();
        // applyDimension with COMPLEX_UNIT_SP returns the pixel size of 1 sp, which follows the
        // user's font scale as well as screen density.
        this.density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, context
            .getResources().getDisplayMetrics());
    }
    
    /**
     * Applies preference configuration settings.
     */
    public void applyConfig(ReadConfigureBean config) {
        // Values are copied without the range checks the setters apply, and config and its
        // currentTheme must not be null. lineGap is not recomputed here.
        this.leftPadding = config.leftPadding;
        this.topPadding = config.topPadding;
        this.bottomPadding = config.bottomPadding;
        this.fontSize = config.fontSize;
        this.lineSpace = config.lineSpace;    
        this.fontPath = config.ttfPath;
        
        ThemeBean theme = config.currentTheme;
        this.textColor = theme.textColor;
        this.shadowRadius = theme.shadowRadius;
        this.shadowDx = theme.shadowDx;
        this.shadowDy = theme.shadowDy;
        this.shadowColor = theme.shadowColor;    
        // This only records the background; the bitmap changes the next time renderBackground is
        // called.
        setBackground(theme.bgUsedImage, theme.bgImageName, theme.bgImageTiled, theme.bgColor);
    }
    
    public void setBackground(boolean useImage, String bgImageName, boolean bgImageTiled,
        int bgColor) {
        this.backgroundColor = bgColor;
        this.bgImageName = bgImageName;
        this.bgUsedImage = useImage;
        this.bgTiled = bgImageTiled;
    }
    
    public float getDensity() {
        return density;
    }
    
    /**
     * Example: fontSize 39 with step 2 gives 41, above MAX_FONT_SIZE 40, so nothing changes and
     * false is returned.
     */
    public boolean shiftFontSize(int step) {
        return setFontSize(this.fontSize + step);
    }        
    
    
    public int getFontSize() {
        return this.fontSize;
    }
    
    public boolean setFontSize(int fontSize) {
        boolean success;
        if (MAX_FONT_SIZE >= fontSize && MIN_FONT_SIZE <= fontSize) {
            this.fontSize = fontSize;
            success = true;
        }
        else {
            success = false;
        }
        return success;
    }
    
    /**
     * Width and height must be positive, because Bitmap.createBitmap throws otherwise.
     */
    public void renderBackground(int width, int height) {
        if (background != null && !background.isRecycled()) {
            background.recycle();
        }
        background = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(background);
        // The image is drawn only when images are enabled and a name is set; otherwise the whole
        // bitmap is filled with backgroundColor. The drawable is loaded again on every call and
        // stretched to the full bounds, with bgTiled passed to the loader.
        if (bgUsedImage && !TextUtils.isEmpty(bgImageName)) {
            Drawable bgImage = ResManager.loadDrawableFromPath(
                context, bgImageName, bgTiled);
            bgImage.setBounds(0, 0, width, height);
            bgImage.draw(c);
        }
        else {
            c.drawColor(backgroundColor);
        }
    }    
    
    /**
     * Same formula as in prepareStyle, for when the painter's metrics changed without going
     * through it, such as after TextPainter.setFontSize.
     */
    public void updateLineGap(TextPainter painter) {
        lineGap = (int) (lineSpace * (painter.getPaint().descent() - painter.getPaint().ascent()) / 100f);
    }
    
    public boolean setBottomPadding(int paddingBottom) {
        boolean success;
        if (MAX_PADDING >= paddingBottom && MIN_PADDING <= paddingBottom) {
            this.bottomPadding = paddingBottom;
            success = true;
        }
        else {
            success = false;
        }
        return success;
    }
    
    public boolean shiftBottomPadding(int step) {
        return setBottomPadding(this.bottomPadding + step);
    }        
    
    /**
     * The value is held as a whole number of pixels.
     */
    public float getLineGap() {
        return this.lineGap;
    }
    
    public int getTopPadding() {
        return topPadding;
    }
    
    public void saveSnapshot() {
        this.snapshot.save();
    }
    
    public int getLeftPadding() {
        return leftPadding;
    }
    
    public int getBottomPadding() {
        return bottomPadding;
    }
    
    public boolean setLeftPadding(int sPadding) {
        boolean success;
        if (MAX_PADDING >= sPadding && MIN_PADDING <= sPadding) {
            this.leftPadding = sPadding;
            success = true;
        }
        else {
            success = false;
        }
        return success;
    }
    
    public boolean shiftLeftPadding(int step) {
        return setLeftPadding(this.leftPadding + step);
    }            
    
    public boolean setTopPadding(int sPadding) {
        boolean success;
        if (MAX_PADDING >= sPadding && MIN_PADDING <= sPadding) {
            this.topPadding = sPadding;
            success = true;
        }
        else {
            success = false;
        }
        return success;
    }
    
    public boolean shiftTopPadding(int step) {
        return setTopPadding(this.topPadding + step);
    }    
    
    public int getTextColor() {
        return this.textColor;
    }
    
    /**
     * Only lineSpace changes here; call updateLineGap or prepareStyle before laying out so the gap
     * follows it.
     */
    public boolean setLineSpace(int lineSpace) {
        boolean success;
        if (MAX_LINE_SPACE >= lineSpace && MIN_LINE_SPACE <= lineSpace) {
            this.lineSpace = lineSpace;
            success = true;
        }
        else {
            success = false;
        }
        return success;
    }
    
    public boolean shiftLineSpace(int step) {
        return setLineSpace(this.lineSpace + step);
    }        
}
