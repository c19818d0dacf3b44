/*
 * Checks how ReactJsonConverter turns React bridge arrays and maps into Java maps, lists and JSON.
 * The same numbers array feeds both the JSON conversion and the list conversion, which shows they
 * treat null and NaN differently: the JSON array drops them, while the plain list keeps them. A
 * last case passes an array whose element type is null and expects a RuntimeException.
 */
package io.valmelio.sdk.reactbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReactJsonConverterTest {
    @Test
    public void typeRules() {
        WritableNativeArray args = new WritableNativeArray();
        args.pushString("purchase");
        args.pushString("count");
        args.pushInt(3);
        args.pushString("missing");
        args.pushNull();
        // Index 0 is not part of any pair. Pairs start at index 1, so "count" takes 3 and
        // "missing" takes null. The null pair is left out, and the int 3 comes back as the Double
        // 3.0.
        Map<String, Object> properties = ReactJsonConverter.readableArrayToMap(args);
        Map<String, Object> expected = new HashMap<>();
        expected.put("count", 3.0);
        assertEquals("odd indexes are keys, numbers Double, nulls left out", expected, properties);

        WritableNativeArray numbers = new WritableNativeArray();
        numbers.pushInt(1);
        numbers.pushNull();
        numbers.pushDouble(Double.NaN);
        numbers.pushInt(2);
        // Null and NaN both vanish from the JSON array, leaving only the two ints, so the text is
        // [1,2].
        JSONArray json = ReactJsonConverter.readableArrayToJsonArray(numbers);
        assertEquals("[1,2]", json.toString());

        WritableNativeMap withNull = new WritableNativeMap();
        withNull.putNull("gone");
        withNull.putDouble("nan", Double.NaN);
        // The JSON object drops both the null and the NaN entry. readableMapToMap, by contrast,
        // keeps the key whose value is null.
        assertEquals(0, ReactJsonConverter.readableMapToJsonObject(withNull).length());
        assertTrue(ReactJsonConverter.readableMapToMap(withNull).containsKey("gone"));
        assertEquals(Arrays.asList(1.0, null, Double.NaN, 2.0), ReactJsonConverter.readableArrayToList(numbers));

        // An element whose getType returns null matches no known type, and the list conversion
        // reports that by throwing.
        ReadableArray unknown = new WritableNativeArray() {
            @Override
            public int size() {
                return 1;
            }

            @Override
            public ReadableType getType(int index) {
                return null;
            }
        };
        assertThrows(RuntimeException.class, () -> ReactJsonConverter.readableArrayToList(unknown));
    }
}
