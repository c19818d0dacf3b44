/*
 * Sends SDK log lines two ways. Every level method first posts "[LEVEL name] message" to the
 * remote log server, if one is configured, on one background thread, and only then decides whether
 * to notify the listener. Warning and error reach the listener when isEnabled holds; verbose,
 * debug and info also need isVerboseEnabled. Setting a listener makes both checks true.
 */
package selrevia.internal;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import common.LogListener;

class Logger {
    /**
     * Level names reach the listener and the remote line through toString, so renaming a constant
     * changes the emitted text.
     */
    public enum LogLevel
    {
        Verbose,
        Debug,
        Info,
        Warning,
        Error
    }

    LogListener listener = null;

    /**
     * A throwable's stack trace is appended right after the message with no separator. A null
     * message becomes "", and any exception from the listener is swallowed.
     */
    private void writeEntry(String message, Throwable e, LogLevel level) {
        try {
            if (message == null) {
                message = "";
            }

            if (e != null) {
                message += Log.getStackTraceString(e);
            }

            if (this.listener != null) {
                this.listener.onLog(message, level.toString());
            }
        } catch (Exception ex) {
            String tag = SelreVia.TAG;
            ex.toString();
        }
    }

    void setListener(LogListener listener) {
        this.listener = listener;
    }

    public void debug(String message) {
        logLocally(message, LogLevel.Debug);
        if (!isVerboseEnabled() || !isEnabled()) {
            return;
        }
        SelreVia.getInstance().isLoggingEnabled();
        writeEntry(message, null, LogLevel.Debug);
    }

    public void error(String message) {
        error(message, null);
    }

    public void error(String message, Throwable e) {
        logLocally(message, LogLevel.Error);
        if (!isEnabled()) {
            return;
        }
        SelreVia.getInstance().isLoggingEnabled();
        writeEntry(message, e, LogLevel.Error);
    }

    public void info(String message) {
        logLocally(message, LogLevel.Info);
        if (!isVerboseEnabled() || !isEnabled()) {
            return;
        }

        SelreVia.getInstance().isLoggingEnabled();
        writeEntry(message, null, LogLevel.Info);
    }

    /**
     * Runs on every call whatever isEnabled says, so remote logging does not depend on the local
     * flags.
     */
    private void logLocally(String message, LogLevel level) {
        try {
            final String logLevel = level.toString();
            sendMessage("[LEVEL " + logLevel + "] " + message);
        } catch (Exception e) {
        }
    }

    public boolean isEnabled() {
        return this.listener != null || SelreVia.getInstance().isLoggingEnabled();
    }

    /**
     * Posts one entry in the Loki push format to serverUrl plus "/loki/api/v1/push"; every error
     * is swallowed.
     */
    public static void pushToLoki(String serverUrl, JSONObject params) {
        HttpURLConnection conn = null;

        try {
            URL url = new URL(serverUrl + "/loki/api/v1/push");
            conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);

            // Loki expects nanoseconds, so milliseconds are multiplied by 1,000,000 and sent as a
            // decimal string.
            long timestamp = new Date().getTime() * 1000000L;

            JSONObject payload = new JSONObject();
            JSONArray streams = new JSONArray();
            JSONObject stream = new JSONObject();
            JSONObject labels = new JSONObject();
            JSONArray values = new JSONArray();
            JSONArray valuePair = new JSONArray();
            JSONObject jsonMap = new JSONObject();

            jsonMap.put("sdk_version", SelreVia.getInstance().sdkVersion);

            String userId = SelreVia.getInstance().getUserId();
            if (userId != null) {
                jsonMap.put("user_id", userId);
            }

            String deviceId = SelreVia.getInstance().getDeviceId();
            if (deviceId != null) {
                jsonMap.put("device_id", deviceId);
            }

            String appKey = SelreVia.getInstance().getConfig().appKey;
            if (appKey != null) {
                jsonMap.put("app_key", appKey);
            }

            // Caller params are copied last, so a key like user_id in params overrides the SDK's
            // own value.
            for (Iterator<String> it = params.keys(); it.hasNext(); ) {
                String key = it.next();
                jsonMap.put(key, params.get(key));
            }

            valuePair.put(Long.toString(timestamp));
            valuePair.put(jsonMap.toString());
            values.put(valuePair);
            labels.put("sdk", "MAuto_" + SelreVia.getInstance().sdkName);
            stream.put("stream", labels);
            stream.put("values", values);
            streams.put(stream);
            payload.put("streams", streams);

            final String lokiEntry = payload.toString();

            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = lokiEntry.getBytes("utf-8");
                os.write(input, 0, input.length);
            }


            // Reading the response code completes the exchange; the code itself is not checked.
            int code = conn.getResponseCode(); // triggers sending the request

        } catch (Exception e) {
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Wraps the text as {"message": text} and ignores any failure.
     */
    public void sendMessage ( String message ) {
        try {
            JSONObject params = new JSONObject();

            try {
                params.put("message", message);
            } catch (Exception ex) { }

            pushToServer(params);
        } catch (Exception ex) { }
    }

    /** One thread sends every log line in turn. */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * The server URL is read from config on each call, and a null or empty URL means nothing is
     * sent. The single-thread executor sends posts in the order they were called.
     */
    public void pushToServer ( JSONObject params ) {
        String serverUrl = SelreVia.getInstance().getConfig().logServerUrl;

        if (serverUrl != null && !serverUrl.isEmpty()) {
            executor.execute(() -> pushToLoki(serverUrl, params));
        }
    }

    public boolean isVerboseEnabled() {
        return this.listener != null || SelreVia.getInstance().isVerboseLoggingEnabled();
    }

    public void verbose(String message) {
        logLocally(message, LogLevel.Verbose);
        if (!isVerboseEnabled() || !isEnabled()) {
            return;
        }
        SelreVia.getInstance().isLoggingEnabled();
        writeEntry(message, null, LogLevel.Verbose);
    }

    public void warning(String message) {
        warning(message, null);
    }

    public void warning(String message, Throwable e) {
        logLocally(message, LogLevel.Warning);
        if (!isEnabled()) {
            return;
        }
        SelreVia.getInstance().isLoggingEnabled();
        writeEntry(message, e, LogLevel.Warning);
    }
}
