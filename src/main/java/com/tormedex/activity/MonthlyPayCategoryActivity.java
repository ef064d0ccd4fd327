package com.tormedex.activity;

import com.tormedex.bean.BookListByTypeResBeanInfo;
import com.tormedex.bean.MonthlyBagInfoBean;
import com.tormedex.net.DataRequestManager;

/**
 * 包月图书
 */
public class MonthlyPayCategoryActivity extends BookstoreCategoryDirecActivity {

    @Override
    BookListByTypeResBeanInfo request() throws Exception {
        MonthlyBagInfoBean bag = DataRequestManager.getInstance(this).getMonthlyBag("1", "20", "1");
        BookListByTypeResBeanInfo list = new BookListByTypeResBeanInfo();
        list.bookList = bag.getBookList();
        return list;
    }
}
