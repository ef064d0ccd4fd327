/*
 * Reads an EPUB packed as a zip archive. open lists the archive's entry names through a
 * ZipExtractor, and parseNcx parses the first entry whose name ends with ".ncx" as UTF-8 into nav
 * points. The chapter methods then turn a chapter index into that nav point's entry path, title,
 * sizes or stream. Calls must come in the order open, parseNcx, then the index-based chapter
 * methods, because those read ncxParser without a null check.
 */
package com.dravirio.content;

import android.text.TextUtils;

import com.dravirio.log.AppLog;
import com.dravirio.log.ZipExtractor;

import java.io.InputStream;
import java.util.ArrayList;

public class EpubSource {
	private ZipExtractor extractor = null;
	
	private String path;
	private NcxParser ncxParser = null;
	/**
	 * Entry names as the extractor lists them; hasEntry matches them exactly, findEntry by suffix.
	 */
	private String[] entryNames = null;
	
	public String getChapterPath(int idx) {
		if(idx > -1 && idx < ncxParser.getNavPoints().size()) {
			return ncxParser.getNavPoints().get(idx).path;
		}
		return null;
	}
	
	private boolean hasEntry(String entryName) {
		boolean found = false;
		for(String n:entryNames) {
			if(n.equals(entryName)) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	/**
	 * Returns the first listed name ending with the given text, so "cover.jpg" matches
	 * "OEBPS/images/cover.jpg". Gives null when nothing matches or nothing is open.
	 */
	private String findEntry(String entryName) {
		if(entryNames != null) {
			for(String n:entryNames) {
				if(n.endsWith(entryName)) {
					return n;
				}
			}
		}
		return null;
	}
	
	public boolean open(String path) {
		boolean result = false;
		this.path = path;
		extractor = new ZipExtractor();
		if(extractor.openPath(this.path)) {
			entryNames = extractor.listNames();
			result = true;
		}
		else {
			AppLog.logError("EpubSource\t该Zip文件有问题，无法解压获取内容");
			this.path = null;
			extractor = null;
		}
		return result;
	}
	
	/**
	 * 解析 ncx
	 * @return true 成功 false 失败
	 */
	public boolean parseNcx() {
		boolean result = false;
		// Only the first ".ncx" entry in listing order is used; with none, false is returned and
		// ncxParser keeps its earlier value.
		String ncx = findEntry(".ncx");
		if(ncx != null) {
			try {
				ncxParser = new NcxParser();
				ncxParser.setPath(ncx);
				
				ncxParser.parse(extractor.openStream(ncx), "utf-8");
				// A table with zero nav points counts as failure, yet the parser stays set, so
				// getTitle and getAuthor still answer.
				if(ncxParser.getNavPoints().size() > 0) {
					result = true;
				}
				else {
					AppLog.logError("EpubSource\t分析ncx文件后发现节点数为0");
				}
			} catch (Exception e) {
				AppLog.logError("EpubSource\t解析ncx文件时发生错误了");
				ncxParser = null;
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	public InputStream openEntry(String entry) {
		if(hasEntry(entry)) {
			return extractor.openStream(entry);
		}
		return null;
	}
	
	public long[] getChapterSizes() {
		ArrayList<NcxParser.NavPoint> navPoints = ncxParser.getNavPoints();
		long[] sizes = new long[navPoints.size()];
		for(int i=0;i<navPoints.size();i++) {
			sizes[i] = extractor.findEntry(navPoints.get(i).path).getSize();
		}
		return sizes;
	}
	
	/**
	 * Gives -1 for an index outside the chapter list, otherwise the uncompressed size the
	 * extractor reports for that chapter's entry.
	 */
	public long getChapterSize(int idx) {
		if(idx > -1 && idx < ncxParser.getNavPoints().size()) {
			ArrayList<NcxParser.NavPoint> navPoints = ncxParser.getNavPoints();
			return extractor.findEntry(navPoints.get(idx).path).getSize();
		}
		return -1;
	}
	
	public long getChapterCompressedSize(int idx) {
		if(idx > -1 && idx < ncxParser.getNavPoints().size()) {
			ArrayList<NcxParser.NavPoint> navPoints = ncxParser.getNavPoints();
			return extractor.findEntry(navPoints.get(idx).path).getCompressedSize();
		}
		return -1;
	}
	
	/**
	 * Compares whole paths and returns the first matching index, or -1 for a null, empty or
	 * unknown path.
	 */
	public int indexOfChapter(String chapterPath) {
		if(!TextUtils.isEmpty(chapterPath)) {
			ArrayList<NcxParser.NavPoint> navPoints = ncxParser.getNavPoints();
			int idx = -1;
			for(int i=0;i<navPoints.size();i++) {
				if(chapterPath.equals(navPoints.get(i).path)) {
					idx = i;
					break;
				}
			}
			return idx;
		}
		return -1;
	}
	
	/**
	 * Copies the first entry whose name ends with "cover.jpg" to the given path; with no such
	 * entry nothing is written.
	 */
	public void saveCover(String path) {
		if(extractor != null) {
			String coverJpg = findEntry("cover.jpg");
			if(coverJpg != null) {
				extractor.extractEntry(coverJpg, path);
			}
		}
	}
	
	public InputStream openChapter(int idx) {
		if(idx > -1 && idx < ncxParser.getNavPoints().size()) {
			return extractor.openStream(ncxParser.getNavPoints().get(idx).path);
		}
		return null;
	}
	
	public String getTitle() {
		if(ncxParser != null) {
			return ncxParser.getTitle();
		}
		return null;
	}
	
	public String getAuthor() {
		if(ncxParser != null) {
			return ncxParser.getAuthor();
		}
		return null;
	}
	
	public ArrayList<NcxParser.NavPoint> getChapters() {
		if(ncxParser != null) {
			return ncxParser.getNavPoints();
		}
		return null;
	}
	
	public String getChapterTitle(int idx) {
		if(idx > -1 && idx < ncxParser.getNavPoints().size()) {
			return ncxParser.getNavPoints().get(idx).title;
		}
		return null;
	}
	
	public void close() {
		if(extractor != null) {
			extractor.close();
		}
		if(ncxParser != null) {
			ncxParser.clear();
		}
		entryNames = null;
	}
}
