package com.fenrora.api.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.core.ArchiveExplorer;
import com.fenrora.core.CartoonReaderActivity;
import com.fenrora.core.ImageScanActivity;
import com.fenrora.core.TextReaderActivity;
import com.fenrora.core.WebActivity;
import com.dravirio.ReadActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** BookOpener sends each format to its screen. */
@RunWith(RobolectricTestRunner.class)
public class BookOpenerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	Application app = RuntimeEnvironment.getApplication();

	Intent open(String name, byte[] content) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), content);
		BookOpener.openPath(activity, f.getAbsolutePath());
		return shadowOf(app).getNextStartedActivity();
	}

	String screen(String name, byte[] content) throws Exception {
		return open(name, content).getComponent().getClassName();
	}

	@Test
	public void eachFormatOpensItsScreen() throws Exception {
		byte[] text = "text".getBytes();
		assertEquals(TextReaderActivity.class.getName(), screen("a.txt", text));
		assertEquals(ReadActivity.class.getName(), screen("b.epub", text));
		assertEquals(ArchiveExplorer.class.getName(), screen("c.zip", text));
		assertEquals(ArchiveExplorer.class.getName(), screen("d.rar", text));
		assertEquals(ImageScanActivity.class.getName(), screen("e.png", text));
		assertEquals(ImageScanActivity.class.getName(), screen("f.jpg", text));
		byte[] umd = new byte[16];
		umd[9] = 1;
		assertEquals(TextReaderActivity.class.getName(), screen("g.umd", umd));
		umd[9] = 2;
		assertEquals(CartoonReaderActivity.class.getName(), screen("h.umd", umd));
		Intent web = open("i.html", text);
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("file://" + new File(tmp.getRoot(), "i.html").getAbsolutePath(), web.getStringExtra("web_url"));
		assertEquals("i", web.getStringExtra("web_title"));
	}

	@Test
	public void unknownFormatsAndMissingFilesOnlyTellTheUser() throws Exception {
		assertNull(open("j.pdf", "x".getBytes()));
		assertEquals(app.getString(R.string.unspport_file), ShadowToast.getTextOfLatestToast());
		BookOpener.openPath(activity, new File(tmp.getRoot(), "gone.txt").getAbsolutePath());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aStoreBookTheStoreNoLongerHasOpensNoReader() throws Exception {
		assertNull(open("12345.aikan", "x".getBytes()));
		TextView told = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textview1);
		assertEquals("书城暂时无法访问或书已下架，请稍候再尝试打开，更多的信息请联系书城客服咨询", told.getText().toString());
	}
}
