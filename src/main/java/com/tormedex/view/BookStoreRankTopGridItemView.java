/*
 * Shows one hot-ranking name in a grid cell: the one-argument constructor inflates
 * item_bookstore_rank_top_grid and finds the name view, and setData clears it before writing the
 * bean's name.
 */
package com.tormedex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormedex.bean.RankTopResBeanInfo;
import com.melroro.R;

public class BookStoreRankTopGridItemView extends RelativeLayout {
    public Context mContext;
    private TextView nameView;

    public BookStoreRankTopGridItemView(Context context) {
        super(context);
        this.mContext = context;
        LayoutInflater.from(this.mContext).inflate(R.layout.item_bookstore_rank_top_grid, this);
        initView();
    }

    public BookStoreRankTopGridItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initView() {
        nameView = (TextView) findViewById(R.id.textview_rank_hot_name);
    }

    /**
     * 初始化数据
     *
     */
    public void initData() {
        nameView.setText("");
    }

    public void setData(RankTopResBeanInfo.RankHotBeanInfo rankHotBeanInfo) {
        initData();
        if (rankHotBeanInfo != null) {
            // A null bean leaves the cell empty, while a null name shows as the text "null"
            // through the "" concatenation.
            nameView.setText("" + rankHotBeanInfo.getRankHotName());
        }
    }
}
