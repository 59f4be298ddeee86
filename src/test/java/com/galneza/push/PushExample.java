/*
 * Runs the host game's calls in order against the stub backend, reached as the HTTP proxy: init,
 * topic subscription, uid and role reports, then a tap on a push URI. It then counts PushClient
 * log lines that start with onResponse or onFailure and expects four.
 */
package com.galneza.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The host game's part, against stubs/PushBackend.java as the HTTP proxy (README); not in the default run. */
@RunWith(RobolectricTestRunner.class)
public class PushExample {
    @Test
    public void hostGame() throws Exception {
        // Sends Robolectric's log to stdout so PushClient's messages show while the test runs.
        ShadowLog.stream = System.out;
        Application application = RuntimeEnvironment.getApplication();
        PushClient.init(application);
        PushClient.subscribedTopics(application, 1001, "demo");
        PushClient.setUid(application, "player1");
        PushClient.setRoleInfo(application, "Galneza", "r1", "hero", "s1", "server one", "10");
        Uri uri = Uri.parse("galnezapush://push?type=2&code=news&url=" + Uri.encode("https://example.com/news"));
        Robolectric.buildActivity(PushActionActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
        // Runs the delayed subscription and report queued on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // Answers arrive on background threads, so the test polls up to 100 times at 100 ms, about
        // 10 s.
        for (int i = 0; i < 100 && answers() < 4; i++) {
            Thread.sleep(100);
        }
        assertEquals("answers from the backend", 4, answers());
    }

    private static long answers() {
        return ShadowLog.getLogsForTag(PushClient.TAG).stream()
                .filter(log -> log.msg.startsWith("onResponse") || log.msg.startsWith("onFailure")).count();
    }
}
