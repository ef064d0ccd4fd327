package com.tormedex.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 书城页面的基类：建视图、设监听、载数据
 */
public abstract class BaseFragment extends Fragment {
    protected Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        View view = initView(inflater);
        setListener();
        initData();
        return view;
    }

    protected abstract View initView(LayoutInflater inflater);

    protected abstract void initData();

    protected abstract void setListener();
}
