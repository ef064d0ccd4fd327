package com.fenrora.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.fenrora.R;
import com.fenrora.data.AppPreferences;
import com.fenrora.reader.BaseReader;
import com.fenrora.reader.TextPageView;
import com.fenrora.reader.TextSelectionHelper;
import com.fenrora.reader.bean.ReadConfigureBean;
import com.fenrora.res.ResManager;

/**
 * 阅读视图：把阅读器（BaseReader）的当前页画到屏幕上，处理点击翻页、呼出菜单、长按选择和自动阅读。
 */
public class ReaderView extends View {

	/** 阅读界面的回调 */
	public interface ReaderCallback {
		/** 点击屏幕中部，切换菜单 */
		void onToggleMenu();

		/** 有按键或触摸交互；返回菜单或目录是否打开 */
		boolean onKeyAction();

		/** 自动阅读开始时显示速度面板 */
		boolean onShowAutoReadPanel(int speed);

		/** 翻页之后 */
		void onPageChanged(int page);

		/** 长按选中文字之后 */
		boolean onLongPressSelect();
	}

	/** 自动阅读的速度面板打开时暂停滚动 */
	public static boolean autoReading = false;
	/** 调整速度后暂停滚动的节拍数 */
	public static int autoReadDelay = 0;

	/** 自动阅读每一节拍的毫秒数 */
	private static final int AUTO_TICK_MS = 50;

	/** 翻页动画类型（配置的 animateMode） */
	public int animateType = 1;
	/** 页面模式，朗读时为 3（不做翻页动画） */
	public int pageMode = 0;
	/** 视图模式，与 animateType 相同，滚动模式为 3 */
	public int viewMode = 1;
	public int viewWidth = 0;
	public int viewHeight = 0;
	/** 自动阅读的速度，每节拍滚动的 dp 数 */
	public float autoReadSpeed = 1.0F;
	/** 自动阅读每节拍滚动的像素数 */
	public float autoScrollStep = 0;

	private BaseReader reader;
	private ReaderCallback callback;
	private int savedAnimateType = 1;
	private boolean markActive = false;
	private boolean autoScrolling = false;
	private float autoOffset = 0;
	private boolean longPressed = false;
	private float downX, downY;
	private int bgColor = Color.WHITE;
	private Drawable bgDrawable = null;
	private final Paint linePaint = new Paint();
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable longPressTask = new Runnable() {
		@Override
		public void run() {
			if (reader instanceof TextPageView && !autoScrolling) {
				longPressed = true;
				enableMarking(true, false);
				reader.selection.setHandlesAt(downX, downY);
				invalidate();
				if (callback != null) {
					callback.onLongPressSelect();
				}
			}
		}
	};

	private final Runnable autoTask = new Runnable() {
		@Override
		public void run() {
			if (!autoScrolling) {
				return;
			}
			if (autoReadDelay > 0) {
				autoReadDelay--;
			} else if (!autoReading && reader != null) {
				autoOffset += autoScrollStep;
				if (autoOffset >= Math.max(1, reader.getHeight())) {
					autoOffset = 0;
					if (reader.isLastPage()) {
						restoreAnimation();
						return;
					}
					turnPage(reader, 1);
					gotoPage(1);
				}
				invalidate();
			}
			handler.postDelayed(this, AUTO_TICK_MS);
		}
	};

	public ReaderView(Context context) {
		this(context, null);
	}

