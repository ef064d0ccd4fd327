package com.tormedex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tormedex.adapter.ItemAdapter;
import com.tormedex.bean.ClassifyRecomBeanInfo;
import com.tormedex.bean.ClassifyRecomBeanInfo.ClassifyRecomItemBean;
import com.tormedex.net.DataRequestManager;
import com.tormedex.net.StoreLoader;
import com.tormedex.view.BookStoreCategoryMoreItem;

/**
 * 大类下的全部分类（extra "bookSuperId", "title"）；点分类打开该类的图书
 */
public class ClassifyMoreActivity1 extends Activity {
    ListView listView;
    ItemAdapter<ClassifyRecomItemBean> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        listView = new ListView(this);
        adapter = new ItemAdapter<ClassifyRecomItemBean>() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                BookStoreCategoryMoreItem view = convertView instanceof BookStoreCategoryMoreItem
                        ? (BookStoreCategoryMoreItem) convertView : new BookStoreCategoryMoreItem(ClassifyMoreActivity1.this);
                view.setData(getItem(position));
                return view;
            }
        };
        listView.setAdapter(adapter);
        setContentView(listView);
        new StoreLoader<ClassifyRecomBeanInfo>() {
            @Override
            protected ClassifyRecomBeanInfo load() throws Exception {
                return DataRequestManager.getInstance(ClassifyMoreActivity1.this).getClassifyRecom("1", "20", getIntent().getStringExtra("bookSuperId"));
            }

            @Override
            protected void show(ClassifyRecomBeanInfo result) {
                adapter.setItems(result.getItemList());
            }
        }.start(this);
    }
}
