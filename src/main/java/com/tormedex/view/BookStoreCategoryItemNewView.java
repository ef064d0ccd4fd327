package com.tormedex.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormedex.bean.ClassificationTypeResBeanInfoNew;
import com.melroro.R;

import java.util.List;

/**
 * Bookstore Category Item
 *
 */
public class BookStoreCategoryItemNewView extends LinearLayout {
    private TextView titleView;
    private CustomizeGridView gridView;
    private List items;
    private Activity activity;
    private String tag = "BookstoreCategoryFragment";

    public BookStoreCategoryItemNewView(Activity activity) {
        super(activity);
        this.activity = activity;
        LayoutInflater.from(this.activity).inflate(
                R.layout.item_lv_bookstorecategory, this);
        initView();
    }

    /**
     * 初始化Widget
     *
     */
    private void initView() {
        gridView = (CustomizeGridView) findViewById(R.id.gv_classify);
        titleView = (TextView) findViewById(R.id.tv_title);
    }

    public BookStoreCategoryItemNewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * items is stored even when nothing is shown. Title and grid are cleared first and filled only
     * when the first item has a non-empty super name, so a reused row keeps nothing from its last
     * bind. Every element must be a ClassificationTypeResBeanNew. position and pageNum are not used.
     */
    public void setData(List items, int position, int pageNum) {
        this.items = items;
        titleView.setText("");
        gridView.setDate(null, 3, 3);

        if (items != null) {
            if (items.size() > 0) {
                if (!TextUtils.isEmpty(((ClassificationTypeResBeanInfoNew.ClassificationTypeResBeanNew) items
                        .get(0)).getBookSuperName())) {

                    titleView.setTextColor(activity.getResources()
                            .getColor(R.color.black_classify));
                    titleView.setText(((ClassificationTypeResBeanInfoNew.ClassificationTypeResBeanNew) items
                            .get(0)).getBookSuperName());
                    // The whole list goes to the grid, not just the first item whose name forms
                    // the title.
                    gridView.setDate(items, 3, 3);
                }
            }
        }
    }
}
