/*
 * Static helpers shared across the package convert between JSON and segmentation maps, filter
 * values down to seven supported types (Boolean, Integer, Long, Double, String, JSONObject,
 * JSONArray), format and parse timestamps with one shared pattern, classify the device, and load
 * notification images. isSupportedValue is the common filter behind toMap, toJson and
 * removeInvalidEntries, so changing it changes all three. Several methods change the map they are
 * given instead of copying it, so callers see the removals.
 */
package selrevia.internal;

import android.app.Notification;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.ImageRequest;
import tasks.TaskAwaiter;

abstract class DataUtils {
    /**
     * formatDate and parseDate share this one formatter. SimpleDateFormat keeps mutable state, so
     * both lock on this object, and any new use must lock on it too. ZZZ writes the zone as an RFC
     * 822 offset such as +0100, placed right after the milliseconds.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZ", Locale.ENGLISH);
    private static final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    /**
     * buildRequest starts every image download on this pool, so at most eight run at once and the
     * rest wait in its queue.
     */
    public static ExecutorService threadPool = Executors.newFixedThreadPool(8);

    /**
     * Lines are rejoined with one \n between them and none after the last, so CRLF input comes
     * back with LF endings and "a\nb\n" returns "a\nb". The stream is not closed here; the caller
     * keeps ownership of it.
     */
    static String readStream(InputStream in) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line = "";
        StringBuilder stringBuilder = new StringBuilder();
        try {
            while ((line = reader.readLine()) != null) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append("\n");
                }
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            // On a read error the text gathered so far is still returned, so the result can be a
            // partial body.
            SelreVia.getInstance().logger.error("", e);
        }
        return stringBuilder.toString();
    }

    /**
     * The Long counts milliseconds since the epoch and is unboxed when the Date is built, so it
     * must not be null.
     */
    public static String formatTimestamp(Long timestamp) {

        final Date date = new Date(timestamp);

        return formatDate(date);
    }

    public static String prefixed(String key) {
        return EventRecorder.systemEventPrefix + key;
    }

    public static String formatDate(Date date) {
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(date);
        }
    }

    /**
     * Builds a comma-joined key list for log output. A null map gives "none", an empty map gives
     * "", and keys a and b give "a,b" in the map's own iteration order.
     */
    public static String keysToString(Map<String, Object> data) {
        if (data == null) {
            return "none";
        }
        StringBuilder log = new StringBuilder();
        for (String key : data.keySet()) {
            log.append(key);
            log.append(",");
        }
        if (log.length() > 0) {
            // Removes the trailing comma left by the loop; the guard keeps an empty map from
            // shortening an empty builder.
            log.setLength(log.length() - 1);
        }
        return log.toString();
    }

    /**
     * Trims surrounding white space from an event key.
     */
    static String sanitizeKey(String key) {
        return key == null ? null : key.trim();
    }

    /**
     * Trims surrounding white space from every segmentation key, in place.
     */
    static void normalizeKeys(Map<String, Object> data) {
        // Iterates over a copy of the keys because the body removes and inserts entries, which
        // would break a live key-set iterator. A key like " color " moves to "color" and replaces
        // any value already stored there; a whitespace-only key becomes "".
        for (String key : new java.util.ArrayList<>(data.keySet())) {
            if (key != null && !key.equals(key.trim())) {
                data.put(key.trim(), data.remove(key));
            }
        }
    }

    static Map<String, Object> removeKeys(Map<String, Object> data, String[] keys) {
        // A null map or a null key list returns the input as it is; otherwise the same map is
        // changed and returned.
        if ((data == null) || (keys == null)) {
            return data;
        }
        for (String key : keys) {
            data.remove(key);
        }
        return data;
    }

    /**
     * Builds a new HashMap. Values outside the supported types, including JSONObject.NULL, are
     * skipped, and nested objects and arrays stay JSON types instead of being converted.
     */
    public static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> data = new HashMap<>();
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            String k = it.next();
            try {
                Object v = json.get(k);

                if (isSupportedValue(v)) {
                    data.put(k, v);
                }
            } catch (JSONException ignored) {
            }
        }
        return data;
    }

    public static void attachBigPicture(Notification.Builder builder, push.Push.Message message, ImageRequest pictureRequest) {
        if (pictureRequest == null) {
            return;
        }
        try {
            // Blocks the calling thread for up to five seconds while the download finishes; the
            // result is cast to Bitmap.
            Bitmap bigPicture = (Bitmap) TaskAwaiter.await(pictureRequest.getTask(), 5L, TimeUnit.SECONDS);
            Notification.BigPictureStyle style = new Notification.BigPictureStyle()
                    .bigPicture(bigPicture)
                    .setBigContentTitle(message.getTitle())
                    .setSummaryText(message.getMessage());

            builder.setStyle(style);
        } catch (ExecutionException e) {
            Objects.toString(e.getCause());
        } catch (InterruptedException e) {
            pictureRequest.close();
            Thread.currentThread().interrupt();
        } catch (TimeoutException e) {
            pictureRequest.close();
        }
    }

    /**
     * Puts each entry into the map for its runtime type. The types don't overlap, so the order of
     * the checks does not change the result. Null values, Float, Short and any other type go to
     * remainder, or are dropped when remainder is null. Calls are serialized on the DataUtils
     * class.
     */
    protected static synchronized void sortByType(Map<String, Object> from, Map<String, String> strings, Map<String, Integer> ints, Map<String, Double> nums, Map<String, Long> longs, Map<String, Boolean> bools, Map<String, JSONObject> objs, Map<String, JSONArray> arrays, Map<String, Object> remainder) {
        for (Map.Entry<String, Object> entry : from.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Integer) {
                ints.put(key, (Integer) value);
            } else if (value instanceof Double) {
                nums.put(key, (Double) value);
            } else if (value instanceof Long) {
                longs.put(key, (Long) value);
            } else if (value instanceof String) {
                strings.put(key, (String) value);
            } else if (value instanceof Boolean) {
                bools.put(key, (Boolean) value);
            } else if (value instanceof JSONObject) {
                objs.put(key, (JSONObject) value);
            } else if (value instanceof JSONArray) {
                arrays.put(key, (JSONArray) value);
            } else if (remainder != null) {
                remainder.put(key, value);
            }
        }
    }

    static boolean isTablet(Context context) {
        if (context == null) {
            return false;
        }
        Configuration configuration = context.getResources().getConfiguration();
        // 15 masks the size bits of screenLayout; values 3 and above are the large and xlarge size
        // classes, so a normal-size phone (2) returns false.
        int layoutSize = configuration.screenLayout & 15;
        return (layoutSize >= 3);
    }

    /**
     * Null fails every instanceof test, so a null value is never supported.
     */
    private static boolean isSupportedValue(Object value) {
        return ((value instanceof Boolean)
                || (value instanceof Integer) || (value instanceof Long)
                || (value instanceof Double) || (value instanceof String)
                || (value instanceof JSONObject) || (value instanceof JSONArray));
    }

    /**
     * Returns null when the text does not match the shared pattern, so callers must check for
     * null.
     */
    public static Date parseDate(String date) {
        synchronized (DATE_FORMAT) {
            try {
                return DATE_FORMAT.parse(date);
            } catch (ParseException e) {
                return null;
            }
        }
    }

    static boolean isTelevision(Context context) {
        if (context == null) {
            return false;
        }
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager == null) {
            return false;
        }
        // A null context or a missing UiModeManager gives false instead of throwing.
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Debug mode is read only from segmentation that isMautoSource accepts. The debug value is
     * cast to String, so it must be a String or absent, and only "true" or "1" turn it on.
     */
    public static boolean isDebugMode(Map<String, Object> segmentation) {
        boolean debugMode = false;
        if (DataUtils.isMautoSource(segmentation)) {
            String s = (String) segmentation.get("debug");
            if(s != null) {
                debugMode = s.equals("true") || s.equals("1");
            }
        }
        return debugMode;
    }

    public static ImageRequest buildRequest(String uri) {
        // create may return null; then nothing is started and null is returned, which
        // attachBigPicture treats as no picture.
        ImageRequest result = ImageRequest.create(uri);
        if (result != null) {
            result.start(threadPool);
        }
        return result;
    }

    /**
     * True only for a map with at most two keys whose source is exactly "MAuto". For example,
     * {source=MAuto, debug=1} qualifies, but adding any third key makes it false. The map must not
     * be null.
     */
    public static boolean isMautoSource(Map<String, Object> segmentation) {
        String source = (String) segmentation.get("source");
        return segmentation.keySet().size() < 3 && source != null && source.equals("MAuto");
    }

    /**
     * Removes unsupported entries from the caller's map itself before wrapping it, so the argument
     * changes as a side effect.
     */
    public static JSONObject toJson(Map<String, Object> data) {
        final Iterator<Map.Entry<String, Object>> dataIterator = data.entrySet().iterator();
        while (dataIterator.hasNext()) {
            Map.Entry<String, Object> entry = dataIterator.next();
            if (!isSupportedValue(entry.getValue())) {
                dataIterator.remove();
            }
        }
        return new JSONObject(data);
    }

    static boolean removeInvalidEntries(Map<String, Object> data) {
        if (data == null) {
            return false;
        }
        boolean cleansed = false;
        Set<Map.Entry<String, Object>> set = data.entrySet();
        Iterator<Map.Entry<String, Object>> it = set.iterator();
        while (it.hasNext()) {
            boolean remove = false;
            Map.Entry<String, Object> e = (Map.Entry) it.next();
            String key = e.getKey();
            Object value = e.getValue();
            // A key is rejected when it is null, empty or longer than 50 characters, so a
            // 51-character key is dropped even if its value is valid.
            if (key == null || key.isEmpty() || key.length() > 50) {
                remove = true;
            } else if (!isSupportedValue(value)) {
                remove = true;
            }
            if (remove) {
                it.remove();
                cleansed = true;
            }
        }
        // One warning covers all removals; the return value tells the caller whether anything was
        // dropped.
        if (cleansed) {
            SelreVia.getInstance().logger.warning("Unsupported data types were removed from provided segmentation");
        }
        return cleansed;
    }
}
