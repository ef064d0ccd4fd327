package com.tormedex.view;

import android.view.View;

import java.util.ArrayList;

/**
 * “换一批”：依次显示下一页的3本书，最后一页之后回到第一页
 */
class CategoryFootChangeListener implements View.OnClickListener {
    private final BookStoreCategoryFootView footView;

    CategoryFootChangeListener(BookStoreCategoryFootView footView) {
        this.footView = footView;
    }

    @Override
    public void onClick(View v) {
        if (footView.groupedList == null || footView.groupedList.isEmpty()) {
            return;
        }
        int page = footView.pageIndex % footView.groupedList.size();
        ArrayList books = (ArrayList) footView.groupedList.get(page);
        footView.changeBeans = new ArrayList(books);
        footView.loadChangeBooks(books);
        footView.pageIndex = page + 1;
    }
}
