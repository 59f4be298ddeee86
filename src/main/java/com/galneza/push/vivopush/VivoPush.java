/*
 * Implements PushInterface for vivo phones through MakerPushService under the maker name "vivo",
 * as one eager instance. init registers with the fixed app id and key, then stores and logs the
 * id. isRegister is true once that id is non-null. PushClientTest shows PushClient choosing this
 * platform for the maker "VIVO" unless the service reports vivo unsupported.
 */
package com.galneza.push.vivopush;

import android.app.Application;
import android.content.Context;

import com.galneza.push.PushClient;
import com.galneza.push.PushInterface;

import makerpush.MakerPushService;

public class VivoPush implements PushInterface {
    public static final String APP_ID = "VIVO_APP_ID_PLACEHOLDER";
    public static final String APP_KEY = "VIVO_APP_KEY_PLACEHOLDER";
    private static final String MAKER = "vivo";
    private static final VivoPush instance = new VivoPush();
    private String regId;

    public static VivoPush getInstance() {
        return instance;
    }

    @Override
    public boolean isSupport(Context context) {
        return MakerPushService.isSupported(MAKER);
    }

    @Override
    public int getPlatform() {
        return PushClient.PL_VIVO;
    }

    @Override
    public void init(Application application) {
        // Running init again replaces the id with whatever the service now returns.
        regId = MakerPushService.register(MAKER, APP_ID, APP_KEY);
        PushClient.showMessage("vivo regId:" + regId, null);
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
