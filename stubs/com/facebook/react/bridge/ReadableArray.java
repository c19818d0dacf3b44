/* Stand-in for the React Native runtime (a host program, not rebuilt here): only what the bridge calls. */
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    String getString(int index);

    double getDouble(int index);

    boolean getBoolean(int index);

    ReadableMap getMap(int index);

    ReadableArray getArray(int index);

    ReadableType getType(int index);
}
