/*
 * Converts values between org.json, React Native bridge containers and plain Java collections, and
 * holds the event names and the manifest meta-data key the bridge uses. toWritableMap and
 * toWritableArray call each other to copy JSON into native writable containers.
 * readableMapToJsonObject and readableArrayToJsonArray go the other way, while readableMapToMap
 * and readableArrayToList build HashMap and ArrayList trees instead. readableArrayToMap reads a
 * flat array of alternating keys and values, and every number read from a Readable container
 * becomes a Double.
 */
package io.valmelio.sdk.reactbridge;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import inapp.InAppMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReactJsonConverter {
	/**
	 * This field and DEFAULT_ICON_META_KEY are public and not final, so any code can reassign
	 * them; ReactBridgeUtils.showNotification looks up DEFAULT_ICON_META_KEY in the app's manifest
	 * meta-data to pick the notification icon.
	 */
	public static String ON_NOTIFICATION_CLICKED_EVENT = "onValmelioNotificationClicked";
	public static String DEFAULT_ICON_META_KEY = "io.valmelio.sdk.default_notification_icon";
	public static final String EVENT_MESSAGE_TRIGGER = "onValmelioInAppMessageTrigger";
	public static final String EVENT_MESSAGE_CLICK = "onValmelioInAppMessageClick";
	public static final String EVENT_MESSAGE_DISMISS = "onValmelioInAppMessageDismiss";

	/**
	 * The in-app message as JS gets it: id, title, message and action label.
	 */
	public static WritableMap toMap(InAppMessage message) {
		WritableMap map = new WritableNativeMap();
		map.putString("id", message.getId());
		map.putString("title", message.getTitle());
		map.putString("message", message.getMessage());
		map.putString("actionLabel", message.getActionLabel());
		return map;
	}


	/**
	 * JSON nulls become native nulls, and JSONObject, JSONArray, Boolean, Integer, Double and
	 * String values keep their kind. Any other value is pushed as its toString, so a Long such as
	 * 3000000000 arrives in JS as the string "3000000000".
	 */
	public static WritableArray toWritableArray(JSONArray jsonArray) throws JSONException {
		try {
			WritableArray array = new WritableNativeArray();
			for (int i = 0; i < jsonArray.length(); i++) {
				if(!jsonArray.isNull(i)) {
					Object value = jsonArray.get(i);
					if(value instanceof JSONObject) {
						array.pushMap(toWritableMap((JSONObject)value));
					} else if (value instanceof JSONArray) {
						array.pushArray(toWritableArray((JSONArray)value));
					} else if (value instanceof Boolean) {
						array.pushBoolean((Boolean)value);
					} else if (value instanceof Integer) {
						array.pushInt((Integer)value);
					} else if (value instanceof Double) {
						array.pushDouble((Double)value);
					} else if (value instanceof String) {
						array.pushString((String)value);
					} else {
						array.pushString(value.toString());
					}
				} else {
					array.pushNull();
				}
			}
			return array;
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	/**
	 * Applies the same type rules as toWritableArray to each key, in the order jsonObject.keys()
	 * gives; a key holding JSONObject.NULL is written as a native null.
	 */
	public static WritableMap toWritableMap(JSONObject jsonObject) throws JSONException {
		try {
			WritableMap writableMap = new WritableNativeMap();
			Iterator<String> iterator = jsonObject.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				if(!jsonObject.isNull(key)) {
					Object value = jsonObject.get(key);
					if(value instanceof JSONObject) {
						writableMap.putMap(key, toWritableMap((JSONObject)value));
					} else if (value instanceof JSONArray) {
						writableMap.putArray(key, toWritableArray((JSONArray)value));
					} else if (value instanceof Boolean) {
						writableMap.putBoolean(key, (Boolean)value);
					} else if (value instanceof Integer) {
						writableMap.putInt(key, (Integer) value);
					} else if (value instanceof Double) {
						writableMap.putDouble(key, (Double) value);
					} else if (value instanceof String) {
						writableMap.putString(key, (String) value);
					} else {
						writableMap.putString(key, value.toString());
					}
				} else {
					writableMap.putNull(key);
				}
			}
			return writableMap;
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	public static Map<String , Object> readableArrayToMap(ReadableArray readableArray) {
		Map<String, Object> data = new HashMap<>();

		// Starts at index 1, so element 0 is never read; each odd index holds a key and the next
		// index holds its value. Example: ["x", "a", 1, "b", true] gives a=1.0 at i=1 and b=true
		// at i=3, then i=5 ends the loop. The array needs a value after every key, or getType is
		// asked for an index past the end.
		for (int i = 1; i < readableArray.size(); i += 2) {
			String key = readableArray.getString(i);
			Object value = null;
			int valueIndex = i + 1;
			ReadableType type = readableArray.getType(valueIndex);
			switch (type) {
				case Boolean:
					value = readableArray.getBoolean(valueIndex);
					break;

				case Number:
					value = readableArray.getDouble(valueIndex);
					break;

				case String:
					value = readableArray.getString(valueIndex);
					break;

				case Map:
					value = readableMapToJsonObject(readableArray.getMap(valueIndex));
					break;
				case Array:
					value = readableArrayToJsonArray(readableArray.getArray(valueIndex));
					break;
				case Null:
					break;
			}

			// Null values are not stored, so a key sent with null is absent from the result rather
			// than mapped to null.
			if (value != null) {
				data.put(key, value);
			}
		}

		return data;
	}

	/**
	 * Null elements are skipped rather than added, so later elements move down: [1, null, 2]
	 * becomes [1.0, 2.0]. Maps and arrays recurse through readableMapToJsonObject and this method.
	 */
	public static JSONArray readableArrayToJsonArray(ReadableArray readableArray) {
		JSONArray jsonArray = new JSONArray();

		for (int i = 0; i < readableArray.size(); i++) {
			ReadableType type = readableArray.getType(i);
			switch (type) {
				case Boolean:
					jsonArray.put(readableArray.getBoolean(i));
					break;

				case Number:
					// JSONArray.put(double) throws for NaN and infinite values, and such an
					// element is dropped.
					try {
						jsonArray.put(readableArray.getDouble(i));
					} catch (JSONException e) {
					}

					break;

				case String:
					jsonArray.put(readableArray.getString(i));
					break;

				case Map:
					jsonArray.put(readableMapToJsonObject(readableArray.getMap(i)));
					break;
				case Array:
					jsonArray.put(readableArrayToJsonArray(readableArray.getArray(i)));
					break;
				case Null:
					break;
			}
		}

		return jsonArray;
	}

	/**
	 * Null-typed keys are left out, and a JSONException from put drops only that key while the
	 * loop goes on.
	 */
	public static JSONObject readableMapToJsonObject(ReadableMap readableMap) {
		JSONObject jsonObject = new JSONObject();

		ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
		while (iterator.hasNextKey()) {
			String key = iterator.nextKey();
			ReadableType type = readableMap.getType(key);
			try {
				switch (type) {
					case Boolean:
						jsonObject.put(key, readableMap.getBoolean(key));
						break;

					case Number:
						jsonObject.put(key, readableMap.getDouble(key));
						break;

					case String:
						jsonObject.put(key, readableMap.getString(key));
						break;

					case Map:
						jsonObject.put(key, ReactJsonConverter.readableMapToJsonObject(readableMap.getMap(key)));
						break;
					case Array:
						jsonObject.put(key, ReactJsonConverter.readableArrayToJsonArray(readableMap.getArray(key)));
						break;
					case Null:
						break;
				}
			} catch (JSONException e) {
			}
		}
		return jsonObject;
	}

	/**
	 * Unlike readableArrayToJsonArray, this keeps nulls in place, so indices match the source.
	 * Adding at keyIdx appends, since keyIdx equals the list's size at that point; a type outside
	 * the six cases throws IllegalArgumentException.
	 */
	public static List<Object> readableArrayToList(ReadableArray array) {
		List<Object> out = new ArrayList<>(array.size());
		for (int keyIdx = 0; keyIdx < array.size(); keyIdx++) {
			ReadableType type = array.getType(keyIdx);
			switch (type) {
				case Null:
					out.add(keyIdx, null);
					break;
				case Boolean:
					out.add(keyIdx, array.getBoolean(keyIdx));
					break;
				case Number:
					out.add(keyIdx, array.getDouble(keyIdx));
					break;
				case String:
					out.add(keyIdx, array.getString(keyIdx));
					break;
				case Map:
					out.add(keyIdx, readableMapToMap(array.getMap(keyIdx)));
					break;
				case Array:
					out.add(keyIdx, readableArrayToList(array.getArray(keyIdx)));
					break;
				default:
					throw new IllegalArgumentException("Could not convert object at index " + keyIdx + ".");
			}
		}
		return out;
	}

	/**
	 * Unlike readableMapToJsonObject, this keeps null-valued keys, mapped to null; nested maps and
	 * arrays become HashMap and ArrayList through this method and readableArrayToList.
	 */
	public static Map<String, Object> readableMapToMap(ReadableMap readableMap) {
		ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
		Map<String, Object> out = new HashMap<>();
		while (iterator.hasNextKey()) {
			String key = iterator.nextKey();
			ReadableType type = readableMap.getType(key);
			switch (type) {
				case Null:
					out.put(key, null);
					break;
				case Boolean:
					out.put(key, readableMap.getBoolean(key));
					break;
				case Number:
					out.put(key, readableMap.getDouble(key));
					break;
				case String:
					out.put(key, readableMap.getString(key));
					break;
				case Map:
					out.put(key, readableMapToMap(readableMap.getMap(key)));
					break;
				case Array:
					out.put(key, readableArrayToList(readableMap.getArray(key)));
					break;
				default:
					throw new IllegalArgumentException("Could not convert object with key: " + key + ".");
			}

		}
		return out;
	}

	// Rethrows any throwable, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
		// Erasure makes the cast to T check nothing, so toWritableArray and toWritableMap pass the
		// original throwable on to their callers.
		throw (T) throwable;
	}

}
