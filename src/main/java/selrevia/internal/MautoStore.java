/*
 * Keeps SDK state in two private SharedPreferences files. The instance's main store holds a
 * ":::"-joined queue of connections, a ":::"-joined queue of JSON events, in-app messages and a
 * few settings. The messaging file, also reachable statically from any Context, holds cached push
 * messages, consent, referrer, server url and the string sets of pending push interactions that
 * EventRecorder replays. Queues change by read, split, edit as a list, join and write back with
 * apply. The connection and event queues drop their oldest entry when a count limit or the
 * configured storage size is reached, and cached push messages are kept as a Gson JSON map keyed
 * by message id.
 */
package selrevia.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.screen.PushMessage;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

class MautoStore {

    /**
     * One Gson instance serves all reads and writes of in-app and push message JSON.
     */
    private static final Gson gson = new Gson();
    private static final String STORE = "MAUTO_STORE";
    /**
     * Mutable and static, so a change affects every store; at the default of 1000, a new
     * connection replaces the oldest once 1000 are queued.
     */
    static int maxConnections = 1000;
    private final SharedPreferences store;
    private final SharedPreferences messagingProvider;
    /**
     * Parent of the app's files directory, from which isStorageFull locates the preference XML
     * files to measure.
     */
    private final String parentPath;
    Logger logger;

    MautoStore(Context forContext, Logger l) {
        if (forContext == null) {
            throw new IllegalArgumentException("must provide valid context");
        }

        store = forContext
            .getSharedPreferences(STORE, Context.MODE_PRIVATE);

        messagingProvider = getMessagingPrefs(forContext);

        parentPath = getAppDataParentPath(forContext);
        logger = l;
    }

    /* Adding and getting Connections */

    private synchronized boolean isConnectionLimitReached(int connectionsSize) {
        // True either at the count limit or when storage is full regardless of count, so with
        // storage over its limit each add swaps out one entry instead of growing the queue.
        return connectionsSize >= maxConnections || isStorageFull(parentPath);
    }

    public boolean hasNoConnections() {
        // An empty stored string is how an empty queue is represented, matching what join writes
        // for an empty list.
        String cons = store.getString("CONNECTIONS", "");
        return (cons.length() == 0);
    }

    public String[] getConnections() {
        String cons = store.getString("CONNECTIONS", "");

        if (cons.length() == 0) {
            return new String[0];
        }

        // Entries must not contain ":::", because the same separator joins and splits them.
        return cons.split(":::");
    }

    public synchronized void addConnection(String connection) {
        if (connection == null || connection.length() <= 0) {
            return;
        }

        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and would
        // reject remove and add.
        List<String> conns = new ArrayList<>(Arrays.asList(getConnections()));

        // Only one entry is dropped per add, so at the limit the count stays the same and the
        // oldest is replaced. An empty list has nothing to drop.
        if(!conns.isEmpty() && isConnectionLimitReached(conns.size())) {
            // Example: with 1000 queued and maxConnections at 1000, index 0 goes and the new one
            // is appended, leaving 1000.
            conns.remove(0);
        }

        conns.add(connection);

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next getConnections already sees this value.
        store.edit().putString("CONNECTIONS", join(conns, ":::")).apply();
    }

    /**
     * Utility function to create delimited string
     *
     * @param c   collection to go through
     * @param sep separator to be used for separating objects
     * @return delimited string
     */
    static String join(Collection c, String sep) {
        // The counter stops the separator after the last element: ["a","b","c"] with ":::" gives
        // "a:::b:::c", and an empty collection gives "".
        StringBuilder res = new StringBuilder();

        int i = 0;
        for (Object o : c) {
            res.append(o);
            i++;
            if (i < c.size()) {
                res.append(sep);
            }
        }

        return res.toString();
    }

    /**
     * Replaces the whole queue without applying the connection limit; an empty list stores "",
     * which reads back as no connections.
     */
    protected synchronized void setConnections(List<String> conns) {
        if (conns == null) {
            return;
        }

        store.edit().putString("CONNECTIONS", join(conns, ":::")).apply();
    }

