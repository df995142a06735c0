package com.solnerel.kaoshi.kjzj;

import android.content.Context;
import android.provider.Settings;

public class AppGlobals {
	// The server's base URL, ending with "/"; -Dkjzj.serverUrl=... points it elsewhere.
	public static String serverUrl = System.getProperty("kjzj.serverUrl", "http://localhost:8080/");
	public static boolean nightMode = false;

	// The session; these defaults are the logged-out values.
	public static int userId = 0;
	public static String username = "\u533f\u540d\u7528\u6237";
	public static String password = "qian";
	public static int sex = 1;
	public static String phone = null;
	public static String cookie = null;
	public static boolean loggedIn = false;
	public static int userLevel = 0;
	public static int userPoints = 0;

	public static String getDeviceToken(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
