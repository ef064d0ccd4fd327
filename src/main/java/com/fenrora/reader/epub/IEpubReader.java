/*
 * Common contract for a reader of one chapter: the caller draws with onDraw, asks about bof, eof
 * and hasContent, turns pages with trunpage, and saves or restores its place with getPosition and
 * setPosition.
 */
package com.fenrora.reader.epub;

import android.graphics.Canvas;

public interface IEpubReader{
	public boolean EPUBCOLOR = false;

	public void onDraw(Canvas canvas,  int trun);

	
	public boolean eof();
	public boolean bof();
	public boolean hasContent(int dir);
	public void trunpage(int dir);
	public void releaseMemory();
	
	public int getPosition();
	public int getPercent();
	public void setPosition(int offset);

}