    protected synchronized void setConnectionsArray(String[] conns) {
        if (conns == null) {
            return;
        }

        setConnections(new ArrayList<>(Arrays.asList(conns)));
    }

    /**
     * List.remove drops only the first equal entry, so a duplicated connection stays queued once
     * more.
     */
    public synchronized void removeConnection(String connection) {
        if (connection == null || connection.length() <= 0) {
            return;
        }

        List<String> conns = new ArrayList<>(Arrays.asList(getConnections()));

        if (conns.remove(connection)) { // will only return true if element was present and removed
            store.edit().putString("CONNECTIONS", join(conns, ":::")).apply();
        }
    }

    public String[] getEventStrings() {
        String evts = store.getString("EVENTS", "");

        if (evts.length() == 0) {
            return new String[0];
        }

        return evts.split(":::");
    }

    /* Adding and getting Events */

    private synchronized boolean isEventLimitReached(int eventsSize) {
        // The event cap is fixed at 100, independent of maxConnections.
        return eventsSize >= 100 || isStorageFull(parentPath);
    }

    /**
     * JSON that fails to parse, or that Event.fromJson turns into null, is skipped without
     * logging. Sorting by timestamp puts the oldest event at index 0, which appendEvent relies on;
     * Collections.sort is stable, so equal timestamps keep their stored order.
     */
    public List getEvents() {
        String[] eventStrings = getEventStrings();
        List<Event> events = new ArrayList<>(eventStrings.length);

        for (String eventString : eventStrings) {
            try {
                JSONObject j = new JSONObject(eventString);
                Event e = Event.fromJson(j);

                if (e != null) {
                    events.add(e);
                }
            } catch (JSONException ignored) {
            }
        }

        // sort events by timestamp
        Collections.sort(events, new Comparator<Event>() {
            public int compare(Event a, Event b) {
                return Long.compare(a.timestamp, b.timestamp);
            }
        });

        return events;
    }

    /**
     * Matching uses equals through removeAll. Because the list is rebuilt from getEvents, a
     * rewrite also drops stored entries that failed to parse and leaves the queue sorted by
     * timestamp.
     */
    public synchronized void removeEvents(Collection evts) {
        if (evts == null || evts.size() <= 0) {
            return;
        }

        List events = getEvents();

        if (events.removeAll(evts)) { // will only return true if at least one element was removed
            store.edit().putString("EVENTS", joinEvents(events, ":::")).apply();
        }
    }

    /**
     * Each element must be an Event, or the cast throws ClassCastException.
     */
    static String joinEvents(Collection c, String sep) {
        List<String> eventStrings = new ArrayList<>();

        for (Object o : c) {
            eventStrings.add(((Event) o).toJson().toString());
        }

        return join(eventStrings, sep);
    }

    /**
     * Not synchronized itself; addEvent, which is, calls it. Example: with 100 stored events,
     * index 0, the earliest timestamp, is removed before the new one is added, leaving 100.
     */
    void appendEvent(Event event) {
        List events = getEvents();

        if (!events.isEmpty() && isEventLimitReached(events.size())) {
            events.remove(0);
        }

        // The new event goes last even if its timestamp is earlier; the next getEvents sorts it
        // into place.
        events.add(event);

        store.edit().putString("EVENTS", joinEvents(events, ":::")).apply();
    }

    /**
     * Any typed map may be null when the event had no segmentation; the Event takes these maps as
     * given.
     */
    public synchronized void addEvent(String key, Map segmentation, Map segmentationInt, Map segmentationDouble, Map segmentationLong, Map segmentationBool,
                                      Map segmentationJsonObject, Map segmentationJsonArray, UserDetails userDetails, long timestamp) {
        Event e = new Event(key);

        e.stringProperties = segmentation;
        e.intProperties = segmentationInt;
        e.doubleProperties = segmentationDouble;
        e.longProperties = segmentationLong;
        e.booleanProperties = segmentationBool;
        e.jsonObjectProperties = segmentationJsonObject;
        e.jsonArrayProperties = segmentationJsonArray;

        e.timestamp = timestamp;
        e.user = userDetails;

        appendEvent(e);
    }

