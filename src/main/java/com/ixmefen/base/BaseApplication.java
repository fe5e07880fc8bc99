/*
 * Application subclass that, at process start, prepares shared services and runs an update check
 * at most once a day. checkVersion gates on a timestamp in the upgrade preferences, and
 * doCheckVersion sends the cached VersionInfo's modification time through CheckVersion. Its
 * callback either records a new check time or calls requestInstall. requestInstall asks the
 * topmost tracked activity either to install an already downloaded APK whose MD5 matches or to
 * download it via upgrade, which drives a progress dialog and then hands the file to install. A
 * version inside a coercive range gets dialogs that cannot be dismissed.
 */
package com.ixmefen.base;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Pair;
import android.widget.Toast;

import com.ixmefen.api.TaskReceiverEx;
import com.ixmefen.api.Upgrade;
import com.ixmefen.app.ActivityManager;
import com.ixmefen.app.CheckVersion;
import com.ixmefen.app.VersionInfo;
import com.ixmefen.push.C2DMRegisterManager;
import com.ixmefen.utility.Global;
import com.ixmefen.utility.StringHandle;

import java.io.File;

import org.json.JSONException;

public class BaseApplication extends Application
{
    /**
     * Name of the preference file and its keys for push registration state; registerC2DM reads
     * only REGISTRATION_ID from them.
     */
    public static String C2DM_PREFERENCES_NAME = "C2DM";
    public static String REGISTRATION_ID = "registrationID";
    public static String MEMBER_ID = "memberID";
    public static String NOTIFY_ID = "notifyID";

    /**
     * Does anything only when the stored registration ID is missing or empty. It then reads the
     * registration ID file from private storage and calls UnregisteringForC2DM with the
     * application context only if that file gives back null; a non-empty stored ID skips all of
     * this.
     */
    public void registerC2DM()
    {
        SharedPreferences c2dmSettings = getSharedPreferences(C2DM_PREFERENCES_NAME,
                Context.MODE_PRIVATE);

        if (c2dmSettings.getString(REGISTRATION_ID, "").length() == 0)
        {
            File buffer = Global.PrivateStorge.Load(
                    Global.PrivateStorge.GetRegistrationIDPath());
            String oldRegID = Global.PrivateStorge.File2String(buffer);
            if (oldRegID == null)
                C2DMRegisterManager.UnregisteringForC2DM(
                        getApplicationContext());
        }
    }

