/*
 * Turns push notification data carried by Android intents into JSONObjects for the React Native
 * side, and passes the push-provider choice and notification display on to PushManager.
 * notificationToJson reads the notification bundle straight from the intent, while
 * intentNotificationToJson reads it from an intent nested inside. Both emit the same keys and hand
 * custom data to toJsonValue, which recursively turns HashMaps and Iterables into JSON. Any
 * throwable raised while converting is rethrown unchanged through sneakyThrow, so checked
 * exceptions pass out without being declared.
 */
package io.valmelio.sdk.reactbridge;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import selrevia.internal.NotificationData;
import selrevia.internal.PushManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bridge util java class file for React Native
 */
public class ReactBridgeUtils {

	/**
	 * Yields an empty JSONObject when the intent has no notification bundle or the bundle holds no
	 * message; otherwise it fills in the message fields, the buttons and the action index.
	 */
	protected static JSONObject notificationToJson(Intent event) {
		try {
			Bundle arguments = event.getParcelableExtra(NotificationData.KEY_NOTIFICATION);
			JSONObject serializedNotification = new JSONObject();

			if(arguments != null) {
				// The parcelable must be a push.Push.Message; any other type throws
				// ClassCastException.
				push.Push.Message notification = (push.Push.Message) arguments.getParcelable(NotificationData.KEY_NOTIFICATION);
				if(notification != null) {
					JSONArray serializedButtons = new JSONArray();
					List<push.Push.Button> buttons = notification.getButtons();
					// Buttons keep their list order, each stored as an object with link, index and
					// title under "buttons".
					for(int i = 0; i < buttons.size(); i++) {
						JSONObject serializedButton = new JSONObject();
						push.Push.Button button = buttons.get(i);
						serializedButton.put("link", button.getLink());
						serializedButton.put("index", button.getIndex());
						serializedButton.put("title", button.getTitle());
						serializedButtons.put(serializedButton);
					}

					serializedNotification.put("title", notification.getTitle());
					serializedNotification.put("message", notification.getMessage());
					serializedNotification.put("customData", toJsonValue(notification.getCustomData()));
					serializedNotification.put("badge", notification.getBadge());
					serializedNotification.put("buttons", serializedButtons);
					serializedNotification.put("link", notification.getLink());
					serializedNotification.put("media", notification.getMedia());
					serializedNotification.put("sound", notification.getSound());
					serializedNotification.put("id", notification.id());
					// The action index comes from the outer intent and is -100 when that extra is
					// absent.
					serializedNotification.put("actionIndex", event.getIntExtra(NotificationData.KEY_ACTION_INDEX, -100));

					// Removes the message from the bundle after serializing it, so a later read
					// through this same bundle object finds null.
					arguments.putParcelable(NotificationData.KEY_NOTIFICATION, null);
				}
			}

			return serializedNotification;
		} catch (Throwable throwable) {
			// sneakyThrow never returns; the throw in front lets the method end here without a
			// return value while the original throwable propagates.
			throw sneakyThrow(throwable);
		}
	}

	/**
	 * set push provider
	 * @param provider which cloud provider FCM or HMS
	 * @see PushProvider
	 */
	public static void setPushProvider(final String senderId, final PushProvider provider) {
		// Returns without doing anything while PushManager is not initialized, so the provider
		// choice is not applied if this runs first.
		if(!PushManager.isInitialized()) return;
			// Any provider other than HMS, null included, maps to FCM.
			PushManager.Provider provider_ = PushManager.Provider.FCM;
			if (provider == PushProvider.HMS) {
				provider_ = PushManager.Provider.HMS;
			}

			PushManager.setPushProvider(senderId, provider_);

	}

