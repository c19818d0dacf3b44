/*
 * Runs PushAmpWorker under Robolectric against a live MQTT broker and checks where each inbox
 * message ends up: posted as a notification, counted through the NotificationManager shadow, or
 * kept in MautoStore. Each test sets the pushAmpDDFrom and pushAmpDDTo hours through the dynamic
 * config, runs the worker, and then publishes to the inbox topic from a separate client. Inside
 * that window the tests expect one notification, either the pending message or else the first
 * inbox one, with later messages stored. Outside it, every message is expected to be stored.
 */
package selrevia.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import app.screen.PushMessage;
import server.RecordingServer;

/** Needs the broker of build/broker.sh. Account id "AQI=" parses to 258. */
@RunWith(RobolectricTestRunner.class)
public class PushAmpWorkerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private RecordingServer server;
    private MqttClient publisher;
    private String topic;

    @Before
    public void start() throws Exception {
        server = new RecordingServer(0);
        SelreVia.getInstance().init(MqttControllerTest.brokerConfig(server.url()));
        topic = "IN_BOX/258/A" + SelreVia.getInstance().getDeviceId();
        // The publisher has its own client id because an MQTT broker drops an existing connection
        // when another client connects with the same id, which would cut off the SDK or the
        // worker.
        publisher = MqttControllerTest.connectPublisher("inbox-publisher");
    }

    @After
    public void stop() throws Exception {
        // An empty retained payload removes the broker's retained message on the topic, so one
        // test's retained "first" is not delivered to the next test's subscription.
        publisher.publish(topic, new byte[0], 1, true);
        publisher.disconnect();
        server.stop();
    }

    private void doNotDisturbFrom(int from, int to) throws Exception {
        SelreVia.getInstance().dynamicConfig.applyDynamicConfig(
                new JSONObject().put("pushAmpDDFrom", from).put("pushAmpDDTo", to), false);
    }

    /** Runs the worker and returns its thread, which ends once it has subscribed. */
    private Thread runWorker() {
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Executors.newSingleThreadExecutor(), null, null, null, null);
        PushAmpWorker worker = new PushAmpWorker(app, parameters);
        // doWork is expected to return success at once, while the subscribing goes on in the
        // thread read next.
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        return ReflectionHelpers.getField(worker, "workerThread");
    }

    private void insideTheWindow() throws Exception {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // This sets a window one hour either side of now: at 14:30 it sets 13 to 15.
        doNotDisturbFrom(hour - 1, hour + 1);
    }

    private void storePending() {
        Map<String, String> data = new HashMap<>();
        data.put("id", "pending");
        data.put("title", "Title pending");
        MautoStore.storePushMessage(new PushMessage("pending", false, null, data), app, false);
    }

    private void publishInbox(String id, boolean retained) throws Exception {
        String message = "{\"time_to_live\":3600,\"data\":{\"id\":\"" + id + "\",\"title\":\"Title " + id + "\",\"message\":\"Body\"}}";
        // The broker also hands a retained message to any subscription made after it. So "first"
        // still reaches a worker thread that has not yet subscribed, which the tests that never
        // join the thread rely on.
        publisher.publish(topic, message.getBytes(StandardCharsets.UTF_8), 1, retained);
    }

    private int shown() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size();
    }

    private boolean stored(String id) {
        return MautoStore.getPushMessages(app).containsKey(id);
    }

    /** Two runs, as the schedule makes in a process that lives on, beside the SDK's own connection under the same client id. */
    @Test
    public void runsBesideTheSdkConnectionShowTheFirstStoreTheRestAndInAppMessagesStillArrive() throws Exception {
        insideTheWindow();
        runWorker().join(5000);
        runWorker().join(5000);

        publishInbox("first", true);
        MqttControllerTest.await(() -> shown() == 1);
        publishInbox("second", false);
        publishInbox("third", false);
        // These non-retained messages are published only after "first" was seen, so a subscription
        // is already in place. They are expected to be stored, leaving the count at one.
        MqttControllerTest.await(() -> stored("second") && stored("third"));
        assertEquals(1, shown());
        assertTrue(!stored("first"));

        String inApp = "[{\"id\":\"m1\",\"title\":\"Hi\",\"trigger\":{\"event\":\"cart_open\"}}]";
        // If this in-app message reaches inAppMessaging, the SDK's own connection is still
        // receiving beside the two worker runs.
        publisher.publish("IN_APP/258/A" + SelreVia.getInstance().getDeviceId(), inApp.getBytes(StandardCharsets.UTF_8), 1, false);
        MqttControllerTest.await(() -> SelreVia.getInstance().inAppMessaging.messages.containsKey("m1"));
    }

    @Test
    public void aShownPendingMessageStoresTheNextInboxMessage() throws Exception {
        insideTheWindow();
        storePending();
        runWorker();
        publishInbox("first", true);
        MqttControllerTest.await(() -> stored("first"));
        // The pending message uses up the one notification, so the inbox message is stored and the
        // count stays at one.
        assertEquals(1, shown());
    }

    /** The later run's listener alone hears the inbox: the earlier one, which showed the pending message, would store it. */
    @Test
    public void aPendingMessageIsShownByOneRunOnly() throws Exception {
        insideTheWindow();
        storePending();
        runWorker().join(5000);
        assertEquals(1, shown());
        // Clearing the posted notifications makes the next assertion count only what the second
        // run posts.
        app.getSystemService(NotificationManager.class).cancelAll();
        runWorker().join(5000);
        assertEquals(0, shown());

        publishInbox("first", true);
        MqttControllerTest.await(() -> shown() == 1);
        assertTrue(!stored("first"));
    }

    @Test
    public void outsideTheWindowStoresBoth() throws Exception {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // From equal to to, such as 14 to 14, is expected to show nothing, so both messages are
        // stored.
        doNotDisturbFrom(hour, hour);
        runWorker();

        publishInbox("first", true);
        MqttControllerTest.await(() -> stored("first"));
        publishInbox("second", false);
        MqttControllerTest.await(() -> stored("second"));
        assertEquals(0, shown());
    }
}
