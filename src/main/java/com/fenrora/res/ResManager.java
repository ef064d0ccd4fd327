/*
 * Holds the active cover, skin, font and theme as static IDs and configs, and keeps them in step
 * with an env config XML file. initResources loads that file through ResConfigParser, which writes
 * the statics as a side effect, then applies cover, skin and theme and saves the file back.
 * applyResource switches one type at runtime, marks the state dirty and saves again.
 * writeEnvConfig produces the elements ResConfigParser reads, so the two must change together. The
 * other static helpers decode bitmaps from resources, assets, files and zip entries, wrap them as
 * drawables, or pick file-type icons.
 */
package com.fenrora.res;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;

import com.fenrora.R;
import com.fenrora.api.network.FormatDetector;
import com.dravirio.log.AppLog;
import com.fenrora.core.util.AppPaths;
import com.fenrora.core.util.Md5Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.amse.ys.zip.LocalFileHeader;
import org.amse.ys.zip.ZipFile;

public class ResManager {

	/**
	 * 皮肤
	 */
	public static final int TYPE_SKIN = 1;
	/**
	 * 封面
	 */
	public static final int TYPE_COVER = 0;

	public static final int TYPE_THEME = 3;

	/**
	 * 字体
	 */
	public static final int TYPE_FONT = 2;

	/**
	 * 配置文件
	 */
	public static final int TYPE_CONFIG = 8;

	/**
	 * 附加资源文件
	 */
	static final int TYPE_EXTRA = 4;

	/**
	 * 资源类型
	 */
	public static final String RES_TYPE_KEY = "res-type";

	/**
	 * Types other than cover, skin and font, including TYPE_CONFIG and TYPE_EXTRA, map to the
	 * theme ID.
	 */
	static long getResIdByType(int type) {
		switch (type) {
		case TYPE_COVER:
			return coverId;
		case TYPE_SKIN:
			return skinId;
		case TYPE_FONT:
			return fontId;
		default:
			return themeId;
		}
	}

	public static final String ENV_CONFIG_FILE = "Env_Config.xml";

	/**
	 * The four IDs are written by applyResource and ResConfigParser and saved by writeEnvConfig; 0
	 * selects the built-in default.
	 */
	static long coverId; // 当前封面对应的资源ID

	static long skinId;

	static long fontId;

	static long themeId;

	public static Bitmap loadBitmapFromResource(Context context, int resId) {
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}

	public static Bitmap loadFileIcon(Context context, File file) {
		if (file.isDirectory()) {
			return BitmapFactory.decodeResource(context.getResources(),
					R.drawable.bookitem_folder);
		} else {
			return loadFileTypeIcon(context, file.getAbsolutePath());
		}
	}

