/*
 * Static entry points that each fetch the SelreVia singleton and forward the call unchanged, so
 * threading, validation and any needed call order are decided in the core. start and stop map to
 * beginSession and endSession, and the two exception methods share one core call that a boolean
 * fatal flag tells apart.
 */
package sdk.main.core;

import android.app.Activity;
import android.app.Application;

import java.util.Map;

import selrevia.internal.AccountConfig;
import selrevia.internal.SelreVia;
import selrevia.internal.UserDetails;

/**
 * The public static face of the SDK; each call hands on to the core.
 */
public final class InTrackSdk {
    private InTrackSdk() {
    }

    public static void init(AccountConfig config) {
        SelreVia.getInstance().init(config);
    }

    /**
     * Reports the core's own initialized state instead of keeping a flag here.
     */
    public static boolean isInitialized() {
        return SelreVia.getInstance().isInitialized();
    }

    public static void event(String key, Map<String, Object> properties) {
        SelreVia.getInstance().recordEvent(key, properties);
    }

    public static String getDeviceId() {
        return SelreVia.getInstance().getDeviceId();
    }

    public static String getUserId() {
        return SelreVia.getInstance().getUserId();
    }

    public static void recordLogin(UserDetails userDetails) {
        SelreVia.getInstance().recordLogin(userDetails);
    }

    /**
     * Takes the same argument type as recordLogin but goes to the core's profile update.
     */
    public static void updateProfile(UserDetails userDetails) {
        SelreVia.getInstance().updateProfile(userDetails);
    }

    public static void recordLogout() {
        SelreVia.getInstance().recordLogout();
    }

    public static void recordNavigation(String screenName, Map<String, Object> segmentation) {
        SelreVia.getInstance().recordNavigation(screenName, segmentation);
    }

    /**
     * Begins a session for the activity given; stop ends it and takes no argument.
     */
    public static void start(Activity activity) {
        SelreVia.getInstance().beginSession(activity);
    }

    public static void stop() {
        SelreVia.getInstance().endSession();
    }

    public static void initPush(Application application) {
        SelreVia.getInstance().initPush(application);
    }

    public static void logException(Exception exception) {
        SelreVia.getInstance().logException(exception, false);
    }

    public static void logFatalException(Exception exception) {
        SelreVia.getInstance().logException(exception, true);
    }
}
