package com.fenrora.reader.epub;

import static org.junit.Assert.assertArrayEquals;

import com.fenrora.util.TestArchives;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EpubBookTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A chapter whose href points at an anchor is exported under its file's own name. */
	@Test
	public void entryWithFragmentIsExportedUnderItsFileName() throws Exception {
		File epub = TestArchives.zip(tmp.newFile("anchor.epub"), new String[] {"content.opf", "toc.ncx", "ch.html"},
				new String[] {"<package><manifest/></package>",
						"<ncx><navMap><navPoint><navLabel><text>Two</text></navLabel>"
								+ "<content src=\"ch.html#two\"/></navPoint></navMap></ncx>",
						"<html><body><p id=\"two\">Two</p></body></html>"});
		EpubBook book = new EpubBook(epub.getAbsolutePath());
		book.isReady();
		File out = tmp.newFolder("out");
		book.exportChapter(0, out.getAbsolutePath() + "/");
		assertArrayEquals(new String[] {"ch.html"}, out.list());
	}
}