    /**
     * A null value removes the key rather than storing null.
     */
    public synchronized void putOrRemovePref(String key, String val) {
        if (val == null) {
            store.edit().remove(key).apply();
        } else {
            store.edit().putString(key, val).apply();
        }
    }

    /**
     * Returns null when the key has never been stored.
     */
    public synchronized String getPref(String key) {
        return store.getString(key, null);
    }

    String getAdvertisingId() {
        return store.getString("ADVERTISING_ID", "");
    }

    void setAdvertisingId(String advertisingId) {
        store.edit().putString("ADVERTISING_ID", advertisingId).apply();
    }

    String getDynamicConfig() {
        return store.getString("DYNAMIC_CONFIG", "");
    }

    void setDynamicConfig(String config) {
        store.edit().putString("DYNAMIC_CONFIG", config).apply();
    }

    /**
     * Stored under a key suffixed with deviceId, so each device id has its own map; any exception
     * is logged and nothing is written.
     */
    void storeInAppMessages(LinkedHashMap inAppMessages, String deviceId) {
        try {
            int inAppMessagesCount = inAppMessages.size();
            if (isInAppLimitReached(inAppMessagesCount)) {
                // LinkedHashMap iterates in insertion order, so the earliest entries go first.
                // Example: with 13 messages the loop runs 3 times and 10 remain; at exactly 10 it
                // runs 0 times. The caller's map is changed in place.
                Iterator<String> iterator = inAppMessages.keySet().iterator();
                inAppMessagesCount = inAppMessages.size();
                // drop the oldest entries so that at most 10 remain
                for (int i = inAppMessagesCount - 10; i > 0; i--) {
                    if (!iterator.hasNext()) break;
                    iterator.next();
                    iterator.remove();
                }
            }
            store.edit().putString("IN_APP_MESSAGES" + deviceId, gson.toJson(inAppMessages)).apply();
        }catch (Exception e){
            SelreVia.getInstance().logger.error("Error setting IAMessages");
        }
    }

    private synchronized boolean isInAppLimitReached(int inAppMessagesCount) {
        return inAppMessagesCount >= 10;
    }

    /**
     * Static synchronized locks on the class, so instance-level locks do not exclude it. Returns
     * false when there is no config or maxStorageKb is not positive, which turns the size check
     * off.
     */
    private static synchronized boolean isStorageFull(String parentPath) {
        if (SelreVia.getInstance().getConfig() == null) {
            return false;
        }

        if (!(SelreVia.getInstance().getConfig().maxStorageKb > 0)) {
            return false;
        }

        double storeFileSize = getPrefsFileSizeKb(STORE, parentPath);
        double messagingFileSize = getPrefsFileSizeKb("mauto.internal.api.messaging", parentPath);

        // A missing file reports -1; only a positive messaging size is added, while a missing main
        // file leaves -1 in the sum. Example: 300 KB plus 50 KB is 350, which counts as full when
        // maxStorageKb is 256.
        if (messagingFileSize > 0) storeFileSize += messagingFileSize;

        return storeFileSize > SelreVia.getInstance().getConfig().maxStorageKb;
    }

    private static synchronized double getPrefsFileSizeKb(String prefsFileName, String parentPath) {
        try {
            if(parentPath != null) {
                // Preference files are looked up as parentPath/shared_prefs/NAME.xml under the app
                // data directory.
                File file = new File(String.format("%s/shared_prefs/%s.xml", parentPath, prefsFileName));
                if (file.exists()) {
                    double bytes = file.length();
                    return bytes / 1024.0;
                }
            }
        } catch (Exception e) {
            //ignore
        }
        // -1 covers a null parent path, a missing file and any exception while reading its size.
        return -1;
    }

    LinkedHashMap getInAppMessages(String deviceId){

        String inAppMessagesString;
        try {
            inAppMessagesString = store.getString("IN_APP_MESSAGES" + deviceId, "");

            if(inAppMessagesString != null){
                Type typeOfHashMap = new TypeToken<LinkedHashMap>() {}.getType();
                // An empty stored string makes Gson return null, so a device id with nothing
                // stored yields null, as does any parse failure.
                return gson.fromJson(inAppMessagesString, typeOfHashMap);
            }
        }catch (Exception ignored){

        }
        return null;
    }

