/*
 * Shows one recommended category with a cover, its type name and a line of book names, built from
 * a ClassifyRecomItemBean. The Activity constructor inflates item_classify_more and runs initView,
 * which builds the display options and finds the views. setData clears the texts, passes the cover
 * through imageLoader.a and attaches a CategoryMoreItemClickListener for the bound item to the row
 * layout.
 */
package com.tormedex.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormedex.bean.ClassifyRecomBeanInfo;
import com.melroro.R;
import com.iss.b.b.d_2;
import com.iss.b.b.f_2;
import com.iss.b.b.g_2;

public class BookStoreCategoryMoreItem extends LinearLayout {

    Context context;
    /**
     * 图片
     */
    private ImageView coverView;
    /**
     * 名称
     */
    private TextView nameView;
    /**
     * 内容
     */
    private TextView bookNamesView;
    /**
     * This layout, not the cover, is the view that receives the click listener.
     */
    private View layout;
    private g_2 imageLoader = g_2.a();
    private d_2 options;

    public BookStoreCategoryMoreItem(Activity context) {
        super(context);
        this.context = context;
        LayoutInflater.from(this.context).inflate(R.layout.item_classify_more,
                this);
        initView();
    }

    /**
     * 初始化Widget
     *
     */
    private void initView() {
        // The default icon drawable is passed to the builder several times, and the RGB_565 decode
        // options come from getOptions.
        options = new f_2().c(R.drawable.aa_default_icon).d(R.drawable.aa_default_icon)
                .b(R.drawable.aa_default_icon).c(true).a(getOptions())
                .a(com.iss.b.b.a.e.EXACTLY).a();
        coverView = (ImageView) findViewById(R.id.imageview_for_ll1);
        nameView = (TextView) findViewById(R.id.textview1_for_ll1);
        bookNamesView = (TextView) findViewById(R.id.textview2_for_ll1);
        layout = findViewById(R.id.layout_for_ll1);
    }

    public BitmapFactory.Options getOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;// 设置为565可以节省内存，正常来说ARGB_8888应该是最清晰的
        options.inPurgeable = true;// 设置位图即时收集(pruge) 系统达到低内存会自动回收位图
        options.inInputShareable = true;// 设置位图看份额/复制(copy)在一个深度来涉及系统对位图的处理
        return options;
    }

    /**
     * 初始化数据
     *
     */
    public void initData() {
        nameView.setText("");
        bookNamesView.setText("");
    }

    /**
     * A null item leaves the texts empty and keeps the cover and click listener from the last
     * bind.
     */
    public void setData(ClassifyRecomBeanInfo.ClassifyRecomItemBean item) {
        initData();
        if (item != null) {
            imageLoader.a(item.getShowImg(), coverView, options);
            nameView.setText(item.getTypeName());
            bookNamesView.setText(item.getBookNames());
            coverView.setFocusable(false);
            coverView.setEnabled(false);
            // A new listener is set on every bind and replaces the earlier one, so a reused row's
            // clicks go with its current item.
            layout.setOnClickListener(new CategoryMoreItemClickListener(this, item));
        }
    }
}
