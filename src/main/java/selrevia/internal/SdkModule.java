/*
 * Gives every module empty default hooks, so a module overrides only the init, device-id,
 * activity-change and lifecycle events it needs. SelreVia keeps the modules in one list and calls
 * these hooks on each module in that list order.
 */
package selrevia.internal;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the SDK's modules: SelreVia runs the init hooks and hands on the activity callbacks.
 */
abstract class SdkModule {
    /**
     * The core that created the module, shared by all modules.
     */
    final SelreVia sdk;

    SdkModule(SelreVia sdk) {
        this.sdk = sdk;
    }

    void onInit(AccountConfig config) {
    }

    void onInitFinished(AccountConfig config) {
    }

    void deviceIdChanged() {
    }

    void onActivityChanged(Activity activity) {
    }

    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    public void onActivityDestroyed(Activity activity) {
    }
}
