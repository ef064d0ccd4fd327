/*
 * Shows one activity card on the home "mine" page: a title, a summary and an image over a
 * background area whose height comes from the screen width. Instances come from getInstance, which
 * inflates item_center and calls initViews; the XML constructor alone binds no child views.
 * setData resizes the title area, clears the texts and sets the click listener, and it fills the
 * card only when both name and summary are present.
 */
package com.tormedex.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormedex.bean.CenterBean;
import com.tormedex.bean.CenterBean.CenterInfo;
import com.tormedex.util.ChannelUtils;
import com.melroro.R;
import com.iss.b.b.g_2;
import com.iss.util.DensityUtils;

/**
 * 首页 我的Item
 *
 */
public class CeneterItemView extends LinearLayout {

    private TextView titleView;
    private TextView valueView;
    private ImageView adImageView;
    private View clickView;
    Context context;
    private RelativeLayout titleBgLayout;  // 标题背景布局

    public CeneterItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * 初始化布局
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.txt_centertitle);
        valueView = (TextView) findViewById(R.id.txt_centervalue);
        adImageView = (ImageView) findViewById(R.id.imgview_ad);
        clickView = findViewById(R.id.vCenterItem);
        titleBgLayout = (RelativeLayout) findViewById(R.id.relativeLayout_title_bg);
    }

    /**
     * 绑定点击事件
     */
    private void bindClickListener(final CenterBean.CenterInfo item) {
        clickView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
    }

    private void resetViews() {
        titleView.setText("");
        valueView.setText("");
    }

    public static CeneterItemView getInstance(Context context) {
        // With a null root, inflate returns the layout's root view itself, so the cast needs
        // item_center to have this class at its root.
        CeneterItemView v = (CeneterItemView) LayoutInflater.from(context).inflate(R.layout.item_center, null);
        v.initViews();
        return v;
    }
    public void initRelativeLayout(Context context){
        // screenWidth is a string that goes through Integer.parseInt, so a non-numeric value
        // throws NumberFormatException.
        String screenWidth = ChannelUtils.getScreenWidth(context);
        // Height is half of the screen width minus 34dp: if 34dp is 102 px, 1080 gives (1080 -
        // 102) / 2 = 489.
        int with = Integer.parseInt(screenWidth)- DensityUtils.dip2px(context,34);
        // The cast needs titleBgLayout to sit inside a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleBgLayout.getLayoutParams();
        params.width = LayoutParams.MATCH_PARENT;
        params.height= with/2;
        titleBgLayout.setLayoutParams(params);
    }
    /**
     * The resize runs on every call, even when the size has not changed.
     */
    public void setData(CenterInfo info) {
        initRelativeLayout(context);
        resetViews();
        bindClickListener(info);
        if (info != null) {
            // Name and summary must both be non-empty. Otherwise the texts stay cleared and
            // adImageView keeps whatever it showed before, because resetViews does not touch it.
            if (!TextUtils.isEmpty(info.getActivityName()) && !TextUtils.isEmpty(info.getActivitySummary())) {
                titleView.setText(info.getActivityName());
                valueView.setText(info.getActivitySummary());
                g_2.a().a(info.getActivityImage(), adImageView);
            }
        }
    }

}
