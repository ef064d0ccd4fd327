package com.tormedex.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tormedex.adapter.ItemAdapter;
import com.tormedex.bean.ClassificationTypeResBeanInfoNew;
import com.tormedex.bean.ClassificationTypeResBeanInfoNew.ClassificationTypeResBeanNew;
import com.tormedex.net.DataRequestManager;
import com.tormedex.net.StoreLoader;
import com.tormedex.view.BookStoreCategoryFootView;
import com.tormedex.view.BookStoreCategoryItemNewView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 书城分类：每个大类一格，点小类打开该类的图书；页脚“换一批”推荐书
 */
public class BookstoreClassifyFragment extends BaseFragment {
    ListView listView;
    ItemAdapter<List<ClassificationTypeResBeanNew>> adapter;
    BookStoreCategoryFootView footView;

    @Override
    protected View initView(LayoutInflater inflater) {
        listView = new ListView(activity);
        adapter = new ItemAdapter<List<ClassificationTypeResBeanNew>>() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                BookStoreCategoryItemNewView view = convertView instanceof BookStoreCategoryItemNewView
                        ? (BookStoreCategoryItemNewView) convertView : new BookStoreCategoryItemNewView(activity);
                view.setData(getItem(position), position, 0);
                return view;
            }
        };
        footView = new BookStoreCategoryFootView(activity);
        listView.addFooterView(footView);
        listView.setAdapter(adapter);
        return listView;
    }

    @Override
    protected void initData() {
        new StoreLoader<ClassificationTypeResBeanInfoNew>() {
            @Override
            protected ClassificationTypeResBeanInfoNew load() throws Exception {
                return DataRequestManager.getInstance(activity).getClassification();
            }

            @Override
            protected void show(ClassificationTypeResBeanInfoNew result) {
                adapter.setItems(groups(result.getTypeList()));
                if (result.getChangeList() != null) {
                    footView.setData(new ArrayList(result.getChangeList()));
                }
            }
        }.start(activity);
    }

    /**
     * 小类按大类分组，保持服务器给出的顺序
     */
    static List<List<ClassificationTypeResBeanNew>> groups(List<ClassificationTypeResBeanNew> types) {
        Map<String, List<ClassificationTypeResBeanNew>> groups = new LinkedHashMap<>();
        if (types != null) {
            for (ClassificationTypeResBeanNew type : types) {
                List<ClassificationTypeResBeanNew> group = groups.get(type.getBookSuperName());
                if (group == null) {
                    group = new ArrayList<>();
                    groups.put(type.getBookSuperName(), group);
                }
                group.add(type);
            }
        }
        return new ArrayList<>(groups.values());
    }

    @Override
    protected void setListener() {
    }
}
