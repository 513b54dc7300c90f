// Stand-in for the channel SDK, which can't be had here: reads the game's settings from the
// manifest's meta-data, signs the player in through a plain dialog and logs the lifecycle calls.
package com.evdelix.union.dl_base.channelapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.EditText;

import com.evdelix.union.dl_base.adapter.ActionListenerAdapter;
import com.evdelix.union.dl_base.interfaces.IDispatcherCb;
import com.evdelix.union.dl_common.utils.LogUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class ChannelInterface {
    private static String sGameId = "", sChannelId = "", sGameChannelId = "", sGameName = "", sGameVersion = "";
    private static boolean sExitUi;
    private static ActionListenerAdapter sListener;

    public static void init(Activity activity, boolean debug, IDispatcherCb cb) {
        try {
            PackageManager pm = activity.getPackageManager();
            Bundle meta = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            sGameId = value(meta, "game_id");
            sChannelId = value(meta, "channel_id");
            sGameChannelId = value(meta, "game_channel_id");
            sGameName = value(meta, "game_name");
            sExitUi = Boolean.parseBoolean(value(meta, "channel_exit_ui"));
            sGameVersion = pm.getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            sGameId = "";
        }
        cb.onFinished(sGameId.isEmpty() ? 1 : 0, new JSONObject());
    }

    private static String value(Bundle meta, String key) {
        return meta == null || meta.get(key) == null ? "" : String.valueOf(meta.get(key));
    }

    public static void login(Activity activity, final IDispatcherCb cb, ActionListenerAdapter listener) {
        sListener = listener;
        final EditText account = new EditText(activity);
        new AlertDialog.Builder(activity).setTitle("登录").setView(account).setCancelable(false)
                .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String uid = account.getText().toString().trim();
                        if (uid.isEmpty()) {
                            cb.onFinished(1, new JSONObject());
                            return;
                        }
                        Map<String, String> data = new HashMap<>();
                        data.put("uid", uid);
                        data.put("session_id", UUID.randomUUID().toString());
                        cb.onFinished(0, new JSONObject(data));
                    }
                }).show();
    }

    // What the SDK's own account menu does when the player logs out there.
    public static void logout() {
        if (sListener != null) {
            sListener.onAccountLogout();
        }
    }

    public static void exit(Activity activity, final IDispatcherCb cb) {
        if (!sExitUi) {
            cb.onFinished(26, new JSONObject());
            return;
        }
        new AlertDialog.Builder(activity).setMessage("渠道: 确定退出?")
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cb.onFinished(25, new JSONObject(Collections.singletonMap("content", 1)));
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    public static String getGameId() {
        return sGameId;
    }

    public static String getChannelID() {
        return sChannelId;
    }

    public static String getGameChannelId() {
        return sGameChannelId;
    }

    public static String getGameName() {
        return sGameName;
    }

    public static String getGameVersion() {
        return sGameVersion;
    }

    public static void onCreate(Activity activity) {
        LogUtil.d("SDK onCreate");
    }

    public static void onRestart(Activity activity) {
        LogUtil.d("SDK onRestart");
    }

    public static void onStart(Activity activity) {
        LogUtil.d("SDK onStart");
    }

    public static void onResume(Activity activity) {
        LogUtil.d("SDK onResume");
    }

    public static void onPause(Activity activity) {
        LogUtil.d("SDK onPause");
    }

    public static void onStop(Activity activity) {
        LogUtil.d("SDK onStop");
    }

    public static void onDestroy(Activity activity) {
        LogUtil.d("SDK onDestroy");
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        LogUtil.d("SDK onNewIntent");
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        LogUtil.d("SDK onActivityResult " + requestCode + " " + resultCode);
    }
}
