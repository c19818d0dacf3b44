/* Stand-in for the React Native runtime (a host program, not rebuilt here): only what the bridge calls. */
package com.facebook.react.bridge;

public interface ReadableMap {
    boolean hasKey(String name);

    String getString(String name);

    double getDouble(String name);

    boolean getBoolean(String name);

    ReadableMap getMap(String name);

    ReadableArray getArray(String name);

    ReadableType getType(String name);

    ReadableMapKeySetIterator keySetIterator();
}
