/*
 * Checks what HomeActivity does for a user whose id, email and password are already stored in the
 * preferences written by setUp. When the stored sign is empty, a new sign is fetched, the user
 * stays logged in and no other screen opens. When the stored sign is rejected, the user is logged
 * out, the stored email is cleared to an empty string, a toast asks for a new login and
 * LoginActivity is started.
 */
package com.cyveren.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cyveren.lib.util.SharePersistent;
import com.cyveren.pad.user.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReturningUserTest {

	private App app;

	@Before
	public void setUp() throws Exception {
		app = StubServer.start();
		SharePersistent.getInstance().savePerference(app, "user_id", "1");
		SharePersistent.getInstance().savePerference(app, "user_email", "demo@kitchen.example");
		SharePersistent.getInstance().savePerference(app, "user_password", "demo123");
	}

	@Test
	public void homeLogsAStoredAccountWithoutSignInAgain() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Signing in again writes a fresh "user_sign" preference, so a non-empty value shows the
		// login has finished.
		StubServer.waitFor(() -> !SharePersistent.getInstance().getPerference(app, "user_sign").isEmpty());
		// the check of the new sign answers nothing when it is valid: give it time to come back
		Thread.sleep(500);
		// Runs the main-thread work posted when the sign check answered.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(UserInfo.getInstance(app).hasLogin());
		// No started activity means the login screen was not opened.
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void homeLogsOutAUserWhoseSignIsNoLongerValidAndOpensLogin() throws Exception {
		// A stored sign that the test expects the server to reject.
		SharePersistent.getInstance().savePerference(app, "user_sign", "stale");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		StubServer.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null
				&& "您近期修改过密码，请重新登录。".equals(ShadowToast.getTextOfLatestToast()));
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(UserInfo.getInstance(app).hasLogin());
		assertEquals("", SharePersistent.getInstance().getPerference(app, "user_email"));
	}
}
