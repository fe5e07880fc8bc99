/*
 * Keeps the app's single signed-in member session. At startup it restores the session from a
 * serialized cookie file, signs in and out through background tasks, and sends collection and
 * comment requests for the signed-in member. Each sign-in, sign-out, cancel or restore ends in
 * notifyActivity. On API level 8 and above, notifyActivity binds or unbinds this device's
 * registration ID with the server, then tells the weakly held activity listeners. After a
 * successful collection or comment request, the result goes to its own weak listener list. Dialogs
 * and toasts are hosted by the activity passed in, or by the top activity from ActivityManager.
 */
package com.ixmefen.user;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Pair;
import android.widget.Toast;

import com.ixmefen.api.CreateComment;
import com.ixmefen.api.CreateCommentParam;
import com.ixmefen.api.RegistrationParam;
import com.ixmefen.api.RemoveCollection;
import com.ixmefen.api.SignIn;
import com.ixmefen.api.SignInParam;
import com.ixmefen.api.SignOut;
import com.ixmefen.api.Task;
import com.ixmefen.api.TaskReceiverEx;
import com.ixmefen.api.URLBuilder;
import com.ixmefen.api.UpdateCollection;
import com.ixmefen.api.UpdateCollectionParam;
import com.ixmefen.app.ActivityManager;
import com.ixmefen.app.ActivityManager.Activity;
import com.ixmefen.base.BaseApplication;
import com.ixmefen.base.CaptionActivity;
import com.ixmefen.base.R;
import com.ixmefen.base.SignActivity;
import com.ixmefen.structure.MemberTrimmedInfo;
import com.ixmefen.utility.CookieInfo;
import com.ixmefen.utility.CookiesInfo;
import com.ixmefen.utility.Global;
import com.ixmefen.utility.HttpWorker;
import com.ixmefen.utility.StringHandle;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ConcurrentModificationException;
import java.util.LinkedList;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.CharArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户
 * 
 */
public final class User
{
	/**
	 * Created eagerly, so the constructor's cookie restore and its first notifyActivity run as
	 * soon as the class is first used.
	 */
	private static User m_instance = new User();

	/** 唯一实例 */
	public static User getInstance()
	{
		return m_instance;
	}

	/** 创建时的构造 */
	private User()
	{
		// Every exception here is caught and printed, and the constructor goes on. A failure
		// before m_activeUser is assigned leaves the user signed out. A failure inside the cookie
		// loop leaves the user active, with only the cookies added so far.
		try
		{
			// 创建 Cookies 序列化文件的输入流
			FileInputStream fIn = new FileInputStream(Global.PrivateStorge.GetUserCookiePath());

			// 创建字节缓冲输入流对象
			BufferedInputStream bufIn = new BufferedInputStream(fIn);

			// 创建对象输入流对象
			ObjectInputStream in = new ObjectInputStream(bufIn);

			// 读取 Cookies 信息
			CookiesInfo ci = (CookiesInfo) in.readObject();

			// 设置活动用户信息
			m_activeUser = ci.m_userInfo;

			// 设置 Cookies 仓库
			final CookieStore store =
					Global.GetHttpClient().getCookieStore();

			// Each saved cookie is rebuilt with its name, value, comment, domain, expiry, path and
			// version, then put in the shared HTTP client's store so later requests carry the
			// restored session.
			for (final CookieInfo cookie : ci.m_cookies)
			{
				final BasicClientCookie clientCookie =
						new BasicClientCookie(cookie.m_name, cookie.m_value);
				clientCookie.setComment(cookie.m_commet);
				clientCookie.setDomain(cookie.m_domain);
				clientCookie.setExpiryDate(cookie.m_expiryDate);
				clientCookie.setPath(cookie.m_path);
				clientCookie.setVersion(cookie.m_version);
				store.addCookie(clientCookie);
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		// Runs whether or not the restore worked, so device binding matches the restored state.
		// The listener lists are still null at this point, so only the device step has any effect.
		notifyActivity();
	}

	/** 是否在线 */
	public boolean isActive()
	{
		// The session counts as active exactly when m_activeUser is non-null. It is set by a
		// cookie restore and by a successful sign-in, and set to null by doSignOut and by
		// cancelling the sign-in dialog.
		return m_activeUser != null;
	}

	/** 登录用户ID, -1代表无 */
	public int getSignInID()
	{
		// -1 also marks "no member" in bindDevice and in the stored MEMBER_ID preference.
		return m_activeUser != null ? m_activeUser.m_id : -1;
	}

	/** 登录用户名 */
	public String getSignInName()
	{
		return m_activeUser != null ? m_activeUser.m_name : null;
	}

	/** 检测用户的活动状态，若未登录则弹出登录提示框 */
	public boolean checkUserActivity(final Context context, OnClickListener onCancel)
	{
		// The return value is the state at call time. It does not wait for the user to answer the
		// dialog, which appears only when signed out.
		boolean isActive = isActive();
		if (!isActive)
		{
			// 提示框
			AlertDialog.Builder ad = new AlertDialog.Builder(context);
			ad.setMessage(
					context.getString(R.string.sign_in_emulebase_can) +
					context.getString(R.string.sign_in_introduce)
					);

			OnClickListener ocl = new OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// 跳转到登录界面
					CaptionActivity ca = (CaptionActivity) context;
					Intent intent = new Intent(ca, SignActivity.class);

					intent.putExtra("titleText", context.getString(R.string.sign_in));//标题信息
					intent.putExtra("backText", ca.getCaptionTitle());

					ActivityManager.getInstance().toNextActivity(ca, intent);//Activity跳转
				}
			};
			ad.setPositiveButton(context.getString(R.string.sign_in), ocl);
			// onCancel may be null, and the caller's listener runs only from the negative button.
			ad.setNegativeButton(context.getString(R.string.cancel), onCancel);
			ad.show();
		}
		return isActive;
	}

