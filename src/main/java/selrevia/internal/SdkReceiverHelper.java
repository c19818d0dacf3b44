/*
 * Reads or clears the install referrer string, going through the SDK instance's store when that
 * store exists and otherwise through MautoStore with the given context.
 */
package selrevia.internal;

import android.content.BroadcastReceiver;
import android.content.Context;

abstract class SdkReceiverHelper extends BroadcastReceiver {


    public static void refreshSession(Context context) {
        if (SelreVia.getInstance().store != null) {
            SelreVia.getInstance().store.clearInstallReferrer();
        } else {
            MautoStore.clearReferrer(context);
        }
    }

    public static String getSessionId(Context context) {
        if (SelreVia.getInstance().store != null) {
            return SelreVia.getInstance().store.getInstallReferrer();
        } else {
            return MautoStore.getReferrer(context);
        }
    }


}
