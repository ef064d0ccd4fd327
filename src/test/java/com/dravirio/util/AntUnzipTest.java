package com.dravirio.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dravirio.log.ZipExtractor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Unpacking a whole archive tells the caller whether every entry came out. */
public class AntUnzipTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void anArchiveWithACorruptEntryIsNotReportedAsUnpacked() throws Exception {
		File zip = tmp.newFile("book.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : new String[] {"a.txt", "b.txt"}) {
				out.putNextEntry(new ZipEntry(name));
				out.write("The sea was calm that night. ".repeat(50).getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		AntUnzip unzip = new AntUnzip();
		assertTrue(unzip.setFile(zip));
		unzip.setTargetDir(tmp.newFolder("whole").getPath());
		assertTrue(unzip.unZipAll());

		// a.txt's deflated data now starts with an invalid block type
		try (RandomAccessFile raf = new RandomAccessFile(zip, "rw")) {
			raf.seek(30 + "a.txt".length());
			raf.write(new byte[] {(byte) 0xFF, (byte) 0xFF});
		}
		assertTrue(unzip.setFile(zip));
		unzip.setTargetDir(tmp.newFolder("ant").getPath());
		assertFalse(unzip.unZipAll());
		unzip.destroy();

		ZipExtractor extractor = new ZipExtractor();
		assertTrue(extractor.open(zip));
		extractor.setOutputDir(tmp.newFolder("log").getPath());
		assertFalse(extractor.extractAll());
		extractor.close();
	}
}