	/**
	 * @param src
	 *            assets下文件路径或绝对路径
	 */
	public static Bitmap loadBitmapFromAssetOrPath(Context context, String src) {
		Bitmap bitmap = null;
		AppLog.logVerbose("asset-----------------getbitmap" + src);
		// A leading slash marks an absolute file path; anything else is opened from the app
		// assets, and an I/O error yields null.
		if (src.startsWith("/")) { // SDCard中文件
			bitmap = BitmapFactory.decodeFile(src);
		} else { // Assets目录中文件
			InputStream is;
			try {
				is = context.getAssets().open(src);
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	public static Drawable loadDrawableFromPath(Context context, int resId,
			boolean tile) {
		Bitmap bitmap = loadBitmapFromResource(context, resId);
		return createBitmapDrawable(context, bitmap, tile);
	}

	public static Drawable createBitmapDrawable(Context context, Bitmap bitmap,
			boolean tile) {
		BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
				bitmap);
		// Tiling repeats the bitmap on both axes; otherwise FILL gravity stretches it over the
		// bounds.
		if (tile) {
			drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
		drawable.setDither(true);
		drawable.setGravity(Gravity.FILL);
		return drawable;
	}

	public static Drawable loadDrawableFromPath(Context context, String src,
			boolean tiled) {
		Bitmap bitmap = loadBitmapFromAssetOrPath(context, src);
		return createBitmapDrawable(context, bitmap, tiled);
	}

	static InputStream openResEntry(CoverConfig cover) {
		return openZipEntry(cover.path, cover.getKey());
	}

	/**
	 * Returns null when the archive or entry cannot be opened, so callers must check.
	 */
	static InputStream openZipEntry(String reszip, String fullname) {
		AppLog.logWarn("Res", "reszip: " + reszip);
		AppLog.logWarn("Res", "entryname: " + fullname);
		InputStream is = null;
		ZipFile zipfile;
		try {
			zipfile = new ZipFile(reszip);
			is = zipfile.getInputStream(fullname);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return is;
	}

	public static String extractCoverImage(String filepath) {
		File f = new File(filepath);
		if (!f.exists())
			return null;

		CoverConfig cfg = new CoverConfig(filepath);
		if (!cfg.hasFile())
			return null;

		// Prefers the xxhdpi folder inside the archive and falls back to xhdpi.
		String dir = CoverBuilder.resolveRelative(cfg.getKey(), "xxhdpi/");
		if (TextUtils.isEmpty(dir)) {
			dir = CoverBuilder.resolveRelative(cfg.getKey(), "xhdpi/");
		}

		// Cache name is the MD5 of archive path plus entry name, so the same cover is copied out
		// once and then reused.
		String key = Md5Util.md5OfString(cfg.path + dir + "cover_1.png");
		String coverPath = AppPaths.COVER_CACHE_DIR + key;
		File cachefile = new File(coverPath);
		if (!cachefile.exists()) {
			InputStream is = openZipEntry(cfg.path, dir + "cover_1.png");
			if (is == null) {
				return null;
			}
			boolean ok = false;
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(cachefile);
				int num;
				byte[] buf = new byte[1024];
				while ((num = is.read(buf)) > 0) {
					fos.write(buf, 0, num);
				}
				fos.close();
				fos = null;
				ok = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			// A partial copy is deleted, so a later call retries instead of returning a broken
			// file.
			if (!ok) {
				cachefile.delete();
				return null;
			}
			return cachefile.getAbsolutePath();
		}
		return coverPath;
	}

	public static void initResources(Context context) {
		AppLog.logWarn("Res", "init app skin and covers etc.");
		CoverBuilder.init(context);

		// Loading the env config restores the IDs and configs through ResConfigParser; if the file
		// is absent or fails to parse, the default cover is set up instead.
		if (!loadEnvConfig(context)) {
			CoverBuilder.initDefaultCover(context);
		}
		CoverBuilder.applyCover(context);
		ThemeManager.parseSkinConfig(context);

		// themeConfig comes from the theme element of the env config; a parse failure or exception
		// resets the defaults.
		if (themeConfig != null && themeConfig.hasFile()) {
			try {
				if (!parseConfigStream(context, openResEntry(themeConfig),
						TYPE_THEME)) {
					resetDefaults(context);
				}
			} catch (Exception e) {
				resetDefaults(context);
			}
		} else {
			resetDefaults(context);
		}
		// Saves the env config so it reflects what was actually applied.
		writeEnvConfig();
	}

	/**
	 * Read-and-clear: returns true once after any applyResource call, then false until the next
	 * one.
	 */
	public static boolean consumeDirtyFlag() {
		boolean d = dirty;
		dirty = false;
		return d;
	}

	public static boolean applyResource(Context ctx, int type, ResHolder holder) {
		boolean result = true;
		long resid = holder.getId();
		dirty = true;
		// ID 0 reverts the type to its built-in default.
		if (resid == 0) {
			switch (type) {
			case TYPE_COVER:
				coverId = 0;
				CoverBuilder.initDefaultCover(ctx);
				CoverBuilder.applyCover(ctx);
				break;
			case TYPE_SKIN:
				skinId = 0;
				ThemeManager.initColors(ctx);
				break;
			case TYPE_FONT:
				fontId = 0;
				break;
			default:
				themeId = 0;
				resetDefaults(ctx);
				break;
			}
			/*
			 * Record the default resource in the env config file.
			 */
			writeEnvConfig();
		} else {
			// A missing file leaves the current IDs unchanged and returns false, though the dirty
			// flag is already set.
			String file = holder.getFilepath();
			File f = new File(file);
			if (f.exists()) {
				CoverConfig cfg = new CoverConfig(file);
				switch (type) {
				case TYPE_COVER:
					coverId = resid;
					CoverBuilder.setConfig(cfg);
					CoverBuilder.applyCover(ctx);
					break;
				case TYPE_SKIN:
					skinId = resid;
					// Skin colors are reset first, so the new skin config is parsed over the
					// defaults.
					ThemeManager.initColors(ctx);
					ThemeManager.setSkinConfig(cfg);
					ThemeManager.parseSkinConfig(ctx);
					break;
				case TYPE_FONT:
					// Font and theme only record the ID; fontConfig and themeConfig are left as
					// they are.
					fontId = resid;
					break;
				default:
					themeId = resid;
					break;
				}
				writeEnvConfig();
			} else {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Returns false when the file cannot be opened.
	 */
	private static boolean parseConfigFile(Context ctx, File file, int type) {
		boolean result = false;
		Reader r;
		try {
			r = new FileReader(file);
			final ResXmlHandler parser = createResParser(ctx, type);
			result = parser.parseStream(r);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 解析指定配置文件
	 * 
	 * @param ctx
	 *            Context
	 * @param is
	 *            配置文件输入流
	 * @param type
	 *            配置类型
	 * @return 解析是否成功
	 */
	static boolean parseConfigStream(Context ctx, InputStream is, int type) {
		Reader r = new InputStreamReader(is);
		final ResXmlHandler parser = createResParser(ctx, type);
		return parser.parseStream(r);
	}

	public static Bitmap loadFileTypeIcon(Context context, String filename) {
		int res_id = R.drawable.bookitem_txt;
		// Any format not listed, including unknown ones, keeps the plain text icon.
		switch (FormatDetector.getFormat(filename)) {
		case UMD:
			res_id = R.drawable.bookitem_umd;
			break;
		case ZIP:
		case RAR:
			res_id = R.drawable.bookitem_rar;
			break;
		case EPUB:
			res_id = R.drawable.bookitem_epub;
			break;
		case GIF:
		case JPEG:
		case JPG:
		case PNG:
			res_id = R.drawable.bookitem_image;
			break;
		case TTF:
			res_id = R.drawable.bookitem_ttf;
			break;
		}
		return BitmapFactory.decodeResource(context.getResources(), res_id);
	}

	/**
	 * Returns null for TYPE_SKIN and any unlisted type, so callers must pass one of the handled
	 * types.
	 */
	private static ResXmlHandler createResParser(Context ctx, int type) {
		ResXmlHandler parser = null;
		switch (type) {
		case TYPE_COVER:
			parser = new StyleParser(ctx);
			break;
		case TYPE_SKIN:
			break;
		case TYPE_THEME:
			parser = new BackgroundXmlHandler(ctx);
			break;
		case TYPE_FONT:
			parser = new FontParser(ctx);
			break;
		case TYPE_CONFIG:
			parser = new ResConfigParser(ctx);
			break;
		}
		return parser;
	}

	/**
	 * Skins and any unlisted type share the skins directory.
	 */
	static String getResDirectory(int type) {
		String prefix;
		switch (type) {
		case TYPE_COVER:
			prefix = AppPaths.FRONT_COVERS_DIR;
			break;
		case TYPE_FONT:
			prefix = AppPaths.FONTS_DIR;
			break;
		case TYPE_THEME:
			prefix = AppPaths.THEMES_DIR;
			break;
		default:
			prefix = AppPaths.SKINS_DIR;
			break;
		}
		return prefix;
	}

	/**
	 * Returns the first entry ending in .xml in archive order, or null if there is none.
	 */
	static String findXmlEntryName(String filepath) {
		ZipFile zipfile = new ZipFile(filepath);
		for (LocalFileHeader header : zipfile.getArchiveEntries()) {
			String name = header.getEntryName();
			if (name.endsWith(".xml"))
				return name;
		}
		return null;
	}

	static CoverConfig fontConfig;

	/**
	 * 主题配置对象
	 */
	static CoverConfig themeConfig;

	/**
	 * 更新配置文件
	 */
	private static void writeEnvConfig() {
		// create config and insert new attributes
		File env = new File(AppPaths.XMLS_DIR + ENV_CONFIG_FILE);
		// The old file is removed first and the full state is written afresh each time.
		if (env.exists()) {
			env.delete();
		}
		StringBuffer b = new StringBuffer();
		b.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		b.append("<res version=\"");
		final String version = "";
		b.append(version);
		b.append("\">\n");

		// The layout matches what ResConfigParser reads back: res_id and front_cover always, and
		// skin, theme and font only when set.
		b.append("<res_id ");
		b.append("cover_id=\"");
		b.append(coverId);
		b.append("\" skin_id=\"");
		b.append(skinId);
		b.append("\" font_id=\"");
		b.append(fontId);
		b.append("\" theme_id=\"");
		b.append(themeId);
		b.append("\"/>\n");

		// Path and key are read from the cover config, so CoverBuilder must already hold one.
		final CoverConfig coverConfig = CoverBuilder.getConfig();
		b.append("<front_cover ");
		b.append("zip_path=\"");
		// htmlEncode turns quotes, ampersands and angle brackets into entities, so a path cannot
		// break out of the attribute.
		b.append(escapeXml(coverConfig.path));
		b.append("\" config=\"");
		b.append(escapeXml(coverConfig.getKey()));
		b.append("\"/>\n");

		final CoverConfig skinConfig = ThemeManager.getSkinConfig();
		if (skinConfig != null) {
			b.append("<skin ");
			b.append("zip_path=\"");
			b.append(escapeXml(skinConfig.path));
			b.append("\" config=\"");
			b.append(escapeXml(skinConfig.getKey()));
			b.append("\"/>\n");
		}

		if (themeConfig != null) {
			b.append("<theme ");
			b.append("zip_path=\"");
			b.append(escapeXml(themeConfig.path));
			b.append("\" config=\"");
			b.append(escapeXml(themeConfig.getKey()));
			b.append("\"/>\n");
		}

		if (fontConfig != null) {
			b.append("<font ");
			b.append("zip_path=\"");
			b.append(escapeXml(fontConfig.path));
			b.append("\" config=\"");
			b.append(escapeXml(fontConfig.getKey()));
			b.append("\"/>\n");
		}
		b.append("</res>");
		// write to file
		try {
			FileOutputStream stream = new FileOutputStream(env);
			stream.write(b.toString().getBytes());
			stream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reloads the env config only when no skin config is set yet, then always parses the skin config.
	 */
	static void ensureSkin(Context ctx) {
		// A null skin config means the env config has not been read yet; loading it sets one
		// through the skin element.
		if (ThemeManager.getSkinConfig() == null) {
			loadEnvConfig(ctx);
		}
		ThemeManager.parseSkinConfig(ctx);
	}

	static void resetDefaults(Context ctx) {
	}

	private static String escapeXml(String s) {
		return s == null ? null : TextUtils.htmlEncode(s);
	}

	public static Drawable getDefaultDrawable(Context ctx) {
		return null;
	}

	/**
	 * Returns false when the file does not exist or parsing fails; on success the static state has
	 * been filled from the file.
	 */
	private static boolean loadEnvConfig(Context ctx) {
		boolean result = false;
		File f = new File(AppPaths.XMLS_DIR + ENV_CONFIG_FILE);
		if (f.exists()) {
			result = parseConfigFile(ctx, f, TYPE_CONFIG);
		}
		return result;
	}

	public static Bitmap getFileIcon(Context ctx, String filepath) {
		return loadFileTypeIcon(ctx, filepath);
	}

	public static Drawable createColorDrawable(int color) {
		return new ColorDrawable(color);
	}

	/**
	 * Set by applyResource and cleared by consumeDirtyFlag.
	 */
	private static boolean dirty = false;

	/**
	 * Loads the env config only when no cover config is set yet. The cover is applied only when
	 * no styles are loaded yet.
	 */
	public static void refreshTheme(Context ctx) {
		CoverBuilder.init(ctx);
		CoverBuilder.refreshCoverDir();
		// hasNoStyles gates the whole reload, so a builder that already has styles is left
		// untouched.
		if (CoverBuilder.hasNoStyles()) {
			if (CoverBuilder.getConfig() == null) {
				loadEnvConfig(ctx);
			}
			CoverBuilder.applyCover(ctx);
		}
	}
}
