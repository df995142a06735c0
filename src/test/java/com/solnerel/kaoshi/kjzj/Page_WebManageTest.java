/*
 * Robolectric tests for Page_WebManage, read through ShadowWebView, which records loaded URLs
 * without fetching them. They check that the page builds the report URL from a day count, refuses
 * counts over 365 and remembers the last accepted one. They also check that "quesid:" links open
 * Page_Topic, that other links load in place, and that JavaScript alerts show as dialogs.
 */
package com.solnerel.kaoshi.kjzj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Page_WebManageTest {
	@Before
	public void pointAtServer() {
		AppGlobals.serverUrl = "http://server.test/";
	}

	static ShadowWebView web(Page_WebManage page) {
		return shadowOf((WebView) page.findViewById(R.id.webView));
	}

	static String wrongData(String day) {
		// Only day varies; the other query values are fixed.
		return "http://server.test/BBSManage/wrongdata?user=staffuser&day=" + day + "&appid=28&mode=0&sort=1";
	}

	@Test
	public void loadsReportsForTheSavedDayCount() {
		Page_WebManage page = Robolectric.buildActivity(Page_WebManage.class).setup().get();
		// With no saved count the page starts at 50 days.
		assertEquals(wrongData("50"), web(page).getLastLoadedUrl());
		EditText dayNum = page.findViewById(R.id.daynum);
		dayNum.setText("30");
		page.findViewById(R.id.btnOk).performClick();
		assertEquals(wrongData("30"), web(page).getLastLoadedUrl());

		dayNum.setText("400");
		page.findViewById(R.id.btnOk).performClick();
		assertEquals("\u5929\u6570\u4e0d\u5f97\u5927\u4e8e365\u5929\uff01", ShadowToast.getTextOfLatestToast());
		// A refused count loads nothing, so the 30-day URL stays.
		assertEquals(wrongData("30"), web(page).getLastLoadedUrl());

		// A second page reads back the 30 saved by the accepted OK.
		Page_WebManage reopened = Robolectric.buildActivity(Page_WebManage.class).setup().get();
		assertEquals("30", ((EditText) reopened.findViewById(R.id.daynum)).getText().toString());
		assertEquals(wrongData("30"), web(reopened).getLastLoadedUrl());
	}

	@Test
	public void questionLinksOpenTopicAndAlertsShowDialog() {
		Page_WebManage page = Robolectric.buildActivity(Page_WebManage.class).setup().get();
		WebView view = page.findViewById(R.id.webView);
		// true means the page handled the link: it starts Page_Topic instead of loading
		// "quesid:123".
		assertTrue(web(page).getWebViewClient().shouldOverrideUrlLoading(view, "quesid:123"));
		Intent intent = shadowOf(page).getNextStartedActivity();
		assertEquals(Page_Topic.class.getName(), intent.getComponent().getClassName());
		assertEquals(9, intent.getIntExtra("mode", -1));
		assertEquals("123", intent.getStringExtra("key"));
		assertEquals(0, intent.getIntExtra("page", -1));
		// Page_Topic takes its title from the intent's "name" extra and shows "key" after "ID: ".
		Page_Topic topic = Robolectric.buildActivity(Page_Topic.class, intent).setup().get();
		assertEquals("\u67e5\u627eID", topic.getTitle().toString());
		assertEquals("ID: 123", ((TextView) ((ViewGroup) topic.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());

		// Other links also return true, but load in the same WebView and start nothing.
		assertTrue(web(page).getWebViewClient().shouldOverrideUrlLoading(view, "http://server.test/other"));
		assertEquals("http://server.test/other", web(page).getLastLoadedUrl());
		assertNull(shadowOf(page).getNextStartedActivity());

		// A JsResult with a null receiver suffices; true means the page shows its own dialog with
		// the alert text.
		assertTrue(web(page).getWebChromeClient().onJsAlert(view, "http://server.test/", "saved", new JsResult(null)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("saved", shadowOf(dialog).getMessage().toString());
	}
}
