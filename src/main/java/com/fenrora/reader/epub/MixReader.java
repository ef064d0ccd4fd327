/*
 * Lays out a rich chapter of text and images once, in the constructor, through the rich XmlParser
 * into a Container. It then splits the laid-out height into pages and stores each page's starting
 * y in pages. Drawing, paging and positions all work on indices into that list. currentPage is the
 * page on display; onDraw can draw a neighbouring page without moving, trunpage moves, and
 * getPosition and setPosition map between a page and its starting y.
 */
package com.fenrora.reader.epub;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import com.fenrora.reader.bean.ReadConfigureBean;
import com.fenrora.rich.Container;
import com.fenrora.rich.RText;
import com.fenrora.rich.XmlParser;

import java.io.InputStream;
import java.util.Vector;

public class MixReader implements IEpubReader{
	private String path="";
	private Container container = new Container();

	private int verticalOffset = 0;
	private int width;
	private int height;

	private int currentPage = 0;
	private Vector<Integer> pages = new Vector<Integer>();

	private EFile epub;
	private int index = 0, chapterCount = 0;
	public MixReader(EFile epub, String path, int width, int height, 
			ReadConfigureBean readConfigureBean, int index, int chapterCount){
		this.epub = epub;
		this.path = path;
		this.width = width;
		this.height = height;
		this.index = index;
		this.chapterCount = chapterCount;
		
		// Parsing is tried twice, reopening the stream each time. If both attempts fail, the
		// container shows the first attempt's error message in red, so the chapter still lays out
		// and draws.
		try{
			InputStream is = epub.getInputStream(path);
			XmlParser xml = new XmlParser(epub);
			xml.parse(path, null, is, readConfigureBean);
			container = xml.getContainer();
		}
		catch (Exception e){
			e.printStackTrace();
			try{

				InputStream is = epub.getInputStream(path);

				XmlParser xml = new XmlParser(epub);
				xml.parse(path, null, is, readConfigureBean);

				container = xml.getContainer();
			}
			catch (Exception e1){
				e1.printStackTrace();
				RText rt = new RText();
				rt.setTextColor(Color.RED);
				rt.setText("错误原因: " + e.getLocalizedMessage() + "\r\n请将文件发送至 support@reader.example，协助我们改进产品，谢谢！");
				container.add(rt);
				
			}
		}
		// Width must be set before layout, and layout must finish before makePages, because pages
		// are cut from the laid-out height.
		container.setWidth(width);
		container.layout(height);


	
		currentPage = 0;
		this.pages.clear();
		// Page 0 always starts at y 0; makePages appends the later starts. As a result, pages
		// never becomes empty here.
		this.pages.add(0);
		container.makePages(this.pages, height, height);
		
		
	}
	
    public boolean bof(){
		return currentPage == 0;
	}
    
	public boolean eof(){
		// True on the last page. A chapter that fits on one page is both bof and eof.
		return currentPage >= pages.size() - 1;
	}
	
	// dir: -1 page up, 1 page down, 99 to last page
	public boolean hasContent(int dir){
		switch(dir){
		case 1:
			return currentPage < pages.size() - 1;
		case -1:
			return currentPage > 0;
		case 99:
			return currentPage < pages.size() - 1;
		}
		return true;
	}
	
    public void onDraw(android.graphics.Canvas canvas, int dir){
    	
    	int curPage = currentPage;
    	
    	// Picks which page to draw without changing currentPage: -1 is the previous page, 1 the
    	// next, 99 the last, each clamped to the list. Any other value draws the current page.
    	switch(dir){
		case -1:
			curPage += -1;
			curPage = curPage < 0 ? 0 : curPage;
			break;
		case 1:
			curPage += 1;
			if (curPage > pages.size() - 1){
				curPage = pages.size() -1;
			}
			
			break;
		case 99:
			curPage = pages.size() -1;
			break;
		}

		int begin = pages.elementAt(curPage);
		int offset = height;
		// A page's height is the distance to the next page's start, and the last page runs to the
		// container's bottom. For example, with starts {0, 800, 1500} and a container height of
		// 2000, page 2 covers 1500 to 2000.
		if (curPage < pages.size() - 1)
			offset = pages.elementAt(curPage+1) - pages.elementAt(curPage);
		else
			offset =container.getHeight() - pages.elementAt(curPage);
    	RectF rect = new RectF(0, begin ,width, begin + offset);
    	// Shifts the canvas up so the page's start lands at the top of the view; the second
    	// translate undoes the shift after painting.
    	canvas.translate(0, -begin);
		container.paint(canvas, rect);

		canvas.translate(0, begin);
    }
	
    public void trunpage(int nDir){
		switch(nDir){
		case -1:
			currentPage--;
			currentPage = currentPage < 0 ? 0 : currentPage;
			break;
		case 1:
			currentPage++;
			currentPage = currentPage > pages.size() -1 ? pages.size() -1 : currentPage;
			break;
		case 99:
			currentPage = pages.size() -1;
			break;
		}
	}

    public void releaseMemory() {
		if (container != null) container.releaseMemory();
	}

	@Override
	public int getPosition() {
		// Clamps currentPage into range before reading its start offset.
		currentPage =  currentPage < 0 ? 0 : currentPage;
		currentPage =  currentPage > pages.size() -1 ? pages.size() -1 : currentPage;
		return pages.elementAt(currentPage);
		
	}

	@Override
	public int getPercent() {
		int percent = 0;
		if (container.getHeight() > 0){
	    	int offset = pages.elementAt(currentPage);
	    	// Within-chapter progress is divided by chapterCount and added to the chapter's share
	    	// of the book. For index 2 of 10, with the page start halfway down the container: 5000
	    	// / 10 + 2000 = 2500.
	    	long chapterPercent = offset * 10000L  / container.getHeight(); 
	    	long percentOfBook = index * 10000L / chapterCount;
	    	percent = (int)(chapterPercent/chapterCount + percentOfBook);
		}
		return percent;
	}

	@Override
	public void setPosition(int offset) {
		currentPage = 0;
		int nPages = pages.size();
				
		// Stops at the first page whose start is at or after offset, or falls back to the last
		// page. For example, with starts {0, 800, 1600}, offset 800 gives page 1 and offset 900
		// gives page 2.
		while (currentPage < nPages && pages.elementAt(currentPage) < offset) {
			currentPage++;
		}
		if (nPages > 0 && currentPage > nPages - 1) {
			currentPage = nPages - 1;
		}
		
	}


}
