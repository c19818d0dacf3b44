/*
 * Each builder method appends a form-encoded query string, the common fields plus one action, to
 * the store and then starts a send. Sends run on one static single-thread executor shared by all
 * instances, so two walks of the queue never overlap. The first exception or non-2xx answer ends a
 * walk, and the remaining requests wait for the next send.
 */
package selrevia.internal;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import app.time.Clock;

/**
 * Queues requests in the store's CONNECTIONS list and posts them, oldest first, to the server URL
 * the store holds. A request leaves the queue only when the server accepts it; nothing is sent
 * while the temporary device id is in use.
 */
class RequestQueue {
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();
    private final SelreVia sdk;

    RequestQueue(SelreVia sdk) {
        this.sdk = sdk;
    }

    private static String encode(String value) {
        // String.valueOf turns null into the text "null" before encoding, so a missing value is
        // sent as that word.
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }

    private String base() {
        // The timestamp is taken when the request is queued, not when it is sent, and the device
        // id is appended without encoding.
        return "app_key=" + encode(sdk.getConfig().appKey) + "&timestamp=" + Clock.now()
                + "&sdk_name=" + encode(sdk.sdkName) + "&sdk_version=" + encode(sdk.sdkVersion)
                + "&deviceId=" + sdk.getDeviceId();
    }

    void beginSession() {
        AccountConfig config = sdk.getConfig();
        // Location is added only when both coordinates are set; for example, 35.7 and 51.4 become
        // location=35.7%2C51.4.
        String location = config.latitude != null && config.longitude != null
                ? "&location=" + encode(config.latitude + "," + config.longitude) : "";
        add(base() + "&begin_session=1" + location);
    }

    void updateSession(int duration) {
        add(base() + "&session_duration=" + duration);
    }

    void endSession(int duration, String reason) {
        add(base() + "&end_session=1&session_duration=" + duration + "&reason=" + encode(reason));
    }

    void sendEvents(String encodedEvents) {
        // The events arrive already encoded and are appended as they are.
        add(base() + "&events=" + encodedEvents);
    }

    void sendToken(String token, String provider) {
        add(base() + "&token_session=1&android_token=" + encode(token) + "&token_provider=" + provider);
    }

    void sendCrash(JSONObject crash) {
        add(base() + "&crash=" + encode(crash.toString()));
    }

    private void add(String request) {
        sdk.store.addConnection(request);
        send();
    }

    void send() {
        sender.execute(this::post);
    }

    private void post() {
        String url = MautoStore.getServerUrl(sdk.context);
        // Returns before the queue is read, so requests build up until a server URL exists and the
        // device id is no longer the temporary one.
        if (url == null || sdk.getConfig().deviceIdManager.isTemporaryIdEnabled()) {
            return;
        }
        for (String request : sdk.store.getConnections()) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url + "/i").openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(request.getBytes(StandardCharsets.UTF_8));
                }
                int code = conn.getResponseCode();
                conn.disconnect();
                // Integer division groups the codes: 200 and 204 give 2 and the walk goes on,
                // while 301 or 500 stop it.
                if (code / 100 != 2) {
                    sdk.logger.warning("<MRequests> server answered " + code + ", keeping the queue");
                    return;
                }
                sdk.store.removeConnection(request);
            } catch (Exception e) {
                sdk.logger.warning("<MRequests> sending failed, keeping the queue", e);
                return;
            }
        }
    }
}
