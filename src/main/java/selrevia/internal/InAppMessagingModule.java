/*
 * Holds the in-app messages for the current identity and passes lifecycle callbacks and tracked
 * events to ModuleIAMFlows. Events, lifecycle callbacks, screen tracking and user changes do
 * nothing until enabled is true, and only onInitFinished sets it true: that needs MQTT
 * credentials, in-app turned on, the module not disabled and an Application. Messages are loaded
 * from sdk.store under the user id (or else the device id), merged with updates by id, saved back
 * and reprocessed. The shared MqttController connects at init, is enabled on resume and is
 * disabled on pause.
 */
package selrevia.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import inapp.InAppMessage;
import display.InAppDisplay;
import sdk.main.core.InAppMessageListener;

public class InAppMessagingModule extends SdkModule implements EventRecorder.EventListener {
    public static class Token {
    }

    boolean enabled = false;
    /**
     * Keyed by message id. When a later message has the same id, it replaces the value but keeps
     * the original position in iteration order.
     */
    LinkedHashMap messages = new LinkedHashMap();
    private final Gson gson = new Gson();

    /**
     * Created in onInitFinished before enabled can become true, so code behind the enabled check
     * can rely on it being set.
     */
    private ModuleIAMFlows iamFlows;
    private InAppDisplay activityTracker;
    private Activity activity;
    Logger logger;
    final Token token;

    InAppMessagingModule(SelreVia sdk, AccountConfig config) {
        super(sdk);
        this.logger = sdk.logger;
        this.token = new Token();
    }

    private void processMessages() {
        iamFlows.processMessages();
    }

    /**
     * Replaces the in-memory map with what the store holds for the active identity, then
     * reprocesses. A failure is logged at debug level, and the map keeps whatever entries were
     * added before it.
     */
    private void processStoredMessages() {
        try {
            String s;
            // The store key must match the one in saveMessages: the user id when one is set, the
            // device id otherwise.
            if (this.sdk.getUserId() == null) {
                s = this.sdk.getDeviceId();
            } else {
                s = this.sdk.getUserId();
            }

            if (!assertionsDisabled && sdk.store == null) throw new AssertionError();

            LinkedHashMap<String, Object> gm =
                    (LinkedHashMap<String, Object>) sdk.store.getInAppMessages(s);

            messages = new LinkedHashMap<>();

            if (gm != null) {
                this.logger.debug("<MInApp> we have totally" + gm.size() + "messages");
                MessageRegistry.getInstance();

                for (Map.Entry<String, Object> entry : gm.entrySet()) {
                    String key = entry.getKey();
                    messages.put(key, InAppMessage.from(entry.getValue()));
                }
            }

            this.logger.debug("<MInApp> we have " + messages.size() + " stored message");

            processMessages();
        } catch (Exception ignored) {
            this.logger.debug("<MInApp> processStoredMessages faced with error : " + ignored.getMessage());
        }
    }

    /**
     * Events are forwarded only while the module is enabled.
     */
    @Override
    public void onEvent(String eventName, Map segmentation, UserDetails userDetails, Timestamps.Fixed origin, boolean internalEvent, boolean processNow) {
        if (!this.enabled) {
            return;
        }
        iamFlows.onEvent(eventName, segmentation, userDetails, origin, internalEvent, processNow);
    }

