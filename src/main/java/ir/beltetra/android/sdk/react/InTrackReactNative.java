/*
 * Bridges JavaScript calls from React Native to the SDK and sends SDK callbacks back as device
 * events. init turns the JS options map into the module's AccountConfig. When in-app messaging is
 * on, it adds a listener that forwards trigger, click and dismiss callbacks through sendEvent. The
 * constructor stores the context in a static field that sendEvent and getActivity read, and
 * registers the module for host lifecycle calls. On resume, the module checks the activity's
 * intent for a notification and emits a click event. initNotificationService registers a broadcast
 * receiver that onHostDestroy releases.
 */
package ir.beltetra.android.sdk.react;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import api.InAppTheme;
import io.valmelio.sdk.reactbridge.PushProvider;
import io.valmelio.sdk.reactbridge.ReactBridgeException;
import io.valmelio.sdk.reactbridge.ReactBridgeUtils;
import io.valmelio.sdk.reactbridge.ReactJsonConverter;
import ir.beltetra.android.sdk.PushHandler;
import selrevia.internal.AccountConfig;
import selrevia.internal.UserDetails;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.main.core.InAppMessageListener;
import sdk.main.core.InTrackSdk;
import inapp.InAppMessage;

public class InTrackReactNative extends ReactContextBaseJavaModule implements LifecycleEventListener {

	@SuppressWarnings({"WeakerAccess", "unused"})
	public static final String TAG = "InTrackRNPlugin";
	/**
	 * Reassigned by each constructed module; the static sendEvent reads it, so a module must be
	 * constructed before any event can be emitted.
	 */
	private static ReactApplicationContext _reactContext;
	@SuppressWarnings("FieldCanBeLocal")
	protected static boolean loggingEnabled;
	/**
	 * One config for the module's lifetime: setLatitude and setLongitude write into the same
	 * object, so values set before init are carried into InTrackSdk.init.
	 */
	private final AccountConfig config = new AccountConfig();
	private boolean isOnResumeBeforeInit = false;
	/** The receiver initNotificationService registered and its activity; dropped at host destroy or the next call. */
	private SecureNotificationReceiver notificationReceiver;
	private Activity notificationReceiverActivity;
	public InTrackReactNative(ReactApplicationContext context) {

		super(context);
		_reactContext = context;
		// Registering is what makes onHostResume and onHostDestroy run for this module.
		context.addLifecycleEventListener(this);
	} // end of InTrackReactNative constructor

	/**
	 * Converts the JS map to JSON first, then builds UserDetails; shared by recordLogin and
	 * updateProfile.
	 */
	private UserDetails getUserDetails(ReadableMap user) {
		return new UserDetails(ReactJsonConverter.readableMapToJsonObject(user));
	}

	static void log(String message, LogLevel level) {
		log(message, null, level);
	}

	/**
	 * JS listeners subscribe by eventName on the device event emitter; params may be a map with
	 * only an error key, as onHostResume sends.
	 */
	static void sendEvent(String eventName, ReadableMap params) {
		_reactContext
				.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
				.emit(eventName, params);
	} // end of sendEvent function

	public List<Class<? extends JavaScriptModule>> createJSModules() {
		return Collections.emptyList();
	} // end of createJSModules function


	// region React native API

	@ReactMethod
	public void event(ReadableArray args) {

		// Index 0 is the event name; the whole array, name included, goes to
		// ReactJsonConverter.readableArrayToMap.
		String eventName = args.getString(0);
		InTrackSdk.event(eventName, ReactJsonConverter.readableArrayToMap(args));
	} // end of event function

	/**
	 * Tries the module's current activity, then the context's; it can still return null when no
	 * activity is in the foreground, so callers check.
	 */
	Activity getActivity() {
		Activity activity = getCurrentActivity();
		if (activity == null && _reactContext != null) {
			activity = _reactContext.getCurrentActivity();
		}
		return activity;
	} // end of getActivity function

	@Override
	public String getName() {
		return "InTrackReactNative";
	}

	@ReactMethod
	public void getDeviceId(Callback callback) {

		callback.invoke(InTrackSdk.getDeviceId());
	} // end of getDeviceId function

