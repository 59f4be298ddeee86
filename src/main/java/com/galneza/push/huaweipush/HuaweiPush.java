/*
 * Implements PushInterface for Huawei phones through MakerPushService under the maker name
 * "huawei", using one eagerly built instance. init registers with the fixed app id and key, keeps
 * the returned id and logs it. isRegister and getRegId report that id, which stays null until init
 * has run. Topics go straight to the service.
 */
package com.galneza.push.huaweipush;

import android.app.Application;
import android.content.Context;

import com.galneza.push.PushClient;
import com.galneza.push.PushInterface;

import makerpush.MakerPushService;

public class HuaweiPush implements PushInterface {
    public static final String APP_ID = "HUAWEI_APP_ID_PLACEHOLDER";
    public static final String APP_KEY = "HUAWEI_APP_KEY_PLACEHOLDER";
    private static final String MAKER = "huawei";
    private static final HuaweiPush instance = new HuaweiPush();
    private String regId;

    public static HuaweiPush getInstance() {
        return instance;
    }

    @Override
    public boolean isSupport(Context context) {
        return MakerPushService.isSupported(MAKER);
    }

    @Override
    public int getPlatform() {
        return PushClient.PL_HUAWEI;
    }

    @Override
    public void init(Application application) {
        // The id comes back synchronously. Calling init again replaces the stored id.
        regId = MakerPushService.register(MAKER, APP_ID, APP_KEY);
        PushClient.showMessage("huawei regId:" + regId, null);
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