	public ReaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);
		autoReadSpeed = AppPreferences.getAutoReadSpeed(context);
		autoScrollStep = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, autoReadSpeed,
				getResources().getDisplayMetrics());
	}

	/** 设置翻页动画 */
	public void setAnimation(int type) {
		animateType = type;
		savedAnimateType = type;
		viewMode = type;
	}

	/** 结束自动阅读并恢复原来的翻页方式 */
	public void restoreAnimation() {
		autoScrolling = false;
		autoReading = false;
		autoOffset = 0;
		handler.removeCallbacks(autoTask);
		animateType = savedAnimateType;
		viewMode = savedAnimateType;
		invalidate();
	}

	/** 设置阅读器；已有的阅读器不再重新布局（它的 setBounds 会回调这里） */
	public void setReader(BaseReader reader) {
		if (this.reader != reader) {
			this.reader = reader;
			layoutReader();
		}
		invalidate();
	}

	/** 关联阅读器和回调 */
	public void attach(BaseReader reader, ReaderCallback callback) {
		this.callback = callback;
		setReader(reader);
		initDrawables();
		if (reader instanceof TextPageView && reader.getTextLength() < 1) {
			Toast.makeText(getContext(), getOpenMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	private String getOpenMessage() {
		TextPageView page = (TextPageView) reader;
		return getContext().getString(page.loader.source != null && page.loader.textLength < 1
				? R.string.reader_empty_file : R.string.reader_open_file_error);
	}

	/** 按当前视图大小给阅读器定位内容区域 */
	private void layoutReader() {
		if (reader == null || viewWidth <= 0 || viewHeight <= 0) {
			return;
		}
		ReadConfigureBean config = reader.config;
		float density = getResources().getDisplayMetrics().density;
		Rect rect = new Rect((int) (config.leftPadding * density), (int) (config.topPadding * density),
				viewWidth - (int) (config.rightPadding * density), viewHeight - (int) (config.bottomPadding * density));
		if (rect.width() > 0 && rect.height() > 0) {
			reader.setBounds(rect);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		if (oldw > 0 && reader != null) {
			reader.setLandscape(false);
		}
		layoutReader();
	}

	/** 按当前主题重新准备背景，并重画 */
	public void initDrawables() {
		if (reader != null && reader.config != null && reader.config.currentTheme != null) {
			reader.initPaint();
			setBackground(reader.config.currentTheme.bgUsedImage, reader.config.currentTheme.bgImageName,
					reader.config.currentTheme.bgImageTiled, reader.config.currentTheme.bgColor);
		}
		invalidate();
	}

	/** 设置背景：背景图片或单一颜色 */
	public void setBackground(boolean useImage, String imageName, boolean tiled, int color) {
		bgColor = color;
		bgDrawable = null;
		if (useImage && !TextUtils.isEmpty(imageName)) {
			bgDrawable = ResManager.loadDrawableFromPath(getContext(), imageName, tiled);
			if (bgDrawable instanceof BitmapDrawable && ((BitmapDrawable) bgDrawable).getBitmap() == null) {
				bgDrawable = null;
			}
		}
		invalidate();
	}

	/** 滑动翻页的位置随视图大小计算 */
	public void calcSlidePoints() {
		invalidate();
	}

	/** 仿真翻页的位置随视图大小计算 */
	public void calcCurlPoints() {
		invalidate();
	}

	/** 准备翻页：step 为 1 向后，-1 向前 */
	public void turnPage(BaseReader reader, int step) {
		this.reader = reader;
		cancelMarking();
	}

	/** 翻到相邻的页 */
	public void gotoPage(int step) {
		if (reader == null) {
			return;
		}
		reader.turnPage(step);
		reader.prefetch();
		invalidate();
		if (callback != null) {
			callback.onPageChanged(reader.getProgress());
		}
	}

	/** 重新载入页面内容 */
	public void reloadPages() {
		layoutReader();
		invalidate();
	}

	public void repaint() {
		invalidate();
	}

	public void refresh() {
		postInvalidate();
	}

	/** 跳过若干行（朗读时跟随当前句子） */
	public void jumpToLine(int line) {
		scrollToLine(line);
	}

	public void scrollToLine(int line) {
		if (reader instanceof TextPageView) {
			((TextPageView) reader).scrollLines(line);
			reader.prefetch();
		}
		invalidate();
	}

	public void startScrollAnimation(int lines) {
		scrollToLine(lines);
	}

	/** 是否处于选择文字的状态 */
	public boolean isMarkActive() {
		return markActive;
	}

	/** 打开或关闭选择文字的状态；translate 时选择用于翻译 */
	public void enableMarking(boolean marked, boolean translate) {
		markActive = marked;
		if (marked) {
			if (reader instanceof TextPageView && reader.selection == null) {
				reader.selection = new TextSelectionHelper(getContext(), reader);
			}
		} else if (reader != null && reader.selection != null) {
			reader.selection.reset();
			reader.selection = null;
		}
		invalidate();
	}

	private void cancelMarking() {
		if (markActive) {
			enableMarking(false, false);
		}
	}

	/** 朗读时用选择区域标出正在读的句子 */
	public void setMarkText(boolean marked) {
		if (reader instanceof TextPageView) {
			reader.selection = marked ? new TextSelectionHelper(getContext(), reader) : null;
		}
		invalidate();
	}

	/** 开始自动阅读 */
	public void startAutoScroll() {
		if (!canAutoRead() || reader == null) {
			return;
		}
		cancelMarking();
		autoScrolling = true;
		autoOffset = 0;
		animateType = 3;
		viewMode = 3;
		autoScrollStep = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, autoReadSpeed,
				getResources().getDisplayMetrics());
		handler.removeCallbacks(autoTask);
		handler.postDelayed(autoTask, AUTO_TICK_MS);
		if (callback != null) {
			callback.onShowAutoReadPanel((int) (autoReadSpeed * 10));
		}
		invalidate();
	}

	public boolean isAutoScrolling() {
		return autoScrolling;
	}

	public boolean isAutoReadSupported() {
		return canAutoRead();
	}

	public boolean isAutoReadEnabled() {
		return canAutoRead();
	}

	/** 图片书不支持自动阅读 */
	public boolean canAutoRead() {
		return reader == null || reader instanceof TextPageView;
	}

	/** 释放 */
	public void release() {
		handler.removeCallbacksAndMessages(null);
		autoScrolling = false;
		autoReading = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bgDrawable != null) {
			bgDrawable.setBounds(0, 0, getWidth(), getHeight());
			bgDrawable.draw(canvas);
		} else {
			canvas.drawColor(bgColor);
		}
		if (reader == null) {
			return;
		}
		if (reader instanceof TextPageView && reader.getTextLength() < 1) {
			Paint p = reader.textPaint.getPaint();
			canvas.drawText(getOpenMessage(), getWidth() / 10F, getHeight() / 2F, p);
			return;
		}
		if (reader.getWidth() > 0) {
			reader.drawPage(this, canvas, 0);
		}
		if (autoScrolling && autoOffset > 0) {
			// 自动阅读的进度线
			linePaint.setColor(reader.config.currentTheme.textColor);
			linePaint.setStrokeWidth(2);
			canvas.drawLine(0, autoOffset, getWidth(), autoOffset, linePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (reader == null) {
			return super.onTouchEvent(event);
		}
		if (callback != null) {
			callback.onKeyAction();
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			longPressed = false;
			if (!markActive && !autoScrolling) {
				handler.postDelayed(longPressTask, 600);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (markActive && reader.selection != null) {
				reader.onScroll(event.getX(), event.getY());
				invalidate();
			} else if (Math.abs(event.getX() - downX) > 20 || Math.abs(event.getY() - downY) > 20) {
				handler.removeCallbacks(longPressTask);
			}
			return true;
		case MotionEvent.ACTION_UP:
			handler.removeCallbacks(longPressTask);
			if (longPressed) {
				return true;
			}
			if (markActive) {
				if (reader.selection != null && !reader.selection.dragging) {
					reader.selection.setHandlesAt(event.getX(), event.getY());
				}
				if (reader.selection != null) {
					reader.selection.dragging = false;
				}
				invalidate();
				return true;
			}
			onTap(event.getX(), event.getY());
			return true;
		case MotionEvent.ACTION_CANCEL:
			handler.removeCallbacks(longPressTask);
			return true;
		default:
			return true;
		}
	}

	/** 左三分之一向前翻，右三分之一向后翻，中间呼出菜单 */
	private void onTap(float x, float y) {
		int w = getWidth();
		if (autoScrolling) {
			if (callback != null) {
				callback.onShowAutoReadPanel((int) (autoReadSpeed * 10));
			}
			return;
		}
		if (x > w / 3F && x < w * 2 / 3F) {
			if (callback != null) {
				callback.onToggleMenu();
			}
		} else if (x <= w / 3F) {
			if (reader.isFirstPage()) {
				if (!(reader instanceof TextPageView) || !((TextPageView) reader).goPrevChapter()) {
					Toast.makeText(getContext(), R.string.read_view_is_the_first_page, Toast.LENGTH_SHORT).show();
				}
			} else {
				turnPage(reader, -1);
				gotoPage(-1);
			}
		} else {
			if (reader.isLastPage()) {
				if (!(reader instanceof TextPageView) || !((TextPageView) reader).goNextChapter()) {
					Toast.makeText(getContext(), R.string.read_view_is_the_last_page, Toast.LENGTH_SHORT).show();
				}
			} else {
				turnPage(reader, 1);
				gotoPage(1);
			}
		}
	}
}
