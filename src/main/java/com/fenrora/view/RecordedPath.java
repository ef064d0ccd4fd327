/*
 * Path subclass whose toString, lineTo and moveTo pass straight to Path, so in shown use it
 * behaves as a plain Path.
 */
package com.fenrora.view;

import android.graphics.Canvas;
import android.graphics.Path;

import java.util.Vector;

public class RecordedPath extends Path
{
  private static final boolean DEBUG = false;

  private Vector<float[]> points = new Vector<float[]>();

  @Override
  public String toString()
  {
    return super.toString();
  }

  @Override
  public void lineTo(float x, float y)
  {
    super.lineTo(x, y);
  }

  @Override
  public void moveTo(float x, float y)
  {
    super.moveTo(x, y);
  }

  public void drawOn(Canvas canvas, int color)
  {
	  
  }

}
