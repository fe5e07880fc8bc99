// Stand-in for the outside analytics SDK (com.mobclick.android), which cannot be had: it does nothing.
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {
	/**
	 * Every method here has an empty body, whereas the real analytics agent records sessions and
	 * sends reports.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	public static void onError(Context context) {
	}
}
