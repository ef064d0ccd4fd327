package com.fenrora.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.fenrora.adisk.bean.NewTheme;
import com.fenrora.core.util.AppPaths;
import com.fenrora.data.AppPreferences;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.util.TextFiles;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cover, skin and theme rules behind the themes screen and the shelf covers. */
@RunWith(RobolectricTestRunner.class)
public class ResManagerTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		assertTrue(AppPaths.allDirsExist());
		new File(AppPaths.XMLS_DIR + ResManager.ENV_CONFIG_FILE).delete();
		ThemeManager.nightMode = false;
	}

	private ResHolder holder(long id, File file) {
		ResHolder h = new ResHolder(ResManager.TYPE_COVER);
		h.setId(id);
		h.setFilepath(file.getAbsolutePath());
		return h;
	}

	@Test
	public void anAppliedCoverIsStoredAndRestoredAtTheNextStartButAMissingOneIsRefused() throws Exception {
		ResManager.initResources(app);
		String defaultCover = AppPaths.FRONT_COVERS_DIR + "covers_default.zip.res";
		assertEquals(defaultCover, CoverBuilder.getConfig().path);

		File city = new File(AppPaths.FRONT_COVERS_DIR + "covers_default.zip.res2");
		CoverBuilder.copyAssetTo(app, city, "inner_front_cover.zip2");
		assertTrue(ResManager.applyResource(app, ResManager.TYPE_COVER, holder(3, city)));
		assertEquals(city.getAbsolutePath(), CoverBuilder.getConfig().path);

		File missing = new File(AppPaths.FRONT_COVERS_DIR + "cover_9.zip.res");
		assertFalse(ResManager.applyResource(app, ResManager.TYPE_COVER, holder(9, missing)));
		assertEquals(city.getAbsolutePath(), CoverBuilder.getConfig().path);

		// the list shows each cover package by the preview picture inside it
		assertTrue(new File(ResManager.extractCoverImage(city.getAbsolutePath())).length() > 0);
		assertNull(ResManager.extractCoverImage(missing.getAbsolutePath()));

		String env = TextFiles.readFile(new File(AppPaths.XMLS_DIR + ResManager.ENV_CONFIG_FILE));
		assertTrue(env, env.contains("cover_id=\"3\"") && env.contains(city.getAbsolutePath()));

		// a new start reads the stored cover back instead of the default one
		CoverBuilder.config = null;
		ResManager.initResources(app);
		assertEquals(city.getAbsolutePath(), CoverBuilder.getConfig().path);
		assertEquals(3, ResManager.coverId);

		// id 0 goes back to the bundled default cover
		assertTrue(ResManager.applyResource(app, ResManager.TYPE_COVER, new ResHolder(ResManager.TYPE_COVER)));
		assertEquals(defaultCover, CoverBuilder.getConfig().path);
	}

	@Test
	public void aBookGetsAGeneratedCoverOfItsStyleWhichIsCachedByPath() {
		ResManager.initResources(app);
		ReaderHistoryBean book = new ReaderHistoryBean(AppPaths.BOOKS_DIR + "《三体》.txt");
		book.setBookName("《三体》");
		book.setAuthor("刘慈欣");
		Bitmap cover = CoverBuilder.getCover(app, book);
		assertNotNull(cover);
		assertTrue(cover.getWidth() > 0 && cover.getHeight() > 0);
		assertSame(cover, CoverBuilder.getCover(app, book));

		ReaderHistoryBean other = new ReaderHistoryBean(AppPaths.BOOKS_DIR + "other.txt");
		other.setBookName("other");
		assertNotSame(cover, CoverBuilder.getCover(app, other));

		CoverBuilder.clearCache();
		assertNotSame(cover, CoverBuilder.getCover(app, book));
	}

	@Test
	public void theSavedAppThemeColorsTheAppAndNightModeOverridesThem() {
		app.getSharedPreferences("app_theme_preferences", Context.MODE_PRIVATE).edit().clear().commit();
		// first run: the first bundled theme is saved for later starts
		ThemeManager.initColors(app);
		NewTheme saved = AppPreferences.getAppTheme(app);
		assertNotNull(saved);
		assertEquals(1, saved.id);

		NewTheme orange = new NewTheme();
		orange.id = 3;
		orange.colorA = "#EF6C00";
		orange.colorB = "#FFA726";
		AppPreferences.saveAppTheme(orange, app);
		ThemeManager.initColors(app);
		assertEquals(Color.parseColor("#EF6C00"), ThemeManager.getPrimaryColor());
		assertEquals(Color.parseColor("#FFA726"), ThemeManager.secondaryColor);

		ThemeManager.nightMode = true;
		ThemeManager.initColors(app);
		assertEquals(Color.parseColor("#222222"), ThemeManager.appBgColor);
		assertEquals(Color.parseColor("#25415e"), ThemeManager.getPrimaryColor());
		ThemeManager.nightMode = false;
	}
}
