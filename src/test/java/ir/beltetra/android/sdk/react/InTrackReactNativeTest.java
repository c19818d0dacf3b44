/*
 * Drives the React Native module end to end under Robolectric. Before each test, a
 * ReactApplicationContext gets a device event emitter that appends "name data" strings to toJs.
 * The module is then created through ValmelioReactPackage, a host activity is resumed and the SDK
 * is initialised. Tests check what reaches a RecordingServer, the shadow notification manager or
 * the toJs list. Bridge arguments are written as JSON text and converted with ReactJsonConverter,
 * and server checks poll through InTrackSdkTest.awaitRequest. The push, notification-open and
 * in-app tests also reach into the SDK singleton's private fields and reuse helpers from other
 * tests to open intents and wait on the broker.
 */
package ir.beltetra.android.sdk.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.eclipse.paho.client.mqttv3.MqttClient;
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

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import io.valmelio.sdk.reactbridge.ReactBridgeUtils;
import io.valmelio.sdk.reactbridge.ReactJsonConverter;
import io.valmelio.sdk.reactbridge.ValmelioReactPackage;
import ir.beltetra.android.sdk.PushHandler;
import push.Push;
import sdk.main.core.InTrackSdkTest;
import selrevia.internal.InAppMessagingModuleTest;
import selrevia.internal.MqttControllerTest;
import selrevia.internal.NotificationData;
import selrevia.internal.PushManagerTest;
import selrevia.internal.SelreVia;
import server.RecordingServer;

