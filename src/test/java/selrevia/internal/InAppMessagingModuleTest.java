/*
 * Tests the in-app messaging module through the public SDK. Message JSON is loaded straight into
 * the module, then an event or a screen navigation shows a message box over a Robolectric
 * activity. A listener set on the config records trigger, click and dismiss callbacks into heard,
 * and the log endpoint of a RecordingServer catches refused updates. awaitShown is reused by the
 * React module test, and the broker config comes from MqttControllerTest.
 */
package selrevia.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import inapp.InAppMessage;
import sdk.main.core.InAppMessageListener;
import sdk.main.core.InTrackSdk;
import server.RecordingServer;

/** Needs the broker of build/broker.sh: the module runs only with broker details. */
@RunWith(RobolectricTestRunner.class)
public class InAppMessagingModuleTest {
    /**
     * Two messages. "cart" is triggered by an event and has a message and an action label. "home"
     * is triggered by a screen and has only a title.
     */
    private static final String MESSAGES = "[{\"id\":\"cart\",\"title\":\"Your cart\",\"message\":\"Finish it\",\"actionLabel\":\"Open\",\"trigger\":{\"event\":\"cart_open\"}},"
            + "{\"id\":\"home\",\"title\":\"Welcome home\",\"trigger\":{\"screen\":\"Home\"}}]";
    private final List<String> heard = new ArrayList<>();
    private RecordingServer server;
    private AccountConfig config;
    private Activity activity;

    @Before
    public void start() throws Exception {
        server = new RecordingServer(0);
        config = MqttControllerTest.brokerConfig(server.url());
        config.setInAppMessageListener(new InAppMessageListener() {
            @Override
            public void onMessageTrigger(InAppMessage message) {
                heard.add("trigger " + message.getId());
            }

            @Override
            public void onMessageClick(InAppMessage message) {
                heard.add("click " + message.getId());
            }

            @Override
            public void onMessageDismiss(InAppMessage message) {
                heard.add("dismiss " + message.getId());
            }
        });
        InTrackSdk.init(config);
        // awaitShown looks for the message box in this activity's content view.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    private InAppMessagingModule module() {
        // Reads the package-private field directly, which is why this test sits in the same
        // package.
        return SelreVia.getInstance().inAppMessaging;
    }

    /** Waits for the message box shown over the activity's content. */
    public static ViewGroup awaitShown(Activity activity) throws InterruptedException {
        // Polls up to 100 times. Each round idles the main looper so UI work the module posted can
        // run, and the loop then expects exactly one child in the content view.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < 100 && content.getChildCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, content.getChildCount());
        return (ViewGroup) content.getChildAt(0);
    }

    /**
     * As the tests use it, children 0, 1 and 2 of the box are the title, message and action
     * TextViews, and child 3 dismisses the box.
     */
    private static String text(ViewGroup box, int index) {
        return ((TextView) box.getChildAt(index)).getText().toString();
    }

    @Test
    public void eventShowsItsMessageAndTheListenerHearsTriggerClickAndDismiss() throws Exception {
        module().updateMessagesJson(MESSAGES);
        Thread.sleep(300);
        InTrackSdk.event("cart_open", new HashMap<>());

        ViewGroup box = awaitShown(activity);
        assertEquals("Your cart", text(box, 0));
        assertEquals("Finish it", text(box, 1));
        assertEquals("Open", text(box, 2));
        assertEquals(View.VISIBLE, box.getChildAt(2).getVisibility());
        assertEquals(List.of("trigger cart"), heard);

        box.getChildAt(2).performClick();
        assertEquals(List.of("trigger cart", "click cart"), heard);

        // The same event shows the message again after a click, and clicking child 3 reports a
        // dismiss.
        InTrackSdk.event("cart_open", new HashMap<>());
        awaitShown(activity).getChildAt(3).performClick();
        assertEquals("dismiss cart", heard.get(heard.size() - 1));
    }

    @Test
    public void namedScreenShowsItsMessage() throws Exception {
        module().updateMessagesJson(MESSAGES);
        InTrackSdk.recordNavigation("Home", null);

        assertEquals("Welcome home", text(awaitShown(activity), 0));
        assertEquals(List.of("trigger home"), heard);
    }

    @Test
    public void messagesAreStoredPerUser() throws Exception {
        module().updateMessagesJson(MESSAGES);
        // Initialising again with the same config keeps the loaded messages. Logging in as another
        // user switches to that user's list, which lacks them.
        InTrackSdk.init(config);
        assertTrue(module().messages.containsKey("cart"));
        assertTrue(module().messages.containsKey("home"));

        UserDetails other = new UserDetails();
        other.userId = "u9";
        InTrackSdk.recordLogin(other);
        assertFalse(module().messages.containsKey("cart"));
    }

    @Test
    public void emptyOrNullListIsRefusedWithItsLogLine() throws Exception {
        // Both "[]" and null are refused, each with its own log line. Two matching requests are
        // therefore awaited, and nothing is stored.
        module().updateMessagesJson("[]");
        module().updateMessagesJson(null);
        MqttControllerTest.await(() -> server.received().stream()
                .filter(r -> r.contains("Trying to update messages with empty or null value")).count() == 2);
        assertTrue(module().messages.isEmpty());
    }
}
