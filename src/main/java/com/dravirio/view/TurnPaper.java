/*
 * Base of the page-turn effects: it tracks a drag through down and move points shared with its
 * caller, runs a linear Scroller to finish a turn, and hands a clamped horizontal offset to a
 * subclass that paints the pages. On ACTION_DOWN it snapshots the previous, current and next pages
 * from Read, so that must happen before drawing. During an animation each computePaperScroll call
 * copies the scroller position into movePoint, so the offset movePoint.x − downPoint.x moves
 * toward a full page width.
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
import com.dravirio.read.Read;

public abstract class TurnPaper {
	
	protected static final int ANIMATE_TIME_PAPER = 400;
	
	protected Read read = null;
	protected Context context = null;
	public PointF downPoint = null;
	public PointF movePoint = null;
	protected int width = 0;
	protected int height = 0;
	private String initingString = null;
	
	protected boolean manualAnimate = false;
	protected boolean manualMove = false;
	
	protected PaperContentBean preBitmap = null;
	protected PaperContentBean curBitmap = null;
	protected PaperContentBean nexBitmap = null;
	
	public void onSizeChanged(int w,int h){
		width = w;
		height = h;
	}

	public Scroller mScroller;
	
	/**
	 * Returns false once the scroller is finished or yields no new position; movePoint is only
	 * written while the animation is running.
	 */
	public boolean computePaperScroll(){
		if ( ! mScroller.isFinished()) {  
            if (mScroller.computeScrollOffset()) {
                float x = mScroller.getCurrX();  
                float y = mScroller.getCurrY();  
                movePoint.x = x;  
                movePoint.y = y;
                return true;
            }
        }
		
		return false;
	}
	
	public boolean startAnimation(boolean isNext){
		manualAnimate = true;
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		float curViewOffsetX = movePoint.x - downPoint.x;
		// 动画时长按剩余滑动距离占页宽的比例计算
		if(isNext){
			// Scrolls until the offset reaches −width, a full forward turn; for example width
			// 1080, down 800 and move 500 give offset −300, dx −780 and about 288 ms.
			mScroller.startScroll((int) movePoint.x, 0, (int) (-width - curViewOffsetX), 0,
					(int) (Math.abs(-width - curViewOffsetX) * 400.0f / width));
		}else{
			// Mirror of the forward case, ending at offset +width.
			mScroller.startScroll((int) movePoint.x, 0, (int) (width - curViewOffsetX), 0,
					(int) (Math.abs(width - curViewOffsetX) * 400.0f / width));
		}
		return true;
	}

	public TurnPaper(Context context, Read read,PointF downPoint,PointF movePoint){
		this.read = read;
		this.width = read.viewWidth;
		this.height = read.viewHeight;
		this.context = context;
		this.downPoint = downPoint;
		this.movePoint = movePoint;
		
		mScroller = new Scroller(context, new LinearInterpolator());
		
		// The loading text is read once here and reused by every drawing method.
		initingString = context.getString(R.string.read_view_prompt_initing_page);
	}
	
	public boolean onTouchEvent(MotionEvent event){
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:{
			setPaperBitmap();
		}break;
		case MotionEvent.ACTION_MOVE:
			if(manualMove == false){
				manualMove = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			{
				manualMove = false;
			}
			break;
		}
		return true;
	}
	
	public void setPaperBitmap(){
		preBitmap = read.prePaper;
		curBitmap = read.curPaper;
		nexBitmap = read.nexPaper;
	}
	
	public void exitTurnPaperMode(){
		finishAnimation();
		manualMove = false;
		manualAnimate = false;
	}

	public void finishAnimation(){
		if (!mScroller.isFinished()) {  
			mScroller.abortAnimation();  
        } 
	}
	
	/**
	 * Zeroes the shared PointF objects in place, so the caller holding them sees the change too.
	 */
	public void resetPoint(){
		this.downPoint.x = 0;
		this.downPoint.y = 0;
		this.movePoint.x = 0;
		this.movePoint.y = 0;
	}
	
	public boolean isTurnPaper(){
		// manualAnimate stays true after a scroll ends until exitTurnPaperMode, so the scroller
		// state decides the animated case.
		return manualMove || (manualAnimate && !mScroller.isFinished()) ;
	}
	
	public void drawViewShowPapers(Canvas canvas){			
		float curViewOffsetX = movePoint.x - downPoint.x;
		// Status 1 pins the page still, status 2 allows only negative (leftward) offsets and
		// status 3 only positive ones; any status outside 0 to 3 draws nothing.
		switch(curBitmap.status){
		case 0:
			break;
		case 1:
			curViewOffsetX = 0;
			break;
		case 2:
			if(curViewOffsetX > 0) curViewOffsetX = 0;
			break;
		case 3:
			if(curViewOffsetX < 0) curViewOffsetX = 0;
			break;
		default:
			return;
		}
		drawViewShowPapers(canvas,curViewOffsetX);
	}
	
	protected abstract void drawViewShowPapers(Canvas canvas,float curViewOffsetX);
	
	protected void drawInitingPaper(Canvas canvas,float left,float top){
		read.drawTextInCenter(canvas, initingString, left, top);
	}

	public void drawBitmap(Canvas canvas,PaperContentBean tempBitmap){
		// Status 1 shows the loading text instead of a bitmap; other statuses draw
		// tempBitmap.bitmap.
		if(tempBitmap.status == 1){
			read.drawTextInCenter(canvas, initingString, 0, 0);
		}else{
			canvas.drawBitmap(tempBitmap.bitmap, 0, 0, null);
		}
	}
	
	public void drawBitmap(Canvas canvas,PaperContentBean tempBitmap,float left,float top){
		if(tempBitmap.status == 1){
			read.drawTextInCenter(canvas, initingString, left, top);
		}else{
			canvas.drawBitmap(tempBitmap.bitmap, left, top, null);
		}
	}

}
