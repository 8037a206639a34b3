/*
 * Checks the four social-account rows of SettingActivity, whose labels helper reads the bind
 * labels of Sina, QQ, Renren and Tencent in that order. Accounts are set up through the
 * ThirdPartyLoginTest helpers, then rows without a binding are authorised via playSignIn. answer
 * then clicks a row and picks a button on the confirm dialog that opens. A negative answer keeps
 * the binding, while a positive one revokes it and unbinds on the server. The last test sends the
 * QZone error broadcast and expects onFailed.
 */
package com.cyveren.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.cyveren.pad.user.UserInfo;
import com.cyveren.social.QZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsSocialTest {
	/**
	 * Same order as the labels read in labels(), so row n matches label n.
	 */
	private static final int[] ROWS = { R.id.setting_layout_sina, R.id.setting_layout_qq, R.id.setting_layout_renren,
			R.id.setting_layout_tencent };

	@Before
	public void setUp() throws Exception {
		ThirdPartyLoginTest.freshStart();
	}

	private static String labels(SettingActivity settings) {
		// Each label is followed by a comma, so four labels give for example "授权,授权,授权,授权,".
		String s = "";
		for (int label : new int[] { R.id.setting_sina_bind, R.id.setting_qq_bind, R.id.setting_renren_bind,
				R.id.setting_tencent_bind })
			s += ((TextView) settings.findViewById(label)).getText() + ",";
		return s;
	}

	private static void answer(SettingActivity settings, int row, int button) {
		settings.findViewById(row).performClick();
		// A row click opens a confirm dialog. The chosen button is clicked and the looper idled so
		// its result runs before the labels are read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachRowAuthorisesOrAfterTheConfirmRevokesAndRevokingUnbindsOnTheServer() throws Exception {
		// System.nanoTime makes the new account's email unique on each run.
		ThirdPartyLoginTest.bindNewAccount(ThirdPartyLoginTest.loginThrough(R.id.login_sina), "cook" + System.nanoTime() + "@kitchen.example");
		ThirdPartyLoginTest.bindOldAccount(ThirdPartyLoginTest.loginThrough(R.id.login_renren),
				UserInfo.getInstance(RuntimeEnvironment.getApplication()).email, "pw");
		final SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Only the two platforms used to log in (Sina and Renren) start out bound, so they show
		// the revoke label.
		assertEquals("取消授权,授权,取消授权,授权,", labels(settings));
		settings.findViewById(R.id.setting_layout_qq).performClick();
		ThirdPartyLoginTest.playSignIn(settings);
		settings.findViewById(R.id.setting_layout_tencent).performClick();
		ThirdPartyLoginTest.playSignIn(settings);
		StubServer.waitFor(() -> labels(settings).equals("取消授权,取消授权,取消授权,取消授权,"));

		// Declining every confirm must keep all four bindings, and a Renren login then is expected
		// to yield null.
		for (int row : ROWS)
			answer(settings, row, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("取消授权,取消授权,取消授权,取消授权,", labels(settings));
		assertEquals(null, ThirdPartyLoginTest.loginThrough(R.id.login_renren));

		// Accepting every confirm revokes all four, so each label turns back to "授权".
		for (int row : ROWS)
			answer(settings, row, AlertDialog.BUTTON_POSITIVE);
		assertEquals("授权,授权,授权,授权,", labels(settings));
		Thread.sleep(500); // the unbind requests reach the server
		assertEquals("1001001", ThirdPartyLoginTest.loginThrough(R.id.login_sina).getStringExtra("login_auid"));
		assertEquals("2002002", ThirdPartyLoginTest.loginThrough(R.id.login_renren).getStringExtra("login_auid"));

		// Clearing QZone's static "instance" field makes the next getInstance build a new object,
		// and the new screen must show QQ as unbound.
		ReflectionHelpers.setStaticField(QZone.class, "instance", null); // as after a restart
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("授权", ((TextView) again.findViewById(R.id.setting_qq_bind)).getText());
	}

	@Test
	public void aQZoneSignInAnsweredWithAnErrorTellsItsListener() throws Exception {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		final boolean[] failed = new boolean[1];
		QZone.getInstance(settings).auth(new QZone.OAuthListener() {
			public void onCompelete() {
			}

			public void onFailed() {
				failed[0] = true;
			}
		});
		// The broadcast carries the action and error extras of a failed Tencent browser sign-in.
		// Idling the looper delivers it, and the listener's onFailed must run.
		settings.sendBroadcast(new Intent("com.tencent.auth.BROWSER").putExtra("error", "100030")
				.putExtra("error_description", "用户取消授权"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(failed[0]);
	}
}
