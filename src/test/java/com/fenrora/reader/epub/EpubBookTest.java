package com.fenrora.reader.epub;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EpubBookTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A chapter whose href points at an anchor is exported under its file's own name. */
	@Test
	public void entryWithFragmentIsExportedUnderItsFileName() throws Exception {
		File epub = tmp.newFile("anchor.epub");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub))) {
			zip.putNextEntry(new ZipEntry("content.opf"));
			zip.write("<package><manifest/></package>".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("toc.ncx"));
			zip.write(("<ncx><navMap><navPoint><navLabel><text>Two</text></navLabel>"
					+ "<content src=\"ch.html#two\"/></navPoint></navMap></ncx>").getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("ch.html"));
			zip.write("<html><body><p id=\"two\">Two</p></body></html>".getBytes(StandardCharsets.UTF_8));
		}
		EpubBook book = new EpubBook(epub.getAbsolutePath());
		book.isReady();
		File out = tmp.newFolder("out");
		book.exportChapter(0, out.getAbsolutePath() + "/");
		assertArrayEquals(new String[] {"ch.html"}, out.list());
	}
}
