package com.fenrora.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.core.WebActivity;
import com.fenrora.core.rec.RecDetailActivity;
import com.fenrora.core.rec.RecommendCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A banner card of the discover tab opens its detail page, or runs its action when it has none. */
@RunWith(RobolectricTestRunner.class)
public class BannerHolderTest {

	private Intent click(Activity activity, RecommendCard card) {
		BannerHolder holder = new BannerHolder();
		View page = holder.createView(activity);
		holder.UpdateUI(activity, 0, card);
		page.findViewById(R.id.iv_banner_photo).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void aCardWithDetailOpensTheDetailPageAndOneWithoutRunsItsAction() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecommendCard detailed = new RecommendCard();
		detailed.detail = "<p>new books</p>";
		detailed.text = "新书";
		Intent detail = click(activity, detailed);
		assertEquals(RecDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("<p>new books</p>", ((RecommendCard) detail.getParcelableExtra("avrec")).detail);

		RecommendCard link = new RecommendCard();
		link.action = "visit:http://127.0.0.1/page";
		BannerHolder holder = new BannerHolder();
		View page = holder.createView(activity);
		holder.UpdateUI(activity, 0, link);
		assertEquals(View.GONE, ((TextView) page.findViewById(R.id.tv_banner_text)).getVisibility());
		page.findViewById(R.id.iv_banner_photo).performClick();
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://127.0.0.1/page", web.getStringExtra("web_url"));
	}
}
