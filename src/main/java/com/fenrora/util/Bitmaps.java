/*
 * Static drawing and bitmap helpers for packed ARGB ints, Canvas and Bitmap objects. The color
 * helpers (mixColors, luminance, isLightColor, withAlpha, gradientColors) only unpack and repack
 * the four 8-bit channels. The decode-size helpers work as a pair: powerOfTwoSampleSize calls
 * rawSampleSize and then rounds its result. The save and encode methods report failure as false or
 * null instead of throwing.
 */
package com.fenrora.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

import com.dravirio.log.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * 图形工具类
 * 
 */
public class Bitmaps {
	
	/**
	 * Averages each channel separately, rounding down. Example: alpha 0xff and 0x00 give
	 * (255+0)>>1 = 0x7f. The &0xff after each >>24 removes sign extension from negative (opaque)
	 * colors.
	 */
	public static int mixColors(int color1, int color2){
		int a = ((color1>>24)&0xff);
		a += ((color2>>24)&0xff);
		a = (a>>1)&0xff;
		int r = ((color1>>16)&0xff);
		r += ((color2>>16)&0xff);
		r = (r>>1)&0xff;
		int g = ((color1>>8)&0xff);
		g += ((color2>>8)&0xff);
		g = (g>>1)&0xff;
		int b = (color1&0xff);
		b += (color2&0xff);
		b = (b>>1)&0xff;
		return a<<24 | r<<16 | g<<8 | b;
	}
	
