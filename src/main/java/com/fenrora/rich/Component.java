/*
 * Base of a flow layout. Each component keeps its box as x, y, width, height. In layout it places
 * itself against a cursor array of the same shape, shared by all children of its Container. The
 * cursor holds the next free x, the current line's top, the width left on that line and the line's
 * height so far. Subclasses add painting and page splitting.
 */
package com.fenrora.rich;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Vector;

public abstract class Component
{
	public static final int LEFT =1<<0;
	public static final int HCENTER=1<<1;
	public static final int RIGHT=1<<2;
	public static final int TOP=1<<3;
	public static final int VCENTER=1<<4;
	public static final int BOTTOM=1<<5;
	
	protected final static  boolean debug=true;
	/**
	 * Shared counter; each new instance takes the next value as its _componentID.
	 */
	public static int cmpid=1;
	protected int _componentID=cmpid++;
	protected Paint paint=new Paint();
	/**
	 *  x y w h
	 */
	protected int[] rect=new int[4];
	protected int[] minRect=new int[4];
	protected Container parent=null;
	protected Integer filledColor=null;
	protected int align=TOP|LEFT;
	/**
	 * Previous and next siblings, linked by Container.add.
	 */
	protected Component leftc=null;
	protected Component rightc=null;
	/**
	 * A negative value keeps the component on the current line when it fits; zero or more forces a
	 * new line and adds that many pixels of gap above it.
	 */
	public byte followed=-1;

	public Component()
	{
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(1);
		paint.setStrokeCap(Paint.Cap.BUTT);
	}
	public void setSize(int w,int h)
	{
		rect[2]=w;
		rect[3]=h;
	}
 
	public void paint(Canvas canvas, RectF rect)
	{
	} 
	
	public int getLeft()
	{
		return rect[0];
	}

	public int getTop()
	{
		return rect[1];
	}

	public int getWidth()
	{
		return rect[2];
	}

	public int getHeight()
	{
		 return rect[3];
	}

	public void setLeft(int x)
	{
		rect[0]=x;
	}

	public void setTop(int y)
	{
		rect[1]=y;
	}

	public void setWidth(int w)
	{
		rect[2]=w;
	}

	public void setHeight(int h)
	{
		rect[3]=h;
	}

	/**
	 * parent is read on every path, so the component must have been added to a Container first.
	 * With gravity 1, a component taller than the line so far also wraps: for cursor [0,20,300,0],
	 * a 100x40 child wraps to (0,20) and leaves the cursor at [100,20,200,40].
	 */
	protected void layout(int[] rect,int mHeight)
	{ 
		boolean wrap=false;
		
		if (getWidth()>rect[2] || followed>-1)
		{
			wrap=true; 
		}
		if (!wrap)
			if (parent.gravity==1)
				if (getHeight()>rect[3])
					wrap=true;

		if (wrap)
		{ 
			// begin at next line
			setLeft(parent.getLeft());
			setTop(rect[1]+rect[3]+(followed==-1?0:followed));
			
			rect[0]=parent.getLeft()+getWidth();
			rect[1]=rect[1] + rect[3]+(followed==-1?0:followed);
			rect[2]=parent.getWidth()-getWidth();
			rect[3]=getHeight();
		}
		else
		{
			// continue parent's direction
			setLeft(rect[0]);
			setTop(rect[1]);
			
			rect[0]=rect[0]+getWidth();
			rect[2]=rect[2]-getWidth();
			if (rect[3]<1)
				rect[3]=getHeight();
			else
			{
				if(parent.gravity==1)
					rect[3]=getHeight();
				else
				{
					rect[3]=Math.max(getHeight(), rect[3]);
				}
			}
		}
	}
	
	
	/**
	 * Takes the page start list, the page height and the space left on the current page, and
	 * returns the space left after this component, adding a page start when it needs a new page.
	 */
	public abstract int makePages(Vector<Integer> pages,int height,int start);
	
	public void releaseMemory()
	{
		
	}
	protected String getName()
	{
		return "Component";
	}

	/**
	 * DEBUG用
	 */
	public String toString()
	{
		StringBuffer buf=new StringBuffer();
		Component parent=this.parent;
		// One tab per ancestor, so nested output reads as a tree.
		while(parent!=null)
		{
			buf.append("	");
			parent=parent.parent; 
		}
		buf.append(getName()).append(": ");
		buf.append("[").append(rect[0]).append(", ").append(rect[1]).append(", ").append(rect[2]).append(", ").append(rect[3]).append("]");
		return buf.toString();
	}
}
