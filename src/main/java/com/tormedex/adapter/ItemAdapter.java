package com.tormedex.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 书城列表的数据；每页用自己的条目视图显示
 */
public abstract class ItemAdapter<T> extends BaseAdapter {
    protected final List<T> items = new ArrayList<>();

    public void setItems(List<T> data) {
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
