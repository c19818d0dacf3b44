package selrevia.internal;

/**
 * The intent keys an opened notification is carried under.
 */
public final class NotificationData {
    /** The notification: a Bundle holding the parcelled message under this same key. */
    public static final String KEY_NOTIFICATION = "selrevia.notification";
    /** 0 for the notification itself, else the button's index. */
    public static final String KEY_ACTION_INDEX = "selrevia.notification.action_index";
    /** The intent that carries the two above, nested in the one that starts the app. */
    public static final String KEY_INTENT = "selrevia.notification.intent";

    private NotificationData() {
    }
}
