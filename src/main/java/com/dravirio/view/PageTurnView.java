/*
 * Base for the page-turn effects: it keeps a snapshot of the reader's previous, current and next
 * pages and turns touch points into a horizontal offset. Each subclass's drawPage renders that
 * offset. The startPoint and currentPoint objects are stored by reference, and this class writes
 * to them in computeScroll and resetPoints. A gesture runs in this order: handleTouch on
 * ACTION_DOWN calls savePages, draw runs on each frame, and startScroll animates currentPoint
 * toward a full-page offset. computeScroll then moves it forward each frame until the Scroller
 * finishes.
 */
package com.dravirio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import com.fenrora.R;
import com.dravirio.bean.PaperContentBean;
import com.dravirio.layout.PageController;

/**
 * 一种翻页方式的显示效果
 */
public abstract class PageTurnView {
	/**
	 * Duration in ms for a full page width; shorter remaining distances get a proportionally
	 * shorter time.
	 */
	protected static final int SCROLL_DURATION = 400;
	
	protected PageController reader = null;
	
	protected Context context = null;
	public PointF startPoint = null; // 开始点
	public PointF currentPoint = null; // 当前点
	
	protected int pageWidth = 0;
	protected int pageHeight = 0;
	
	private String loadingPrompt = null;
	
	/**
	 * Set by startScroll and cleared only by resetState; isBusy also checks the scroller, so a
	 * finished animation does not count as busy.
	 */
	protected boolean animating = false;
	protected boolean dragging = false;
	
	/**
	 * Filled by savePages, so the pages drawn stay fixed until the next snapshot.
	 */
	protected PaperContentBean prevPage = null;
	protected PaperContentBean curPage = null;
	protected PaperContentBean nextPage = null;

	/** 动画控制器 */
	public Scroller scroller;

	public PageTurnView(Context context, PageController reader, PointF startPoint, PointF currentPoint) {
		this.reader = reader;
		// The starting size comes from the reader; setPageSize can replace it later.
		this.pageWidth = reader.viewWidth;
		this.pageHeight = reader.viewHeight;
		this.context = context;
		this.startPoint = startPoint;
		this.currentPoint = currentPoint;
		scroller = new Scroller(context, new LinearInterpolator());
		loadingPrompt = context.getString(R.string.read_view_prompt_initing_page);
	}

	/*
	 * 本类作为底层,提供了基本的翻页效果框架. 具体的动画算法和方法由子类实现.
	 */

	public void setPageSize(int width, int height) {
		pageWidth = width;
		pageHeight = height;
	}

	/**
	 * 绘制一个页面的内容，需要根据触摸的情况绘当前页或者相邻页面
	 */
	public void draw(Canvas canvas) {
		// In the subclasses a positive offset reveals the previous page and a negative one the
		// next page.
		float offsetX = currentPoint.x - startPoint.x;
		switch (curPage.status) {
			case PaperContentBean.STATUS_OK:
				break;
			case PaperContentBean.STATUS_INIT: // 页面初始化中
				offsetX = 0;
				break;
			// At STATUS_START a drag toward the previous page is flattened to 0, and at STATUS_END
			// a drag toward the next page is flattened to 0.
			case PaperContentBean.STATUS_START:
				if (offsetX > 0) {
					offsetX = 0;
				}
				break;
			case PaperContentBean.STATUS_END:
				if (offsetX < 0) {
					offsetX = 0;
				}
				break;
			// Any other status skips drawing entirely.
			default:
				return;
		}
		this.drawPage(canvas, offsetX);
	}

	/**
	 * 按照偏移去绘制页面,有可能绘制正在读书的页面,也可能绘制相邻页面.具体算法有子类实现
	 * 
	 * @param canvas
	 * @param offsetX
	 */
	protected abstract void drawPage(Canvas canvas, float offsetX);

	/**
	 * 显示页面的提示
	 * 
	 * @param canvas
	 * @param offsetX
	 * @param offsetY
	 */
	protected void drawPrompt(Canvas canvas, float offsetX, float offsetY) {
		reader.drawCenteredText(canvas, loadingPrompt, offsetX, offsetY);
	}

	/**
	 * 在原点绘制页面内容
	 */
	public void drawPageContent(Canvas canvas, PaperContentBean paper) {
		// Every status other than STATUS_INIT draws the bitmap, including STATUS_START and
		// STATUS_END.
		if (paper.status == PaperContentBean.STATUS_INIT) {
			reader.drawCenteredText(canvas, loadingPrompt, 0, 0);
		} else {
			canvas.drawBitmap(paper.bitmap, 0, 0, null);
		}
	}

	/**
	 * 在指定偏移量的位置绘制页面内容
	 */
	public void drawPageContentAt(Canvas canvas, PaperContentBean paper, float offsetX, float offsetY) {
		if (paper.status == PaperContentBean.STATUS_INIT) {
			reader.drawCenteredText(canvas, loadingPrompt, offsetX, offsetY);
		} else {
			canvas.drawBitmap(paper.bitmap, offsetX, offsetY, null);
		}
	}

	/**
	 * 触摸事件,子类在SUPER的基础上,继续执行自己的命令.<br/>
	 */
	public boolean handleTouch(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Snapshot taken at touch-down, so the whole gesture uses the same three pages.
				savePages();//保存当前的页
				break;
			case MotionEvent.ACTION_MOVE:
				if (!dragging) {
					dragging = true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				break;
		}
		return true;
	}

	/** 启动一个动画,动画的具体表现交给子类实现 */
	public boolean startScroll(boolean toNextPage) {
		animating = true;
		// A running animation is aborted first; the new scroll then starts from currentPoint.x.
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
		float offsetX = (currentPoint.x - startPoint.x);
		if (toNextPage) {
			// The offset ends at -pageWidth: with pageWidth 1000 and offset -400, dx is -600 and
			// the duration is 600 * 400 / 1000 = 240 ms.
			scroller.startScroll((int) currentPoint.x, 0, (int) (-pageWidth - offsetX), 0,
					(int) (Math.abs(-pageWidth - offsetX) * SCROLL_DURATION / (float) pageWidth));
		} else {
			// Going back, the offset ends at +pageWidth instead.
			scroller.startScroll((int) currentPoint.x, 0, (int) (pageWidth - offsetX), 0,
					(int) (Math.abs(pageWidth - offsetX) * SCROLL_DURATION / (float) pageWidth));
		}
		return true;
	}

	/**
	 * 控制动画,返回此View是否还正在滚动
	 */
	public boolean computeScroll() {
		if (!scroller.isFinished() && scroller.computeScrollOffset()) {
			float newX = scroller.getCurrX();
			float newY = scroller.getCurrY();
			currentPoint.x = newX;
			// startScroll uses y 0 and dy 0, so in that case this writes 0 into currentPoint.y.
			currentPoint.y = newY;
			return true;
		}
		return false;
	}

	/**
	 * 保存当前三张页面，翻页用
	 */
	public void savePages() {
		// The reader's page objects are held by reference, not copied.
		prevPage = reader.pagePrev;
		curPage = reader.pageCurrent;
		nextPage = reader.pageNext;
	}

	/** 重置状态 */
	public void resetState() {
		stopScroll();
		dragging = false;
		animating = false;
	}

	/** 终止动画 */
	public void stopScroll() {
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
	}

	public void resetPoints() {
		startPoint.x = 0;
		startPoint.y = 0;
		currentPoint.x = 0;
		currentPoint.y = 0;
	}

	public boolean isBusy() {
		// If animating is still true but the scroller has finished, the view counts as idle.
		return dragging || (animating && !scroller.isFinished());
	}
}
