package com.tormedex.fragment;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.melroro.R;
import com.tormedex.adapter.ItemAdapter;
import com.tormedex.bean.BookstoreSearchBeanInfo;
import com.tormedex.bean.BookstoreSearchResultBeanInfo;
import com.tormedex.net.BookDetailInfoTask;
import com.tormedex.net.DataRequestManager;
import com.tormedex.net.StoreLoader;
import com.tormedex.view.BookStoreSearchHotItemView;
import com.tormedex.view.BookStoreSearchItemView;

/**
 * 书城搜索：先显示热门书，按书名或作者搜索；点书打开详情
 */
public class BookstoreSearchFragment extends BaseFragment {
    EditText keywordView;
    Button searchButton;
    ListView listView;
    ItemAdapter<BookstoreSearchBeanInfo.SearchBookBeanInfo> hotAdapter;
    ItemAdapter<BookstoreSearchResultBeanInfo.SearchBookBean> resultAdapter;

    @Override
    protected View initView(LayoutInflater inflater) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(activity);
        keywordView = new EditText(activity);
        keywordView.setSingleLine();
        keywordView.setHint(R.string.input_key_word);
        searchButton = new Button(activity);
        searchButton.setText("搜索");
        bar.addView(keywordView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(searchButton);
        listView = new ListView(activity);
        layout.addView(bar);
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        hotAdapter = new ItemAdapter<BookstoreSearchBeanInfo.SearchBookBeanInfo>() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                BookStoreSearchHotItemView view = convertView instanceof BookStoreSearchHotItemView
                        ? (BookStoreSearchHotItemView) convertView : new BookStoreSearchHotItemView(activity);
                view.setData(getItem(position), position);
                return view;
            }
        };
        resultAdapter = new ItemAdapter<BookstoreSearchResultBeanInfo.SearchBookBean>() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                BookStoreSearchItemView view = convertView instanceof BookStoreSearchItemView
                        ? (BookStoreSearchItemView) convertView : new BookStoreSearchItemView(activity);
                view.setData(getItem(position));
                return view;
            }
        };
        listView.setAdapter(hotAdapter);
        return layout;
    }

    @Override
    protected void initData() {
        new StoreLoader<BookstoreSearchBeanInfo>() {
            @Override
            protected BookstoreSearchBeanInfo load() throws Exception {
                return DataRequestManager.getInstance(activity).getBookstoreSearch();
            }

            @Override
            protected void show(BookstoreSearchBeanInfo result) {
                hotAdapter.setItems(result.getHotList());
            }
        }.start(activity);
    }

    @Override
    protected void setListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getAdapter().getItem(position);
                String bookId = item instanceof BookstoreSearchBeanInfo.SearchBookBeanInfo
                        ? ((BookstoreSearchBeanInfo.SearchBookBeanInfo) item).getBookId()
                        : ((BookstoreSearchResultBeanInfo.SearchBookBean) item).getBookId();
                new BookDetailInfoTask(activity).executeNew(bookId);
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(keywordView.getText().toString().trim());
            }
        });
    }

    void search(final String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            Toast.makeText(activity, R.string.input_key_word, Toast.LENGTH_SHORT).show();
            return;
        }
        new StoreLoader<BookstoreSearchResultBeanInfo>() {
            @Override
            protected BookstoreSearchResultBeanInfo load() throws Exception {
                return DataRequestManager.getInstance(activity).searchBookstore(keyword, "1", "20");
            }

            @Override
            protected void show(BookstoreSearchResultBeanInfo result) {
                resultAdapter.setItems(result.getSearchList());
                listView.setAdapter(resultAdapter);
                if (resultAdapter.getCount() == 0) {
                    Toast.makeText(activity, R.string.no_search_book_about_young, Toast.LENGTH_SHORT).show();
                }
            }
        }.start(activity);
    }
}
