/* Stand-in for the React Native runtime (a host program, not rebuilt here): only what the bridge calls. */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/** An array over a plain ArrayList; numbers are kept as given and read as double. */
public class WritableNativeArray implements WritableArray {
    private final List<Object> values = new ArrayList<>();

    public int size() {
        return values.size();
    }

    public String getString(int index) {
        return (String) values.get(index);
    }

    public double getDouble(int index) {
        return ((Number) values.get(index)).doubleValue();
    }

    public boolean getBoolean(int index) {
        return (Boolean) values.get(index);
    }

    public ReadableMap getMap(int index) {
        return (ReadableMap) values.get(index);
    }

    public ReadableArray getArray(int index) {
        return (ReadableArray) values.get(index);
    }

    public ReadableType getType(int index) {
        return Values.typeOf(values.get(index));
    }

    public void pushNull() {
        values.add(null);
    }

    public void pushBoolean(boolean value) {
        values.add(value);
    }

    public void pushInt(int value) {
        values.add(value);
    }

    public void pushDouble(double value) {
        values.add(value);
    }

    public void pushString(String value) {
        values.add(value);
    }

    public void pushMap(ReadableMap value) {
        values.add(value);
    }

    public void pushArray(ReadableArray value) {
        values.add(value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
