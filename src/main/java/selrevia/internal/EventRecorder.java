/*
 * Records SDK events into the persistent store and replays push and custom-channel interactions
 * that were cached in the messaging preferences. On init, sendCachedEvents reads five string sets
 * from MautoStore and splits each "@"-joined entry into an id, an optional button or url, and a
 * timestamp. It records each entry through the inner EventSender and then clears those sets. Each
 * EventSender method ends in the synchronized recordEventInternal, which notifies registered
 * listeners, sorts segmentation values by type, stamps the current user id, appends the event to
 * sdk.store and flushes. The SDK must report itself initialized before any event is recorded.
 */
package selrevia.internal;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class EventRecorder extends SdkModule {
    static final Map pendingEvents = new HashMap();
    /**
     * Keys stripped from segmentation in recordEventInternal, but only when shouldRebuildCache is
     * false.
     */
    static final String[] reservedKeys = {"aaaaaaaaaaaaaaaaaaaaMAUTO"};
    /**
     * Static and shared by every instance; each constructor overwrites it from its AccountConfig,
     * so the most recently built recorder decides the prefix used by all of them.
     */
    public static String systemEventPrefix = "[SYS]_";
    /**
     * A set, so adding the same listener twice keeps one registration; the order in which
     * listeners are notified is not defined.
     */
    private final HashSet listeners = new HashSet();
    final EventSender sender;
    Logger logger;

    EventRecorder(SelreVia sdk, AccountConfig accountConfig) {
        super(sdk);
        logger = sdk.logger;
        systemEventPrefix = accountConfig.systemEventPrefix;
        logger.verbose("<MEvents> Initialising");

        sender = new EventSender();
    }

    @Override
    void onInit(AccountConfig accountConfig) {
        // Cached push and custom-channel interactions are replayed as soon as the module is
        // initialized.
        sendCachedEvents(sdk.context);
    }

    void sendCachedEvents(Context ctx) {
        logger.debug("<MEvents> Starting cache call");
        // Each getter falls back to an empty set when its key is missing, so with nothing cached
        // all five loops run zero times and only the clears take effect.
        Set delivery = MautoStore.getDeliveryPushEvents(ctx);
        Set clicked = MautoStore.getClickedPushEvents(ctx);
        Set rejected = MautoStore.getRejectedPushEvents(ctx);
        Set customDelivery = MautoStore.getDeliveryCustomChannelEvents(ctx);
        Set customClicked = MautoStore.getClickedCustomChannelEvents(ctx);

        for(String key : (Set<String>) delivery) {
            // Entries are written as id@timestamp by MautoStore.addDeliveryPushEvent; "p1@1700"
            // yields i=p1 and a fixed time of 1700. Anything that does not split into exactly two
            // parts, such as an id holding "@", is skipped.
            String[] pushInfo = key.split("@");
            if(pushInfo.length != 2) continue;

            Map<String, String> seg = new HashMap<>();
            seg.put("i", pushInfo[0]);

            Timestamps.Fixed timestamps = new Timestamps.Fixed(Long.parseLong(pushInfo[1]));
            sender.recordWithTime("push_notification_received", seg, timestamps, null);
        }

        for(String key : (Set<String>) clicked) {
            // Entries come from addClickedPushEvent as id@button@timestamp: "p1@b2@1700" yields
            // i=p1, b=b2 and time 1700; other part counts are skipped.
            String[] pushInfo = key.split("@");
            if(pushInfo.length != 3) continue;

            Map<String, String> seg = new HashMap<>();
            seg.put("i", pushInfo[0]);
            seg.put("b", pushInfo[1]);

            Timestamps.Fixed timestamps = new Timestamps.Fixed(Long.parseLong(pushInfo[2]));
            sender.recordWithTime("push_notification_click", seg, timestamps, null);
        }

        for(String key : (Set<String>) rejected) {
            // Same id@timestamp layout as delivery entries, written by addRejectedPushEvent.
            String[] pushInfo = key.split("@");
            if(pushInfo.length != 2) continue;

            Map<String, String> seg = new HashMap<>();
            seg.put("i", pushInfo[0]);

            Timestamps.Fixed timestamps = new Timestamps.Fixed(Long.parseLong(pushInfo[1]));
            sender.recordWithTime("push_notification_rejected", seg, timestamps, null);
        }

        for(String key : (Set<String>) customClicked) {
            // id@url@timestamp, where the url may hold "@" itself
            String[] pushInfo = key.split("@");
            if(pushInfo.length < 3) continue;

            Map<String, String> seg = new HashMap<>();
            seg.put("i", pushInfo[0]);
            seg.put("url", key.substring(pushInfo[0].length() + 1, key.lastIndexOf('@')));

            Timestamps.Fixed timestamps = new Timestamps.Fixed(Long.parseLong(pushInfo[pushInfo.length - 1]));
            sender.recordWithTime("custom_click", seg, timestamps, null);
        }

        for(String key : (Set<String>) customDelivery) {
            // Delivered custom-channel entries use id@timestamp; anything else is skipped.
            String[] pushInfo = key.split("@");
            if(pushInfo.length != 2) continue;

            Map<String, String> seg = new HashMap<>();
            seg.put("i", pushInfo[0]);

            Timestamps.Fixed timestamps = new Timestamps.Fixed(Long.parseLong(pushInfo[1]));
            sender.recordWithTime("custom_delivered", seg, timestamps, null);
        }

        // The sets are cleared only after all five loops finish, so a timestamp part that
        // Long.parseLong cannot read throws out of the method and leaves every set in place to be
        // read again next time.
        MautoStore.clearDeliveryPushEvents(ctx);
        MautoStore.clearClickedPushEvents(ctx);
        MautoStore.clearRejectedPushEvents(ctx);
        MautoStore.clearClickedCustomChannel(ctx);
        MautoStore.clearDeliveryCustomChannel(ctx);
    }

    /**
     * Synchronized on the recorder, so listener calls, filtering and the store write of one event
     * never interleave with another's. The key check runs before the initialization check.
     */
    synchronized void recordEventInternal(String key, Map segmentation, UserDetails userDetails, Timestamps.Fixed timestamps, boolean shouldRebuildCache) {
        logger.verbose("<MEvents> calling 'recordEventInternal'");

        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("Valid [Valmelio] event key is required");
        }

        logger.debug("<MEvents> Recording event with key: [" + key + "]");
        if (!sdk.isInitialized()) {
            throw new IllegalStateException("CoreProxy.sharedInstance().init must be called before recordEvent");
        }

        // forward the event to the listeners(if any):
        for (EventListener listener : (HashSet<EventListener>) listeners) {
            // Listeners get the caller's segmentation before key normalization and type sorting. A
            // null timestamp is replaced with Timestamps.now() here and again at the store write,
            // each call taking its own reading.
            listener.onEvent(key, segmentation, userDetails, (timestamps != null) ? timestamps : Timestamps.now(), shouldRebuildCache, key.startsWith(systemEventPrefix));
        }

        // With null segmentation every typed map stays null and the store receives nulls rather
        // than empty maps.
        Map segmentationFiltered = null;
        Map segmentationIntFiltered = null;
        Map segmentationDoubleFiltered = null;
        Map segmentationLongFiltered = null;
        Map segmentationBoolFiltered = null;
        Map segmentationJsonObjectFiltered = null;
        Map segmentationJsonArrayFiltered = null;

        if (segmentation != null) {
            segmentationFiltered = new HashMap();
            segmentationIntFiltered = new HashMap();
            segmentationDoubleFiltered = new HashMap();
            segmentationLongFiltered = new HashMap();
            segmentationBoolFiltered = new HashMap();
            segmentationJsonObjectFiltered = new HashMap();
            segmentationJsonArrayFiltered = new HashMap();
            Map segmentationUnsupportedFiltered = new HashMap();

            // Normalizing first lets the reserved-key removal and the type sort below both work on
            // the normalized keys.
            DataUtils.normalizeKeys(segmentation);

            if (!shouldRebuildCache) {
                // strip reserved keys from the segmentation
                DataUtils.removeKeys(segmentation, reservedKeys);
            }

            // Values whose type fits none of the typed maps land in
            // segmentationUnsupportedFiltered, which is only logged below and never passed to the
            // store.
            DataUtils.sortByType(segmentation, segmentationFiltered, segmentationIntFiltered,
                    segmentationDoubleFiltered, segmentationLongFiltered,
                    segmentationBoolFiltered, segmentationJsonObjectFiltered,
                    segmentationJsonArrayFiltered, segmentationUnsupportedFiltered);

            // Warnings about unsupported types appear only when verbose logging is enabled.
            if(segmentationUnsupportedFiltered.size() > 0 && logger.isVerboseEnabled()) {
                logger.warning("<MEvents> Event contains events segments with unsupported types:");

                Iterator unsupportedKeys = segmentationUnsupportedFiltered.keySet().iterator();
                while(unsupportedKeys.hasNext()) {
                    String usKey = (String)unsupportedKeys.next();
                    if(usKey == null) continue;

                    Object usValue = segmentationUnsupportedFiltered.get(usKey);
                    if(usValue == null) continue;

                    logger.warning("<MEvents> Event segmentation key:[" + usKey + "], value type:[" + usValue.getClass().getCanonicalName() + "]");
                }
            }

            // This pass only checks the string map and only logs; it removes nothing, so flagged
            // entries still reach the store.
            Iterator keys = segmentationFiltered.keySet().iterator();
            while (keys.hasNext()) {
                String k = (String) keys.next();

                if (k == null || k.length() == 0) {
                    logger.error("<MEvents> [Valmelio] event segmentation key cannot be null or empty, skipping");
                } else if (segmentationFiltered.get(k) == null) {
                    logger.error("<MEvents> [Valmelio] event segmentation value cannot be null, skipping");
                }
            }
        }

        if (userDetails == null) {
            userDetails = new UserDetails();
        }
        // A caller-supplied UserDetails object is changed in place: its userId is replaced with
        // the SDK's current user id.
        userDetails.userId = sdk.getUserId();

        sdk.store.addEvent(key, segmentationFiltered, segmentationIntFiltered, segmentationDoubleFiltered, segmentationLongFiltered, segmentationBoolFiltered, segmentationJsonObjectFiltered, segmentationJsonArrayFiltered, userDetails, (timestamps != null ? timestamps : Timestamps.now()).timestamp);
        // Every recorded event triggers a flush straight after it is stored.
        sdk.flush();
    }

    /**
     * Returns false when this listener was already registered.
     */
    boolean addListener(EventListener l) {
        return listeners.add(l);
    }

    interface EventListener {
        public void onEvent(String key, Map segmentation, UserDetails userDetails, Timestamps.Fixed timestamps, boolean shouldRebuildCache, boolean sysEvent);
    }

    /**
     * An inner class, so each sender records through the recorder that created it and reads the
     * shared systemEventPrefix.
     */
    public class EventSender {

        void record(String key) {
            // Passes an empty map rather than null, so the event is stored with empty typed maps
            // instead of null ones.
            this.recordWithSegments(key, new HashMap());
        }

        public void recordCustom(String key, Map segmentation) {
            // Only the leading prefix goes. With prefix "[SYS]_", the key "[SYS]_a[SYS]_b" becomes
            // "a[SYS]_b". Unlike in recordWithTime, the key is not sanitized.
            if(key.startsWith(systemEventPrefix)) {
                key = key.substring(systemEventPrefix.length());
                logger.info("[Events] custom event key starting with system event prefix, removing the prefix");
            }

            recordEventInternal(key, segmentation, null, null, true);
        }

        void recordWithTime(String key, Map segmentation, Timestamps.Fixed timestamps, UserDetails userDetails) {
            // Every sender path except recordCustom reaches this line, so those keys are sanitized
            // before recording.
            key = DataUtils.sanitizeKey(key);
            recordEventInternal(key, segmentation, userDetails, timestamps, true);
        }

        void recordWithListener(String key, UserDetails userDetails) {
            // Records with no segmentation and the current time.
            this.recordWithTime(key, null, null, userDetails);
        }

        void recordWithSegments(String key, Map segmentation) {
            this.recordWithTime(key, segmentation, null, null);
        }
    }

}
