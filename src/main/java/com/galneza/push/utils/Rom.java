/*
 * Tells the phone maker by comparing Build.MANUFACTURER, ignoring case, with one fixed name per
 * check. So "VIVO" and "vivo" both pass isVivo, and an unlisted maker fails all five checks.
 */
package com.galneza.push.utils;

import android.os.Build;

/**
 * 判断手机厂商
 */
public class Rom {
    public static boolean isMiui() {
        return check("Xiaomi");
    }

    public static boolean isVivo() {
        return check("vivo");
    }

    public static boolean isEmui() {
        return check("HUAWEI");
    }

    public static boolean isOppo() {
        return check("OPPO");
    }

    public static boolean isFlyme() {
        return check("Meizu");
    }

    private static boolean check(String manufacturer) {
        return manufacturer.equalsIgnoreCase(Build.MANUFACTURER);
    }
}
