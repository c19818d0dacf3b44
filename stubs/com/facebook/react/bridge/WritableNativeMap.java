/* Stand-in for the React Native runtime (a host program, not rebuilt here): only what the bridge calls. */
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** A map over a plain LinkedHashMap; numbers are kept as given and read as double. Reading a missing key throws. */
public class WritableNativeMap implements WritableMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public boolean hasKey(String name) {
        return values.containsKey(name);
    }

    public String getString(String name) {
        return (String) value(name);
    }

    public double getDouble(String name) {
        return ((Number) value(name)).doubleValue();
    }

    public boolean getBoolean(String name) {
        return (Boolean) value(name);
    }

    public ReadableMap getMap(String name) {
        return (ReadableMap) value(name);
    }

    public ReadableArray getArray(String name) {
        return (ReadableArray) value(name);
    }

    private Object value(String name) {
        if (!values.containsKey(name)) {
            throw new IllegalArgumentException("No such key: " + name);
        }
        return values.get(name);
    }

    /**
     * A missing key gives ReadableType.Null in this stub, where React Native's ReadableNativeMap
     * throws NoSuchKeyException. The getters above throw IllegalArgumentException here instead of
     * NoSuchKeyException.
     */
    public ReadableType getType(String name) {
        return Values.typeOf(values.get(name));
    }

    public ReadableMapKeySetIterator keySetIterator() {
        Iterator<String> keys = values.keySet().iterator();
        return new ReadableMapKeySetIterator() {
            public boolean hasNextKey() {
                return keys.hasNext();
            }

            public String nextKey() {
                return keys.next();
            }
        };
    }

    public void putNull(String key) {
        values.put(key, null);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putMap(String key, ReadableMap value) {
        values.put(key, value);
    }

    public void putArray(String key, ReadableArray value) {
        values.put(key, value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
