/*
 * Shows one hot-search entry as a single line made of rank number, book name and author. setData
 * builds that line as HTML font markup and passes it to Html.fromHtml, choosing colors by the
 * night-mode flag and by position.
 */
package com.tormedex.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormedex.NightMode;
import com.tormedex.bean.BookstoreSearchBeanInfo;
import com.melroro.R;

/**
 * 热门搜索单个View
 *
 */
public class BookStoreSearchHotItemView extends RelativeLayout {

    private TextView nameView;

    public BookStoreSearchHotItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.item_hot_search_book, this);
        initViews();
    }

    public BookStoreSearchHotItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initViews() {
        nameView = (TextView) findViewById(R.id.textview_bookname_or_author);
    }

    /**
     * setData runs this first, so a null item leaves the line empty.
     */
    public void initData() {
        nameView.setText("");
    }

    public void setData(BookstoreSearchBeanInfo.SearchBookBeanInfo itemBean, int pos) {
        initData();
        if (itemBean != null) {

            // The rank shown is pos + 1, so pos 0 reads "1.". Positions 0 to 2 get a highlight
            // color for the number, and later positions reuse that mode's book-name color. The two
            // modes swap the colors of the name part and the author part.
            boolean isNightMode = NightMode.isNightMode();
            if (isNightMode) {
                nameView.setText(Html.fromHtml("<font color='" + (pos < 3 ? "#FB8734" : "#8e8e8e") + "'>" + (pos + 1) + ".</font>" + "<font color='#8e8e8e'>" + itemBean.getBookName() + "</font><font color='#383838'>" + "/" + itemBean.getAuthor() + "</font>"));
            } else {
                nameView.setText(Html.fromHtml("<font color='" + (pos < 3 ? "#FB8734" : "#383838") + "'>" + (pos + 1) + ".</font>" + "<font color='#383838'>" + itemBean.getBookName() + "</font><font color='#8e8e8e'>" + "/" + itemBean.getAuthor() + "</font>"));
            }
        }
    }

}
