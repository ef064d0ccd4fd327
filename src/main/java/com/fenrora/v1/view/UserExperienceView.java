/*
 * Lays the strip out once, while constructing: dp sizes are converted, paints created, the four
 * icons decoded, then label x positions and line and icon geometry computed, with each icon's top
 * chosen at random. setValues only swaps in the display strings and invalidates. onDraw recomputes
 * value positions each frame and paints the background, the baseline and the columns. Column
 * positions come from CoverBuilder.screenWidth as read at construction, so a later change there
 * does not move them.
 */
package com.fenrora.v1.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.fenrora.R;
import com.fenrora.util.TextUtils2;
import com.fenrora.res.CoverBuilder;
import com.fenrora.res.ThemeManager;
import com.dravirio.log.AppLog;

import java.util.Random;

/**
 * Statistics strip with four columns: a vertical line from a shared baseline up to an icon, the
 * label under the baseline, and the value plus unit left of the line. Every constructor sets up
 * paints, icons and layout.
 */
public class UserExperienceView extends View {
    @SuppressWarnings("unused")
    private static final String TAG = "MyView";
    public static final int DEFAULT_HEIGHT = 120;
    public static final int SMALL_PADDING = 10;
    public static final int TITLE_SIZE = 16;
    public static final int LABEL_SIZE = 12;
    public static final int ITEM_PADDING = 10;
    public static final int ITEM_HEIGHT = 80;
    public static final int LINE_HEIGHT = 60;
    public static final int WIDTH_PADDING = 10;

    public UserExperienceView(Context context) {
        this(context, null);
    }

    public UserExperienceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Order matters: initDimensions must run before the paints and chartRect read textSize and
     * height, and loadIcons before layoutLines, which reads icon sizes.
     */
    public UserExperienceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        resources = getResources();
        initDimensions();
        linePaint = new Paint();
        linePaint.setColor(Color.parseColor("#A9ADB1"));
        linePaint.setTextSize(textSize);
        linePaint.setAntiAlias(true);

        unitPaint = new Paint();
        unitPaint.setColor(Color.parseColor("#A9ADB1"));
        unitPaint.setTextSize(unitTextSize);
        unitPaint.setAntiAlias(true);

        fillPaint = new Paint();
        chartRect = new Rect(0, 0, CoverBuilder.screenWidth, height);
        // These rows alias line0 to line3, so writes through either name change the same arrays.
        linePos[0] = line0;
        linePos[1] = line1;
        linePos[2] = line2;
        linePos[3] = line3;

