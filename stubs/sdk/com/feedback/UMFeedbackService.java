// Stand-in for the outside feedback SDK (com.feedback), which cannot be had: it only logs.
package com.feedback;

import android.content.Context;
import android.util.Log;

public class UMFeedbackService {
	/**
	 * This only logs, whereas the real feedback SDK opens its feedback screen.
	 */
	public static void openUmengFeedbackSDK(Context context) {
		Log.i("UMFeedbackService", "open feedback");
	}

	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}
}
