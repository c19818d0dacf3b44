/*
 * Sits between callers and MautoStore. recordEvent stamps each event with Clock.now() and hands
 * all its maps and user details to the store. takeEncodedEvents drains the stored events into a
 * single URL-encoded JSON array string, and pendingCount reports how many entries the store holds.
 */
package selrevia.internal;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.time.Clock;

import org.json.JSONArray;

class EventQueue {

    private final MautoStore eventStore;

    EventQueue(MautoStore eventStore) {
        this.eventStore = eventStore;
    }

    /**
     * The fetched events are removed from the store before the encoded string is returned. If the
     * caller then fails to deliver the string, those events are no longer stored.
     */
    String takeEncodedEvents() {
        List events = this.eventStore.getEvents();
        JSONArray jsonEvents = new JSONArray();
        Iterator iterator = events.iterator();
        while (iterator.hasNext()) {
            jsonEvents.put(((Event) iterator.next()).toJson());
        }
        String encodedEvents = jsonEvents.toString();
        this.eventStore.removeEvents(events);
        try {
            // Java guarantees UTF-8 support, so the empty catch does not run in practice.
            encodedEvents = URLEncoder.encode(encodedEvents, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return encodedEvents;
    }

    void recordEvent(String eventName, Map stringProperties, Map intProperties, Map doubleProperties, Map booleanProperties, Map longProperties, Map jsonObjectProperties, Map jsonArrayProperties, UserDetails user, SdkInit.Callback fetchCallback) {
        // The initialization check runs only when no fetchCallback is given.
        if (fetchCallback == null) {
            SdkInit.checkInitialized();
        }

        long time = Clock.now();
        this.eventStore.addEvent(eventName, stringProperties, intProperties, doubleProperties, booleanProperties, longProperties, jsonObjectProperties, jsonArrayProperties, user, time);
    }

    int pendingCount() {
        return this.eventStore.getEventStrings().length;
    }

}
