/*
 * Hosts an HTML5 game in a WebView behind the channel SDK wrapped by ChannelInterface. onCreate
 * builds the views and starts channel init; on success a request fetches the game URL, then login
 * runs, then the URL plus session query parameters is loaded while a splash image and progress
 * dialog cover the screen until the page finishes. An init or URL failure shows a non-cancelable
 * dialog whose single button ends the process. A logout signalled by the page or by the SDK blanks
 * the WebView, restores the splash and logs in again. Lifecycle events are forwarded to
 * ChannelInterface, and pause/resume also call JavaScript hooks in the page once init has
 * succeeded.
 */
package com.evdelix.h5microdalanshell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evdelix.h5microdalanshell.utils.DeviceUtil;
import com.evdelix.h5microdalanshell.utils.UiUtils;
import com.evdelix.h5microdalanshell.webview.H5GameWebview;
import com.evdelix.h5microdalanshell.webview.IWebOutInterface;
import com.evdelix.union.dl_base.adapter.ActionListenerAdapter;
import com.evdelix.union.dl_base.channelapi.ChannelInterface;
import com.evdelix.union.dl_base.interfaces.IDispatcherCb;
import com.evdelix.union.dl_common.common.RequestManager;
import com.evdelix.union.dl_common.network.interfaces.HttpCallback;
import com.evdelix.union.dl_common.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Description: H5游戏壳子Activity
 */
public class H5GameActivity extends Activity {
    /**
     * States for isInit; only INIT_SUCCESS enables the JavaScript pause/resume hooks.
     */
    public static final int IS_NOT_INIT = 0, INIT_SUCCESS = 1, INIT_FAIL = 2;
    /**
     * Static, so it is shared by every instance in the process; only the init callback writes it,
     * and the System.exit in onDestroy resets it with the process.
     */
    public static int isInit = IS_NOT_INIT;
    /**
     * Filled by the URL request before login, cleared on failure; startGameUrl appends session
     * parameters to it.
     */
    private String mGameUrl = "";
    private RelativeLayout mRlRootView;
    private ImageView mImgBg;
    private H5GameWebview mH5GameWebview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ChannelInterface.onCreate(this);

        //保持屏幕常亮
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // initView must come before initVariable, because the init callback leads to login and
        // startGameUrl, which use the WebView and splash fields.
        initView();
        initVariable();
        initListener();

