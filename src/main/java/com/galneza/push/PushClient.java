/*
 * Registers the device with a push service and reports it, signed, to a server. init must run
 * first: it picks one PushInterface implementation from ROM checks and sets the shared
 * pushInterface and handler. subscribedTopics, setUid and setRoleInfo store app, user and role
 * details in static fields and then call setDevice. setDevice posts those fields together with the
 * push token to SET_DEVICE_URL, and setLog posts a click record to SET_LOG_URL with the same
 * signing scheme. The requests run asynchronously through OkHttp and only log their outcome.
 */
package com.galneza.push;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.galneza.push.huaweipush.HuaweiPush;
import com.galneza.push.mipush.MiPush;
import com.galneza.push.mzpush.MeiZhuPush;
import com.galneza.push.oppopush.OppoPush;
import com.galneza.push.utils.DeviceInfo;
import com.galneza.push.utils.Rom;
import com.galneza.push.utils.SecurityUtils;
import com.galneza.push.vivopush.VivoPush;
import com.galneza.user.User;
import com.galneza.user.UserManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PushClient {
    public static final String TAG = "push";
    public static final String SET_DEVICE_URL = "http://push.example/thirdPush/setDevice";
    public static final String SET_LOG_URL = "http://push.example/thirdPush/setLog";
    /**
     * Secret that setDevice and setLog append after the sorted parameter values before hashing; it
     * is never itself a form field.
     */
    public static final String KEY = "PUSH_API_KEY_PLACEHOLDER";
    /**
     * Prefixes for topic names and for the appid and ver form fields. For example, appId 7 becomes
     * appid_7 and agent abc becomes ver_abc.
     */
    public static final String KEY_VER = "ver_";
    public static final String KEY_APPID = "appid_";

    /**
     * Only PL_OPPO is compared with getPlatform(), in setDevice. LOG_TYPE_CLICK is the type that
     * PushActionActivity passes to setLog.
     */
    public static final int PL_MI = 1;
    public static final int PL_HUAWEI = 2;
    public static final int PL_OPPO = 3;
    public static final int PL_VIVO = 4;
    public static final int PL_MZ = 6;
    public static final int LOG_TYPE_CLICK = 2;

    /**
     * Role details stored by setRoleInfo and added to every later setDevice request while they are
     * non-empty.
     */
    public static String serverName;
    public static String roleName;
    public static String roleId;
    public static String serverId;
    public static String gameName;
    public static String roleLevel;

    /**
     * Main-looper handler created by init. Calling subscribedTopics before init ends in its catch
     * block, because pushInterface is still unset.
     */
    public static Handler handler;

    public static PushInterface pushInterface;

    /**
     * Process-wide flag that limits subscribe=1 to one setDevice request for the PL_OPPO platform.
     */
    public static boolean isSub = false;

    /**
     * Last values given to subscribedTopics and setUid; setRoleInfo reuses them when it sends
     * device info again.
     */
    public static int appId;
    public static String agent;
    public static String uid;

    /**
     * 注册推送
     */
    public static void init(final Application application) {
        // Catching Error as well as Exception keeps a NoClassDefFoundError from an absent push SDK
        // from reaching the caller.
        try {
            handler = new Handler(application.getMainLooper());
            //判断接入平台
            if (Rom.isMiui()) {
                pushInterface = MiPush.getInstance();
            } else if (Rom.isVivo()) {
                pushInterface = VivoPush.getInstance();
            } else if (Rom.isEmui()) {
                pushInterface = HuaweiPush.getInstance();
            } else if (Rom.isOppo()) {
                pushInterface = OppoPush.getInstance();
            } else if (Rom.isFlyme()) {
                pushInterface = MeiZhuPush.getInstance();
            } else {
                pushInterface = MiPush.getInstance();
            }

            // When the chosen service reports it is unsupported, the default from the final else
            // branch is used instead.
            if (!pushInterface.isSupport(application)) {
                pushInterface = MiPush.getInstance();
            }
            showMessage("当前使用的推送平台是：" + pushInterface.getPlatform(), null);
            //初始化推送
            pushInterface.init(application);
        } catch (Exception e) {
            showMessage("init fail", e);
        } catch (Error e) {
            showMessage("init fail", e);
        }
    }


    /**
     * 上传log,以找回设备自己用
     */
    @Deprecated
    public static void setDevice(final Context context) {
        // Forwards the logged-in user's uid through setUid only when isUserExit accepts that user.
        // If the user library is missing from the classpath, the NoClassDefFoundError is caught
        // and a warning is logged.
        try {
            User user = UserManager.getInstance().getUser();
            if (UserManager.getInstance().isUserExit(user)) {
                setUid(context, user.getUid());
            }
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            showMessage("警告！非49sdk请使用setDevice接口！！！！！！！", null);
        }
    }

    /**
     * 设置 uid
     */
    public static void setUid(final Context context, final String uid) {
        // The uid is stored so that later setRoleInfo and subscribedTopics calls send it too.
        PushClient.uid = uid;
        setDevice(context, appId, uid, agent);
    }

    /**
     * 设置角色信息
     */
    public static void setRoleInfo(Context context, String gameName, String roleId, String roleName, String serverId, String serverName, String roleLevel) {
        // The fields are stored before sending, so they still go out with the next successful
        // request if setDevice returns early for lack of a regId.
        PushClient.gameName = gameName;
        PushClient.roleId = roleId;
        PushClient.roleName = roleName;
        PushClient.serverId = serverId;
        PushClient.serverName = serverName;
        PushClient.roleLevel = roleLevel;
        setDevice(context, appId, uid, agent);
    }

    /**
     * 订阅基础Topic
     */
    @Deprecated
    public static void subscribedTopics(final Context context, final int appId) {
        // The agent is read from the assets file through getAgent.
        subscribedTopics(context, appId, getAgent(context));
    }

    /**
     * 订阅基础Topic
     */
    public static void subscribedTopics(final Context context, final int appId, final String agent) {
        // appId and agent are stored even when the service is not registered yet, so setUid and
        // setRoleInfo can send them later.
        PushClient.appId = appId;
        PushClient.agent = agent;
        try {
            // Nothing is subscribed or sent until the service reports a registration, and an appId
            // of 0 skips the appid topic. For example, appId 7 with agent abc subscribes appid_7
            // at once and ver_abc 2500 ms later on the main looper.
            if (pushInterface.isRegister()) {
                if (appId != 0) {
                    pushInterface.subscribedTopic(KEY_APPID + appId);
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //延迟2.5秒后订阅
                        try {
                            if (!TextUtils.isEmpty(agent)) {
                                pushInterface.subscribedTopic(KEY_VER + agent);
                            }
                        } catch (Exception e) {
                            showMessage("subscribedTopics fail", e);
                        }
                    }
                }, 2500);
                setDevice(context, appId, uid, agent);
            }
        } catch (Exception e) {
            showMessage("subscribedTopics fail", e);
        } catch (Error e) {
            showMessage("subscribedTopics fail", e);
        }
    }

    /**
     * 上传log,以找回设备自己用
     */
    public static void setDevice(final Context context, final int appid, final String uid, final String agent) {
        try {
            if (context == null) {
                showMessage("setDevice fail because context is null", null);
                return;
            }
            // Without a registration token nothing is reported, and no state changes.
            if (TextUtils.isEmpty(pushInterface.getRegId())) {
                showMessage("setDevice fail because regId is null", null);
                return;
            }
            // Empty values are left out rather than sent blank, so the set of signed fields
            // differs from call to call.
            HashMap<String, String> params = new HashMap<>();
            params.put("token", pushInterface.getRegId());
            params.put("type", pushInterface.getPlatform() + "");
            DeviceInfo deviceInfo = new DeviceInfo(context);
            String udid = deviceInfo.getUuid();
            if (!TextUtils.isEmpty(udid)) {
                params.put("udid", udid);
            }
            String pkg = context.getPackageName();
            if (!TextUtils.isEmpty(pkg)) {
                params.put("bundle_id", pkg);
            }
            if (appid != 0) {
                params.put("appid", KEY_APPID + appid);
            }
            if (!TextUtils.isEmpty(agent)) {
                params.put("ver", KEY_VER + agent);
            }

            if (!TextUtils.isEmpty(uid)) {
                params.put("uid", uid);
            }
            if (!TextUtils.isEmpty(pushInterface.getAppId())) {
                params.put("third_appid", pushInterface.getAppId());
            }
            // isSub is set before the request is sent, so only the first PL_OPPO request in the
            // process carries subscribe=1, whatever that request's outcome.
            if (pushInterface.getPlatform() == PL_OPPO && !isSub) {
                params.put("subscribe", "1");
                isSub = true;
            }
            if (!TextUtils.isEmpty(gameName)) {
                params.put("game_name", gameName);
            }
            if (!TextUtils.isEmpty(roleId)) {
                params.put("role_id", roleId);
            }
            if (!TextUtils.isEmpty(roleName)) {
                params.put("role_name", roleName);
            }
            if (!TextUtils.isEmpty(serverId)) {
                params.put("server_id", serverId);
            }
            if (!TextUtils.isEmpty(serverName)) {
                params.put("server_name", serverName);
            }
            if (!TextUtils.isEmpty(roleLevel)) {
                params.put("level", roleLevel);
            }


            // The signature is built from the values only: they are joined in ascending key order,
            // KEY is appended, and the result is hashed with MD5. For keys appid, token and type,
            // the string is the appid value, then the token value, then the type value, then KEY.
            List<Map.Entry<String, String>> items = new ArrayList<>(params.entrySet());
            // 对ArrayList中的元素进行排序
            Collections.sort(items, new Comparator<Map.Entry<String, String>>() {
                public int compare(Map.Entry<String, String> o1,
                                   Map.Entry<String, String> o2) {
                    return o1.getKey().compareTo(o2.getKey());
                }
            });
            StringBuffer sb = new StringBuffer();
            showMessage("setDevice info =====>", null);
            for (Map.Entry<String, String> item : items) {
                if (!TextUtils.isEmpty(item.getKey())) {
                    sb.append(item.getValue());
                    showMessage(item.getKey() + ":" + item.getValue(), null);
                }
            }
            // sign is added to params only after hashing, so it is not part of its own input. The
            // form fields are then added in HashMap order, which need not match the signing order.
            sb.append(KEY);
            String sign = SecurityUtils.getMD5Str(sb.toString());
            params.put("sign", sign);
            showMessage("sign:" + sign, null);
            FormBody.Builder fbuilder = new FormBody.Builder();
            for (String key : params.keySet()) {
                fbuilder.add(key, params.get(key));
            }
            RequestBody formBody = fbuilder.build();
            Request request = new Request.Builder()
                    .url(SET_DEVICE_URL)
                    .post(formBody)
                    .build();
            // A new client is built for each call; enqueue returns at once, and the callbacks only
            // log and close the response.
            OkHttpClient client = new OkHttpClient();
            Call call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    showMessage("onFailure is " + e.getMessage(), null);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    showMessage("onResponse is " + response.message(), null);
                    showMessage("Call is " + call, null);
                    response.close();
                }
            });
        } catch (Exception e) {
            showMessage("set Devices fail", e);
        } catch (Error e) {
            showMessage("set Devices fail", e);
        }
    }

    /**
     * Uses the same signing scheme as setDevice, with only code and type. For code abc and type 2,
     * the keys sort as code then type, so the hashed string is abc2 followed by KEY. It does not
     * use pushInterface, so it works before init.
     */
    public static void setLog(Context context, String code, int type) {
        try {
            if (context == null) {
                showMessage("setLog fail because context is null", null);
                return;
            }
            HashMap<String, String> params = new HashMap<>();
            params.put("code", code);
            params.put("type", type + "");

            List<Map.Entry<String, String>> items = new ArrayList<>(params.entrySet());
            // 对ArrayList中的元素进行排序
            Collections.sort(items, new Comparator<Map.Entry<String, String>>() {
                public int compare(Map.Entry<String, String> o1,
                                   Map.Entry<String, String> o2) {
                    return o1.getKey().compareTo(o2.getKey());
                }
            });
            StringBuffer sb = new StringBuffer();
            showMessage("setLog info =====>", null);
            for (Map.Entry<String, String> item : items) {
                if (!TextUtils.isEmpty(item.getKey())) {
                    sb.append(item.getValue());
                    showMessage(item.getKey() + ":" + item.getValue(), null);
                }
            }
            sb.append(KEY);
            String sign = SecurityUtils.getMD5Str(sb.toString());
            params.put("sign", sign);
            showMessage("sign:" + sign, null);
            FormBody.Builder fbuilder = new FormBody.Builder();
            for (String key : params.keySet()) {
                fbuilder.add(key, params.get(key));
            }
            RequestBody formBody = fbuilder.build();
            Request request = new Request.Builder()
                    .url(SET_LOG_URL)
                    .post(formBody)
                    .build();
            OkHttpClient client = new OkHttpClient();
            Call call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    showMessage("onFailure is " + e.getMessage(), null);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    showMessage("onResponse is " + response.message(), null);
                    showMessage("Call is " + call, null);
                    response.close();
                }
            });
        } catch (Exception e) {
            showMessage("set setLog fail", e);
        } catch (Error e) {
            showMessage("set setLog fail", e);
        }
    }

    /**
     * Logs at error level under TAG, with the stack trace when e is given.
     */
    public static void showMessage(String msg, Throwable e) {
        if (e == null) {
            Log.e(TAG, msg);
        } else {
            Log.e(TAG, msg, e);
        }
    }

    /**
     * Returns the agent property from the properties asset. A missing file or a read error yields
     * the fixed default, while a file without that key yields null, which subscribedTopics and
     * setDevice then treat as absent.
     */
    public static String getAgent(Context context) {
        String agent = "";
        try (InputStream in = context.getAssets().open("sijiu.properties")) {
            Properties properties = new Properties();
            properties.load(in);
            agent = properties.getProperty("agent");
        } catch (IOException e) {
            agent = "49app";
            e.printStackTrace();
        }
        return agent;
    }
}
