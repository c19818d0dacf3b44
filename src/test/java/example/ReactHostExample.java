/*
 * Runs the SDK's React Native module without a JS engine under Robolectric. A recording server
 * listens on port 8765, and reflective calls read from a JSON-lines file drive the module.
 * Callbacks, promise results and events meant for JS are printed instead.
 */
package example;

import android.app.Activity;
import android.app.Application;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import io.valmelio.sdk.reactbridge.ReactJsonConverter;
import io.valmelio.sdk.reactbridge.ValmelioReactPackage;
import server.RecordingServer;

/**
 * Does the React host's part: builds the React context over the application, takes the module
 * from ValmelioReactPackage and calls its methods as the lines of a JSON file say (method and
 * args), printing what comes back to JS, then what the server stand-in received.
 * Run: mvn -B -ntp test -Dtest=ReactHostExample [-Dexample.calls=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class ReactHostExample {
    @Test
    public void run() throws Exception {
        RecordingServer server = new RecordingServer(8765);
        Application app = RuntimeEnvironment.getApplication();
        // Done before the module is created, so code that asks WorkManager for its instance finds
        // one.
        WorkManager.initialize(app, new Configuration.Builder().build());
        ReactApplicationContext context = new ReactApplicationContext(app);
        // Events the module emits to JS arrive here and are printed with their name and data.
        context.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (name, data) -> System.out.println("  event to JS: " + name + " " + data));
        // Uses the first native module the package creates.
        NativeModule module = new ValmelioReactPackage().createNativeModules(context).get(0);
        // Resumes the host with a resumed activity, as a running React app would.
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());

        // -Dexample.calls overrides the default file. Each non-blank line is one JSON object with
        // a method name and an optional args array.
        Path calls = Path.of(System.getProperty("example.calls", "src/test/resources/example/react-calls.jsonl"));
        for (String line : Files.readAllLines(calls)) {
            if (!line.isBlank()) {
                JSONObject call = new JSONObject(line);
                System.out.println(module.getName() + "." + call.getString("method") + " " + call.optJSONArray("args"));
                call(module, call.getString("method"), call.optJSONArray("args"));
            }
        }
        // Leaves time for the requests the calls set off to reach the server.
        Thread.sleep(2000);
        System.out.println("Server stand-in received:");
        // Only recorded requests starting with "/i " are printed.
        server.received().stream().filter(r -> r.startsWith("/i ")).forEach(r -> System.out.println("  " + r));
        server.stop();
    }

    private static void call(NativeModule module, String name, JSONArray args) throws Exception {
        // Picks the first public method with that name that carries @ReactMethod. Overloads are
        // not told apart, and a missing method throws IllegalArgumentException.
        Method method = Arrays.stream(module.getClass().getMethods())
                .filter(m -> m.getName().equals(name) && m.isAnnotationPresent(ReactMethod.class))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no @ReactMethod " + name));
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        // i walks the Java parameters and next walks the JSON args. Callback and Promise
        // parameters get printing lambdas and take no JSON arg. For example, parameters (String,
        // ReadableMap, Callback) with args ["k", {"a":1}] get "k", a map built from the object,
        // and a printing callback.
        for (int i = 0, next = 0; i < types.length; i++) {
            if (types[i] == Callback.class) {
                values[i] = (Callback) result -> System.out.println("  callback: " + Arrays.toString(result));
            } else if (types[i] == Promise.class) {
                values[i] = (Promise) result -> System.out.println("  promise resolved: " + result);
            } else {
                Object arg = args.get(next++);
                // Maps and arrays become their writable React forms. A Double parameter takes any
                // JSON number as a double, so 3 becomes 3.0. Other parameters get the JSON value
                // as parsed.
                values[i] = types[i] == ReadableMap.class ? ReactJsonConverter.toWritableMap((JSONObject) arg)
                        : types[i] == ReadableArray.class ? ReactJsonConverter.toWritableArray((JSONArray) arg)
                        : types[i] == Double.class ? ((Number) arg).doubleValue() : arg;
            }
        }
        // Invoked on the test thread; whatever the method resolves or calls back with is printed
        // by the lambdas above.
        method.invoke(module, values);
    }
}
