package selrevia.internal;

import android.content.BroadcastReceiver;
import android.content.Context;

/**
 * Uses the SDK instance's store when one is set; otherwise falls back to MautoStore's static
 * referrer access, the only path that uses context.
 */
abstract class SdkReceiverHelper extends BroadcastReceiver {


    public static void refreshSession(Context context) {
        if (SelreVia.getInstance().storage.store != null) {
            SelreVia.getInstance().storage.store.clearInstallReferrer();
        } else {
            MautoStore.clearReferrer(context);
        }
    }

    public static String getSessionId(Context context) {
        if (SelreVia.getInstance().storage.store != null) {
            return SelreVia.getInstance().storage.store.getInstallReferrer();
        } else {
            return MautoStore.getReferrer(context);
        }
    }


}
