/* Stand-in for the React Native runtime (a host program, not rebuilt here): only what the bridge calls. */
package com.facebook.react.bridge;

/** The bridge type of a plain Java value. */
final class Values {
    private Values() {
    }

    static ReadableType typeOf(Object value) {
        if (value == null) {
            return ReadableType.Null;
        } else if (value instanceof java.lang.Boolean) {
            return ReadableType.Boolean;
        } else if (value instanceof java.lang.Number) {
            return ReadableType.Number;
        } else if (value instanceof java.lang.String) {
            return ReadableType.String;
        } else if (value instanceof ReadableMap) {
            return ReadableType.Map;
        } else if (value instanceof ReadableArray) {
            return ReadableType.Array;
        }
        return null;
    }
}
