/*
 * Shares one recipe to Sina Weibo, QZone, Renren and Tencent Weibo from RecipeDetailActivity. For
 * each platform, share opens the share popup, clicks the platform's button, runs
 * ThirdPartyLoginTest.playSignIn and waits for the success toast. The static last-request fields
 * on the platform classes are then checked for title, link and picture. Sina gets the path of the
 * cached 300_ image file, while the other three get the full photo URL.
 */
package com.cyveren.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.cyveren.lib.net.ImageCacheProtocol;
import com.renren.api.connect.android.Renren;
import com.tencent.tauth.TencentOpenAPI;
import com.tencent.weibo.WeiboAPI;
import com.weibo.net.AsyncWeiboRunner;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@Before
	public void setUp() throws Exception {
		ThirdPartyLoginTest.freshStart();
	}

	/**
	 * The toast is reset first so that the wait matches only the toast from this share.
	 */
	private static void share(RecipeDetailActivity detail, int button, final String toast) throws Exception {
		ShadowToast.reset();
		detail.findViewById(R.id.share_button).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button)
				.performClick();
		ThirdPartyLoginTest.playSignIn(detail);
		StubServer.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aRecipeIsSharedToEachPlatformAfterItIsAuthorised() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecipeDetailActivity.class).putExtra("recipe_id", 1);
		final RecipeDetailActivity detail = Robolectric.buildActivity(RecipeDetailActivity.class, intent).setup().get();
		// The root becomes visible once the recipe has loaded.
		StubServer.waitFor(() -> detail.findViewById(R.id.recipe_root).getVisibility() == View.VISIBLE);
		String host = StubServer.host(), picture = host + "/img/recipe/300_1.png", photo = host + "/img/recipe/1.png";
		// The Sina share attaches the cached local file, so the test waits until the image cache
		// has written it.
		final File cached = new File(new ImageCacheProtocol(detail, picture).getCachePath(detail, picture));
		StubServer.waitFor(() -> cached.exists());
		String link = "http://www.kitchen.example/cookbook/1.html";

		share(detail, R.id.popup_share_sina, "分享成功");
		// The status text must hold the bracketed recipe name and the recipe's web link.
		assertTrue(AsyncWeiboRunner.lastStatus.contains("【红烧肉】") && AsyncWeiboRunner.lastStatus.contains(link));
		assertEquals(cached.getPath(), AsyncWeiboRunner.lastPicture);

		share(detail, R.id.popup_share_qzone, "分享成功");
		assertEquals("红烧肉", TencentOpenAPI.lastShare.getString("title"));
		assertEquals(link, TencentOpenAPI.lastShare.getString("url"));
		assertEquals(photo, TencentOpenAPI.lastShare.getString("images"));

		share(detail, R.id.popup_share_renren, "分享成功");
		assertEquals("红烧肉", Renren.lastFeed.getString("name"));
		assertEquals(link, Renren.lastFeed.getString("url"));
		assertEquals(photo, Renren.lastFeed.getString("image"));

		// Tencent Weibo answers with its own success text, not "分享成功".
		share(detail, R.id.popup_share_qqweibo, "分享到腾讯微博成功");
		assertTrue(WeiboAPI.lastContent.contains("【红烧肉】") && WeiboAPI.lastContent.contains(link));
		assertEquals(photo, WeiboAPI.lastPicUrl);
	}
}
