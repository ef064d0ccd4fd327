package com.fenrora.adisk.bean;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserTest {

	@Test
	public void aReplyWithoutAUserGivesNull() throws Exception {
		// ModifyMyInfomationActivity shows the reply's message when it holds no user
		assertNull(User.parseUser("{\"message\":\"nickname taken\"}"));
		assertNull(User.parseUser("ok"));
		assertNull(User.parseUser((JSONObject) null));
		User u = User.parseUser("{\"id\":7,\"nickname\":\"n\",\"gender\":2,\"already_followed\":true}");
		assertEquals(7, u.id);
		assertTrue(u.isFollowed);
	}

	@Test
	public void summaryCountsAndReadingStats() throws Exception {
		User u = User.parseUserSummary(new JSONObject("{\"id\":3,\"topics_count\":5,\"notes_count\":\"2\",\"total_days\":9}"));
		assertEquals("5", u.topics_count);
		assertEquals("2", u.notes_count);
		assertEquals("0", u.public_files_count);
		assertEquals(9, u.total_days);
		u.parseReadingExperience("{\"total_pages\":40}");
		assertEquals(9, u.total_days);
		assertEquals(40, u.total_pages);
	}

	@Test
	public void genderTextAndNumberGoBothWays() {
		for (int g = 1; g <= 2; g++) {
			assertEquals(g, User.parserGenderToInteger(User.parserGender(g)));
		}
		assertEquals("", User.parserGender(0));
		assertEquals(0, User.parserGenderToInteger("未填项"));
	}
}
