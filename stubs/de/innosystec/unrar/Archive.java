// Stand-in for the old java-unrar package: a RAR archive, handing on to the served junrar.
package de.innosystec.unrar;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import de.innosystec.unrar.exception.RarException;
import de.innosystec.unrar.rarfile.FileHeader;

public class Archive {

	private final com.github.junrar.Archive archive;

	public Archive(File file) throws RarException, IOException {
		try {
			archive = new com.github.junrar.Archive(file);
		} catch (com.github.junrar.exception.RarException e) {
			throw new RarException(e);
		}
	}

	public List<FileHeader> getArchiveEntries() {
		List<FileHeader> list = new ArrayList<FileHeader>();
		for (com.github.junrar.rarfile.FileHeader h : archive.getFileHeaders()) {
			list.add(new FileHeader(this, h));
		}
		return list;
	}

	public void extractFile(FileHeader header, OutputStream out) throws RarException {
		try {
			archive.extractFile(header.getHeader(), out);
		} catch (com.github.junrar.exception.RarException e) {
			throw new RarException(e);
		}
	}

	public void close() throws IOException {
		archive.close();
	}
}
