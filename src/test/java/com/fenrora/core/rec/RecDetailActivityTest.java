package com.fenrora.core.rec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.StandIns;
import com.fenrora.bookclub.core.BookClubPostsDetailActivity;
import com.fenrora.core.WebActivity;
import com.fenrora.synchro.SynchroApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecDetailActivityTest {

	@Test
	public void cardsOpenAndTheirActionsRun() throws Exception {
		StandIns.servers();
		JSONArray cards = new JSONObject(RecommendHelper.fetchRecommendJson(SynchroApi.recommendUrl)).getJSONArray("cards");
		assertTrue(cards.length() > 0);
		for (int i = 0; i < cards.length(); i++) {
			JSONObject json = cards.getJSONObject(i);
			RecommendCard card = new RecommendCard();
			card.text = json.optString("text");
			card.detail = json.optString("detail");
			card.image = json.optString("image");
			card.action = json.optString("action");

			RecDetailActivity detail = Robolectric.buildActivity(RecDetailActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), RecDetailActivity.class).putExtra("avrec", card)).setup().get();
			assertEquals(card.text, ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
			detail.findViewById(R.id.button).performClick();
			Intent next = shadowOf(detail).getNextStartedActivity();
			String prefix = card.action.substring(0, card.action.indexOf(':'));
			String arg = card.action.substring(prefix.length() + 1);
			if ("visit".equals(prefix)) {
				assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
				assertEquals(arg, next.getStringExtra("web_url"));
			} else if ("forum".equals(prefix)) {
				assertEquals(BookClubPostsDetailActivity.class.getName(), next.getComponent().getClassName());
				assertEquals(Integer.parseInt(arg), next.getIntExtra("noteId", -1));
			} else if ("notes-square".equals(prefix)) {
				assertEquals(Integer.parseInt(arg), next.getIntExtra("noteId", -1));
			} else if ("game".equals(prefix)) {
				assertEquals(Integer.parseInt(arg), next.getIntExtra("gameId", -1));
			}
		}
	}

	@Test
	public void actionsGoByTheirPrefix() throws Exception {
		RecDetailActivity detail = Robolectric.buildActivity(RecDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), RecDetailActivity.class).putExtra("avrec", new RecommendCard())).setup().get();
		RecommendHelper.openAction(detail, "forum:42");
		Intent forum = shadowOf(detail).getNextStartedActivity();
		assertEquals(42, forum.getIntExtra("noteId", 0));
		RecommendHelper.openAction(detail, "unknown:1");
		assertNull(shadowOf(detail).getNextStartedActivity());
	}
}
