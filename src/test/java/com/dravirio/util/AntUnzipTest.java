package com.dravirio.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dravirio.log.ZipExtractor;
import com.fenrora.util.TestArchives;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Unpacking a whole archive tells the caller whether every entry came out. */
public class AntUnzipTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void anArchiveWithACorruptEntryIsNotReportedAsUnpacked() throws Exception {
		String text = "The sea was calm that night. ".repeat(50);
		File zip = TestArchives.zip(tmp.newFile("book.zip"), new String[] {"a.txt", "b.txt"}, new String[] {text, text});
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
