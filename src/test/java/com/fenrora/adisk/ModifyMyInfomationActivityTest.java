package com.fenrora.adisk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.StandIns;
import com.fenrora.adisk.bean.User;
import com.fenrora.adisk.net.HttpUtils2;
import com.fenrora.bookclub.core.PersonalInfoActivity;
import com.fenrora.creation.ProductionActivityTest;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.v1.view.MainMineItem;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModifyMyInfomationActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static Fragment top(ModifyMyInfomationActivity a) {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		List<Fragment> all = a.getSupportFragmentManager().getFragments();
		return all.get(all.size() - 1);
	}

	static boolean followed(int id) throws Exception {
		return new JSONObject(HttpUtils2.getText(SynchroApi.userSummaryUrl.replace("{user_id}", "" + id)))
				.optBoolean("already_followed");
	}

	static boolean directFollow() throws Exception {
		return new JSONObject(HttpUtils2.getText(SynchroApi.settingsUrl)).optBoolean("can_directly_follow");
	}

	@Test
	public void savedNickNameIsShownOnTheProfile() throws Exception {
		StandIns.servers();
		LoginActivityTest.signUp();
		final ModifyMyInfomationActivity edit = Robolectric.buildActivity(ModifyMyInfomationActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ModifyMyInfomationActivity.class)).setup().get();
		edit.findViewById(R.id.tv_edit_basic_info).performClick();
		((EditText) top(edit).getView().findViewById(R.id.et_nick_name)).setText("Shown nick");
		edit.findViewById(R.id.title_bar_text_expand_three).performClick();
		Net.until(() -> "Shown nick".equals(SynchroApi.currentUser.nickName));
		assertEquals("Shown nick", ((TextView) edit.findViewById(R.id.tv_nick_name)).getText().toString());
	}

	@Test
	public void aRotatedProfileWithItsEditorOpenIsShownAgain() throws Exception {
		StandIns.servers();
		LoginActivityTest.signUp();
		ActivityController<ModifyMyInfomationActivity> screen = Robolectric.buildActivity(ModifyMyInfomationActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ModifyMyInfomationActivity.class)).setup();
		screen.get().findViewById(R.id.tv_edit_basic_info).performClick();
		top(screen.get());
		ModifyMyInfomationActivity rotated = screen.recreate().get();
		assertEquals(SynchroApi.currentUser.account, ((TextView) rotated.findViewById(R.id.tv_account)).getText().toString());
	}

	@Test
	public void editProfileAndAvatarThenFollowAnotherUser() throws Exception {
		StandIns.servers();
		Application app = RuntimeEnvironment.getApplication();
		LoginActivityTest.signUp();
		User other = SynchroApi.currentUser;
		Object[] otherSession = LoginActivityTest.session();
		LoginActivityTest.signUp();
		Object[] mine = LoginActivityTest.session();

		final ModifyMyInfomationActivity edit = Robolectric.buildActivity(ModifyMyInfomationActivity.class,
				new Intent(app, ModifyMyInfomationActivity.class)).setup().get();
		edit.findViewById(R.id.tv_edit_basic_info).performClick();
		((EditText) top(edit).getView().findViewById(R.id.et_nick_name)).setText("New nick");
		edit.findViewById(R.id.title_bar_text_expand_three).performClick();
		Net.until(() -> "New nick".equals(SynchroApi.currentUser.nickName));

		edit.findViewById(R.id.tv_edit_detail_info).performClick();
		Fragment detail = top(edit);
		((TextView) detail.getView().findViewById(R.id.tv_sex)).setText("女");
		((TextView) detail.getView().findViewById(R.id.tv_birthday)).setText("1990-5-20");
		edit.findViewById(R.id.title_bar_text_expand_three).performClick();
		Net.until(() -> SynchroApi.currentUser.gender == 2 && "1990-5-20".equals(SynchroApi.currentUser.birthday));

		File picture = tmp.newFile("me.png");
		Bitmap bmp = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xff22aa66);
		FileOutputStream out = new FileOutputStream(picture);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		edit.startIconCrop(Uri.fromFile(picture));
		Intent crop = shadowOf(edit).getNextStartedActivity();
		final ChangeUserIconActivity cropper = Robolectric.buildActivity(ChangeUserIconActivity.class, crop).setup().get();
		cropper.findViewById(R.id.title_bar_text_expand_three).performClick();
		Net.until(() -> cropper.isFinishing());
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
		Net.until(() -> !User.parseUser(HttpUtils2.getText(SynchroApi.profileUrl)).avatar.isEmpty());

		// another user's profile: followed and unfollowed from its menu
		LoginActivityTest.use(otherSession);
		final UserPermissionActivity privacy = Robolectric.buildActivity(UserPermissionActivity.class,
				new Intent(app, UserPermissionActivity.class).putExtra("avrec", 2)).setup().get();
		Net.settle();
		final boolean before = directFollow();
		privacy.findViewById(R.id.iv_friends0).performClick();
		Net.until(() -> directFollow() != before);
		if (!directFollow()) {
			privacy.findViewById(R.id.iv_friends0).performClick();
			Net.until(() -> directFollow());
		}
		LoginActivityTest.use(mine);
		final PersonalInfoActivity profile = Robolectric.buildActivity(PersonalInfoActivity.class,
				new Intent(app, PersonalInfoActivity.class).putExtra("avrec", other)).setup().get();
		Net.until(() -> "加好友".equals(((TextView) profile.findViewById(R.id.title_bar_text_expand_three)).getText().toString()));
		Net.lay(profile);
		assertTrue(((MainMineItem) profile.findViewById(R.id.mmi_apan)).numberView.isShown());
		profile.findViewById(R.id.title_bar_text_expand_three).performClick();
		Net.chooseInDialog("加为好友");
		Net.until(() -> followed(other.id));
		Net.settle();
		profile.findViewById(R.id.title_bar_text_expand_three).performClick();
		Net.chooseInDialog("取消好友");
		Net.until(() -> !followed(other.id));

		// 我的书友 from the mine tab: 搜索 finds the other user by account
		StandIns.device(app);
		Net.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		Activity main = Net.next();
		main.findViewById(R.id.rl_myfriends).performClick();
		Activity friends = Net.next();
		friends.findViewById(R.id.title_bar_text_expand_three).performClick();
		final SearchUser search = Net.next();
		((EditText) search.findViewById(R.id.et_account)).setText(other.account);
		Net.lay(search);
		ProductionActivityTest.tap(search.findViewById(R.id.tv_search));
		Net.until(() -> ((ListView) search.findViewById(R.id.listview)).getCount() > 0);
	}
}
