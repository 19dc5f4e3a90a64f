/* Stand-in for Baidu's analytics SDK (com.baidu.mobstat), which no registry serves: does nothing. */
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
	public static void onEvent(Context context, String eventId, String label, int count) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
