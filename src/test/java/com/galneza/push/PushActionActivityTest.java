package com.galneza.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PushActionActivityTest {
    /**
     * Served as the download body and compared byte for byte with the saved file.
     */
    private static final String APK = "APK-BYTES";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used only for its setUp and tearDown. The server itself is reached through the static
     * PushClientTest.server.
     */
    private final PushClientTest backend = new PushClientTest();
    private String dl;

    @Before
    public void setUp() throws Exception {
        backend.setUp();
        // Encoded once, so the whole URL travels as one query value. Its last segment, game.apk,
        // is the name the self-download test looks for.
        dl = Uri.encode(PushClientTest.server.url("/files/game.apk").toString());
    }

    @After
    public void tearDown() throws Exception {
        backend.tearDown();
    }

    /** Starts the activity that the manifest's intent-filter resolves for the tapped URI. */
    private PushActionActivity tap(String uri) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Resolving through the package manager checks that the manifest's filter really takes the
        // tapped scheme; if it doesn't, info is null and the test fails here.
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // setup() runs create, start and resume, so the activity has handled the URI before tap
        // returns.
        return Robolectric.buildActivity(PushActionActivity.class, intent).setup().get();
    }

    /**
     * Registers pkg + ".Main" with a MAIN/LAUNCHER filter, so the package counts as installed and
     * launchable.
     */
    private void install(String pkg) {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        packageManager.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, filter);
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void everyTapPostsItsClickLog() throws Exception {
        tap("galnezapush://push?code=c1");
        // post() has already checked and removed the sign, leaving the code and type=2.
        assertEquals("{code=c1, type=2}", PushClientTest.post(PushClient.SET_LOG_URL).toString());
    }

    @Test
    public void typeUrlOpensTheDecodedUrlAndFinishes() throws Exception {
        PushActionActivity activity = tap("galnezapush://push?type=2&url=" + Uri.encode(Uri.encode("https://example.com/a?b=1")));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/a?b=1", started.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void typeAppLaunchesTheHostPackage() throws Exception {
        install("com.example.game");
        // With type=3 the URI's host names the package to launch.
        tap("galnezapush://com.example.game?type=3");
        assertEquals("com.example.game", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void systemDownloadIsRequestedWhenThePackageIsMissing() throws Exception {
        tap("galnezapush://push?dlt=1&pkg=com.example.missing&dl=" + dl);
        // dlt=1 with a missing package gives exactly one system download request, for the decoded
        // URL.
        assertEquals(1, downloads().getRequestCount());
        assertEquals(Uri.decode(dl), shadowOf(downloads().getRequest(0)).getUri().toString());
    }

    @Test
    public void selfDownloadSavesTheApkAndOpensTheInstaller() throws Exception {
        // Two responses with the same body are queued because the click log and the download both
        // hit the server and their order isn't fixed.
        PushClientTest.server.enqueue(new MockResponse().setBody(APK));
        PushClientTest.server.enqueue(new MockResponse().setBody(APK));
        tap("galnezapush://push?dlt=2&pkg=com.example.missing&dl=" + dl);
        Intent installer = null;
        // The download finishes on an OkHttp thread, so the test polls up to 100 times at 50 ms,
        // about 5 s, for the installer intent.
        for (int i = 0; i < 100 && installer == null; i++) {
            Thread.sleep(50);
            installer = shadowOf(app).getNextStartedActivity();
        }
        // The same place downloadStatic writes: the app's external Downloads folder plus the URL's
        // last segment.
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "game.apk");
        assertEquals(Uri.fromFile(file), installer.getData());
        assertEquals(DownloadUtils.APK_TYPE, installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertArrayEquals(APK.getBytes("UTF-8"), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void installedPackageIsLaunchedLaterInsteadOfDownloaded() throws Exception {
        install("com.example.game");
        // com.example.tool has an activity but no launcher filter, so it counts as installed yet
        // is never started.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.tool", "com.example.tool.Main"));
        tap("galnezapush://push?dlt=1&pkg=com.example.tool&dl=" + dl);
        tap("galnezapush://push?dlt=1&pkg=com.example.game&dl=" + dl);
        // Nothing starts right after the taps; the launch is delayed.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Moving the main looper 2 s ahead runs the delayed launch. No download request was made
        // for either installed package.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("com.example.game", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(0, downloads().getRequestCount());
    }
}
