/*
 * Lays out and draws an image in the HTML layout tree, keeping the decoded pixels in a per-book
 * cache file rather than in memory. layout first tries the cache file to size the node. If that
 * fails, it reads the image bytes from the book, scales large images to fit the parent width and
 * page height, writes the cache and frees the bitmap. draw reloads the cached file on every call
 * and paints a placeholder rectangle when it cannot. Sizes include 30 extra pixels of height, and
 * draw places the picture 15 pixels lower.
 */
package com.fenrora.html;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import com.fenrora.core.util.AppPaths;
import com.fenrora.reader.epub.EpubBook;
import com.fenrora.util.ArchiveEntryReader;
import com.fenrora.util.Bitmaps;
import com.fenrora.util.BitmapUtils;

import java.io.File;
import java.util.Vector;

public class ImageNode extends LayoutNode {
    
    public static final boolean VERBOSE = false;
    
    private int placeholderColor = 0xffffffff;
    private String imageUrl = null;
    private Bitmap bitmap = null;
    private EpubBook source;
    private String cachePath = null;
    public ImageNode() {
        super();
        flags = FLAG_ALIGN_CENTER;
    }
    
    /**
     * Returns the space left on the current page. If space is strictly greater than the image
     * height, the height is subtracted. Otherwise a break is recorded at the image's top and the
     * new page starts with viewHeight minus the height, clamped to zero. Example: space 100,
     * height 120 and viewHeight 800 record a break and return 680.
     */
    public int paginate(Vector<Integer> pageBreaks, int viewHeight, int space) {
    	
    	if (space > getHeight()) {
    		space = space - getHeight();
    		
    	} else {
    		pageBreaks.add(getY());
	        space = viewHeight - getHeight();
	        
	        if (space < 0 ) {
	            space = 0;
	        }
    	}
    	
    	
    	return space;
    }
    
    public void draw(Canvas c, RectF bb) {
    	
        // Only images lying wholly within bb are drawn; one cut by the top or bottom edge is
        // skipped.
        if (getY() < bb.top) {
            return;
        }
        if (getY() + getHeight() > bb.bottom) {
            return;
        }
        Bitmap bmp = Bitmaps.loadBitmap(cachePath);
        if (bmp != null) {  
            c.drawBitmap(bmp, getX(), getY()+15, null);
            // The bitmap is recycled right after drawing, so its memory is held only during the
            // call.
            bmp.recycle();

        } else {
            paint.setColor(placeholderColor);
            c.drawRect(new Rect(getX(), getY(), getX()+getWidth(), getY() + getHeight()), paint);
        }
    }
    
    public void setSource(EpubBook book,String url)
    {
    	source = book;
    	imageUrl = url;
    	// The cache name joins the hash codes of the book path and the image URL, so the same
    	// image in the same book maps to the same file.
    	cachePath = AppPaths.TEMP_DIR+book.getPath().hashCode()+"_"+url.hashCode();
    }
    
    public void setImageUrl(String url) {
    	imageUrl = url;
    	// setSource must have been called first, because the path comes from source.
    	cachePath = AppPaths.TEMP_DIR+source.getPath().hashCode()+"_"+url.hashCode();
    }
    
    protected void layout(int[] boundings, int pageHeight) {
    	
    	try { 
    		if (imageUrl != null && parent != null && source != null) {
    			boolean inited = false;
    			try {
		    		File file = new File(cachePath);
		    		if(file.exists() && file.canRead())
		    		{
		    			bitmap = BitmapFactory.decodeFile(cachePath);
		    			// The cached image sets the alignment: wider than half the parent is
		    			// centered, otherwise start-aligned.
		    			if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight()>0) {
			    			inited=true;
			                setSize(bitmap.getWidth() , bitmap.getHeight()+30);
			                if (bitmap.getWidth() > parent.getWidth() / 2) {
			                    flags = FLAG_ALIGN_CENTER;
			                } 
			                else
			                {
			                    flags = FLAG_ALIGN_START;
			                }
		    			}
		    			bitmap.recycle();
		    			bitmap = null;
		    		}
			    }
			    catch (OutOfMemoryError oe) {
			    	oe.printStackTrace();		    		
			    }
			    catch(Exception e)
			    {
			    	e.printStackTrace();
			    }
    			//need to init from epub bin file;
    			if(inited==false){
		    		byte[] bytes = source.readBytes(imageUrl);
		    		BitmapFactory.Options opts = new BitmapFactory.Options();
		            opts.inJustDecodeBounds = true;
		            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
		            
		            int bmpWidth = opts.outWidth;
		            int bmpHeight = opts.outHeight;
		            int cacheMode = 0;
		            // Images wider than a fifth of the parent are scaled by the smaller of the
		            // width and height ratios. Example: 1200x900 in a 600-wide parent with page
		            // height 1000 gives scale 0.5 and size 600x480 (450 plus 30).
		            if (bmpWidth > parent.getWidth() / 5 ) 
		            {
		            	//need resize
		            	cacheMode = 2;
		            	bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		            	float scale = Math.min(((float)parent.getWidth()/(float)bmpWidth) , ((float)pageHeight / (float) bmpHeight));
		            	bitmap = BitmapUtils.scaleBitmap(bitmap, scale);
		            	setSize((int) (bmpWidth * scale), (int) (bmpHeight * scale) + 30);
		            }
		            else
		            {   
		            	cacheMode = 1;
		            	bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);	              
		            	setSize(bmpWidth, bmpHeight+30);		               
		            }
		            switch (cacheMode) {
						case 1://bin write to cache path
							// Small images cache their original bytes; resized ones are re-encoded
							// as JPEG.
							ArchiveEntryReader.writeBytes(cachePath, bytes);
							break;
						case 2://need resize
							Bitmaps.saveAsJpeg(cachePath, bitmap);
							break;
						default:
							break;
					}
		            if (bitmap != null) {
		                bitmap.recycle();
		                bitmap = null;
		            }
    			}
            }                 
        }
        catch (OutOfMemoryError oe) {
    		oe.printStackTrace();		    		
    	}
    	
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
        // Decoding failures are only printed, so the node is still placed with whatever size it
        // already has.
        super.layout(boundings, pageHeight);
    }
    
    public void release() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
    
    public void setPlaceholderColor(int col) {
        placeholderColor = col;
    }
    
    protected String getTypeName() {
        return imageUrl == null ? "IMG" : imageUrl;
    }
    
    public String getImageUrl() {
        return imageUrl;
    }
    
    public String toString() {
        StringBuffer buffy = new StringBuffer();
        LayoutGroup par = parent;
        while (par != null) {
            buffy.append("\t");
            par = par.parent;
        }
        buffy.append(getTypeName()).append(": ");
        buffy.append(id).append(" ");
        buffy.append("[").append(bounds[0]).append(", ").append(bounds[1]);
        buffy.append(", ").append(bounds[2]).append(", ").append(bounds[3]).append("]");
        return buffy.toString();
    }
}
