/*
 * Shows one chapter row of a book's catalogue. The one-argument constructor inflates
 * a_item_chapter into this layout and keeps its name and fee-tip text views, and setData then
 * fills them from a ChapterInfo.
 */
package com.tormedex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormedex.bean.BookInfoResBeanInfo;
import com.melroro.R;

public class BookDetailMoreCatelogView extends RelativeLayout {
    private Context context;
    private TextView nameView;
    private TextView feeTipsView;

    public BookDetailMoreCatelogView(Context context) {
        super(context);
        this.context = context;
        initView();
        initExtras();
    }

    /**
     * This constructor only calls super, so nameView and feeTipsView stay null and setData needs a
     * view made with the one-argument constructor.
     */
    public BookDetailMoreCatelogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initView() {
        LayoutInflater.from(context).inflate(R.layout.a_item_chapter, this);
        this.nameView = findViewById(R.id.textView_name);
        this.feeTipsView = findViewById(R.id.textView_fee_tips);
    }

    private void initExtras() {
    }

    private void clearName() {
        nameView.setText("");
    }

    public void setData(BookInfoResBeanInfo.ChapterInfo chapterInfo) {
        // The name is cleared first so that a null chapterInfo leaves an empty row rather than the
        // previous chapter's name.
        clearName();
        if (chapterInfo != null) {
            nameView.setText("" + chapterInfo.getChapterName());
            // The fee tip is shown only when getIsCharge() is exactly "0"; any other value, null
            // included, hides it.
            if ("0".equals(chapterInfo.getIsCharge())) {
                feeTipsView.setVisibility(View.VISIBLE);
            } else {
                feeTipsView.setVisibility(View.GONE);
            }
        }
    }
}
