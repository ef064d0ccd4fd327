/*
 * Builds a list row by inflating the main_mine_item layout into this RelativeLayout: an icon, a
 * title, a right-hand tag image and a secondary number text. The attribute constructor configures
 * those children from styled values when the row is inflated from XML. The context-only
 * constructor builds the same children with theme filters and grey title text, leaving content to
 * the setters. Every setter and getter works on the public child fields, so they rely on one of
 * those two constructors having filled them.
 */
package com.fenrora.v1.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.res.ThemeManager;

public class MainMineItem extends RelativeLayout{

    public ImageView iconView;
    public TextView titleView;
    public ImageView tagView;
    public TextView numberView;
    private int iconResId;
    private String titleText;
    private boolean showTag;
    Bitmap bitmap;

    /**
     * Only passes through to the superclass: nothing is inflated and the child view fields stay
     * null, so the setters and getters need one of the other constructors.
     */
    public MainMineItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MainMineItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Indices below are positions in the main_mime_item styleable: 0 icon, 1 title, 2 tag
        // shown (default true), 3 icon shown (default true), 4 number shown (default false), 5
        // number text, 6 number colour.
        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.main_mime_item);

        iconResId = ta.getResourceId(0, -1);

        // -1 stands for no colour given; opaque white is also -1 as an int, so a white number
        // colour counts as unset and the layout's own colour stays.
        int numberColor = ta.getColor(6,
                -1);

        titleText = ta.getString(1);

        showTag = ta.getBoolean(2, true);

        boolean showIcon = ta.getBoolean(3,
                true);

        boolean showNumbn = ta.getBoolean(4,
                false);
        // 该属性值读取后未使用
        ta.getBoolean(7,
                true);
        String numbnText = ta.getString(5);

        // Inflated without a parent, so the root has no layout params; addView below then takes
        // them from generateDefaultLayoutParams, giving full width and wrapped height.
        View root = LayoutInflater.from(context).inflate(R.layout.main_mine_item, null);

        //获取顶部线并添加颜色过滤
        View lineView = root.findViewById(R.id.line_view_top);
        ThemeManager.setLineBackground(lineView);

        iconView = (ImageView) root.findViewById(R.id.iv_icon);
        titleView = (TextView) root.findViewById(R.id.tv_title);
        tagView = (ImageView) root.findViewById(R.id.iv_tag);
        numberView = (TextView) root.findViewById(R.id.tv_number);
        ThemeManager.applyImageFilter(iconView);
        ThemeManager.applyImageFilter(tagView);
        if (showIcon == false) {
            iconView.setVisibility(View.GONE);
        }

        if (showNumbn == false) {
            numberView.setVisibility(View.GONE);
        } else {
            numberView.setVisibility(View.VISIBLE);
            numberView.setText(numbnText);
        }

        if (numberColor != -1) {
            numberView.setTextColor(numberColor);
        }

        addView(root);
        // The default of -1 fails this test, so without an icon attribute the image from the
        // layout is kept.
        if (iconResId > 0) {
            iconView.setImageResource(iconResId);
        }
        // Hiding here uses INVISIBLE, which keeps the tag's space in the row, whereas setItem and
        // setItemWithTag hide it with GONE.
        if (showTag) {
            //right_tag  显示
            if (tagView.getVisibility() != VISIBLE) {
                tagView.setVisibility(VISIBLE);
            }

        } else {
            //隐藏
            if (tagView.getVisibility() != INVISIBLE) {
                tagView.setVisibility(INVISIBLE);
            }
        }

        if (!TextUtils.isEmpty(titleText)) {
            titleView.setText(titleText);
        }
        // Recycled only after the last read, since the array goes back to a shared pool and must
        // not be used afterwards.
        ta.recycle();
    }

    /**
     * Applies the filters and grey title text but sets no icon, title or visibility; callers fill
     * those in through the setters.
     */
    public MainMineItem(Context context) {
        super(context);
        View root = LayoutInflater.from(context).inflate(R.layout.main_mine_item, null);

        iconView = (ImageView) root.findViewById(R.id.iv_icon);
        titleView = (TextView) root.findViewById(R.id.tv_title);
        tagView = (ImageView) root.findViewById(R.id.iv_tag);
        numberView = (TextView) root.findViewById(R.id.tv_number);

        //过滤
        ThemeManager.applyImageFilter(iconView);
        ThemeManager.applyImageFilter(tagView);
        //画线
        View lineView = root.findViewById(R.id.line_view_top);
        ThemeManager.setLineBackground(lineView);
        ThemeManager.setGrayText(titleView);

        addView(root);
    }

    /**
     * Always makes the number visible. A non-empty value other than the fixed fallback text shows
     * in gray; null, empty or that fallback text shows the fallback in light gray, so
     * getNumberText then returns the fallback rather than an empty string.
     */
    public void setData(String proName) {
        if (numberView.getVisibility() != View.VISIBLE) {
            numberView.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(proName) && !"未填项".equals(proName)) {
            numberView.setTextColor(getResources().getColor(R.color.gray));
            numberView.setText(proName);
        } else {
            numberView.setTextColor(getResources().getColor(R.color.light_gray));
            numberView.setText("未填项");
        }
        requestLayout();
        invalidate();
    }

    public String getNumberText() {
        return numberView.getText().toString();
    }

    /**
     * Accepts only the three View visibility constants; any other int throws a RuntimeException
     * instead of reaching the tag view.
     */
    public void setRigthTagVisiblity(int visiblity) {
        if (visiblity == View.GONE || visiblity == View.VISIBLE || visiblity == View.INVISIBLE) {
            tagView.setVisibility(visiblity);
        } else {
            throw new RuntimeException("set right tag visiblity but the arguments is not allowed");
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 设置图标和标题
     *
     * @param resId
     * @param resTitle
     * @param visiblityRigthTag
     */
    public void setItem(int resId, int resTitle, boolean visiblityRigthTag) {
        iconView.setImageResource(resId);
        // resTitle is a string resource id that TextView resolves; unlike setItemWithTag, this
        // method issues no requestLayout or invalidate of its own.
        titleView.setText(resTitle);
        if (visiblityRigthTag == true) {
            //right_tag  显示
            if (tagView.getVisibility() != VISIBLE) {
                tagView.setVisibility(VISIBLE);
            }

        } else {
            //隐藏
            if (tagView.getVisibility() != GONE) {
                tagView.setVisibility(GONE);
            }
        }

    }

    public void setIconAndTitle(int resId, String titleString) {
        iconView.setImageResource(resId);
        titleView.setText(titleString);
        requestLayout();
        invalidate();
    }

    public void setItemWithTag(int resId, String resTitle, boolean visiblityRigthTag) {
        iconView.setImageResource(resId);
        titleView.setText(resTitle);
        if (visiblityRigthTag == true) {
            //right_tag  显示
            if (tagView.getVisibility() != VISIBLE) {
                tagView.setVisibility(VISIBLE);
            }

        } else {
            //隐藏
            if (tagView.getVisibility() != GONE) {
                tagView.setVisibility(GONE);
            }
        }

        requestLayout();
        invalidate();
    }

    /**
     * Same work as setIconAndTitle but without the explicit requestLayout and invalidate calls.
     */
    public void setIconAndText(int resId, String titleString) {
        iconView.setImageResource(resId);
        titleView.setText(titleString);

    }

    /**
     * addView falls back to these params when a child, such as the inflated root, carries none of
     * its own.
     */
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public TextView getTitleView() {
        return titleView;
    }
}
