/*
 * Most helpers take a source Bitmap and return a newly created Bitmap with one effect applied:
 * grayscale, scaling or resizing, per-channel color scaling, neighbor-average blur, emboss,
 * rounded or circular clipping with a stroked border, black-and-white thresholding, and random
 * pixel shifting. The grayscale, color, emboss and clipping effects draw the source through a
 * Canvas with a Paint that carries either a ColorMatrixColorFilter or a PorterDuff SRC_IN transfer
 * mode. Scaling passes a Matrix to Bitmap.createBitmap. Blur, emboss, binarize and scatter work on
 * single pixels through getPixel/setPixel or pixel arrays. setGrayscaleMatrix instead fills a
 * caller's color-matrix array in place. The methods share no mutable state and can be called in
 * any order.
 */
package com.fenrora.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.util.Random;

public class BitmapUtils {
    public static final int DEFAULT_SIZE = 200;

	/**
     * Convert color bitmap to grayscale bitmap
     * @param bmpOriginal
     * @return
     */
    public static Bitmap toGrayscale(Bitmap bmpOriginal)
    {        
        int width, height;
        height = bmpOriginal.getHeight();
        width = bmpOriginal.getWidth();    

        // RGB_565 has no alpha channel, so transparency in the source is lost in the gray copy.
        Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(newBitmap);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 makes the filter give R, G and B the same luminance-weighted value for each
        // pixel, which yields gray.
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bmpOriginal, 0, 0, paint);
        return newBitmap;
    }
    
    /**
     * Scale bitmap with scale factor
     * @param bitmapOrg
     * @param scaleFactor
     * @return
     */
    public final static Bitmap scaleBitmap(Bitmap bitmapOrg, float scaleFactor)
    {
        int width = bitmapOrg.getWidth();
        int height = bitmapOrg.getHeight();
        
        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleFactor, scaleFactor);

        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 
                0, 0, width, height, matrix, true);
        
        return resizedBitmap;
    }
    
    /**
     * Resize bitmap to the given width and height, unless it already has that size
     * @param bitmapOrg
     * @param newWidth
     * @param newHeight
     * @return
     */
    public final static Bitmap resizeBitmap(Bitmap bitmapOrg, int newWidth, int newHeight)
    {
        int width = bitmapOrg.getWidth();
        int height = bitmapOrg.getHeight();
        
        // When the size already matches, the argument itself is returned, so the caller may get
        // back the same instance it passed in.
        if (width != newWidth || height != newHeight)
        {
            // The cast to float prevents integer division, which would give 0 for any shrink. The
            // two axes are scaled independently, so the aspect ratio can change: 400x200 resized
            // to 100x100 gives scaleWidth 0.25 and scaleHeight 0.5.
            float scaleWidth = (float) newWidth / width;
            float scaleHeight = (float) newHeight / height;
            
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            
            bitmapOrg = Bitmap.createBitmap(bitmapOrg, 
                    0, 0, width, height, matrix, true);
        }
        
        return bitmapOrg;
    }
    
    /**
     * Scales each channel by its factor with no offset; for example, (1, 1, 0) removes blue and
     * keeps alpha.
     */
    public final static Bitmap adjustColor(Bitmap src, float red, float green, float blue)
    {
        return adjustColorMatrix(src, red, green, blue, 0, 0, 0);
    }
    
    /**
     * General method to handle color adjust a picture
     * Can change red, green and blue
     * @param src
     * @param red
     * @param green
     * @param blue
     * @param transX
     * @param transY
     * @param transZ
     * @return
     */
    public final static Bitmap adjustColorMatrix(Bitmap src, float red, float green, float blue, float transX, float transY, float transZ)
    {
        // ARGB_8888 keeps the source alpha, unlike the RGB_565 output of toGrayscale.
        Bitmap newBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(),
                    Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(newBitmap);
        ColorMatrix cm = new ColorMatrix();

        // The 4x5 rows compute R' = red*R + transX, G' = green*G + transY, B' = blue*B + transZ
        // and A' = A, and results are clamped to 0..255. For example, red 1.5 turns R=100 into
        // 150, while R=200 gives 300, which is clamped to 255.
        float[] matrix = {red, 0, 0, 0, transX,
                    0, green , 0, 0, transY,
                    0, 0, blue, 0, transZ,
                    0, 0, 0, 1, 0};
        
        cm.set(matrix);
        
        Paint paint = new Paint();

        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        c.drawBitmap(src, 0, 0, paint);
        return newBitmap;
    }
  
        public static Bitmap blur(Bitmap bm, int blur){
            // conver bitmap to array, convert bitmap to ARGB_8888
            Bitmap bitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
            // colors holds one packed int per pixel in row order. channels and blurredChannels
            // hold R, G and B interleaved, three ints per pixel and width*3 ints per row.
            int[] colors = new int[bm.getWidth() * bm.getHeight()];
            int[] channels = new int[bm.getWidth() * bm.getHeight() * 3];
            int[] blurredChannels = new int[bm.getWidth() * bm.getHeight() * 3];
            
            bm.getPixels(colors, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
            
            // process each pixel(blur)
            for ( int b = 1 ; b<=blur;b++){
                for(int i = 0;i < colors.length;i++){
                    channels[i*3+0] = Color.red(colors[i]);
                    channels[i*3+1] = Color.green(colors[i]);
                    channels[i*3+2] = Color.blue(colors[i]);
                }
                
                // In the interleaved array, an offset of 3 steps to the same channel of the left
                // or right pixel, and an offset of width*3 steps to the row above or below.
                int n = bm.getWidth()*3 + 3;
                for ( int i = 0;i < bm.getHeight() - 3 ; i++){
                    for ( int j = 0 ; j < bm.getWidth()*3 ; j++){
                        n++;
                        // The value is the mean of the four neighbors and does not include the
                        // pixel itself. The integer division truncates before Math.round sees it,
                        // so neighbors 10, 11, 11 and 11 (sum 43) give 10.
                        blurredChannels[n] = (int)Math.round((channels[n-bm.getWidth()*3] + channels[n-3] + channels[n+3] + channels[bm.getWidth()*3+n])/4);
                    }
                }
                for (int i= 0; i< colors.length;i++){
                    // Color.rgb sets alpha to 255, so the blurred result is fully opaque whatever
                    // the source alpha was.
                    colors[i] = Color.rgb(blurredChannels[i*3+0], blurredChannels[i*3+1], blurredChannels[i*3+2]);
                }
            }
            bitmap.setPixels(colors, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
            return bitmap;
        }
    
        public static void initialize() {
        }
    
        /**
         * Set color matrix to get the grayscale color effect
         * @param m
         * @param aRed
         * @param aGreen
         * @param aBlue
         */
        public final static void setGrayscaleMatrix(float m[], boolean aRed, boolean aGreen, boolean aBlue) {
            // Only the diagonal entries of the R, G and B rows are cleared. Starting from an
            // identity matrix with only aRed set, the red row becomes the luminance weights and
            // the green and blue rows become all zero, so those outputs are 0.
            m[0] = m[6] = m[12] = 0;
            if (aRed) {
                m[0] = 0.213f;
                m[1] = 0.715f;
                m[2] = 0.072f;
            }
    
            if (aGreen) {
                m[5] = 0.213f;
                m[6] = 0.715f;
                m[7] = 0.072f;
            }
    
            if (aBlue) {
                m[10] = 0.213f;
                m[11] = 0.715f;
                m[12] = 0.072f;
            }
        }
        
        /**
         * add emboss filter to a bitmap
         * @param bmpOriginal
         * @return
         */
        public static Bitmap embossFilter(Bitmap bmpOriginal){
            int width, height;
            height = bmpOriginal.getHeight();
            width = bmpOriginal.getWidth();  
            Log.d("zlc", "2");
            // RGB_565 drops alpha, so the alpha passed to Color.argb when writing pixels has no
            // visible effect.
            Bitmap bmpEmboss = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Log.d("zlc", "3");
            int size = width * height;  
            Log.d("zlc","4");
            Log.d("zlc","5");
            int pixColor = bmpOriginal.getPixel(0,0);//像素值
            Log.d("zlc","4");
            // earlier pixel the current one is compared with, carried over between columns
            int pixBef = 0;
            // The outer loop runs over x and the inner over y, so the walk goes down each column
            // and continues at the top of the next one.
            for(int i =0;i<width;i++){
                for(int j =0;j<height;j++){
                    int pixCur = bmpOriginal.getPixel(i,j);
                    // Each channel is the difference from the comparison pixel plus 128, clamped
                    // to 0..255. Current 200 against earlier 150 gives 178, and equal values give
                    // mid-gray 128.
                    int pixR = Math.min(255, Math.max(0, Color.red(pixCur) - Color.red(pixBef) + 128));//颜色值
                    int pixG = Math.min(255, Math.max(0, Color.green(pixCur) - Color.green(pixBef) + 128));
                    int pixB = Math.min(255, Math.max(0, Color.blue(pixCur) - Color.blue(pixBef) + 128));
                    bmpEmboss.setPixel(i, j, Color.argb(Color.alpha(pixCur), pixR, pixG, pixB));
                    // pixBef takes pixColor, the previous pixel, before pixColor takes the current
                    // one. From the third pixel on, each pixel is therefore compared with the
                    // pixel two steps earlier. On the first step pixBef is 0, which is black.
                    pixBef = pixColor;
                    pixColor = pixCur;
                }
            }
             
            Log.d("zlc","6");
            Canvas c = new Canvas(bmpEmboss);
            Paint paint = new Paint();
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);   
            ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
            paint.setColorFilter(f);
            // Redraws the embossed bitmap onto its own canvas through a zero-saturation filter,
            // which turns the colored relief into gray.
            c.drawBitmap(bmpEmboss, 0, 0, paint);
            Log.d("zlc","7");
    		return bmpEmboss;
        }
        
        public final static Bitmap roundCorners(Bitmap bitmapOrg, int radius)
        {
            Bitmap output = Bitmap.createBitmap(bitmapOrg.getWidth(), bitmapOrg
                            .getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            // Only this color's full alpha matters. SRC_IN takes the color from the source bitmap,
            // so the mask just decides where the source shows.
            final int color = 0xff424242;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight());
            final RectF rectF = new RectF(rect);
            final float roundPx = radius;

            paint.setAntiAlias(true);
            // Clearing to fully transparent makes the corners outside the rounded mask come out
            // with alpha 0.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

            // SRC_IN keeps source pixels only where the rounded rectangle was drawn, which cuts
            // off the corners.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmapOrg, rect, rect, paint);

            return output;
        }
        
        /**
         * Add border to existing bitmap
         * @param bmpOriginal
         * @return
         */
        public final static Bitmap addBorder(Bitmap bmpOriginal)
        {
            // Uses circleBorder with an opaque gray border that is 5 pixels wide.
            return circleBorder(bmpOriginal, 0xff999999, 5.0f);
        }
    
        /**
         * Add round border to bitmap
         * @param bmpOriginal
         * @param color
         * @param borderWidth
         * @return
         */
        public final static Bitmap circleBorder(Bitmap bmpOriginal, int color, float borderWidth)
        {
            Bitmap output = Bitmap.createBitmap(bmpOriginal.getWidth(), bmpOriginal
                            .getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bmpOriginal.getWidth(), bmpOriginal.getHeight());
            final RectF rectF = new RectF(rect);
            // The corner radius is half the width (integer division, so 201 gives 100). A square
            // source therefore becomes a circle.
            final float roundPx = bmpOriginal.getWidth()/2;

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xff424242);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bmpOriginal, rect, rect, paint);
            // The transfer mode is cleared so the border stroke paints over the clipped image
            // instead of being masked by it.
            paint.setXfermode(null);
            
            paint.setColor(color);
            paint.setStrokeWidth(borderWidth);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            
            // A stroke is centered on its path, so the path is inset by half the stroke width to
            // keep the whole border inside the bitmap. A width of 5 puts the path at 2.5.
            float halfBorder = borderWidth/2.0f;
            final RectF borderRect = new RectF(halfBorder, halfBorder, bmpOriginal.getWidth()-halfBorder, bmpOriginal.getHeight()-halfBorder);
            canvas.drawRoundRect(borderRect, roundPx, roundPx, paint);

            return output;
        }
        
        /**
         * To black and white picture
         * @param bmp
         * @return
         */
        public static Bitmap binarize(Bitmap bmp) 
        { 
            int width = bmp.getWidth(); 
            int height = bmp.getHeight(); 
            Bitmap Bin = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); 

            int pixColor = 0;
            // 二值化
            int gray = 0;
            int THREADHOLD = 100;
            for (int i = 0; i < width; i++) { 
                for (int j = 0; j < height; j++) { 
                    pixColor = bmp.getPixel(i, j); 
                    // Uses the unweighted mean of R, G and B. For (120, 90, 90) the mean is 100,
                    // which meets the threshold and becomes white.
                    gray = (Color.red(pixColor) + Color.green(pixColor) + Color.blue(pixColor)) / 3;
                    if (gray >= THREADHOLD) { 
                        gray = 255; 
                        
                    } else { 
                        gray = 0; 
                    } 
                    // The output is fully opaque whatever the source alpha was.
                    Bin.setPixel(i, j, Color.argb(255, gray, gray, gray)); 
                } 
            } 

            return Bin; 
        } 
        
        /**
         * 像素点挪位
         * @param bmpOriginal
         * @return
         */
        public static Bitmap scatterPixels(Bitmap bmpOriginal)
        {
            Bitmap output = Bitmap.createBitmap(bmpOriginal.getWidth(), bmpOriginal
                            .getHeight(), Bitmap.Config.ARGB_8888);
            int width = bmpOriginal.getWidth();
            int height = bmpOriginal.getHeight();
            Random rand = new Random();
            int r;
            // x and y run from size-10 down to 2, so a read at x+r or y+r with r at most 9 reaches
            // no further than size-1. Pixels outside this band keep the transparent zero of the
            // new bitmap.
            for (int x = width - 10; x > 1; x--)
            {
                for (int y = height - 10; y > 1; y--)
                {
                	// r lies in 0..9, and the same r is added to both coordinates, so each pixel
                	// copies from a spot up to 9 steps down and to the right.
                	r = rand.nextInt(100000) % 10;
                	output.setPixel(x, y, bmpOriginal.getPixel(x + r, y + r));
                }
            }
            return output;
        }
}
