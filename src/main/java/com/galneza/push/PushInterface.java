/*
 * The contract each maker's push platform fulfils: support check, platform code, registration,
 * topic subscription and ids.
 */
package com.galneza.push;

import android.app.Application;
import android.content.Context;

/**
 * 各厂商推送平台
 */
public interface PushInterface {
    boolean isSupport(Context context);

    int getPlatform();

    void init(Application application);

    boolean isRegister();

    void subscribedTopic(String topic);

    String getRegId();

    String getAppId();
}
