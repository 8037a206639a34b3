/*
 * Checks SettingActivity for logout, the update check and the About screen, with StubServer
 * started before each test. Logout runs only after the confirm dialog. It must end the login,
 * clear the stored feedback draft, finish an open FavoritesActivity and relabel the user row,
 * while leaving the settings screen open. The update check shows the server's release note and
 * opens the download page for an older client, or toasts that it is up to date once the package's
 * versionName matches.
 */
package com.cyveren.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.cyveren.lib.util.SharePersistent;
import com.cyveren.pad.user.LoginModel;
import com.cyveren.pad.user.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private App app;

	@Before
	public void setUp() throws Exception {
		app = StubServer.start();
	}

	static String text(SettingActivity s, int id) {
		return ((TextView) s.findViewById(id)).getText().toString();
	}

	@Test
	public void logoutAfterConfirmClearsUserAndDraftAndClosesLoginScreens() throws Exception {
		// Logs the demo account in before the screens open; the test waits until UserInfo reports
		// the login.
		new LoginModel(app, "demo@kitchen.example", "demo123", null).login();
		StubServer.waitFor(() -> UserInfo.getInstance(app).hasLogin());
		// A feedback draft that logout must clear.
		SharePersistent.getInstance().savePerference(app, "feedback_content", "草稿");
		// This screen must finish when the user logs out.
		FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();

		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("演示用户", text(setting, R.id.user_name));
		assertEquals("登出", text(setting, R.id.user_login));
		// The label is built from the package's versionName, here "1.0.0".
		assertEquals("当前版本1.0.0", text(setting, R.id.version_name));

		setting.findViewById(R.id.setting_layout_username).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认退出登录吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StubServer.waitFor(favorites::isFinishing);
		assertFalse(UserInfo.getInstance(app).hasLogin());
		assertEquals("", SharePersistent.getInstance().getPerference(app, "feedback_content"));
		assertEquals("登录", text(setting, R.id.user_name));
		// The settings screen stays open. With no user, its row now opens LoginActivity instead of
		// the confirm dialog.
		assertFalse(setting.isFinishing());

		setting.findViewById(R.id.setting_layout_username).performClick();
		Intent next = shadowOf(setting).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void updateCheckOffersTheDownloadToAnOlderClientAndTellsANewOneItIsUpToDate() throws Exception {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.setting_layout_versionName).performClick();
		// The wait ends once the loading dialog has been replaced by the offer dialog.
		StubServer.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("2.0.0：新增E刊，菜谱分类更丰富，修复若干问题。", shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent download = shadowOf(setting).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://www.kitchen.example/page/appcenter", download.getDataString());

		// Raising versionName in Robolectric's package info makes a newly built screen report
		// "2.0.0", which the check then treats as current.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.0.0";
		SettingActivity newer = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("当前版本2.0.0", text(newer, R.id.version_name));
		// Reset so the wait sees only the toast from this click.
		ShadowToast.reset();
		newer.findViewById(R.id.setting_layout_versionName).performClick();
		StubServer.waitFor(() -> "已经是最新版本了".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aboutOpensWithItsTitleInAPopupOfTheComputedSize() throws Exception {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.setting_layout_aboutus).performClick();
		Intent next = shadowOf(setting).getNextStartedActivity();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
		assertEquals("关于我们", ((TextView) about.findViewById(R.id.title_text)).getText().toString());
		// a 1280x800 dp landscape screen gets a 600 dp square popup, in the middle
		assertEquals(600, about.findViewById(R.id.container).getWidth());
		assertEquals(600, about.findViewById(R.id.container).getHeight());
		int[] at = new int[2];
		about.findViewById(R.id.container).getLocationInWindow(at);
		// The popup's left edge sits at (1280 - 600) / 2 = 340.
		assertEquals((1280 - 600) / 2, at[0]);
	}
}
