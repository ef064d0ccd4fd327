package com.tormedex.fragment;

/**
 * 书城首页：精选网页
 */
public class BookstoreFragment extends H5BookStoreBaseFragment {
}
