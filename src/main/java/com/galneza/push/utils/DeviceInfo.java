/*
 * Gives a per-install device id: a random UUID made on the first call and kept in private
 * SharedPreferences. Later calls and later launches return the same 36-character string until the
 * app's data is cleared.
 */
package com.galneza.push.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 设备信息
 */
public class DeviceInfo {
    private static final String PREFS = "push_device";
    private static final String KEY_UUID = "uuid";
    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    /**
     * 首次生成并保存，之后每次都相同
     */
    public String getUuid() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uuid = prefs.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }
}
