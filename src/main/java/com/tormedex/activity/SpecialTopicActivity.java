package com.tormedex.activity;

import com.tormedex.bean.BookListByTypeResBeanInfo;
import com.tormedex.net.DataRequestManager;

/**
 * 专题的图书（extra "id", "title"）
 */
public class SpecialTopicActivity extends BookstoreCategoryDirecActivity {

    @Override
    BookListByTypeResBeanInfo request() throws Exception {
        return DataRequestManager.getInstance(this).getBookListByType("", getIntent().getStringExtra("id"), "20", "2");
    }
}