	@ReactMethod
	public void getUserId(Callback callback) {

		callback.invoke(InTrackSdk.getUserId());
	} // end of getUserId function

	@ReactMethod
	public void init(ReadableMap options, Promise promise) {
		// A missing key becomes an empty string for appKey and authKey. For the size it becomes
		// -1.0, which the positive check below skips.
		@SuppressWarnings("ConstantConditions")
		String appKey = options.hasKey("appKey") ? options.getString("appKey") : "";
		String authKey = options.hasKey("authKey") ? options.getString("authKey") : "";
		Double sdkLocalStorageMaxFileSize = options.hasKey("sdkLocalStorageMaxFileSize") ?
				options.getDouble("sdkLocalStorageMaxFileSize") :
				-1.0;
		boolean ruStaticIsLoggingEnabled = options.hasKey("loggingEnabled") && options.getBoolean("loggingEnabled");

		boolean ruStaticCrashReportingEnabled = options.hasKey("enableCrashReporting") && options.getBoolean("enableCrashReporting");
		Boolean isNonStandard = options.hasKey("nonStandardPhoneValidation") && options.getBoolean("nonStandardPhoneValidation");

		boolean enableInAppMessaging = options.hasKey("enableInAppMessaging") && options.getBoolean("enableInAppMessaging");
		// Unlike the other flags, this one defaults to true when the key is absent.
		boolean ruInAppAutoTrackingUseShortName = !options.hasKey("autoTrackingUseShortName") || options.getBoolean("autoTrackingUseShortName");
		boolean ruInAppAutoTrackingEnabled = options.hasKey("inAppMessagingActivityAndFragmentAutoTracking") && options.getBoolean("inAppMessagingActivityAndFragmentAutoTracking");

		config.setAppKey(appKey);
		config.setAuthKey(authKey);
		config.setNonStandardPhoneValidation(isNonStandard);
		config.setLoggingEnabled(ruStaticIsLoggingEnabled);
		config.setPlatform("js-rnb-android", "2.6.3");
		// default off
		if (ruStaticCrashReportingEnabled) config.enableCrashReporting();

		// The tracking flags and the theme are read only when in-app messaging is enabled;
		// otherwise they are ignored.
		if (enableInAppMessaging) {
			config.enableInAppMessaging(ruInAppAutoTrackingEnabled, ruInAppAutoTrackingUseShortName);

			// Each callback converts the message to a map and emits it under its own converter
			// event name.
			InAppMessageListener inAppMessageListener = new InAppMessageListener() {
				@Override
				public void onMessageTrigger(InAppMessage message) {
					sendEvent(ReactJsonConverter.EVENT_MESSAGE_TRIGGER, ReactJsonConverter.toMap(message));
				}

				@Override
				public void onMessageClick(InAppMessage message) {
					sendEvent(ReactJsonConverter.EVENT_MESSAGE_CLICK, ReactJsonConverter.toMap(message));
				}

				@Override
				public void onMessageDismiss(InAppMessage message) {
					sendEvent(ReactJsonConverter.EVENT_MESSAGE_DISMISS, ReactJsonConverter.toMap(message));
				}
			};
			config.setInAppMessageListener(inAppMessageListener);

			// Each missing colour takes a default, e.g. {bgColor:"#222222"} gives black title,
			// description and action label, a white action background and a #222222 background.
			ReadableMap themeMap = options.hasKey("inAppDefaultTheme") ? options.getMap("inAppDefaultTheme") : null;
			if (themeMap != null) {
				InAppTheme inAppTheme = new InAppTheme(
						themeMap.hasKey("titleColor") ? themeMap.getString("titleColor") : "#000000",
						themeMap.hasKey("descriptionColor") ? themeMap.getString("descriptionColor") : "#000000",
						themeMap.hasKey("bgColor") ? themeMap.getString("bgColor") : "#FFFFFF",
						themeMap.hasKey("actionLabelColor") ? themeMap.getString("actionLabelColor") : "#000000",
						themeMap.hasKey("actionBgColor") ? themeMap.getString("actionBgColor") : "#FFFFFF",
						null
				);
				config.setInAppDefaultTheme(inAppTheme);
			}
		}

		// Only positive sizes are applied, e.g. 0 or the -1.0 default leave the config's size
		// untouched.
		if (sdkLocalStorageMaxFileSize != null && sdkLocalStorageMaxFileSize > 0) {
			config.setSdkLocalStorageMaxFileSize(sdkLocalStorageMaxFileSize);
		}

		// The context is always set; the application is added only when an activity is available.
		config.setContext(_reactContext);
		Activity activity = getActivity();
		if (activity != null) {
			config.setApplication(activity.getApplication());
		} else {
			log("init, Activity is null, some features will not work", LogLevel.WARNING);
		}
		InTrackSdk.init(config);
		if (isOnResumeBeforeInit) {
			isOnResumeBeforeInit = false;
		}
		promise.resolve("Success");
	} // end of init function


