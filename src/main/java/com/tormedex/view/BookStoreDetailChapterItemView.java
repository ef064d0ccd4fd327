/*
 * Renders one row of a book's chapter list as either a chapter name or a "look more" row. setData
 * always runs initData first, which restores the normal row: an empty visible name, a hidden
 * look-more text, a height of 43 dp and the common item selector background. A load-more chapter
 * then switches the row to 40 dp, the second selector and a visible look-more text.
 */
package com.tormedex.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormedex.bean.BookInfoResBeanInfo;
import com.tormedex.util.DimenUtils;
import com.melroro.R;

/**
 * 书籍详情章节Item
 *
 */
public class BookStoreDetailChapterItemView extends RelativeLayout{
	public TextView textview_chapter_name,textview_look_more;
    private RelativeLayout itemLayout;
    public  Activity context;
	public BookStoreDetailChapterItemView(Activity context) {
		super(context);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.item_bookdetail_chapter, this);
		initView();
	}
	
	public BookStoreDetailChapterItemView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	/**
	 * 初始化Widget
	 * 
	 */
	private void initView() 
	{
		textview_chapter_name = (TextView) findViewById(R.id.textview_chapter_name);
		textview_look_more = (TextView) findViewById(R.id.textview_look_more);
		itemLayout = (RelativeLayout) findViewById(R.id.relative_item_bookdetail_chapter);
	}
	
	/**
	 * 初始化数据
	 * 
	 */
	public void initData() 
	{
		textview_chapter_name.setText("");
		textview_chapter_name.setVisibility(View.VISIBLE);
		textview_look_more.setVisibility(View.GONE);
		// Height and background are reset here because a reused view that last showed a load-more
		// row would otherwise keep its 40 dp height and second selector.
		RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams) itemLayout.getLayoutParams();
		layoutParams.height=DimenUtils.dip2px(context, 43);
		itemLayout.setLayoutParams(layoutParams);
		itemLayout.setBackgroundResource(R.drawable.com_common_item_selector);
	}
	
	public void setData(BookInfoResBeanInfo.ChapterInfo chapterInfo) 
	{
		initData();
		if (chapterInfo != null) 
		{
			// A load-more row keeps the name view visible but empty, since initData cleared it and
			// the chapter name is not read on this branch.
			if(chapterInfo.isLoadMore())
			{
				textview_chapter_name.setVisibility(View.VISIBLE);
				textview_look_more.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams) itemLayout.getLayoutParams();
				layoutParams.height=DimenUtils.dip2px(context, 40);
				itemLayout.setLayoutParams(layoutParams);
				itemLayout.setBackgroundResource(R.drawable.com_common_item_selector2);
			}
			else if(!TextUtils.isEmpty(chapterInfo.getChapterName()))
				textview_chapter_name.setText("" + chapterInfo.getChapterName());
		}
	}
	
}
