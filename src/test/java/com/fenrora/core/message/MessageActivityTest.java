package com.fenrora.core.message;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.fenrora.api.core.AbsBaseAdapter;

import com.fenrora.R;
import com.fenrora.StandIns;
import com.fenrora.adisk.LoginActivityTest;
import com.fenrora.adisk.Net;
import com.fenrora.adisk.net.HttpUtils2;
import com.fenrora.core.message.bean.FollowAuthorization;
import com.fenrora.core.message.bean.MsgType;
import com.fenrora.synchro.SynchroApi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

	@Test
	public void listsNoticesAndRepliesAndApprovesAFollowRequest() throws Exception {
		StandIns.servers();
		LoginActivityTest.signUp();
		Object[] me = LoginActivityTest.session();
		int myId = SynchroApi.currentUser.id;
		String topic = HttpUtils2.putBytes(SynchroApi.forumTopicsUrl, new JSONObject().put("title", "my own topic")
				.put("content", "text").put("node_id", 1).toString().getBytes("UTF-8"));
		int topicId = new JSONObject(topic).getInt("topic_id");

		LoginActivityTest.signUp();
		Object[] friend = LoginActivityTest.session();
		HttpUtils2.putBytes(SynchroApi.forumRepliesUrl, new JSONObject().put("topic_id", topicId)
				.put("content", "a reply to you").toString().getBytes("UTF-8"));
		HttpUtils2.postBytes(SynchroApi.applyFollowingUrl, new JSONObject().put("recipient_id", myId)
				.put("additional_information", "hello").toString().getBytes("UTF-8"));

		LoginActivityTest.use(me);
		final MessageActivity messages = Robolectric.buildActivity(MessageActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class)).setup().get();
		Net.until(() -> messages.noticeItems.size() > 0);
		assertEquals(MsgType.REQUEST_FOLLOW_APPLICATION, messages.noticeItems.get(0).type);
		assertFalse(messages.noticeItems.get(0).read);
		// mark the notices read, then go to the replies before the answer comes
		messages.findViewById(R.id.title_bar_text_expand_three).performClick();
		messages.findViewById(R.id.title_bar_label_two).performClick();
		Net.until(() -> messages.noticeItems.get(0).read);
		Net.until(() -> messages.replyItems.size() > 0);
		assertEquals(MsgType.BOOK_MY_TOPIC_COMMENT, messages.replyItems.get(0).type);
		messages.findViewById(R.id.title_bar_label_three).performClick();
		Net.settle();

		// approve the request from the notice list
		messages.findViewById(R.id.title_bar_label_one).performClick();
		Net.settle();
		AbsBaseAdapter<?> notices = adapterShowing(messages.getWindow().getDecorView(), messages.noticeItems.get(0));
		notices.onItemClick(null, null, 1, 1);
		Net.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Net.chooseInDialog("同意");
		Net.until(() -> ((FollowAuthorization) messages.noticeItems.get(0).rich).status == 1);
		LoginActivityTest.use(friend);
		assertTrue(new JSONObject(HttpUtils2.getText(SynchroApi.userSummaryUrl.replace("{user_id}", "" + myId)))
				.optBoolean("already_followed"));
	}

	/** The list adapter under root whose first item is first. */
	static AbsBaseAdapter<?> adapterShowing(View root, Object first) {
		if (root instanceof ListView && ((ListView) root).getAdapter() instanceof HeaderViewListAdapter) {
			Object wrapped = ((HeaderViewListAdapter) ((ListView) root).getAdapter()).getWrappedAdapter();
			if (wrapped instanceof AbsBaseAdapter && ((AbsBaseAdapter<?>) wrapped).getCount() > 0
					&& ((AbsBaseAdapter<?>) wrapped).getItem(0) == first) {
				return (AbsBaseAdapter<?>) wrapped;
			}
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				AbsBaseAdapter<?> a = adapterShowing(((ViewGroup) root).getChildAt(i), first);
				if (a != null) {
					return a;
				}
			}
		}
		return null;
	}
}