        LogUtil.d("DeviceUtil.getDevice(this) = " + DeviceUtil.getDevice(this));
    }

    /**
     * 初始化view
     */
    private void initView() {
        // Layout and ids are resolved by name at runtime; getIdentifier returns 0 for a missing
        // name, so findViewById would yield null and later calls on these fields would fail.
        setContentView(getResources().getIdentifier("mic_evdelix_activity_main", "layout", getPackageName()));
        mRlRootView = findViewById(getResources().getIdentifier("mir_rl_root_view", "id", getPackageName()));
        mImgBg = findViewById(getResources().getIdentifier("mir_img_bg", "id", getPackageName()));
        mH5GameWebview = findViewById(getResources().getIdentifier("mir_img_webview", "id", getPackageName()));

        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // Splash index 0 is the only one loaded; on IOException the image keeps whatever the
        // layout gives it.
        try (InputStream in = getAssets().open(String.format("evdelix_chameleon/chameleon_splashscreen_%d.png", 0))) {
            Drawable drawable = Drawable.createFromStream(in, null);
            mImgBg.setImageDrawable(drawable);
        } catch (IOException e) {
            e.printStackTrace();
        }
        LogUtil.d("mH5GameWebview = " + mH5GameWebview);

        // Logout raised from the page goes through the same reLogin path as an SDK logout.
        mH5GameWebview.setWebOutInterface(new IWebOutInterface() {
            @Override
            public void innerlogout() {
                reLogin();
            }
        });

        mH5GameWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                LogUtil.d("game url load progress " + newProgress);
            }
        });

        // Finishing a page removes the splash and progress dialog through hideProgress.
        mH5GameWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LogUtil.d("game url load progress onPageFinished");
                hideProgress();
            }
        });
    }


    /**
     * 隐藏progress
     */
    private void hideProgress() {
        // The splash is hidden only while the WebView is visible: reLogin hides the WebView before
        // the about:blank load finishes, so that finish leaves the splash showing.
        if (mH5GameWebview.getVisibility() == View.VISIBLE) {
            mImgBg.setVisibility(View.GONE);
        }
        UiUtils.hideProgressDialog();
    }

    /**
     * 重新登录
     */
    private void reLogin() {
        // Runs on the UI thread so the views and WebView are touched there whichever thread
        // delivers the logout.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.d("H5GameActivity reLogin");
                // A blank page stops the running game before login loads a new session.
                mH5GameWebview.loadUrl("about:blank");
                mH5GameWebview.setVisibility(View.GONE);
                mImgBg.setVisibility(View.VISIBLE);
                login();
            }
        });
    }

    /**
     * 初始化变量
     */
    private void initVariable() {
        ChannelInterface.init(this, true, new IDispatcherCb() {
            @Override
            public void onFinished(int retCode, JSONObject data) {
                LogUtil.d("init, " + retCode);
                // retCode 0 means success for the SDK callbacks here.
                isInit = retCode == 0 ? INIT_SUCCESS : INIT_FAIL;
                if (retCode == 0) {
                    requestGameUrl();
                    LogUtil.d("初始化成功");
                } else {
                    // Init failure passes showToast false, so only the exit dialog appears.
                    handlerGameUrlFail("", false);
                    LogUtil.d("初始化失败");
                }
            }
        });
    }

    /**
     * 登录
     */
    private void login() {
        LogUtil.d("H5GameActivity login");
        ChannelInterface.login(this, new IDispatcherCb() {
            @Override
            public void onFinished(int retCode, JSONObject data) {
                if (retCode == 0) {
                    LogUtil.d("登录成功");

                    // optString returns "" for a missing key, so absent fields are appended to the
                    // URL as empty values.
                    final String session_id = data.optString("session_id");
                    final String uid = data.optString("uid");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Posted to the UI thread because startGameUrl shows a dialog and
                            // drives the WebView.
                            startGameUrl(session_id, uid);
                        }
                    });
                } else {
                    // A failed login only logs; the splash stays up and nothing retries.
                    LogUtil.d("登录失败");
                }
            }
        }, new ActionListenerAdapter() {
            @Override
            public void onAccountLogout() {
                // SDK-side account logout restarts the session the same way as a page logout.
                reLogin();
            }
        });
    }

    /**
     * 请求GameUrl
     */
    private void requestGameUrl() {
        // Identifies the game and channel to the URL service; the same values are repeated in the
        // game URL query.
        Map<String, Object> map = new HashMap<>();
        map.put("game_id", ChannelInterface.getGameId());
        map.put("channel_id", ChannelInterface.getChannelID());
        map.put("game_channel_id", ChannelInterface.getGameChannelId());
        RequestManager.requestNormal("https://gameservice.example/v1/getGameUrl", map, new HttpCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {

                if (response != null) {
                    int ret = response.optInt("ret");
                    String msg = response.optString("msg");
                    // This service reports success with ret == 1, unlike the SDK callbacks that
                    // use 0.
                    if (ret == 1) {
                        JSONObject content = response.optJSONObject("content");
                        if (content != null) {
                            // A missing game_url becomes "", and login still proceeds with it.
                            mGameUrl = content.optString("game_url");
                            // Login starts only after the URL is stored, so startGameUrl always
                            // sees the fetched value.
                            login();
                        } else {
                            handlerGameUrlFail("数据异常");
                        }
                    } else {
                        handlerGameUrlFail(msg);
                    }
                } else {
                    handlerGameUrlFail("数据异常");
                }
            }

            @Override
            public void onFail(int code, String msg) {
                handlerGameUrlFail(msg);
            }
        });
    }

    /**
     * 获取GameUrl失败回调
     *
     * @param msg
     * @param showToast
     */
    private void handlerGameUrlFail(String msg, boolean showToast) {
        if (showToast) {
            Toast.makeText(this, "获取游戏地址失败 " + msg, Toast.LENGTH_SHORT).show();
        }
        mGameUrl = "";
        // The URL is cleared before the dialog so no later start uses a stale address.
        errorDialog();
    }

    /**
     * 获取GameUrl失败回调
     *
     * @param msg
     */
    private void handlerGameUrlFail(String msg) {
        handlerGameUrlFail(msg, true);
    }

    /**
     * 弹出错误对话框
     */
    private void errorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        // The same message is shown for init failure and URL failure.
        builder.setMessage("初始化失败");

        // Not cancelable, so back cannot dismiss it; the button is the way out.
        builder.setCancelable(false);
        builder.setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                exitApp();
            }
        });
        builder.create().show();
    }

    /**
     * 开始打开GameUrl
     *
     * @param session_id
     * @param uid
     */
    private void startGameUrl(String session_id, String uid) {
        // The progress dialog stays until onPageFinished calls hideProgress.
        UiUtils.showProgressDialog(this);
        mH5GameWebview.setVisibility(View.VISIBLE);
        mH5GameWebview.loadUrl(transferGameUrl(mGameUrl, session_id, uid));
    }

    /**
     * 处理GameUrl
     *
     * @param url
     */
    private String transferGameUrl(String url, String session_id, String uid) {
        String join = "&";
        if (!url.contains("?")) {
            join = "?";
        }
        String game_url = url + join + "game_id=" + ChannelInterface.getGameId() + "&channel_id=" + ChannelInterface.getChannelID() + "&game_name=" + ChannelInterface.getGameName() + "&game_ver=" + ChannelInterface.getGameVersion() + "&game_channel_id=" + ChannelInterface.getGameChannelId() + "&session_id=" + session_id + "&uid=" + uid;
        LogUtil.d("game_url:" + url);
        return game_url;
    }

    private void initListener() {
    }

    @Override
    protected void onRestart() {
        LogUtil.d("onRestart");
        super.onRestart();
        ChannelInterface.onRestart(this);
    }

    @Override
    protected void onStart() {
        LogUtil.d("onStart");
        super.onStart();
        ChannelInterface.onStart(this);
    }

    @Override
    protected void onResume() {
        // Applied on every resume so the full-screen flags return after dialogs or app switches.
        hideBottomUIMenu();
        LogUtil.d("onResume");
        super.onResume();
        ChannelInterface.onResume(this);
        // post queues the call on the WebView's message queue, after the current lifecycle work.
        if (isInit == INIT_SUCCESS) {
            mH5GameWebview.post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d("javascript:mir_on_resume()");
                    mH5GameWebview.loadUrl("javascript:mir_on_resume()");
                }
            });
        }
        // Resumes the WebView's own timers and processing regardless of init state.
        mH5GameWebview.onResume();
    }

    @Override
    protected void onPause() {
        LogUtil.d("onPause");
        super.onPause();
        ChannelInterface.onPause(this);
        if (isInit == INIT_SUCCESS) {
            mH5GameWebview.post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d("javascript:mir_on_pause()");
                    mH5GameWebview.loadUrl("javascript:mir_on_pause()");
                }
            });
        }
        // Pauses the WebView after the pause hook is queued; the hook runs when the queue reaches
        // it.
        mH5GameWebview.onPause();
    }

    @Override
    protected void onStop() {
        LogUtil.d("onStop");
        super.onStop();
        ChannelInterface.onStop(this);
    }

    @Override
    protected void onDestroy() {
        LogUtil.d("onDestroy");
        super.onDestroy();
        ChannelInterface.onDestroy(this);
        // The WebView is destroyed before System.exit ends the whole process.
        mH5GameWebview.destroy();
        System.exit(0);
    }

    protected void hideBottomUIMenu() {
        //隐藏虚拟按键，并且全屏
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogUtil.d("onNewIntent");
        super.onNewIntent(intent);
        ChannelInterface.onNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d("onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        ChannelInterface.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        ChannelInterface.exit(this, new IDispatcherCb() {
            @Override
            public void onFinished(int retCode, JSONObject data) {

                // 25 means the channel showed its own exit UI; 26 means it did not, so this
                // activity asks. Other codes are ignored.
                switch (retCode) {
                    case 25:
                        LogUtil.d("channel has exit ui");
                        // content defaults to 33 when missing, which is treated as no decision;
                        // any other value exits.
                        int result = data.optInt("content", 33);
                        if (result == 33) {
                            //this is default value && means callback is wrong
                        } else {
                            exitApp();
                        }
                        break;
                    case 26:
                        LogUtil.d("channel has not exit ui");
                        showExitDialog();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * 退出应用
     */
    private void exitApp() {
        finish();
        // finish alone would leave the process alive; System.exit ends it at once.
        System.exit(0);
    }

    /**
     * 退出游戏对话框
     */
    private void showExitDialog() {

        // Positive button keeps playing; negative exits through exitApp.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog exitDialog = builder
                .setPositiveButton("继续游戏", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("退出游戏", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        exitApp();
                    }
                })
                .setMessage("确定要退出游戏吗?").create();
        exitDialog.show();
    }
}
