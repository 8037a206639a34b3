/*
 * Checks the feedback screen reached from settings. Empty fields are refused in order, a
 * successful send clears both inputs, and a failed send keeps the typed draft so that a newly
 * opened screen shows it again. The failure comes from pointing CyverenWebAPI's static HOST at a
 * closed local port for one submit.
 */
package com.cyveren.pad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.cyveren.pad.webapi.CyverenWebAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	static FeedbackActivity openFromSettings() {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.setting_layout_feedback).performClick();
		Intent next = shadowOf(setting).getNextStartedActivity();
		return Robolectric.buildActivity(FeedbackActivity.class, next).setup().get();
	}

	static String text(FeedbackActivity f, int id) {
		return ((TextView) f.findViewById(id)).getText().toString();
	}

	@Test
	public void feedbackRefusesEmptyFieldsSendsAndClearsThemAndKeepsTheDraftAfterAFailure() throws Exception {
		FeedbackActivity feedback = openFromSettings();
		assertEquals("意见反馈", text(feedback, R.id.title_text));
		// Content is checked before contact details, so the first refusal names the content field.
		LoginAndRegistTest.clickExpectingToast(feedback, R.id.submit, "请填写意见");
		LoginAndRegistTest.type(feedback, R.id.feedback_content_text, "希望多些素菜");
		LoginAndRegistTest.clickExpectingToast(feedback, R.id.submit, "请填写联系方式");
		LoginAndRegistTest.type(feedback, R.id.feedback_email_text, "cook@kitchen.example");
		LoginAndRegistTest.clickExpectingToast(feedback, R.id.submit, "发送成功");
		assertEquals("", text(feedback, R.id.feedback_content_text));
		assertEquals("", text(feedback, R.id.feedback_email_text));

		String host = ReflectionHelpers.getStaticField(CyverenWebAPI.class, "HOST");
		// Port 1 on the loopback address refuses the connection, which makes the submit fail
		// without touching the stub server.
		ReflectionHelpers.setStaticField(CyverenWebAPI.class, "HOST", "http://127.0.0.1:1");
		try {
			LoginAndRegistTest.type(feedback, R.id.feedback_content_text, "汤太咸");
			LoginAndRegistTest.type(feedback, R.id.feedback_email_text, "cook@kitchen.example");
			LoginAndRegistTest.clickExpectingToast(feedback, R.id.submit, "提交失败");
		} finally {
			// HOST is static, so it is restored in finally to keep later tests from inheriting the
			// closed port.
			ReflectionHelpers.setStaticField(CyverenWebAPI.class, "HOST", host);
		}
		feedback.finish();
		// The draft typed before the failure must reappear in a new screen, not only in the
		// finished one.
		FeedbackActivity again = openFromSettings();
		assertEquals("汤太咸", text(again, R.id.feedback_content_text));
		assertEquals("cook@kitchen.example", text(again, R.id.feedback_email_text));
	}
}