	@ReactMethod
	public void initNotificationService() {
		// With no activity, the method returns without initializing push or registering a
		// receiver.
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		try {
			InTrackSdk.initPush(activity.getApplication());
			IntentFilter filter = new IntentFilter();

			filter.addAction(PushHandler.SECURE_NOTIFICATION_BROADCAST);
			// Unregistering first means repeated calls leave at most one receiver registered.
			onHostDestroy(); // drops the receiver an earlier call registered
			SecureNotificationReceiver receiver = new SecureNotificationReceiver();
			// The flag overload exists from API 33; RECEIVER_NOT_EXPORTED keeps broadcasts from
			// other apps from reaching the receiver.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				activity.registerReceiver(receiver, filter);
			}
			// Stored only after registration succeeds, so onHostDestroy unregisters from the same
			// activity that registered.
			notificationReceiver = receiver;
			notificationReceiverActivity = activity;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	} // end of initNotificationService function

	@ReactMethod
	public void isInitialized(Promise promise) {
		boolean r = InTrackSdk.isInitialized();
		promise.resolve(r);
	} // end of isInitialized function

	@ReactMethod
	public void isLoggingEnabled(Promise promise) {

		// Reports the static flag, not the logging option passed to init.
		promise.resolve(loggingEnabled);
	} // end of isLoggingEnabled function

	@ReactMethod
	public void logException(ReadableArray args) {

		// args holds [message, isFatal]; the new Exception carries this Java call stack, not the
		// JS one.
		String message = args.getString(0);
		Exception exp = new Exception(message);
		boolean isFatal = args.getBoolean(1);

		if (isFatal) InTrackSdk.logFatalException(exp);
		else InTrackSdk.logException(exp);
	} // end of logException function

	@ReactMethod
	public void logJSException(String exceptionName, String cause, String stackTrace) {

		// Always recorded as fatal; the JS name, cause and stack travel inside
		// ReactBridgeException.
		InTrackSdk.logFatalException(new ReactBridgeException(exceptionName, cause, stackTrace));
	} // end of logJSException function

	@Override
	public void onHostPause() {
	} // end of onHostPause function

	@Override
	public void onHostDestroy() {
		// The null check makes repeated calls harmless, which initNotificationService relies on;
		// unregistering uses the stored activity, not the current one.
		if (notificationReceiver != null) {
			notificationReceiverActivity.unregisterReceiver(notificationReceiver);
			notificationReceiver = null;
			notificationReceiverActivity = null;
		}
	} // end of onHostDestroy function

