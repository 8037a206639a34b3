/*
 * Covers logging in, the forgotten-password web page and registration against StubServer. Each
 * form is checked for refusing empty fields in order and for showing the server's message on a
 * refusal. A successful login must store the user in UserInfo, bring the nick back through a
 * profile fetch and leave the password out of the preferences. Registration with a new email logs
 * the account in directly. The type and clickExpectingToast helpers are also used by the feedback
 * tests.
 */
package com.cyveren.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.cyveren.lib.util.SharePersistent;
import com.cyveren.pad.user.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginAndRegistTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void clickExpectingToast(Activity a, int id, String toast) throws Exception {
		// Resetting first stops an earlier toast with the same text from satisfying the wait.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		StubServer.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void loginRefusesEmptyFieldsShowsServersMessageThenStoresUserAndProfile() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		clickExpectingToast(login, R.id.confirm, "请输入邮箱");
		type(login, R.id.login_edittext_email, "demo@kitchen.example");
		clickExpectingToast(login, R.id.confirm, "请输入密码");
		type(login, R.id.login_edittext_password, "wrong");
		clickExpectingToast(login, R.id.confirm, "邮箱或密码错误");
		// A refused password must leave the user logged out.
		assertFalse(UserInfo.getInstance(login).hasLogin());

		type(login, R.id.login_edittext_password, "demo123");
		login.findViewById(R.id.confirm).performClick();
		// once the login answer is stored (its last write is a count), and before the screen goes on,
		// drop the nick: the profile fetch that follows must bring it back
		for (int i = 0; i < 1000 && SharePersistent.getInstance().getPerference(login, "user_favorite_recipe_count")
				.isEmpty(); i++) {
			// Polls every 10 ms, at most 1000 times, so this wait is capped at about ten seconds.
			Thread.sleep(10);
		}
		UserInfo user = UserInfo.getInstance(login);
		user.nick = null;
		// Both conditions are needed: the screen closes, and the profile fetch restores the nick
		// that was just cleared.
		StubServer.waitFor(() -> login.isFinishing() && "演示用户".equals(user.nick));
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals("1", user.userid);
		assertEquals("demo@kitchen.example", user.email);
		assertFalse(user.sign.isEmpty());
		// The typed password must not appear as any value in the app's preferences file.
		assertFalse(login.getSharedPreferences("cyveren", Context.MODE_PRIVATE).getAll().containsValue("demo123"));
	}

	@Test
	public void forgotPasswordOpensTheWebPageWithItsTitle() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.forget_password).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
		ViewGroup center = (ViewGroup) web.findViewById(R.id.title_bar_center_container);
		assertEquals("忘记密码", ((TextView) center.getChildAt(0)).getText().toString());
		// The page loaded in the WebView must be the URL carried by the intent.
		assertEquals(next.getStringExtra("web_view_url"),
				shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
	}

	@Test
	public void registerRefusesEmptyFieldsInOrderAndATakenEmailThenLogsTheNewAccountIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.right_button).performClick();
		// Opening registration from the title bar finishes the login screen.
		assertTrue(login.isFinishing());
		Intent next = shadowOf(login).getNextStartedActivity();
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class, next).setup().get();

		clickExpectingToast(regist, R.id.confirm, "请输入邮箱");
		type(regist, R.id.regist_edittext_email, "demo@kitchen.example");
		clickExpectingToast(regist, R.id.confirm, "请输入密码");
		type(regist, R.id.regist_edittext_password, "secret");
		clickExpectingToast(regist, R.id.confirm, "请输入昵称");
		type(regist, R.id.regist_edittext_nickname, "新厨师");
		// The earlier login email is already registered, so the server refuses it with its own
		// message.
		clickExpectingToast(regist, R.id.confirm, "该邮箱已被注册");

		String email = "cook" + System.nanoTime() + "@kitchen.example";
		type(regist, R.id.regist_edittext_email, email);
		// A unique email registers and logs in within one step, ending the registration screen
		// with the new user stored.
		clickExpectingToast(regist, R.id.confirm, "登录成功");
		assertTrue(regist.isFinishing());
		UserInfo user = UserInfo.getInstance(regist);
		assertTrue(user.hasLogin());
		assertEquals(email, user.email);
		assertEquals("新厨师", user.nick);
	}
}
