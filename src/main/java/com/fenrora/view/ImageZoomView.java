/*
 * Full-screen pager over a list of content URIs that keeps decoded bitmaps for the current
 * position and its two neighbours. Horizontal swipes move offsetX through scrollBy; on release
 * settleAnimation either slides back to 0 or slides to a neighbour, and onAnimationEnd then
 * rotates the three bitmaps, moves index and loads the missing neighbour. Pinch gestures passed to
 * handleTouch build a zoom matrix that draw uses instead of the fitted rectangle, with the
 * accumulated zoom level held between 1 and 5. Decoded bitmaps are cached per URI string through
 * soft references.
 */
package com.fenrora.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.fenrora.core.ImageScanActivity;
import com.tormedex.util.AssetUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class ImageZoomView extends View {

	/** 是否放大过 */
	private boolean zoomed = false;
	/** 缩放比例 */
	private float scale = 1f;

	/** 拖到X偏移量 */
	public int offsetX = 0;

	/** 记录手指按下的X坐标 */
	private float lastX = 0;
	/** 记录手指抬起时的X坐标 */
	private float moveX = 0;

	// 记录缩放的矩阵
	private Matrix matrix = new Matrix();
	// 记录按下图片时图片的矩阵
	private Matrix savedMatrix = new Matrix();
	// 未缩放时的矩阵
	private Matrix baseMatrix = new Matrix();

	/** 模式：0:none;1:drag;2:zoom; */
	private int touchMode = 0;
	/** 存储开始触摸坐标 */
	private PointF downPoint;
	/** 两个手指初始距离 */
	private float startDistance;
	/** 两个手指中点 */
	private PointF midPoint;
	/** 模式:拖动 */
	private static final int MODE_DRAG = 1;
	/** 模式:放大 */
	private static final int MODE_ZOOM = 2;

	/**
	 * Top-left of the current image fitted to the screen; draw recomputes it and the first pinch
	 * builds the matrix from it.
	 */
	private int centerX = 0;
	private int centerY = 0;

	private ArrayList<Uri> uris;
	/**
	 * Position of currentBitmap within uris.
	 */
	public int index = 0;

	// 首次缩放的标记
	private boolean needInit = true;
	/**
	 * Screen size over bitmap size, last written by draw; the smaller one is the fit scale.
	 */
	private float scaleW = 1.0f;
	private float scaleH = 1.0f;

	// 缩放等级
	private float zoomLevel = 1;

	/**
	 * Keyed by the URI's string form; an entry whose bitmap has been reclaimed is decoded again by
	 * loadImage.
	 */
	private HashMap<String, SoftReference<Bitmap>> cache;

	/**
	 * Levels for loadSampledBitmap, mapped there to sample sizes 1, 3, 4 and 6.
	 */
	private final int sampleLevel0 = 0;
	private final int sampleLevel1 = 1;
	private final int sampleLevel2 = 2;
	private final int sampleLevel3 = 3;

	/**
	 * Finger travel summed over zoomed drags, positive when the finger moved left; settleAnimation
	 * compares it to decide a page turn.
	 */
	private float dragOffset = 0;

	/**
	 * Starts at position 0, so only the current and next bitmaps are loaded and prevBitmap stays
	 * null.
	 */
	public ImageZoomView(Context context, ArrayList<Uri> uris) {
		super(context);
		cache = new HashMap<String, SoftReference<Bitmap>>();
		this.uris = uris;
		currentBitmap = loadImage(0);

		nextBitmap = loadImage(1);
	}

	private Bitmap prevBitmap;
	private Bitmap currentBitmap;
	private Bitmap nextBitmap;

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Quarter-size decode used by loadImage to probe the image's dimensions; returns null when the
	 * URI cannot be opened or decoded.
	 */
	public Bitmap loadBitmap(Uri path) {
		Bitmap bm = null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inSampleSize = 4;
		InputStream in = null;
		try {
			in = getContext().getContentResolver().openInputStream(path);
			bm = BitmapFactory.decodeStream(in, null, o);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			AssetUtils.closeQuietly(in);
		}
		return bm;
	}

	/**
	 * A level outside 0 to 3 keeps the default options and decodes at full size.
	 */
	public Bitmap loadSampledBitmap(Uri path, int sampleSize) {
		Bitmap bm = null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		switch (sampleSize) {
		case sampleLevel0:
			o.inSampleSize = 1;
			break;
		case sampleLevel1:
			o.inSampleSize = 3;
			break;
		case sampleLevel2:
			o.inSampleSize = 4;
			break;
		case sampleLevel3:
			o.inSampleSize = 6;
			break;
		default:
			break;
		}
		InputStream in = null;
		try {
			in = getContext().getContentResolver().openInputStream(path);
			bm = BitmapFactory.decodeStream(in, null, o);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			AssetUtils.closeQuietly(in);
		}

		return bm;
	}

	/**
	 * Both branches add offset to offsetX. Ignored during a pinch, though a redraw is still
	 * requested.
	 */
	public void scrollBy(int offset) {
		if (touchMode != MODE_ZOOM) {
			if (offset > 0) {
				offsetX -= -offset;
			} else {
				offsetX += offset;
			}
		}

		invalidate();
	}

	/** 处理多点触摸 */
	public boolean handleTouch(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		// 第一个点被按下
		case MotionEvent.ACTION_DOWN:
			// A single finger starts a drag measured from downPoint against the matrix saved here.
			touchMode = MODE_DRAG;
			downPoint = new PointF(event.getX(), event.getY());
			savedMatrix.set(matrix);
			lastX = event.getX();
			break;
		// 非主点按下
		case MotionEvent.ACTION_POINTER_DOWN:
			touchMode = MODE_ZOOM;
			// Keeps the coming ACTION_UP from counting this gesture as drag travel; ACTION_UP
			// turns it back on.
			dragEnabled = false;
			// 计算两个手指间的距离
			startDistance = getFingerSpacing(event);
			// 如果两个手指之间的距离大于10像素，则视为双指缩放操作
			midPoint = getMidPoint(event);
			if (startDistance > 10f) {
				zoomed = true;
				// On the first zoom the matrix is made to match the fitted rectangle draw uses:
				// the bitmap moves to centerX, centerY and is scaled by the smaller fit factor
				// about that corner, so zooming starts without a jump.
				if (needInit) {
					matrix.set(baseMatrix);
					matrix.postTranslate(centerX, centerY);
					if (scaleW <= scaleH) {
						matrix.postScale(scaleW, scaleW, centerX, centerY);
					} else if (scaleH < scaleW) {
						matrix.postScale(scaleH, scaleH, centerX, centerY);
					}
					needInit = false;
				}
				savedMatrix.set(matrix);
			}
			break;
		// 有手指离开屏幕,但屏幕还有触点(手指)
		case MotionEvent.ACTION_POINTER_UP:
			touchMode = 0;
			// Folds the finished pinch into zoomLevel: growth adds scale - 1, capped at 5, and
			// shrinking multiplies by scale. E.g. level 1 pinched to 1.8 gives 1.8, then a pinch
			// of 0.5 gives 0.9, which resets everything to unzoomed.
			if (scale > 1) {
				zoomLevel += (scale - 1);
				if (zoomLevel >= 5) {
					zoomLevel = 5;
				}
			} else if (scale < 1) {
				zoomLevel = zoomLevel - zoomLevel * (1 - scale);
			}
			if (zoomLevel <= 1) {
				// 还原缩放
				zoomed = false;
				matrix.set(baseMatrix);
				needInit = true;
				zoomLevel = 1;
				scale = 1;
			}
			if (zoomLevel != 1) {
				zoomed = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			touchMode = 0;
			// 还原缩放
			if (zoomLevel <= 1) {
				zoomed = false;
				matrix.set(baseMatrix);
				needInit = true;
				dragOffset = 0;
			}
			if (zoomLevel != 1) {
				// dragOffset gains lastX minus the lift point, so a leftward move adds a positive
				// amount.
				if (dragEnabled) {
					moveX = event.getX();
					dragOffset += lastX - moveX;
				}
				
				zoomed = true;
			}
			// Always starts a slide: back to 0, or on to a neighbour when the offsets passed the
			// thresholds.
			settleAnimation(0);
			dragEnabled = true;
			break;
		// 手指在屏幕上移动，该事件会被不断触发
		case MotionEvent.ACTION_MOVE:
			// 拖拽图片
			if (touchMode == MODE_DRAG) {
				// Translating from the saved matrix keeps the move relative to the press point; it
				// shows only while zoomed, since unzoomed drawing ignores the matrix.
				float dx = event.getX() - downPoint.x; // 得到 x轴的移动距离
				float dy = event.getY() - downPoint.y; // 得到 y轴的移动距离

				// 在没有移动之前的位置上进行移动
				matrix.set(savedMatrix);
				matrix.postTranslate(dx, dy);

			}
			// 放大缩小图片
			else if (touchMode == MODE_ZOOM) {
				lastX = 0;

				float endDistance = getFingerSpacing(event); // 结束距离
				scale = endDistance / startDistance; // 得到缩放倍数
				// The gesture factor is held to 5 - zoomLevel, e.g. at level 2 a pinch can scale
				// by at most 3.
				if (scale < 5 - zoomLevel) {

					matrix.set(savedMatrix);
					matrix.postScale(scale, scale, midPoint.x, midPoint.y);

				}
				if (scale >= 5 - zoomLevel) {
					scale = 5 - zoomLevel;

					matrix.set(savedMatrix);
					matrix.postScale(scale, scale, midPoint.x, midPoint.y);

				}
			}
			break;

		}
		return super.onTouchEvent(event);
	}

	/** 计算两个手指间的距离 */
	protected float getFingerSpacing(MotionEvent event) {
		// Needs two pointers; uses pointer indices 0 and 1.
		float x = event.getX(1) - event.getX(0);
		float y = event.getY(1) - event.getY(0);
		return (float) Math.sqrt(x * x + y * y);
	}

	public Bitmap loadImage(int position) {
		Bitmap bm = null;
		// Positions past the end give null, so no neighbour is drawn or turned to.
		if (position > uris.size() - 1) {
			bm = null;
		} else {
			Uri uri = uris.get(position);
			
			//if there is a SoftReference of the uri, then load from it.
			if(cache.containsKey(uri + "")){
				bm = cache.get(uri + "").get();
				if(bm != null){
					System.out.println("drawable---  " + bm);
					return bm;
				}
			}
			
			Bitmap test = loadBitmap(uri);
			if (test != null) {
				int width = test.getWidth();
				int height = test.getHeight();
				
				// Chooses a sample level from the quarter-size probe. E.g. a 1000x1500 image
				// probes as 250x375; both exceed 160x240 and the width is at most 320, so sample
				// level 1 is used. A probe at most 160 wide or 240 tall is decoded at full size.
				if (width > 160 && height > 240) {
					if ((width > 160 && width <= 320) || (height > 240 && height <= 480)) {
						bm = loadSampledBitmap(uri, sampleLevel1);
						cache.put(uri + "", new SoftReference<Bitmap>(bm));
					} else if ((width > 320 && width <= 480) || (height > 480 && height <= 720)) {
						bm = loadSampledBitmap(uri, sampleLevel2);
						cache.put(uri + "", new SoftReference<Bitmap>(bm));
					} else {
						bm = loadSampledBitmap(uri, sampleLevel3);
						cache.put(uri + "", new SoftReference<Bitmap>(bm));
					}
				} else {
					bm = loadSampledBitmap(uri, sampleLevel0);
					cache.put(uri + "", new SoftReference<Bitmap>(bm));
				}
				// Reset only after a fresh decode, not on a cache hit.
				offsetX = 0;
			} else {
				bm = null;
			}
		}
		return bm;
	}

	/** 计算两个手指间的中点 */
	protected PointF getMidPoint(MotionEvent event) {
		float x = (event.getX(1) + event.getX(0)) / 2;
		float y = (event.getY(1) + event.getY(0)) / 2;
		return new PointF(x, y);
	}

	/**
	 * Set by settleAnimation, read by SlideAnimation and onAnimationEnd.
	 */
	boolean animating = false;
	boolean turnToPrev = false;
	boolean turnToNext = false;

	public void settleAnimation(int model) {

		final int ActivityWidth = ImageScanActivity.screenWidth;

		// Unzoomed, a turn needs offsetX past half the screen width: positive goes to the previous
		// image, negative to the next. Zoomed, dragOffset is compared with limits from the pinch
		// midpoint and zoomLevel; e.g. screen 480, midpoint x 240 and level 2 give -480 for
		// previous and 480 for next.
		if ((!zoomed && offsetX > ActivityWidth / 2)
				|| (zoomed && dragOffset < 0 && dragOffset < -(midPoint.x * zoomLevel - (midPoint.x - ActivityWidth / 2)))) {
			// Without a neighbour nothing turns and the slide returns offsetX to 0; turning from
			// zoom resets the zoom state first.
			if (prevBitmap != null) {
				animating = true;
				turnToPrev = true;
				if (zoomed) {
					matrix.set(baseMatrix);
					scale = 1;
					zoomLevel = 1;
					zoomed = false;
					needInit = true;
					dragOffset = 0;
				}
			}
		} else if ((!zoomed && offsetX < -ActivityWidth / 2)
				|| (zoomed && dragOffset > 0 && dragOffset > midPoint.x - ActivityWidth / 2 + (ActivityWidth - midPoint.x)
						* zoomLevel)) {
			if (nextBitmap != null) {
				animating = true;
				turnToNext = true;
				if (zoomed) {
					matrix.set(baseMatrix);
					scale = 1;
					zoomLevel = 1;
					zoomed = false;
					needInit = true;
					dragOffset = 0;
				}
			}
		}

		SlideAnimation animation = new SlideAnimation();
		startAnimation(animation);

		invalidate();
	}

	class SlideAnimation extends Animation {
		private int offset;

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			if (animating) {
				// A turn carries offsetX on to a full screen width in the direction of its sign,
				// zero going left; e.g. -300 on a 480 screen ends at -480. Otherwise offsetX
				// shrinks linearly to 0.
				if (offset > 0) {
					offsetX = (int) (offset + (ImageScanActivity.screenWidth - offset) * interpolatedTime);
				} else {
					offsetX = (int) (offset + (-ImageScanActivity.screenWidth - offset) * interpolatedTime);
				}
			} else {
				offsetX = (int) (offset * (1 - interpolatedTime));
			}

			invalidate();
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			// Captured here because offsetX changes on every frame.
			offset = offsetX;
			super.initialize(width, height, parentWidth, parentHeight);
			setDuration(300);
			setFillAfter(true);
			setInterpolator(new LinearInterpolator());
		}

	}

	/**
	 * Each bitmap is scaled by its smaller fit factor and centred; e.g. 240x600 on a 480x800
	 * screen is scaled by 800/600 to 320x800 at x 80. The current image is fitted last, so scaleW,
	 * scaleH, centerX and centerY keep its values for the zoom setup.
	 */
	@Override
	public void draw(Canvas canvas) {

		Paint p = new Paint();

		canvas.drawColor(Color.BLACK);
			// 未缩放时绘制相邻图片
			if (!zoomed) {
				if (offsetX < 0) {
					if (nextBitmap != null) {
						int w = nextBitmap.getWidth();
						int h = nextBitmap.getHeight();
						scaleW = ImageScanActivity.screenWidth / (float) w;
						scaleH = ImageScanActivity.screenHeight / (float) h;
						if (scaleW <= scaleH) {
							w = (int) (scaleW * nextBitmap.getWidth());
							h = (int) (scaleW * nextBitmap.getHeight());
						} else if (scaleH < scaleW) {
							w = (int) (scaleH * nextBitmap.getWidth());
							h = (int) (scaleH * nextBitmap.getHeight());
						}
						centerX = (ImageScanActivity.screenWidth / 2) - (w / 2);
						centerY = (ImageScanActivity.screenHeight / 2) - (h / 2);

						Rect dstRect = new Rect(ImageScanActivity.screenWidth + 15 + offsetX + centerX, centerY, w + ImageScanActivity.screenWidth
								+ 15 + offsetX + centerX, h + centerY);
						canvas.drawBitmap(nextBitmap, null, dstRect, p);
					}

				} else if (offsetX > 0) {
					if (prevBitmap != null) {
						int w = prevBitmap.getWidth();
						int h = prevBitmap.getHeight();
						scaleW = ImageScanActivity.screenWidth / (float) w;
						scaleH = ImageScanActivity.screenHeight / (float) h;
						if (scaleW <= scaleH) {
							w = (int) (scaleW * prevBitmap.getWidth());
							h = (int) (scaleW * prevBitmap.getHeight());
						} else if (scaleH < scaleW) {
							w = (int) (scaleH * prevBitmap.getWidth());
							h = (int) (scaleH * prevBitmap.getHeight());
						}
						centerX = (ImageScanActivity.screenWidth / 2) - (w / 2);
						centerY = (ImageScanActivity.screenHeight / 2) - (h / 2);
						Rect dstRect = new Rect(-ImageScanActivity.screenWidth - 15 + offsetX + centerX, centerY, offsetX
								- 15 - centerX, h + centerY);

						canvas.drawBitmap(prevBitmap, null, dstRect, p);
					}
				}
			}

		if (currentBitmap != null) {
			int w = currentBitmap.getWidth();
			int h = currentBitmap.getHeight();
			scaleW = ImageScanActivity.screenWidth / (float) w;
			scaleH = ImageScanActivity.screenHeight / (float) h;
			if (scaleW <= scaleH) {
				w = (int) (scaleW * currentBitmap.getWidth());
				h = (int) (scaleW * currentBitmap.getHeight());
			} else if (scaleH < scaleW) {
				w = (int) (scaleH * currentBitmap.getWidth());
				h = (int) (scaleH * currentBitmap.getHeight());
			}
			centerX = (ImageScanActivity.screenWidth / 2) - (w / 2);
			centerY = (ImageScanActivity.screenHeight / 2) - (h / 2);

			Rect dstRect = new Rect(offsetX + centerX, centerY, w + offsetX + centerX, h + centerY);
			if (!zoomed) {
				canvas.drawBitmap(currentBitmap, null, dstRect, p);
			} else {
				// Zoomed, the matrix replaces the fitted rectangle.
				canvas.drawBitmap(currentBitmap, matrix, p);

			}
		}
	}

	/**
	 * Rotates the bitmaps by one, drops the one leaving the window and moves index. At most one
	 * missing neighbour is loaded per call, the previous one checked first; after a turn to next
	 * it is the next one that is missing.
	 */
	@Override
	protected void onAnimationEnd() {
		if (turnToPrev) {
			nextBitmap = currentBitmap;
			currentBitmap = prevBitmap;
			prevBitmap = null;
			index--;
		} else if (turnToNext) {
			prevBitmap = currentBitmap;
			currentBitmap = nextBitmap;
			nextBitmap = null;
			index++;
		}

		turnToPrev = false;
		turnToNext = false;

		offsetX = 0;

		if (prevBitmap == null && offsetX == 0) {
			if (index > 0) {
				prevBitmap = loadImage(index - 1);
			}
		} else if (nextBitmap == null && offsetX == 0) {
			if (index < uris.size() - 1) {
				nextBitmap = loadImage(index + 1);
			}
		}

		ImageZoomView.this.clearAnimation();
		animating = false;
	}
	
	/**
	 * False from a second finger's press until ACTION_UP, so a pinch release is not counted as
	 * drag travel.
	 */
	private boolean dragEnabled = true;

}
