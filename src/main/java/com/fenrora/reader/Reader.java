/*
 * Abstract base for page renderers. It holds the book path and name, the shared ReadConfigureBean,
 * the Font built from it and the render geometry. It declares the paging, drawing, jump, status
 * and bookmark operations that subclasses implement. The constructor builds the font at once, so
 * the configuration and its current theme must be non-null. Several methods are no-op defaults
 * that return null or 0 until overridden, and destory frees the underline bitmap that
 * createUnderlineImage draws.
 */
package com.fenrora.reader;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.fenrora.reader.bean.ReadConfigureBean;
import com.fenrora.reader.bean.TextLineBean;
import com.fenrora.util.Font;
import com.fenrora.util.GUtility;
import com.fenrora.util.StringUtil;

public abstract class Reader {
	/**全路径名*/
	protected String fullPath=null;
	/**文件名字*/
	protected String bookName=null;
	/** 错误信息 **/
	protected String errorMsg = null;
	/** 文件的字节长度 **/
	protected int fileSize = -1;
	
	/**阅读的Activity*/
	protected Activity context;
	
	/**设置参数bean*/
	public ReadConfigureBean readConfigureBean = null;
	
	/**渲染区域的高度*/
	protected int mHeight;
	
	/**渲染区域的宽度*/
	protected int mWidth;
	
	/**字体样式*/
	public Font textFont;
	
	/**下划线*/
	protected Bitmap dotLine= null;

	protected Rect backgroundRect = null;
	
	protected Rect canvasRect = null;
	
	/** 文字底线与文底的距离 */
	public int descent;

	/** 下划线高度 **/
	protected int underlineHight = 1;
	
	protected Rect contentRect;
	
	protected Rect rawContentRect;
	
	/** 选择 **/
	public SelectTextHelper selectTextHelper = null;
	
	public void setClickPoint(float x, float y){
	}
	/**
	 * The base returns null; a caller holding a plain Reader must handle that unless the subclass
	 * overrides.
	 */
	public Rect getContentRect(){
		return null;
	}
	public abstract String getText(int lineIndex);
	public abstract void resetTurnPageData(int scrollStyle);
	public TextLineBean[] getCurrentOnShowText(){
		return null;
	}

	public Reader(Activity context, String fullPath, String bookName, ReadConfigureBean readConfigureBean){
		super();
		this.fullPath = fullPath;
		this.bookName = bookName;
		this.context = context;
		this.readConfigureBean = readConfigureBean;
		// setFontAndPaint is overridable and runs inside this constructor, before any subclass
		// field initialiser, so an override must not depend on subclass state.
		setFontAndPaint();
	}
	
	/***
	 * 设置字体样式
	 */
	public void setFontAndPaint() {
		// Each call builds a new Font from the current configuration, so a theme without a shadow
		// (radius 0 or less) simply gets none.
		textFont = new Font(context, readConfigureBean.fontSize,
				readConfigureBean.currentTheme.textColor);
		textFont.setTypeface(context, readConfigureBean.ttfPath);
		textFont.setSelectColor(readConfigureBean.currentTheme.selectTextColor);
		
		if(readConfigureBean.currentTheme.shadowRadius > 0){
			setShadow();
		}

		//底线和文底的距离
		descent = (int)textFont.getPaint().descent();
	}
	
	public void setFontColor(int color){
		textFont.setFontColor(color);
	}
	
	/**
	 * Copies radius, offsets and colour from the current theme onto the current textFont;
	 * setFontAndPaint calls it only for a positive radius.
	 */
	public void setShadow(){
		textFont.setShadowLayer(readConfigureBean.currentTheme.shadowRadius, readConfigureBean.currentTheme.shadowDx, readConfigureBean.currentTheme.shadowDy, readConfigureBean.currentTheme.shadowColor);
	}
	
