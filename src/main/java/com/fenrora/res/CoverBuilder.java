/*
 * Builds book cover bitmaps in one of two ways: it fits a saved real cover image inside a frame
 * image, or it draws the book's title and author over a style background chosen by hashing the
 * book path. Static state drives getCover. init sets the screen metrics, decode densities and
 * scale. setConfig and refreshCoverDir set the zip path and its density subdirectory. StyleParser
 * sets the styles, realCoverPath and paddings. Frame and background images come from entries of
 * the config zip, are copied once to a file in the cover cache directory and then decoded. Results
 * go into two soft-reference caches keyed by int, and both caches are cleared when styles change
 * or decoding runs out of memory.
 */
package com.fenrora.res;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import com.fenrora.adisk.bean.ADisk;
import com.fenrora.core.util.AppPaths;
import com.fenrora.core.util.FileNameUtil;
import com.fenrora.core.util.Md5Util;
import com.fenrora.data.AppPreferences;
import com.fenrora.util.Bitmaps;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.dravirio.log.AppLog;
import com.tormedex.util.AssetUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

/**
 * 封面管理工具
 */
public class CoverBuilder
{
    static final String TAG = "CoverBuilder";
    /**
     * These values pick the title layout in splitTitle: SCALE_MEDIUM gives up to three title
     * lines, any other value up to two.
     */
    public static final int SCALE_SMALL = 1;
    public static final int SCALE_MEDIUM = 2;
    public static final int SCALE_LARGE = 3;
    public static int screenWidth;
    public static int screenHeight;
    public static int screenDensityDpi;
    /**
     * Zip entry, relative to coverDir, of the frame drawn around real covers. StyleParser fills it
     * from the real_cover element, and while it is empty useRealCover is forced off.
     */
    static String realCoverPath;
    public static CoverConfig config;
    /**
     * Directory prefix inside the cover zip, made from the directory of the config key plus
     * densityDir. For example, key "theme/cover.xml" with "xhdpi/" gives "theme/xhdpi/".
     */
    private static String coverDir;
    private static String densityDir;
    /**
     * Shared by drawCover and loadRealCover. drawCover resets it before drawing, so color and
     * shadow settings from one cover do not carry into the next.
     */
    private static final Paint textPaint = new Paint();
    public static int scale = 1;
    public static float density = 1.0f;
    /**
     * Pixel insets of the real cover photo inside its frame, read as plain integers from the
     * real_cover element.
     */
    static int paddingLeft = 0, paddingTop = 0, paddingRight = 0, paddingBottom = 0;
    /**
     * Reused by every splitTitle call and cleared at its start.
     */
    private static final ArrayList<String> textLines = new ArrayList<String>(6);
    private static final ArrayList<CoverStyle> styles = new ArrayList<CoverStyle>();
    /**
     * Finished covers, keyed by the hashCode of the book path.
     */
    private static final SparseArray<SoftReference<Bitmap>> coverCache = new SparseArray<SoftReference<Bitmap>>();
    /**
     * Decoded frame and background images, keyed by style index. The real-cover frame uses the key
     * styles.size(), one past the last style index.
     */
    private static final SparseArray<SoftReference<Bitmap>> bitmapCache = new SparseArray<SoftReference<Bitmap>>();
    private static boolean useRealCover = false;
    /**
     * init fills inDensity and inTargetDensity, so decodeFile scales each image from the assumed
     * source density to the screen density.
     */
    private static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    /**
     * Appends characters from text, starting at offset, until maxCharaters display units are used
     * or the text ends, and returns the next unread offset. A character above 127 costs one unit,
     * while each second ASCII character adds one unit. An ASCII character that brings bytecount to
     * 2*(max-1) is not appended. Example with max 5 and "abcdefghij": the threshold is 8, so 'h'
     * triggers the break, the buffer gets "abcdefg" and 7 is returned. Six Chinese characters with
     * max 5 yield five characters and offset 5.
     */
    static int wrapText(char[] text, StringBuffer buffer, int offset, int maxCharaters)
    {
        int charcount = 0, bytecount = 0;

        //每两个字节等于一个字符
        while (offset < text.length && charcount < maxCharaters)
        {
            char c = text[offset];
            if (c > 127)
            {
                //双字节字符，假定它是汉字或全角标点符号
                charcount++;
            } else
            {
                bytecount++;
                charcount += (bytecount % 2 == 0) ? 1 : 0;
                if (bytecount >= ((maxCharaters - 1) << 1))
                {
                    break;
                }
            }
            buffer.append(c);
            ++offset;
        }
        return offset;
    }

