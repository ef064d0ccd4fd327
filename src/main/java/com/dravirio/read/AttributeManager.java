/*
 * Holds the reading view's display settings: padding, text size and colour, line spacing, font
 * path, shadow and background. It loads them from a ReadConfigureBean, keeps user adjustments
 * within fixed inclusive ranges, pushes them into a PaintFactory and renders a background bitmap
 * sized to the page. lineSpace is derived from lineHeightScale and the paint's font height, so
 * getPaintFactory or resetLineSpace must run after the text settings change. The inner
 * ViewAttribute snapshots the outer fields on backup, and isAttributeChanged compares against that
 * snapshot.
 */
package com.dravirio.read;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;

import com.fenrora.reader.bean.ReadConfigureBean;
import com.fenrora.reader.bean.ThemeBean;
import com.fenrora.res.ResManager;

/**
 * 此类负责阅读界面所有view的相关数据管理<br>
 * 各个view的参数应与其它view无关，与阅读相关的参数则应是全局性的，一旦修改，所有view的显示相应都会相应变化<br>
 * 阅读界面所有view的相关显示参数均通过此类管理<br>
 * 
 */
public class AttributeManager {
	/**
	 * Inclusive bounds shared by all three padding setters; a value outside them is rejected with
	 * false and the field is left unchanged.
	 */
	private final static int LIMIT_PADDING_MIN = 5;
	private final static int LIMIT_PADDING_MAX = 60;

	private final static int LIMIT_TEXT_SIZE_MIN = 10;
	private final static int LIMIT_TEXT_SIZE_MAX = 40;

	/**
	 * Inclusive bounds for setLineSpace on the derived lineSpace value, not on lineHeightScale.
	 */
	private final static int LIMIT_LINE_SPACE_MIN = -3;
	private final static int LIMIT_LINE_SPACE_MAX = 20;

	private Context mContext = null;
	/** 用于记录和管理各个view当前正在使用的参数 */
	private ViewAttribute viewAttribute = null;

	/**
	 * Pixels per 1 sp on this display, handed to each PaintFactory created here.
	 */
	private float scale = 1.0f;

	// 以下为测量页面参数
	/** 页面上边距 */
	private int paddingTop = 35;
	private int paddingSide = 35;
	private int paddingBottom = 35;

	// 以下为和段落显示及文本位置相关参数
	/**
	 * 字体大小参数
	 */
	private int normalTextSize = 20;
	private int normalTextColor = 0;
	/**
	 * 行距，由lineHeightScale与字体高度计算得出
	 */
	private int lineSpace = 0;
	/**
	 * 行距相对于字体高度的百分比,为0即是不扩展<br>
	 */
	private int lineHeightScale = 0;
	/** 字体文件路径 */
	private String ttfPath = "";

	// 以下为阴影显示相关参数
	private float shadowRadius = 0.0f;
	private float shadowDx = 1.0f;
	private float shadowDy = 1.0f;
	private int shadowColor = 0;

	// 以下为背景信息参数
	private String bgBitmapName = null;
	public int bgColor;
	private boolean bgUsedBitmap = true;
	private boolean bgBitmapIsTiled = true;
	/** 按页面宽高生成的背景图 */
	public Bitmap bgBitmap = null;

