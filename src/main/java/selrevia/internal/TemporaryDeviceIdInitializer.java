package selrevia.internal;

import types.ExitReason;

class TemporaryDeviceIdInitializer extends SdkModule {

    TemporaryDeviceIdInitializer(SelreVia sdk, AccountConfig config) {
        super(sdk);
        log = sdk.logger;
        log.info("<MDeviceId> Initialising");

        // Captured before customDeviceId may be overwritten below, so it still records whether the
        // developer supplied an ID.
        boolean setDeviceIdIsUsed = config.customDeviceId != null;

        if (config.temporaryIdEnabled == true && setDeviceIdIsUsed == false) {
            //without a developer-supplied device ID, start with the temporary device ID
            config.customDeviceId = "MATTemporaryDeviceID";
        }

        if (config.customDeviceId != null) {
            config.deviceIdManager = new DeviceIdManager(config.application, config.customDeviceId, sdk.logger);
        } else {
            config.deviceIdManager = new DeviceIdManager(config.application, config.defaultDeviceId, sdk.logger);
        }

        config.deviceIdManager.init(config.context, config.application, true);

        boolean temporaryIdPlannedState = config.temporaryIdEnabled;
        // Reads the manager's actual state after init, which can differ from the planned config
        // flag logged alongside it.
        boolean temporaryIdActiveState = config.deviceIdManager.isTemporaryIdEnabled();
        log.debug("<MDeviceId> [TemporaryDeviceId] Temp ID should be enabled[" + temporaryIdPlannedState + "] Currently enabled: [" + temporaryIdActiveState + "]");

        if (temporaryIdActiveState && setDeviceIdIsUsed) {
            //a device ID was supplied while the temporary ID is active, so exit temporary ID mode once init has finished
            log.debug("<MDeviceId> [TemporaryDeviceId] Decided we have to exit temporary device ID mode, mode enabled: [" + config.temporaryIdEnabled + "], custom Device ID Set: [" + setDeviceIdIsUsed + "]");
            // Deferred to onInitFinished because exitTemporaryIdMode throws until the SDK reports
            // itself initialized.
            exitTemporaryIdMode_pending = true;
        }
    }

    Logger log;

    //memorize if there is a request for this action
    boolean exitTemporaryIdMode_pending = false;

    @Override
    public void onInitFinished(AccountConfig config) {
        if (exitTemporaryIdMode_pending) {
            log.verbose("<MDeviceId, initFinished> Exiting temp ID at the end of init");
            exitTemporaryIdMode(ExitReason.DEVELOPER_SUPPLIED, config.customDeviceId);
        }
    }

    /**
     * Leaves temporary ID mode: switches to the given device ID and rewrites stored
     * requests that still carry the temporary device ID.
     */
    void exitTemporaryIdMode(ExitReason releaseMode, String deviceId) {
        log.debug("<MDeviceId> Calling exitTemporaryIdMode");

        if (this.sdk.isInitialized() == false)
            throw new IllegalStateException("init must be called before exitTemporaryIdMode");

        //set the new ID
        sdk.getConfig().deviceIdManager.exit(sdk.context, sdk.store, releaseMode, deviceId);

        // The literal searched below must match the temporary ID assigned in the constructor, or
        // queued requests keep the old ID.
        String[] connections_withIdChanges = sdk.store.getConnections();
        String replacementSegment = "&deviceId=" + deviceId;

        boolean pendingQueueModified = false;

        //replace previous ids in existing requests in Connections
        for (int i = 0; i < connections_withIdChanges.length; i++) {
            // Only the exact "&deviceId=" segment matches, and replace rewrites every occurrence,
            // e.g. "a=1&deviceId=MATTemporaryDeviceID" with "abc" becomes "a=1&deviceId=abc".
            if (connections_withIdChanges[i].contains("&deviceId=MATTemporaryDeviceID")) {

                log.debug("<MDeviceId> [exitTemporaryIdMode] Found a tag to replace in: [" + connections_withIdChanges[i] + "]");
                connections_withIdChanges[i] = connections_withIdChanges[i].replace("&deviceId=MATTemporaryDeviceID", replacementSegment);
                pendingQueueModified = true;
            }
        }


        //save the changes
        if (pendingQueueModified) {
            sdk.store.setConnectionsArray(connections_withIdChanges);
        }

        sdk.refresh();
    }


}
