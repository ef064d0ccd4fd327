package com.fenrora.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrora.Looping;
import com.fenrora.R;
import com.fenrora.StandIns;
import com.fenrora.adisk.Net;
import com.fenrora.api.FormatType;
import com.fenrora.creation.CreationMainActivity;
import com.fenrora.creation.ParticularsActivity;
import com.fenrora.creation.bean.BookBean;
import com.fenrora.data.AppPreferences;
import com.fenrora.reader.ImageReader;
import com.fenrora.reader.PagedReaderView;
import com.fenrora.reader.TextPageView;
import com.fenrora.view.PullRefreshListView;

import com.tormedex.activity.BookDetailActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import java.io.File;
import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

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

	/** An image UMD opens in the picture-book reader and turns its pictures. */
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

	/** The paged EPUB reader opens a small .epub and pages through it. */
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

	/** Turning the screen keeps the EPUB page being read. */
	@Test
	public void pagedEpubKeepsItsPageWhenTheScreenTurns() throws Exception {
		File f = Books.epub(tmp.getRoot(), "little");
		EpubReaderActivity a = TextReaderActivityTest.open(EpubReaderActivity.class, f, FormatType.EPUB).get();
		PagedReaderView r = (PagedReaderView) a.getReader();
		TextReaderActivityTest.key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(r.getCurrentPosition() > 0);
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 800, 480);
		assertTrue(r.getCurrentPosition() > 0);
	}

	/** A book left on the last page of a chapter reopens in that chapter after the font got smaller and the chapter has fewer pages. */
	@Test
	public void pagedEpubReaderReopensAfterTheFontGotSmaller() throws Exception {
		File f = Books.epub(tmp.getRoot(), "little");
		ActivityController<EpubReaderActivity> c = TextReaderActivityTest.open(EpubReaderActivity.class, f, FormatType.EPUB);
		PagedReaderView r = (PagedReaderView) c.get().getReader();
		for (int i = 0; i < 20 && r.getProgress() < 5000; i++) {
			TextReaderActivityTest.key(c.get(), KeyEvent.KEYCODE_DPAD_RIGHT);
		}
		TextReaderActivityTest.key(c.get(), KeyEvent.KEYCODE_DPAD_LEFT);
		assertTrue(r.getCurrentPosition() > 0);
		c.pause().stop().destroy();

		AppPreferences.setFontSize(RuntimeEnvironment.getApplication(), 10);
		EpubReaderActivity again = TextReaderActivityTest.open(EpubReaderActivity.class, f, FormatType.EPUB).get();
		again.getReaderView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		assertTrue(again.getReader().getProgress() < 5000);
	}

	/** A part of the table of contents is listed before the chapter it holds. */
	@Test
	public void pagedEpubReaderListsAPartBeforeItsChapter() throws Exception {
		File f = Books.epub(tmp.getRoot(), "parts", "<navPoint id=\"p1\" playOrder=\"1\"><navLabel><text>Part One</text></navLabel><content src=\"c1.xhtml\"/>"
				+ "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>Two</text></navLabel><content src=\"c2.xhtml\"/></navPoint></navPoint>");
		PagedReaderView r = (PagedReaderView) TextReaderActivityTest.open(EpubReaderActivity.class, f, FormatType.EPUB).get().getReader();
		assertEquals(2, r.getChapters().size());
		assertEquals("Part One", r.getChapters().get(0).getTitle());
		assertEquals("Two", r.getChapters().get(1).getTitle());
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

	/** The first view under root that passes the test, depth first. */
	static View first(View root, Predicate<View> test) {
		if (test.test(root)) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = first(((ViewGroup) root).getChildAt(i), test);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The first text view under root that shows text. */
	static View text(View root, String text) {
		return first(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
	}

	/** Builds the screen the program started last, laid out on a 480x800 window. */
	static <T extends Activity> ActivityController<T> next(Class<T> type) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Looping.until(() -> shadowOf(app).peekNextStartedActivity() != null, 5000);
		ActivityController<T> a = Robolectric.buildActivity(type, shadowOf(app).getNextStartedActivity()).setup();
		lay(a.get());
		return a;
	}

	static void lay(Activity a) {
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	/** The text of the reader's page, its lines joined. */
	static String page(ReaderActivity a) {
		TextPageView p = (TextPageView) a.getReader();
		return p.getPageText(0).replace("\n", "");
	}

	/** A store book picked on the main screen's store tab shows its chapter on first and second open; a catalogue pick opens that chapter, a paid one stays locked. */
	@Test
	public void storeBookFromTheStoreTabShowsItsChapters() throws Exception {
		StandIns.servers();
		Application app = RuntimeEnvironment.getApplication();
		StandIns.device(app);
		StandIns.services(app);
		AnyviewV2x main = Robolectric.buildActivity(AnyviewV2x.class).setup().get();
		main.findViewById(R.id.rl_kuaikan).performClick();
		ViewPager pager = (ViewPager) main.findViewById(R.id.book_store_pager);
		Looping.until(() -> pager.getAdapter() != null, 2000);
		main.findViewById(R.id.rb_search).performClick();
		assertTrue(Net.readable(main, (TextView) main.findViewById(R.id.rb_search)));
		View search = ((Fragment) pager.getAdapter().instantiateItem(pager, 3)).getView();
		((EditText) first(search, v -> v instanceof EditText)).setText("wind");
		first(search, v -> v instanceof Button).performClick();
		ListView found = (ListView) first(search, v -> v instanceof ListView);
		Looping.until(() -> found.getAdapter().getCount() == 1, 5000);
		Net.lay(main);
		TextView status = (TextView) found.getChildAt(0).findViewById(R.id.button_show_book_status);
		assertTrue(status.getHeight() - status.getTotalPaddingTop() - status.getTotalPaddingBottom() >= status.getLineHeight());
		found.performItemClick(null, 0, 0);
		Activity detail = next(BookDetailActivity.class).get();
		for (String shown : new String[] {"chapter 1.", "chapter 3."}) {
			assertTrue(Net.clickText(detail.getWindow().getDecorView(), "阅读"));
			ActivityController<AikanReaderActivity> c = next(AikanReaderActivity.class);
			AikanReaderActivity a = c.get();
			assertTrue(page(a), Looping.until(() -> page(a).contains(shown), 5000));
			if (shown.equals("chapter 1.")) {
				pick(a, 2);
				assertTrue(page(a), Looping.until(() -> page(a).contains("chapter 3."), 5000));
				pick(a, 3);
				assertTrue(Looping.until(() -> ShadowToast.getLatestToast() != null
						&& text(ShadowToast.getLatestToast().getView(), "本章需付费，未完成支付") != null, 5000));
				assertTrue(page(a), page(a).contains("chapter 3."));
			}
			c.pause().stop().destroy();
		}
	}

	/** Opens the reader's catalogue from its menu and picks a chapter. */
	static void pick(ReaderActivity a, int index) throws Exception {
		a.onToggleMenu();
		((View) text(a.getWindow().getDecorView(), "目录").getParent()).performClick();
		assertTrue(Net.readable(a, (TextView) a.findViewById(R.id.label_one)));
		ListView chapters = (ListView) a.findViewById(R.id.reader_chapter_listview);
		Looping.until(() -> chapters.getAdapter().getCount() > index, 5000);
		chapters.performItemClick(null, index, index);
	}

	/** The position of the work titled title in a creation list, or -1. */
	static int row(View list, String title) {
		for (int p = 0; list instanceof PullRefreshListView && p < ((ListView) list).getCount(); p++) {
			Object item = ((ListView) list).getItemAtPosition(p);
			if (item instanceof BookBean && title.equals(((BookBean) item).getTitle())) {
				return p;
			}
		}
		return -1;
	}

	/** A work picked in the creation lists opens its chapter, laid out and drawn, in the original-work reader. */
	@Test
	public void workFromTheCreationListOpensItsChapterLaidOut() throws Exception {
		StandIns.servers();
		StandIns.device(RuntimeEnvironment.getApplication());
		String token = new JSONObject(call("POST", "v1/account/signup", null, "{\"account\":\"writer\",\"password\":\"secret1\"}")).getString("token");
		int id = new JSONObject(call("POST", "v1/write/books", token, "{\"title\":\"spring work\",\"public\":true}")).getInt("id");
		call("POST", "v1/write/books/" + id + "/chapters", token, "{\"title\":\"One\",\"content\":\"" + Books.text(20).replace("\n", "\\n") + "\"}");
		CreationMainActivity home = Robolectric.buildActivity(CreationMainActivity.class).setup().get();
		home.findViewById(R.id.title_bar_label_two).performClick();
		View[] works = {null};
		Looping.until(() -> (works[0] = first(home.getWindow().getDecorView(), v -> row(v, "spring work") > 0)) != null, 5000);
		((ListView) works[0]).performItemClick(null, row(works[0], "spring work"), 0);
		next(ParticularsActivity.class).get().findViewById(R.id.particulars_try_read).performClick();
		OriReaderActivity a = next(OriReaderActivity.class).get();
		assertTrue(page(a), Looping.until(() -> page(a).contains("第0段 春眠不觉晓"), 5000));
		a.getReaderView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
	}
}