/** The module as the React host reaches it; the manifest points the SDK at a server on port 8765. */
@RunWith(RobolectricTestRunner.class)
public class InTrackReactNativeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every string the module emits to JS, in order, with the init callback result first. Tests
     * read its last entry or the sublist after that first result.
     */
    private final List<String> toJs = new ArrayList<>();
    private RecordingServer server;
    private ReactApplicationContext context;
    private InTrackReactNative module;

    @Before
    public void start() throws Exception {
        // The port is fixed here, rather than 0 as in the other server tests, because the SDK
        // takes its server address from the manifest.
        server = new RecordingServer(8765);
        context = new ReactApplicationContext(app);
        // Registers a lambda as the JS-side emitter, so each emit call lands in toJs instead of a
        // JS runtime.
        context.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (name, data) -> toJs.add(name + " " + data));
        // The first module the package creates is expected to be this module; the cast fails if it
        // is not.
        module = (InTrackReactNative) new ValmelioReactPackage().createNativeModules(context).get(0);
        // Resuming with a live activity gives the context a current activity. The in-app test
        // later searches that activity for the shown message box.
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        // init reports through a callback. Its result becomes the first toJs entry, which
        // initAndReads expects to be "Success".
        module.init(map("{\"appKey\":\"k1\",\"authKey\":\"a1\",\"enableInAppMessaging\":true}"), result -> toJs.add(String.valueOf(result)));
    }

    @After
    public void stop() {
        server.stop();
    }

    private static ReadableMap map(String json) throws Exception {
        return ReactJsonConverter.toWritableMap(new JSONObject(json));
    }

    private static ReadableArray array(String json) throws Exception {
        return ReactJsonConverter.toWritableArray(new JSONArray(json));
    }

    /**
     * Narrows matches to requests on the /i path, which carry events and session updates.
     */
    private String awaitRequest(Predicate<String> matches) throws InterruptedException {
        return InTrackSdkTest.awaitRequest(server, r -> r.startsWith("/i ") && matches.test(r));
    }

    /**
     * Captures the first argument the callback receives. The value is read right after the call,
     * so it is null unless the module calls back before returning.
     */
    private Object callbackValue(java.util.function.Consumer<Callback> call) {
        Object[] value = new Object[1];
        call.accept(args -> value[0] = args[0]);
        return value[0];
    }

    /**
     * Captures the value the promise resolves with. As with callbackValue, resolution has to
     * happen before the call returns.
     */
    private Object promiseValue(java.util.function.Consumer<Promise> call) {
        Object[] value = new Object[1];
        call.accept(result -> value[0] = result);
        return value[0];
    }

    @Test
    public void initAndReads() {
        // Only the init result is in toJs at this point, so starting the module emitted no events.
        assertEquals(List.of("Success"), toJs);
        assertEquals(true, promiseValue(module::isInitialized));
        assertEquals(SelreVia.getInstance().getDeviceId(), callbackValue(module::getDeviceId));
        assertEquals("InTrackReactNative", module.getName());
    }

    @Test
    public void eventReachesTheServer() throws Exception {
        // Array form: the event name comes first, then alternating keys and values, which arrive
        // at the server as eventData.
        module.event(array("[\"purchase\",\"item\",\"book\",\"price\",9.5]"));
        String request = awaitRequest(r -> r.contains("purchase"));
        assertTrue(request.contains("\"eventData\":{\"item\":\"book\",\"price\":9.5}"));
    }

    @Test
    public void loginProfileAndLogout() throws Exception {
        // The user id is readable at once, while the login event goes out in the background and is
        // awaited separately.
        module.recordLogin(map("{\"userId\":\"u1\",\"email\":\"a@b.co\"}"));
        assertEquals("u1", callbackValue(module::getUserId));
        awaitRequest(r -> r.contains("\"eventName\":\"login\""));
        module.updateProfile(map("{\"firstName\":\"Ada\",\"gender\":\"unknown\"}"));
        awaitRequest(r -> r.contains("\"firstName\":\"Ada\""));
        module.recordLogout();
        assertNull(callbackValue(module::getUserId));
        awaitRequest(r -> r.contains("\"eventName\":\"logout\""));
    }

    @Test
    public void locationNavigationAndSessions() throws Exception {
        // Coordinates set before start are sent on the begin_session request as "lat,long". The
        // navigation call in between is not asserted.
        module.setLatitude(35.7);
        module.setLongitude(51.4);
        module.recordNavigation("Home", map("{\"section\":\"top\"}"));
        module.start();
        module.stop();
        awaitRequest(r -> r.contains("&begin_session=1&location=35.7,51.4"));
        awaitRequest(r -> r.contains("&end_session=1"));
    }

    @Test
    public void exceptionsAndLoggingFlag() throws Exception {
        // With false as the second element, the exception is expected with _nonfatal true.
        // logJSException is expected with _nonfatal false and a "[React]" prefix.
        module.logException(array("[\"boom\",false]"));
        awaitRequest(r -> r.contains("java.lang.Exception: boom") && r.contains("\"_nonfatal\":true"));
        module.logJSException("TypeError", "x is undefined", "at render");
        awaitRequest(r -> r.contains("[React] TypeError: x is undefined") && r.contains("\"_nonfatal\":false"));
        module.setLoggingEnabled(array("[true]"));
        assertEquals(true, promiseValue(module::isLoggingEnabled));
    }

    @Test
    public void pushTokenMessageAndPressedButton() throws Exception {
        // WorkManager is initialised by hand before initNotificationService, which is called next.
        WorkManager.initialize(app, new Configuration.Builder().build());
        module.initNotificationService();
        // The APNS token is expected to be ignored: exactly one android_token request arrives, and
        // it names FCM as the provider.
        module.onTokenRefresh(array("[\"tok\",\"APNS\"]"));
        module.onTokenRefresh(array("[\"tok\",\"FCM\"]"));
        String token = awaitRequest(r -> r.contains("android_token=tok"));
        assertTrue(token.contains("token_provider=FCM"));
        assertEquals(1, server.received().stream().filter(r -> r.contains("android_token")).count());

        // buttons is a JSON array encoded as a string inside the payload, hence the escaped
        // quotes, while badge is a plain number.
        module.onMessageReceived(map("{\"id\":\"p1\",\"title\":\"Sale\",\"badge\":3,\"buttons\":\"[{\\\"t\\\":\\\"Buy\\\",\\\"l\\\":\\\"app://buy\\\"}]\"}"), "n1");
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals("Sale", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Opening the first action's PendingIntent gives an intent that wraps the notification
        // under KEY_INTENT.
        Intent launch = PushManagerTest.open(posted.get(0).actions[0].actionIntent);
        assertTrue(launch.hasExtra(NotificationData.KEY_INTENT));
        // Idling the main looper lets the posted click handling run before the last toJs entry is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String opened = toJs.get(toJs.size() - 1);
        // The first button reports actionIndex 1, since a tap on the body gives 0, as the next
        // test shows. The click request carries b as "1" and i as the push id.
        assertTrue(opened, opened.startsWith(ReactJsonConverter.ON_NOTIFICATION_CLICKED_EVENT + " {") && opened.contains("actionIndex=1"));
        awaitRequest(r -> r.contains("\"eventName\":\"push_notification_click\"") && r.contains("\"b\":\"1\"") && r.contains("\"i\":\"p1\""));
    }

    @Test
    public void hostResumeWithANotificationEmitsTheOpenedEvent() throws Exception {
        Map<String, String> payload = new HashMap<>();
        payload.put("id", "p1");
        payload.put("title", "Sale");
        ReactBridgeUtils.showNotification(payload, "n1", app);
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The content intent's saved intent holds the launch intent under PushHandler.KEY_LAUNCH.
        // Starting an activity with it mimics a tap on the notification.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent().getParcelableExtra(PushHandler.KEY_LAUNCH);

        // Resuming the host with that intent is what makes the module emit the click event, with
        // the payload fields and actionIndex 0.
        context.onHostResume(Robolectric.buildActivity(Activity.class, opened).setup().get());
        String event = toJs.get(toJs.size() - 1);
        assertTrue(event, event.startsWith(ReactJsonConverter.ON_NOTIFICATION_CLICKED_EVENT + " {"));
        assertTrue(event, event.contains("title=Sale") && event.contains("id=p1") && event.contains("actionIndex=0"));
    }

    @Test
    public void notificationOfAnAppWithoutMetaDataTakesTheAppIcon() {
        // With the application meta-data cleared, the notification is expected to fall back to the
        // application's own icon.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        ReactBridgeUtils.showNotification(Map.of("id", "p2", "title", "Plain"), "n2", app);
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(app.getApplicationInfo().icon, notification.icon);
    }

    /**
     * Rethrows any Throwable without declaring it. The cast to T is unchecked and erased, so a
     * checked JSONException can leave toString below.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable throwable) throws T {
        throw (T) throwable;
    }

    @Test
    public void notificationThatFailsToConvertEmitsOnlyAnError() {
        // toString throws a checked JSONException, which makes converting the custom data fail.
        Object unconvertible = new Object() {
            @Override
            public String toString() {
                throw sneaky(new org.json.JSONException("cannot convert"));
            }
        };
        HashMap<String, Object> customData = new HashMap<>();
        customData.put("bad", unconvertible);
        // A dynamic proxy implements Push.Message. id returns "p9", getCustomData returns the map
        // holding the bad value, getButtons returns an empty list, and every other method returns
        // null.
        Object message = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Push.Message.class},
                (proxy, method, args) -> method.getName().equals("id") ? "p9"
                        : method.getName().equals("getCustomData") ? customData
                        : method.getName().equals("getButtons") ? List.of() : null);
        Bundle notification = new Bundle();
        notification.putParcelable(NotificationData.KEY_NOTIFICATION, (Push.Message) message);
        // The nesting matches what the module reads on resume: an outer intent with KEY_INTENT, an
        // inner intent with KEY_NOTIFICATION, and a Bundle holding the message.
        Intent opened = new Intent().putExtra(NotificationData.KEY_INTENT,
                new Intent().putExtra(NotificationData.KEY_NOTIFICATION, notification));

        context.onHostResume(Robolectric.buildActivity(Activity.class, opened).setup().get());
        // Only an error entry carrying the exception's message is expected, instead of a click
        // event with the notification data.
        assertEquals(ReactJsonConverter.ON_NOTIFICATION_CLICKED_EVENT + " {error=cannot convert}", toJs.get(toJs.size() - 1));
    }

    /** Broker details come from the manifest: the message for the logged-in user shows over the started activity. */
    @Test
    public void inAppMessageFromTheBrokerReachesJsAndConfigArrives() throws Exception {
        // Logging in makes the SDK receive the in-app topic for that user id, which is the topic
        // with the U prefix published below.
        module.start();
        module.recordLogin(map("{\"userId\":\"omar\"}"));
        MqttClient publisher = MqttControllerTest.connectPublisher("react-publisher");
        String message = "[{\"id\":\"m1\",\"title\":\"Hello\",\"message\":\"Text\",\"actionLabel\":\"Go\",\"trigger\":{\"event\":\"order_view\"}}]";
        // Both messages are retained at QoS 1, so the broker still delivers them if the
        // subscription lands after the publish.
        publisher.publish("IN_APP/258/Uomar", message.getBytes(StandardCharsets.UTF_8), 1, true);
        publisher.publish("APP_CONFIG/258", "{\"theme\":\"dark\"}".getBytes(StandardCharsets.UTF_8), 1, true);
        // Reads the private in-app module and waits until its messages map holds m1, then sleeps
        // briefly before the triggering event.
        Object inApp = ReflectionHelpers.getField(SelreVia.getInstance(), "inAppMessaging");
        MqttControllerTest.await(() -> ((Map<?, ?>) ReflectionHelpers.getField(inApp, "messages")).containsKey("m1"));
        Thread.sleep(300);

        module.event(array("[\"order_view\",\"item\",\"book\"]"));
        // Child 2 of the shown box is the action button, as InAppMessagingModuleTest asserts.
        // Clicking it produces the click event.
        InAppMessagingModuleTest.awaitShown(context.getCurrentActivity()).getChildAt(2).performClick();
        String shown = " {id=m1, title=Hello, message=Text, actionLabel=Go}";
        // After the init result, exactly one trigger and one click for m1 are expected, each
        // carrying the message fields as a map.
        assertEquals(List.of(ReactJsonConverter.EVENT_MESSAGE_TRIGGER + shown, ReactJsonConverter.EVENT_MESSAGE_CLICK + shown), toJs.subList(1, toJs.size()));
        Object config = ReflectionHelpers.getField(SelreVia.getInstance(), "dynamicConfig");
        MqttControllerTest.await(() -> "dark".equals(ReflectionHelpers.callInstanceMethod(config, "getValue", ReflectionHelpers.ClassParameter.from(String.class, "theme"))));
        // Empty retained payloads remove the retained messages from the broker, so later runs do
        // not receive them.
        publisher.publish("IN_APP/258/Uomar", new byte[0], 1, true);
        publisher.publish("APP_CONFIG/258", new byte[0], 1, true);
        publisher.disconnect();
    }
}
