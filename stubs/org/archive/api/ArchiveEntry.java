// Stand-in for the archive-entry interface of an unserved archive library: one entry of a .zip or .rar.
package org.archive.api;

public interface ArchiveEntry {

	String getEntryName();

	boolean isDirectory();

	long getTotalSize();

	long getCompressedLength();
}
