package com.evdelix.h5microdalanshell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Opens H5GameActivity as the phone's launcher does, plays the phone's part and prints the screen:
 * mvn -q test -Dtest=Launcher -Dgameservice=http://127.0.0.1:PORT [-Duid=NAME]
 * The tests take the same steps.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        WebView web = view(open().get(), "mir_img_webview");
        if (dialog() != null && shadowOf(dialog()).getView() instanceof EditText && System.getProperty("uid") != null) {
            signIn(System.getProperty("uid"));
        }
        String url = shadowOf(web).getLastLoadedUrl();
        if (url != null && !url.startsWith("javascript:")) {
            finishPage(web, url);
        }
        System.out.println("screen: " + (web.getVisibility() == View.VISIBLE ? "WebView" : "splash"));
        System.out.println("url: " + url);
        System.out.println("dialog: " + (dialog() != null && dialog().isShowing() ? shadowOf(dialog()).getMessage() : null));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the app and lets the main looper run until a dialog shows: the game service has answered.
     */
    static ActivityController<H5GameActivity> open() {
        ShadowDialog.reset();
        ActivityController<H5GameActivity> controller = Robolectric.buildActivity(H5GameActivity.class).setup();
        for (long end = System.currentTimeMillis() + 5000; dialog() == null && System.currentTimeMillis() < end; ) {
            idle();
        }
        return controller;
    }

    /**
     * Types the account into the SDK's sign-in dialog and presses sign in.
     */
    static void signIn(String uid) {
        ((EditText) shadowOf(dialog()).getView()).setText(uid);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static <T extends View> T view(Activity activity, String id) {
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    /**
     * Tells the WebView's client that the page finished, as the WebView's engine would.
     */
    static void finishPage(WebView web, String url) {
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
