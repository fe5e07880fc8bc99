/*
 * Builds the settings page by styling three buttons (empty cache, feedback, sign-in state),
 * showing the app version name and wiring each button to its action. The sign-in button signs the
 * current user out, or opens SignActivity when nobody is signed in. The empty-cache button runs a
 * DeleteAllCacheFile task behind a cancelable horizontal progress dialog, which the task's
 * progress, success and failure callbacks update and close. The feedback button hands off to
 * ActivityManager.adviceFeedback.
 */
package com.ixmefen.base;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmefen.api.DeleteAllCacheFile;
import com.ixmefen.api.TaskReceiverEx;
import com.ixmefen.app.ActivityManager;
import com.ixmefen.user.User;
import com.ixmefen.utility.Dimension;
import com.ixmefen.utility.Global;
import com.ixmefen.widget.BackgroundFactory;
import com.ixmefen.widget.EntryView;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class SettingActivity extends CaptionActivity {

	/**
	 * Left and right inner padding in pixels, applied to every button on the page; converted from
	 * 10 dip once per activity instance.
	 */
	private final int BUTTON_PADDING = Dimension.dip2px(10.0f); // 按钮内左右两边留白
	
	/*****************************************************************************
	 * method of Activity
	 ******************************************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base class runs first, so the content view and caption exist before setSettingUI
		// looks views up by id.
		super.onCreate(savedInstanceState);

		setSettingUI();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/*****************************************************************************
	 * override from base class
	 ******************************************************************************/

	@Override
	public int getLayoutResourceID() {
		return R.layout.setting_page;
	}

	@Override
	protected void initCaptionRight() {
		// Hides the caption's right view with INVISIBLE rather than GONE, so it still takes up its
		// layout space; if the caption has no right view, nothing happens.
		View buttonView = getCaptionRightView(getCaptionView());
		if (buttonView != null)
			buttonView.setVisibility(View.INVISIBLE);
	}

	/*****************************************************************************
	 * private method
	 ******************************************************************************/
	private void setSettingUI() {

		// All three buttons get the same rounded background shape and padding; the feedback and
		// sign-in buttons also get a right-hand arrow indicator.
		Button emptyCacheBtn = (Button) this.findViewById(R.id.empty_cache);
		emptyCacheBtn.setBackgroundDrawable(BackgroundFactory.CreateButtonBkg(this, EntryView.ALL_RADII));
		emptyCacheBtn.setPadding(BUTTON_PADDING, 0, BUTTON_PADDING, 0);

		Button adviseBtn = (Button) this.findViewById(R.id.advise);
		adviseBtn.setBackgroundDrawable(BackgroundFactory.CreateIndicatorBtnBkg(this, EntryView.ALL_RADII, EntryView.INDICATORS, BackgroundFactory.ArrowPos.RIGHT));
		adviseBtn.setPadding(BUTTON_PADDING, 0, BUTTON_PADDING, 0);

		final SigninStateView signinBtn = (SigninStateView) this.findViewById(R.id.signinView);
		signinBtn.setBackgroundDrawable(BackgroundFactory.CreateIndicatorBtnBkg(this, EntryView.ALL_RADII, EntryView.INDICATORS, BackgroundFactory.ArrowPos.RIGHT));
		signinBtn.setPadding(BUTTON_PADDING, 0, BUTTON_PADDING, 0);
		
		// Sets the initial label from the current sign-in state; later changes arrive through the
		// listener that SigninStateView registers in its constructor.
		signinBtn.update();
		
		TextView version = (TextView)this.findViewById(R.id.version);
		version.setText(Global.getAppVersionName(this));
		
		// Three separate parsers are opened on the same colour resource because
		// ColorStateList.createFromXml reads a parser forward to its end, so one parser cannot be
		// reused for a second button.
		XmlResourceParser xrp = getResources().getXml(R.drawable.button_text_color);
		
		XmlResourceParser adviseXrp = getResources().getXml(R.drawable.button_text_color);
		
		XmlResourceParser signinXrp = getResources().getXml(R.drawable.button_text_color);

		// If parsing fails, the stack trace is printed and the affected buttons keep their default
		// text colour.
		try {
			emptyCacheBtn.setTextColor(ColorStateList.createFromXml(this.getResources(), xrp));
			adviseBtn.setTextColor(ColorStateList.createFromXml(this.getResources(), adviseXrp));
			signinBtn.setTextColor(ColorStateList.createFromXml(this.getResources(), signinXrp));
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The finally block closes all three parsers whether or not parsing succeeded.
			xrp.close();
			adviseXrp.close();
			signinXrp.close();
		}

		signinBtn.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An active user means someone is signed in, so a tap signs out; otherwise the
				// sign-in screen is opened.
				if (User.getInstance().isActive()) {
					// sign out now
					User.getInstance().signOut();
				} else {
					// jump to sign in activity
					Intent intent = new Intent(SettingActivity.this, SignActivity.class);
					// The sign-in screen's title and back-button text are passed as extras keyed
					// titleText and backText.
					intent.putExtra("titleText", SettingActivity.this.getResources().getString(R.string.sign_in));
					intent.putExtra("backText", SettingActivity.this.getResources().getString(R.string.back));
					ActivityManager.getInstance().toNextActivity(SettingActivity.this, intent);
				}
			}
		});
		
		emptyCacheBtn.setOnClickListener(new Button.OnClickListener() {	
			@Override
			public void onClick(View v) {		
				
				
				// A new dialog and a new task are created on every tap; the anonymous callbacks
				// below capture both through final locals.
				final ProgressDialog proDialog = new ProgressDialog(SettingActivity.this);
				
				proDialog.setTitle(SettingActivity.this.getResources().getString(R.string.empty_cache));
				
				proDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// A determinate bar is needed so the numeric progress from the task is drawn.
				proDialog.setIndeterminate(false);
				// Cancelable lets the back key cancel the dialog, which triggers the cancel
				// listener below.
				proDialog.setCancelable(true);
				proDialog.show();
				
				
				final DeleteAllCacheFile task = new DeleteAllCacheFile();
				proDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {			
							@Override
							public void onCancel(DialogInterface dialog) {
								
								String cancelString = String.format("%s", SettingActivity.this.getResources().getString(R.string.cancel_clear));
								Toast.makeText(SettingActivity.this, cancelString, Toast.LENGTH_SHORT).show();
								
								// Asks the task to stop, then closes the dialog after the
								// cancellation toast.
								task.cancel();	
								proDialog.dismiss();
								
							}
				});
				
				// The second argument to execute is passed as null.
				task.execute(new TaskReceiverEx<Pair<Integer, Integer>, Boolean>() {
							@Override
							public ActivityManager.Activity getActivity() {
								return SettingActivity.this;
							}

							@Override
							protected void  doOnSucceededNoThrow(Boolean result) {
								
								// A true result shows the completion toast and fills the bar;
								// false shows the failure toast. The dialog is dismissed in both
								// cases.
								if(result){
									String succString = String.format("%s", SettingActivity.this.getResources().getString(R.string.clear_complete));
									Toast.makeText(SettingActivity.this, succString, Toast.LENGTH_SHORT).show();
									proDialog.setProgress(proDialog.getMax());
								}else{
									String failString = String.format("%s", SettingActivity.this.getResources().getString(R.string.clear_fail));
									Toast.makeText(SettingActivity.this, failString, Toast.LENGTH_SHORT).show();
								}
                             
								proDialog.dismiss();
							}

							@Override
							protected void doOnFailed() {
				
								// A failed task closes the dialog and shows the same failure text
								// as a false result.
								proDialog.dismiss();
								String failString = String.format("%s", SettingActivity.this.getResources().getString(R.string.clear_fail));
								Toast.makeText(SettingActivity.this, failString, Toast.LENGTH_SHORT).show();
							}
							
							@Override
							protected boolean doOnProgressNoThrow(Pair<Integer, Integer> progress) {
							
								// Each progress pair is (done, total). The maximum is set before
								// the progress because ProgressBar clamps progress to the current
								// maximum: with the default maximum of 100, an update of (150,
								// 200) would first be clamped to 100 if applied in the other
								// order.
								proDialog.setMax(progress.second);
								proDialog.setProgress(progress.first);
								
								// The return value is left to the base receiver's implementation.
								return super.doOnProgressNoThrow(progress);
							}

						}, null);
	}
});

		// The feedback button has no local state; it only calls the activity manager.
		adviseBtn.setOnClickListener(new Button.OnClickListener() {	
			@Override
			public void onClick(View v) {		
				
				// invoke feedback program 
				ActivityManager.getInstance().adviceFeedback();
			}
		});

	}
}