        loadIcons();
        layoutLines();
    }


    /**
     * Column count; the per-column arrays below share one index order with labels, unitTexts and
     * iconResIds.
     */
    private int count = 4;
    int gapX = 30, gapY = 50;
    private int[] values = new int[4];
    int[] line0 = new int[count];
    int[] line1 = new int[count];
    int[] line2 = new int[count];
    int[] line3 = new int[count];
    int[][] points = new int[4][4];
    int[][] iconPos = new int[count][2];
    int[][] labelPos = new int[count][2];
    int[][] valuePos = new int[count][2];
    /**
     * Each row holds x0, y0, x1, y1: y0 is the shared baseline and y1 the bottom edge of that
     * column's icon.
     */
    int[][] linePos = new int[count][4];
    public String[] labels = new String[] {"使用软件天数","看过的书","翻过的书页","阅读时间"};
    String[] valueTexts = null;
    /**
     * Half the padding; the baseline sits two offsets plus one text height above the chart bottom,
     * which leaves room for the labels beneath it.
     */
    public int offset;
    int[] scratch = new int[4];
    public int unitTextSize = 20;
    public int textSize;
    Resources resources;
    private Paint linePaint;
    private Paint fillPaint;
    Rect chartRect;


    Bitmap[] icons =  new Bitmap[4];
    int[] iconResIds = new int[] {R.drawable.statistics_days,R.drawable.statistics_books
            ,R.drawable.statistics_pages,R.drawable.statistics_hours};
    int[] labelWidths = new int[this.count];
    /**
     * Replaced by 120dp in initDimensions; it is both the chart rectangle's height and the
     * measured height.
     */
    int height = 340;
    String[] unitTexts = new String[] {"天","本","页","小时"};
    private Paint unitPaint;

    private int minLineHeight;
    private int maxLineHeight;

    @Override
    public void setAlpha(float alpha) {
        // View.setAlpha exists only from API 11, so older platforms drop the call.
        if ( Build.VERSION.SDK_INT < 11) {
            return;
        }

        super.setAlpha(alpha);
    }

    /**
     * Paint alpha from 0 to 255; it fades lines, labels and units but not the background fill, and
     * a later applyTheme resets the line paint's alpha.
     */
    public void setAlpha(int alpha) {
        linePaint.setAlpha(alpha);
        unitPaint.setAlpha(alpha);
        this.invalidate();
    }



    void measureLabels() {
        float labelTotalWidth = 0;
        for(int i=0; i<count; i++) {
            labelWidths[i] = (int)linePaint.measureText(labels[i]);
            labelTotalWidth += labelWidths[i];
        }

        // The free width is split evenly over the three gaps, so the first label starts at padding
        // and the last ends near the right padding; e.g. screen 1080, padding 48 and labels
        // totalling 600 give (1080-96-600)/3 = 128. Labels wider than the space make the gap
        // negative, and they overlap.
        int gap = (int)((CoverBuilder.screenWidth -padding*2-labelTotalWidth)/(count - 1));

        labelPos[0][0] = padding;
        labelPos[1][0] = (int)(labelPos[0][0]+linePaint.measureText(labels[0])) + gap;
        labelPos[2][0] = (int)(labelPos[1][0]+linePaint.measureText(labels[1])) + gap;
        labelPos[3][0] = gap+(int)(labelPos[2][0]+ linePaint.measureText(labels[2]));
    }


    private int randomInRange(int maxAddHeight, int min) {
        Random random = new Random();
        // E.g. maxAddHeight 90 and min 24: nextInt gives 0..89, modulo 67 keeps 0..66, so the
        // result is 24..90. nextInt throws if maxAddHeight is not positive.
        return random.nextInt(maxAddHeight) % (maxAddHeight - min + 1) + min;
    }

    /**
     * 初始化类的一些属性
     */
    private void initDimensions() {
        DisplayMetrics dm = resources.getDisplayMetrics();
        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, dm);
        unitTextSize =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm);
        height =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, dm);
        minLineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, dm);
        maxLineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, dm);
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm);
        gapX = gapY = padding;
        offset = padding/2;
    }

    /**
     * 加载资源文件里的图标
     */
    private void loadIcons() {
        if(icons == null) {
            icons = new Bitmap[4];
        }

        for(int i=0; i<4; i++) {
            icons[i] = BitmapFactory.decodeResource(resources, iconResIds[i]);
        }
    }

    /**
     * 计算垂直线的位置
     */
    private void layoutLines() {
        measureLabels();

        int columnWidth = CoverBuilder.screenWidth / count;

        int firstLineXa = labelPos[0][0];
        int secondLineXa = labelPos[1][0];
        int thirdLineXa = labelPos[2][0];
        int fourthLineXa = labelPos[3][0];
        int i;

        int linewidth = icons[0].getWidth();
        int linehight = icons[0].getHeight();

        for (i = 0; i < count; i++) {
            // Every column shares this baseline y, the same one onDraw draws across the chart.
            linePos[i][1] = chartRect.bottom - textSize - offset * 2;
        }

        // Each line is centred over its label, at label left plus half the label width, with both
        // ends at that x.
        line0[0] = firstLineXa+(labelWidths[0] / 2);
        line0[2] = line0[0];
        // Tops set from minLineHeight here are provisional; the loop below replaces each with the
        // bottom of that column's icon.
        line0[3] = line0[1]-minLineHeight;

        line1[0] = secondLineXa+(labelWidths[1] / 2);
        line1[2] = line1[0];
        line1[3] = line1[1]-minLineHeight;

        line2[0] = thirdLineXa + (labelWidths[2] / 2);
        line2[2] = line2[0];
        line2[3] = line2[1]-minLineHeight;

        line3[0] = fourthLineXa +(labelWidths[3] / 2);
        line3[2] = fourthLineXa+ (labelWidths[3] / 2);
        line3[3] = line3[1]-minLineHeight;

        for (i = 0; i < count; i++) {
            int iconHeight = icons[i].getHeight();
            int halfPadding = padding / 2;
            // The icon's top y is random between half the padding and the height range plus half
            // the icon; e.g. at 3x density with 60 px icons, 240-180+30 = 90, giving 24..90. This
            // runs only at construction, so the heights stay fixed across redraws.
            int addAfterMin = randomInRange(maxLineHeight-minLineHeight + (iconHeight/2),halfPadding);
            AppLog.logVerbose("==========================MIN_LINE_HEIGHT" + minLineHeight + "linesPositions[i][1]" + linePos[i][1] + "linesPositions[i][3]:" + linePos[i][3]);
            // The icon is centred on the line, and the line ends at the icon's lower edge so the
            // two join.
            iconPos[i][0] = linePos[i][0]-icons[i].getWidth()/2;
            iconPos[i][1] = addAfterMin;
            linePos[i][3] = iconPos[i][1] + icons[i].getHeight();
        }
    }

    /**
     * 清空值
     */
    public void clearValues() {
        // The fourth column then shows the formatted form of zero hours.
        setValues(0,0,0,0);
    }

    /**
     * 设置显示的统计值
     * @param firstValue 第一列值
     * @param secondValue 第二列的值，以此类推
     */
    public void setValues(int firstValue,int secondValue,int thirdValue,int fourthValue) {
        values[0] = firstValue;
        values[1] = secondValue;
        values[2] = thirdValue;
        //数值为分钟，统一处理为小时
        double hours = fourthValue / 60.0;
        String hourString = TextUtils2.formatDecimal(hours);
        valueTexts = new String[] {
                String.valueOf(firstValue),
                String.valueOf(secondValue),
                String.valueOf(thirdValue),
                hourString
        };

        this.invalidate();
    }

    int padding;

    public void applyTheme() {
        fillPaint.setColor(ThemeManager.bgColor);
        linePaint.setColor(ThemeManager.darkTextColor);
        unitPaint.setColor(ThemeManager.darkTextColor);

        // Alpha is set after setColor because setColor also replaces the alpha; night mode dims
        // only the line paint, overriding any earlier setAlpha(int).
        if(ThemeManager.nightMode) {
            linePaint.setAlpha(120);
        }
        else {
            linePaint.setAlpha(255);
        }

        this.invalidate();
    }

    void layoutValues() {
        for(int i=0; i<count; i++) {
            // The label's text baseline sits one offset plus one text height below the shared
            // baseline.
            labelPos[i][1] = linePos[i][1] + offset + textSize;
            int valueWidth = (int)linePaint.measureText(valueTexts[i]);
            // Space from the icon bottom to the view bottom, less one icon height; the value is
            // raised half of it above the baseline. E.g. height 360, icon bottom 150 and icon 60
            // give 150, so the value sits 75 px up.
            int valueHeightPixels = height - linePos[i][3] - icons[i].getHeight();
            // Right-aligns value and unit so they end a quarter padding left of the line; both
            // widths use linePaint, whose 10dp size equals unitPaint's.
            valuePos[i][0] = linePos[i][0] - valueWidth -(int)linePaint.measureText(unitTexts[i]) - padding/4;
            valuePos[i][1] = linePos[i][1] - valueHeightPixels/2;
        }
    }

    /**
     * 自定义绘制函数，绘制自定义的柱状图等效果
     * @param canvas 画布
     */
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int i;

        // Zeros are shown until the first setValues call.
        if(valueTexts == null) {
            valueTexts = new String[] {"0","0","0","0"};
        }

        // Redone on every draw because value widths change with the text.
        this.layoutValues();
        canvas.drawRect(chartRect, fillPaint);
        canvas.drawLine(padding, chartRect.bottom-offset*2-textSize,
                chartRect.right-padding, chartRect.bottom-offset*2-textSize, linePaint);
        for (i = 0; i < this.linePos.length; i++) {
            canvas.drawLine(linePos[i][0], linePos[i][1], linePos[i][2],
                    linePos[i][3], linePaint);
            canvas.drawBitmap(icons[i], iconPos[i][0],iconPos[i][1], linePaint);
            canvas.drawText(labels[i], labelPos[i][0], labelPos[i][1], linePaint);
            canvas.drawText(valueTexts[i], valuePos[i][0], valuePos[i][1], linePaint);
            // The unit starts right where the value text ends and is drawn with its own paint.
            canvas.drawText(unitTexts[i],valuePos[i][0]+linePaint.measureText(valueTexts[i]),valuePos[i][1],unitPaint);
        }
    }

    // 设置自定义组件的大小，注意尺寸单位的转换
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Ignores the parent's constraints: width is the stored screen width, height the converted
        // 120dp.
        setMeasuredDimension(CoverBuilder.screenWidth, height);
    }

}
