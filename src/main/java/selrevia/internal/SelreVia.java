/*
 * Keeps one SDK instance: init resolves settings from the config or the manifest, rebuilds the
 * store, queues and five modules, and forwards every activity lifecycle callback to each module in
 * list order. Public calls first check that init has run, then hand off to the session manager,
 * event recorder or in-app module. A main-looper timer sends session updates between beginSession
 * and endSession.
 */
package selrevia.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK core: init builds the store and the modules, runs their init hooks and hands them the
 * application's activity callbacks. Calling init again starts over with the new config.
 */
public class SelreVia {
    public static final String TAG = "SelreVia";
    /**
     * Built when the class loads, so getInstance never returns null.
     */
    private static final SelreVia instance = new SelreVia();

    final Logger logger = new Logger();
    MautoStore store;
    Context context;
    private AccountConfig accountConfig;
    private boolean initialized;
    boolean manualSessions;
    String sdkName;
    String sdkVersion;
    /**
     * Replaced on each init; carries the session, event and crash requests.
     */
    RequestQueue sessionTracker;
    final UserInfo userInfo = new UserInfo();
    final ModuleControl moduleControl = new ModuleControl();
    private final List<SdkModule> modules = new ArrayList<>();
    private EventQueue eventQueue;
    private EventRecorder eventRecorder;
    private SessionManager sessionManager;
    DynamicConfigInitializer dynamicConfig;
    InAppMessagingModule inAppMessaging;
    private Application registeredApplication;
    /** How often a running session sends its update. */
    static final long SESSION_UPDATE_MILLIS = 60_000;
    /**
     * Bound to the main looper, so session updates run on the main thread.
     */
    private final Handler sessionTimer = new Handler(Looper.getMainLooper());
    private final Runnable sessionUpdate = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself, so a session begun at 0 s sends updates at 60 s, 120 s and onward
            // until removeCallbacks stops it.
            sessionManager.updateSession();
            sessionTimer.postDelayed(this, SESSION_UPDATE_MILLIS);
        }
    };
    /**
     * Once set, later inits neither chain a second handler nor remove the first one.
     */
    private boolean crashHandlerInstalled;

    public static SelreVia getInstance() {
        return instance;
    }

    /**
     * Synchronized so two inits cannot interleave their rebuilds.
     */
    public synchronized void init(AccountConfig config) {
        if (config == null || config.context == null) {
            throw new IllegalArgumentException("init needs a config with a context");
        }
        // Cleared first so checkInitialized rejects calls during the rebuild; the update loop
        // stays stopped until the next beginSession.
        initialized = false;
        sessionTimer.removeCallbacks(sessionUpdate);
        accountConfig = config;
        context = config.context;
        sdkName = config.sdkName;
        sdkVersion = config.sdkVersion;
        store = new MautoStore(context, logger);
        Bundle manifest = manifestMetaData(context);
        // The config's URL wins over the manifest's; with neither, no server URL is set here.
        String serverUrl = orManifest(config.serverUrl, manifest, "server_url");
        if (serverUrl != null) {
            MautoStore.setServerUrl(serverUrl, context);
        }
        // The resolved values go back into the caller's config, so modules reading it see the
        // manifest fallbacks.
        config.accountId = orManifest(config.accountId, manifest, "account_id");
        config.mqttHost = orManifest(config.mqttHost, manifest, "mqtt_host");
        config.mqttUser = orManifest(config.mqttUser, manifest, "mqtt_user");
        config.mqttPassword = orManifest(config.mqttPassword, manifest, "mqtt_password");
        sessionTracker = new RequestQueue(this);
        eventQueue = new EventQueue(store);

        // Rebuilt rather than appended to on each init.
        modules.clear();
        modules.add(new TemporaryDeviceIdInitializer(this, config));
        modules.add(sessionManager = new SessionManager(this, config));
        modules.add(eventRecorder = new EventRecorder(this, config));
        modules.add(dynamicConfig = new DynamicConfigInitializer(this, config));
        modules.add(inAppMessaging = new InAppMessagingModule(this, config));
        // Lets recorded events reach in-app messaging as possible triggers.
        eventRecorder.addListener(inAppMessaging);

        // Unregistering from the old application first keeps a repeated init from forwarding each
        // callback twice.
        if (registeredApplication != null) {
            registeredApplication.unregisterActivityLifecycleCallbacks(lifecycle);
        }
        registeredApplication = config.application;
        if (registeredApplication != null) {
            registeredApplication.registerActivityLifecycleCallbacks(lifecycle);
        }

        if (config.crashReportingEnabled && !crashHandlerInstalled) {
            crashHandlerInstalled = true;
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            // Records the crash as fatal, then passes it to the earlier handler, if any, so the
            // platform's own crash handling still runs.
            Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> {
                logException(exception, true);
                if (previous != null) {
                    previous.uncaughtException(thread, exception);
                }
            });
        }

        // Set before the hooks run, so hooks that go through checkInitialized pass.
        initialized = true;
        for (SdkModule module : modules) {
            module.onInit(config);
        }
        // Every onInit has run before any onInitFinished.
        for (SdkModule module : modules) {
            module.onInitFinished(config);
        }
        // Sends through the new queue once all modules are set up.
        sessionTracker.send();
    }

    /** The config's value, else the application manifest's io.valmelio.sdk.<name> meta-data, for hosts that give none. */
    private static String orManifest(String value, Bundle metaData, String name) {
        // For example, a config account_id of "a1" stays "a1". A null value with the meta-data
        // entry present gives that entry. No meta-data at all gives null.
        return value != null || metaData == null ? value : metaData.getString("io.valmelio.sdk." + name);
    }

    private static Bundle manifestMetaData(Context context) {
        try {
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // No package info means no fallbacks, so every setting keeps the config's value.
            return null;
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public AccountConfig getConfig() {
        return accountConfig;
    }

    public String getUserId() {
        // Null until the first init has built the store.
        return store == null ? null : store.getPref("mauto.user_id");
    }

    public String getDeviceId() {
        return accountConfig == null || accountConfig.deviceIdManager == null ? null : accountConfig.deviceIdManager.getDeviceId();
    }

    public boolean isLoggingEnabled() {
        return accountConfig != null && accountConfig.loggingEnabled;
    }

    public boolean isVerboseLoggingEnabled() {
        // Reads the same flag as plain logging.
        return isLoggingEnabled();
    }

    EventRecorder.EventSender getEventTracker() {
        return eventRecorder.sender;
    }

    /** Moves the stored events into one queued request. */
    void flush() {
        // Skips an empty queue; otherwise all pending events go out as one request.
        if (eventQueue.pendingCount() > 0) {
            sessionTracker.sendEvents(eventQueue.takeEncodedEvents());
        }
    }

    /** After a device id change: tells the modules and sends what waited for it. */
    void refresh() {
        // Modules adopt the new id before the requests waiting for it are sent.
        for (SdkModule module : modules) {
            module.deviceIdChanged();
        }
        sessionTracker.send();
    }

    /** After a session ends: sends what is queued. */
    void refreshConfig() {
        sessionTracker.send();
    }

    public void recordEvent(String key, Map<String, Object> segmentation) {
        SdkInit.checkInitialized();
        getEventTracker().recordCustom(key, segmentation);
    }

    public void recordLogin(UserDetails userDetails) {
        SdkInit.checkInitialized();
        sessionManager.userManager.login(userDetails);
    }

    public void updateProfile(UserDetails userDetails) {
        SdkInit.checkInitialized();
        sessionManager.userManager.updateUser(userDetails);
    }

    public void recordLogout() {
        SdkInit.checkInitialized();
        sessionManager.userManager.logout();
    }

    public void recordNavigation(String screenName, Map<String, Object> segmentation) {
        SdkInit.checkInitialized();
        inAppMessaging.trackScreen(screenName, segmentation);
    }

    public void beginSession(Activity activity) {
        SdkInit.checkInitialized();
        for (SdkModule module : modules) {
            module.onActivityChanged(activity);
        }
        // With sessions disabled, only the activity change reaches the modules.
        if (accountConfig.sessionsEnabled) {
            sessionManager.beginSession();
            // Removing first keeps repeated begins from stacking update loops; the first update
            // comes a full minute later.
            sessionTimer.removeCallbacks(sessionUpdate);
            sessionTimer.postDelayed(sessionUpdate, SESSION_UPDATE_MILLIS);
        }
    }

    public void endSession() {
        SdkInit.checkInitialized();
        if (accountConfig.sessionsEnabled) {
            // Stopping the loop first means no update follows the end.
            sessionTimer.removeCallbacks(sessionUpdate);
            sessionManager.endSession("stop");
        }
    }

    public void initPush(Context context) {
        SdkInit.checkInitialized();
        PushManager.init(context);
    }

    public void logException(Throwable exception, boolean fatal) {
        SdkInit.checkInitialized();
        try {
            JSONObject crash = new JSONObject();
            // _nonfatal is the inverse of fatal: an exception logged with fatal false gives
            // _nonfatal true.
            crash.put("_name", exception.toString());
            crash.put("_error", Log.getStackTraceString(exception));
            crash.put("_nonfatal", !fatal);
            sessionTracker.sendCrash(crash);
        } catch (JSONException e) {
            logger.error("<MCrash> could not record the exception", e);
        }
    }

    class UserInfo {
        void setUserId(String userId) {
            logger.debug("<MUser> user id [" + userId + "]");
            // Only logs the id and passes it to in-app messaging.
            inAppMessaging.setUserId(userId);
        }
    }

    class ModuleControl {
        State getState() {
            // Disabled only when a config exists with enabled false; before init the state is
            // ENABLED.
            return accountConfig != null && !accountConfig.enabled ? State.DISABLED : State.ENABLED;
        }
    }

    enum State {
        ENABLED, DISABLED;

        boolean isDisabled() {
            return this == DISABLED;
        }
    }

    /**
     * Registered by init with the config's application.
     */
    private final Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            for (SdkModule module : modules) {
                module.onActivityCreated(activity, bundle);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            for (SdkModule module : modules) {
                module.onActivityStarted(activity);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            for (SdkModule module : modules) {
                // Each module hears of the current activity just before its resumed hook, so
                // resumes keep it current without beginSession.
                module.onActivityChanged(activity);
                module.onActivityResumed(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            for (SdkModule module : modules) {
                module.onActivityPaused(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            for (SdkModule module : modules) {
                module.onActivityStopped(activity);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            for (SdkModule module : modules) {
                module.onActivitySaveInstanceState(activity, bundle);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            for (SdkModule module : modules) {
                module.onActivityDestroyed(activity);
            }
        }
    };
}
