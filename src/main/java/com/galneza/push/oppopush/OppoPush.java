/*
 * Implements PushInterface for OPPO phones through MakerPushService under the maker name "oppo",
 * as one eager instance. Registration works as on the other makers: init stores and logs the
 * returned id. Topic subscription is the exception: it never reaches the service. PushClientTest
 * shows that the first setDevice report instead carries subscribe=1 and a repeat report omits it.
 */
package com.galneza.push.oppopush;

import android.app.Application;
import android.content.Context;

import com.galneza.push.PushClient;
import com.galneza.push.PushInterface;

import makerpush.MakerPushService;

public class OppoPush implements PushInterface {
    public static final String APP_ID = "OPPO_APP_ID_PLACEHOLDER";
    public static final String APP_KEY = "OPPO_APP_KEY_PLACEHOLDER";
    private static final String MAKER = "oppo";
    private static final OppoPush instance = new OppoPush();
    private String regId;

    public static OppoPush getInstance() {
        return instance;
    }

    @Override
    public boolean isSupport(Context context) {
        return MakerPushService.isSupported(MAKER);
    }

    @Override
    public int getPlatform() {
        return PushClient.PL_OPPO;
    }

    @Override
    public void init(Application application) {
        regId = MakerPushService.register(MAKER, APP_ID, APP_KEY);
        PushClient.showMessage("oppo regId:" + regId, null);
    }

    @Override
    public boolean isRegister() {
        return regId != null;
    }

    /**
     * Only logs the request. The topic list in MakerPushService stays empty for "oppo".
     */
    @Override
    public void subscribedTopic(String topic) {
        //OPPO不支持订阅Topic，由后台订阅（setDevice 的 subscribe=1）
        PushClient.showMessage("oppo subscribedTopic " + topic + " is done by the backend", null);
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
