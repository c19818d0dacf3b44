/*
 * Tests the SDK's push notifications under Robolectric: posting from a payload map through
 * ReactBridgeUtils.showNotification, opening a notification or one of its buttons through
 * PushHandler, scheduling the push-amp work, and replaying a click made before init. Each test
 * owns a RecordingServer, and init points the SDK at it. The checks therefore cover both the
 * posted Notification, read from the NotificationManager shadow, and the requests the server
 * recorded, where events arrive as "/i " requests carrying an "&events=" JSON array.
 */
package selrevia.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.valmelio.sdk.reactbridge.ReactBridgeUtils;
import ir.beltetra.android.sdk.PushHandler;
import sdk.main.core.InTrackSdk;
import server.RecordingServer;

@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private RecordingServer server;

    @Before
    public void start() throws Exception {
        server = new RecordingServer(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    private void init() {
        AccountConfig config = new AccountConfig();
        config.setContext(app);
        // Both URLs point at the same recorder, so a request the SDK sends to either one lands in
        // server.received().
        config.serverUrl = server.url();
        config.logServerUrl = server.url();
        SelreVia.getInstance().init(config);
    }

    private static Map<String, String> payload() {
        Map<String, String> payload = new HashMap<>();
        payload.put("id", "p1");
        payload.put("title", "Sale");
        payload.put("message", "Half price today");
        // There are two buttons, each with "t" and "l" keys. The tests expect each "t" as an
        // action title in order, and an opened button reported with indexes counted from 1.
        payload.put("buttons", "[{\"t\":\"Buy\",\"l\":\"app://buy\"},{\"t\":\"Later\",\"l\":\"app://later\"}]");
        return payload;
    }

    private Notification onlyNotification() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // This fails unless exactly one notification was posted, so a duplicate post also fails
        // the caller.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void payloadPostsNotificationWithItsTextsAndActions() throws Exception {
        init();
        ReactBridgeUtils.showNotification(payload(), "n1", app);

        Notification notification = onlyNotification();
        assertEquals("Sale", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Half price today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, notification.actions.length);
        assertEquals("Buy", notification.actions[0].title.toString());
        assertEquals("Later", notification.actions[1].title.toString());
        // The payload names no channel, and the test expects the fallback channel.
        assertEquals(PushManager.FALLBACK_CHANNEL_ID, notification.getChannelId());
        // The event may arrive after showNotification returns, so it is awaited rather than
        // checked at once.
        MqttControllerTest.await(() -> server.received().stream().anyMatch(r -> r.startsWith("/i ") && r.contains("push_notification_received")));
    }

    @Test
    public void badBadgeAndMediaStillPostWithTheirLogLines() throws Exception {
        init();
        Map<String, String> payload = payload();
        payload.put("badge", "many");
        payload.put("media", "not a url");
        ReactBridgeUtils.showNotification(payload, "n2", app);

        assertEquals("Sale", onlyNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        MqttControllerTest.await(() -> server.received().stream().anyMatch(r -> r.contains("Bad badge value received")));
        MqttControllerTest.await(() -> server.received().stream().anyMatch(r -> r.contains("Bad media value received")));
    }

    /** Sends a notification's intent as Android does and runs the activity it starts; returns the intent that starts the app. */
    public static Intent open(PendingIntent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        intent.send();
        // getNextStartedActivity takes the intent off Robolectric's queue. The first call yields
        // the intent that starts PushHandler; the second, after setup runs that activity, yields
        // the intent PushHandler itself started.
        Robolectric.buildActivity(PushHandler.class, shadowOf(app).getNextStartedActivity()).setup();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void openedIntentCarriesTheNotificationAndActionIndex() throws Exception {
        init();
        ReactBridgeUtils.showNotification(payload(), "n3", app);

        Notification notification = onlyNotification();
        Intent launch = open(notification.actions[1].actionIntent);
        Intent openedIntent = launch.getParcelableExtra(NotificationData.KEY_INTENT);
        assertFalse(openedIntent.getBundleExtra(NotificationData.KEY_NOTIFICATION).hasFileDescriptors());
        JSONObject opened = ReactBridgeUtils.intentNotificationToJson(launch);
        assertEquals("Sale", opened.getString("title"));
        assertEquals("p1", opened.getString("id"));
        // The second button gives 2 because buttons count from 1, as index 1 for "Buy" below
        // shows. The body tap through contentIntent gives 0.
        assertEquals(2, opened.getInt("actionIndex"));
        JSONArray buttons = opened.getJSONArray("buttons");
        assertEquals("Buy", buttons.getJSONObject(0).getString("title"));
        assertEquals(1, buttons.getJSONObject(0).getInt("index"));
        assertEquals(0, ReactBridgeUtils.intentNotificationToJson(open(notification.contentIntent)).getInt("actionIndex"));
    }

    @Test
    public void initPushSchedulesThePushAmpWorker() throws Exception {
        init();
        // A synchronous executor makes sure the enqueue from initPush has finished before the work
        // infos are queried.
        WorkManager.initialize(app, new Configuration.Builder().setExecutor(Runnable::run).build());
        InTrackSdk.initPush(app);

        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("push-amp").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        assertTrue(PushManager.isInitialized());
    }

    @Test
    public void clickBeforeInitIsReplayedAsAnEventAfterInit() throws Exception {
        // The singleton can keep its state from an earlier test, so its flag is cleared to make
        // the click arrive as if before init.
        ReflectionHelpers.setField(SelreVia.getInstance(), "initialized", false);
        ReactBridgeUtils.showNotification(payload(), "n4", app);
        open(onlyNotification().actions[1].actionIntent);
        assertEquals(1, MautoStore.getClickedPushEvents(app).size());
        String cached = (String) MautoStore.getClickedPushEvents(app).iterator().next();
        // The cached entry ends in "@" and the click time. The replayed event must carry that
        // time, not the time of init.
        long clickedAt = Long.parseLong(cached.substring(cached.lastIndexOf('@') + 1));

        init();
        MqttControllerTest.await(() -> server.received().stream().anyMatch(r -> r.startsWith("/i ") && r.contains("push_notification_click")));
        String request = server.received().stream().filter(r -> r.startsWith("/i ") && r.contains("push_notification_click")).findFirst().get();
        // This skips the 8 characters of "&events=" and reads the first event of the JSON array
        // that follows.
        JSONObject event = new JSONArray(request.substring(request.indexOf("&events=") + 8)).getJSONObject(0);
        assertEquals("p1", event.getJSONObject("eventData").getString("i"));
        // b holds the button index as a string: the same 2 that actionIndex reports for the second
        // button.
        assertEquals("2", event.getJSONObject("eventData").getString("b"));
        assertEquals(DataUtils.formatTimestamp(clickedAt), event.getString("eventTime"));
        assertTrue(MautoStore.getClickedPushEvents(app).isEmpty());
    }
}
