/*
 * Runs the sign-in screen. The account and password fields are refilled from saved state or launch
 * extras, then the account field is overwritten by the last user name kept in private storage, if
 * one is present. The caption's right button checks that both fields are filled, hides the
 * keyboard and calls User.signIn. When that call returns true, a listener is registered once per
 * activity; it goes back to the previous screen when the user becomes active. A register button
 * opens RegisterActivity for a result, and RESULT_OK from it also returns to the previous screen.
 */
package com.ixmefen.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixmefen.api.SignInParam;
import com.ixmefen.app.ActivityManager;
import com.ixmefen.user.User;
import com.ixmefen.utility.Dimension;
import com.ixmefen.utility.Global;
import com.ixmefen.widget.BackgroundFactory;
import com.ixmefen.widget.EntryView;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class SignActivity extends CaptionActivity {

	private final int BUTTON_PADDING = Dimension.dip2px(10.0f); // 按钮内左右两边留白
	/**
	 * Request code tying the register launch in setSignUI to the check in onActivityResult.
	 */
	private final static int SHOW_REGISTER_ACTIVITY = 1;

	/**************************************************************************************
	 * method of Activity
	 ***************************************************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// restore data
		Bundle extras = null;
		// Saved state takes priority over the launching intent; both are read with the same
		// ACCOUNT_PARAM and PASSWORD_PARAM keys.
		if (savedInstanceState != null)
			extras = savedInstanceState;
		else
			extras = getIntent().getExtras();
		if (extras != null) {
			String account = extras.getString(ACCOUNT_PARAM);
			String password = extras.getString(PASSWORD_PARAM);
			// A missing key leaves the field unchanged.
			if (account != null) {
				EditText accountEdit = (EditText) this.findViewById(R.id.account);
				accountEdit.setText(account);
			}
			if (password != null) {
				EditText passwordEdit = (EditText) this.findViewById(R.id.password);
				passwordEdit.setText(password);
			}
		}

		// setup caption button
		Button button = (Button) this.getCaptionRightView(this.getCaptionView());
		// The caption's right view is assumed to be a Button; its click handler is installed in
		// initCaptionRight.
		button.setText(R.string.sign_in);

		// Runs after the restore, so a non-empty stored last user replaces the restored account
		// text. For example, a restored account "a" and a stored last user "b" leave "b" in the
		// field, while the restored password is kept.
		setSignUI();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		EditText account = (EditText) this.findViewById(R.id.account);
		EditText password = (EditText) this.findViewById(R.id.password);

		// save data
		outState.putString(ACCOUNT_PARAM, account.getText().toString());
		// Both fields are saved as plain text under the keys that onCreate reads back.
		outState.putString(PASSWORD_PARAM, password.getText().toString());
	}

	/**
	 * The sign-in/out item is disabled and hidden on this page.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// disable the sign-in/out item
		MenuItem item = menu.findItem(MenuID.SIGN_IN_OUT);
		if (item != null) {
			item.setEnabled(false);
		}
		// hide the sign-in/out item
		menu.findItem(MenuID.SIGN_IN_OUT).setVisible(false);

		// The sign-in/out item is disabled and hidden before the base class prepares the rest of
		// the menu.
		return super.onPrepareOptionsMenu(menu);
	}

	/**************************************************************************************
	 * override from base class
	 ***************************************************************************************/

	@Override
	public int getLayoutResourceID() {
		return R.layout.signin_page;
	}

	/** addtional code to init custom caption button at right hand side */
	@Override
	protected void initCaptionRight() {
		View buttonView = getCaptionRightView(getCaptionView());
		if (buttonView != null) {
			// The account is checked first, then the password. Only the first empty field gets a
			// toast, focus and the soft keyboard. The text is not trimmed, so a field holding only
			// spaces counts as filled.
			buttonView.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {

					EditText accountEdit = (EditText) SignActivity.this
							.findViewById(R.id.account);
					EditText passwordEdit = (EditText) SignActivity.this
							.findViewById(R.id.password);
					String account = accountEdit.getText().toString();
					String password = passwordEdit.getText().toString();
					// check validities of account and password
					if (account.length() == 0) {
						
						String inputString = String.format("%s", SignActivity.this.getResources().getString(R.string.please_input_account));
						Toast.makeText(SignActivity.this, inputString, Toast.LENGTH_SHORT).show();
						accountEdit.requestFocus();
						// show soft keyboard
						InputMethodManager inputMethodManager = (InputMethodManager)SignActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.showSoftInput(accountEdit, 0);
					} else if (password.length() == 0) {
						String inputString = String.format("%s", SignActivity.this.getResources().getString(R.string.input_password));
						Toast.makeText(SignActivity.this, inputString, Toast.LENGTH_SHORT).show();
						passwordEdit.requestFocus();
						// show soft keyboard
						InputMethodManager inputMethodManager = (InputMethodManager)SignActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.showSoftInput(passwordEdit, 0);
					} else {
						// clear focus
						accountEdit.clearFocus();
						passwordEdit.clearFocus();
						// hide soft keyboard
						InputMethodManager inputMethodManager = (InputMethodManager)SignActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
						// Focus is cleared and the keyboard hidden before sign-in starts.
						// HIDE_NOT_ALWAYS leaves a keyboard the user opened explicitly.
						inputMethodManager.hideSoftInputFromWindow(accountEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						
						// prepare arguments
						SignInParam param = new SignInParam();
						// The account text goes into m_usernameOrEmail as typed.
						param.m_usernameOrEmail = account;
						param.m_password = password;
						// sign in now
						if (User.getInstance().signIn(param)) {
							// The null check creates the listener at most once per activity, so
							// repeated successful taps do not add duplicate registrations.
							if (m_onUserListener == null) {
								// The instance initializer runs during construction and registers
								// the new listener both with User and with this activity.
								m_onUserListener = new User.OnActivityListener() {
									{
										// attach user lifecycle
										User.getInstance().addActivityListener(this);
										SignActivity.this.attachUserActivityListener(this);
									}

									@Override
									public void onActivityChanged(boolean isActive) {
										// Only a change to active navigates back; a change to
										// inactive is ignored.
										if (isActive) {
											ActivityManager.getInstance().toPrevActivity(
													SignActivity.this);
										}
									}
								};
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Null until the first time signIn returns true.
	 */
	private User.OnActivityListener m_onUserListener;

	/***************************************************************************************
	 * override from Activity
	 ***************************************************************************************/

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the register request is handled; any other request code is ignored.
		switch (requestCode) {
		case SHOW_REGISTER_ACTIVITY:
			// A result other than RESULT_OK keeps the user on the sign-in screen.
			if (resultCode == RESULT_OK)
				ActivityManager.getInstance().toPrevActivity(SignActivity.this);
			break;
		}
	}

	/***************************************************************************************
	 * private method
	 ***************************************************************************************/

	private void setSignUI() {
		// fetch last user
		File file = Global.PrivateStorge.Load(Global.PrivateStorge.GetLastUserPath());
		// Load may return null; a null or empty file content also leaves the account field as it
		// is.
		if (file != null) {
			String lastUser = Global.PrivateStorge.File2String(file);
			if (lastUser != null && lastUser.length() > 0) {
				// automatically fill the name in account edit box
				EditText accountEdit = (EditText) this.findViewById(R.id.account);
				accountEdit.setText(lastUser);
			}
		}

		Button registerBtn = (Button) this.findViewById(R.id.register);
		registerBtn.setBackgroundDrawable(BackgroundFactory.CreateIndicatorBtnBkg(this,
				EntryView.ALL_RADII, EntryView.INDICATORS, BackgroundFactory.ArrowPos.RIGHT));
		registerBtn.setPadding(BUTTON_PADDING, 0, BUTTON_PADDING, 0);

		XmlResourceParser xrp = getResources().getXml(R.drawable.button_text_color);
		try {
			registerBtn
					.setTextColor(ColorStateList.createFromXml(this.getResources(), xrp));
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			xrp.close();
		}

		registerBtn.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SignActivity.this, RegisterActivity.class);
				intent.putExtra("titleText", SignActivity.this.getResources().getString(
						R.string.register_new_account));
				intent.putExtra("backText", SignActivity.this.getResources().getString(
						R.string.back));
				// Launched for a result with SHOW_REGISTER_ACTIVITY, which onActivityResult
				// matches.
				ActivityManager.getInstance().toNextActivityForResult(SignActivity.this, intent,
						SHOW_REGISTER_ACTIVITY);

			}
		});
	}
	
	/**
	 * Keys shared by onCreate and onSaveInstanceState.
	 */
	private static final String ACCOUNT_PARAM = "account";
	private static final String PASSWORD_PARAM = "password";

}
