/*
 * Drives the app's sign-in through Sina Weibo, QQ, Renren and Tencent Weibo under Robolectric,
 * against the recipe server from stubserver. Each test begins on a new server with no platform
 * account bound. loginThrough taps a platform on a new LoginActivity, plays the sign-in screen it
 * opened with playSignIn, then waits for the login screen to close. It gives back the bind screen
 * that was started, or null once the account is bound, and bindNewAccount or bindOldAccount then
 * fills that bind screen and waits for it to close.
 */
package com.cyveren.pad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.cyveren.pad.user.UserInfo;
import com.cyveren.social.QZone;
import com.cyveren.social.TencentWeibo;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.RecipeServer;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLoginTest {

	@Before
	public void setUp() throws Exception {
		freshStart();
	}

	/** A new server run (no platform account is bound yet), the app configured as its start does it. */
	static void freshStart() throws Exception {
		// start(0) gives back the running server, or opens a throwaway one on a free port.
		// Stopping it clears the static server either way, so StubServer.start builds a new one
		// with no binds, added users or uploads.
		RecipeServer.start(0).stop();
		StubServer.start();
		// Clears QZone's static instance by reflection so nothing from an earlier test carries
		// over.
		ReflectionHelpers.setStaticField(QZone.class, "instance", null);
	}

	/** Plays the platform's sign-in screen that the activity started, if any, and hands its answer back. */
	static void playSignIn(Activity from) throws Exception {
		ShadowActivity shadow = shadowOf(from);
		Intent intent = shadow.getNextStartedActivity();
		if (intent == null)
			return;
		Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
		// Only a screen started for a result has its code and intent fed back to onActivityResult;
		// TAuthView answers by broadcast instead.
		if (shadow.getNextStartedActivityForResult() != null)
			shadow.receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** Taps a platform on a new login screen; answers the screen it opened when it closed (null if none). */
	static Intent loginThrough(int button) throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(button).performClick();
		playSignIn(login);
		// waitFor idles the main looper every 10 ms so that background answers posted there run,
		// and it fails after ten seconds.
		StubServer.waitFor(() -> login.isFinishing());
		return shadowOf(login).getNextStartedActivity();
	}

	/** Creates an account with this email and password "pw" on the bind screen that the intent opens. */
	static BindCyverenEmailActivity bindNewAccount(Intent intent, String email) throws Exception {
		final BindCyverenEmailActivity bind = Robolectric.buildActivity(BindCyverenEmailActivity.class, intent).setup().get();
		((EditText) bind.findViewById(R.id.bind_new_email)).setText(email);
		((EditText) bind.findViewById(R.id.bind_new_password)).setText("pw");
		bind.findViewById(R.id.bind_new_email_btn).performClick();
		assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
		((EditText) bind.findViewById(R.id.bind_new_nick)).setText("新厨师");
		bind.findViewById(R.id.bind_new_email_btn).performClick();
		StubServer.waitFor(() -> bind.isFinishing());
		return bind;
	}

	static BindCyverenEmailActivity bindOldAccount(Intent intent, String email, String password) throws Exception {
		final BindCyverenEmailActivity bind = Robolectric.buildActivity(BindCyverenEmailActivity.class, intent).setup().get();
		bind.findViewById(R.id.old_layout).performClick();
		// Clearing toasts here makes the wait below end only on a toast from this attempt.
		ShadowToast.reset();
		((EditText) bind.findViewById(R.id.bind_old_email)).setText(email);
		((EditText) bind.findViewById(R.id.bind_old_password)).setText(password);
		bind.findViewById(R.id.bind_old_email_btn).performClick();
		// Returns on success, when the screen finishes, or on a refusal toast, with the screen
		// still open for another try.
		StubServer.waitFor(() -> bind.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
		return bind;
	}

	private static byte[] fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void eachPlatformsAccountGoesToTheBindScreenThenANewBoundAccountLogsInWithItsAvatar() throws Exception {
		int[] buttons = { R.id.login_sina, R.id.login_qq, R.id.login_renren, R.id.login_tencent };
		// Per row: the account id and channel the bind screen must carry (the server's bindKey
		// takes 1, 2, 3 and 5), then the SDK's avatar path; for Tencent Weibo that is the head
		// with /180 added.
		String[][] accounts = { { "1001001", "1", "sina.png" }, { "3003003", "2", "qzone.png" },
				{ "2002002", "3", "renren.png" }, { "5005005", "5", "tencent/180" } };
		for (int i = 0; i < buttons.length; i++) {
			Intent next = loginThrough(buttons[i]);
			assertEquals(BindCyverenEmailActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(accounts[i][0], next.getStringExtra("login_auid"));
			assertEquals(accounts[i][1], next.getStringExtra("login_channel"));

			// nanoTime keeps each email unique, because the server keeps every account for the
			// whole test and refuses one already registered.
			final UserInfo user = UserInfo.getInstance(bindNewAccount(next, "cook" + System.nanoTime() + "@kitchen.example"));
			// An uploaded photo gets /img/user/u<userid>_<n>.<ext>, unlike the default
			// /img/user/<userid>.png, so this prefix marks the app's upload.
			final String userid = user.userid, uploaded = StubServer.host() + "/img/user/u" + userid + "_";
			StubServer.waitFor(() -> user.userPhoto.startsWith(uploaded));
			// The server draws the same PNG for a given path each time, so equal bytes mean the
			// avatar was uploaded unchanged.
			assertArrayEquals(fetch(StubServer.host() + "/img/avatar/" + accounts[i][2]), fetch(user.userPhoto));

			user.logout();
			ShadowToast.reset();
			assertEquals(null, loginThrough(buttons[i]));
			assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
			assertEquals(userid, UserInfo.getInstance(RuntimeEnvironment.getApplication()).userid);
		}
	}

	@Test
	public void aTencentWeiboProfileWithoutDataEndsTheWaitWithAMessage() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Set after setup and before the click: it reports itself signed in and answers the
		// profile at once, on the calling thread.
		ReflectionHelpers.setField(login, "tencentWeibo", new TencentWeibo(login) {
			public boolean hasOAuthed() {
				return true;
			}

			public void getUserInfo(TencentWeiboListener listener) {
				listener.onComplete(new JSONObject()); // the platform answers without its data object
			}
		});
		login.findViewById(R.id.login_tencent).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("连接腾讯微博失败，请稍后重试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bindingAnExistingAccountNeedsItsPasswordThenTheNextLoginGoesStraightIn() throws Exception {
		Intent bindScreen = loginThrough(R.id.login_renren);
		// The refusal leaves the bind screen open and binds nothing on the server, so the same
		// screen is retried below.
		BindCyverenEmailActivity bind = bindOldAccount(bindScreen, "demo@kitchen.example", "wrong");
		assertEquals("邮箱或密码错误", ShadowToast.getTextOfLatestToast());
		((EditText) bind.findViewById(R.id.bind_old_password)).setText("demo123");
		ShadowToast.reset();
		bind.findViewById(R.id.bind_old_email_btn).performClick();
		StubServer.waitFor(() -> bind.isFinishing());
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		UserInfo user = UserInfo.getInstance(bind);
		String userid = user.userid;
		assertEquals("demo@kitchen.example", user.email);

		user.logout();
		assertEquals(null, loginThrough(R.id.login_renren));
		assertEquals(userid, UserInfo.getInstance(bind).userid);
	}
}
