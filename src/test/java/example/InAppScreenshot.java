/*
 * Drives the SDK end to end against a live MQTT broker under Robolectric with native graphics, so
 * the shown message is really rendered into the saved bitmap.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import sdk.main.core.InTrackSdk;
import selrevia.internal.MqttControllerTest;

/**
 * Publishes an in-app message to the broker's IN_APP topic of this device, records the event that
 * triggers it and saves a picture of the message shown over the resumed activity.
 * Run: mvn -B -ntp test -Dtest=InAppScreenshot   (writes target/inapp.png; needs build/broker.sh's broker)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InAppScreenshot {
    @Test
    public void picture() throws Exception {
        InTrackSdk.init(MqttControllerTest.brokerConfig(null));
        // setup() takes the activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        MqttClient publisher = MqttControllerTest.connectPublisher("example-publisher");
        // Built from the SDK's current device id, so the message is addressed to this device.
        String topic = "IN_APP/258/A" + InTrackSdk.getDeviceId();
        // One message, shown on the cart_open event, with its own title, body, action label and
        // colours.
        String message = "[{\"id\":\"cart\",\"title\":\"Your cart is waiting\",\"message\":\"Finish your order today.\","
                + "\"actionLabel\":\"Open cart\",\"trigger\":{\"event\":\"cart_open\"},\"theme\":{\"titleColor\":\"#1A237E\","
                + "\"descriptionColor\":\"#283593\",\"bgColor\":\"#E8EAF6\",\"actionLabelColor\":\"#FFFFFF\",\"actionBgColor\":\"#3949AB\"}}]";
        // Published at QoS 1 and not retained.
        publisher.publish(topic, message.getBytes(StandardCharsets.UTF_8), 1, false);
        // Gives the broker time to deliver the message before the triggering event is recorded.
        Thread.sleep(2000);
        InTrackSdk.event("cart_open", new HashMap<>());

        ViewGroup content = activity.findViewById(android.R.id.content);
        // Polls up to 100 times, 50 ms apart, idling the main looper each time, until a view
        // appears in the content frame: about 5 s at most.
        for (int i = 0; i < 100 && content.getChildCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size, so the whole window, message included, is drawn.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/inapp.png")) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A count of 0 means the message never appeared.
        System.out.println("Saved target/inapp.png, messages shown: " + content.getChildCount());
        publisher.disconnect();
    }
}
