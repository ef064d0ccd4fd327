/*
 * Shows one book's cover and name in an inflated pic_text layout. The constructor only inflates.
 * setData stores the ChangeListBean, gets imageLoader and builds displayOptions with RGB_565
 * bitmaps, and only then calls initView, which looks up the image and text views and passes the
 * cover address, imageView and displayOptions to imageLoader.a.
 */
package com.tormedex.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormedex.bean.ClassificationTypeResBeanInfoNew;
import com.melroro.R;
import com.iss.b.b.d_2;
import com.iss.b.b.f_2;
import com.iss.b.b.g_2;

/**
 * 书籍封面和书籍名称
 *
 */
public class BookStoreCategoryChangeItem extends LinearLayout {
    private TextView nameView;
    private ImageView imageView;
    private Activity activity;
    private d_2 displayOptions;
    private g_2 imageLoader;
    private ClassificationTypeResBeanInfoNew.ChangeListBean changeBean;

    public BookStoreCategoryChangeItem(Activity activity) {
        super(activity);
        this.activity = activity;
        LayoutInflater.from(this.activity).inflate(R.layout.pic_text, this);
    }


    /**
     * 初始化画面
     */
    private void initView() {

        this.imageView = findViewById(R.id.change_image);
        this.nameView = findViewById(R.id.change_text);
        // This runs only after setData has assigned changeBean, imageLoader and displayOptions;
        // called any earlier, these fields would still be null here.
        imageLoader.a(changeBean.coverWap, imageView, displayOptions);
        nameView.setText(changeBean.bookName);

    }

    /**
     * Every call rebuilds displayOptions and repeats the view lookups before binding the new bean.
     */
    public void setData(ClassificationTypeResBeanInfoNew.ChangeListBean changeBean) {
        this.changeBean = changeBean;
        imageLoader = g_2.a();
        f_2 builder = new f_2();
        displayOptions = builder.a(true).c(true).b(true).a(com.iss.b.b.a.e.EXACTLY)
                .a(Bitmap.Config.RGB_565).d(true).a();
        initView();
    }

}