    /**
     * Returns true when the running version code falls inside any of the ranges in the version
     * info, with both ends inclusive. For example, the range (3, 5) makes codes 3, 4 and 5
     * coercive but not 6. An empty range list yields false.
     */
    private static boolean resolveCoercive(Context context, VersionInfo versionInfo)
    {
        int versionCode = Global.getAppVersionCode(context);
        boolean isCoercive = false;
        // 检查是否在强制更新的范围之内
        for (Pair<Integer, Integer> range : versionInfo.m_Info.m_coerciveVersions)
        {
            if (range.first <= versionCode && range.second >= versionCode)
            {
                isCoercive = true;
                break;
            }
        }

        return isCoercive;
    }
    private static void checkVersion(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(
                UPGRADE_PREFERENCES_NAME, Context.MODE_PRIVATE);

        // A missing timestamp reads as 0, so the first launch always checks. The limit is 24 * 60
        // * 60 * 1000 = 86,400,000 ms; a launch 12 hours after a recorded check sees 43,200,000
        // ms, below the limit, so no request is made.
        long lastCheckTime = preferences.getLong(LAST_CHECK_VERSION_TIME, 0);

        // 检查版本更新，每天检查一次
        if (System.currentTimeMillis() - lastCheckTime >= 24 * 60 * 60 * 1000)
            doCheckVersion(context);
    }
    /**
     * Public entry that skips the daily gate. The cached VersionInfo is rebuilt from the same
     * preferences the callback saves into; if parsing throws, the cached info stays null and null
     * is passed as the time.
     */
    public static void doCheckVersion(final Context context)
    {
        final SharedPreferences sp = context.getSharedPreferences(
                UPGRADE_PREFERENCES_NAME, Context.MODE_PRIVATE);

        // 从持久化中读取版本检查信息
        VersionInfo localVersionInfo = null;
        try
        {
            // 构造本地的版本信息
            localVersionInfo = new VersionInfo(sp);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // 本地版本信息的修改时间，随检查请求一起发送
        String time = localVersionInfo != null ? localVersionInfo.m_lastModified
                : null;

        // Copied into a final local so the anonymous listener can fall back on it.
        final VersionInfo cachedVersionInfo = localVersionInfo;
        new CheckVersion(context, new CheckVersion.Listener()
        {
            @Override
            public void onGetVersionInfo(VersionInfo info)
            {
                // A null result is replaced by the cached info, so a newer version recorded by an
                // earlier check is still offered.
                if (info == null)
                    info = cachedVersionInfo;

                if (info != null)
                {
                    try
                    {
                        // Even the fallback info is saved back; a save error is only logged and
                        // the version comparison still runs.
                        info.save(sp);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    // 验证版本
                    int versionCode = Global.getAppVersionCode(context);
                    // The check time is recorded only when no update is needed. When an install is
                    // requested it stays unchanged, so every launch asks again until the user
                    // declines in the non-coercive dialog or the installed version catches up.
                    if (versionCode < info.m_Info.m_versionCode)
                        requestInstall(context, info);
                    else
                    {
                        // 更新检查版本保存时间，防止24小时内重复检查
                        SharedPreferences.Editor editor = sp
                                .edit();
                        editor
                                .putLong(
                                        LAST_CHECK_VERSION_TIME,
                                        System.currentTimeMillis());
                        editor.commit();
                    }
                }
            }

        }).execute(time);
    }
    /**
     * Shows the update prompt on the activity ActivityManager reports as topmost; with none,
     * nothing is shown and the check time is not updated, so the next launch checks again.
     */
    private static void requestInstall(final Context context, final VersionInfo versionInfo)
    {
    	// 应用程序中当前活动界面
        final ActivityManager.Activity activity = ActivityManager.getInstance().getTopActivity();
        if (activity == null)
            return;
        final String OK = context.getString(R.string.immediately);
        final String CANCEL = context.getString(R.string.for_the_moment_not);
        final String INSTALL = context.getString(R.string.install);
        final String UPGRADE = context.getString(R.string.upgrade);

        // 判断是否需要强制更新
        final boolean isCoercive = resolveCoercive(context, versionInfo);

        // 验证版本文件是否存在
        boolean isExists = false;
        // A previously downloaded APK counts only if its MD5 matches the expected hash, ignoring
        // case; a mismatch or any exception while hashing leads to the download path instead.
        File versionFile = new File(Global.PrivateStorge
                .GetNewVersionTempPath());
        if (versionFile != null && versionFile.exists())
        {
            try
            {
                // 验证版本文件是否损坏
                if (StringHandle.getFileMD5(versionFile).equalsIgnoreCase(versionInfo.m_Info.m_md5))
                    isExists = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        String action;
        DialogInterface.OnClickListener listener;
        // Both listeners capture the activity found above, so install or download runs against
        // that activity and not against whatever is on top when the button is pressed.
        if (isExists)
        {
            // 显示安装提示
            action = INSTALL;
            listener = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    BaseApplication.install(activity);
                }

            };
        }
        else
        {
            // 显示升级提示
            action = UPGRADE;
            listener = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    BaseApplication.upgrade(activity, versionInfo, isCoercive);
                }
            };
        }

        // 可强制更新
        if (isCoercive)
        {
            // Coercive case: there is a single neutral button and setCancelable(false), so Back
            // cannot close the dialog and the only way out is the install or upgrade action. The
            // title format takes the action word and the version name.
            new AlertDialog.Builder(activity)
                    .setTitle(
                            context.getString(
                                    R.string.coercive_install_upgrade_title_format,
                                    action, versionInfo.m_Info.m_versionName)).setMessage(
                            versionInfo.m_Info.m_description)
                    .setNeutralButton(OK + action, listener)
                    .setCancelable(false).show();
        }
        // 可自由选择
        else
        {
            // Here only the version name fills the title; each button joins the immediately or
            // for-the-moment-not text with the action word.
            new AlertDialog.Builder(activity)
                    .setTitle(
                            String.format(context
                                    .getString(R.string.install_upgrade_title_format),
                                    versionInfo.m_Info.m_versionName))
                    .setMessage(versionInfo.m_Info.m_description)
                    .setPositiveButton(OK + action, listener)
                    .setNegativeButton(CANCEL + action,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog,
                                        int which)
                                {
                                    // Declining records the current time, so the next automatic
                                    // check waits a full 24 hours.
                                    SharedPreferences sp = context
                                            .getSharedPreferences(
                                                    UPGRADE_PREFERENCES_NAME,
                                                    Context.MODE_PRIVATE);
                                    // 更新检查版本保存时间，防止24小时内重复检查
                                    SharedPreferences.Editor editor = sp
                                            .edit();
                                    editor
                                            .putLong(
                                                    LAST_CHECK_VERSION_TIME,
                                                    System
                                                            .currentTimeMillis());
                                    editor.commit();
                                }
                            }).show();
        }
    }
    /**
     * Downloads the APK from the info's URI with Upgrade and shows progress in a horizontal
     * ProgressDialog. For coercive updates that dialog cannot be cancelled and gets no cancel
     * listener; otherwise cancelling it first asks for confirmation.
     */
    private static void upgrade(final ActivityManager.Activity activity, final VersionInfo versionInfo,
            boolean isCoercive)
    {
        // 显示更新进度提示
        final ProgressDialog proDialog = new ProgressDialog(activity);
        proDialog.setTitle(activity.getString(R.string.upgrading));
        proDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        proDialog.setIndeterminate(false);
        // 可强制更新
        if (isCoercive)
            proDialog.setCancelable(false);
        proDialog.show();

        // 新版本下载
        final Upgrade upgradeTask = new Upgrade();

        // 下载进行过程中提示窗口
        final AlertDialog.Builder cancelDialog = new AlertDialog.Builder(
                activity);
        if (isCoercive == false)
        {
            proDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    // Confirming cancels the task only if it is still running. The progress dialog
                    // is dismissed as soon as the confirmation is shown, whichever button is
                    // pressed next; the negative button only closes the confirmation and leaves
                    // the task running.
                    cancelDialog
                            .setMessage(
                                    activity
                                            .getString(R.string.confirm_upgrade_cancel))
                            .setPositiveButton(
                                    activity.getString(R.string.ok),
                                    new AlertDialog.OnClickListener()
                                    {
                                        public void onClick(
                                                DialogInterface dialog, int which)
                                        {
                                            if (upgradeTask.isRunning())
                                                upgradeTask.cancel();
                                        }
                                    })
                            .setNegativeButton(
                                    activity.getString(R.string.cancel), 
                                    new DialogInterface.OnClickListener() 
                                    {
	                                    public void onClick(
	                                            DialogInterface dialog, 
	                                            int which) 
	                                    {
	                                        dialog.cancel();
	                                    }
                             })
                            .show();
                    proDialog.dismiss();
                }
            });
        }

        upgradeTask.execute(
                new TaskReceiverEx<Pair<Integer, Integer>, Boolean>()
        {
            @Override
            public ActivityManager.Activity getActivity()
            {
                return activity;
            }

            @Override
            protected boolean doOnProgressNoThrow(
                    Pair<Integer, Integer> progress)
            {
                // Progress arrives as (done, total). The maximum is set before the position
                // because ProgressDialog clamps progress to the current maximum; (500, 2000) shows
                // a quarter-filled bar.
                proDialog.setMax(progress.second);
                proDialog.setProgress(progress.first);
                return super.doOnProgressNoThrow(progress);
            }

            @Override
            protected void doOnSucceededNoThrow(Boolean result)
            {
                super.doOnSucceededNoThrow(result);
                proDialog.dismiss();
                // A successful task result alone does not trigger installation: the downloaded
                // file is hashed again and installed only on an MD5 match, otherwise the same
                // failure toast as doOnFailed is shown.
                boolean isExists = false;
                // 验证版本文件是否下载完整
                File versionFile = new File(Global.PrivateStorge
                        .GetNewVersionTempPath());
                if (versionFile != null && versionFile.exists())
                {
                    try
                    {
                        if (StringHandle.getFileMD5(versionFile).equalsIgnoreCase(versionInfo.m_Info.m_md5))
                            isExists = true;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                if (isExists)
                    BaseApplication.install(activity);
                else
                    Toast.makeText(activity,
                            activity.getString(R.string.upgrade_fail),
                            Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void doOnFailed()
            {
                super.doOnFailed();
                proDialog.dismiss();
                Toast.makeText(activity,
                        activity.getString(R.string.upgrade_fail),
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void doOnCanceled()
            {
                super.doOnCanceled();
                proDialog.dismiss();
                Toast.makeText(activity,
                        activity.getString(R.string.upgrade_cancel),
                        Toast.LENGTH_SHORT).show();
            }
        },
                versionInfo.m_Info.m_apkUri);
    }

    /**
     * Hands the temp APK to the package installer through ACTION_VIEW with the APK MIME type;
     * FLAG_ACTIVITY_NEW_TASK starts the installer in its own task.
     */
    private static void install(final ActivityManager.Activity activity)
    {
        // 跳转至安装界面
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(Global.PrivateStorge
                .GetNewVersionTempPath())),
                "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Storage watching and the HTTP client are initialised before checkVersion, which may
        // start a version request at once and later use the temp APK path.
        Global.PrivateStorge
                .StartWatchingExternalStorge(getApplicationContext());
        Global.GetHttpClient().init(getApplicationContext());
        checkVersion(getApplicationContext());
        // C2DM registration is attempted only above ECLAIR_MR1 (API level 7), that is, on API
        // level 8 and later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            registerC2DM();
        // The error code and message arrays are read once per process into static fields, so code
        // without a Context can use them; they stay null until onCreate has run.
        s_signInErrorCodes = getApplicationContext().getResources().getStringArray(R.array.sign_in_error_code);
        s_signInErrorMessages = getApplicationContext().getResources().getStringArray(R.array.sign_in_error_message);
        s_signUpErrorCodes = getApplicationContext().getResources().getStringArray(R.array.sign_up_error_code);
        s_signUpErrorMessages = getApplicationContext().getResources().getStringArray(R.array.sign_up_error_message);
    }

    public static final String UPGRADE_PREFERENCES_NAME = "upgrade";
    public static final String LAST_CHECK_VERSION_TIME = "lastCheckVersionTime";
    
    public static final int NUM_BLANK = -1;

    public static String[] s_signInErrorCodes;
    public static String[] s_signInErrorMessages;
    public static String[] s_signUpErrorCodes;
    public static String[] s_signUpErrorMessages;
}