    /**
     * The new device id goes to MQTT only once the module is running.
     */
    @Override
    void deviceIdChanged() {
        if (this.enabled) {
            MqttController.INSTANCE.updateDeviceId(this.sdk.getDeviceId());
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (this.enabled) {
            iamFlows.onActivityDestroyed(activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        if (this.enabled) {
            iamFlows.onActivityCreated(activity, bundle);
        }
    }

    /**
     * The order of steps matters: iamFlows must exist before processStoredMessages, which calls
     * processMessages, and enabled must be true before trackScreen, which returns early otherwise.
     */
    @Override
    public void onInitFinished(AccountConfig config) {
        // A missing MQTT host, user, password or context leaves the module off.
        if (config.mqttHost == null || config.mqttUser == null || config.mqttPassword == null || config.context == null) {
            logger.warning("<MInApp> is not initialized because we don't have provider details");
            this.enabled = false;
            return;
        }
        if (this.sdk.moduleControl.getState().isDisabled() || !config.inAppEnabled) {
            return;
        }
        this.logger.verbose("<MInApp> Initialising");

        if (config.autoViewShortNames) {
            this.logger.debug("<MInApp> Enabling automatic view tracking short names");
        }

        iamFlows = new ModuleIAMFlows(this);

        Application application = config.application;
        // Without an Application the module stays off even though iamFlows has already been
        // created.
        if (application != null && config.inAppEnabled) {
            this.activityTracker = InAppDisplay.create(application);
            InAppMessageListener inAppMessageListener = config.inAppMessageListener;

            if (inAppMessageListener != null) {
                this.activityTracker.setListener(inAppMessageListener);
            }

            this.processStoredMessages();

            MqttController instance = MqttController.INSTANCE;
            instance.connect(config.context.getApplicationContext(), config.mqttHost, config.mqttUser, config.mqttPassword);
            instance.startCollectors();

            this.enabled = true;

            if (!config.screenTrackingEnabled) {
                this.logger.debug("<MInAppFlows> screenTracking is off, so we add a starting page");
                // With automatic screen tracking off, a synthetic start screen is recorded so
                // flows have a page to start from.
                this.trackScreen("[INT]_START_PAGE", null);
            }
        }
    }

    /**
     * The latest non-null activity is remembered. The display tracker gets the call even when
     * activity is null, and MQTT is paused while the app is in the background.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        if (this.enabled) {
            if (activity != null) {
                this.activity = activity;
                iamFlows.onActivityPaused(activity);
            }
            if (this.activityTracker != null) {
                this.activityTracker.onActivityPaused(activity);
            }
            MqttController.INSTANCE.disable();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        if (this.enabled) {
            iamFlows.onActivitySaveInstanceState(activity, bundle);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (this.enabled) {
            if (activity != null) {
                this.activity = activity;
                iamFlows.onActivityResumed(activity);
            }
            if (this.activityTracker != null) {
                this.activityTracker.onActivityResumed(activity);
            }
            // Matches onActivityPaused and turns the MQTT connection back on.
            MqttController.INSTANCE.enable();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (this.enabled) {
            iamFlows.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (this.enabled) {
            iamFlows.onActivityStopped(activity);
        }
    }

    /**
     * An activity change reaches the display tracker as a resume, so the tracker attaches to the
     * new activity.
     */
    @Override
    void onActivityChanged(Activity activity) {
        if (!this.enabled) {
            return;
        }
        if (activity != null) {
            this.activity = activity;
            if (this.activityTracker != null) {
                this.activityTracker.onActivityResumed(this.activity);
            }
        }
    }

    /**
     * Screen names reach the flows only after init; before that they are dropped.
     */
    public void trackScreen(String screenName, Map<String, Object> segmentation) {
        if (!this.enabled) {
            return;
        }
        iamFlows.navigateToCustomScreen(screenName, segmentation);
    }

    /**
     * Needs an initialized SDK and a non-empty list. Each item is converted with InAppMessage.from
     * and merged by id, so when ids repeat the last one wins. Messages are saved before processing
     * so the store matches what the flows see.
     */
    synchronized void updateMessages(List newMessages) {
        if (!this.sdk.isInitialized()) {
            this.logger.error("Valmelio].init must be called before updateMessages");
            return;
        }

        if (newMessages == null || newMessages.isEmpty()) {
            this.logger.error("<MInApp> Trying to update messages with empty or null value, ignoring request");
            return;
        }

        // If a conversion throws partway through, earlier items stay merged in memory but
        // saveMessages is skipped.
        try {

            if(logger.isEnabled()) {
                this.logger.debug("<MInApp> receive [" + newMessages.size() + "] new messages");
            }

            MessageRegistry.getInstance();
            for (Object item : newMessages) {
                InAppMessage message = InAppMessage.from(item);
                messages.put(message.getId(), message);
            }

            this.logger.debug("<MInApp> we have totally " + messages.size() + " message");
            this.saveMessages();
            this.processMessages();

        } catch (Exception e1) {
            this.logger.error("<MInApp> updating inApp Messages failed " + e1.getMessage());
        }
    }

    /**
     * Parses a JSON array of messages with Gson and passes it to updateMessages. The nested call
     * re-enters this object's monitor, which Java allows. An empty array is logged and ignored
     * there.
     */
    synchronized void updateMessagesJson(String jsonMessages) {
        if(!this.sdk.isInitialized()) {
            this.logger.error("[Valmelio].init must be called before updateMessages");
            return;
        }

        if (jsonMessages == null || jsonMessages.isEmpty()) {
            this.logger.error("<MInApp> Trying to update messages with empty or null value, ignoring request");
            return;
        }

        try {
            final java.lang.reflect.Type type = new TypeToken<ArrayList<InAppMessage>>() {}.getType();
            // This local list shadows the messages field.
            final ArrayList<InAppMessage> messages = (ArrayList<InAppMessage>) this.gson.fromJson(jsonMessages, type);

            updateMessages(messages);
        } catch (Exception e ) {
            this.logger.error("<MInApp> updating inApp Messages failed " + e.getMessage());
        }
    }

    /**
     * Points MQTT at the new user, then reloads messages stored under the current identity,
     * replacing the in-memory set.
     */
    synchronized void setUserId(String userId) {
        if (!this.enabled) {
             return;
        }
        MqttController instance = MqttController.INSTANCE;
        instance.updateUserId(userId);

        this.processStoredMessages();
    }

    /**
     * activityTracker exists only after onInitFinished ran with an Application. A message without
     * a theme uses the configured default theme.
     */
    void showMessage(InAppMessage message) {
        activityTracker.show(message, message.getTheme() != null ? message.getTheme() : sdk.getConfig().inAppDefaultTheme);
    }

    /**
     * Overwrites the stored set for the current identity with the whole in-memory map.
     */
    protected void saveMessages() {
        String s;
        if (this.sdk.getUserId() == null) {
            s = this.sdk.getDeviceId();
        } else {
            s = this.sdk.getUserId();
        }

        if (!assertionsDisabled && sdk.store == null) throw new AssertionError();

        sdk.store.storeInAppMessages(this.messages, s);
    }

    /**
     * Set to true in the static initializer; while it is true, the store checks in
     * processStoredMessages and saveMessages are skipped.
     */
    private static final boolean assertionsDisabled;

    static {
        assertionsDisabled = true;
    }
}
