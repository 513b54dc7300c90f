/*
 * Builds a one-line description of the device from the build constants and the current display
 * size, for example "MAKER MODEL, Android 13, 1080x2400".
 */
package com.evdelix.h5microdalanshell.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Description: 设备信息工具类
 */
public class DeviceUtil {
    /**
     * 厂商, 型号, Android版本和屏幕像素, 一行
     */
    public static String getDevice(Context context) {
        // The display metrics follow the current orientation, so width and height swap when the
        // screen is rotated.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + ", " + dm.widthPixels + "x" + dm.heightPixels;
    }
}