	public static void showNotification(Map<String, String> payload, String uuid, Context context) {
		if (context == null) return;
		// The app icon is the fallback when the manifest has no meta-data, the key is absent or the
		// package lookup fails.
		int resourceId = context.getApplicationInfo().icon;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo.metaData != null) {
				resourceId = appInfo.metaData.getInt(ReactJsonConverter.DEFAULT_ICON_META_KEY, context.getApplicationInfo().icon);
			}
		} catch (PackageManager.NameNotFoundException e) {
			// The exception is only printed, so the notification is still shown with the fallback
			// icon.
			e.printStackTrace();
		}

		PushManager.showNotification(context, payload, uuid, resourceId, null);

	}

	/**
	 * serialise the intent notification
	 */
	public static JSONObject intentNotificationToJson(Intent event) throws JSONException {
		// Returns an empty JSONObject at each missing step: no nested intent, no bundle in it, or
		// no message in the bundle; unlike notificationToJson, it leaves the message in the
		// bundle.
		try {
			JSONObject serializedNotification = new JSONObject();

			// The notification bundle is carried by a nested intent
			Intent intent = event.getParcelableExtra(NotificationData.KEY_INTENT);
			if (intent == null) {
				return serializedNotification;
			}
			// The nested intent's extras need this class loader to rebuild the custom
			// push.Push.Message parcelable when they are first read.
			intent.setExtrasClassLoader(push.Push.Message.class.getClassLoader());
			Bundle additionalData = intent.getParcelableExtra(NotificationData.KEY_NOTIFICATION);

			if (additionalData == null) {
				return serializedNotification;
			}

			push.Push.Message notification = (push.Push.Message) additionalData.getParcelable(NotificationData.KEY_NOTIFICATION);
			if (notification != null) {
				JSONArray serializedButtons = new JSONArray();
				List<push.Push.Button> buttons = notification.getButtons();
				for (int i = 0; i < buttons.size(); i++) {
					JSONObject serializedButton = new JSONObject();
					push.Push.Button button = buttons.get(i);
					serializedButton.put("link", button.getLink());
					serializedButton.put("index", button.getIndex());
					serializedButton.put("title", button.getTitle());
					serializedButtons.put(serializedButton);
				}

				serializedNotification.put("title", notification.getTitle());
				serializedNotification.put("message", notification.getMessage());
				serializedNotification.put("customData", toJsonValue(notification.getCustomData()));
				serializedNotification.put("badge", notification.getBadge());
				serializedNotification.put("buttons", serializedButtons);
				serializedNotification.put("link", notification.getLink());
				serializedNotification.put("media", notification.getMedia());
				serializedNotification.put("sound", notification.getSound());
				serializedNotification.put("id", notification.id());
				// Here the action index is read from the nested intent rather than from event,
				// again with -100 when it is absent.
				serializedNotification.put("actionIndex", intent.getIntExtra(NotificationData.KEY_ACTION_INDEX, -100));
			}
			return serializedNotification;
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}


	/**
	 * Only HashMap, not other Map types, becomes a JSONObject, keyed by each key's toString; any
	 * Iterable becomes a JSONArray; everything else, null included, comes back unchanged. Example:
	 * a HashMap {1 → ["a", "b"]} yields {"1": ["a", "b"]}.
	 */
	public static Object toJsonValue(Object object) {
		try {

			if (object instanceof HashMap) {
				JSONObject json = new JSONObject();
				HashMap hash = (HashMap) object;
				for (Object numberObject : hash.keySet()) {
					json.put(numberObject.toString(), toJsonValue(hash.get(numberObject)));
				}
				return json;
			}

			if (object instanceof Iterable) {
				JSONArray json = new JSONArray();
				for (Object obj : (Iterable) object) {
					json.put(toJsonValue(obj));
				}
				return json;
			}
			return object;
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	// Rethrows any throwable, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
		// The cast to T is erased at run time, so it checks nothing and the original throwable is
		// thrown as is; the RuntimeException return type only lets callers write throw
		// sneakyThrow(t).
		throw (T) throwable;
	}

}
