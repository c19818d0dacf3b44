package ir.beltetra.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import push.Push;
import selrevia.internal.NotificationData;

/**
 * Opens a posted notification or one of its buttons: tracks the click, sends the secure broadcast
 * to this app alone with the opened notification, starts the app's launch intent and finishes.
 */
public class PushHandler extends Activity {
    public static final String SECURE_NOTIFICATION_BROADCAST = PushHandler.class.getName() + ".SECURE_NOTIFICATION_BROADCAST";
    /** The app's launch intent, which carries the opened notification under NotificationData.KEY_INTENT. */
    public static final String KEY_LAUNCH = "selrevia.notification.launch";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launch = getIntent().getParcelableExtra(KEY_LAUNCH);
        Intent opened = launch.getParcelableExtra(NotificationData.KEY_INTENT);
        Push.Message message = opened.getBundleExtra(NotificationData.KEY_NOTIFICATION).getParcelable(NotificationData.KEY_NOTIFICATION);
        message.trackClick(this, opened.getIntExtra(NotificationData.KEY_ACTION_INDEX, 0));
        sendBroadcast(new Intent(SECURE_NOTIFICATION_BROADCAST).setPackage(getPackageName())
                .putExtra(NotificationData.KEY_INTENT, opened));
        startActivity(launch);
        finish();
    }
}
