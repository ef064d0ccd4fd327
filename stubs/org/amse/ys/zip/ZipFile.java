// Stand-in for an unserved zip library: a zip archive opened on first use, handing on to java.util.zip.
package org.amse.ys.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class ZipFile {

	private final String path;
	private java.util.zip.ZipFile zip;

	public ZipFile(String path) {
		this.path = path;
	}

	private java.util.zip.ZipFile open() throws IOException {
		if (zip == null) {
			try {
				zip = new java.util.zip.ZipFile(path);
			} catch (java.util.zip.ZipException e) {
				throw new ZipException(e);
			}
		}
		return zip;
	}

	/**
	 * The entries in archive order; empty when the file can't be read as a zip.
	 */
	public List<LocalFileHeader> getArchiveEntries() {
		List<LocalFileHeader> list = new ArrayList<LocalFileHeader>();
		try {
			Enumeration<? extends java.util.zip.ZipEntry> e = open().entries();
			while (e.hasMoreElements()) {
				list.add(new LocalFileHeader(e.nextElement()));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * null when the archive has no such entry or can't be read.
	 */
	public LocalFileHeader getEntry(String name) {
		try {
			java.util.zip.ZipEntry e = open().getEntry(name);
			return e == null ? null : new LocalFileHeader(e);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public boolean entryExists(String name) {
		return getEntry(name) != null;
	}

	public InputStream getInputStream(String name) throws IOException {
		java.util.zip.ZipEntry e = open().getEntry(name);
		if (e == null) {
			throw new ZipException("entry not found: " + name);
		}
		return zip.getInputStream(e);
	}

	public void close() throws IOException {
		if (zip != null) {
			zip.close();
			zip = null;
		}
	}
}
