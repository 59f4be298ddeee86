/*
 * Implements PushInterface for Xiaomi through MakerPushService under the maker name "xiaomi", as a
 * single eager instance. PushClientTest shows PushClient also picks this platform when the maker
 * is unknown, or when the maker's own service reports no support. init stores and logs the
 * registration id, and the id stays null until then.
 */
package com.galneza.push.mipush;

import android.app.Application;
import android.content.Context;

import com.galneza.push.PushClient;
import com.galneza.push.PushInterface;

import makerpush.MakerPushService;

public class MiPush implements PushInterface {
    public static final String APP_ID = "MI_APP_ID_PLACEHOLDER";
    public static final String APP_KEY = "MI_APP_KEY_PLACEHOLDER";
    private static final String MAKER = "xiaomi";
    private static final MiPush instance = new MiPush();
    private String regId;

    public static MiPush getInstance() {
        return instance;
    }

    @Override
    public boolean isSupport(Context context) {
        return MakerPushService.isSupported(MAKER);
    }

    @Override
    public int getPlatform() {
        return PushClient.PL_MI;
    }

    @Override
    public void init(Application application) {
        // The service's answer is kept as is. isRegister treats any non-null id as registered.
        regId = MakerPushService.register(MAKER, APP_ID, APP_KEY);
        PushClient.showMessage("xiaomi regId:" + regId, null);
    }

    @Override
    public boolean isRegister() {
        return regId != null;
    }

    @Override
    public void subscribedTopic(String topic) {
        MakerPushService.subscribe(MAKER, topic);
    }

    @Override
    public String getRegId() {
        return regId;
    }

    @Override
    public String getAppId() {
        return APP_ID;
    }
}
