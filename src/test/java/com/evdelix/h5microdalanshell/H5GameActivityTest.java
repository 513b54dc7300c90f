/*
 * Robolectric tests that drive H5GameActivity from start to finish. A local HTTP server answers
 * the game-URL request with a reply each test chooses, and Launcher fills in the SDK's sign-in
 * dialog. The assertions read the splash image, the WebView's last loaded URL, dialogs, toasts and
 * the SDK log. The server and a SecurityManager are installed once for the whole class. The
 * SecurityManager turns a process exit into a SecurityException, so any path that ends the app
 * shows up as that exception. Each test calls start with the body to serve, because the request
 * goes out while the activity opens.
 */
package com.evdelix.h5microdalanshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.evdelix.h5microdalanshell.Launcher.dialog;
import static com.evdelix.h5microdalanshell.Launcher.finishPage;
import static com.evdelix.h5microdalanshell.Launcher.idle;
import static com.evdelix.h5microdalanshell.Launcher.signIn;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.evdelix.h5microdalanshell.webview.H5GameWebview;
import com.evdelix.union.dl_base.channelapi.ChannelInterface;
import com.evdelix.union.dl_common.utils.LogUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.Permission;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class H5GameActivityTest {
    /**
     * A successful reply. Its game_url is the base that the loaded game URL is expected to start
     * with.
     */
    private static final String OK = "{\"ret\":1,\"content\":{\"game_url\":\"http://game.test/i.html\"}}";
    private static final String QUERY = "game_id=1001&channel_id=1&game_name=h5game&game_ver=1.0&game_channel_id=10011&session_id=";
    private static HttpServer server;
    /**
     * The test thread writes reply and the server thread reads it. The server thread writes query
     * and the test reads it. Both are volatile so each thread sees the other's writes.
     */
    private static volatile String reply, query;
    private ActivityController<H5GameActivity> controller;
    private H5GameActivity activity;

    @BeforeClass
    public static void startGameService() throws IOException {
        // Port 0 lets the OS pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                query = exchange.getRequestURI().getQuery();
                // A length of 0 selects chunked encoding. A null reply becomes status 500 with an
                // empty body.
                exchange.sendResponseHeaders(reply == null ? 500 : 200, 0);
                exchange.getResponseBody().write(reply == null ? new byte[0] : reply.getBytes("UTF-8"));
                exchange.close();
            }
        });
        server.start();
        // The chosen port goes into the gameservice property, so the activity's request reaches
        // this server.
        System.setProperty("gameservice", "http://127.0.0.1:" + server.getAddress().getPort());
        // exitApp and onDestroy end the process: the tests see that as a SecurityException.
        System.setSecurityManager(new SecurityManager() {
            // Left empty so that every check other than exit passes.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                throw new SecurityException("exit");
            }
        });
    }

    @AfterClass
    public static void stopGameService() {
        // Removes the manager so that later classes in the same JVM can exit normally.
        System.setSecurityManager(null);
        server.stop(0);
    }

    @Test
    public void startShowsSplashAndInitsSdk() {
        start(OK);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertNotNull(splash().getDrawable());
        assertEquals(View.VISIBLE, splash().getVisibility());
        // (?s) lets .* match across the line breaks of the joined log list. The expected order is
        // onCreate, then init with code 0, then the device line.
        assertTrue(sdkLog().matches("(?s).*SDK onCreate.*init, 0.*DeviceUtil.getDevice\\(this\\) = .*"));
    }

    @Test
    public void initFailureOffersOnlyExitAndTellsPageNothing() {
        // Removing game_id from the live manifest meta-data before start makes SDK init fail.
        meta().remove("game_id");
        start(null);
        assertEquals("初始化失败", shadowOf(dialog()).getMessage());
        assertFalse(shadowOf(dialog()).isCancelable());
        // Hiding the negative button leaves exit as the only choice.
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // No toast shows, because the failure comes before any game-URL request.
        assertNull(ShadowToast.getTextOfLatestToast());
        controller.pause().resume();
        idle();
        // After a failed init, pause and resume must not load anything into the WebView.
        assertNull(url());
        assertTrue(click(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void gameUrlRequestFailuresToastAndOfferExit() {
        // A null reply is answered with status 500.
        String[][] cases = {{"{\"ret\":0,\"msg\":\"维护中\"}", "维护中"}, {"{\"ret\":1}", "数据异常"}, {"x", "数据异常"},
                {null, "Internal Server Error"}};
        // Each case reopens the activity. The checked toast is the latest one, which the current
        // case just showed. The cases cover: ret 0 shows the server's msg; ret 1 with no content,
        // or a body that is not JSON, shows the generic error; status 500 shows the HTTP reason
        // phrase.
        for (String[] c : cases) {
            start(c[0]);
            assertEquals("获取游戏地址失败 " + c[1], ShadowToast.getTextOfLatestToast());
            assertEquals("初始化失败", shadowOf(dialog()).getMessage());
        }
        // Only the last request's query is kept. It is passed as the message so a failure prints
        // it.
        assertTrue(query, query.contains("game_id=1001") && query.contains("channel_id=1") && query.contains("game_channel_id=10011"));
    }

    @Test
    public void signInLoadsGameThenHidesSplash() {
        start(OK);
        signIn("alice");
        // The dialog shown last after sign-in is expected to be the loading dialog.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        assertEquals(View.VISIBLE, web().getVisibility());
        String url = url();
        assertTrue(url, url.matches("http://game\\.test/i\\.html\\?" + QUERY + "[^&]+&uid=alice"));
        // Nothing here runs a page engine, so the finished event is sent by hand. It should hide
        // the splash and dismiss the loading dialog.
        finishPage(web(), url);
        assertEquals(View.GONE, splash().getVisibility());
        assertFalse(loading.isShowing());
        // A game URL that has a query already is joined with &.
        start(OK.replace("i.html", "i.html?v=2"));
        signIn("alice");
        assertTrue(url().startsWith("http://game.test/i.html?v=2&" + QUERY));
    }

    @Test
    public void failedSignInKeepsSplash() {
        start(OK);
        // An empty account makes the sign-in fail, so the game page must not appear.
        signIn("");
        assertEquals(View.VISIBLE, splash().getVisibility());
        assertEquals(View.GONE, web().getVisibility());
    }

    @Test
    public void pageLogoutSignsInAgain() {
        play();
        ((H5GameWebview) shadowOf(web()).getJavascriptInterface(H5GameWebview.JS_INTERFACE_NAME)).innerlogout();
        assertSignsInAgain();
    }

    @Test
    public void sdkLogoutSignsInAgain() {
        play();
        // Simulates a logout from the SDK side through the listener that was passed to login.
        ChannelInterface.logout();
        assertSignsInAgain();
    }

    @Test
    public void pauseAndResumeTellPage() {
        start(OK);
        View decor = activity.getWindow().getDecorView();
        controller.pause();
        idle();
        assertEquals("javascript:mir_on_pause()", url());
        // Clears the system UI flags so that resume has to set hide-navigation again.
        decor.setSystemUiVisibility(0);
        controller.resume();
        idle();
        assertEquals("javascript:mir_on_resume()", url());
        assertTrue(shadowOf(web()).wasOnPauseCalled() && shadowOf(web()).wasOnResumeCalled());
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        assertTrue(sdkLog().matches("(?s).*SDK onPause.*SDK onResume.*"));
    }

    @Test
    public void backAsksBeforeExit() {
        start(OK);
        activity.onBackPressed();
        assertEquals("确定要退出游戏吗?", shadowOf(dialog()).getMessage());
        // On this dialog the positive button returns false: the dialog closes and the activity
        // keeps running. The negative button is the one that ends the process.
        assertFalse(click(DialogInterface.BUTTON_POSITIVE));
        assertFalse(dialog().isShowing() || activity.isFinishing());
        activity.onBackPressed();
        assertTrue(click(DialogInterface.BUTTON_NEGATIVE));
    }

    @Test
    public void backWithChannelExitUiEnds() {
        // With channel_exit_ui set to true, the back press shows a dialog whose positive button
        // ends the process.
        meta().putString("channel_exit_ui", "true");
        start(OK);
        activity.onBackPressed();
        assertTrue(click(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void lifecycleReachesSdk() {
        start(OK);
        controller.pause().stop().restart().newIntent(new Intent());
        activity.onActivityResult(1, 0, null);
        WebView web = web();
        try {
            // Destroy is expected to end the process. The catch block checks that the WebView was
            // destroyed and that the SDK saw every lifecycle call, in order, before the exit.
            controller.destroy();
        } catch (SecurityException exit) {
            assertTrue(shadowOf(web).wasDestroyCalled());
            assertTrue(sdkLog().matches("(?s).*SDK onStop.*SDK onRestart.*SDK onStart.*SDK onNewIntent.*SDK onActivityResult.*SDK onDestroy.*"));
            return;
        }
        throw new AssertionError("destroy must end the process");
    }

    private void start(String body) {
        // Set before open, because the request is made while the activity starts.
        reply = body;
        controller = Launcher.open();
        activity = controller.get();
    }

    private void play() {
        start(OK);
        signIn("alice");
        finishPage(web(), url());
    }

    private void assertSignsInAgain() {
        // A logout is expected to blank the page.
        assertEquals("about:blank", url());
        // The about:blank load finishes while the WebView is gone: the splash stays.
        finishPage(web(), "about:blank");
        assertEquals(View.GONE, web().getVisibility());
        assertEquals(View.VISIBLE, splash().getVisibility());
        signIn("bob");
        assertTrue(url().endsWith("&uid=bob"));
        assertEquals(View.VISIBLE, web().getVisibility());
    }

    /**
     * Clicks a button of the latest dialog; true when the app asked to end the process.
     */
    private boolean click(int button) {
        // The exit call runs inside the queued main-looper work, so it surfaces from idle rather
        // than from performClick.
        dialog().getButton(button).performClick();
        try {
            idle();
            return false;
        } catch (SecurityException exit) {
            return true;
        }
    }

    private WebView web() {
        // Finds the view by resource name through Launcher.view.
        return Launcher.view(activity, "mir_img_webview");
    }

    private String url() {
        return shadowOf(web()).getLastLoadedUrl();
    }

    private ImageView splash() {
        return Launcher.view(activity, "mir_img_bg");
    }

    private Bundle meta() {
        // The application's mutable package info, so a test can change manifest meta-data before
        // the activity reads it.
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.evdelix.h5microdalanshell").applicationInfo.metaData;
    }

    private String sdkLog() {
        // Joins the log entries into one string for the regex checks.
        return ShadowLog.getLogsForTag(LogUtil.TAG).toString();
    }
}
