// Stand-in for the analytics SDK that no registry serves: it only logs the page events it is given.
package b.d.b;

import android.content.Context;
import android.util.Log;

public class d_2 {
	private static final String TAG = "Analytics";

	public static void a(String page) {
		Log.d(TAG, "page end: " + page);
	}

	public static void b(String page) {
		Log.d(TAG, "page start: " + page);
	}

	public static void e(Context context) {
		Log.d(TAG, "pause: " + context.getClass().getSimpleName());
	}

	public static void f(Context context) {
		Log.d(TAG, "resume: " + context.getClass().getSimpleName());
	}
}