	/**
	 * 計算该位图的缩放值，不大于8时取2的幂值，否则取8的倍数
	 * @param options
	 * @param minSideLength
	 * @param maxNumOfPixels
	 * @return
	 */
	public static int powerOfTwoSampleSize(BitmapFactory.Options options,
		    int minSideLength, int maxNumOfPixels) {
		  // Compute the initial sample size
		  int initialSize = rawSampleSize(options, minSideLength, maxNumOfPixels);

		  // Rounds the raw size up to a power of two when it is 8 or less, and otherwise up to a
		  // multiple of 8. Examples: 3 becomes 4, 5 becomes 8, 9 gives (9+7)/8*8 = 16.
		  int roundedSize;
		  if (initialSize <= 8) {
		    roundedSize = 1;
		    while (roundedSize < initialSize) {
		      roundedSize <<= 1;// *=2;
		    }
		  } else {
		    roundedSize = (initialSize + 7) / 8 * 8;
		  }

		  return roundedSize;
	}
	/**
	 * 計算縮放大小
	 * @param options
	 * @param minSideLength
	 * @param maxNumOfPixels
	 * @return
	 */
	public static int rawSampleSize(BitmapFactory.Options options,
		    int minSideLength, int maxNumOfPixels) {
		  // Needs outWidth and outHeight already filled in, for example by a bounds-only decode. A
		  // value of -1 for either limit means that limit is not set.
		  double w = options.outWidth;
		  double h = options.outHeight;
		  // lowerBound is the smallest factor that keeps the pixel count under the cap. Example:
		  // 4000x3000 with a cap of 1,000,000 gives ceil(sqrt(12)) = 4.
		  int lowerBound = (maxNumOfPixels == -1) ? 1 :
		      (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		  // upperBound is the largest factor that keeps both sides at least minSideLength. With no
		  // minimum it is 128.
		  int upperBound = (minSideLength == -1) ? 128 :
		      (int) Math.min(Math.floor(w / minSideLength),
		      Math.floor(h / minSideLength));

		  // If the two bounds conflict, the pixel cap wins over the minimum side length.
		  if (upperBound < lowerBound) {
		    // return the larger one when there is no overlapping zone.
		    return lowerBound;
		  }

		  if ((maxNumOfPixels == -1) &&
		      (minSideLength == -1)) {
		    return 1;
		  } else if (minSideLength == -1) {
		    // Only the pixel cap is set, so the result is lowerBound. In the 4000x3000 example
		    // that is 4.
		    return lowerBound;
		  } else {
		    return upperBound;
		  }
	}
	
	public static final Bitmap createSolidBitmap(int color, int w, int h, boolean withAlpha){
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		
		if(bmp != null){
			Paint paint = new Paint();
			Canvas canvas = new Canvas(bmp);
			// When withAlpha is false, the alpha byte is forced to 0xff so the fill is opaque.
			color = withAlpha ? color : (color|0xff000000);
			paint.setColor(color);
			canvas.drawRect(0,0,w,h,paint);
		}
		
		return bmp;
	}
	
	/**
	 * Returns null if decoding fails or runs out of memory. The OutOfMemoryError is swallowed
	 * without logging.
	 */
	public static final Bitmap loadBitmap(String szPath){
		Bitmap bmp = null;
		try {
			bmp = BitmapFactory.decodeFile(szPath);
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}
	


	/**
	 * static synchronized, so every call locks on the Bitmaps class. A new Paint is built on each
	 * call.
	 */
	public final static synchronized void fillRect(Canvas canvas, int color,
			int startX, int startY, int width, int height) {
		Paint paint = new Paint();
		paint.setColor(color);
		canvas.drawRect(startX, startY, startX + width, startY + height, paint);
	}

	public final static void drawDashedLine(Canvas canvas, Paint paint, int x,int y, int lineLength, int segLength, int spaceLength) {
		// Draws with a copy of the caller's Paint so the caller's object does not receive the path
		// effect. The line is horizontal, starting at (x, y), and the dash pattern begins at phase
		// 1.
		Paint pn = new Paint(paint);
		DashPathEffect effect = new DashPathEffect(new float[] { segLength, spaceLength }, 1);
		pn.setPathEffect(effect);
		canvas.drawLine(x, y, x + lineLength, y, pn);
	}
	
	public final static boolean isLightColor(int color){
		// 127000 is about half of the largest luminance, 255000. Example: pure white gives 255000
		// and counts as light.
		return luminance(color) >= 127000;
	}
	/**
	 * 保存为PNG图片
	 */
	public static final boolean saveAsPng(String path,
			Bitmap img) {
		// If a file already exists at the path it is deleted first, and the FileOutputStream then
		// creates it again. For PNG the quality value 100 is ignored because PNG is lossless.
		boolean isSaved = true;
		try {
			FileOutputStream cacheFile = null;
			File f = new File(path);
			AppLog.logVerbose("=======================cache image path:"+path);
			if (f.exists()) {
				f.delete();
			} else {
				f.createNewFile();
			}

			cacheFile = new FileOutputStream(f);
			try {
				img.compress(Bitmap.CompressFormat.PNG, 100, cacheFile);
				cacheFile.flush();
			} finally {
				cacheFile.close();
			}
		} catch (OutOfMemoryError e) {
			// A failure partway through can leave a partial file on disk.
			isSaved = false;
		} catch (Exception e) {
			e.printStackTrace();
			isSaved = false;
		}
		return isSaved;
	}

	/**
	 * Returns null if compression throws. Closing a ByteArrayOutputStream does not discard its
	 * contents, so toByteArray still works afterwards.
	 */
	public static final byte[] toPngBytes(Bitmap img) {
		byte[] bitmapdata = null;
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			img.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
			byteStream.flush();
			byteStream.close();
			bitmapdata = byteStream.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmapdata;
	}
	
	/**
	 * Weights are 299/587/114 per mille and the alpha byte is ignored. Example: 0xff808080 gives
	 * 128*1000 = 128000.
	 */
	public final static int luminance(int color) {
		int R = (color & 0xff0000) >> 16;
		int G = (color & 0x00ff00) >> 8;
		int B = (color & 0x0000ff);
		return (299 * R) + (587 * G) + (114 * B);
	}

	public final static int withAlpha(int color, int alpha) {
		// Keeps the RGB bits and replaces the top byte. Example: withAlpha(0xff123456, 0x80) gives
		// 0x80123456.
		return ((alpha & 0xff) << 24) | (0x00ffffff & color);
	}
	
	
	public static final int[] gradientColors(int start, int end, int count) {
		// count must be at least 1. Zero makes the array empty and then fails when writing index
		// count-1.
		int[] gradients = new int[count];
		if (count == 1) {
			gradients[0] = start;
		} else {
			// The alpha byte is masked to 0-255 here. Shifting it back by 24 restores the top
			// byte.
			int sA = (start >> 24) & 0xff;
			int sR = (start >> 16) & 0xff;
			int sG = (start >> 8) & 0xff;
			int sB = (start & 0xff);
			int eA = (end >> 24) & 0xff;
			int eR = (end >> 16) & 0xff;
			int eG = (end >> 8) & 0xff;
			int eB = (end & 0xff);
			// Steps use integer division toward zero, so rounding error builds up across the inner
			// entries. The last entry is set to end exactly, so the final step can be uneven.
			int dA = (sA - eA) / (count - 1);
			int dR = (sR - eR) / (count - 1);
			int dG = (sG - eG) / (count - 1);
			int dB = (sB - eB) / (count - 1);

			// Only the inner entries are interpolated; the first and last entries are assigned
			// below.
			for (int i = 1; i < count - 1; i++) {
				gradients[i] = (sA - dA * i) << 24 | (sR - dR * i) << 16
						| (sG - dG * i) << 8 | (sB - dB * i);
			}
			gradients[0] = start;
			gradients[count - 1] = end;
		}

		return gradients;
	}

	public static Bitmap reflectBitmap(Bitmap originalImage) {

		final int reflectionGap = 4;

		int width = originalImage.getWidth();
		int height = originalImage.getHeight();

		Matrix matrix = new Matrix();
		matrix.preScale(1, -1);

		// Takes the bottom half of the image, flipped vertically by the -1 y scale. It is drawn as
		// a reflection under the original, reflectionGap pixels below it, on a canvas 1.5 times as
		// tall.
		Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, height / 2,
				width, height / 2, matrix, false);
		Bitmap bitmapWithReflection = Bitmap.createBitmap(width,
				(height + height / 2), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmapWithReflection);
		canvas.drawBitmap(originalImage, 0, 0, null);

		canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);

		Paint paint = new Paint();
		LinearGradient shader = new LinearGradient(0,
				originalImage.getHeight(), 0,
				bitmapWithReflection.getHeight() + reflectionGap,
				0x60ffffff, 0x00ffffff, Shader.TileMode.CLAMP);
		paint.setShader(shader);
		// DST_IN keeps the pixels already drawn, scaled by the gradient's alpha. The reflection
		// therefore fades from 0x60 alpha at the top edge down to transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		canvas.drawRect(0, height, width,
				bitmapWithReflection.getHeight() + reflectionGap,
				paint);
		return bitmapWithReflection;
	}

	public static final boolean saveAsJpeg(String path, Bitmap img) {
		boolean isSaved = true;
		try {
			FileOutputStream cacheFile = new FileOutputStream(path);
			try {
				// JPEG at quality 75 overwrites any existing file. Unlike saveAsPng, there is no
				// explicit delete first.
				img.compress(Bitmap.CompressFormat.JPEG, 75, cacheFile);
				cacheFile.flush();
			} finally {
				cacheFile.close();
			}
		} catch (OutOfMemoryError e) {
			isSaved = false;
		} catch (Exception e) {
			e.printStackTrace();
			isSaved = false;
		}
		return isSaved;
	}
}
