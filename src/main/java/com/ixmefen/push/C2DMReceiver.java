/*
 * Handles two C2DM broadcasts, registration callbacks and incoming messages, and ignores every
 * other action. A registration result stores the new registration ID both in the shared
 * preferences file and in a private storage file. When a user is signed in, the device binding is
 * moved from the old ID to the new one. A message that carries a non-empty alert and URI becomes a
 * notification opening UrlSchemeActivity with that URI, but only if it names no member or the
 * signed-in member. Notification IDs come from a counter kept in the same preferences file.
 */
package com.ixmefen.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.ixmefen.base.BaseApplication;
import com.ixmefen.base.R;
import com.ixmefen.base.UrlSchemeActivity;
import com.ixmefen.user.User;
import com.ixmefen.utility.Global;

public class C2DMReceiver extends BroadcastReceiver {
	
	private static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";

	private static final String EXTRA_UNREGISTERED = "unregistered";
	private static final String EXTRA_ERROR = "error";
	private static final String EXTRA_REGISTRATION_ID = "registration_id";

	private static final String PUSH_MEMBER_ID = "member_id";
	private static final String PUSH_ALERT = "alert";
	private static final String PUSH_URI = "uri";
	private static final String CHANNEL_ID = "push";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(REGISTRATION_CALLBACK_INTENT)) {
			handleRegistration(context, intent);
		} else if (intent.getAction().equals(C2DM_INTENT)) {
			handleMessage(context, intent);
		}
	}

	/**
	 * The extras are tested in the order error, unregistered, registration. An error therefore
	 * overrides the others, and a registration ID is used only when neither of the first two is
	 * present.
	 */
	private void handleRegistration(final Context context, Intent intent) {
		String registration = intent.getStringExtra(EXTRA_REGISTRATION_ID);
		String error = intent.getStringExtra(EXTRA_ERROR);
		String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);
		// A failed registration leaves all stored state unchanged.
		if (error != null) {
			// Registration failed
		} else if (unregistered != null) {
			// Unregistration done, remove RegistrationID and MemberID.
			SharedPreferences prefs = context.getSharedPreferences(
					BaseApplication.C2DM_PREFERENCES_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(BaseApplication.REGISTRATION_ID, "");
			editor.putInt(BaseApplication.MEMBER_ID, -1);
			editor.commit();
			// Register again
			C2DMRegisterManager.RegisteringForC2DM(context);
		} else if (registration != null) {
			SharedPreferences prefs = context.getSharedPreferences(
					BaseApplication.C2DM_PREFERENCES_NAME, Context.MODE_PRIVATE);
			// The previous ID is read before the new one overwrites both stores. It comes from
			// preferences first, then from the private file when the preference is empty, and
			// becomes "" when the file yields null.
			String lastID = prefs
					.getString(BaseApplication.REGISTRATION_ID, "");
			if (0 == lastID.length()) {
				lastID = Global.PrivateStorge.File2String(Global.PrivateStorge
						.Load(Global.PrivateStorge.GetRegistrationIDPath()));
				if (null == lastID) lastID = "";
			}
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(BaseApplication.REGISTRATION_ID, registration);
			editor.commit();
			Global.PrivateStorge.Save(Global.PrivateStorge
					.GetRegistrationIDPath(), registration);
			// The order matters: the old ID is unbound first, MEMBER_ID is reset to -1, and only
			// then is the device bound under the new registration.
			if(User.getInstance().isActive()) {
				// Has logged in, update the relationship.
				User.getInstance().removeDevice(context, lastID);
				editor.putInt(BaseApplication.MEMBER_ID, -1);
				editor.commit();
				User.getInstance().bindDevice(context);
			}
		}
	}

	private void handleMessage(Context context, Intent intent) {
		String strMemberID = intent.getExtras().getString(PUSH_MEMBER_ID);
		String strAlert = intent.getExtras().getString(PUSH_ALERT);
		String strUri = intent.getExtras().getString(PUSH_URI);
		if (null == strAlert || null == strUri)
			return;
		// The member ID is optional. If member_id is absent or not a number, such as "abc", it is
		// 0 and every user gets the alert. With "42", the alert shows only when getSignInID
		// returns 42.
		int nMemberID = 0;
		if(strMemberID != null) {
			try {
				nMemberID = Integer.parseInt(strMemberID); 
			} catch (NumberFormatException e) {
				nMemberID = 0;
			}
		}
		if(nMemberID == 0 || nMemberID == User.getInstance().getSignInID()) {
			// An empty alert or URI silently drops the message.
			if(strAlert.length() > 0 && strUri.length() > 0) {
				showNotification(strAlert, strUri, context);
			}
		}
	}

	private void showNotification(String alert, String uri, Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = R.drawable.icon;

		Intent intent = new Intent(context, UrlSchemeActivity.class);
		intent.setData(Uri.parse(uri));

		// With request code 0 and FLAG_UPDATE_CURRENT, a notification whose intent matches an
		// earlier one, including the same URI, reuses that PendingIntent.
		PendingIntent intentBack = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder builder = new Notification.Builder(context).setSmallIcon(icon)
				.setTicker(alert).setWhen(System.currentTimeMillis())
				.setContentTitle(context.getResources().getString(R.string.app_name))
				.setContentText(alert).setContentIntent(intentBack);
		// Channels exist only from Android O on. The channel is created on every notification, but
		// creating an existing channel ID does not add a second channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId(CHANNEL_ID);
		}
		Notification n = builder.build();
		// The flags are added after build(): auto-cancel removes the notification when it is
		// tapped, and the default sound and vibration are added.
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		n.defaults |= Notification.DEFAULT_SOUND;
		n.defaults |= Notification.DEFAULT_VIBRATE;
		
		SharedPreferences prefs = context.getSharedPreferences(BaseApplication.C2DM_PREFERENCES_NAME, Context.MODE_PRIVATE);
		// The counter starts at 0, so the first notification gets ID 1. Each later one gets the
		// next number, so new notifications sit beside old ones instead of replacing them.
		int notifyID = prefs.getInt(BaseApplication.NOTIFY_ID, 0);
		++notifyID;
		nm.notify(notifyID, n);
		// save the last notify id
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(BaseApplication.NOTIFY_ID, notifyID);
		editor.commit();
	}
}
