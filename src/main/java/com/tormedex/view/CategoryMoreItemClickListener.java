package com.tormedex.view;

import android.content.Intent;
import android.view.View;

import com.tormedex.activity.BookstoreCategoryDirecActivity;
import com.tormedex.bean.ClassifyRecomBeanInfo;

/**
 * 点分类推荐项：打开该分类的图书
 */
class CategoryMoreItemClickListener implements View.OnClickListener {
    private final BookStoreCategoryMoreItem itemView;
    private final ClassifyRecomBeanInfo.ClassifyRecomItemBean item;

    CategoryMoreItemClickListener(BookStoreCategoryMoreItem itemView, ClassifyRecomBeanInfo.ClassifyRecomItemBean item) {
        this.itemView = itemView;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(itemView.getContext(), BookstoreCategoryDirecActivity.class);
        intent.putExtra("bookTypeId", item.getTypeId());
        intent.putExtra("title", item.getTypeName());
        intent.putExtra("listType", "20");
        itemView.getContext().startActivity(intent);
    }
}
