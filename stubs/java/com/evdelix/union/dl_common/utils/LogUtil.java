// Stand-in for the channel SDK's logger; the real SDK can't be had here.
package com.evdelix.union.dl_common.utils;

import android.util.Log;

public class LogUtil {
    public static final String TAG = "dl_sdk";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
