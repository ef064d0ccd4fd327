/*
 * Renders one comment on a book's detail page or, for a load-more entry, only the look-more text.
 * initData resets every view to the comment state, so setData can switch a reused view between the
 * two states in either direction.
 */
package com.tormedex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormedex.bean.BookInfoResBeanInfo;
import com.melroro.R;

public class BookStoreDetailCommentItemView extends LinearLayout {
    public Context mContext;
    private TextView personView, commentView, lookMoreView;
    private View divider;

    /**
     * Only this constructor inflates item_bookdetail_comment and looks up the views that initData
     * and setData use.
     */
    public BookStoreDetailCommentItemView(Context context) {
        super(context);
        this.mContext = context;
        LayoutInflater.from(this.mContext).inflate(R.layout.item_bookdetail_comment, this);
        initView();
    }

    public BookStoreDetailCommentItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initView() {
        personView = (TextView) findViewById(R.id.textview_comment_person);
        commentView = (TextView) findViewById(R.id.textview_comment);
        lookMoreView = (TextView) findViewById(R.id.textview_look_more);
        divider = (View) findViewById(R.id.divide_new);
    }

    /**
     * 初始化数据
     *
     */
    public void initData() {
        personView.setText("");
        commentView.setText("");

        commentView.setVisibility(View.VISIBLE);
        personView.setVisibility(View.VISIBLE);
        lookMoreView.setVisibility(View.GONE);
        divider.setVisibility(View.VISIBLE);
    }

    public void setData(BookInfoResBeanInfo.CommentInfoBean commentInfoBean) {
        initData();
        if (commentInfoBean != null) {
            // A load-more entry hides the person, comment and divider and shows the look-more
            // text, while a null bean leaves the cleared comment state.
            if (commentInfoBean.isLoadMore()) {
                commentView.setVisibility(View.GONE);
                personView.setVisibility(View.GONE);
                lookMoreView.setVisibility(View.VISIBLE);
                divider.setVisibility(View.GONE);
            } else {
                // Concatenating with "" shows the text "null" when the person or the comment is
                // null.
                personView.setText("" + commentInfoBean.getPerson());
                commentView.setText("" + commentInfoBean.getBookComment());
            }
        }
    }
}
