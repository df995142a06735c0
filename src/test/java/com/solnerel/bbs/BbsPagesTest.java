/*
 * Robolectric tests that drive Page_Modify and Page_Zhuxiao against a MockWebServer. signIn points
 * AppGlobals at the mock and sets up a logged-in session. Each test queues canned JSON replies,
 * clicks buttons and reads the recorded request, then checks what the page wrote into AppGlobals
 * and the "mylogin" preferences, using waitUntil until the reply has been handled.
 */
package com.solnerel.bbs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.solnerel.kaoshi.kjzj.AppGlobals;
import com.solnerel.kaoshi.kjzj.R;
import com.solnerel.pay.ContentEncryptor;

import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BbsPagesTest {
	/**
	 * As a JUnit rule the mock server starts before each test and shuts down after it, so every
	 * test gets its own queue and port.
	 */
	@Rule
	public MockWebServer server = new MockWebServer();

	@Before
	public void signIn() {
		// server.url("/") ends with "/", as serverUrl must; the port changes per test, so it is
		// set again each time.
		AppGlobals.serverUrl = server.url("/").toString();
		AppGlobals.userId = 7;
		AppGlobals.username = "\u5f20\u4e09";
		AppGlobals.sex = 0;
		AppGlobals.phone = "13900000002";
		AppGlobals.loggedIn = true;
	}

	// Runs the main looper until the page's background request has been answered.
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Up to 100 rounds of 50 ms, about five seconds; if done never holds it returns quietly
		// and the asserts that follow fail.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			// Tasks posted to the main looper run only when the test idles it.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void type(Activity page, int id, String text) {
		((EditText) page.findViewById(id)).setText(text);
	}

	static SharedPreferences mylogin(Activity page) {
		return page.getSharedPreferences("mylogin", Context.MODE_PRIVATE);
	}

	@Test
	public void modifyPostsFormAndKeepsTheAnswer() throws Exception {
		// The page keeps the cookie only up to its first ";" (sid=abc) and copies username and Sex
		// from the reply.
		server.enqueue(new MockResponse().addHeader("Set-Cookie", "sid=abc; Path=/")
				.setBody("{\"IsSuccess\":true,\"Result\":\"ok\",\"username\":\"\u738b\u4e94\",\"Sex\":1}"));
		Page_Modify page = Robolectric.buildActivity(Page_Modify.class).setup().get();
		assertEquals("\u5f20\u4e09", ((EditText) page.findViewById(R.id.uname)).getText().toString());
		type(page, R.id.uname, "\u738b\u4e94");
		// One click turns sex from signIn's 0 into the 1 expected in the body.
		page.findViewById(R.id.btn_sex).performClick();
		type(page, R.id.password1, "abc123");
		type(page, R.id.password2, "abc123");
		page.findViewById(R.id.btnregister).performClick();

		RecordedRequest request = server.takeRequest();
		assertEquals("/api/UserModify", request.getPath());
		// Compared whole, so field order matters: userid, the SHA-256 hex of the password, the
		// URL-encoded name, then sex.
		assertEquals("userid=7&password=" + new UserEncryptor().encryptPassword("abc123") + "&Uname="
				+ URLEncoder.encode("\u738b\u4e94", "UTF-8") + "&sex=1", request.getBody().readUtf8());
		waitUntil(page::isFinishing);
		assertTrue(page.isFinishing());
		assertEquals("\u738b\u4e94", AppGlobals.username);
		assertEquals(1, AppGlobals.sex);
		assertEquals("sid=abc", AppGlobals.cookie);
		assertEquals("\u738b\u4e94", mylogin(page).getString("username", null));
		assertEquals(1, mylogin(page).getInt("sex", -1));
	}

	@Test
	public void modifyWithoutPasswordKeepsTheStoredOne() throws Exception {
		// With both password fields empty the body carries the text "null", and the page keeps
		// this stored password.
		AppGlobals.password = "abc123";
		server.enqueue(new MockResponse().addHeader("Set-Cookie", "sid=xyz")
				.setBody("{\"IsSuccess\":true,\"Result\":\"ok\",\"username\":\"\u5f20\u4e09\",\"Sex\":0}"));
		Page_Modify page = Robolectric.buildActivity(Page_Modify.class).setup().get();
		page.findViewById(R.id.btnregister).performClick();

		assertTrue(server.takeRequest().getBody().readUtf8().contains("&password=null&"));
		waitUntil(page::isFinishing);
		assertTrue(page.isFinishing());
		assertEquals("sid=xyz", AppGlobals.cookie);
		assertEquals("abc123", AppGlobals.password);
		assertEquals("abc123", mylogin(page).getString("password", null));
	}

	@Test
	public void modifyChecksStopWithToast() {
		// Nothing is queued, because each click below must stop at a check; the count of 0 at the
		// end confirms it.
		Page_Modify page = Robolectric.buildActivity(Page_Modify.class).setup().get();
		type(page, R.id.password1, "abc123");
		type(page, R.id.password2, "abc124");
		page.findViewById(R.id.btnregister).performClick();
		assertEquals("\u4e24\u6b21\u8f93\u5165\u5bc6\u7801\u4e0d\u4e00\u81f4!", ShadowToast.getTextOfLatestToast());

		type(page, R.id.password2, "abc123");
		type(page, R.id.uname, "a");
		page.findViewById(R.id.btnregister).performClick();
		assertEquals("\u7528\u6237\u540d\u957f\u5ea6\u4e0d\u5408\u6cd5!", ShadowToast.getTextOfLatestToast());

		// One Chinese character counts two, so this name passes and the password's symbol is refused.
		type(page, R.id.uname, "\u5f20");
		type(page, R.id.password1, "abc12!");
		type(page, R.id.password2, "abc12!");
		page.findViewById(R.id.btnregister).performClick();
		assertEquals("\u5bc6\u7801\u5fc5\u987b\u662f\u5b57\u6bcd\u6216\u6570\u5b57\u7684\u7ec4\u5408\uff01", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.getRequestCount());
	}

	@Test
	public void getCodeSendsEncryptedCodeAndCountsDown() throws Exception {
		// Used in order: the first click gets success, the second refusal.
		server.enqueue(new MockResponse().setBody("{\"IsSuccess\":true,\"Result\":\"sent\"}"));
		server.enqueue(new MockResponse().setBody("{\"IsSuccess\":false,\"Result\":\"refused\"}"));
		Page_Zhuxiao page = Robolectric.buildActivity(Page_Zhuxiao.class).setup().get();
		Button getCode = page.findViewById(R.id.btn_getcode);
		getCode.performClick();

		RecordedRequest request = server.takeRequest();
		// Unlike the other requests this path has two leading slashes, after serverUrl's own "/".
		assertEquals("//api/SendSMSZhuxiao", request.getPath());
		// ECB mode uses no random IV, so encrypting the same phone|code|TimeMillis text again
		// yields the Base64 the page sent.
		String content = new ContentEncryptor().encrypt(
				"13900000002|" + page.verificationCode + "|" + request.getHeader("TimeMillis"));
		// The encrypted text sits URL-encoded inside a larger body, so only containment is
		// checked.
		assertTrue(request.getBody().readUtf8().contains(URLEncoder.encode(content, "utf-8")));
		waitUntil(() -> "sent".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(getCode.isClickable());

		getCode.performClick();
		waitUntil(() -> "refused".equals(ShadowToast.getTextOfLatestToast()));
		// A refused send makes the button clickable again with its original label.
		assertTrue(getCode.isClickable());
		assertEquals("\u83b7\u53d6\u9a8c\u8bc1\u7801", getCode.getText().toString());
	}

	@Test
	public void zhuxiaoChecksCodeThenClearsSession() throws Exception {
		// On only while the page is built and switched back at once, because AppGlobals fields are
		// static.
		AppGlobals.nightMode = true;
		server.enqueue(new MockResponse().setBody("{\"IsSuccess\":true,\"Result\":\"done\"}"));
		Page_Zhuxiao page = Robolectric.buildActivity(Page_Zhuxiao.class).setup().get();
		AppGlobals.nightMode = false;
		// A stored entry lets the last checks prove that the preferences get cleared.
		mylogin(page).edit().putString("username", "\u5f20\u4e09").commit();
		type(page, R.id.yanzhengcode, "wrong");
		page.findViewById(R.id.btnregister).performClick();
		assertEquals("\u9a8c\u8bc1\u7801\u4e0d\u6b63\u786e!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.getRequestCount());

		// verificationCode is the page's own code, so typing it passes the check.
		type(page, R.id.yanzhengcode, page.verificationCode);
		page.findViewById(R.id.btnregister).performClick();
		RecordedRequest request = server.takeRequest();
		assertEquals("/api/UserZhuxiao", request.getPath());
		// The encrypted userid is URL-encoded because Base64 can contain "+", "/" and "="; the
		// phone goes as plain text.
		assertEquals("phone=13900000002&userid=" + URLEncoder.encode(new UserEncryptor().encrypt("7"), "UTF-8"),
				request.getBody().readUtf8());
		waitUntil(page::isFinishing);
		assertTrue(page.isFinishing());
		// Success resets the session to AppGlobals' logged-out defaults and empties "mylogin".
		assertTrue(mylogin(page).getAll().isEmpty());
		assertFalse(AppGlobals.loggedIn);
		assertEquals(0, AppGlobals.userId);
		assertNull(AppGlobals.phone);
		assertNull(AppGlobals.cookie);
	}
}
