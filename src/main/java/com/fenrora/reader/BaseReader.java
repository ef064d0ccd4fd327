/*
 * Shared base for the book readers. The constructor stores the path, title, activity and settings
 * and builds the text paint from the current theme, and subclasses supply layout, drawing, paging
 * and history through the abstract methods. A subclass's setBounds fills the size fields, and the
 * dashed underline bitmap is sized from that width, so setBounds has to come before
 * createUnderline. Query methods such as getLineHeight, getLines and getVisibleRect return 0 or
 * null here, for readers that lay out no text.
 */
package com.fenrora.reader;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.fenrora.reader.bean.ReadConfigureBean;
import com.fenrora.reader.bean.TextLineBean;
import com.fenrora.util.Bitmaps;
import com.fenrora.util.TextMeter;
import com.fenrora.util.TextUtils2;

public abstract class BaseReader {

    protected String path = null;

    protected String title = null;

    protected String openError = null;

    /**
     * Stays -1 until a subclass learns the length; getTextLength widens it to long, so -1 comes
     * back unchanged.
     */
    protected int textLength = -1;

    protected Bitmap underlineBitmap = null;

    protected Rect bounds;

    protected int width;

    protected int height;

    protected Activity activity;

    protected Rect oldBounds = null;

    protected Rect newBounds = null;

    protected int scale = 1;

    public TextMeter textPaint;

    /**
     * Pixel descent of the font, truncated to int from the paint's float value; selection code
     * adds it to a baseline to find the bottom of a line.
     */
    public int descent;

    public TextSelectionHelper selection = null;

    public ReadConfigureBean config = null;

    protected Rect clipRect;

    public BaseReader(Activity activity, String path, String title,
                      ReadConfigureBean config) {
        // initPaint is called below, so config and its current theme must be non-null, and a
        // subclass override of initPaint runs before that subclass's own field initialisers.
        this.path = path;
        this.title = title;
        this.activity = activity;
        this.config = config;
        initPaint();
    }

    /**
     * 保存阅读记录
     */
    public abstract void saveHistory();

    public void onScroll(float x, float y) {
    }

    /**
     * 设置
     */
    public abstract void setPosition(int position);

    public void scrollByPixels(int flag, float distance) {

    }

    public abstract void setBounds(Rect bounds);


    public abstract void drawPage(View view, Canvas c, int direction);

    public void reopen(String path) {

    }

    public abstract void setLandscape(boolean b);


    public abstract void applyTextSettings(boolean reLayout, boolean recalculate);


    /**
     * 获取当前页的文字
     */
    public abstract String getPageText(int position);


    public abstract void prefetch();


    public abstract int getProgress();


    public abstract void turnPage(int i);

    public void setTextColor(int textColor) {
        textPaint.setColor(textColor);
    }


    public abstract boolean addBookmark();

    public abstract int getCurrentPosition();

    public abstract boolean isFirstPage();

    public abstract boolean isLastPage();

    /**
     * 初始化画笔
     */
    public void initPaint() {

        // Size, text colour, font file and selection colour all come from config; a theme shadow
        // radius of 0 or less leaves the paint without a shadow.
        textPaint = new TextMeter(activity, config.fontSize, config.currentTheme.textColor);
        textPaint.setFontFromFile(activity, config.ttfPath);
        textPaint.setAltColor(config.currentTheme.selectTextColor);
        if (config.currentTheme.shadowRadius > 0) {
            applyShadow();
        }
        descent = (int) textPaint.getPaint().descent();
    }

    public void applyShadow() {
        textPaint.setShadow(config.currentTheme.shadowRadius,
                config.currentTheme.shadowDx, config.currentTheme.shadowDy,
                config.currentTheme.shadowColor);

    }

    protected void createUnderline() {

        Resources resources = activity.getResources();
        // Sizes are in sp, so they follow density and the user's font scale, and the cast
        // truncates: at a scale of 0.75 they become 0, 3 and 1 pixels, which the checks below
        // raise to 1, 3 and 2.
        int strokeWidthPixel = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1 , resources.getDisplayMetrics());
        int gapPixel = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 4, resources.getDisplayMetrics());
        int lengthPixel = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2 , resources.getDisplayMetrics());
        if(strokeWidthPixel<1){
            strokeWidthPixel = 1;
        }
        if(gapPixel<3){
            gapPixel = 3;
        }
        if(lengthPixel<2){
            lengthPixel = 2;
        }
        Paint tePaint = new Paint();
        tePaint.setAntiAlias(false);
        tePaint.setStrokeWidth(strokeWidthPixel);
        tePaint.setStyle(Paint.Style.STROKE);
        // Alpha 102 of 255 draws the dashes at about 40% opacity in the theme text colour.
        tePaint.setColor(Bitmaps.withAlpha(config.currentTheme.textColor,102));

        // As wide as the page and one row per stroke pixel; a width of 0, before setBounds has
        // run, makes createBitmap throw.
        underlineBitmap = Bitmap.createBitmap(width, strokeWidthPixel,
                Bitmap.Config.ARGB_4444);
        Canvas ca = new Canvas(underlineBitmap);
        Bitmaps.drawDashedLine(ca, tePaint, 0, 0, width,gapPixel, lengthPixel);
    }


    public void recycleUnderline() {
        // Can be called again: the checks skip a bitmap that is null or already recycled, and the
        // field is cleared so createUnderline builds a new one.
        if (underlineBitmap != null && !underlineBitmap.isRecycled()) {
            underlineBitmap.recycle();
        }
        underlineBitmap = null;
    }

    /**
     * 关闭阅读器，释放下划线和读取的资源
     */
    public void close() {
        recycleUnderline();
    }

    public int getWidth() {

        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getLineHeight() {
        return 0;
    }

    public int getLinesPerPage() {
        return 0;
    }

    public long getTextLength() {
        return textLength;
    }

    public String getTitle() {
        // A non-empty title wins; otherwise the file name is taken from path, and an empty string
        // is returned when path is null.
        return !TextUtils.isEmpty(this.title) ? this.title
                : this.path == null ? "" : TextUtils2.getFileName(this.path,
                false);
    }

    public String getPath() {
        return this.path == null ? "" : this.path;
    }

    public Rect getVisibleRect() {
        return null;
    }

    public TextLineBean[] getLines() {
        return null;
    }

}
