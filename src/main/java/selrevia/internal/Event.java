/*
 * Converts a tracked event between its in-memory form and a flat JSON object. An event carries a
 * name, a millisecond timestamp, user details and seven typed property maps. fromJson reads user
 * fields from top-level keys and sorts each non-null "eventData" value into one map by its runtime
 * class. toJson writes the same keys back and merges all the maps into one "eventData" object. The
 * constructor calls SdkInit.checkInitialized, so both direct creation and fromJson need the SDK
 * set up first. Equality and hashing look only at name, timestamp and string properties.
 */
package selrevia.internal;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import app.time.Clock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Event {

    public String                 name;
    public long                   timestamp;

    /**
     * Raw maps keyed by property name. fromJson either fills all seven or leaves all seven null
     * when "eventData" is absent or null, and toJson skips any map that is null.
     */
    public Map                    intProperties;
    public Map                    doubleProperties;
    public Map                    longProperties;
    public Map                    booleanProperties;

    public Map                    jsonObjectProperties;
    public Map                    jsonArrayProperties;

    public Map                    stringProperties;

    public UserDetails user;

    /**
     * Stamps the event with Clock.now(). fromJson keeps this value as the fallback when
     * "eventTime" is missing or cannot be parsed.
     */
    Event(String name) {
        SdkInit.checkInitialized();

        this.name = name;
        this.timestamp = Clock.now();
    }

    static Event fromJson(JSONObject json) {
        Event event;

        try {
            // The name starts out null so that an input without "eventName" is rejected by the
            // final check below.
            event = new Event(null);
            if (!json.isNull("eventName")) {
                event.name = json.getString("eventName");
            }
            try {
                // optString yields an empty string for a missing key. Any exception here,
                // including a null date, leaves the constructor's timestamp in place.
                Date date = DataUtils.parseDate(json.optString("eventTime"));
                event.timestamp = date.getTime();
            } catch (Exception e) {
                // use current timestamp
            }

            // A UserDetails is attached even when the JSON has no user keys, so every event this
            // method returns has a non-null user.
            UserDetails user = new UserDetails();
            if (json.has("firstName")) {
                user.firstName = json.getString("firstName");
            }
            if (json.has("lastName")) {
                user.lastName = json.getString("lastName");
            }
            if (json.has("email")) {
                user.email = json.getString("email");
            }
            if (json.has("phone")) {
                user.phone = json.getString("phone");
            }
            if (json.has("country")) {
                user.country = json.getString("country");
            }
            if (json.has("state")) {
                user.state = json.getString("state");
            }
            if (json.has("city")) {
                user.city = json.getString("city");
            }
            if (json.has("gender")) {
                // The string is upper-cased before the constant lookup, and toJson writes the
                // lower-cased constant name, so the two directions round-trip.
                user.gender = Gender.valueOf(json.getString("gender").toUpperCase());
            }
            if (json.has("birthday")) {
                user.birthday = DataUtils.parseDate(json.getString("birthday"));
            }
            if (json.has("company")) {
                user.company = json.getString("company");
            }
            if (json.has("hashedPhone")) {
                user.hashedPhone = json.getString("hashedPhone");
            }
            if (json.has("hashedEmail")) {
                user.hashedEmail = json.getString("hashedEmail");
            }
            if (json.has("smsOptIn")) {
                user.smsOptIn = json.getBoolean("smsOptIn");
            }
            if (json.has("emailOptIn")) {
                user.emailOptIn = json.getBoolean("emailOptIn");
            }
            if (json.has("pushOptIn")) {
                user.pushOptIn = json.getBoolean("pushOptIn");
            }
            if (json.has("webPushOptIn")) {
                user.webPushOptIn = json.getBoolean("webPushOptIn");
            }
            if (json.has("userId")) {
                user.userId = json.getString("userId");

            }
            // Attribute values are stored exactly as org.json returns them, so nested objects stay
            // JSONObject or JSONArray.
            if (json.has("attributes")) {
                JSONObject attrs = json.getJSONObject("attributes");
                Iterator keys = attrs.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    user.userAttributes.put(key, attrs.get(key));
                }
            }
            event.user = user;

            if (!json.isNull("eventData")) {
                JSONObject jsonData = json.getJSONObject("eventData");

                HashMap stringProperties = new HashMap();
                HashMap intProperties = new HashMap();
                HashMap doubleProperties = new HashMap();
                HashMap booleanProperties = new HashMap();
                HashMap longProperties = new HashMap();
                HashMap jsonObjectProperties = new HashMap();
                HashMap jsonArrayProperties = new HashMap();

                Iterator eventKeys = jsonData.keys();
                while (eventKeys.hasNext()) {
                    String key = (String) eventKeys.next();
                    // Keys holding JSON null are dropped, so such a key vanishes after a round
                    // trip through this method.
                    if (!jsonData.isNull(key)) {
                        Object val = jsonData.opt(key);
                        // Each value lands in exactly one map, chosen by its runtime class. For
                        // example, 3 parsed as an Integer goes to intProperties and 2.5 parsed as
                        // a Double goes to doubleProperties.
                        if (val instanceof Double) {
                            doubleProperties.put(key, jsonData.getDouble(key));
                        } else if (val instanceof Integer) {
                            intProperties.put(key, jsonData.getInt(key));
                        } else if (val instanceof Long) {
                            longProperties.put(key, jsonData.getLong(key));
                        } else if (val instanceof Boolean) {
                            booleanProperties.put(key, jsonData.getBoolean(key));
                        } else if (val instanceof JSONObject) {
                            jsonObjectProperties.put(key, jsonData.getJSONObject(key));
                        } else if (val instanceof JSONArray) {
                            jsonArrayProperties.put(key, jsonData.getJSONArray(key));
                        } else {
                            // Values that match none of the checks above, normally strings, are
                            // read with getString.
                            stringProperties.put(key, jsonData.getString(key));
                        }
                    }
                }

                // The maps are assigned only after the loop finishes, and they replace any maps
                // the event already held.
                event.stringProperties = stringProperties;
                event.doubleProperties = doubleProperties;
                event.intProperties = intProperties;
                event.longProperties = longProperties;
                event.booleanProperties = booleanProperties;
                event.jsonObjectProperties = jsonObjectProperties;
                event.jsonArrayProperties = jsonArrayProperties;
            }
        } catch (JSONException | IllegalArgumentException je) {
            // Any JSON error, or a gender that names no constant, discards the whole event rather
            // than returning a partly filled one.
            event = null;
            SelreVia.getInstance().logger.error("Got exception converting JSON to an Event", je);

        }

        // Returns null for three cases: a caught parse error, a missing "eventName", or an empty
        // one. Callers must handle null.
        if (event == null || event.name == null || event.name.length() <= 0) {
            return null;
        }

        return event;
    }

    /**
     * Always returns a JSONObject. After a JSONException it is logged and the keys written so far
     * are returned.
     */
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // In org.json, putting a null value removes the key, so an event with a null name
            // produces no "eventName" key, and fromJson then rejects it.
            json.put("eventName", name);
            // fromJson reads this key back through DataUtils.parseDate. If that fails, the reader
            // substitutes its own current time.
            json.put("eventTime", DataUtils.formatTimestamp(timestamp));

            UserDetails user = this.user;
            if (user != null) {
                // User fields are written only when set, so unset fields are absent rather than
                // JSON null.
                if (user.firstName != null) {
                    json.put("firstName", user.firstName);
                }
                if (user.lastName != null) {
                    json.put("lastName", user.lastName);
                }
                if (user.email != null) {
                    json.put("email", user.email);
                }
                if (user.phone != null) {
                    json.put("phone", user.phone);
                }
                if (user.country != null) {
                    json.put("country", user.country);
                }
                if (user.state != null) {
                    json.put("state", user.state);
                }
                if (user.city != null) {
                    json.put("city", user.city);
                }
                if (user.gender != null) {
                    json.put("gender", user.gender.toString().toLowerCase());
                }
                if (user.birthday != null) {
                    json.put("birthday", DataUtils.formatDate(user.birthday));
                }
                if (user.company != null) {
                    json.put("company", user.company);
                }
                if (user.hashedPhone != null) {
                    json.put("hashedPhone", user.hashedPhone);
                }
                if (user.hashedEmail != null) {
                    json.put("hashedEmail", user.hashedEmail);
                }
                if (user.smsOptIn != null) {
                    json.put("smsOptIn", user.smsOptIn);
                }
                if (user.emailOptIn != null) {
                    json.put("emailOptIn", user.emailOptIn);
                }
                if (user.pushOptIn != null) {
                    json.put("pushOptIn", user.pushOptIn);
                }
                if (user.webPushOptIn != null) {
                    json.put("webPushOptIn", user.webPushOptIn);
                }
                if (user.userId != null) {
                    json.put("userId", user.userId);
                }
                if (user.userAttributes != null) {
                    json.put("attributes", DataUtils.toJson(user.userAttributes));
                }
            }

            // All maps share one namespace and are merged in the order string, int, double,
            // boolean, long, object, array. A key present in both stringProperties and
            // intProperties therefore ends up with the int value.
            JSONObject data = new JSONObject();

            if (stringProperties != null) {
                for (Iterator newKeys = stringProperties.entrySet().iterator(); newKeys.hasNext();) {
                    Map.Entry entry = (Map.Entry) newKeys.next();
                    data.put((String) entry.getKey(), entry.getValue());
                }
            }
            if (intProperties != null) {
                for (Iterator newKeys = intProperties.entrySet().iterator(); newKeys.hasNext();) {
                    Map.Entry entry = (Map.Entry) newKeys.next();
                    data.put((String) entry.getKey(), entry.getValue());
                }
            }
            if (doubleProperties != null) {
                for (Iterator newKeys = doubleProperties.entrySet().iterator(); newKeys.hasNext();) {
                    Map.Entry entry = (Map.Entry) newKeys.next();
                    data.put((String) entry.getKey(), entry.getValue());
                }
            }
            if (booleanProperties != null) {
                for (Iterator newKeys = booleanProperties.entrySet().iterator(); newKeys.hasNext();) {
                    Map.Entry entry = (Map.Entry) newKeys.next();
                    data.put((String) entry.getKey(), entry.getValue());
                }
            }
            if (longProperties != null) {
                for (Iterator newKeys = longProperties.entrySet().iterator(); newKeys.hasNext();) {
                    Map.Entry entry = (Map.Entry) newKeys.next();
                    data.put((String) entry.getKey(), entry.getValue());
                }
            }
            if (jsonObjectProperties != null) {
                for (Iterator newKeys = jsonObjectProperties.entrySet().iterator(); newKeys.hasNext();) {
                    Map.Entry entry = (Map.Entry) newKeys.next();
                    data.put((String) entry.getKey(), entry.getValue());
                }
            }
            if (jsonArrayProperties != null) {
                for (Iterator newKeys = jsonArrayProperties.entrySet().iterator(); newKeys.hasNext();) {
                    Map.Entry entry = (Map.Entry) newKeys.next();
                    data.put((String) entry.getKey(), entry.getValue());
                }
            }

            // "eventData" is written only when at least one property exists. Reading the result
            // back leaves all maps null, so empty maps do not survive a round trip as empty.
            Iterator dataKeys = data.keys();
            if (dataKeys.hasNext()) {
                json.put("eventData", data);
            }
        } catch (JSONException je) {
            SelreVia.getInstance().logger.error("Got exception converting an Event to JSON", je);
        }
        return json;
    }

    // Events are equal if they have the same name, timestamp, and string properties
    @Override
    public boolean equals(Object other) {
        return other != null
                && other instanceof Event
                && Objects.equals(this.name, ((Event) other).name)
                && this.timestamp == ((Event) other).timestamp
                && Objects.equals(this.stringProperties, ((Event) other).stringProperties)
                ;
    }

    @Override
    public int hashCode() {
        // XORs the name hash, the string-map hash and the low 32 bits of the timestamp, using 1
        // for a null or zero part. These are the same three fields equals compares. For example, a
        // timestamp of 0x100000005 contributes 5.
        int hashCode = this.name != null ? this.name.hashCode() : 1;
        hashCode ^= this.stringProperties != null ? this.stringProperties.hashCode() : 1;
        hashCode ^= this.timestamp != 0 ? (int) this.timestamp : 1;
        return hashCode;
    }

}