    /* Install Referrer related */

    public synchronized String getInstallReferrer() {
        try {
            if(store != null) {
                return store.getString("referrer", null);
            }
        } catch(Exception e) {
            SelreVia.getInstance().logger.error("could not read install referrer, error: " + e.getLocalizedMessage());
        }
        return null;
    }

    public synchronized void clearInstallReferrer() {
        try {
            if(store != null) {
                store.edit().remove("referrer").apply();
            }
        } catch(Exception e) {
            SelreVia.getInstance().logger.error("could not read install referrer, error: " + e.getLocalizedMessage());
        }
    }

    // ----------------- Messaging -------------------

    public static synchronized String getReferrer(Context ctx) {
        SharedPreferences sp = getMessagingPrefs(ctx);
        try {
            return sp.getString("referrer", null);
        } catch(Exception e) {
            SelreVia.getInstance().logger.error("could not read install referrer, error: " + e.getLocalizedMessage());
        }
        return null;
    }

    public static synchronized void clearReferrer(Context ctx) {
        SharedPreferences sp = getMessagingPrefs(ctx);
        try {
            sp.edit().remove("referrer").apply();
        } catch(Exception e) {
            SelreVia.getInstance().logger.error("could not read install referrer, error: " + e.getLocalizedMessage());
        }
    }

    public static void setPushMessagingMode(int mode, Context ctx) {
        SharedPreferences sp = getMessagingPrefs(ctx);
        sp.edit().putInt("PUSH_MESSAGING_MODE", mode).apply();
    }

    /**
     * Defaults to false when consent was never stored.
     */
    public static Boolean hasGcmConsent(Context ctx) {
        SharedPreferences sp = getMessagingPrefs(ctx);
        return sp.getBoolean("mauto.internal.api.messaging.consent.gcm", false);
    }

    void setGcmConsent(boolean consent) {
        messagingProvider.edit().putBoolean("mauto.internal.api.messaging.consent.gcm", consent).apply();
    }

    static SharedPreferences getMessagingPrefs(Context ctx) {
        return ctx.getSharedPreferences("mauto.internal.api.messaging", Context.MODE_PRIVATE);
    }

    private static String getAppDataParentPath(Context ctx) {
        return ctx.getFilesDir().getParent();
    }

    public static synchronized void setServerUrl(String url, Context ctx) {
        SharedPreferences sp = getMessagingPrefs(ctx);
        sp.edit().putString("CACHED_SERVER_URL", url).apply();
    }

    public static synchronized String getServerUrl(Context ctx) {
        SharedPreferences sp = getMessagingPrefs(ctx);
        return sp.getString("CACHED_SERVER_URL", null);
    }

    public static synchronized void setLatestPushChannelId(String pushChannelId, Context ctx) {
        SharedPreferences sp = getMessagingPrefs(ctx);
        sp.edit().putString("LATEST_PUSH_CHANNEL_ID", pushChannelId).apply();
    }

    public static synchronized String getLatestPushChannelId(Context ctx) {
        SharedPreferences sp = getMessagingPrefs(ctx);
        return sp.getString("LATEST_PUSH_CHANNEL_ID", null);
    }

    public static synchronized void setPushTokenDate(Long timeInMillis, Context ctx) {
        SharedPreferences sp = getMessagingPrefs(ctx);
        sp.edit().putLong("PUSH_TOKEN_DATE", timeInMillis).apply();
    }

    public static synchronized long getPushTokenDate(Context ctx) {
        SharedPreferences sp = getMessagingPrefs(ctx);
        return sp.getLong("PUSH_TOKEN_DATE", 0);
    }

    public static void setPushMessagingProvider(int pushMessagingProvider, Context ctx) {
        SharedPreferences sp = getMessagingPrefs(ctx);
        sp.edit().putInt("PUSH_MESSAGING_PROVIDER", pushMessagingProvider).apply();
    }

