/*
 * Keeps at most one non-cancelable loading dialog in a static field. Showing a new dialog first
 * dismisses any earlier one. Hiding dismisses the dialog and drops the reference.
 */
package com.evdelix.h5microdalanshell.utils;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Description: 界面工具类
 */
public class UiUtils {
    private static ProgressDialog sProgressDialog;

    /**
     * 显示加载对话框
     */
    public static void showProgressDialog(Activity activity) {
        // Without this step, a second show would leave the first dialog on screen with nothing
        // left that could dismiss it.
        hideProgressDialog();
        sProgressDialog = new ProgressDialog(activity);
        sProgressDialog.setMessage("加载中...");
        sProgressDialog.setCancelable(false);
        sProgressDialog.show();
    }

    /**
     * 隐藏加载对话框
     */
    public static void hideProgressDialog() {
        if (sProgressDialog != null && sProgressDialog.isShowing()) {
            sProgressDialog.dismiss();
        }
        // The field is cleared even when the dialog is no longer showing, so the field does not
        // keep holding the activity that the dialog was built with.
        sProgressDialog = null;
    }
}
