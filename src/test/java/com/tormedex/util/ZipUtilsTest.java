package com.tormedex.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aZippedChineseNameUnzipsUnderThatName() throws Exception {
		File book = tmp.newFile("三国演义.txt");
		Files.write(book.toPath(), "第一回".getBytes(StandardCharsets.UTF_8));
		File zip = new File(tmp.getRoot(), "books.zip");
		ZipUtils.zip(Collections.singletonList(book), zip);
		File out = tmp.newFolder("out");
		assertEquals(Collections.singletonList("三国演义.kf"), ZipUtils.unzip(zip, out.getPath()));
		assertEquals("第一回", new String(Files.readAllBytes(new File(out, "三国演义.kf").toPath()), StandardCharsets.UTF_8));
	}
}