    /**
     * Holds the class lock for the whole read-modify-write of the cached map. Any exception,
     * including unparseable stored JSON or a null forceInsert being unboxed, removes the whole
     * cache.
     */
    public static synchronized void storePushMessage(PushMessage message, Context ctx, Boolean forceInsert) {
        SharedPreferences sp = getMessagingPrefs(ctx);
        try {
            String json = sp.getString("CACHED_PUSH_MESSAGES", "");
            Type type = new TypeToken<HashMap<String, PushMessage>>() {}.getType();

            HashMap<String, PushMessage> messages = gson.fromJson(json, type);

            // Without forceInsert, a message whose id is already cached is left as stored and
            // nothing is written.
            if(!forceInsert && messages != null && messages.get(message.getId()) != null) {
                return;
            }

            // Rewriting keeps only unexpired messages plus the new one, so each store also prunes
            // expired entries.
            HashMap<String, PushMessage> activeMessages = new HashMap<>();

            if (messages != null) {
                for (Map.Entry<String, PushMessage> entry : messages.entrySet()) {
                    if (!entry.getValue().isExpired()) {
                        activeMessages.put(entry.getKey(), entry.getValue());
                    }
                }
            }

            activeMessages.put(message.getId(), message);

            sp.edit().putString("CACHED_PUSH_MESSAGES", gson.toJson(activeMessages)).apply();
        } catch(Exception e) {
            sp.edit().remove("CACHED_PUSH_MESSAGES").apply();
            SelreVia.getInstance().logger.error(e.toString());
        }
    }

    /**
     * With nothing cached Gson yields null, so messages.get throws; this is caught and logged, and
     * null is returned. An expired message also returns null.
     */
    public static synchronized PushMessage getPushMessage(String messageId, Context ctx) {
        SharedPreferences sp = getMessagingPrefs(ctx);
        try {
            String json = sp.getString("CACHED_PUSH_MESSAGES", "");
            Type type = new TypeToken<HashMap<String, PushMessage>>() {}.getType();

            HashMap<String, PushMessage> messages = gson.fromJson(json, type);

            PushMessage message = messages.get(messageId);
            if(message != null && !message.isExpired()) {
                return message;
            }
        } catch(Exception e) {
            SelreVia.getInstance().logger.error(e.toString());
        }

        return null;
    }

    /**
     * Returns the first unexpired, undismissed message in HashMap iteration order, which is
     * unspecified when several qualify. Exceptions are swallowed and give null.
     */
    public static synchronized PushMessage getCachedPushMessage(Context ctx) {
        SharedPreferences sp = getMessagingPrefs(ctx);
        try {
            String json = sp.getString("CACHED_PUSH_MESSAGES", "");
            Type type = new TypeToken<HashMap<String, PushMessage>>() {}.getType();

            HashMap<String, PushMessage> messages = gson.fromJson(json, type);
            HashMap<String, PushMessage> activeMessages = new HashMap<>();
            if (messages != null) {
                for (Map.Entry<String, PushMessage> entry : messages.entrySet()) {
                    if (!entry.getValue().isExpired() && !entry.getValue().isDismissed()) {
                        return entry.getValue();
                    }
                }
            }

        } catch(Exception e) {
        }

        return null;
    }

    public static synchronized HashMap<String, PushMessage> getPushMessages(Context ctx) {
        SharedPreferences sp = getMessagingPrefs(ctx);
        try {
            String json = sp.getString("CACHED_PUSH_MESSAGES", "");
            Type type = new TypeToken<HashMap<String, PushMessage>>() {}.getType();

            HashMap<String, PushMessage> messages = gson.fromJson(json, type);
            HashMap<String, PushMessage> activeMessages = new HashMap<>();
            if(messages != null) {
                for(Map.Entry<String, PushMessage> entry : messages.entrySet()) {
                    if(!entry.getValue().isExpired()) {
                        activeMessages.put(entry.getKey(), entry.getValue());
                    }
                }
            }

            // An empty cache yields an empty map; null comes back only when an exception was
            // caught.
            return  activeMessages;
        } catch(Exception e) {
        }

        return null;
    }

