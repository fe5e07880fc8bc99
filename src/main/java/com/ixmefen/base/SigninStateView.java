/*
 * A Button that shows whether a user is signed in and keeps that display current. Each constructor
 * registers the button with User and with the hosting activity, which must be an
 * ActivityManager.Activity. update() relabels the button and sets the sign-in hint in a sibling
 * TextView.
 */
package com.ixmefen.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixmefen.app.ActivityManager;
import com.ixmefen.user.User;

class SigninStateView extends Button implements User.OnActivityListener {

	public SigninStateView(Context context) {
		super(context);
		// The context is cast to ActivityManager.Activity, so using this view in any other kind of
		// context throws ClassCastException.
		User.getInstance().addActivityListener(this);
		((ActivityManager.Activity) context).attachUserActivityListener(this);
	}

	public SigninStateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		User.getInstance().addActivityListener(this);
		((ActivityManager.Activity) context).attachUserActivityListener(this);
	}

	public void update() {
		update(User.getInstance().isActive());
	}

	public void update(boolean isActive) {
		// The view must have a parent that contains R.id.signin_warn.
		TextView signWarn = (TextView) ((ViewGroup) this.getParent())
				.findViewById(R.id.signin_warn);
		if (isActive) {
			// When active, the label is the exit text, a colon, two spaces and the signed-in name,
			// and the hint is cleared.
			setText(this.getResources().getString(R.string.exit_account) + ":  "
					+ User.getInstance().getSignInName());
			signWarn.setText("");
		} else {
			setText(this.getResources().getString(R.string.sign_in));
			signWarn.setText(this.getResources().getString(R.string.sign_in_introduce));
		}
	}

	@Override
	public void onActivityChanged(boolean isActive) {
		update(isActive);
	}
}