	public AttributeManager(Context context) {
		this.mContext = context;
		this.viewAttribute = new ViewAttribute();
		// Converting 1 sp yields the sp-to-pixel factor for this display.
		this.scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, context.getResources()
				.getDisplayMetrics());
	}

	/**
	 * Copies the values without range checks, and leftPadding is used for both sides. The
	 * configured line space becomes the percentage lineHeightScale, while lineSpace itself is only
	 * recomputed by getPaintFactory or resetLineSpace. The background is only recorded;
	 * createBgDrawable renders it.
	 */
	public void initByReadConfigure(ReadConfigureBean readConfigure) {

		this.paddingSide = readConfigure.leftPadding;
		this.paddingTop = readConfigure.topPadding;
		this.paddingBottom = readConfigure.bottomPadding;

		this.normalTextSize = readConfigure.fontSize;

		this.lineHeightScale = readConfigure.lineSpace;
		this.ttfPath = readConfigure.ttfPath;

		ThemeBean theme = readConfigure.currentTheme;
		this.normalTextColor = theme.textColor;

		this.shadowRadius = theme.shadowRadius;
		this.shadowDx = theme.shadowDx;
		this.shadowDy = theme.shadowDy;
		this.shadowColor = theme.shadowColor;

		this.setBgBitmap(theme.bgUsedImage, theme.bgImageName, theme.bgImageTiled, theme.bgColor);
	}

	/**
	 * 获得PaintFactory，若输入参数为空，则会默认创建一个PaintFactory
	 * 
	 * @param paintFactory
	 *            ，若输入参数为空，则会默认创建一个PaintFactory，否则采用传入的对象
	 * @return
	 */
	public PaintFactory getPaintFactory(PaintFactory paintFactory) {
		if (paintFactory == null) {
			paintFactory = new PaintFactory(scale);
		}
		paintFactory.setNormalPaint(normalTextSize, normalTextColor, ttfPath);
		// For example, lineHeightScale 50 with descent minus ascent equal to 30 gives lineSpace
		// 15. This overwrites any value set by setLineSpace.
		lineSpace = (int) (this.lineHeightScale * (paintFactory.getNormalPaint().descent() - paintFactory
				.getNormalPaint().ascent()) / 100f);
		paintFactory.setShadow(shadowRadius, shadowDx, shadowDy, shadowColor);
		return paintFactory;
	}

	/**
	 * 重置行距，在参数发生变化后使用
	 * 
	 * @param paintFactory
	 */
	public void resetLineSpace(PaintFactory paintFactory) {
		// Uses the same formula as getPaintFactory, for a factory that already exists.
		this.lineSpace = (int) (this.lineHeightScale * (paintFactory.getNormalPaint().descent() - paintFactory
				.getNormalPaint().ascent()) / 100f);
	}

	public float getScale() {
		return scale;
	}

	public int getPaddingTop() {
		return paddingTop;
	}

	/**
	 * Goes through the range check, so for example 58 + 5 = 63 exceeds 60: the call returns false
	 * and the padding stays 58.
	 */
	public boolean addPaddingTop(int deltaPaddingTop) {
		return this.setPaddingTop(paddingTop + deltaPaddingTop);
	}

	public boolean setPaddingTop(int paddingTop) {
		if (LIMIT_PADDING_MAX >= paddingTop && LIMIT_PADDING_MIN <= paddingTop) {
			this.paddingTop = paddingTop;
			return true;
		}
		return false;
	}

	public int getPaddingSide() {
		return paddingSide;
	}

	public boolean addPaddingSide(int deltaPaddingSide) {
		return this.setPaddingSide(paddingSide + deltaPaddingSide);
	}

	public boolean setPaddingSide(int paddingSide) {
		if (LIMIT_PADDING_MAX >= paddingSide && LIMIT_PADDING_MIN <= paddingSide) {
			this.paddingSide = paddingSide;
			return true;
		}
		return false;
	}

	public int getPaddingBottom() {
		return paddingBottom;
	}

	public boolean addPaddingBottom(int deltaPaddingBottom) {
		return this.setPaddingBottom(paddingBottom + deltaPaddingBottom);
	}

	public boolean setPaddingBottom(int paddingBottom) {
		if (LIMIT_PADDING_MAX >= paddingBottom && LIMIT_PADDING_MIN <= paddingBottom) {
			this.paddingBottom = paddingBottom;
			return true;
		}
		return false;
	}

	public int getNormalTextSize() {
		return normalTextSize;
	}

	public int getNormalTextColor() {
		return normalTextColor;
	}

	public boolean addNormalTextSize(int deltaTextSize) {
		return this.setNormalTextSize(normalTextSize + deltaTextSize);
	}

	public boolean setNormalTextSize(int normalTextSize) {
		if (LIMIT_TEXT_SIZE_MAX >= normalTextSize && LIMIT_TEXT_SIZE_MIN <= normalTextSize) {
			this.normalTextSize = normalTextSize;
			return true;
		}
		return false;
	}

	public float getLineSpace() {
		return lineSpace;
	}

	/**
	 * Adjusts the derived lineSpace directly; the next getPaintFactory or resetLineSpace replaces
	 * it with the value from lineHeightScale.
	 */
	public boolean addLineSpace(int deltaLineSpace) {
		return this.setLineSpace(lineSpace + deltaLineSpace);
	}

	public boolean setLineSpace(int lineSpace) {
		if (LIMIT_LINE_SPACE_MAX >= lineSpace && LIMIT_LINE_SPACE_MIN <= lineSpace) {
			this.lineSpace = lineSpace;
			return true;
		}
		return false;
	}

	/**
	 * Only records the settings; nothing is drawn until createBgDrawable.
	 */
	public void setBgBitmap(boolean bgUsedBitmap, String bgBitmapResIdName, boolean bgBitmapIsTiled,
			int bgColor) {
		this.bgColor = bgColor;
		this.bgBitmapName = bgBitmapResIdName;
		this.bgUsedBitmap = bgUsedBitmap;
		this.bgBitmapIsTiled = bgBitmapIsTiled;
	}

	/**
	 * Recycles the previous bgBitmap, so references to the old bitmap must not be used after this
	 * call. It then creates a new ARGB_4444 bitmap of the given size.
	 */
	public void createBgDrawable(int width, int height) {
		Drawable tempDrawable = null;
		Canvas canvas;
		if (bgBitmap != null && !bgBitmap.isRecycled())
			bgBitmap.recycle();
		bgBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(bgBitmap);

		// The image is used only when bitmap use is on and a name is set; otherwise the bitmap is
		// filled with bgColor.
		if (bgUsedBitmap && !TextUtils.isEmpty(this.bgBitmapName)) {
			tempDrawable = ResManager.loadDrawableFromPath(mContext, this.bgBitmapName,
					this.bgBitmapIsTiled);
			tempDrawable.setBounds(0, 0, width, height);
			tempDrawable.draw(canvas);
		} else {
			canvas.drawColor(this.bgColor);
		}
	}

	/**
	 * 备份当前界面参数<br>
	 * 之后可利用isAttributeChanged函数判断参数是否发生变化<br>
	 */
	public void backup() {
		this.viewAttribute.backup();
	}

	/**
	 * 用于判断当前界面参数是否发生过变化
	 * 
	 * @return
	 */
	public boolean isAttributeChanged() {
		return this.viewAttribute.isAttributeChanged();
	}

	/**
	 * 此类用于备份界面参数并判断其是否发生变化
	 * 
	 */
	class ViewAttribute {
		// 以下为备份测量页面参数
		private int backupPaddingTop = 35;
		private int backupPaddingSide = 35;
		private int backupPaddingBottom = 35;

		private int backupNormalTextSize = 20;
		private int backupLineSpace = 0;
		/** 字体文件路径 */
		private String backupTtfPath = "";
		private int backupNormalTextColor = 0;

		// 以下为备份阴影显示相关参数
		private float backupShadowRadius = 0.0f;
		private float backupShadowDx = 1.0f;
		private float backupShadowDy = 1.0f;
		private int backupShadowColor = 0;

		// 以下为备份背景信息参数
		private String backupBgBitmapName = null;
		private int backupBgColor;
		private boolean backupBgUsedBitmap = true;
		private boolean backupBgBitmapIsTiled = true;

		/**
		 * Copies every compared outer field; lineHeightScale is not part of the snapshot, only the
		 * derived lineSpace.
		 */
		public void backup() {
			this.backupPaddingTop = paddingTop;
			this.backupPaddingSide = paddingSide;
			this.backupPaddingBottom = paddingBottom;

			this.backupNormalTextSize = normalTextSize;
			this.backupLineSpace = lineSpace;
			this.backupTtfPath = ttfPath;
			this.backupNormalTextColor = normalTextColor;

			this.backupShadowRadius = shadowRadius;
			this.backupShadowDx = shadowDx;
			this.backupShadowDy = shadowDy;
			this.backupShadowColor = shadowColor;

			this.backupBgColor = bgColor;
			this.backupBgBitmapName = bgBitmapName;
			this.backupBgUsedBitmap = bgUsedBitmap;
			this.backupBgBitmapIsTiled = bgBitmapIsTiled;
		}

		/**
		 * Strings are compared with TextUtils.equals, which also treats two nulls as equal; any
		 * differing field returns true.
		 */
		public boolean isAttributeChanged() {
			if (this.backupPaddingTop != paddingTop || this.backupPaddingSide != paddingSide
					|| this.backupPaddingBottom != paddingBottom
					|| this.backupNormalTextSize != normalTextSize
					|| this.backupLineSpace != lineSpace || !TextUtils.equals(this.backupTtfPath, ttfPath)
					|| this.backupNormalTextColor != normalTextColor
					|| this.backupShadowRadius != shadowRadius || this.backupShadowDx != shadowDx
					|| this.backupShadowDy != shadowDy || this.backupShadowColor != shadowColor
					|| this.backupBgColor != bgColor || !TextUtils.equals(this.backupBgBitmapName, bgBitmapName)
					|| this.backupBgUsedBitmap != bgUsedBitmap
					|| this.backupBgBitmapIsTiled != bgBitmapIsTiled)
				return true;
			else
				return false;
		}
	}
}