    /**
     * Returns the decoded image for the entry coverDir+path of the config zip, using bitmapCache
     * under key first, then a file extracted to the cover cache directory.
     */
    private static Bitmap loadCoverFile(int key, String path)
    {
        SoftReference<Bitmap> ref = bitmapCache.get(key);
        Bitmap bitmap = null;
        if (ref != null)
        {
            bitmap = ref.get();
            if (bitmap != null && !bitmap.isRecycled())
            {
                return bitmap;//由于SoftReference由oom 即便有ref.get不为null，但是如果为recycle,那就无效
            }
        }
        //读取zip的封面文件
        String cachePath = AppPaths.COVER_CACHE_DIR
            + Md5Util.md5OfString(CoverBuilder.config.path + coverDir + path);
        File file = new File(cachePath);
        // Extraction happens only when the cache file is absent; an existing file is decoded as it
        // is.
        if (!file.exists())
        {
            InputStream is = ResManager.openZipEntry(CoverBuilder.config.path, CoverBuilder.coverDir
                + path);
            // If the entry cannot be opened, null is returned and nothing is cached.
            if (is == null)
            {
                return null;
            }

            FileOutputStream fos = null;
            try
            {
                fos = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int count;
                while ((count = is.read(buffer)) > 0)
                {
                    fos.write(buffer, 0, count);
                }
                fos.close();
                is.close();
            } catch (FileNotFoundException e)
            {
                e.printStackTrace();
            } catch (IOException e)
            {
                // Closing and deleting the partly written file lets a later call extract it again
                // instead of decoding a truncated image.
                AssetUtils.closeQuietly(fos);
                file.delete();
                e.printStackTrace();
            } finally
            {
                AssetUtils.closeQuietly(fos);
                AssetUtils.closeQuietly(is);
            }
        }
        try
        {
            // A null decode result is cached as well, but ref.get() then yields null, so the next
            // call tries again.
            bitmap = BitmapFactory.decodeFile(cachePath, decodeOptions);
            bitmapCache.put(key, new SoftReference<Bitmap>(bitmap));
        } catch (OutOfMemoryError e)
        {
            // Clearing both caches drops every soft reference this class holds before the single
            // retry. An OutOfMemoryError on the retry reaches the caller.
            coverCache.clear();
            bitmapCache.clear();
            System.gc();//出现out of memory error, 当强制gc后有可能恢复获得memory
            System.gc();
            System.gc();

            bitmap = BitmapFactory.decodeFile(cachePath, decodeOptions);
            bitmapCache.put(key, new SoftReference<Bitmap>(bitmap));
        }
        return bitmap;
    }

    /**
     * Lookup order: a cached cover for the path hash, then the real cover if that is enabled and
     * found, then a generated title cover.
     */
    public static Bitmap getCover(Context context, ReaderHistoryBean bean)
    {
        String path = bean.getFullpath();
        SoftReference<Bitmap> ref = coverCache.get(path.hashCode());
        Bitmap bitmap;
        if (ref != null)
        {
            bitmap = ref.get();
            if (bitmap != null)
            {
                return bitmap;
            }
        }
        if (useRealCover)
        {
            bitmap = loadRealCover(context, path);
            if (bitmap != null)
            {
                return bitmap;
            }
        }
        bitmap = createCover(path, bean.getBookName(), bean.getAuthor());
        return bitmap;
    }

