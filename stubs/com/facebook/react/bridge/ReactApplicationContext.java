/* Stand-in for the React Native runtime (a host program, not rebuilt here): only what the bridge calls. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The context over the application that the host hands to packages. The host sets the current
 * activity, registers the JS modules (such as the device event emitter) and runs the host
 * lifecycle through the listeners.
 */
public class ReactApplicationContext extends ContextWrapper {
    private final Map<Class<?>, JavaScriptModule> jsModules = new HashMap<>();
    private final CopyOnWriteArrayList<LifecycleEventListener> listeners = new CopyOnWriteArrayList<>();
    private Activity currentActivity;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        listeners.add(listener);
    }

    public <T extends JavaScriptModule> void registerJSModule(Class<T> type, T module) {
        jsModules.put(type, module);
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
        return type.cast(jsModules.get(type));
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** The host's activity resumed: it becomes current and the listeners hear onHostResume. */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
        for (LifecycleEventListener listener : listeners) {
            listener.onHostResume();
        }
    }
}
