package com.tormedex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tormedex.bean.RankTopResBeanInfo.RankTopDetail;
import com.tormedex.view.BookStoreRankTopItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * 排行榜分类下的各榜单
 */
public class RankTopDetailAdapter extends BaseAdapter {
    private final Context context;
    private final List<RankTopDetail> list = new ArrayList<>();

    public RankTopDetailAdapter(Context context) {
        this.context = context;
    }

    /**
     * @param clear 先清空原有数据
     */
    public void setData(List<RankTopDetail> data, boolean clear) {
        if (clear) {
            list.clear();
        }
        if (data != null) {
            list.addAll(data);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public RankTopDetail getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookStoreRankTopItemView view = convertView instanceof BookStoreRankTopItemView
                ? (BookStoreRankTopItemView) convertView : new BookStoreRankTopItemView(context);
        view.setData(getItem(position), position == list.size() - 1);
        return view;
    }
}
