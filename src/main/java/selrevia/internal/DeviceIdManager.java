/*
 * Picks the device id in init. A stored id replaces the given one when no id was given or when
 * either of them is the temporary id, and a random UUID is made only when no id exists at all.
 * exit swaps in a new id and passes it to the store.
 */
package selrevia.internal;

import android.app.Application;
import android.content.Context;

import java.util.UUID;

import types.ExitReason;

/**
 * Holds the device id: the one given, else the stored one, else a new random one. A stored
 * temporary id stays in force until exit is called.
 */
class DeviceIdManager {
    static final String TEMPORARY_ID = "MATTemporaryDeviceID";
    private static final String PREF = "mauto.device_id";
    private final Logger logger;
    private String deviceId;

    DeviceIdManager(Application app, String deviceId, Logger logger) {
        this.deviceId = deviceId;
        this.logger = logger;
    }

    void init(Context context, Application app, boolean persist) {
        MautoStore store = SelreVia.getInstance().store;
        String stored = store.getPref(PREF);
        // Given null with abc stored gives abc, given xyz with abc stored keeps xyz, and given xyz
        // with the temporary id stored gives the temporary id.
        if (stored != null && (deviceId == null || TEMPORARY_ID.equals(deviceId) || TEMPORARY_ID.equals(stored))) {
            deviceId = stored;
        }
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
        }
        // Without persist the id lives only in memory, so a newly made UUID is not there for the
        // next init.
        if (persist) {
            store.putOrRemovePref(PREF, deviceId);
        }
        logger.debug("<MDeviceId> device id [" + deviceId + "]");
    }

    boolean isTemporaryIdEnabled() {
        return TEMPORARY_ID.equals(deviceId);
    }

    String getDeviceId() {
        return deviceId;
    }

    void exit(Context context, MautoStore store, ExitReason reason, String newDeviceId) {
        logger.debug("<MDeviceId> leaving temporary id, reason [" + reason + "]");
        deviceId = newDeviceId;
        store.putOrRemovePref(PREF, newDeviceId);
    }
}
