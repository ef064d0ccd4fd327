// Stand-in for the old java-unrar package: one RAR entry, handing on to the served junrar.
package de.innosystec.unrar.rarfile;

import org.archive.api.ArchiveEntry;

import de.innosystec.unrar.Archive;

public class FileHeader implements ArchiveEntry {

	private final com.github.junrar.rarfile.FileHeader header;
	private final Archive archive;

	public FileHeader(Archive archive, com.github.junrar.rarfile.FileHeader header) {
		this.archive = archive;
		this.header = header;
	}

	public Archive getArchive() {
		return archive;
	}

	public com.github.junrar.rarfile.FileHeader getHeader() {
		return header;
	}

	@Override
	public String getEntryName() {
		return header.getFileName();
	}

	@Override
	public boolean isDirectory() {
		return header.isDirectory();
	}

	@Override
	public long getTotalSize() {
		return header.getFullUnpackSize();
	}

	@Override
	public long getCompressedLength() {
		return header.getFullPackSize();
	}
}
