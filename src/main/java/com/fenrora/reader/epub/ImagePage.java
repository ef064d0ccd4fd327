/*
 * Shows one image file from the book as a single page that cannot scroll. Each draw() reopens and
 * decodes the image, then either scales it down to fit the page and centres it, or draws it at
 * natural size. The bitmap is recycled straight after drawing. A static flag shared by all
 * instances chooses whether scaling is done.
 */
package com.fenrora.reader.epub;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.tormedex.util.AssetUtils;

import java.io.InputStream;

public class ImagePage implements Page {
    /**
     * Static, so changing it affects every ImagePage at once.
     */
    private static boolean scaleToFit = true;

    private EpubBook book;
    private String path;
    private int width, height;
    private int index;
    private int total;

    private float offsetX = 0, offsetY = 0;

    public ImagePage(EpubBook book, String path, int width, int height, int index, int total) {
        this.book = book;
        this.path = path;
        this.width = width;
        this.height = height;
        this.index = index;
        this.total = total;
    }

    private void drawBitmap(Canvas canvas, Bitmap bitmap) {
        if (bitmap != null) {
            // Only an image larger than the page in width or height is scaled. Smaller images are
            // drawn unscaled at offsetX and offsetY, which stay 0.
            if (scaleToFit && ((bitmap.getWidth() > width) || (bitmap.getHeight() > height))) {
                // The smaller ratio keeps the aspect ratio. A 2000x1000 image on a 1000x1000 page
                // gives min(0.5, 1.0) = 0.5, so the image is drawn at 1000x500 and centred with ty
                // = (1000 - 500) / 2 = 250.
                float factor = Math.min(width * 1.0f / bitmap.getWidth(), height * 1.0f / bitmap.getHeight());
                Matrix matrix = new Matrix();
                matrix.setScale(factor, factor);
                float tx = (width - bitmap.getWidth() * factor) / 2;
                float ty = (height - bitmap.getHeight() * factor) / 2;
                matrix.postTranslate(tx, ty);
                canvas.drawBitmap(bitmap, matrix, null);
            } else {
                canvas.drawBitmap(bitmap, offsetX, offsetY, null);
            }
            // Each draw decodes a fresh bitmap, so it is recycled immediately.
            bitmap.recycle();
        }
    }

    public static void setScaleToFit(boolean scaleToFit) {
        ImagePage.scaleToFit = scaleToFit;
    }

    public static boolean isScaleToFit() {
        return scaleToFit;
    }

    @Override
    public void draw(Canvas canvas, int moving) {
        InputStream stream = book.openStream(path);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(stream);
        } finally {
            AssetUtils.closeQuietly(stream);
        }

        drawBitmap(canvas, bitmap);
    }

    @Override
    public boolean isAtStart() {
        return true;
    }

    @Override
    public boolean canMove(int direction) {
        // Only direction 0, staying in place, is allowed.
        return direction == 0;
    }

    @Override
    public void move(int direction) {
    }

    @Override
    public boolean isAtEnd() {
        return true;
    }

    @Override
    public void release() {
    }

    @Override
    public void seekTo(int offset) {
    }

    @Override
    public int getOffset() {
        return 0;
    }

    @Override
    public int getProgress() {
        // Uses a 0..10000 scale. Image 3 of 12 gives 3 * 10000 / 12 = 2500, and the long multiply
        // avoids int overflow.
        return (int) (index * 10000L / total);
    }

}
