/*
 * Tests the splash screen on its way to HomeActivity, with StubServer started before each test.
 * startToHome waits for the tag list and the "active_sn" preference, moves the clock 3500 ms past
 * the splash, checks that HomeActivity was started and the splash is finishing, and then builds
 * the home screen. gridTexts reads the label of each cell in the home grid's rows. One test checks
 * that the grid matches the server's tags and that a stored activation is not written again. The
 * other checks that, without a network, home opens 1500 ms after the notice is dismissed or
 * cancelled.
 */
package com.cyveren.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyveren.lib.util.SharePersistent;
import com.cyveren.pad.bean.TagItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	static List<String> gridTexts(HomeActivity home) {
		List<String> texts = new ArrayList<String>();
		ViewGroup rows = (ViewGroup) home.findViewById(R.id.home_container);
		for (int y = 0; y < rows.getChildCount(); y++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(y);
			for (int x = 0; x < row.getChildCount(); x++) {
				CharSequence text = ((TextView) row.getChildAt(x).findViewById(R.id.main_item_name)).getText();
				// Cells with empty text are skipped, so blank cells in the last row do not count.
				if (text.length() > 0) {
					texts.add(text.toString());
				}
			}
		}
		return texts;
	}

	static HomeActivity startToHome() throws Exception {
		final StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		final App app = (App) start.getApplication();
		StubServer.waitFor(() -> app.getTagItemList() != null
				&& !SharePersistent.getInstance().getPerference(app, "active_sn").isEmpty());
		// Moves the main looper's clock 3500 ms so the splash's delayed start of HomeActivity
		// runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(true, start.isFinishing());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	@Test
	public void splashOpensHomeWithTheServersTagsAndStoresTheActivationOnce() throws Exception {
		HomeActivity home = startToHome();
		App app = (App) RuntimeEnvironment.getApplication();

		List<String> expected = new ArrayList<String>();
		for (TagItem tag : app.getTagItemList().tags) {
			expected.add(tag.text);
		}
		List<String> shown = gridTexts(home);
		assertFalse(shown.isEmpty());
		// Compared as sets, so neither order nor duplicates are checked.
		assertEquals(new java.util.HashSet<String>(expected), new java.util.HashSet<String>(shown));

		String sn = SharePersistent.getInstance().getPerference(app, "active_sn");
		assertNotNull(sn);
		// A marker value: a second splash must leave it untouched, which shows the activation is
		// stored only once.
		SharePersistent.getInstance().savePerference(app, "active_sn", "kept");
		Robolectric.buildActivity(StartActivity.class).setup();
		// The sleep gives any background request time to answer, and the idle runs its reply on
		// the main thread.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("kept", SharePersistent.getInstance().getPerference(app, "active_sn"));
	}

	@Test
	public void withoutANetworkHomeOpensOneAndAHalfSecondsAfterTheNoticeIsDismissed() throws Exception {
		App app = (App) RuntimeEnvironment.getApplication();
		// With no active network info, the splash shows a notice instead of going on.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Without the notice being dismissed, even 3500 ms start nothing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertNull(shadowOf(start).getNextStartedActivity());

		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the positive button, 1400 ms are not enough; the next 100 ms, 1500 ms in all,
		// start HomeActivity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
		assertNull(shadowOf(start).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(HomeActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

		StartActivity backed = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Cancelling the notice leads to HomeActivity after the same 1500 ms.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(HomeActivity.class.getName(), shadowOf(backed).getNextStartedActivity().getComponent().getClassName());
	}
}
