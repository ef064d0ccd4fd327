// Stand-in for an unserved zip library: the header of one zip entry, read through java.util.zip.
package org.amse.ys.zip;

import org.archive.api.ArchiveEntry;

public class LocalFileHeader implements ArchiveEntry {

	private final java.util.zip.ZipEntry entry;

	LocalFileHeader(java.util.zip.ZipEntry entry) {
		this.entry = entry;
	}

	@Override
	public String getEntryName() {
		return entry.getName();
	}

	@Override
	public boolean isDirectory() {
		return entry.isDirectory();
	}

	@Override
	public long getTotalSize() {
		return Math.max(0, entry.getSize());
	}

	@Override
	public long getCompressedLength() {
		return Math.max(0, entry.getCompressedSize());
	}
}
