/*
 * Turns the received intent into notification JSON and, when the JSON has an id, sends the
 * notification-clicked event to React Native; a JSONException is logged at error level instead of
 * thrown.
 */
package ir.beltetra.android.sdk.react;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import io.valmelio.sdk.reactbridge.ReactBridgeUtils;
import io.valmelio.sdk.reactbridge.ReactJsonConverter;

/**
 * Hears the SDK's secure notification broadcast and passes the opened notification's JSON to JS.
 */
public class SecureNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			JSONObject notification = ReactBridgeUtils.intentNotificationToJson(intent);
			// Without an id nothing is sent, so JS only hears about identified notifications.
			if (notification.has("id")) {
				InTrackReactNative.sendEvent(ReactJsonConverter.ON_NOTIFICATION_CLICKED_EVENT, ReactJsonConverter.toWritableMap(notification));
			}
		} catch (JSONException e) {
			InTrackReactNative.log("SecureNotificationReceiver: " + e.getMessage(), InTrackReactNative.LogLevel.ERROR);
		}
	}
}
