package com.fenrora.reader;

import com.fenrora.core.util.PathHolder;
import com.fenrora.util.Utility;
import com.dravirio.util.PLog;

import java.io.File;
import java.io.IOException;

import org.amse.ys.zip.LocalFileHeader;
import org.amse.ys.zip.ZipFile;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EpubContentHandle extends DefaultHandler {

	private static final String TAG = "EPUBCONTENTHANDLE";

	private static final String[] ACCEPT_TAG = new String[] { "p", "h1", "h2", "h3", "h4", "h5", "h6", "h7", "td", "tr", "table" };

	private boolean oneimage = false;

	private String imagesrc = null;

	private ZipFile zipfile = null;

	/**
	 * Once set, later block tags no longer change oneimage.
	 */
	private boolean cancel = false;

	private int imagecount = 0;

	/**
	 * Directory part of the chapter's file name including the slash, for example
	 * "OEBPS/text/ch1.xhtml" gives "OEBPS/text/", and it is empty when the name has no slash.
	 */
	private String root = "";

	public EpubContentHandle(ZipFile zipfile, String filename) {
		this.zipfile = zipfile;
		try {
			int index = filename.lastIndexOf("/");
			if (index > -1) {
				root = filename.substring(0, index + 1);
			}
		} catch (Exception ex) {

		}
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if ("img".equals(localName)) {
			imagecount++;
			if (imagecount == 1) {
				setImagesrc(attributes.getValue("src"));
				setOneimage(true);
			} else {
				setOneimage(false);
				// A second image means the chapter is not a single-image page, and further block
				// tags are ignored.
				cancel = true;
			}
			try {
				// Images are extracted for every img, including those after the second, and a
				// failure is only printed.
				writeImage(attributes.getValue("src"));
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} else {
			if (!cancel && isAccept(localName)) {
				setOneimage(false);
				cancel = true;
			}
		}
	}

	private void writeImage(String src) throws Exception {
		if (src != null && zipfile != null) {
			PLog.v(TAG, src);
			if (!src.toLowerCase().startsWith("http://")) {
				if (!src.startsWith("/")) {
					int index = src.lastIndexOf("/");
					// Only a source with a folder part creates a directory, for example
					// "images/a.png" creates TEMP + root + "images/", while "a.png" creates none.
					if (index > 0) {
						String folder = src.substring(0, index + 1);
						if (!isInsideTemp(root + folder)) {
							return;
						}
						File f = new File(PathHolder.TEMP + root + folder);
						if (!f.exists() && !f.mkdirs()) {
							return;
						}
					}
				}
				String path = root + src;
				if (src.startsWith("..")) {
					// Sources starting with ".." are resolved against root by Utility.getPath
					// instead of simple joining.
					path = Utility.getPath(root, src);
				}
				// Extraction is skipped when the resolved path would escape the temp directory.
				if (path == null || !isInsideTemp(path)) {
					return;
				}
				LocalFileHeader entry = zipfile.getEntry(path);
				if (entry != null) {
					Utility.writeZipentry(zipfile, entry);
				}
			}
		}
	}

	private static boolean isInsideTemp(String relative) throws IOException {
		String base = new File(PathHolder.TEMP).getCanonicalPath();
		String target = new File(PathHolder.TEMP + relative).getCanonicalPath();
		// The trailing separator keeps a sibling such as "/data/temp2/x" from matching a base of
		// "/data/temp".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	private boolean isAccept(String tag) {
		for (int i = 0; i < ACCEPT_TAG.length; i++) {
			if (ACCEPT_TAG[i].equals(tag)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
	}

	public void setOneimage(boolean oneimage) {
		this.oneimage = oneimage;
	}

	public boolean isOneimage() {
		return oneimage;
	}

	public void setImagesrc(String imagesrc) {
		this.imagesrc = imagesrc;
	}

	public String getImagesrc() {
		return imagesrc;
	}

}