	/** 登录 */
	public boolean signIn(SignInParam param)
	{
		// Returns false and does nothing when param is null or a member is already signed in. True
		// means the task was started, not that sign-in worked.
		final boolean canBegin =
				param != null
				&& !isActive();
		if (canBegin)
		{
			// 取消正在进行的注销任务
			if (m_signOutTask != null && m_signOutTask.isRunning())
			{
				// A sign-out still in flight from doSignOut is stopped and forgotten before the
				// new sign-in starts.
				m_signOutTask.cancel();
				m_signOutTask = null;
			}
			final Activity activity =
					ActivityManager.getInstance().getTopActivity();
			final SignIn signInTask = new SignIn();
			// The indeterminate dialog can be cancelled by the user, and cancelling it runs the
			// listener below.
			final ProgressDialog dialog =
					ProgressDialog.show(
						activity,
						activity.getResources().getString(R.string.user_sign_in),
						activity.getResources().getString(R.string.sign_in_waiting),
						true,
						true,
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// Cancelling wipes the in-memory user, any cookies the server
								// already set during the request, and the saved cookie file, so
								// the next start restores nothing.
								m_activeUser = null;
								signInTask.cancel();
								Global.GetHttpClient().getCookieStore().clear();
								Global.PrivateStorge.DeleteFile(Global.PrivateStorge.GetUserCookiePath());
							}
						}
					);
			TaskReceiverEx<Void, Pair<MemberTrimmedInfo, String>> tr = new TaskReceiverEx<Void, Pair<MemberTrimmedInfo, String>>()
			{
				@Override
				public Activity getActivity()
				{
					return activity;
				}

				@Override
				protected void doOnSucceededNoThrow(
						Pair<MemberTrimmedInfo, String> data)
				{
					super.doOnSucceededNoThrow(data);
					dialog.dismiss();
					// The task reports a pair. An empty second string means success, and first
					// holds the member info. Any other string is a server message shown as-is, and
					// the user stays signed out.
					if (data.second.length() == 0)
					{
						m_activeUser = data.first;
						Toast.makeText(
								activity,
								activity.getString(R.string.sign_in_successfully),
								Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(
								activity,
								data.second,
								Toast.LENGTH_SHORT).show();
					}
					// notifyActivity runs after success, after a server-reported error, after a
					// failure and after a cancel. Listeners hear every outcome, even when the
					// state did not change.
					notifyActivity();
				}

				@Override
				protected void doOnFailed()
				{
					super.doOnFailed();
					dialog.dismiss();
					Toast.makeText(
							activity,
							String.format("%s: %s", activity.getString(R.string.sign_in_unsuccessfully), activity.getResources().getString(R.string.check_internet_connection)),
							Toast.LENGTH_SHORT).show();
					notifyActivity();
				}

				@Override
				protected void doOnCanceled()
				{
					super.doOnCanceled();
					dialog.dismiss();
					notifyActivity();
				}
			};
			// The callbacks fire later, so signIn returns before any of them runs.
			signInTask.execute(tr, param);
		}
		return canBegin;
	}

	/** 注销 */
	public boolean signOut()
	{
		// Only asks for confirmation. The real work happens in doSignOut when OK is pressed, so
		// true means the dialog was shown.
		final boolean canBegin = isActive();
		if (canBegin)
		{
			final Activity activity = ActivityManager.getInstance().getTopActivity();
			final AlertDialog.Builder ad = new AlertDialog.Builder(activity);
			ad.setMessage(
					activity.getResources().getString(R.string.alert_exit)
					);
			ad.setPositiveButton(
					activity.getResources().getString(R.string.ok),
					new OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							doSignOut();
						}
					});
			ad.setNegativeButton(
					activity.getResources().getString(R.string.cancel),
					new OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.cancel();
						}
					});
			ad.show();
		}
		return canBegin;
	}
	
	/**
	 * Registers this device's registration ID with the server for the signed-in member, with at
	 * most one such request in flight. It skips when no one is signed in, or when the MEMBER_ID
	 * preference already equals the current member, so repeated notifyActivity calls do not
	 * resend. Example: member 42 signs in and MEMBER_ID is -1, so a request goes out; once it
	 * succeeds, MEMBER_ID is 42 and later calls skip.
	 */
	public void bindDevice(Context context)
	{
		if (receiveRegistrationTask == null)
		{
			final RegistrationParam urp = new RegistrationParam();
			
			final int memberID = getSignInID();
			if (memberID != -1)
			{
				final SharedPreferences sp = context.getSharedPreferences(BaseApplication.C2DM_PREFERENCES_NAME, Context.MODE_PRIVATE);
				int prevMemberID = sp.getInt(BaseApplication.MEMBER_ID, -1);
				if (prevMemberID != memberID)
				{
					urp.m_memberID = memberID;
					String registrationID = sp.getString(BaseApplication.REGISTRATION_ID, "");
					if (registrationID.length() == 0)
					{
						// Falls back to the saved file. A null result stops the bind. A non-empty
						// ID is cached in preferences. An empty string is not cached but is still
						// sent as the ID.
						registrationID = Global.PrivateStorge.File2String(Global.PrivateStorge.Load(Global.PrivateStorge.GetRegistrationIDPath()));
						if (registrationID == null)
						{
							return;
						}
						else if (registrationID.length() > 0)
						{
							SharedPreferences.Editor editor = sp.edit();
							editor.putString(BaseApplication.REGISTRATION_ID, registrationID);
							editor.commit();
						}
					}
					urp.m_registrationID = registrationID;
					
					String signature;
					try
					{
						// The signature hashes "member_id=<id>&registration_id=<URL-encoded id>"
						// followed by a fixed suffix, then lower-cases the MD5 hex. For member 42
						// and registration ID "a b", the hashed text begins
						// "member_id=42&registration_id=a+b", because URLEncoder turns a space
						// into '+'. Any change here must be matched by the server.
						signature = "member_id="+memberID+"&registration_id="+URLEncoder.encode(registrationID, "UTF-8")+"REPLACE_WITH_APP_SECRET";
						try
						{
							// If hashing throws, or the encoding failed above, m_sign keeps
							// whatever RegistrationParam starts with and the request is still
							// sent.
							signature = StringHandle.getMD5(signature.getBytes()).toLowerCase();
							urp.m_sign = signature;
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
					
					// A pending removal is cancelled before binding, so the bind request is the
					// one that counts. cancel(true) may also interrupt its background thread. A
					// cancelled task never reaches onPostExecute, so the field is cleared here.
					if (removeRegistrationTask != null)
					{
						removeRegistrationTask.cancel(true);
						removeRegistrationTask = null;
					}
					
					// The task field is set here and cleared in onPostExecute or by removeDevice,
					// so the null check at the top allows one bind at a time.
					receiveRegistrationTask =
							new AsyncTask<RegistrationParam, Void, String>()
							{
								@Override
								protected String doInBackground(RegistrationParam... rps)
								{
									// Returns null when there is no response, the body is
									// unreadable, the JSON is bad, or the code is not 0 (a missing
									// code reads as -1). Returns an empty string on success.
									String result = null;
									HttpResponse response =
											HttpWorker.Execute("GET",
																 URLBuilder.buildReceiveRegistraionURL(rps[0]),
																 URLBuilder.URLSet.URL_WITH_COOKIES[URLBuilder.URLSet.URL.RECEIVE_REGISTRATION_URL_FORMAT]);
									CharArrayBuffer cab = null;
									if ((response != null)
											&& ((cab = HttpWorker.HttpResponseToCABuff(response)) != null))
									{
										String str = cab.toString();
										try
										{
											JSONObject jsonObject = new JSONObject(str);
											int code = jsonObject.optInt("code", -1);
											if (code == 0)
											{
												// 成功！
												result = new String();
											}
										}
										catch (JSONException e)
										{
											e.printStackTrace();
										}
									}
									return result;
								}

								@Override
								protected void onPostExecute(String result)
								{
									super.onPostExecute(result);
									// Cleared before the result is checked, so a failed bind
									// leaves MEMBER_ID unchanged and the next notifyActivity tries
									// again.
									receiveRegistrationTask = null;
									if (result != null)
									{
										if (result.length() == 0)
										{
											// 成功！
											final SharedPreferences sp = context.getSharedPreferences(BaseApplication.C2DM_PREFERENCES_NAME, Context.MODE_PRIVATE);
											SharedPreferences.Editor editor = sp.edit();
											editor.putInt(BaseApplication.MEMBER_ID, memberID);
											editor.commit();
										}
									}
								}
							};
						receiveRegistrationTask.execute(urp);
				}
			}
		}
	}
	
	/**
	 * Unbinds the member last recorded in preferences, not the current session; by the time this
	 * runs from doSignOut, m_activeUser is already null. Does nothing when MEMBER_ID is -1, that
	 * is, when no bind succeeded or an unbind already finished. A call made while another removal
	 * is in flight is dropped. On success MEMBER_ID goes back to -1, so a later bindDevice for any
	 * member, even the same one, sends again.
	 */
	public void removeDevice(Context context)
	{
		if (removeRegistrationTask == null)
		{
			final RegistrationParam urp = new RegistrationParam();
			
			final SharedPreferences sp = context.getSharedPreferences(BaseApplication.C2DM_PREFERENCES_NAME, Context.MODE_PRIVATE);
			final int memberID = sp.getInt(BaseApplication.MEMBER_ID, -1);
			if (memberID != -1)
			{
				urp.m_memberID = memberID;
				String registrationID = sp.getString(BaseApplication.REGISTRATION_ID, "");
				if (registrationID.length() == 0)
				{
					// Same registration ID lookup and caching as in bindDevice.
					registrationID = Global.PrivateStorge.File2String(Global.PrivateStorge.Load(Global.PrivateStorge.GetRegistrationIDPath()));
					if (registrationID == null)
					{
						return;
					}
					else if (registrationID.length() > 0)
					{
						SharedPreferences.Editor editor = sp.edit();
						editor.putString(BaseApplication.REGISTRATION_ID, registrationID);
						editor.commit();
					}
				}
				urp.m_registrationID = registrationID;
				
				String signature;
				try
				{
					// Built the same way as the bind signature, so both requests sign identical
					// text for the same member and ID.
					signature = "member_id="+memberID+"&registration_id="+URLEncoder.encode(registrationID, "UTF-8")+"REPLACE_WITH_APP_SECRET";
					try
					{
						signature = StringHandle.getMD5(signature.getBytes()).toLowerCase();
						urp.m_sign = signature;
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				
				// A cancelled task never reaches onPostExecute, so the field is cleared here.
				if (receiveRegistrationTask != null)
				{
					// Stopping a pending bind also keeps its onPostExecute from writing MEMBER_ID
					// back after this unbind.
					receiveRegistrationTask.cancel(true);
					receiveRegistrationTask = null;
				}
				
				removeRegistrationTask =
					new AsyncTask<RegistrationParam, Void, String>()
					{
						@Override
						protected String doInBackground(RegistrationParam... rps)
						{
							String result = null;
							HttpResponse response =
									HttpWorker.Execute("GET",
														 URLBuilder.buildRemoveRegistraionURL(rps[0]),
														 URLBuilder.URLSet.URL_WITH_COOKIES[URLBuilder.URLSet.URL.REMOVE_REGISTRATION_URL_FORMAT]);
							CharArrayBuffer cab = null;
							if ((response != null)
									&& ((cab = HttpWorker.HttpResponseToCABuff(response)) != null))
							{
								String str = cab.toString();
								try
								{
									JSONObject jsonObject = new JSONObject(str);
									int code = jsonObject.optInt("code", -1);
									if (code == 0)
									{
										// 成功！
										result = new String();
									}
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}
							}
							return result;
						}

						@Override
						protected void onPostExecute(String result)
						{
							super.onPostExecute(result);
							// A failed removal leaves MEMBER_ID set, so a later signed-out
							// notifyActivity tries again.
							removeRegistrationTask = null;
							if (result != null)
							{
								if (result.length() == 0)
								{
									// 成功！
									final SharedPreferences sp = context.getSharedPreferences(BaseApplication.C2DM_PREFERENCES_NAME, Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = sp.edit();
									editor.putInt(BaseApplication.MEMBER_ID, -1);
									editor.commit();
								}
							}
						}
					};
	
				removeRegistrationTask.execute(urp);
			}
		}
	}
	
	/**
	 * Same as removeDevice(Context), except the caller supplies the registration ID. That ID is
	 * not looked up, not cached in preferences, and must be non-null and non-empty, or nothing
	 * happens.
	 */
	public void removeDevice(Context context, String registrationID)
	{
		if (removeRegistrationTask == null)
		{
			final RegistrationParam urp = new RegistrationParam();
			
			final SharedPreferences sp = context.getSharedPreferences(BaseApplication.C2DM_PREFERENCES_NAME, Context.MODE_PRIVATE);
			final int memberID = sp.getInt(BaseApplication.MEMBER_ID, -1);
			if (memberID != -1)
			{
				urp.m_memberID = memberID;
				
				if ((registrationID != null) && (registrationID.length() != 0))
				{
					urp.m_registrationID = registrationID;
					
					String signature;
					try
					{
						signature = "member_id="+memberID+"&registration_id="+URLEncoder.encode(registrationID, "UTF-8")+"REPLACE_WITH_APP_SECRET";
						try
						{
							signature = StringHandle.getMD5(signature.getBytes()).toLowerCase();
							urp.m_sign = signature;
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
					
					// A cancelled task never reaches onPostExecute, so the field is cleared here.
					if (receiveRegistrationTask != null)
					{
						receiveRegistrationTask.cancel(true);
						receiveRegistrationTask = null;
					}
					
					removeRegistrationTask =
						new AsyncTask<RegistrationParam, Void, String>()
						{
							@Override
							protected String doInBackground(RegistrationParam... rps)
							{
								String result = null;
								HttpResponse response =
										HttpWorker.Execute("GET",
															 URLBuilder.buildRemoveRegistraionURL(rps[0]),
															 URLBuilder.URLSet.URL_WITH_COOKIES[URLBuilder.URLSet.URL.REMOVE_REGISTRATION_URL_FORMAT]);
								CharArrayBuffer cab = null;
								if ((response != null)
										&& ((cab = HttpWorker.HttpResponseToCABuff(response)) != null))
								{
									String str = cab.toString();
									try
									{
										JSONObject jsonObject = new JSONObject(str);
										int code = jsonObject.optInt("code", -1);
										if (code == 0)
										{
											// 成功！
											result = new String();
										}
									}
									catch (JSONException e)
									{
										e.printStackTrace();
									}
								}
								return result;
							}
	
							@Override
							protected void onPostExecute(String result)
							{
								super.onPostExecute(result);
								removeRegistrationTask = null;
								if (result != null)
								{
									if (result.length() == 0)
									{
										// 成功！
										final SharedPreferences sp = context.getSharedPreferences(BaseApplication.C2DM_PREFERENCES_NAME, Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = sp.edit();
										editor.putInt(BaseApplication.MEMBER_ID, -1);
										editor.commit();
									}
								}
							}
						};
		
					removeRegistrationTask.execute(urp);
				}
			}
		}
	}
	
	
	/** 执行注销过程 */
	public void doSignOut()
	{
		// Local state is cleared and listeners are told before the server request starts, so the
		// UI shows signed out at once. Through notifyActivity, the signed-out state also starts
		// removeDevice.
		final Activity activity =
				ActivityManager.getInstance().getTopActivity();
		// 抛出注销事件
		Global.GetHttpClient().getCookieStore().clear();
		Global.PrivateStorge.DeleteFile(Global.PrivateStorge.GetUserCookiePath());
		m_activeUser = null;
		notifyActivity();
		// 通知远程服务端用户注销
		TaskReceiverEx<Void, String> tr = new TaskReceiverEx<Void, String>()
		{
			@Override
			public Activity getActivity()
			{
				return activity;
			}
		};
		// Kept in a field so a later signIn can cancel it. The receiver only supplies the activity
		// and adds no handling of its own.
		m_signOutTask = new SignOut();
		m_signOutTask.execute(tr, null);
	}

	/**
	 * 更新收藏的心情和评论（新增/修改）
	 * 
	 * @param activity
	 *            当前活动 Activity
	 * @param catalogID
	 *            目录 ID，电影或电视剧
	 * @param param
	 *            更新收藏请求参数
	 * @param prevStatus
	 *            收藏前的心情
	 * @return 若有权限请求该操作则返回 true，否则返回 false
	 */
	public boolean updateCollection(
			Activity activity,
			final int catalogID,
			final UpdateCollectionParam param,
			final UpdateCollectionParam.Status prevStatus)
	{
		// commitTask returns true on every path, so the assert below always holds.
		final boolean canBegin =
				param != null && isActive();
		if (canBegin)
		{
			final boolean result =
					commitTask(
							activity,
							new UpdateCollection(),
							param,
							new Runnable()
							{ @Override public void run()
							  {
								// Runs only when the server replies with an empty message (see
								// commitTask). Listeners get the old and new status together.
								notifyCollection(
									catalogID,
									param.m_entryID,
									param.m_status,
									prevStatus);
							  }
							}
					);
			assert(result);
		}
		return canBegin;
	}

	/**
	 * 移除目标心情
	 * 
	 * @param activity
	 *            当前活动 Activity
	 * @param catalogID
	 *            目录 ID，电影或电视剧
	 * @param entryID
	 *            实体 ID
	 * @param prevStatus
	 *            收藏前的心情
	 * @return 若有权限请求该操作则返回 true，否则返回 false
	 */
	public boolean removeCollection(
			Activity activity,
			final int catalogID,
			final int entryID,
			final UpdateCollectionParam.Status prevStatus)
	{
		final boolean canBegin =
				isActive();
		if (canBegin)
		{
			// RemoveCollection takes the entry ID boxed as its request.
			final boolean result =
					commitTask(
							activity,
							new RemoveCollection(),
							new Integer(entryID),
							new Runnable()
							{ @Override public void run()
							  {
								// The three-argument overload, which reaches onCollectionRemoved
								// instead of onCollectionUpdated.
								notifyCollection(
									catalogID,
									entryID,
									prevStatus);
							  }
							}
					);
			assert(result);
		}
		return canBegin;
	}

	/**
	 * 新增评论
	 * 
	 * @param activity
	 *            当前活动 Activity
	 * @param param
	 *            新增评论请求参数
	 * @return 若有权限请求该操作则返回 true，否则返回 false
	 */
	public boolean createComment(Activity activity, final CreateCommentParam param)
	{
		final boolean canBegin =
				param != null && isActive();
		if (canBegin)
		{
			final boolean result =
					commitTask(
							activity,
							new CreateComment(),
							param,
							new Runnable()
							{ @Override public void run()
							  {
								// Called only after the server accepts the comment, with the same
								// param that was sent.
								notifyCreateComment(param);
							  }
							}
					);
			assert(result);
		}
		return canBegin;
	}
	
	/**
	 * 更新收藏的心情和评论（新增/修改）
	 * 并创建评论（两个任务同时提交）
	 * 
	 * @param activity
	 *            当前活动 Activity
	 * @param catalogID1
	 *            第一步目录 ID，电影或电视剧
	 * @param param1
	 *            第一步更新收藏请求参数
	 * @param prevStatus
	 *            第一步收藏前的心情
	 * @param param2
	 *            第二步创建评论请求参数
	 * @return 若有权限请求该操作则返回 true，否则返回 false
	 */
	public boolean updateCollectionAndCreateComment(
			Activity activity,
			final int catalogID1,
			final UpdateCollectionParam param1,
			final UpdateCollectionParam.Status prevStatus,
			final CreateCommentParam param2)
	{
		final boolean canBegin =
				param1 != null && param2 != null && isActive();
		if (canBegin)
		{
			// Both requests start at once, not one after the other. The single toast reports only
			// the collection update, the first task here.
			final boolean result =
				commitTask2(
						activity,
						new UpdateCollection(),
						param1,
						new Runnable()
						{ @Override public void run()
						  {
							notifyCollection(
								catalogID1,
								param1.m_entryID,
								param1.m_status,
								prevStatus);
						  }
						},
						new CreateComment(),
						param2,
						new Runnable()
						{ @Override public void run()
						  {
							notifyCreateComment(param2);
						  }
						}
				);
			assert(result);
		}
		return canBegin;
	}
	
	/**
	 * 创建评论
	 * 并更新收藏的心情和评论（新增/修改）（两个任务同时提交）
	 * 
	 * @param activity
	 *            当前活动 Activity
	 * @param param1
	 *            第一步创建评论请求参数
	 * @param catalogID2
	 *            第二步目录 ID，电影或电视剧
	 * @param param2
	 *            第二步更新收藏请求参数
	 * @param prevStatus
	 *            第二步收藏前的心情
	 * @return 若有权限请求该操作则返回 true，否则返回 false
	 */
	public boolean createCommentAndUpdateCollection(
			Activity activity,
			final CreateCommentParam param1,
			final int catalogID2,
			final UpdateCollectionParam param2,
			final UpdateCollectionParam.Status prevStatus)
	{
		final boolean canBegin =
				param1 != null && param2 != null && isActive();
		if (canBegin)
		{
			// Same pairing in the other order, so the toast reports the comment's outcome.
			final boolean result =
					commitTask2(
							activity,
							new CreateComment(),
							param1,
							new Runnable()
							{ @Override public void run()
							  {
								notifyCreateComment(param1);
							  }
							},
							new UpdateCollection(),
							param2,
							new Runnable()
							{ @Override public void run()
							  {
								notifyCollection(
									catalogID2,
									param2.m_entryID,
									param2.m_status,
									prevStatus);
							  }
							}
					);
			assert(result);
		}
		return canBegin;
	}


	/**
	 * 提交任务
	 * 
	 * @param activity
	 *            当前活动 Activity
	 * @param task
	 *            目标任务
	 * @param request
	 *            目标请求
	 * @param doSucceeded
	 *            完成时的处理
	 * @return 总是返回 true
	 */
	private <T> boolean commitTask(
			final Activity activity,
			Task task,
			final T request,
			final Runnable doSucceeded)
	{

		// The dialog is indeterminate and cannot be cancelled, so it stays until one of the
		// callbacks below dismisses it.
		final ProgressDialog dialog = ProgressDialog.show(activity,
				activity.getResources().getString(R.string.user_commit),
				activity.getResources().getString(R.string.commit_waiting),
				true, false, null);

		final TaskReceiverEx<Void, String> tr = new TaskReceiverEx<Void, String>()
		{
			@Override
			public Activity getActivity()
			{
				return activity;
			}
			
			@Override
			protected void doOnSucceededNoThrow(String data)
			{
				dialog.dismiss();
				// An empty reply means success: the doSucceeded hook runs, then the success toast.
				// Any other text is the server's message and is shown instead.
				if (data.length() == 0)
				{
					if (doSucceeded != null)
					{
						doSucceeded.run();
					}
					Toast.makeText(
							activity,
							activity.getString(R.string.commit_successfully),
							Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(activity, data, Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			protected void doOnFailed()
			{
				super.doOnFailed();
				dialog.dismiss();
				Toast
						.makeText(
								activity,
								activity.getString(R.string.commit_unsuccessfully),
								Toast.LENGTH_SHORT).show();
			}

			@Override
			protected void doOnCanceled()
			{
				super.doOnCanceled();
				dialog.dismiss();
			}
		};

		// Results come through tr later. The return value is fixed at true.
		task.execute(tr, request);

		return true;
	}

	/**
	 * 同时提交两个任务，两者都结束后关闭进度框并提示第一个任务的结果
	 * 
	 * @param activity1
	 *            当前活动 Activity
	 * @param task1
	 *            第一个目标任务
	 * @param request1
	 *            第一个目标请求
	 * @param doSucceeded1
	 *            第一个任务完成时的处理
	 * @param task2
	 *            第二个目标任务
	 * @param request2
	 *            第二个目标请求
	 * @param doSucceeded2
	 *            第二个任务完成时的处理
	 * @return 总是返回 true
	 */
	private <T, S> boolean commitTask2(
			final Activity activity1,
			Task task1,
			final T request1,
			final Runnable doSucceeded1,
			final Task task2,
			final S request2,
			final Runnable doSucceeded2)
	{

		// One non-cancellable dialog covers both tasks and closes only when both have ended.
		final ProgressDialog dialog = ProgressDialog.show(activity1,
				activity1.getResources().getString(R.string.user_commit),
				activity1.getResources().getString(R.string.commit_waiting),
				true, false, null);
		
		// Arrays act as mutable cells that the two anonymous receivers share, since captured
		// locals must be final. toast[0] is the first task's result toast: built when task 1 ends,
		// shown by whichever task ends last.
		final Toast [] toast = {null};

		// Index 0 is set when task 1 ends and index 1 when task 2 ends, whether it succeeded,
		// failed or was cancelled.
		final boolean[] completedTasks = {false, false};
		
		final TaskReceiverEx<Void, String> tr1 = new TaskReceiverEx<Void, String>()
		{
			@Override
			public Activity getActivity()
			{
				return activity1;
			}
			
			@Override
			protected void doOnSucceededNoThrow(String data)
			{
				super.doOnSucceededNoThrow(data);
				// Trace: if task 2 ends first, it sets completedTasks[1], sees [0] false and shows
				// nothing. When task 1 then succeeds, it sees [1] true, dismisses the dialog and
				// shows its toast at once. In the reverse order, task 1 only builds the toast and
				// task 2 dismisses the dialog and shows it.
				completedTasks[0] = true;
				if (completedTasks[1])
				{
					dialog.dismiss();
				}
				if (data.length() == 0)
				{
					if (doSucceeded1 != null)
					{
						doSucceeded1.run();
					}
					toast[0] = Toast.makeText(
							activity1,
							activity1.getString(R.string.commit_successfully),
							Toast.LENGTH_SHORT);
				}
				else
				{
					toast[0] = Toast.makeText(activity1, data, Toast.LENGTH_SHORT);
				}
				// Shown now only if task 2 has already ended; otherwise tr2 shows it.
				if (completedTasks[1])
				{
					toast[0].show();
				}
			}

			@Override
			protected void doOnFailed()
			{
				super.doOnFailed();
				completedTasks[0] = true;
				if (completedTasks[1])
				{
					dialog.dismiss();
				}
				toast[0] = Toast.makeText(
						activity1,
						activity1.getString(R.string.commit_unsuccessfully),
						Toast.LENGTH_SHORT);
				if (completedTasks[1])
				{
					toast[0].show();
				}
			}

			@Override
			protected void doOnCanceled()
			{
				// A cancelled first task builds no toast, so neither receiver shows one.
				super.doOnCanceled();
				completedTasks[0] = true;
				if (completedTasks[1])
				{
					dialog.dismiss();
				}
			}
		};
		final TaskReceiverEx<Void, String> tr2 = new TaskReceiverEx<Void, String>()
		{
			@Override
			public Activity getActivity()
			{
				return activity1;
			}
			
			@Override
			protected void doOnSucceededNoThrow(String data)
			{
				super.doOnSucceededNoThrow(data);
				completedTasks[1] = true;
				if (completedTasks[0])
				{
					dialog.dismiss();
				}
				// Task 2's own reply text is never shown; only its success hook runs.
				if (data.length() == 0)
				{
					if (doSucceeded2 != null)
					{
						doSucceeded2.run();
					}
				}
				// toast[0] is null when task 1 was cancelled, so nothing is shown.
				if (completedTasks[0] && toast[0] != null)
				{
					toast[0].show();
				}
			}

			@Override
			protected void doOnFailed()
			{
				super.doOnFailed();
				completedTasks[1] = true;
				if (completedTasks[0])
				{
					dialog.dismiss();
				}
				if (completedTasks[0] && toast[0] != null)
				{
					toast[0].show();
				}
			}

			@Override
			protected void doOnCanceled()
			{
				super.doOnCanceled();
				completedTasks[1] = true;
				if (completedTasks[0])
				{
					dialog.dismiss();
				}
			}
		};

		// Started back to back; either may finish first.
		task1.execute(tr1, request1);
		task2.execute(tr2, request2);

		return true;
	}

	/** 添加用户状态监听器 */
	public void addActivityListener(OnActivityListener listener)
	{
		// The list is created on first use. Listeners are held weakly, so a listener with no other
		// strong reference can drop out silently. Adding the same listener twice gives two entries
		// and two calls.
		if (m_onActivityListeners == null)
		{
			m_onActivityListeners = new LinkedList<WeakReference<OnActivityListener>>();
		}
		m_onActivityListeners.add(new WeakReference<OnActivityListener>(listener));
	}

	/** 删除用户状态监听器 */
	public void removeActivityListener(OnActivityListener listener)
	{
		if (m_onActivityListeners != null)
		{
			// Removes the first entry for this listener, plus any cleared entries found before it.
			// The list is set to null once empty, so the notify methods skip it.
			remove(m_onActivityListeners, listener);
			if (m_onActivityListeners.isEmpty())
			{
				m_onActivityListeners = null;
			}
		}
	}

	/** 提示事件 */
	public void notifyActivity()
	{
		{
			// Device binding runs only when SDK_INT is above 7, that is, on API level 8 and newer.
			if (Build.VERSION.SDK_INT > 7)
			{
				final Activity activity =
						ActivityManager.getInstance().getTopActivity();
				// Signed in calls bindDevice, which skips if this member is already bound. Signed
				// out calls removeDevice, which skips if no member is recorded.
				if (isActive())
				{
					bindDevice(activity);
				}
				else
				{
					removeDevice(activity);
				}
			}
		}
		if (m_onActivityListeners != null)
		{
			forEach(
				m_onActivityListeners,
				new ForEach<OnActivityListener>()
				{ @Override public void execute(OnActivityListener l)
				  {
					// isActive is read again for each listener, at the time it is called.
					l.onActivityChanged(isActive());
				  }
				}
			);
			// forEach has pruned cleared references by now, so an empty list means every listener
			// was collected.
			if (m_onActivityListeners.isEmpty())
			{
				m_onActivityListeners = null;
			}
		}
	}

	/** 添加收藏监听器 */
	public void addCollectionListener(OnCollectionListener listener)
	{
		if (m_onCollectionListeners == null)
		{
			m_onCollectionListeners = new LinkedList<WeakReference<OnCollectionListener>>();
		}
		// Held weakly, like the activity listeners.
		m_onCollectionListeners.add(new WeakReference<OnCollectionListener>(listener));
	}

	/** 删除收藏监听器 */
	public void removeCollectionListener(OnCollectionListener listener)
	{
		if (m_onCollectionListeners != null)
		{
			remove(m_onCollectionListeners, listener);
			if (m_onCollectionListeners.isEmpty())
			{
				m_onCollectionListeners = null;
			}
		}
	}

	/** 提示事件 */
	public void notifyCollection(final int catalogID,
								 final int entryID,
								 final UpdateCollectionParam.Status status,
								 final UpdateCollectionParam.Status prevStatus)
	{
		if (m_onCollectionListeners != null)
		{
			forEach(
				m_onCollectionListeners,
				new ForEach<OnCollectionListener>()
				{ @Override public void execute(OnCollectionListener l)
				  {
					// Each live listener gets the new status and the status before the update.
					l.onCollectionUpdated(catalogID, entryID, status, prevStatus);
				  }
				}
			);
			if (m_onCollectionListeners.isEmpty())
			{
				m_onCollectionListeners = null;
			}
		}
	}

	/** 提示事件 */
	public void notifyCollection(
			final int catalogID,
			final int entryID,
			final UpdateCollectionParam.Status prevStatus)
	{
		if (m_onCollectionListeners != null)
		{
			forEach(
				m_onCollectionListeners,
				new ForEach<OnCollectionListener>()
				{ @Override public void execute(OnCollectionListener l)
				  {
					// Removal carries only the status held before the item was removed.
					l.onCollectionRemoved(catalogID, entryID, prevStatus);
				  }
				}
			);
			if (m_onCollectionListeners.isEmpty())
			{
				m_onCollectionListeners = null;
			}
		}
	}

	/** 添加评论监听器 */
	public void addCreateCommentListener(OnCreateCommentListener listener)
	{
		if (m_onCreateCommentListeners == null)
		{
			m_onCreateCommentListeners = new LinkedList<WeakReference<OnCreateCommentListener>>();
		}
		m_onCreateCommentListeners.add(new WeakReference<OnCreateCommentListener>(listener));
	}

	/** 删除评论监听器 */
	public void removeCreateCommentListener(OnCreateCommentListener listener)
	{
		if (m_onCreateCommentListeners != null)
		{
			remove(m_onCreateCommentListeners, listener);
			if (m_onCreateCommentListeners.isEmpty())
			{
				m_onCreateCommentListeners = null;
			}
		}
	}

	/** 提示事件 */
	public void notifyCreateComment(final CreateCommentParam param)
	{
		if (m_onCreateCommentListeners != null)
		{
			forEach(
				m_onCreateCommentListeners,
				new ForEach<OnCreateCommentListener>()
				{ @Override public void execute(OnCreateCommentListener l)
				  {
					// Listeners receive the same request object that was sent to the server.
					l.onCommentCreated(param);
				  }
				}
			);
			if (m_onCreateCommentListeners.isEmpty())
			{
				m_onCreateCommentListeners = null;
			}
		}
	}

	/** 用户状态发生改变时的侦听接口 */
	public static interface OnActivityListener
	{
		/** 侦听结果 */
		public void onActivityChanged(boolean isActive);
	}

	/** 收藏发生改变时的侦听接口 */
	public static interface OnCollectionListener
	{
		/** 收藏事件完成之后的处理 */
		public void onCollectionUpdated(int catalogID,
										int entryID,
										UpdateCollectionParam.Status status,
										UpdateCollectionParam.Status prevStatus);

		/** 移除收藏事件完成之后的处理 */
		public void onCollectionRemoved(int catalogID,
										int entryID,
										UpdateCollectionParam.Status prevStatus);
	}

	/** 评论创建时的侦听接口 */
	public static interface OnCreateCommentListener
	{
		/** 评论创建完成之后的处理 */
		public void onCommentCreated(CreateCommentParam param);
	}

	/** 注销任务 */
	private SignOut m_signOutTask;
	/** 活动用户信息 */
	private MemberTrimmedInfo m_activeUser = null;
	/** 状态改变侦听器列表 */
	private LinkedList<WeakReference<OnActivityListener>> m_onActivityListeners;
	/** 收藏改变侦听器列表 */
	private LinkedList<WeakReference<OnCollectionListener>> m_onCollectionListeners;
	/** 评论创建时侦听器列表 */
	private LinkedList<WeakReference<OnCreateCommentListener>> m_onCreateCommentListeners;
	/** deal with the receive registration */
	private AsyncTask<RegistrationParam, Void, String> receiveRegistrationTask = null;
	/** deal with the remove registration */
	private AsyncTask<RegistrationParam, Void, String> removeRegistrationTask = null;


	/** 遍历器 */
	private static interface ForEach<T>
	{
		public void execute(T item);
	}

	/** 遍历，并清除已被回收的引用 */
	private static <T> void forEach(
			LinkedList<WeakReference<T>> fromList,
			ForEach<T> op)
	{
		// Calls op on each live listener and collects the cleared references. Those are removed
		// only after the loop, because removing during the for-each would throw
		// ConcurrentModificationException. If a listener adds or removes listeners inside its
		// callback, that exception ends the loop and is swallowed. The listeners left in that
		// round are then not called, and nothing is pruned.
		try
		{
			LinkedList<WeakReference<T>> remList = new LinkedList<WeakReference<T>>();
			for (final WeakReference<T> listener : fromList)
			{
				final T obj = listener.get();
				if (obj != null)
				{
					op.execute(obj);
				}
				else
				{
					remList.add(listener);
				}
			}
			for (final WeakReference<T> listener : remList)
			{
				// WeakReference does not override equals, so LinkedList.remove matches by identity
				// and takes out exactly this entry.
				fromList.remove(listener);
			}
			remList.clear();
		}
		catch (final ConcurrentModificationException e)
		{
		}
	}

	/** 删除目标对象，并清除已被回收的引用 */
	private static <T> void remove(
			LinkedList<WeakReference<T>> fromList,
			T obj)
	{
		// Stops at the first entry whose referent is obj. Cleared entries seen before it are
		// removed as well; later ones stay for another pass. Example: removing A from [cleared, A,
		// cleared, B] leaves [cleared, B].
		try
		{
			LinkedList<WeakReference<T>> remList = new LinkedList<WeakReference<T>>();
			for (final WeakReference<T> listener : fromList)
			{
				final T cur = listener.get();
				// Compares by identity, not equals. Passing null matches the first cleared entry
				// and removes only that one.
				if (cur == obj)
				{
					remList.add(listener);
					break;
				}
				else if (cur == null)
				{
					remList.add(listener);
				}
			}
			for (final WeakReference<T> listener : remList)
			{
				fromList.remove(listener);
			}
			remList.clear();
		}
		catch (final ConcurrentModificationException e)
		{
		}
	}
}
