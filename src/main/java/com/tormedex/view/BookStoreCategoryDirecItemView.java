/*
 * Renders one book row of a category listing with its cover, name, author and introduction. The
 * Activity constructor inflates item_bookstoretop and runs initView to build displayOptions and
 * find the views. setData then clears the texts and fills them from a BookListByTypeResBean, using
 * the previous row's bean to decide whether the cover needs loading again.
 */
package com.tormedex.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormedex.bean.BookListByTypeResBeanInfo;
import com.tormedex.util.StringUtils;
import com.melroro.R;
import com.iss.b.b.d_2;
import com.iss.b.b.f_2;
import com.iss.b.b.g_2;

public class BookStoreCategoryDirecItemView extends LinearLayout{

	private TextView nameView, authorView, introView;
	private ImageView coverView;
	private  d_2 displayOptions;
	private g_2 imageLoader = g_2.a();
	
	public BookStoreCategoryDirecItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BookStoreCategoryDirecItemView(Activity context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.item_bookstoretop, this);
		initView();
	}
	
	private void initView() 
	{
		// The options get the default icon drawable and the RGB_565 BitmapFactory options from
		// getOptions.
		displayOptions = new f_2().c(R.drawable.aa_default_icon).d(R.drawable.aa_default_icon)
				.a(R.drawable.aa_default_icon).c(true).a(getOptions())
				.a(com.iss.b.b.a.e.EXACTLY).a();
		
		
		coverView = (ImageView) findViewById(R.id.imageview_book_icon);
		nameView = (TextView) findViewById(R.id.textview_book_name);
		authorView = (TextView) findViewById(R.id.textview_book_author);
		introView = (TextView) findViewById(R.id.textview_book_content);
	}
	
	public BitmapFactory.Options getOptions() {
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inPreferredConfig = Bitmap.Config.RGB_565;// 设置为565可以节省内存，正常来说ARGB_8888应该是最清晰的
	    options.inPurgeable = true;// 设置位图即时收集(pruge) 系统达到低内存会自动回收位图
	    options.inInputShareable = true;// 设置位图看份额/复制(copy)在一个深度来涉及系统对位图的处理
	    return options;
	}
	
	/**
	 * Only the text is cleared and the cover is left alone, which is what lets setData skip
	 * reloading an image that has not changed.
	 */
	public void initData() 
	{
		nameView.setText("");
		authorView.setText("");
		introView.setText("");
	}
	
	public void setData(BookListByTypeResBeanInfo.BookListByTypeResBean bean, boolean isReuseImg, BookListByTypeResBeanInfo.BookListByTypeResBean previousBean) 
	{
		initData();
		if (bean != null) 
		{
			// With reuse on, the cover is loaded unless both beans have equal, non-empty cover
			// addresses. For example, previous "a.jpg" and current "a.jpg" skip the load, while
			// previous "" and current "a.jpg" load it.
			if(isReuseImg)//复用图片
			{
				if(previousBean == null)//前面的Bean为null，则加载图片
				{
					imageLoader.a(bean.getCoverWap(), coverView, displayOptions);
				}
				else if(TextUtils.isEmpty(previousBean.getCoverWap()))//前面Bean图片为空字符串空，则加载图片
				{
					imageLoader.a(bean.getCoverWap(), coverView, displayOptions);
				}
				else if(TextUtils.isEmpty(bean.getCoverWap()))//前面Bean图片不为空，当前Bean图片为空，则加载图片
				{
					imageLoader.a(bean.getCoverWap(), coverView, displayOptions);
				}
				else if(!previousBean.getCoverWap().equals(bean.getCoverWap()))//图片不相同，则加载网络图片  
				{
					imageLoader.a(bean.getCoverWap(), coverView, displayOptions);
				}
			}
			else//加载图片
			{
				imageLoader.a(bean.getCoverWap(), coverView, displayOptions);
			}
			nameView.setText(bean.getBookName());
			// Concatenating with "" turns a null author into the text "null", while the
			// introduction goes through StringUtils.nullToEmptyTrim instead.
			authorView.setText(""+bean.getAuthor());
			introView.setText(StringUtils.nullToEmptyTrim(bean.getIntroduction()));
		}
	}
	

}
