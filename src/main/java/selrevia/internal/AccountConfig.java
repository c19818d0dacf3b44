package selrevia.internal;

import android.app.Application;
import android.content.Context;

import api.InAppTheme;
import sdk.main.core.InAppMessageListener;

/**
 * What SelreVia.init is given: keys, the server and broker details and the module switches.
 */
public class AccountConfig {
    public String appKey;
    public String authKey;
    /** Base64 account id; MQTT topics use its parsed number. */
    public String accountId;
    /** The analytics server that queued requests are posted to; else the manifest's io.valmelio.sdk.server_url. */
    public String serverUrl;
    public String logServerUrl;
    public String mqttHost;
    public String mqttUser;
    public String mqttPassword;
    public Context context;
    public Application application;
    public boolean enabled = true;
    public boolean loggingEnabled;
    public boolean crashReportingEnabled;
    public String sdkName = "java-native-android";
    public String sdkVersion = "1.0";
    /** Lets phone numbers go without the leading plus. */
    public boolean requireVerified;
    public String systemEventPrefix = "[SYS]_";
    public boolean sessionsEnabled = true;
    public boolean manualSessions;
    public String customDeviceId;
    public String defaultDeviceId;
    public boolean temporaryIdEnabled;
    DeviceIdManager deviceIdManager;
    public double maxStorageKb;
    public boolean inAppEnabled;
    /** Without it, in-app messaging starts on a named start page ("[INT]_START_PAGE"). */
    public boolean screenTrackingEnabled;
    /** Screens are named by their class's simple name. */
    public boolean autoViewShortNames;
    public InAppMessageListener inAppMessageListener;
    public InAppTheme inAppDefaultTheme;
    public Double latitude;
    public Double longitude;

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public void setNonStandardPhoneValidation(Boolean nonStandard) {
        this.requireVerified = nonStandard;
    }

    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    public void setPlatform(String sdkName, String sdkVersion) {
        this.sdkName = sdkName;
        this.sdkVersion = sdkVersion;
    }

    public void enableCrashReporting() {
        this.crashReportingEnabled = true;
    }

    public void enableInAppMessaging(boolean screenTracking, boolean shortNames) {
        this.inAppEnabled = true;
        this.screenTrackingEnabled = screenTracking;
        this.autoViewShortNames = shortNames;
    }

    public void setInAppMessageListener(InAppMessageListener listener) {
        this.inAppMessageListener = listener;
    }

    public void setInAppDefaultTheme(InAppTheme theme) {
        this.inAppDefaultTheme = theme;
    }

    public void setSdkLocalStorageMaxFileSize(Double maxKb) {
        this.maxStorageKb = maxKb;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }
}
