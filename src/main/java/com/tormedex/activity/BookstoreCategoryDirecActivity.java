package com.tormedex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tormedex.adapter.ItemAdapter;
import com.tormedex.bean.BookListByTypeResBeanInfo;
import com.tormedex.bean.BookListByTypeResBeanInfo.BookListByTypeResBean;
import com.tormedex.net.BookDetailInfoTask;
import com.tormedex.net.DataRequestManager;
import com.tormedex.net.StoreLoader;
import com.tormedex.view.BookStoreCategoryDirecItemView;

/**
 * 分类下的图书（extra "bookTypeId", "title"）；点书打开详情
 */
public class BookstoreCategoryDirecActivity extends Activity {
    ListView listView;
    ItemAdapter<BookListByTypeResBean> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        listView = new ListView(this);
        adapter = new ItemAdapter<BookListByTypeResBean>() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                BookStoreCategoryDirecItemView view = convertView instanceof BookStoreCategoryDirecItemView
                        ? (BookStoreCategoryDirecItemView) convertView : new BookStoreCategoryDirecItemView(BookstoreCategoryDirecActivity.this);
                view.setData(getItem(position), false, null);
                return view;
            }
        };
        listView.setAdapter(adapter);
        setContentView(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                new BookDetailInfoTask(BookstoreCategoryDirecActivity.this).executeNew(adapter.getItem(position).getBookId());
            }
        });
        new StoreLoader<BookListByTypeResBeanInfo>() {
            @Override
            protected BookListByTypeResBeanInfo load() throws Exception {
                return request();
            }

            @Override
            protected void show(BookListByTypeResBeanInfo result) {
                adapter.setItems(result.getBookList());
            }
        }.start(this);
    }

    /**
     * 本页的图书列表请求
     */
    BookListByTypeResBeanInfo request() throws Exception {
        return DataRequestManager.getInstance(this).getBookListByType(getIntent().getStringExtra("bookTypeId"), "1", "20");
    }
}
