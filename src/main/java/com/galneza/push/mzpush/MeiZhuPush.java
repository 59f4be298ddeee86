/*
 * Implements PushInterface for Meizu phones through MakerPushService under the maker name "meizu",
 * as one eager instance. init registers with the fixed app id and key, then stores and logs the
 * id. Before init, getRegId is null and isRegister is false. PushClientTest relies on this to
 * check that nothing is subscribed or sent.
 */
package com.galneza.push.mzpush;

import android.app.Application;
import android.content.Context;

import com.galneza.push.PushClient;
import com.galneza.push.PushInterface;

import makerpush.MakerPushService;

public class MeiZhuPush implements PushInterface {
    public static final String APP_ID = "MZ_APP_ID_PLACEHOLDER";
    public static final String APP_KEY = "MZ_APP_KEY_PLACEHOLDER";
    private static final String MAKER = "meizu";
    private static final MeiZhuPush instance = new MeiZhuPush();
    private String regId;

    public static MeiZhuPush getInstance() {
        return instance;
    }

    @Override
    public boolean isSupport(Context context) {
        return MakerPushService.isSupported(MAKER);
    }

    @Override
    public int getPlatform() {
        return PushClient.PL_MZ;
    }

    @Override
    public void init(Application application) {
        regId = MakerPushService.register(MAKER, APP_ID, APP_KEY);
        PushClient.showMessage("meizu regId:" + regId, null);
    }

    @Override
    public boolean isRegister() {
        return regId != null;
    }

    @Override
    public void subscribedTopic(String topic) {
        // Subscription goes through at once, whether or not init has run.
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
