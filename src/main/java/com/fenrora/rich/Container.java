/*
 * Holds child components in insertion order and lays them out by handing one shared cursor array
 * to each child in turn, so each child starts where the previous one ended. A second pass then
 * shifts centred and right-aligned children. Painting, page splitting and memory release go to the
 * children in the same order.
 */
package com.fenrora.rich;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.Vector;

public class Container extends Component
{
	protected Vector<Component> components=new Vector<Component>();
	/**
	 * A value of 1 makes Component.layout break the line before any child taller than the current
	 * line.
	 */
	protected int gravity=1;
	protected Component last=null;

	public Container()
	{

	} 
	
	public void add(Component c)
	{
		c.parent=this;
		components.add(c);

		if (last!=null)
		{
			last.rightc=c;
			c.leftc=last;
		}
		last=c;
	}
 
	public void paint(Canvas canvas, RectF rect)
	{
		int size=components.size();
		for (int i=0;i<size;i++)
		{
			Component c=components.elementAt(i);
			c.paint(canvas, rect);
		}
	} 
	protected void layout(int[] rect, int mHeight)
	{
		int size=components.size();
		
		for (int i=0;i<size;i++)
		{
			Component c=components.elementAt(i);
			c.layout(rect,mHeight);
		} 
		reLayout();
	}

	/**
	 * Each child is shifted by the gap between the container's width and its own width, counted
	 * from its laid-out left: for width 300 and a 100-wide child, HCENTER moves it 100 and RIGHT
	 * moves it 200.
	 */
	private void reLayout()
	{
		int size=components.size();
		for (int i=0;i<size;i++)
		{
			Component c=components.elementAt(i);
			if((c.align&(HCENTER))==(HCENTER))
			{
				int offset=getWidth()-c.getWidth();
				if(offset>0)
					c.setLeft(c.getLeft()+offset/2);
			}
			else if((c.align&(RIGHT))==(RIGHT))
			{
				int offset=getWidth()-c.getWidth();
				if(offset>0)
					c.setLeft(c.getLeft()+offset);
			}
		}
	}

	
	public void layout(int mHeight)
	{ 
		// The cursor starts 20 pixels down, with the full width and an empty line.
		int[] rect=new int[4];
		rect[0]=0;
		rect[1]=20;
		rect[2]=this.getWidth();
		rect[3]=0;
		
		layout(rect,mHeight);
		// Height is the bottom of the last line plus a 20-pixel margin; cursor y 200 and line
		// height 40 give 260.
		setHeight(rect[1]+(rect[3]>0 ? rect[3] : 0));
		setHeight(getHeight()+20);
	}

	public void clear()
	{
		// Reset so the next add does not link to a removed child.
		last=null;
		components.removeAllElements();
	}
	
	public void releaseMemory()
	{
		int size=this.components.size();
		for (int i=0;i<size;i++)
		{
			Component c=components.elementAt(i);
			c.releaseMemory();
		}
		System.gc();
	}
	protected String getName()
	{
		return "C";
	}
	
	public String toString()
	{
		StringBuffer buf=new StringBuffer();
		int size=components.size();
		for (int i=0;i<size;i++)
		{
			Component c=components.elementAt(i);
		 	buf.append(c.toString()).append("\r\n");
		}
		return buf.toString();
	}
	public int makePages(Vector<Integer> pages,int height,int start)
	{
		int rest=start;
		int size=components.size();
		for (int i=0;i<size;i++)
		{
			Component c=components.elementAt(i);
			rest=c.makePages(pages,height,rest);
		}
		return rest;
	}

}