	/**
	 * 创建下划线
	 */
	protected void createUnderlineImage(){
		// Sizes are in sp, so they follow the user's font scale; at a scaled density of 1.5, 1, 4
		// and 2 sp give 1, 6 and 3 px after truncation.
		Resources res = context.getResources();
		 int underlinePx = (int)TypedValue.applyDimension(
				 TypedValue.COMPLEX_UNIT_SP, 1,
				 res.getDisplayMetrics());
		 int solidw = (int)TypedValue.applyDimension(
				 TypedValue.COMPLEX_UNIT_SP, 4,
				 res.getDisplayMetrics());
          int emptyw = (int)TypedValue.applyDimension(
				 TypedValue.COMPLEX_UNIT_SP, 2,
				 res.getDisplayMetrics());
          
        // Floors keep the dots visible on small densities: at 0.75, 2 sp truncates to 1 px and is
        // raised to 2, while 4 sp gives 3 and is kept.
        if (underlinePx<1)  underlinePx = 1;
        if (solidw<3)       solidw = 3 ;
        if (emptyw<2)    emptyw = 2 ;          
    	Paint dotpaint = new Paint();
    	dotpaint.setAntiAlias(false);
    	dotpaint.setStrokeWidth(underlinePx);
    	dotpaint.setStyle(Paint.Style.STROKE);
    	// Dots use the theme text colour with 102 passed to GUtility.setAlpha, so they follow the
    	// theme.
    	dotpaint.setColor(GUtility.setAlpha(readConfigureBean.currentTheme.textColor, 102));
    	// The bitmap is mWidth wide, so this must run after the render width is set;
    	// Bitmap.createBitmap throws for a width of 0.
    	dotLine = Bitmap.createBitmap(mWidth, underlinePx, Bitmap.Config.ARGB_4444);
    	Canvas cvs = new Canvas(dotLine);
    	GUtility.drawDotline(cvs, dotpaint, 0, 0, mWidth, solidw, emptyw);
	}
	
	/**
	 * 当宽度和高度改变时，更新画布大小
	 * @param r  画布大小
	 */
	public abstract void onSizeChanged(Rect r);
	
	/**
	 * 当前行的高度
	 * @return
	 */
	public int getLineHeight(){
		return 0;
	}
	
	/**
	 * 当前页行数
	 * @return
	 */
	public int getLineOfPage(){
		return 0;
	}
	
	/**
	 * 滚动页面
	 * @param scrollStyle 滚动类型(从上往下滚动 UP｜ 从下往上滚动 DOWN)
	 * @param distance 滚动高度
	 */
	public  void scroll(int scrollStyle, float distance){
		return;
	}
	
	/**
	 * 绘制界面
	 * 注意图像分层显示，此时请不要继承使用同一改对象
	 * @param cvs
	 */
	public abstract void onDraw(View view,Canvas canvas,int currentVerticalOffsetPX);
	
	/**
	 * 请求渲染
	 * @param init         是否全锁定重绘 false 支持快速绘制
	 * @param reOpenFile   是否重新获取字符流
	 */
	public abstract void requestRender(boolean init,boolean reOpenFile);
	
	/**
	 * 当前页是第一页
	 * @return
	 */
	public abstract boolean isFirstPage();
	
	/**
	 * 当前页是最后一页
	 * @return
	 */
	public abstract boolean isLastPage();
	
	
	/**
	 * 阅读结束后保存状态
	 */
	public abstract void savestatus();
	
	/**
	 * 重新阅读相同一本书(如:参数更改)
	 * @param position
	 */
	public void reopen(String position){
		return;
	}
	
	/**
	 * 直接跳到该位置
	 * @param position
	 */
	public abstract void jumpTo(int position);
	
	/**
	 * 直接跳转到当前页
	 * 被动调用需要设定页数
	 * @param isPassive
	 */
	public abstract void jumpToCurrentPage(boolean isPassive);

	/**
	 * 解锁jump
	 */
	public abstract void finishJump();
	
	/**
	 * 资源回收
	 */
	public void destory() {
		// The isRecycled check and the null assignment let this run more than once; later calls
		// find nothing to free.
		if (dotLine != null && !dotLine.isRecycled()) {
			dotLine.recycle();
		}
		dotLine = null;
	}
	
	/**
	 * 当前位置
	 * @return
	 */
	public abstract int getPosition();
	
	/**
	 * 当前百分比
	 * @return
	 */
	public abstract int getPercent();
	
	/**
	 * 获取界面显示的宽度
	 * @return
	 */
	public int getWidth()
	{
		return mWidth;
	}

	/**
	 * 获取界面显示的高度
	 * @return
	 */
	public int getHeight()
	{
		return mHeight;
	}
	
	/***
	 * 获取文件大小尺寸
	 * @return
	 */
	public long getFilesize() {
		// Stays -1 until a subclass sets fileSize.
		return fileSize;
	}
	
	/****
	 * 获取文件名称
	 * 
	 * @return
	 */
	public String getFileName() {
		// A non-empty bookName wins; otherwise the name comes from the path, and a null path gives
		// an empty string.
		if(!(TextUtils.isEmpty(bookName))){
			return bookName;
		}
		if (fullPath == null) {
			return "";
		}
		
		return StringUtil.getFilename(fullPath, false);
	}
	
	/**
	 * 添加书签
	 * @return 是否添加书签
	 */
	public abstract boolean addBookmark();
	
	/***
	 * 获取文件全路径
	 * 
	 * @return
	 */
	public String getFullPath() {
		// Never returns null, so callers can use the result directly.
		return fullPath == null ? "" : fullPath;
	}
	
}