    /**
     * Each getter returns an empty set when its key was never written or has been cleared.
     */
    static Set getClickedPushEvents(Context ctx) {
        return getMessagingPrefs(ctx).getStringSet("CACHED_CLICKED_PUSH_EVENTS", Collections.<String>emptySet());
    }

    static Set getRejectedPushEvents(Context ctx) {
        return getMessagingPrefs(ctx).getStringSet("CACHED_REJECTED_PUSH_EVENTS", Collections.<String>emptySet());
    }

    static Set getDeliveryPushEvents(Context ctx) {
        return getMessagingPrefs(ctx).getStringSet("CACHED_DELIVERY_PUSH_EVENTS", Collections.<String>emptySet());
    }

    static Set getClickedCustomChannelEvents(Context ctx) {
        return getMessagingPrefs(ctx).getStringSet("CACHED_CLICKED_CUSTOM_CHANNEL", Collections.<String>emptySet());
    }

    static Set getDeliveryCustomChannelEvents(Context ctx) {
        return getMessagingPrefs(ctx).getStringSet("CACHED_DELIVERY_CUSTOM_CHANNEL", Collections.<String>emptySet());
    }

    static void clearClickedPushEvents(Context ctx) {
        getMessagingPrefs(ctx).edit()
                .remove("CACHED_CLICKED_PUSH_EVENTS")
                .apply();
    }

    static void clearRejectedPushEvents(Context ctx) {
        getMessagingPrefs(ctx).edit()
                .remove("CACHED_REJECTED_PUSH_EVENTS")
                .apply();
    }

    static void clearDeliveryPushEvents(Context ctx) {
        getMessagingPrefs(ctx).edit()
                .remove("CACHED_DELIVERY_PUSH_EVENTS")
                .apply();
    }

    static void clearClickedCustomChannel(Context ctx) {
        getMessagingPrefs(ctx).edit()
                .remove("CACHED_CLICKED_CUSTOM_CHANNEL")
                .apply();
    }

    static void clearDeliveryCustomChannel(Context ctx) {
        getMessagingPrefs(ctx).edit()
                .remove("CACHED_DELIVERY_CUSTOM_CHANNEL")
                .apply();
    }

    /**
     * Writes "p1@1700" for pushId "p1" and timestamp 1700, the id@timestamp form that
     * EventRecorder.sendCachedEvents splits on "@"; a null timestamp is written as "null".
     */
    public static synchronized void addDeliveryPushEvent(String pushId, Long timestamp, Context ctx) {
        addToStringSet("CACHED_DELIVERY_PUSH_EVENTS", String.format("%s@%s", pushId, timestamp), ctx);
    }

    public static synchronized void addRejectedPushEvent(String pushId, Long timestamp, Context ctx) {
        addToStringSet("CACHED_REJECTED_PUSH_EVENTS", String.format("%s@%s", pushId, timestamp), ctx);
    }

    /**
     * Produces id@button@timestamp; an id or button containing "@" changes the part count, and the
     * entry is skipped on replay.
     */
    public static synchronized void addClickedPushEvent(String pushId, String button, Long timestamp, Context ctx) {
        addToStringSet("CACHED_CLICKED_PUSH_EVENTS", String.format("%s@%s@%s", pushId, button, timestamp), ctx);
    }

    private static void addToStringSet(String key, String value, Context ctx) {
        SharedPreferences sp = getMessagingPrefs(ctx);
        Set<String> set = sp.getStringSet(key, Collections.<String>emptySet());
        // Copied before adding, since the set returned by getStringSet must not be modified.
        set = new HashSet<>(set);
        set.add(value);

        sp.edit().putStringSet(key, set).apply();
    }

    /**
     * Defaults to false until setAppInstallEventRecorded stores true.
     */
    Boolean wasAppInstallEventRecorded() {
        return messagingProvider.getBoolean("APP_INSTALL_EVENT_RECORDED", false);
    }

    void setAppInstallEventRecorded(boolean appInstallEventRecorded) {
        messagingProvider.edit().putBoolean("APP_INSTALL_EVENT_RECORDED", appInstallEventRecorded).apply();
    }
}
