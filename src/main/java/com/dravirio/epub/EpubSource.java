/*
 * Opens an EPUB as a zip archive and maps its NCX navigation points to chapter indices, paths,
 * titles, sizes and streams. setEpubFullName must succeed first, since it loads the entry-name
 * list that the lookup helpers search. setNcxFromEpub then parses the first entry ending in
 * ".ncx". The index-based methods dereference the NCX without a null check and need that parse to
 * have run, while the title, author and nav-point getters return null instead. recycle releases
 * the archive and the NCX data.
 */
package com.dravirio.epub;

import android.text.TextUtils;

import com.dravirio.util.AntUnzip;
import com.dravirio.util.PLog;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.tools.zip.ZipEntry;

public class EpubSource {
	private AntUnzip epubUnzip = null;
	private EpubNcx epubNcx = null;
	private String[] epubFileArray = null;
	private String epubFullName;
	
	/**
	 * On failure the name and archive are reset to null and false is returned; each call creates a
	 * new archive object.
	 */
	public boolean setEpubFullName(String fullName) {
		epubFullName = fullName;
		epubUnzip = new AntUnzip();
		if (epubUnzip.setFile(epubFullName)) {
			epubFileArray = epubUnzip.getNameArray();
			return true;
		} else {
			PLog.e("EpubSource\t该Zip文件有问题，无法解压获取内容");
			epubFullName = null;
			epubUnzip = null;
			return false;
		}
	}

	public boolean setNcxFromEpub() {
		// Takes the first entry ending in ".ncx", in archive order.
		String path = findNameByExtensionFromArray(".ncx");
		if (path != null) {
			try {
				epubNcx = new EpubNcx();
				epubNcx.setNcxFullName(path);
				// The NCX stream is always parsed as UTF-8.
				epubNcx.parserXmlNCX(epubUnzip.getInputStream(path), "utf-8");
				if (epubNcx.getNavPoints().size() > 0) {
					return true;
				} else {
					// Zero nav points returns false but keeps the parsed NCX, so title and author
					// stay readable.
					PLog.e("EpubSource\t分析ncx文件后发现节点数为0");
				}
			} catch (Exception e) {
				PLog.e("EpubSource\t解析ncx文件时发生错误了");
				// The NCX is discarded only when parsing throws.
				epubNcx = null;
				e.printStackTrace();
			}
		}
		return false;
	}

	public String getWebPagePath(int webPageId) {
		// Valid ids run from 0 to the nav point count minus one; others give null.
		if (webPageId > -1 && webPageId < epubNcx.getNavPoints().size()) {
			return epubNcx.getNavPoints().get(webPageId).path;
		}
		return null;

	}

	public int getWebPageId(String webPagePath) {
		// Exact path match by linear search; an empty path or no match gives -1.
		if (!TextUtils.isEmpty(webPagePath)) {
			ArrayList<EpubNcx.NavPoint> navPoints = epubNcx.getNavPoints();
			for (int i = 0; i < navPoints.size(); i++) {
				if (webPagePath.equals(navPoints.get(i).path)) {
					return i;
				}
			}
		}
		return -1;

	}

	public String getWebPageCatalogue(int webPageId) {
		if (webPageId > -1 && webPageId < epubNcx.getNavPoints().size()) {
			return epubNcx.getNavPoints().get(webPageId).title;
		}
		return null;

	}

	public long getWebPageUncompressSize(int webPageId) {
		if (webPageId > -1 && webPageId < epubNcx.getNavPoints().size()) {
			ZipEntry zipEntry = epubUnzip.getZipEntry(epubNcx.getNavPoints()
					.get(webPageId).path);
			// -1 is returned for a bad id, and the zip entry itself may report -1 when its size is
			// unknown.
			return zipEntry.getSize();
		}
		return -1;
	}

	public long getWebPageCompressSize(int webPageId) {
		if (webPageId > -1 && webPageId < epubNcx.getNavPoints().size()) {
			ZipEntry zipEntry = epubUnzip.getZipEntry(epubNcx.getNavPoints()
					.get(webPageId).path);
			return zipEntry.getCompressedSize();
		}
		return -1;

	}

	public long[] getWebPageUncompressSizes() {
		ArrayList<EpubNcx.NavPoint> navPoints = epubNcx.getNavPoints();
		// Array index i holds the size of nav point i.
		long[] uncompressSizes = new long[navPoints.size()];
		for (int i = 0; i < navPoints.size(); i++) {
			ZipEntry zipEntry = epubUnzip.getZipEntry(navPoints.get(i).path);
			uncompressSizes[i] = zipEntry.getSize();
		}
		return uncompressSizes;
	}

	public InputStream getFileInputStream(String fileName) {
		// Only names present verbatim in the archive's entry list are opened.
		if (containFile(fileName)) {
			return epubUnzip.getInputStream(fileName);
		} else {
			return null;
		}
	}

	public InputStream getFileInputStream(int partId) {
		if (partId > -1 && partId < epubNcx.getNavPoints().size()) {
			return epubUnzip.getInputStream(epubNcx.getNavPoints().get(partId).path);
		}
		return null;
	}

	public String getEpubTitle() {
		if (epubNcx != null) {
			return epubNcx.getEpubTitle();
		}
		return null;
	}

	public String getEpubAuthor() {
		if (epubNcx != null) {
			return epubNcx.getEpubAuthor();
		}
		return null;
	}

	public ArrayList<EpubNcx.NavPoint> getNavPoints() {
		if (epubNcx != null) {
			return epubNcx.getNavPoints();
		}
		return null;
	}

	public void saveCover(String newFullName) {
		if (epubUnzip != null) {
			// Uses the first entry whose name ends in "cover.jpg"; nothing is written when there
			// is none.
			String fileName = findNameByExtensionFromArray("cover.jpg");
			if (fileName != null) {
				epubUnzip.unZipItem(fileName, newFullName);
			}
		}
	}

	private boolean containFile(String filePath) {
		boolean result = false;
		for (String temp : epubFileArray) {
			if (temp.equals(filePath)) {
				result = true;
				break;
			}
		}
		return result;

	}

	private String findNameByExtensionFromArray(String extension) {
		// With no name list loaded, every lookup returns null.
		if (epubFileArray != null) {
			for (String temp : epubFileArray) {
				if (temp.endsWith(extension)) {
					return temp;
				}
			}
		}
		return null;
	}

	/**
	 * Clears the name list, so later cover and NCX lookups find nothing.
	 */
	public void recycle() {
		if (epubUnzip != null) {
			epubUnzip.destroy();
		}
		if (epubNcx != null) {
			epubNcx.recycle();
		}
		epubFileArray = null;
	}

}
