/*
 * Drives the magazine tab and its detail screen under Robolectric, with StubServer started before
 * each test. The helpers title, article, swipe and open all work on a MagazineDetailActivity.
 * title reads the first child of the title bar. article reads the HTML last loaded into the web
 * view of the page that PageControl is scrolled to. swipe sends a down, move and up gesture. Tests
 * open a detail, wait for its title to leave the placeholder passed in the intent, then swipe and
 * check which article and title follow.
 */
package com.cyveren.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveren.common.Keys;
import com.cyveren.lib.view.PageControl;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MagazineTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	@Test
	public void magazineTabListsTheFirstPageAndAnItemOpensItsDetail() throws Exception {
		final MagazineActivity tab = Robolectric.buildActivity(MagazineActivity.class,
				new Intent().putExtra(Keys.TAB_BAR_INDEX, 2)).setup().get();
		final ListView list = (ListView) tab.findViewById(R.id.magazine_listView);
		// The list fills only after the answer arrives, so the count is checked once it is
		// nonzero.
		StubServer.waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals(20, list.getAdapter().getCount());
		View first = list.getChildAt(0);
		assertEquals("春日野菜时令吃", ((TextView) first.findViewById(R.id.magazine_list_name)).getText().toString());
		assertEquals("2012年3月1日", ((TextView) first.findViewById(R.id.magazine_list_date)).getText().toString());
		assertEquals("荠菜、香椿、春笋，尝一口春天。", ((TextView) first.findViewById(R.id.magazine_list_content)).getText().toString());

		// Clicking the second row must start MagazineDetailActivity, and the started intent is
		// used to build that screen.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent i = shadowOf(tab).getNextStartedActivity();
		assertEquals(MagazineDetailActivity.class.getName(), i.getComponent().getClassName());
		MagazineDetailActivity detail = Robolectric.buildActivity(MagazineDetailActivity.class, i).setup().get();
		StubServer.waitFor(() -> "一碗好汤的秘密".equals(title(detail)));
	}

	static String title(MagazineDetailActivity d) {
		TextView t = (TextView) ((android.view.ViewGroup) d.findViewById(R.id.title_bar_center_container)).getChildAt(0);
		return t.getText().toString();
	}

	static String article(MagazineDetailActivity d) {
		PageControl page = (PageControl) d.findViewById(R.id.page_control);
		// Page index is the horizontal scroll divided by the page width; for example, a scroll of
		// 1600 on an 800-wide control gives page 2.
		int shown = page.getScrollX() / page.getWidth();
		WebView web = (WebView) page.getChildAt(shown).findViewById(R.id.ek_article_webview);
		// Robolectric's WebView shadow records the last loadDataWithBaseURL call, so this returns
		// the HTML string passed to it.
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	static void swipe(MagazineDetailActivity d, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// All three events share down time t and a y of 400, and the move lies halfway between the
		// two x values. With fromX greater than toX the drag goes leftwards.
		d.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 400, 0));
		d.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 400, 0));
		d.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 400, 0));
	}

	static MagazineDetailActivity open(int id) throws Exception {
		final MagazineDetailActivity d = Robolectric.buildActivity(MagazineDetailActivity.class,
				new Intent().putExtra(Keys.MAGAZINE_ID, id).putExtra(Keys.MAGAZINE_TITLE, "E刊")).setup().get();
		// "E刊" is the placeholder title from the intent, so any other title means the article has
		// arrived.
		StubServer.waitFor(() -> !"E刊".equals(title(d)));
		// Advancing the main looper by 500 ms lets messages posted with that much delay run before
		// the test swipes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return d;
	}

	@Test
	public void detailSwipesAlongThePrevAndNextIdsAndStopsAtTheEndOfTheChain() throws Exception {
		final MagazineDetailActivity d = open(2);
		assertEquals("一碗好汤的秘密", title(d));
		assertTrue(article(d).contains("好汤要小火慢炖"));

		// A leftward drag from article 2 is expected to show the title and text that article 1
		// shows.
		swipe(d, 900, 200);
		StubServer.waitFor(() -> "春日野菜时令吃".equals(title(d)));
		assertTrue(article(d).contains("荠菜包馄饨"));

		swipe(d, 200, 900);
		StubServer.waitFor(() -> "一碗好汤的秘密".equals(title(d)));
		assertTrue(article(d).contains("好汤要小火慢炖"));

		// Article 1 ends the chain on this side: the same leftward drag must leave both the scroll
		// position and the title unchanged.
		final MagazineDetailActivity first = open(1);
		PageControl page = (PageControl) first.findViewById(R.id.page_control);
		int x = page.getScrollX();
		swipe(first, 900, 200);
		assertEquals(x, page.getScrollX());
		assertEquals("春日野菜时令吃", title(first));
	}

	@Test
	public void aFailedDetailDismissedWithBackStaysStillAndAnAnswerAfterLeavingIsDropped() throws Exception {
		// An id the test expects to fail loading, so the screen keeps its placeholder title.
		MagazineDetailActivity failed = Robolectric.buildActivity(MagazineDetailActivity.class,
				new Intent().putExtra(Keys.MAGAZINE_ID, 999).putExtra(Keys.MAGAZINE_TITLE, "E刊")).setup().get();
		// The wait ends once the latest dialog is no longer the progress dialog, that is, once the
		// error alert has replaced it.
		StubServer.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("获取数据失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Cancelling the alert acts like Back on it. Swipes in both directions afterwards must
		// leave the placeholder title in place.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		swipe(failed, 900, 200);
		swipe(failed, 200, 900);
		assertEquals("E刊", title(failed));

		ActivityController<MagazineDetailActivity> left = Robolectric.buildActivity(MagazineDetailActivity.class,
				new Intent().putExtra(Keys.MAGAZINE_ID, 2)).setup();
		StubServer.waitFor(() -> "一碗好汤的秘密".equals(title(left.get())));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		swipe(left.get(), 900, 200);
		// The private "handler" field is read by reflection so the test can watch for a pending
		// message with what code 0 after the swipe.
		Handler handler = ReflectionHelpers.getField(left.get(), "handler");
		StubServer.waitUnrun(() -> handler.hasMessages(0));
		// The activity is destroyed while that message is outstanding. Idling the looper then
		// delivers it, and the test passes only if that delivery does not throw.
		left.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
