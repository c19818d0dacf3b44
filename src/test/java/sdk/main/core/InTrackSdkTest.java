/*
 * Exercises the core SDK facade against a RecordingServer on a free port. Each test builds an
 * AccountConfig that points both the event and log endpoints at that server, initialises the SDK,
 * and polls for matching requests. Requests are recorded as strings that start with their path: /i
 * carries events and sessions, and /loki/api/v1/push carries log lines. The static awaitRequest
 * helper is also used by the React module test.
 */
package sdk.main.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import selrevia.internal.AccountConfig;
import selrevia.internal.UserDetails;
import server.RecordingServer;

@RunWith(RobolectricTestRunner.class)
public class InTrackSdkTest {
    private RecordingServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take any free port; config reads the resulting address back
        // through url().
        server = new RecordingServer(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private AccountConfig config() {
        AccountConfig config = new AccountConfig();
        config.setAppKey("app-1");
        config.setContext(RuntimeEnvironment.getApplication());
        config.serverUrl = server.url();
        config.logServerUrl = server.url();
        return config;
    }

    private String awaitRequest(Predicate<String> matches) throws InterruptedException {
        return awaitRequest(server, matches);
    }

    /** Waits up to five seconds for a request the server received that matches. */
    public static String awaitRequest(RecordingServer server, Predicate<String> matches) throws InterruptedException {
        // 100 rounds with a 50 ms sleep each. Every round rescans all received requests, so a
        // request that arrived early still matches.
        for (int i = 0; i < 100; i++) {
            for (String request : server.received()) {
                if (matches.test(request)) {
                    return request;
                }
            }
            Thread.sleep(50);
        }
        // The failure message lists what did arrive, which makes a failed wait readable.
        throw new AssertionError("no such request in " + server.received());
    }

    @Test
    public void initMakesTheSdkInitialized() {
        InTrackSdk.init(config());
        assertTrue(InTrackSdk.isInitialized());
        assertTrue(InTrackSdk.getDeviceId().length() > 0);
    }

    @Test
    public void eventEndsAsOneRequestAtTheServer() throws Exception {
        InTrackSdk.init(config());
        Map<String, Object> properties = new HashMap<>();
        properties.put("item", "book");
        properties.put("price", 9.5);
        InTrackSdk.event("purchase", properties);

        String request = awaitRequest(r -> r.startsWith("/i ") && r.contains("purchase"));
        // Everything after "&events=" (8 characters) is parsed as one JSON array, so events has to
        // be the last query parameter.
        String events = request.substring(request.indexOf("&events=") + 8);
        JSONObject event = new org.json.JSONArray(events).getJSONObject(0);
        assertEquals("purchase", event.getString("eventName"));
        assertEquals("book", event.getJSONObject("eventData").getString("item"));
        assertEquals(9.5, event.getJSONObject("eventData").getDouble("price"), 0);
        assertTrue(request.contains("app_key=app-1"));
    }

    @Test
    public void eventIsStillSentOnceTheStorageLimitIsPassed() throws Exception {
        AccountConfig small = config();
        // A very small storage limit is set, and the event is still expected to reach the server.
        small.setSdkLocalStorageMaxFileSize(0.01);
        InTrackSdk.init(small);
        InTrackSdk.event("tight", new HashMap<>());
        awaitRequest(r -> r.startsWith("/i ") && r.contains("tight"));
    }

    @Test
    public void logLinesShareOneSendingThread() throws Exception {
        InTrackSdk.init(config());
        // Fifty events may add fewer than ten active threads, so sending does not start a thread
        // per event.
        int before = Thread.activeCount();
        for (int i = 0; i < 50; i++) {
            InTrackSdk.event("e" + i, new HashMap<>());
        }
        assertTrue(Thread.activeCount() < before + 10);
    }

    @Test
    public void loginSetsTheUserAndSendsLoginAndLogoutClearsIt() throws Exception {
        InTrackSdk.init(config());
        UserDetails user = new UserDetails();
        user.userId = "u1";
        user.email = "a@b.co";
        InTrackSdk.recordLogin(user);
        assertEquals("u1", InTrackSdk.getUserId());
        awaitRequest(r -> r.startsWith("/i ") && r.contains("\"eventName\":\"login\"") && r.contains("\"userId\":\"u1\""));

        InTrackSdk.recordLogout();
        assertNull(InTrackSdk.getUserId());
        awaitRequest(r -> r.startsWith("/i ") && r.contains("\"eventName\":\"logout\""));
    }

    @Test
    public void badEmailIsRefusedWithItsLogLine() throws Exception {
        InTrackSdk.init(config());
        UserDetails user = new UserDetails();
        user.userId = "u2";
        user.email = "not-an-email";
        // An invalid email fails the whole login: no user id is set, no login event is sent, and a
        // log line goes to the log endpoint.
        InTrackSdk.recordLogin(user);

        assertNull(InTrackSdk.getUserId());
        awaitRequest(r -> r.startsWith("/loki/api/v1/push") && r.contains("UserDetails email is not valid!"));
        assertFalse(server.received().stream().anyMatch(r -> r.contains("\"eventName\":\"login\"")));
    }

    @Test
    public void sessionBeginsSendsAnUpdateWhileOpenAndEnds() throws Exception {
        InTrackSdk.init(config());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InTrackSdk.start(activity);
        // The sleep lets the begin request go out. Idling the main looper for 60 seconds then
        // fires the session update, whose request ends with session_duration=1.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        awaitRequest(r -> r.startsWith("/i ") && r.endsWith("&session_duration=1"));
        InTrackSdk.stop();

        awaitRequest(r -> r.startsWith("/i ") && r.contains("&begin_session=1"));
        awaitRequest(r -> r.startsWith("/i ") && r.contains("&end_session=1&session_duration=0"));
        // Another 60 seconds after stop must add no update. The logged exception marks that later
        // requests have been sent, and then exactly one non-end duration request is counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        InTrackSdk.logException(new Exception("marker"));
        awaitRequest(r -> r.contains("java.lang.Exception: marker"));
        assertEquals(1, server.received().stream().filter(r -> r.contains("session_duration") && !r.contains("end_session")).count());
    }

    @Test
    public void crashReportingRecordsUncaughtExceptionsOnlyWhenOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        InTrackSdk.init(config());
        // Without enableCrashReporting, init leaves the default uncaught handler as it was.
        assertSame(before, Thread.getDefaultUncaughtExceptionHandler());

        AccountConfig reporting = config();
        reporting.enableCrashReporting();
        InTrackSdk.init(reporting);
        // An exception thrown on a plain thread reaches the SDK's default handler and is sent as
        // fatal.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("crash on a thread");
        });
        thread.start();
        thread.join();
        awaitRequest(r -> r.startsWith("/i ") && r.contains("java.lang.IllegalStateException: crash on a thread") && r.contains("\"_nonfatal\":false"));
    }

    @Test
    public void temporaryDeviceIdHoldsRequestsUntilItsExitRewritesThem() throws Exception {
        AccountConfig temporary = config();
        // With a temporary id, events are held back, so nothing reaches /i within 300 ms.
        temporary.temporaryIdEnabled = true;
        InTrackSdk.init(temporary);
        assertEquals("MATTemporaryDeviceID", InTrackSdk.getDeviceId());
        InTrackSdk.event("queued", new HashMap<>());
        Thread.sleep(300);
        assertFalse(server.received().stream().anyMatch(r -> r.startsWith("/i ")));

        AccountConfig supplied = config();
        supplied.customDeviceId = "dev-42";
        // Re-initialising with a custom id ends the temporary mode, and the held event is then
        // sent under the new id.
        InTrackSdk.init(supplied);
        assertEquals("dev-42", InTrackSdk.getDeviceId());
        String request = awaitRequest(r -> r.startsWith("/i ") && r.contains("queued"));
        assertTrue(request.contains("&deviceId=dev-42&events="));
    }
}
