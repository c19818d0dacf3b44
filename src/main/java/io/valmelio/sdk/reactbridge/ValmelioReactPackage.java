/*
 * Registers the bridge with React Native as a ReactPackage that supplies no view managers and a
 * single native module. That module is an InTrackReactNative built from the application context,
 * created anew on each createNativeModules call.
 */
package io.valmelio.sdk.reactbridge;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import ir.beltetra.android.sdk.react.InTrackReactNative;

import java.util.Collections;
import java.util.List;

public class ValmelioReactPackage implements ReactPackage {

    public ValmelioReactPackage() {
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // An empty list means the package adds no native UI components.
        return Collections.<ViewManager>emptyList();
    }

    @Override public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.<NativeModule>singletonList(new InTrackReactNative(reactContext));
    }
}
