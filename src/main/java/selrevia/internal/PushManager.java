/*
 * Static push helpers. init enqueues PushAmpWorker as unique periodic work named push-amp and sets
 * the initialized flag; setPushProvider stores the provider and the token time and then hands the
 * token to the session tracker. showNotification posts one notification whose body and buttons
 * each open PushHandler with the app's launch intent nested inside, then records the delivery.
 */
package selrevia.internal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import ir.beltetra.android.sdk.PushHandler;
import push.Push;

/**
 * Push notifications: the token's provider, notifications built from a payload, and the push-amp
 * worker that initPush schedules.
 */
public final class PushManager {
    /**
     * Stored by ordinal, so reordering these constants changes what an already stored value means.
     */
    public enum Provider {
        FCM,
        HMS
    }

    static final String FALLBACK_CHANNEL_ID = "INT_TMP_MARKETING_AMPLIFIER";
    private static boolean initialized;

    private PushManager() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** Schedules the push-amp worker every 15 minutes. */
    static void init(Context context) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(PushAmpWorker.class, 15, TimeUnit.MINUTES).build();
        // KEEP leaves an already enqueued push-amp schedule untouched, so calling init again
        // neither duplicates the work nor restarts it.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("push-amp", ExistingPeriodicWorkPolicy.KEEP, request);
        initialized = true;
    }

    /** Keeps the provider and sends the token to the server. */
    public static void setPushProvider(String token, Provider provider) {
        SelreVia sdk = SelreVia.getInstance();
        // The ordinal goes to the store and the name goes to the server: FCM is 0 and "FCM", HMS
        // is 1 and "HMS".
        MautoStore.setPushMessagingProvider(provider.ordinal(), sdk.context);
        MautoStore.setPushTokenDate(System.currentTimeMillis(), sdk.context);
        sdk.sessionTracker.sendToken(token, provider.name());
    }

    /**
     * Posts the notification a payload describes (title, message, one action a button, the big
     * picture of "media") under the tag given, on the stored channel or the fallback one, and
     * records its delivery. Opening it starts PushHandler, which starts the app with the message and
     * the action index.
     */
    public static boolean showNotification(Context context, Map<String, String> payload, String tag, int icon, Bundle extras) {
        PushMessage message = new PushMessage(payload);
        String channelId = MautoStore.getLatestPushChannelId(context);
        if (channelId == null) {
            channelId = FALLBACK_CHANNEL_ID;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creates the channel only when it is missing, naming it after its id, so the settings of
        // an existing channel are left as they are.
        if (manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT));
        }
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(icon)
                .setContentTitle(message.getTitle())
                .setContentText(message.getMessage())
                .setAutoCancel(true)
                .setContentIntent(openIntent(context, message, 0, extras));
        // The payload's badge becomes the notification's number only when the payload has one.
        if (message.getBadge() != null) {
            builder.setNumber(message.getBadge());
        }
        // Each button gets its own PendingIntent that carries the button's index, so PushHandler
        // can tell which one was pressed.
        for (Object item : message.getButtons()) {
            Push.Button button = (Push.Button) item;
            builder.addAction(new Notification.Action.Builder(null, button.getTitle(),
                    openIntent(context, message, button.getIndex(), extras)).build());
        }
        if (message.getMedia() != null) {
            DataUtils.attachBigPicture(builder, message, DataUtils.buildRequest(message.getMedia().toString()));
        }
        // The hash of the message id is the notification id, so a payload with the same id and tag
        // replaces the earlier notification; a null id hashes to 0.
        manager.notify(tag, Objects.hashCode(message.id()), builder.build());
        recordDelivery(context, message.id());
        return true;
    }

    private static PendingIntent openIntent(Context context, PushMessage message, int actionIndex, Bundle extras) {
        Bundle notification = new Bundle();
        notification.putParcelable(NotificationData.KEY_NOTIFICATION, message);
        Intent opened = new Intent()
                .putExtra(NotificationData.KEY_NOTIFICATION, notification)
                .putExtra(NotificationData.KEY_ACTION_INDEX, actionIndex);
        // Falls back to a bare MAIN intent for this package when the app has no launch activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            launch = new Intent(Intent.ACTION_MAIN).setPackage(context.getPackageName());
        }
        launch.putExtra(NotificationData.KEY_INTENT, opened).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Caller extras are added to the launch intent, which PushHandler starts as it is.
        if (extras != null) {
            launch.putExtras(extras);
        }
        Intent handler = new Intent(context, PushHandler.class).putExtra(PushHandler.KEY_LAUNCH, launch)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code is the id hash times 31 plus the index: with a hash of 10, the body
        // gets 310 and button 2 gets 312, which keeps the PendingIntents apart.
        // FLAG_UPDATE_CURRENT refreshes the extras of a PendingIntent that matches.
        return PendingIntent.getActivity(context, Objects.hashCode(message.id()) * 31 + actionIndex, handler,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void recordDelivery(Context context, String messageId) {
        SelreVia sdk = SelreVia.getInstance();
        // Before the SDK is initialized, the delivery is saved in the store with its time instead
        // of being recorded as an event.
        if (sdk.isInitialized()) {
            Map<String, String> properties = new HashMap<>();
            properties.put("i", messageId);
            sdk.getEventTracker().recordWithSegments("push_notification_received", properties);
        } else {
            MautoStore.addDeliveryPushEvent(messageId, System.currentTimeMillis(), context);
        }
    }
}
