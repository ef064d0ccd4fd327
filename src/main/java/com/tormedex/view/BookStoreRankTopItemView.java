/*
 * Shows one ranking row: an icon, the ranking name and up to three recommended book titles, with a
 * divider under the row. Only the Context constructor inflates item_bookstoretop_item and binds
 * the child views through initViews, and initData and setData then use those views. setData always
 * calls initData first, so a reused row is reset before new data is applied. The icon comes from
 * one of three places: a bitmap in a BitmapCache built on first need, a file on disk passed to
 * imageLoader, or the icon address itself passed to imageLoader.
 */
package com.tormedex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormedex.bean.RankTopResBeanInfo.RankTopDetail;
import com.tormedex.bean.RankTopResBeanInfo.RecommendBookBean;
import com.tormedex.util.BitmapCache;
import com.melroro.R;
import com.iss.b.b.d_2;
import com.iss.b.b.f_2;
import com.iss.b.b.g_2;

import java.io.File;
import java.util.List;

/**
 * 榜单单行信息
 *
 */
public class BookStoreRankTopItemView extends RelativeLayout {

    /**
     * Kept from the constructor and used when bitmapCache is first built.
     */
    public Context mContext;
    private ImageView rankIcon;
    private TextView rankTopName;
    private TextView recommendName1;
    private TextView recommendName2;
    private TextView recommendName3;
    private g_2 imageLoader;
    /**
     * Built once in initViews and passed with every imageLoader.a call made in setData.
     */
    private d_2 displayOptions;
    /**
     * Null until setData first needs an icon lookup, then reused for every later item bound to
     * this view.
     */
    private BitmapCache bitmapCache;
    private View dividerView;

    public BookStoreRankTopItemView(Context context) {
        super(context);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.item_bookstoretop_item, this);
        initViews();
    }

    public BookStoreRankTopItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initViews() {
        imageLoader = g_2.a();
        // The chain passes the default rank icon to three calls and adds the decode settings from
        // getOptions; the final a() call builds the object stored in displayOptions.
        displayOptions = new f_2()
                .c(R.drawable.aa_store_top_default_icon)
                .b(R.drawable.aa_store_top_default_icon)
                .d(R.drawable.aa_store_top_default_icon)
                .a(true)
                .c(true)
                .a(com.iss.b.b.a.e.EXACTLY)// 位图缩放类型
                .a(Bitmap.Config.RGB_565)
                .d(true)
                .a(getOptions()).a();
        // The lookups work only after the constructor's inflate has added the layout to this view.
        rankIcon = (ImageView) findViewById(R.id.imageview_rank_icon);
        rankTopName = (TextView) findViewById(R.id.textview_rank_top_name);
        recommendName1 = (TextView) findViewById(R.id.textview_recommend_bookname1);
        recommendName2 = (TextView) findViewById(R.id.textview_recommend_bookname2);
        recommendName3 = (TextView) findViewById(R.id.textview_recommend_bookname3);

        dividerView = findViewById(R.id.imageview_divider_new);

    }

    /**
     * RGB_565 stores two bytes per pixel and has no alpha channel; the two shareable flags are
     * ignored by the platform from Android 5.0 on.
     */
    public BitmapFactory.Options getOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;
        return options;
    }

    /**
     * Clears text, resets rankIcon to the default icon and shows the divider so a reused row keeps
     * nothing from its last item.
     */
    public void initData() {
        rankIcon.setImageResource(R.drawable.aa_store_top_default_icon);
        rankTopName.setText("");
        recommendName1.setText("");
        recommendName2.setText("");
        recommendName3.setText("");
        dividerView.setVisibility(View.VISIBLE);
    }

    public void setData(RankTopDetail rankData, boolean isLast) {
        initData();
        // INVISIBLE still takes up the divider's space, so the last row keeps the same height as
        // the others.
        if (isLast) {
            dividerView.setVisibility(View.INVISIBLE);
        }
        if (rankData != null) {
            if (!TextUtils.isEmpty(rankData.getImgIcon())) {
                // Any address containing "http" counts as remote; anything else is used directly
                // as a key into bitmapCache.
                if (rankData.getImgIcon().contains("http")) {// 从网络取
                    // Gets a File for the address using imageLoader.b(); if that file exists, the
                    // row tries the in-memory cache first and then the file itself.
                    File file = com.iss.b.c.a.a(rankData.getImgIcon(),
                            imageLoader.b());
                    if (file != null && file.exists()) {
                        if (bitmapCache == null) {
                            bitmapCache = new BitmapCache(mContext,
                                    R.drawable.aa_store_top_default_icon);
                        }
                        String url = "file://" + file;
                        Bitmap bitmap = bitmapCache.getBitmap("" + file);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            rankIcon.setImageBitmap(bitmap);
                        } else {
                            imageLoader
                                    .a(url,
                                            rankIcon,
                                            displayOptions);
                        }
                    } else {
                        // With no file on disk, the remote address itself goes to imageLoader.
                        imageLoader
                                .a(rankData.getImgIcon(),
                                        rankIcon,
                                        displayOptions);
                    }
                } else {// 本地图标
                    if (bitmapCache == null) {
                        bitmapCache = new BitmapCache(mContext,
                                R.drawable.aa_store_top_default_icon);
                    }
                    Bitmap bitmap = bitmapCache.getBitmap(rankData
                            .getImgIcon());
                    // On a cache miss or a recycled bitmap the default icon set by initData stays.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        rankIcon.setImageBitmap(bitmap);
                    }
                }
            }
            if (!TextUtils.isEmpty(rankData.getRankName())) {
                rankTopName.setText("" + rankData.getRankName());
            }
            // Titles fill the three slots by index. A list longer than three shows only its first
            // three, and a null entry leaves its slot empty. Example: a list of two fills
            // recommendName1 and recommendName2 and leaves recommendName3 as initData cleared it.
            if (rankData.getRecommendList() != null
                    && rankData.getRecommendList().size() > 0) {
                List<RecommendBookBean> list = rankData
                        .getRecommendList();
                if (list != null) {
                    int size = list.size();
                    if (size > 0 && list.get(0) != null) {
                        // Each title is wrapped in 《 and 》.
                        recommendName1.setText("《"
                                + list.get(0).getBookName()
                                + "》");
                    }
                    if (size > 1 && list.get(1) != null) {
                        recommendName2.setText("《"
                                + list.get(1).getBookName()
                                + "》");
                    }
                    if (size > 2 && list.get(2) != null) {
                        recommendName3.setText("《"
                                + list.get(2).getBookName()
                                + "》");
                    }
                }
            }
        }

    }

}
