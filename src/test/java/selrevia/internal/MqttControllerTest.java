/*
 * Tests the MQTT side of the SDK against a local broker reached over SSL. A publisher client sends
 * retained or plain messages to config and in-app topics. Each check then polls until the SDK's
 * dynamic config or stored in-app messages change. connectPublisher, brokerConfig and await are
 * shared with the in-app and React module tests.
 */
package selrevia.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Supplier;

import sdk.main.core.InTrackSdk;
import server.RecordingServer;

/** Needs the broker of build/broker.sh (started by the build). Account id "AQI=" parses to 258. */
@RunWith(RobolectricTestRunner.class)
public class MqttControllerTest {
    private RecordingServer server;
    private MqttClient publisher;

    @Before
    public void start() throws Exception {
        server = new RecordingServer(0);
        publisher = connectPublisher("test-publisher");
    }

    public static MqttClient connectPublisher(String clientId) throws Exception {
        // MemoryPersistence keeps the client's in-flight message state in memory rather than in
        // files.
        MqttClient client = new MqttClient("ssl://localhost:8883", clientId, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("sdk");
        options.setPassword("sdk-secret".toCharArray());
        client.connect(options);
        return client;
    }

    @After
    public void stop() throws Exception {
        publisher.disconnect();
        server.stop();
    }

    /**
     * Turns on in-app messaging and supplies the broker host and login. The log URL points at the
     * test server, so failures logged by the SDK show up as requests.
     */
    public static AccountConfig brokerConfig(String logServerUrl) {
        AccountConfig config = new AccountConfig();
        config.setAppKey("app-1");
        config.setContext(RuntimeEnvironment.getApplication());
        config.setApplication(RuntimeEnvironment.getApplication());
        config.enableInAppMessaging(false, true);
        config.accountId = "AQI=";
        config.mqttHost = "localhost";
        config.mqttUser = "sdk";
        config.mqttPassword = "sdk-secret";
        config.logServerUrl = logServerUrl;
        return config;
    }

    /**
     * QoS 1 delivers at least once. Retained messages stay on the broker and are delivered to
     * subscribers that join later.
     */
    private void publish(String topic, String payload, boolean retained) throws Exception {
        publisher.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, retained);
    }

    /**
     * Polls up to 200 times at 50 ms, about ten seconds, then asserts the condition once more so a
     * timeout fails the test.
     */
    public static void await(Supplier<Boolean> condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.get(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.get());
    }

    @Test
    public void configTopicAndInAppTopicsOfDeviceThenUser() throws Exception {
        InTrackSdk.init(brokerConfig(server.url()));
        SelreVia sdk = SelreVia.getInstance();

        publish("APP_CONFIG/258", "{\"pushAmpDDFrom\":8,\"theme\":\"dark\"}", true);
        await(() -> "dark".equals(sdk.dynamicConfig.getValue("theme")));
        // Numeric values come back as Integer 8, matching the number in the JSON.
        assertEquals(8, sdk.dynamicConfig.getValue("pushAmpDDFrom"));
        // Invalid JSON, sent unretained, leaves the config as it was and logs a parse failure.
        publish("APP_CONFIG/258", "not json", false);
        await(() -> server.received().stream().anyMatch(r -> r.contains("dynamic config failed to parse")));
        assertEquals("dark", sdk.dynamicConfig.getValue("theme"));
        // A later update merges into the config: theme changes, while pushAmpDDFrom keeps 8.
        publish("APP_CONFIG/258", "{\"theme\":\"light\"}", true);
        await(() -> "light".equals(sdk.dynamicConfig.getValue("theme")));
        assertEquals(8, sdk.dynamicConfig.getValue("pushAmpDDFrom"));

        String deviceId = InTrackSdk.getDeviceId();
        // Device messages use an in-app topic ending in A plus the device id, and user messages
        // use U plus the user id. The store keys each list by that id.
        publish("IN_APP/258/A" + deviceId, "[{\"id\":\"m1\",\"title\":\"Hi\",\"trigger\":{\"event\":\"cart_open\"}}]", true);
        await(() -> sdk.store.getInAppMessages(deviceId) != null);
        assertTrue(((Map<?, ?>) sdk.store.getInAppMessages(deviceId)).containsKey("m1"));

        UserDetails user = new UserDetails();
        user.userId = "u1";
        InTrackSdk.recordLogin(user);
        publish("IN_APP/258/Uu1", "[{\"id\":\"m2\",\"title\":\"For u1\",\"trigger\":{\"screen\":\"Home\"}}]", true);
        await(() -> sdk.store.getInAppMessages("u1") != null);
        assertTrue(((Map<?, ?>) sdk.store.getInAppMessages("u1")).containsKey("m2"));
        // Empty retained payloads clear each topic on the broker, so the next run starts without
        // old messages.
        for (String topic : new String[]{"APP_CONFIG/258", "IN_APP/258/A" + deviceId, "IN_APP/258/Uu1"}) {
            publish(topic, "", true);
        }
    }
}
