package com.fenrora.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;

import com.fenrora.AnyviewApp;
import com.fenrora.StandIns;
import com.fenrora.api.FormatType;
import com.fenrora.api.core.Book;
import com.fenrora.core.util.AppPaths;
import com.fenrora.reader.ImageReader;
import com.fenrora.reader.PagedReaderView;
import com.fenrora.reader.TextPageView;

import cn.tormedex.sdk.AkBookInfo;

import com.tormedex.bean.BookInfo;
import com.tormedex.service.PerpareDataService;
import com.tormedex.util.DbUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import java.io.File;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtherReadersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static byte[] png(int color) {
		Bitmap b = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
		new Canvas(b).drawColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Job 19: an image UMD opens in the picture-book reader and turns its pictures. */
	@Test
	public void imageUmdOpensInPictureReader() throws Exception {
		File f = Books.umd(tmp.getRoot(), "pics", 2, null, null, new byte[][] {png(0xffff0000), png(0xff00ff00), png(0xff0000ff)});
		CartoonReaderActivity a = TextReaderActivityTest.open(CartoonReaderActivity.class, f, FormatType.UMD).get();
		ImageReader r = (ImageReader) a.getReader();
		assertTrue(r.isFirstPage());
		TextReaderActivityTest.key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(1, r.getCurrentPosition());
		Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		a.getReaderView().draw(new Canvas(shot));
		assertEquals(0xff00ff00, shot.getPixel(240, 400));
	}

	/** Job 21: the paged EPUB reader opens a small .epub and pages through it. */
	@Test
	public void pagedEpubReaderOpensBook() throws Exception {
		File f = Books.epub(tmp.getRoot(), "little");
		EpubReaderActivity a = TextReaderActivityTest.open(EpubReaderActivity.class, f, FormatType.EPUB).get();
		PagedReaderView r = (PagedReaderView) a.getReader();
		assertEquals(2, r.getChapters().size());
		assertTrue(r.isFirstPage());
		TextReaderActivityTest.key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(!r.isFirstPage());
	}

	/** A request to the program server stand-in, as the creation screens send it. */
	private static String call(String method, String path, String token, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("fenrora.server") + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Content-Type", "application/json");
		if (token != null) {
			c.setRequestProperty("Authorization", "token " + token);
		}
		c.setDoOutput(true);
		c.getOutputStream().write(json.getBytes("UTF-8"));
		InputStream in = c.getInputStream();
		String body = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return body;
	}

	/** Job 22: a store book's chapter opens through the bookstore service. */
	@Test
	public void storeChapterOpensThroughBookstore() throws Exception {
		StandIns.servers();
		AnyviewApp app = (AnyviewApp) RuntimeEnvironment.getApplication();
		BookInfo shelf = new BookInfo();
		shelf.bookid = "1001";
		shelf.bookname = "Mountain Wind";
		shelf.currentCatelogId = "1001001";
		DbUtils.insertBook(app, shelf);
		// The system hands the bound service's binder to the reader, as Android does.
		PerpareDataService service = Robolectric.setupService(PerpareDataService.class);
		Intent bind = new Intent(app, PerpareDataService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service.onBind(bind));
		app.setCurrentBook(new Book(FormatType.KUAIKAN, AppPaths.TEMP_DIR + "1001.aikan", "Mountain Wind", true));
		AkBookInfo info = new AkBookInfo();
		info.bookId = "1001";
		info.cId = "1001001";
		info.bookName = "Mountain Wind";
		Intent intent = new Intent(app, AikanReaderActivity.class).putExtra("bookinfo", info);
		AikanReaderActivity a = Robolectric.buildActivity(AikanReaderActivity.class, intent).setup().get();
		for (int i = 0; i < 100 && !new File(AppPaths.TEMP_DIR + "1001/1001001").exists(); i++) {
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(new File(AppPaths.TEMP_DIR + "1001/1001001").length() > 0);
		assertTrue(((TextPageView) a.getReader()).loader.textLength > 0);
	}

	/** Job 23: an original work's chapter opens through the program server stand-in. */
	@Test
	public void originalChapterOpensThroughServer() throws Exception {
		StandIns.servers();
		String token = new JSONObject(call("POST", "v1/account/signup", null, "{\"account\":\"writer\",\"password\":\"secret1\"}")).getString("token");
		int id = new JSONObject(call("POST", "v1/write/books", token, "{\"title\":\"work\",\"public\":true}")).getInt("id");
		call("POST", "v1/write/books/" + id + "/chapters", token, "{\"title\":\"One\",\"content\":\"" + Books.text(20).replace("\n", "\\n") + "\"}");
		AnyviewApp app = (AnyviewApp) RuntimeEnvironment.getApplication();
		app.setCurrentBook(new Book(FormatType.ORIGINAL, id + ".origi", "work", true));
		OriReaderActivity a = Robolectric.buildActivity(OriReaderActivity.class, new Intent()).setup().get();
		for (int i = 0; i < 100 && ((TextPageView) a.getReader()).loader.textLength < 1; i++) {
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertNotNull(a.originalSession.currentChapterId);
		assertTrue(((TextPageView) a.getReader()).loader.textLength > 0);
	}
}
