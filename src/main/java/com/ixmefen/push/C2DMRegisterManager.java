/*
 * Sends the platform's C2DM REGISTER and UNREGISTER service intents to the push service package.
 * Both use the same base intent, and registration also adds the sender account. The calls return
 * at once, and a failure to start the service is logged, not thrown.
 */
package com.ixmefen.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Starts C2DM registration and unregistration. The result comes back as a REGISTRATION broadcast
 * to C2DMReceiver.
 */
public class C2DMRegisterManager {

	private static final String TAG = "C2DMRegisterManager";
	private static final String REGISTER_INTENT = "com.google.android.c2dm.intent.REGISTER";
	private static final String UNREGISTER_INTENT = "com.google.android.c2dm.intent.UNREGISTER";
	private static final String PUSH_SERVICE_PACKAGE = "com.google.android.gsf";
	/**
	 * Sender account named in the registration request.
	 */
	private static final String SENDER = "push@example.com";

	public static void RegisteringForC2DM(Context context) {
		Intent intent = createIntent(context, REGISTER_INTENT);
		intent.putExtra("sender", SENDER);
		startService(context, intent);
	}

	public static void UnregisteringForC2DM(Context context) {
		startService(context, createIntent(context, UNREGISTER_INTENT));
	}

	private static Intent createIntent(Context context, String action) {
		Intent intent = new Intent(action);
		// Naming the package sends the intent only to the push service; Android 5.0 and later
		// refuse to start a service from an intent that has neither a package nor a component.
		intent.setPackage(PUSH_SERVICE_PACKAGE);
		// The app extra is a broadcast PendingIntent that lets the push service identify the
		// requesting app; FLAG_IMMUTABLE stops the receiver from filling in its empty intent.
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		return intent;
	}

	/**
	 * Without the push service the start fails or is refused; that is only logged.
	 */
	private static void startService(Context context, Intent intent) {
		try {
			context.startService(intent);
		} catch (SecurityException | IllegalStateException e) {
			Log.w(TAG, "push service unavailable", e);
		}
	}
}
