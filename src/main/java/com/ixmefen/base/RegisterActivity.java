/*
 * Collects an account name, password, password confirmation and email on a registration form,
 * checks them in a fixed order and sends them to the sign-up API when the caption's right-hand
 * button is clicked. The click handler validates the fields, hides the keyboard, shows a
 * cancelable progress dialog and runs a SignUp task whose receiver reports the outcome. An empty
 * reply message means success; the same credentials are then used to sign in, and the result is
 * set to RESULT_OK. onCreate fills the fields from the saved state or the launching intent's
 * extras and installs the account input filter; onSaveInstanceState writes the four fields back
 * under the same keys.
 */
package com.ixmefen.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmefen.api.SignInParam;
import com.ixmefen.api.SignUp;
import com.ixmefen.api.SignUpParam;
import com.ixmefen.api.TaskReceiverEx;
import com.ixmefen.app.ActivityManager;
import com.ixmefen.user.User;

import java.util.regex.Pattern;

/**
 * 注册页面Activity
 */
public class RegisterActivity extends CaptionActivity {

	/**
	 * Maximum number of characters the account filter in setRegisterUI lets the field hold; any
	 * excess is cut from the end of the inserted text.
	 */
	public static final int SPILTHLENGTH = 20;

	/**
	 * Milliseconds to wait before refocusing a field and showing the keyboard after a sign-up
	 * error returned by the server.
	 */
	private static final int KEYBOARD_DELAY = 200;

	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; onCreate also reads them from the
	 * intent extras, so a caller can prefill the form with them.
	 */
	private static final String REGISTER_ACCOUNT_PARAM = "register_account";

	private static final String REGISTER_PASSWORD_PARAM = "register_password";

	private static final String REGISTER_CONFIRM_PASSWORD_PARAM = "register_confirm_password";

	private static final String REGISTER_EMAIL_PARAM = "register_email";

	/**
	 * Created at most once, after the first successful automatic sign-in; while it is non-null,
	 * later successes do not create or register another listener.
	 */
	private User.OnActivityListener m_onUserListener;

	@Override
	public int getLayoutResourceID() {
		return R.layout.register_page;
	}

	/**
	 * 初始化标题按钮
	 */
	@Override
	protected void initCaptionRight() {
		View captionRight = getCaptionRightView(getCaptionView());
		// Nothing is attached when the caption has no right-hand view.
		if (captionRight != null) {
			captionRight.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final EditText accountEditView = (EditText) findViewById(R.id.input_account);
					final EditText passwordEditView = (EditText) findViewById(R.id.password);
					EditText confirmPasswordEditView = (EditText) findViewById(R.id.confirm_password);
					EditText mailboxEditView = (EditText) findViewById(R.id.mailbox);
					// Focus is cleared from every field before reading, so the validation below
					// can move it to whichever field fails first.
					accountEditView.clearFocus();
					passwordEditView.clearFocus();
					confirmPasswordEditView.clearFocus();
					mailboxEditView.clearFocus();
					final String account = accountEditView.getText().toString();
					final String password = passwordEditView.getText().toString();
					final String confirmPassword = confirmPasswordEditView.getText().toString();
					final String mailbox = mailboxEditView.getText().toString();

					// Checks run in order and stop at the first failure, which shows a toast,
					// focuses that field and opens the keyboard; e.g. account "a" fails the
					// two-character minimum before the password is looked at.
					if (account.length() == 0) {
						Toast.makeText(
								RegisterActivity.this,
								String.format("%s", getResources().getString(R.string.please_input_account)),
								Toast.LENGTH_SHORT).show();
						accountEditView.requestFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(accountEditView, 0);
						return;
					} else if (account.length() < 2) {
						Toast.makeText(RegisterActivity.this,
								String.format("%s", getResources().getString(R.string.warn_account)),
								Toast.LENGTH_SHORT).show();
						accountEditView.requestFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(accountEditView, 0);
						return;
					} else if (passwordEditView.length() == 0) {
						Toast.makeText(
								RegisterActivity.this,
								String.format("%s", getResources().getString(R.string.input_password)),
								Toast.LENGTH_SHORT).show();
						passwordEditView.requestFocus();

						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(passwordEditView, 0);
						return;
					} else if (passwordEditView.length() < 6) {
						Toast.makeText(RegisterActivity.this,
								String.format("%s", getResources().getString(R.string.warn_password)),
								Toast.LENGTH_SHORT).show();
						passwordEditView.requestFocus();

						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(passwordEditView, 0);
						return;
					} else if (confirmPasswordEditView.length() == 0) {
						Toast.makeText(
								RegisterActivity.this,
								String.format("%s", getResources().getString(R.string.please_input_passwd_again)),
								Toast.LENGTH_SHORT).show();
						confirmPasswordEditView.requestFocus();

						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(confirmPasswordEditView, 0);
						return;
					} else if (!confirmPassword.equals(password)) {
						Toast.makeText(RegisterActivity.this,
								String.format("%s", getResources().getString(R.string.warn_confirm_password)),
								Toast.LENGTH_SHORT).show();
						confirmPasswordEditView.requestFocus();

						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(confirmPasswordEditView, 0);
						return;
					} else if (mailboxEditView.length() == 0) {
						Toast.makeText(
								RegisterActivity.this,
								String.format("%s", getResources().getString(R.string.please_input_email)),
								Toast.LENGTH_SHORT).show();
						mailboxEditView.requestFocus();

						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(mailboxEditView, 0);
						return;
					} else if (!isValidEmailAddress(mailbox)) {
						Toast.makeText(RegisterActivity.this,
								String.format("%s", getResources().getString(R.string.warn_mailbox)),
								Toast.LENGTH_SHORT).show();
						mailboxEditView.requestFocus();

						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(mailboxEditView, 0);
						return;
					}

					// Reached only when every check passed.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(accountEditView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					final SignUp signUp = new SignUp();
					// The dialog is indeterminate and can be cancelled by the user; each of the
					// three task outcomes below dismisses it.
					final ProgressDialog dialog = ProgressDialog.show(
							RegisterActivity.this,
							RegisterActivity.this.getResources().getString(R.string.user_sign_up),
							RegisterActivity.this.getResources().getString(R.string.sign_up_waiting),
							true,
							true,
							new android.content.DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									signUp.cancel();
								}
							});

