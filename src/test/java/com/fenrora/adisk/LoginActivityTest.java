package com.fenrora.adisk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.fenrora.R;
import com.fenrora.StandIns;
import com.fenrora.synchro.SynchroApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Before
	public void setUp() throws Exception {
		StandIns.servers();
		SynchroApi.clearSynchroData();
	}

	static LoginActivity open() {
		return Robolectric.buildActivity(LoginActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Signs up a new account through the screen and returns its name; the session stays open. */
	public static String signUp() throws Exception {
		final LoginActivity login = signUpForm();
		String account = ((EditText) login.findViewById(R.id.main_register_name)).getText().toString();
		login.findViewById(R.id.main_register_button).performClick();
		Net.until(() -> login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// the profile editor that sign-up opens
		assertEquals(ModifyMyInfomationActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return account;
	}

	/** The sign-up form of the login screen, filled in for a new account. */
	static LoginActivity signUpForm() throws Exception {
		// the program's folders, as the start-up task makes them
		com.fenrora.core.util.AppPaths.allDirsExist();
		LoginActivity login = open();
		login.findViewById(R.id.login_register).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		String account = "u" + Long.toString(System.nanoTime() % 100000000L);
		type(login, R.id.main_register_name, account);
		type(login, R.id.main_register_password, "secret1");
		type(login, R.id.main_register_email, account + "@mail.example.com");
		return login;
	}

	/** The open session, to come back to with use(). */
	public static Object[] session() {
		return new Object[] { SynchroApi.accessToken, SynchroApi.currentUser };
	}

	public static void use(Object[] session) {
		SynchroApi.accessToken = (String) session[0];
		SynchroApi.currentUser = (com.fenrora.adisk.bean.User) session[1];
		SynchroApi.currentUserId = SynchroApi.currentUser.id;
		SynchroApi.currentAccount = SynchroApi.currentUser.account;
	}

	@Test
	public void signUpLogOutLogInAndWeChat() throws Exception {
		String account = signUp();
		assertTrue(SynchroApi.hasSession());
		assertEquals(account, SynchroApi.currentUser.account);

		SynchroApi.clearSynchroData();
		assertFalse(SynchroApi.hasSession());

		final LoginActivity login = open();
		type(login, R.id.login_account, account);
		type(login, R.id.login_password, "secret1");
		login.findViewById(R.id.login_button).performClick();
		Net.until(() -> login.isFinishing());
		assertEquals(account, shadowOf(login).getResultIntent().getStringExtra("username"));
		assertTrue(SynchroApi.hasSession());
		assertTrue(SynchroApi.currentUserId > 0);

		SynchroApi.clearSynchroData();
		final LoginActivity wechat = open();
		Intent code = new Intent(LoginActivity.ACTION_WECHAT_CODE).setPackage(wechat.getPackageName());
		wechat.sendBroadcast(code.putExtra("code", "wx-" + account));
		Net.until(() -> wechat.isFinishing());
		assertTrue(SynchroApi.hasSession());
	}

	@Test
	public void emptyPasswordAndWrongPasswordKeepTheScreen() throws Exception {
		LoginActivity login = open();
		type(login, R.id.login_account, "nobody");
		login.findViewById(R.id.login_button).performClick();
		assertEquals(login.getString(R.string.login_password_empty), ShadowToast.getTextOfLatestToast());

		type(login, R.id.login_password, "wrong-password");
		login.findViewById(R.id.login_button).performClick();
		Net.settle();
		assertFalse(login.isFinishing());
		// the server's message is shown
		assertNotEquals(login.getString(R.string.login_password_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(SynchroApi.hasSession());

		// sign-up checks the form before it asks the server
		login.findViewById(R.id.login_register).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		type(login, R.id.main_register_name, "abcd");
		type(login, R.id.main_register_password, "secret1");
		type(login, R.id.main_register_email, "a@mail.example.com");
		login.findViewById(R.id.main_register_button).performClick();
		assertEquals(login.getString(R.string.account_name_illegal), ShadowToast.getTextOfLatestToast());
		type(login, R.id.main_register_name, "abc_12");
		type(login, R.id.main_register_password, "12345");
		login.findViewById(R.id.main_register_button).performClick();
		assertEquals(login.getString(R.string.account_password_illegal), ShadowToast.getTextOfLatestToast());
		type(login, R.id.main_register_password, "123456");
		type(login, R.id.main_register_email, "not-an-email");
		login.findViewById(R.id.main_register_button).performClick();
		assertEquals("邮箱格式不对", ShadowToast.getTextOfLatestToast());

		Intent denied = new Intent(LoginActivity.ACTION_WECHAT_CODE).setPackage(login.getPackageName());
		login.sendBroadcast(denied.putExtra("code", "user_cancel"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(login.getString(R.string.login_wechat_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
	}

	@Test
	public void enterInTheEmailFieldSignsUpOnce() throws Exception {
		final LoginActivity login = signUpForm();
		EditText email = (EditText) login.findViewById(R.id.main_register_email);
		email.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		email.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		Net.until(() -> login.isFinishing());
		Net.settle();
		// a second sign-up of the same account would be refused with a toast
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