    /**
     * 将已保存的真实封面图片绘制到封面框内
     */
    private static Bitmap loadRealCover(Context context, String path)
    {
        SoftReference<Bitmap> ref = coverCache.get(path.hashCode());
        Bitmap bitmap;
        if (ref != null)
        {
            bitmap = ref.get();
        } else
        {
            bitmap = null;
        }
        if (bitmap == null)
        {
            try
            {
                // The real cover photo is the file named by the path's hashCode under RES_DIR.
                bitmap = BitmapFactory.decodeFile(AppPaths.RES_DIR + path.hashCode());
            } catch (OutOfMemoryError e)
            {
                coverCache.clear();
                bitmapCache.clear();
                System.gc();
                System.gc();
                System.gc();

                bitmap = BitmapFactory.decodeFile(AppPaths.RES_DIR + path.hashCode());
            }
        }
        Bitmap cover;
        if (bitmap != null && !bitmap.isRecycled())
        {
            // Loading the frame under key styles.size() keeps it from colliding with any style
            // background in bitmapCache.
            Bitmap frame = loadCoverFile(styles.size(), realCoverPath);
            if (frame == null)
            {
                cover = null;
            } else
            {
                int width = frame.getWidth();
                int height = frame.getHeight();
                // The output is the size of the frame. The photo is scaled into the frame minus
                // the paddings, then the frame is drawn on top so its border overlays the photo.
                cover = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(cover);
                Rect target = new Rect(paddingLeft, paddingTop, width - paddingRight, height
                    - paddingBottom);
                canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    target, textPaint);
                canvas.drawBitmap(frame, new Rect(0, 0, width, height), new Rect(0, 0, width,
                    height), null);
                // Both sources are recycled after drawing. The frame's bitmapCache entry then
                // holds a recycled bitmap, which loadCoverFile detects and reloads.
                bitmap.recycle();
                frame.recycle();
                coverCache.put(path.hashCode(), new SoftReference<Bitmap>(cover));
            }
        } else
        {
            // With no decoded photo this returns null, and getCover then falls back to a generated
            // cover.
            cover = bitmap;
        }
        return cover;
    }

    /**
     * Draws each entry of lines centered over a copy of background and caches the result in
     * coverCache under key. A null background gives null and caches nothing.
     */
    private static Bitmap drawCover(Bitmap background, String[] lines, CoverStyle style, int key)
    {
        Bitmap cover;
        if (background == null)
        {
            cover = null;
        } else
        {
            int width = background.getWidth();
            int height = background.getHeight();
            int count = lines.length;
            // The text size is a fixed share of the width. For example, a 300 px wide background
            // gives 300*0.75/5 = 45 px, and the first baseline sits at 20+45 = 65.
            float textSize = width * 0.75f / 5.0f;
            Paint paint = textPaint;
            paint.reset();
            cover = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(cover);
            canvas.drawBitmap(background, new Rect(0, 0, width, height), new Rect(0, 0, width,
                height), paint);
            paint.setColor(Color.parseColor("#333333"));
            paint.setTextSize(textSize);
            paint.setAntiAlias(true);
            float y = 20.0f + textSize;
            for (int i = 0; i < count; ++i)
            {
                String line = lines[i];
                canvas.drawText(line, (width - paint.measureText(line)) / 2.0f, y, paint);
                // After the second-to-last entry, which is the last title line, the gap grows to
                // textSize+16 and the color and shadow switch to the style's author values. Only
                // the final author entry is drawn with them.
                if (i == count - 2)
                {
                    //最后一行为作者
                    y = y + textSize + 16.0f;
                    paint.setColor(style.colorAuthor);
                    paint.setShadowLayer(1.0f, 0.0f, 1.0f, style.shadowColorAuthor);
                } else
                {
                    y = y + textSize + 3.0f;
                }
            }
            coverCache.put(key, new SoftReference<Bitmap>(cover));
        }
        return cover;
    }

    private static Bitmap createCover(String path, String name, String author)
    {
        // The hash serves both to pick the style and as the coverCache key.
        int hashCode = path.hashCode();
        Bitmap bitmap;
        // With no styles loaded there is no background to draw on, so no cover is made.
        if (styles.size() <= 0)
        {
            bitmap = null;
        } else
        {
            // The same path maps to the same style while the list is unchanged. For example, hash
            // -7 with 3 styles gives 7 % 3 = 1.
            int index = Math.abs(hashCode) % styles.size();
            CoverStyle style = styles.get(index);
            String[] lines = splitTitle(FileNameUtil.stripChars(name), author);
            bitmap = drawCover(loadCoverFile(index, style.src), lines, style, hashCode);
        }
        return bitmap;
    }

    /**
     * Returns the directory part of key, including its last slash, followed by src. A key with no
     * slash, or a slash only at index 0, yields src alone. For example, ("a/b.xml", "xhdpi/")
     * gives "a/xhdpi/".
     */
    static String resolveRelative(String key, String src)
    {
        int index = key.lastIndexOf("/");
        if (index > 0)
        {
            return key.substring(0, index + 1) + src;
        } else
        {
            return src;
        }
    }

    /**
     * Reads display metrics into the static fields and chooses scale, the source density used for
     * decoding, ADisk.IMAGE_SIZE and densityDir.
     */
    public static void init(Context context)
    {
        useRealCover = AppPreferences.isAutoDownloadCover(context);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        density = metrics.density;
        screenDensityDpi = metrics.densityDpi;
        // Every branch except DENSITY_XHIGH keeps xxhdpi/ as the image directory.
        densityDir = "xxhdpi/";
        int dpi = metrics.densityDpi;
        decodeOptions.inTargetDensity = dpi;
        AppLog.logWarn(TAG, "device density dpi: " + dpi);
        switch (dpi)
        {
            case DisplayMetrics.DENSITY_XHIGH:
                scale = SCALE_MEDIUM;
                decodeOptions.inDensity = DisplayMetrics.DENSITY_XHIGH;
                ADisk.IMAGE_SIZE = 72;
                densityDir = "xhdpi/";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                scale = SCALE_MEDIUM;
                // Images are decoded as 320 dpi sources. With inTargetDensity 480 on an xxhdpi
                // screen, they are scaled up 1.5 times.
                decodeOptions.inDensity = DisplayMetrics.DENSITY_XHIGH;
                ADisk.IMAGE_SIZE = 96;
                break;
            case DisplayMetrics.DENSITY_TV:
            case DisplayMetrics.DENSITY_HIGH:
                scale = SCALE_SMALL;
                // Source and target density match here, so images decode without scaling.
                decodeOptions.inDensity = metrics.densityDpi;
                ADisk.IMAGE_SIZE = 48;
                break;
            default:
                // For other densities the choice depends on screen width. For example, a 160 dpi
                // screen 320 px wide takes SCALE_LARGE with inDensity 240, so images shrink to two
                // thirds.
                if (CoverBuilder.screenWidth > 480)
                {
                    scale = SCALE_SMALL;
                    decodeOptions.inDensity = DisplayMetrics.DENSITY_MEDIUM;
                    ADisk.IMAGE_SIZE = 72;
                } else
                {
                    scale = SCALE_LARGE;
                    decodeOptions.inDensity = DisplayMetrics.DENSITY_HIGH;
                    ADisk.IMAGE_SIZE = 32;
                }
                break;
        }
    }

    /**
     * Copies asset src to dest in a single read sized by available(), then makes dest the active
     * cover config.
     */
    public static void copyAssetTo(Context context, File dest, String src)
    {
        AssetManager am = context.getAssets();
        InputStream is = null;
        FileOutputStream fos = null;
        try
        {
            is = am.open(src);
            fos = new FileOutputStream(dest);
            long len = is.available();
            byte[] buffer = new byte[(int) len];
            is.read(buffer);
            fos.write(buffer);
            fos.close();
            is.close();
            // Reached only after the write succeeds, so an IOException leaves the previous config
            // in place.
            CoverBuilder.setConfig(new CoverConfig(dest.getAbsolutePath()));
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            AssetUtils.closeQuietly(fos);
            AssetUtils.closeQuietly(is);
        }
    }

    /**
     * Writes bitmap as a PNG named by the path's hashCode plus ".data". The directory rule matches
     * getCoverFilePath, and any exception is printed and swallowed.
     */
    public static void saveCover(Context context, String coverPath, String path, Bitmap bitmap)
    {
        try
        {
            String dir = coverPath;
            if (TextUtils.isEmpty(dir) || !dir.startsWith(AppPaths.getStorageRoot()))
            {
                dir = AppPaths.RES_DIR;//若未指明自定义路径，则默认保存到应用默认目录
            }

            if (!dir.endsWith("/"))
            {
                dir += "/";
            }
            Bitmaps.saveAsPng(dir + path.hashCode() + ".data", bitmap);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Throws on null. coverDir is recomputed only when the config names an existing file;
     * otherwise the previous coverDir stays. Because coverDir uses densityDir, a later init call
     * takes effect only through refreshCoverDir.
     */
    static void setConfig(CoverConfig config)
    {
        if (config == null)
        {
            throw new NullPointerException("cover config must be non-null");
        }

        CoverBuilder.config = config;
        if (config.hasFile())
        {
            CoverBuilder.coverDir = resolveRelative(config.getKey(), CoverBuilder.densityDir);
        }
    }

    /**
     * 从缓存中移除指定路径对应的封面图片
     */
    public static void removeCover(String path)
    {
        // Only the finished cover is dropped; its background stays in bitmapCache.
        coverCache.remove(path.hashCode());
    }

    static void setStyles(ArrayList<CoverStyle> list)
    {
        // The caches are cleared because bitmapCache is keyed by style index, and old entries
        // would otherwise serve the wrong background for the new list.
        CoverBuilder.styles.clear();//清除原有
        clearCache();//清除原有
        CoverBuilder.styles.addAll(list);
    }

    /**
     * Real covers can be switched on only after a frame path has been parsed.
     */
    public static void setUseRealCover(boolean use)
    {
        if (TextUtils.isEmpty(CoverBuilder.realCoverPath))
        {
            CoverBuilder.useRealCover = false;
        } else
        {
            CoverBuilder.useRealCover = use;
        }
    }

    static boolean hasNoStyles()
    {
        return CoverBuilder.styles.size() == 0;
    }

    /**
     * 路径为空或者路径不在手机目录下，就取默认路径，否则返回类别+路径
     */
    public static String getCoverFilePath(String coverPath, String path)
    {
        String dir = coverPath;
        if (TextUtils.isEmpty(dir) || !dir.startsWith(AppPaths.getStorageRoot()))
        {
            dir = AppPaths.RES_DIR;//若未指明自定义路径，则默认保存到应用默认目录
        }

        if (!dir.endsWith("/"))
        {
            dir += "/";
        }
        return dir + path.hashCode();
    }

    /**
     * Rebuilds coverDir from the current densityDir, for use after init changes it.
     */
    static void refreshCoverDir()
    {
        if (CoverBuilder.config != null && CoverBuilder.config.hasFile())
        {
            CoverBuilder.coverDir = resolveRelative(CoverBuilder.config.getKey(),
                CoverBuilder.densityDir);
        }
    }

    /**
     * Uses the default zip copied earlier if it exists, otherwise copies it from the assets.
     */
    static void initDefaultCover(Context context)
    {
        File coverfile = new File(AppPaths.FRONT_COVERS_DIR + "covers_default.zip.res");
        if (coverfile != null && coverfile.exists())
        {
            CoverBuilder.setConfig(new CoverConfig(coverfile.getAbsolutePath()));
        } else
        {
            CoverBuilder.copyDefaultCover(context);
        }
        // Real covers stay off until a frame path has been parsed.
        if (TextUtils.isEmpty(realCoverPath))
        {
            useRealCover = false;
        }

    }

    static CoverConfig getConfig()
    {
        return config;
    }

    /**
     * Same copy as copyAssetTo, with a fixed asset name and the default destination file.
     */
    public static void copyDefaultCover(Context context)
    {
        AssetManager am = context.getAssets();
        InputStream is = null;
        FileOutputStream fos = null;
        try
        {
            File dest = new File(AppPaths.FRONT_COVERS_DIR + "covers_default.zip.res");
            is = am.open("inner_front_cover.zip");
            fos = new FileOutputStream(dest);
            long len = is.available();
            byte[] buffer = new byte[(int) len];
            is.read(buffer);
            fos.write(buffer);
            fos.close();
            is.close();
            CoverBuilder.setConfig(new CoverConfig(dest.getAbsolutePath()));
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            AssetUtils.closeQuietly(fos);
            AssetUtils.closeQuietly(is);
        }
    }

    /**
     * Gives up to three title lines of 5, 5 and 4 chars when scale is SCALE_MEDIUM, otherwise up
     * to two of 5 and 4. Stops early once the name is used up. Always ends with one author entry, so
     * the result holds 2 to 4 entries.
     */
    private static String[] splitTitle(String name, String author)
    {
        textLines.clear();
        int[] wordCountPerline;
        if (scale == SCALE_MEDIUM)
        { //中
            wordCountPerline = new int[] { 5, 5, 4 };
        } else
        {
            wordCountPerline = new int[] { 5, 4 };
        }

        //要换行的原始文本
        char[] srcText = new char[name.length()];
        // wrapText works on a char array, so the name is copied out once.
        name.getChars(0, name.length(), srcText, 0);

        StringBuffer lineBuf = new StringBuffer();
        int outOffset = 0;
        for (int i = 0, j = wordCountPerline.length; i < j; ++i)
        {
            outOffset = wrapText(srcText, lineBuf, outOffset, wordCountPerline[i]);
            textLines.add(lineBuf.toString());
            lineBuf.delete(0, lineBuf.length());
            // Stopping once the name is used up avoids empty title lines. An empty name still
            // gives one empty title line before the author.
            if (outOffset >= srcText.length)
            {
                break;
            }
        }

        if (!TextUtils.isEmpty(author))
        {
            // An author of up to 5 characters is kept whole; a longer one is cut to its first 5.
            if (author.length() < 6)
            {
                textLines.add(author);
            } else
            {
                textLines.add(author.substring(0, 5));
            }
        } else
        {
            // An empty entry keeps the author last, so drawCover's switch to author styling still
            // lands on the final line.
            textLines.add("");
        }
        return textLines.toArray(new String[textLines.size()]);
    }

    /**
     * 清除当前缓存的封面土片，此时的封面图片都是属于不可用，因如若要缓存，则必须重新读取封面图片，而这种封面图片得重新从文件格式封面文件中读取
     */
    public static synchronized void clearCache()
    {
        coverCache.clear();
        bitmapCache.clear();
    }

    /**
     * 初始化封面,获取xml文件格式封面文件，设置其属性值，并将当前使用的封面文件插入到封面数据中
     * @param context
     */
    public static void applyCover(Context context)
    {
        try
        {
            CoverConfig config = CoverBuilder.getConfig();//获取
            if (config != null && config.hasFile())
            {
                InputStream is = ResManager.openResEntry(config);
                ResManager.parseConfigStream(context, is, ResManager.TYPE_COVER);//将这个封面设置在封面库内
            } else
            {
                //如果未设置封面，则使用默认封面
                CoverBuilder.initDefaultCover(context);
                ResManager.parseConfigStream(context, ResManager.openResEntry(CoverBuilder
                    .getConfig()), ResManager.TYPE_COVER);//将这个封面设置在封面库内
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