					SignUpParam param = new SignUpParam();
					param.m_username = account;
					param.m_password = password;
					param.m_email = mailbox;
					// The receiver below handles the three outcomes of the request: a server
					// reply, a failure, or cancellation.
					signUp.execute(new TaskReceiverEx<Void, String>() {

						@Override
						public ActivityManager.Activity getActivity() {
							return RegisterActivity.this;
						}

						@Override
						protected void doOnSucceededNoThrow(String message) {
							dialog.dismiss();
							// An empty message is the success case; any other text is the server's
							// reason and is shown after the failure label.
							if (message.length() == 0) {
								Toast.makeText(
										RegisterActivity.this,
										String.format("%s",
												RegisterActivity.this.getResources().getString(R.string.register_succeed)),
										Toast.LENGTH_SHORT).show();
								// Signs in at once with the account name and password just
								// registered; the account is passed as username-or-email.
								User user = User.getInstance();
								final SignInParam param = new SignInParam();
								param.m_usernameOrEmail = account;
								param.m_password = password;
								if (user.signIn(param)) {
									// 如果优位登录成功
									if (null == m_onUserListener) {
										// The instance initializer registers the new listener with
										// User and with attachUserActivityListener as soon as it
										// is constructed; when User later reports true, this
										// activity returns to the previous one.
										m_onUserListener = new User.OnActivityListener() {
											{
												User.getInstance().addActivityListener(this);
												attachUserActivityListener(this);
											}

											@Override
											public void onActivityChanged(boolean activity) {
												if (activity) {
													ActivityManager.getInstance().toPrevActivity(RegisterActivity.this);
												}
											}
										};
									}
								}
								// Set whether or not the automatic sign-in succeeded, so the
								// caller sees RESULT_OK for every successful registration.
								setResult(RESULT_OK);
							} else {
								Toast.makeText(RegisterActivity.this,
										String.format("%s: %s", RegisterActivity.this.getResources()
												.getString(R.string.register_fail), message),
										Toast.LENGTH_SHORT).show();
								// Two specific server messages, entries 2 and 0 of
								// BaseApplication.s_signUpErrorMessages, send focus back to the
								// account field and the email field respectively; any other
								// message only shows the toast.
								if (message.equals(BaseApplication.s_signUpErrorMessages[2])) {
									final EditText accountEditView = (EditText) RegisterActivity.this
											.findViewById(R.id.input_account);
									// Focus and keyboard are posted on the field's own queue
									// KEYBOARD_DELAY (200 ms) later instead of being requested
									// immediately.
									accountEditView.postDelayed(new Runnable() {

										@Override
										public void run() {
											accountEditView.requestFocus();
											InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
											imm.showSoftInput(accountEditView, 0);
										}
									}, KEYBOARD_DELAY);

								} else if (message.equals(BaseApplication.s_signUpErrorMessages[0])) {
									final EditText mailboxEditView = (EditText) RegisterActivity.this.findViewById(R.id.mailbox);
									mailboxEditView.postDelayed(new Runnable() {

										@Override
										public void run() {
											mailboxEditView.requestFocus();
											InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
											imm.showSoftInput(mailboxEditView, 0);
										}
									}, KEYBOARD_DELAY);
								}
							}
						}

						@Override
						protected void doOnFailed() {
							// The toast asks the user to check the connection, since no server
							// reason is available here.
							dialog.dismiss();
							Toast.makeText(
									RegisterActivity.this,
									String.format(
											"%s: %s",
											getResources().getString(R.string.register_fail),
											getResources().getString(
													R.string.check_internet_connection)),
									Toast.LENGTH_SHORT).show();
						}

						@Override
						protected void doOnCanceled() {
							super.doOnCanceled();
							dialog.dismiss();
						}
					}, param);
				}
			});
		}
	}

	/**
	 * 限制账号输入的字符和长度
	 */
	private void setRegisterUI() {
		// The filter runs for every edit: source is the text being inserted, and dest[dstart,
		// dend) is the span it replaces.
		EditText accountEdit = (EditText) findViewById(R.id.input_account);
		accountEdit.setFilters(new InputFilter[] { new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				String sou = source.toString();
				// Removes everything except CJK ideographs (U+4E00–U+9FA5), ASCII letters, digits
				// and underscore before the length check.
				sou = sou.replaceAll("[^\u4e00-\u9fa5a-zA-Z0-9_]", "");
				// Overflow is the resulting length minus SPILTHLENGTH; e.g. with 18 chars in dest,
				// nothing selected and "ab_c!" pasted, sou is "ab_c" and spilth = 18 + 4 - 0 - 20
				// = 2, so only "ab" is inserted.
				int spilth = dest.length() + sou.length() - (dend - dstart) - SPILTHLENGTH;
				if (spilth > 0) {
					return sou.subSequence(0, Math.max(0, sou.length() - spilth));
				}
				// Returning the cleaned string rather than null makes the edit use it even when
				// nothing had to be removed.
				return sou;
			}
		} });
	}

	/**
	 * 电子邮箱正则判断
	 */
	private boolean isValidEmailAddress(String email) {
		// Requires a local part starting with a word character, then word characters or hyphens
		// with optional dot-separated parts, an @, alphanumeric labels joined by '-' or '.', and a
		// final letters-only suffix; surrounding whitespace is allowed. E.g. "a.b@x-y.com"
		// matches, but "a@b" does not because it lacks the final dot suffix.
		Pattern emailer = Pattern
				.compile("^\\s*\\w[\\w-]*(?:\\.[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$");
		return emailer.matcher(email).matches();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no saved state, the launching intent's extras are read instead under the same keys,
		// so the caller can prefill the form.
		if (savedInstanceState == null) {
			savedInstanceState = getIntent().getExtras();
		}
		if (savedInstanceState != null) {
			String account = savedInstanceState.getString(REGISTER_ACCOUNT_PARAM);
			String password = savedInstanceState.getString(REGISTER_PASSWORD_PARAM);
			String confirmPassword = savedInstanceState.getString(REGISTER_CONFIRM_PASSWORD_PARAM);
			String mailbox = savedInstanceState.getString(REGISTER_EMAIL_PARAM);
			// Only keys present in the bundle overwrite a field.
			if (account != null) {
				EditText accountEditView = (EditText) findViewById(R.id.input_account);
				accountEditView.setText(account);
			}
			if (password != null) {
				EditText passwordEditView = (EditText) findViewById(R.id.password);
				passwordEditView.setText(password);
			}
			if (confirmPassword != null) {
				EditText confirmPasswordEditView = (EditText) findViewById(R.id.confirm_password);
				confirmPasswordEditView.setText(confirmPassword);
			}
			if (mailbox != null) {
				EditText mailBoxEditView = (EditText) findViewById(R.id.mailbox);
				mailBoxEditView.setText(mailbox);
			}
		}

		TextView passwordLabel = (TextView) findViewById(R.id.password_label);
		passwordLabel.setText(getString(R.string.password) + getString(R.string.more_than_6));
		// The cast assumes the caption's right-hand view is a Button.
		Button completeButton = (Button) getCaptionRightView(getCaptionView());
		completeButton.setText(R.string.complete);
		// Installed after the fields are restored above, so restored account text is not trimmed
		// by the filter; only later edits are.
		setRegisterUI();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// All four fields, passwords included, are saved as plain strings so that onCreate can
		// restore them after recreation.
		EditText accountEditView = (EditText) findViewById(R.id.input_account);
		EditText passwordEditView = (EditText) findViewById(R.id.password);
		EditText confirmPasswordEditView = (EditText) findViewById(R.id.confirm_password);
		EditText mailBoxEditView = (EditText) findViewById(R.id.mailbox);
		outState.putString(REGISTER_ACCOUNT_PARAM, accountEditView.getText().toString());
		outState.putString(REGISTER_PASSWORD_PARAM, passwordEditView.getText().toString());
		outState.putString(REGISTER_CONFIRM_PASSWORD_PARAM, confirmPasswordEditView.getText().toString());
		outState.putString(REGISTER_EMAIL_PARAM, mailBoxEditView.getText().toString());
	}
}
