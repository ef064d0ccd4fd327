package com.tormedex.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tormedex.adapter.ItemAdapter;
import com.tormedex.bean.RankTopResBeanInfo;
import com.tormedex.net.DataRequestManager;
import com.tormedex.net.StoreLoader;
import com.tormedex.view.BookStoreRankTopMainItemView;

/**
 * 书城排行榜
 */
public class BookstoreTopFragment1 extends BaseFragment {
    ListView listView;
    ItemAdapter<RankTopResBeanInfo.RankBeanInfo> adapter;

    @Override
    protected View initView(LayoutInflater inflater) {
        listView = new ListView(activity);
        adapter = new ItemAdapter<RankTopResBeanInfo.RankBeanInfo>() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                BookStoreRankTopMainItemView view = convertView instanceof BookStoreRankTopMainItemView
                        ? (BookStoreRankTopMainItemView) convertView : new BookStoreRankTopMainItemView(activity);
                view.setData(getItem(position));
                return view;
            }
        };
        listView.setAdapter(adapter);
        return listView;
    }

    @Override
    protected void initData() {
        new StoreLoader<RankTopResBeanInfo>() {
            @Override
            protected RankTopResBeanInfo load() throws Exception {
                return DataRequestManager.getInstance(activity).getRankTop();
            }

            @Override
            protected void show(RankTopResBeanInfo result) {
                adapter.setItems(result.getRankList());
            }
        }.start(activity);
    }

    @Override
    protected void setListener() {
    }
}