	@Override
	public void onHostResume() {

		// Activity `onResume`
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		JSONObject remoteMessage = null;
		try {
			// A JSONException is printed and leaves remoteMessage null, so no event is sent.
			remoteMessage = ReactBridgeUtils.intentNotificationToJson(activity.getIntent());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Only intent data whose JSON has an "id" key is treated as a notification click.
		if (remoteMessage != null && remoteMessage.has("id")) {
			try {
				// sent to the client
				sendEvent(ReactJsonConverter.ON_NOTIFICATION_CLICKED_EVENT, ReactJsonConverter.toWritableMap(remoteMessage));
			} catch (JSONException e) {
				// If conversion fails, JS still gets a click event, carrying only an "error" entry
				// with the message.
				WritableMap map = new WritableNativeMap();
				map.putString("error", e.getMessage());
				sendEvent(ReactJsonConverter.ON_NOTIFICATION_CLICKED_EVENT, map);
			}
		}


	} // end of onHostResume function

	// region Push REACT API

	/* Push, passes the string values of a received push message to the push handler */
	@ReactMethod
	public void onMessageReceived(ReadableMap data, String notificationId) {

		// Only String-typed values are kept, e.g. {title:"Hi", count:3} becomes {title:"Hi"};
		// numbers, booleans, maps, arrays and nulls are dropped.
		Map<String, String> d = new HashMap<>();
		for (ReadableMapKeySetIterator it = data.keySetIterator(); it.hasNextKey(); ) {
			String key = it.nextKey();
			if (data.getType(key) == ReadableType.String) {
				String value = data.getString(key);
				d.put(key, value);
			}
		}
		ReactBridgeUtils.showNotification(d, notificationId, _reactContext);
	} // end of onMessageReceived function

	/* Push, receives the push token and its provider from the client and calls ReactBridgeUtils.setPushProvider() */
	@ReactMethod
	public void onTokenRefresh(ReadableArray args) {
		// args holds [token, provider]; the provider must be exactly "FCM" or "HMS"
		// (case-sensitive), and any other value is ignored without error.
		String str = args.getString(1);
		PushProvider type = null;
		if (str.equals("FCM")) {
			type = PushProvider.FCM;
		} else if (str.equals("HMS")) {
			type = PushProvider.HMS;
		}
		if (type != null) {
			ReactBridgeUtils.setPushProvider(
					args.getString(0),
					type
			);
		}
	} // end of onTokenRefresh function

	@ReactMethod
	public void recordAttributionID(ReadableArray args) {

		String id = args.getString(0);
		log("recordAttributionID: Not implemented for Android", LogLevel.DEBUG);
	} // end of recordAttributionID function

	@ReactMethod
	public void recordLogin(ReadableMap user) {

		UserDetails userDetails = getUserDetails(user);
		InTrackSdk.recordLogin(userDetails);
	} // end of recordLogin function

	@ReactMethod
	public void recordLogout() {

		InTrackSdk.recordLogout();
	} // end of recordLogout function

	@ReactMethod
	public void recordNavigation(String screenName, ReadableMap screenClass) {
		try {
			// Any failure, including from converting screenClass, is swallowed.
			InTrackSdk.recordNavigation(screenName, ReactJsonConverter.readableMapToMap(screenClass));
		} catch (Exception ex) {
		}

	} // end of recordNavigation function

	@ReactMethod
	public void setLatitude(Double value) {

		config.setLatitude(value);
	} // end of setLatitude function

	@ReactMethod
	public void setLoggingEnabled(ReadableArray args) {

		// Later log calls read this value at once; the SDK config is not changed.
		loggingEnabled = args.getBoolean(0);
	} // end of setLoggingEnabled function

	@ReactMethod
	public void setLongitude(Double value) {

		config.setLongitude(value);
	} // end of setLongitude function

	@ReactMethod
	public void start() {
		Activity activity = getActivity();
		if (activity == null) {
			log("While calling 'start', Activity is null", LogLevel.WARNING);
		}
		InTrackSdk.start(activity);
	} // end of start function

	@ReactMethod
	public void stop() {

		InTrackSdk.stop();
	} // end of stop function

	@ReactMethod
	public void updateProfile(ReadableMap user) {

		InTrackSdk.updateProfile(getUserDetails(user));
	} // end of updateProfile function

	static void log(String message, Throwable ex, LogLevel level) {

		// The flag is read on each call, so changes from setLoggingEnabled apply to later
		// messages.
		if (!loggingEnabled) return;

		// No log output is written for any level
		switch (level) {
			case ERROR:
				break;
			case INFO:
				break;
			case WARNING:
				break;
			case VERBOSE:
				break;
			case DEBUG:
		} // end of switch
	} // end of log function

	/**
	 * Levels are passed only to log, which selects a case by them.
	 */
	enum LogLevel {INFO, DEBUG, VERBOSE, WARNING, ERROR}
	// endregion
}// end of InTrackReactNative class
