/*
 * Opens an EPUB zip and builds its chapter list. valid() triggers a one-time open. That open finds
 * the OPF path through META-INF/container.xml or the first .opf entry, and lets EOpfParser add
 * guide references and note the NCX and cover paths. It then appends the NCX navPoints whose src
 * is not already listed. Afterwards chapters can be analysed, extracted to a directory with their
 * linked files, or read as streams and byte arrays from the shared ZipFile, which is rebuilt if a
 * read fails.
 */
package com.fenrora.reader.epub;

import android.text.TextUtils;

import org.kxml2.io.KXmlParser;
import com.fenrora.util.RandomFile;
import com.dravirio.util.PLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.amse.ys.zip.LocalFileHeader;
import org.amse.ys.zip.ZipFile;
import org.xmlpull.v1.XmlPullParser;

public class EFile {

	private ZipFile epubzip;
	
	/**
	 * Stays true until open() runs to its end without an exception.
	 */
	private boolean failed = true;

	/**
	 * Set at the start of open(), so a failed open is not retried by later valid() calls.
	 */
	private boolean isOpen = false;
	private String filepath = "";

	private String opf = null;
	private EOpfParser opfParser = null;
	private ArrayList<EChapter> chapters = new ArrayList<EChapter>();
	private String root = "";
	/**
	 * File size in bytes, cast to int and filled by open().
	 */
	private int length = 0;

	/**
	 * 构造函数
	 * 
	 * @param filepath
	 */
	public EFile(String filepath) {
		this.filepath = filepath;
		epubzip = new ZipFile(filepath);
	}

