/*
 * Guards the SDK's entry points: checkInitialized throws IllegalStateException until SelreVia's
 * init has marked the shared instance initialized.
 */
package selrevia.internal;

final class SdkInit {
    private SdkInit() {
    }

    static void checkInitialized() {
        if (!SelreVia.getInstance().isInitialized()) {
            throw new IllegalStateException("init must be called before using the SDK");
        }
    }

    interface Callback {
    }
}
