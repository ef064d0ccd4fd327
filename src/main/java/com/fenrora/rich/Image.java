/*
 * Image component. During layout it sizes itself from a cached copy of an image held in an epub
 * file. Without a cache it decodes the image from the epub, scales it to fit and writes the cache.
 * Painting reloads the cached file each time instead of keeping a bitmap, and page splitting keeps
 * the image whole on one page.
 */
package com.fenrora.rich;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import com.fenrora.core.util.PathHolder;
import com.fenrora.reader.epub.EFile;
import com.fenrora.util.Bitmaps;
import com.fenrora.util.BitmapUtils;
import com.fenrora.util.RandomFile;

import java.io.File;
import java.util.Vector;

public class Image extends Component
{
	public final static boolean FASTIMAGE=false;
	private EFile epub;
	
	private int bgcolor=Color.WHITE;
	
	private String path=null;
	private Bitmap bitmap=null; 
	/**
	 * Cache file name built from hash codes of the book path and the image path, so the same image
	 * in the same book reuses one file.
	 */
	private String tmppath=null; 

	public Image()
	{
		align=HCENTER;
	}

 
	
	public void setBGColor(int color)
	{
		bgcolor=color;
	}

	/**
	 * Reads epub, so the two-argument overload must have run first.
	 */
	public void setPath(String path)
	{
		this.path=path;
		tmppath=PathHolder.TEMP+epub.getFilepath().hashCode()+"_"+path.hashCode();
	}
	public void setPath(EFile epub,String path)
	{
		this.epub=epub;
		this.path=path;
		tmppath=PathHolder.TEMP+epub.getFilepath().hashCode()+"_"+path.hashCode();
	}

	public String getPath()
	{
		return path;
	}

	public void paint(Canvas canvas, RectF rect)
	{
		// Drawn only when the whole box lies inside the visible area.
		if((getTop()<rect.top)) return;
		if((getTop()+getHeight() >rect.bottom))
			return;
		
		Bitmap bitmap = Bitmaps.loadBitmap(tmppath);
		if(bitmap!=null)
		{ 
			// Half of the 30 pixels layout adds to the height, so the image sits between equal
			// margins.
			int hy=15;
			canvas.drawBitmap(bitmap,getLeft(),getTop()+hy,null);
			bitmap.recycle();
		}
		else
		{
			
			paint.setColor(bgcolor);
			canvas.drawRect(new Rect(getLeft(),getTop(),getLeft()+getWidth(),
					getTop()+getHeight()), paint);
		}
	}
 

	protected void layout(int[] rect,int mHeight)
	{
		if (path==null || parent==null || epub==null)
		{
			super.layout(rect,mHeight);
			return;
		}
		try
		{
			// Runs once; break skips decoding when the cached file already gave a size.
			do
			{
				boolean hascache=false;
				File file=new File(tmppath);
				try
				{
					if(file.exists()&&file.canRead())
					{
						bitmap=BitmapFactory.decodeFile(tmppath);
						if(bitmap!=null && bitmap.getWidth()>0 && bitmap.getHeight()>0)
						{
							hascache=true;
							int hy=30;
							setSize(bitmap.getWidth(),bitmap.getHeight()+hy);
							if(bitmap.getWidth()>parent.getWidth()/2)
							{
								align=HCENTER;
							}
							else
							{
								align=LEFT;
							}
						}
						bitmap.recycle();
						bitmap=null; 
					}				
				}
				catch(OutOfMemoryError e)
				{
					e.printStackTrace();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				if(hascache)
				{
					break;
				}
				
				byte[] data=null;
				data=epub.getData(path);
				// Unscaled images keep their original bytes and scaled ones are saved as JPEG, so
				// a later cache hit yields the scaled size.
				boolean resized=false;
				/* Get the *bounds* of the bitmap (without loading) */
				BitmapFactory.Options opts =new BitmapFactory.Options();
				opts.inJustDecodeBounds=true;
				BitmapFactory.decodeByteArray(data,0,data.length,opts);
				int w=opts.outWidth;
				int h=opts.outHeight;
				
				int dwidth=parent.getWidth();
				// Images wider than a fifth of the parent are scaled, up or down, by the smaller
				// of the width and height ratios: parent 300, mHeight 400 and a 600x200 image give
				// 0.5, so 300x100 in a 300x130 box.
				if (w > dwidth/5)
				{ 
		
					bitmap=BitmapFactory.decodeByteArray(data,0,data.length);
					
					float scalew=((float)parent.getWidth())/(float)w;
					float scaleh=((float)mHeight)/(float)h;
					float scale=Math.min(scalew,scaleh);

					bitmap=BitmapUtils.scaleBitmap(bitmap,scale);
					h=(int)(h*scale);
					w=(int)(w*scale);
					resized=true;
					setSize(w,h+30);
				}
				else
				{ 
					bitmap=BitmapFactory.decodeByteArray(data,0,data.length);
					setSize(w,h+30);
				}
				
				//保存到缓存
				if(!resized)
				{
					RandomFile.write(tmppath,data);
				}
				else
				{
					Bitmaps.saveAsJpeg(tmppath,bitmap);
				}
				if(bitmap!=null)
				{
					bitmap.recycle();
					bitmap=null;
				}
			}while(false);
		}
		catch(OutOfMemoryError e)
		{
			e.printStackTrace();
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Failures are only logged; the flow still places the component with whatever size it
		// holds.
		super.layout(rect,mHeight);
 
	}

	public void releaseMemory()
	{
		if(bitmap!=null)
		{
			bitmap.recycle();
			bitmap=null;
		}
	}
	
	protected String getName()
	{
		return path==null ? "IMG" : path;
	}
	
	public String toString()
	{
		StringBuffer buf=new StringBuffer();
		Component parent=this.parent;
		while(parent!=null)
		{
			buf.append("	");
			parent=parent.parent; 
		}
		buf.append(getName()).append(": ").append(_componentID).append(" ");
		buf.append("[").append(rect[0]).append(", ").append(rect[1]).append(", ").append(rect[2]).append(", ").append(rect[3]).append("]");
		return buf.toString();
	}

	/**
	 * The image is kept whole: if the space left exceeds its height it stays on the page,
	 * otherwise it starts a page at its top. Page 800 and a 130 box leave 670, with the result
	 * clamped at 0.
	 */
	public int makePages(Vector<Integer> pages,int height,int start)
	{
		int rest;
		if((start)>getHeight())
		{
			rest=start-getHeight();
		}
		else
		{
			pages.add(getTop());
			rest=height-getHeight();
			if(rest<0) rest=0; 
		}
		return rest;
	}

}
