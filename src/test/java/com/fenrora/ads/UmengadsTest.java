package com.fenrora.ads;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import com.fenrora.Discover;
import com.fenrora.R;
import com.umeng.newxp.Promoter;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UmengadsTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@After
	public void dropAdList() {
		System.clearProperty("umeng.newxp.adlist");
	}

	@Test
	public void opensFromDiscoverAndListsTheAdListsPromotersWithTheirButtonsRelabelled() throws Exception {
		File adList = dir.newFile("adlist.txt");
		Files.write(adList.toPath(), "DOWNLOAD 象棋大师\nPHONE 订餐热线\n".getBytes(StandardCharsets.UTF_8));
		System.setProperty("umeng.newxp.adlist", adList.getPath());

		Intent intent = Discover.open(RuntimeEnvironment.getApplication().getString(R.string.newapps));
		assertEquals(Umengads.class.getName(), intent.getComponent().getClassName());
		Umengads activity = Robolectric.buildActivity(Umengads.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list);
		ListAdapter ads = list.getAdapter();
		assertEquals(2, ads.getCount());
		assertEquals("象棋大师", ((Promoter) ads.getItem(0)).title);
		assertEquals("下载", ((Button) ads.getView(0, null, list).findViewById(R.id.umeng_xp_ad_action_btn)).getText().toString());
		assertEquals("拨打", ((Button) ads.getView(1, null, list).findViewById(R.id.umeng_xp_ad_action_btn)).getText().toString());
	}
}
