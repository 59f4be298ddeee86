/*
 * Robolectric tests of PushClient: which maker platform init picks, how topics are subscribed over
 * time, and the signed setDevice reports. Before each test a fresh MockWebServer becomes the HTTP
 * proxy, and PushClient's static fields are put back. post() then takes the next request, checks
 * its MD5 sign against PushClient.KEY and returns the remaining form fields. MakerPushService
 * records registrations and topics per maker.
 */
package com.galneza.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;

import com.galneza.push.mipush.MiPush;
import com.galneza.push.mzpush.MeiZhuPush;
import com.galneza.push.oppopush.OppoPush;
import com.galneza.push.vivopush.VivoPush;
import com.galneza.user.User;
import com.galneza.user.UserManager;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import makerpush.MakerPushService;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PushClientTest {
    /**
     * Static so PushActionActivityTest, through its own PushClientTest instance, reaches the same
     * server.
     */
    static MockWebServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    /** The backend is a MockWebServer reached as the HTTP proxy; PushClient starts clean. */
    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        // With the proxy set, plain-HTTP requests reach this server whatever host their URL names.
        // That is why the request line carries the full URL.
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // PushClient keeps its state in statics, so each field a test can change is reset here.
        PushClient.pushInterface = null;
        PushClient.appId = 0;
        PushClient.agent = PushClient.uid = null;
        PushClient.setRoleInfo(app, null, null, null, null, null, null);
        PushClient.isSub = false;
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("http.proxyHost");
        server.shutdown();
    }

    /** The form of the next request, which must go to url, with its sign checked and taken out. */
    static Map<String, String> post(String url) throws Exception {
        // Waits up to 5 s. If nothing arrives the request is null and the test fails on the next
        // line.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        // The expected URL must be absolute, as PushClient.SET_DEVICE_URL is, because proxied
        // requests name the full URL.
        assertEquals("POST " + url + " HTTP/1.1", request.getRequestLine());
        // A TreeMap orders the fields by key, and the sign is checked over the values in that
        // order. For appid, bundle_id and token, the signed text is their values joined, then KEY.
        Map<String, String> form = new TreeMap<>();
        StringBuilder signed = new StringBuilder();
        for (String field : request.getBody().readUtf8().split("&")) {
            // Each field is read as key=value. A field sent as "k=" would split into one part and
            // fail the test.
            form.put(field.split("=")[0], URLDecoder.decode(field.split("=")[1], "UTF-8"));
        }
        String sign = form.remove("sign");
        form.values().forEach(signed::append);
        byte[] md5 = MessageDigest.getInstance("MD5").digest((signed + PushClient.KEY).getBytes("UTF-8"));
        // %032x on the positive BigInteger gives 32 lowercase hex digits with leading zeros, the
        // same form SecurityUtils produces.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), sign);
        return form;
    }

    private void initOn(String manufacturer) {
        // Rom reads Build.MANUFACTURER, which ShadowBuild sets.
        ShadowBuild.setManufacturer(manufacturer);
        PushClient.init(app);
    }

    @Test
    public void initPicksThePlatformByMakerAndFallsBackToMiPush() {
        // "VIVO" matches vivo because the check ignores case.
        initOn("VIVO");
        assertSame(VivoPush.getInstance(), PushClient.pushInterface);
        assertNotNull(PushClient.pushInterface.getRegId());
        // An unlisted maker falls back to MiPush.
        initOn("Nokia");
        assertSame(MiPush.getInstance(), PushClient.pushInterface);
        // Even on a vivo phone, MiPush is chosen when the service reports vivo unsupported.
        MakerPushService.setSupported("vivo", false);
        initOn("vivo");
        // Support is restored because the stub's state is static.
        MakerPushService.setSupported("vivo", true);
        assertSame(MiPush.getInstance(), PushClient.pushInterface);
    }

    @Test
    public void subscribedTopicsSubscribesAppIdThenAgentAndReportsTheDevice() throws Exception {
        initOn("HUAWEI");
        // appid_<id> is subscribed at once, while ver_<agent> and the device report only follow
        // after a delay.
        PushClient.subscribedTopics(app, 7, "a1");
        assertEquals(Arrays.asList("appid_7"), MakerPushService.getTopics("huawei"));
        // 2.5 s of looper time is enough for the delayed subscription and report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(Arrays.asList("appid_7", "ver_a1"), MakerPushService.getTopics("huawei"));
        assertEquals("ver_a1", post(PushClient.SET_DEVICE_URL).get("ver"));
    }

    @Test
    public void subscribedTopicsTakesTheAgentFromTheHostAssetsOr49app() throws Exception {
        initOn("Xiaomi");
        // With no agent given, the agent comes from the host's assets: "test_agent" here.
        PushClient.subscribedTopics(app, 1);
        assertEquals("ver_test_agent", post(PushClient.SET_DEVICE_URL).get("ver"));
        // A context whose assets are the system's lacks the agent, so the report falls back to
        // "49app".
        PushClient.subscribedTopics(new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        }, 1);
        assertEquals("ver_49app", post(PushClient.SET_DEVICE_URL).get("ver"));
    }

    @Test
    public void nothingIsSubscribedOrSentBeforeRegistration() throws Exception {
        // Set without init, so the regId is null and isRegister is false.
        PushClient.pushInterface = MeiZhuPush.getInstance();
        PushClient.subscribedTopics(app, 7, "a1");
        PushClient.setDevice(app, 7, "u1", "a1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(Arrays.asList(), MakerPushService.getTopics("meizu"));
        // No request in 1 s means none was sent.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    }

    @Test
    public void setUidAndSetRoleInfoAreReported() throws Exception {
        initOn("Xiaomi");
        PushClient.setUid(app, "u1");
        // The udid stays the same across reports, because DeviceInfo stores its UUID.
        String udid = post(PushClient.SET_DEVICE_URL).get("udid");
        PushClient.setRoleInfo(app, "game", "r1", "hero", "s1", "one", "9");
        Map<String, String> form = post(PushClient.SET_DEVICE_URL);
        assertEquals(udid, form.get("udid"));
        // The role report also carries the uid set earlier by setUid.
        assertEquals("[game, 9, r1, hero, s1, one, u1]", Arrays.asList(form.get("game_name"), form.get("level"),
                form.get("role_id"), form.get("role_name"), form.get("server_id"), form.get("server_name"), form.get("uid")).toString());
    }

    @Test
    public void setDeviceReportsOnlyWhileAUserIsLoggedIn() throws Exception {
        initOn("Xiaomi");
        // With no logged-in user, nothing is posted.
        PushClient.setDevice(app);
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
        UserManager.getInstance().setUser(new User("u9"));
        PushClient.setDevice(app);
        // Logging out right after doesn't change the queued report, so the uid is read when
        // setDevice is called.
        UserManager.getInstance().setUser(null);
        assertEquals("u9", post(PushClient.SET_DEVICE_URL).get("uid"));
    }

    @Test
    public void setDevicePostsTheSignedReportAndAsksOppoSubscriptionOnce() throws Exception {
        initOn("OPPO");
        PushClient.setDevice(app, 5, "u1", "a1");
        Map<String, String> form = post(PushClient.SET_DEVICE_URL);
        assertEquals(OppoPush.getInstance().getRegId(), form.remove("token"));
        // 36 characters is the length of the UUID string from DeviceInfo.
        assertEquals(36, form.remove("udid").length());
        // The map is a TreeMap, so the fields print in key order.
        assertEquals("{appid=appid_5, bundle_id=" + app.getPackageName() + ", subscribe=1, third_appid="
                + OppoPush.APP_ID + ", type=3, uid=u1, ver=ver_a1}", form.toString());
        PushClient.setDevice(app, 5, "u1", "a1");
        // A repeat report for OPPO leaves out subscribe.
        assertNull(post(PushClient.SET_DEVICE_URL).get("subscribe"));
    }
}