	private void open() {
		try {
			isOpen = true;

			File f = new File(filepath);
			length = (int) f.length();
			// 处理内部描述原件
			opf = readRootfile(filepath);
			// root keeps the OPF directory with its trailing slash, e.g. "OEBPS/content.opf" gives
			// "OEBPS/"; an OPF at the zip root leaves root empty.
			int index = opf.lastIndexOf('/');
			if (index > -1) {
				root = opf.substring(0, index + 1);
			}
			opfParser = new EOpfParser(root);
			InputStream opfStream = getInputStream(opf);
			try {
				opfParser.parse(chapters, opfStream);
			} finally {
				if (opfStream != null) {
					opfStream.close();
				}
			}

			// 把来自opf文件的文件来源都保存起来，后面的ncx如果已存在就丢弃
			Hashtable<String, String> temps = new Hashtable<String, String>();
			int size = chapters.size();
			for (int i = 0; i < size; i++) {
				EChapter ec = chapters.get(i);
				temps.put(ec.getSrc(), ec.getSrc());
			}

			ENcxParser ncx = new ENcxParser(root);
			// getNcx falls back to "toc.ncx" when the OPF names no NCX item.
			InputStream ncxStream = getInputStream(opfParser.getNcx());
			ArrayList<EChapter> list;
			try {
				list = ncx.parse(ncxStream);
			} finally {
				if (ncxStream != null) {
					ncxStream.close();
				}
			}
			size = list.size();
			for (int i = 0; i < size; i++) {// 处理NCX目录
				EChapter ec = list.get(i);
				if (!temps.containsKey(ec.getSrc())) {
					temps.put(ec.getSrc(), ec.getSrc());
					chapters.add(ec);
				}
			}
			temps.clear();
			// Reached only when every step above succeeded; an exception leaves failed true and
			// chapters possibly partly filled.
			failed = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the full-path of the first rootfile element in container.xml. Without that entry or
	 * element it falls back to the first zip entry ending in .opf, and finally to "content.opf".
	 */
	private String readRootfile(String filepath) throws Exception {
		String s = "META-INF/container.xml";

		if (epubzip.entryExists(s)) {
			KXmlParser parser = new KXmlParser();
			InputStream container = getInputStream(s);
			try {
			parser.setInput(new BufferedReader(new InputStreamReader(
					container, "utf-8"), 8192));

			int eventType = parser.getEventType();
			String name;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					name = parser.getName().toLowerCase();
					if ("rootfile".equals(name)) {
						return parser.getAttributeValue("", "full-path");
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				eventType = parser.next();
			}
			} finally {
				if (container != null) {
					container.close();
				}
			}
		}

		String opfPath = "content.opf";
		List<LocalFileHeader> files = epubzip.getArchiveEntries();
		Iterator<LocalFileHeader> item = files.iterator();
		while (item.hasNext()) {
			LocalFileHeader bf = item.next();
			s = bf.getEntryName();
			if (s.endsWith(".opf")) {
				opfPath = s;
				break;
			}
		}
		return opfPath;
	}

	/**
	 * 校验epub文件是否正常
	 * @return
	 */
	public boolean valid() {
		if (!isOpen) {
			open();
		}
		// Needs at least one chapter, so an EPUB with neither guide references nor NCX entries
		// counts as invalid.
		return !failed && chapters.size() > 0;
	}	
	
	/**
	 * 获得封面的链接
	 * @return
	 */
	public String getCoverPath(){
		// Relies on opfParser from open(), so valid() must run first. When the OPF gave no cover,
		// this returns the first entry whose lowercased name contains "cover." and ends in an
		// image extension, in its original case, or null if there is none.
		String href = opfParser.getCoverHref();
		if(TextUtils.isEmpty(href)){
			ZipFile zipfile = new ZipFile(filepath);
			List<LocalFileHeader> files = zipfile.getArchiveEntries();
			Iterator<LocalFileHeader> item = files.iterator();
			
			while (item.hasNext()) {
				LocalFileHeader bf = item.next();
				String name = bf.getEntryName();
				href = name.toLowerCase();
				if (href.indexOf("cover.")>-1&& (href.endsWith(".png") 
						|| href.endsWith(".jpg") || href.endsWith(".jpeg")
						|| href.endsWith(".gif")) ) {
					return name;
				}
			}
			return null;
		}
		return href;
	}
	
	/**
	 * 分析章节
	 * @param index 指定章节
	 */
	public void analysisChapter(int index) {
		int count = chapters.size();
		for (int i = 0; i < count; i++) {
			// -1 analyses every chapter, any other index only that one; the first exception stops
			// the loop, leaving later chapters unanalysed.
			if (index == -1 || index == i) {
				try {
					EChapter cp = chapters.get(i);
					cp.analysis(this);
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
		}
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		int size = chapters.size();
		for (int i = 0; i < size; i++) {
			EChapter cp = chapters.get(i);
			sb.append(cp.getType()).append(" - ").append(cp.getText())
					.append(" - ").append(cp.getSrc()).append("\r\n");
		}
		return sb.toString();
	}

	/**
	 * 加载压缩包中某一项的数据
	 * @param path
	 * @return
	 */
	public byte[] getData(String path) {
		try {
			LocalFileHeader file = epubzip.getEntry(path);
			int count = 0;
			// The array is sized from the entry's total size; reading stops once that many bytes
			// have arrived or the stream ends.
			int length_all = (int) file.getTotalSize();
			byte[] bs = new byte[length_all];
			byte[] buffer = new byte[4096];
			InputStream is = getInputStream(file.getEntryName());
			try {
				while (length_all > 0
						&& (count = is.read(buffer)) > 0) {
					// The write offset equals the bytes already read: for 10000 bytes the first
					// 4096 go to 0, the next 4096 to 4096 and the last 1808 to 8192.
					System.arraycopy(buffer, 0, bs, bs.length - length_all, count);
					length_all -= count;
				}
			} finally {
				is.close();
			}
			return bs;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public long getLength() {
		return length;
	}

	public int chapterSize() {
		return chapters.size();
	}
	
	public ArrayList<EChapter> getChapters(){
		return chapters;
	}

	/**
	 * 获得某一章的path
	 * @param index
	 * @return
	 */
	public EChapter getChapterPath(int index) {
		// Out-of-range indexes give null rather than throwing.
		return (index > -1 && index < chapterSize()) ? chapters.get(index)
				: null;
	}

	/**
	 * 获得某一章的名字
	 * @param path
	 * @return
	 */
	public String getChapterName(String path) {
		if (path != null) {
			int size = chapters.size();
			for (int i = 0; i < size; i++) {
				EChapter ec = chapters.get(i);
				// Exact match on src, so the path must carry root and any anchor just as stored.
				if (path.equals(ec.getSrc())) {
					return ec.getText();
				}
			}
		}
		return null;
	}

	public void extract(int index, String dir) throws Exception {
		EChapter ec = getChapterPath(index);
		extract(ec, dir);
	}

	/**
	 * 把压缩文件中的一项解出来
	 * @param ec
	 * @param dir
	 * @throws Exception
	 */
	public void extract(EChapter ec, String dir) throws Exception {
		// The chapter file and then each external file are written under dir, each target passing
		// resolveTarget first.
		RandomFile.write(resolveTarget(dir, ec.getSrc()), getInputStream(ec.getSrc()));
		Vector<String> external = ec.getExternal();
		int size = external.size();
		for (int i = 0; i < size; i++) {
			RandomFile.write(resolveTarget(dir, external.elementAt(i)),
					getInputStream(external.elementAt(i)));
		}
	}

	/**
	 * Checks that an entry name stays inside dir: both paths are made canonical and the target
	 * must start with the base. E.g. dir "/sdcard/book/" with name "../x.css" resolves to
	 * "/sdcard/x.css", fails the check and throws. The returned path is the plain dir + name.
	 */
	private static String resolveTarget(String dir, String name) throws IOException {
		String target = new File(dir + name).getCanonicalPath();
		String base = new File(dir.length() > 0 ? dir : ".").getCanonicalPath();
		// Adding the separator when dir names a directory keeps "/a/b/" from accepting a sibling
		// such as "/a/bc/x".
		if (dir.length() == 0 || dir.endsWith("/") || dir.endsWith(File.separator)) {
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
		}
		if (!target.startsWith(base)) {
			throw new IOException("Entry outside target directory: " + name);
		}
		return dir + name;
	}

	/**
	 * Returns null when the index is out of range or the stream cannot be opened, since the
	 * exception is swallowed.
	 */
	public InputStream getInputStream(int index) {
		InputStream is = null;
		try {
			EChapter ec = chapters.get(index);
			String text = ec.getSrc();
			// Cuts at the first '#'; the loop ends after one pass because the remaining text holds
			// no '#'.
			int i = text.indexOf('#');
			while (i > -1) {
				text = text.substring(0, i);
				i = text.indexOf('#');
			}
			is = getInputStream(text);
		} catch (Exception e) {

		}
		return is;
	}

	/**
	 * 获取输入流
	 * @param path
	 * @return
	 */
	public InputStream getInputStream(String path) {
		PLog.v("EFile", "path: " + path);
		String text = path;
		int i = text.indexOf('#');
		while (i > -1) {
			text = text.substring(0, i);
			i = text.indexOf('#');
		}
		PLog.v("EFile", "name: " + text);
		InputStream is = null;
		try {
			// The zip is opened lazily here and in getZipFile.
			if(epubzip == null){
				epubzip = new ZipFile(filepath);
			}
			is = epubzip.getInputStream(text);
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the zip is rebuilt from filepath and read once more; null comes back
			// if that retry throws an IOException.
			epubzip = new ZipFile(filepath);
			try{//重试
				is = epubzip.getInputStream(text);
			}catch (IOException e2) {
				e2.printStackTrace();
			}
			
		}
		return is;
	}

	public ZipFile getZipFile() {
		if(epubzip == null){
			epubzip = new ZipFile(filepath);
		}
		return epubzip;
	}

	public String getFilepath() {
		return filepath;
	}	
}
