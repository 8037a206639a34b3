/*
 * Drives the recipe detail screen's comment panel, the favourite button and the favourites tab end
 * to end against StubServer, for a guest and a logged-in user. The login helper registers a new
 * account through WebAPI and then signs in with LoginModel. openDetail builds a detail screen and
 * opens its comment panel, and the row helpers read the comment list. Results are awaited with
 * StubServer.waitFor polling a condition, because the network replies arrive asynchronously.
 * Comments and favourites persist on the server between screens, which lets a freshly opened
 * detail screen confirm what an earlier one changed.
 */
package com.cyveren.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.cyveren.common.Keys;
import com.cyveren.lib.net.Protocol;
import com.cyveren.pad.bean.SimpleBean;
import com.cyveren.pad.bean.UserRegistBean;
import com.cyveren.pad.user.LoginModel;
import com.cyveren.pad.user.UserInfo;
import com.cyveren.webapi.bean.Bean;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CommentsAndFavouritesTest {

	@Before
	public void setUp() throws Exception {
		// The stub server must be running before any activity or WebAPI call is made, since all
		// requests go to it.
		StubServer.start();
	}

	/** Registers a fresh account through the server and logs it in with the app's LoginModel. */
	static void login(String nick) throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		// nanoTime makes each email distinct, so repeated registrations are not refused as an
		// already used address.
		String email = "u" + System.nanoTime() + "@kitchen.example";
		final boolean[] done = new boolean[1];
		// onException does nothing, so a failed registration leaves done false and the wait below
		// is never satisfied.
		WebAPI.getUserRegist(app, email, "pw123", nick, 1).startTrans(new Protocol.OnJsonProtocolResult(UserRegistBean.class) {
			public void onResult(Bean b) {
				done[0] = true;
			}

			public void onException(Exception e) {
			}
		});
		StubServer.waitFor(() -> done[0]);
		// The login waits for the registration answer, because it uses the same email and password
		// and needs the account to exist.
		new LoginModel(app, email, "pw123", null).login();
		StubServer.waitFor(() -> UserInfo.getInstance(app).hasLogin());
	}

	static RecipeDetailActivity openDetail(int id) throws Exception {
		// The recipe id extra chooses which recipe is loaded; setup runs the activity through
		// create, start and resume.
		final RecipeDetailActivity d = Robolectric.buildActivity(RecipeDetailActivity.class,
				new Intent().putExtra(Keys.RECIPE_ID, id)).setup().get();
		// The comment button is clicked only once the recipe root is visible, i.e. after the
		// detail has loaded.
		StubServer.waitFor(() -> d.findViewById(R.id.recipe_root).getVisibility() == View.VISIBLE);
		d.findViewById(R.id.comment_button).performClick();
		return d;
	}

	static List<String> comments(RecipeDetailActivity d) {
		ListView list = (ListView) d.findViewById(R.id.comment_listview);
		return RecipeBrowseTest.texts(list, R.id.comment_content);
	}

	static View commentRow(RecipeDetailActivity d, String content) {
		ListView list = (ListView) d.findViewById(R.id.comment_listview);
		// The text view sits two levels below the row, and the row is what receives clicks and
		// long clicks.
		return (View) RecipeBrowseTest.viewWithText(list, R.id.comment_content, content).getParent().getParent();
	}

	static void commit(RecipeDetailActivity d, String toast) throws Exception {
		// Resetting first stops an earlier identical toast from satisfying the wait.
		ShadowToast.reset();
		d.findViewById(R.id.comment_commit).performClick();
		StubServer.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void commentsShowAndAUserAddsRepliesAndDeletesWhileAGuestIsSentToLogin() throws Exception {
		// Before any login in this test, committing a comment shows a toast and starts
		// LoginActivity instead.
		final RecipeDetailActivity guest = openDetail(2);
		StubServer.waitFor(() -> comments(guest).contains("花生米最后放果然更脆。"));
		guest.findViewById(R.id.comment_commit).performClick();
		assertEquals("登录后才能发表评论", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

		// The modulo keeps the suffix to at most five digits, e.g. nanoTime 123456789 gives 56789.
		login("小厨" + System.nanoTime() % 100000);
		final RecipeDetailActivity d = openDetail(2);
		StubServer.waitFor(() -> comments(d).contains("花生米最后放果然更脆。"));
		EditText input = (EditText) d.findViewById(R.id.comment_input);
		// Whitespace-only input counts as empty and is refused with a toast before any request.
		input.setText("  ");
		d.findViewById(R.id.comment_commit).performClick();
		assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());

		input.setText("我的第一条评论");
		ShadowToast.reset();
		d.findViewById(R.id.comment_commit).performClick();
		// The private handler is read by reflection so the wait can watch its what-0 messages.
		Handler handler = ReflectionHelpers.getField(d, "handler");
		StubServer.waitUnrun(() -> handler.hasMessages(0));
		ListView list = (ListView) d.findViewById(R.id.comment_listview);
		assertEquals(list.getCount(), list.getAdapter().getCount()); // the adapter changes on the main thread only
		StubServer.waitFor(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
		// Clicking an existing comment prefills the input with an @ reply, and the reply text is
		// appended to it.
		commentRow(d, "花生米最后放果然更脆。").performClick();
		assertTrue(input.getText().toString().startsWith("@"));
		input.append("同意");
		commit(d, "评论成功");

		// A new detail screen reloads from the server, proving that both posted comments were
		// stored there.
		final RecipeDetailActivity again = openDetail(2);
		StubServer.waitFor(() -> comments(again).contains("同意"));
		assertTrue(comments(again).contains("我的第一条评论"));

		commentRow(d, "我的第一条评论").performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, menu.getListView().getCount());
		// The long-click menu has two items; index 1 is the delete action.
		shadowOf(menu).clickOnItem(1);
		StubServer.waitFor(() -> "删除评论成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(comments(d).contains("我的第一条评论"));
		// Reopening the screen confirms that the deletion reached the server and not only the
		// local list.
		final RecipeDetailActivity last = openDetail(2);
		StubServer.waitFor(() -> comments(last).contains("同意"));
		assertFalse(comments(last).contains("我的第一条评论"));
	}

	static int favouriteDrawable(RecipeDetailActivity d) {
		// The resource the background was created from tells the favourited drawable apart from
		// the plain one.
		return shadowOf(d.findViewById(R.id.favorite_button).getBackground()).getCreatedFromResId();
	}

	static List<String> favouritesTab(HomeActivity home) throws Exception {
		home.findViewById(R.id.bottom_favor_cointer).performClick();
		Intent i = shadowOf(home).getNextStartedActivity();
		// The intent started by the tab click is built by hand, since Robolectric records started
		// activities but does not launch them.
		final FavoritesActivity favs = Robolectric.buildActivity(FavoritesActivity.class, i).setup().get();
		// Either rows or a toast ends the wait, because an empty favourites list shows a toast
		// instead of rows.
		StubServer.waitFor(() -> RecipeBrowseTest.rows(favs) > 0 || ShadowToast.getTextOfLatestToast() != null);
		return RecipeBrowseTest.shownRecipes(favs);
	}

	@Test
	public void favouriteAndUnfavouriteChangeTheButtonTheCountAndTheFavouritesTab() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		RecipeDetailActivity guest = openDetail(5);
		guest.findViewById(R.id.favorite_button).performClick();
		assertEquals("登录后才能收藏菜谱", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

		login("收藏者");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		RecipeDetailActivity d = openDetail(5);
		assertEquals(R.drawable.big_favorite, favouriteDrawable(d));
		ShadowToast.reset();
		d.findViewById(R.id.favorite_button).performClick();
		StubServer.waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.big_favorited, favouriteDrawable(d));
		// The user's favourite count moves from none to "1" here and back to "0" after
		// unfavouriting.
		assertEquals("1", UserInfo.getInstance(app).getUserFavorRecipeCount());
		ShadowToast.reset();
		assertEquals(Arrays.asList("清蒸鲈鱼"), favouritesTab(home));

		d.findViewById(R.id.favorite_button).performClick();
		StubServer.waitFor(() -> "取消收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.big_favorite, favouriteDrawable(d));
		assertEquals("0", UserInfo.getInstance(app).getUserFavorRecipeCount());
		// Resetting ensures the empty-list toast checked below comes from this opening of the tab.
		ShadowToast.reset();
		assertTrue(favouritesTab(home).isEmpty());
		assertEquals("将喜欢的菜谱统统收藏起来吧", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void favouritesTabShowsTheUsersFavouritesAndClosesOnLogout() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		login("收藏夹");
		final boolean[] saved = new boolean[1];
		// Recipe 7 is saved straight through WebAPI, so the tab must show it without any UI
		// favouriting.
		WebAPI.getSaveUserFavorite(app, UserInfo.getInstance(app).userid, 7).startTrans(
				new Protocol.OnJsonProtocolResult(SimpleBean.class) {
					public void onResult(Bean b) {
						saved[0] = true;
					}

					public void onException(Exception e) {
					}
				});
		StubServer.waitFor(() -> saved[0]);

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.bottom_favor_cointer).performClick();
		final FavoritesActivity favs = Robolectric.buildActivity(FavoritesActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		// The favourites tab is index 3 on the tab bar.
		HomeAndTabsTest.assertTabFocused(favs, 3, R.id.bottom_favor_text);
		StubServer.waitFor(() -> RecipeBrowseTest.rows(favs) > 0);
		assertEquals(Arrays.asList("地三鲜"), RecipeBrowseTest.shownRecipes(favs));

		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.setting_layout_username).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Running queued main-thread work lets the logout confirmed in the dialog close the
		// favourites screen while the home screen stays open.
		ShadowLooper.idleMainLooper();
		assertTrue(favs.isFinishing());
		assertFalse(home.isFinishing());
	}
}
