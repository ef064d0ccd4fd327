package com.fenrora.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenrora.Looping;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The archive rules: extracting one entry of a .zip or .rar, and what it refuses. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveEntryReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Message result;

	Message extract(File archive, String entry) throws Exception {
		result = null;
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				result = Message.obtain(msg);
			}
		};
		new ArchiveEntryReader().extract(handler, archive.getAbsolutePath(), archive.getParent(), entry);
		Looping.until(() -> result != null, 5000);
		return result;
	}

	@Test
	public void extractsZipAndRarEntriesNextToTheArchive() throws Exception {
		File zip = TestArchives.zip(tmp.newFile("a.zip"), new String[] {"dir/one.txt"}, new String[] {"zip text"});
		Message m = extract(zip, "dir/one.txt");
		assertEquals(102, m.what);
		assertEquals("zip text", new String(Files.readAllBytes(new File((String) m.obj).toPath()), "UTF-8"));

		File rar = TestArchives.rar(tmp.newFile("b.rar"), new String[] {"sub\\two.txt"}, new String[] {"rar text"});
		m = extract(rar, "sub\\two.txt");
		assertEquals(102, m.what);
		assertEquals(new File(tmp.getRoot(), "sub/two.txt").getAbsolutePath(), m.obj);
		assertEquals("rar text", new String(Files.readAllBytes(new File(tmp.getRoot(), "sub/two.txt").toPath()), "UTF-8"));
	}

	@Test
	public void leavesNoRarArchiveOpenAfterExtracting() throws Exception {
		File rar = TestArchives.rar(tmp.newFile("c.rar"), new String[] {"three.txt"}, new String[] {"rar text"});
		assertEquals(102, extract(rar, "three.txt").what);
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertFalse("the archive is still open", fd.getCanonicalPath().equals(rar.getCanonicalPath()));
		}
	}

	@Test
	public void refusesEntriesOutsideTheFolderAndDamagedArchives() throws Exception {
		File inner = tmp.newFolder("in");
		File zip = TestArchives.zip(new File(inner, "c.zip"), new String[] {"../evil.txt"}, new String[] {"x"});
		assertEquals(101, extract(zip, "../evil.txt").what);
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());

		File notZip = tmp.newFile("plain.zip");
		Files.write(notZip.toPath(), "not an archive".getBytes());
		assertEquals(101, extract(notZip, "any.txt").what);
		File notRar = tmp.newFile("plain.rar");
		Files.write(notRar.toPath(), "not an archive".getBytes());
		assertEquals(101, extract(notRar, "any.txt").what);
	}
}
