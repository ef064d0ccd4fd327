/*
 * Shows a chapter that is a single image as one page. Each onDraw decodes the image from the EPUB
 * again, draws it, and recycles the bitmap, so no bitmap is kept between draws. The paging methods
 * report exactly one page: bof and eof are always true, only dir 0 has content, and the position
 * is always 0. The scale flag is static, so every instance shares it.
 */
package com.fenrora.reader.epub;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.tormedex.util.AssetUtils;

import java.io.InputStream;

public class ImageReader implements IEpubReader{
	private float fixX=0, fixY=0;
	private int width, height;
	private EFile epub;
	private String path = "";

	private int index = 0, chapterCount = 0;
	private static boolean scaleImage = true;
	public ImageReader(EFile epub, String path, int width, int height, int index, int chapterCount){
		this.epub = epub;
		this.path = path;
		this.width = width;
		this.height = height;
		this.index = index;
		this.chapterCount = chapterCount;
	}
	
	
	public boolean bof() {
		return true;
	}

	public boolean eof() {
		return true;
	}

	public boolean hasContent(int dir) {
		if (dir == 0) return true;
		return false;
	}

	public void onDraw(Canvas canvas, int trun) {
		InputStream is = epub.getInputStream(path);
		Bitmap bm;
		try {
			// The finally block closes the stream even if decoding throws.
			bm = BitmapFactory.decodeStream(is);
		} finally {
			AssetUtils.closeQuietly(is);
		}

		setBitmap(canvas, bm);
	}
	
    private void setBitmap(Canvas canvas, Bitmap bm){
		if (bm != null){
			float ratio;
			
			// Scaling applies only when the image is larger than the view in at least one
			// dimension. A smaller image, or any image when scaling is off, is drawn unscaled at
			// fixX, fixY.
			if (scaleImage &&(bm.getWidth() > width || bm.getHeight() > height )) {
				 ratio = 1f*width / bm.getWidth();
				 float heightRatio = 1f*height / bm.getHeight();
				 // The smaller ratio makes the whole image fit. For example, a 2000x1000 image in
				 // a 1000x1000 view gets ratio 0.5 and becomes 1000x500, and y = (1000 - 500) / 2
				 // = 250 centres it vertically.
				 ratio = Math.min(ratio, heightRatio);
				 Matrix matrix = new Matrix();
				 matrix.setScale(ratio, ratio);
				 float x = (width -  bm.getWidth() * ratio ) / 2;
				 float y = (height - bm.getHeight() * ratio) / 2;

				 matrix.postTranslate(x, y);
				 canvas.drawBitmap(bm, matrix, null);
			}
			else{
				canvas.drawBitmap(bm, fixX, fixY, null);
			}
			
			// Recycled right after drawing, because the next draw decodes a new bitmap.
			bm.recycle();
		}
	}


	public static boolean getScale() {
		return scaleImage;
	}


	public static void setScale(boolean scaleImage) {
		ImageReader.scaleImage = scaleImage;
	}


	public int getPercent() {
		// Progress in hundredths of a percent from the chapter index alone: chapter 3 of 12 gives
		// 3 * 10000 / 12 = 2500.
		return (int)( index * 10000L / chapterCount);
	}


	public void trunpage(int dir) {
		
	}


	public void releaseMemory(){}


	@Override
	public int getPosition() {
		
		return 0;
	}

	@Override
	public void setPosition(int offset) {
	
	}

}
