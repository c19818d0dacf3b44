/*
 * Keeps dynamic configuration values as one JSON object serialized in the SDK store, and starts an
 * MQTT connection once SDK init finishes if host, user, password and context are all set. Each
 * read and update reloads the object from the stored string through loadValueStore and
 * DynamicConfigValueStore.fromJson, so no decoded copy is held between calls. applyDynamicConfig
 * optionally drops the old values, merges the incoming keys and writes the whole object back. A
 * missing, empty or undecodable stored string yields an empty object.
 */
package selrevia.internal;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class DynamicConfigInitializer extends SdkModule {
    DynamicConfigInitializer(SelreVia sdk, AccountConfig config) {
        super(sdk);
        log = sdk.logger;
        log.info("<MDynamicConfig> Initialising");

        valueStore = new DynamicConfigState();
    }

    Logger log;
    DynamicConfigState valueStore = null;

    @Override
    public void onInitFinished(AccountConfig config) {
        log.debug("<INIT> Automatically updating dynamic config values");
        // If any of the four is null the method returns after a warning, so no connection is
        // attempted.
        if (config.mqttHost == null || config.mqttUser == null || config.mqttPassword == null || config.context == null) {
            log.warning("<INIT> Dynamic config is not initialized because we don't have provider details");
            return;
        }

        // Passes the application context obtained from the configured context, not the configured
        // context itself.
        MqttController.INSTANCE.connect(config.context.getApplicationContext(), config.mqttHost, config.mqttUser, config.mqttPassword);
    }

    /**
     * Works on a freshly loaded store; JSONObject.opt returns null when the key is absent.
     */
    Object getValue(String key) {
        DynamicConfigValueStore state = this.loadValueStore();
        Object value = state.getValue(key);
        return value;
    }

    /**
     * Overwrites the whole stored string with the serialized object, not just changed keys.
     */
    void saveValueStore(DynamicConfigValueStore state) {
        this.sdk.store.setDynamicConfig(state.toJsonString());
    }

    /**
     * clearOld is a boxed Boolean, so passing null throws NullPointerException when the if unboxes
     * it.
     */
    void applyDynamicConfig(JSONObject json, Boolean clearOld) {
        log.debug("<MDynamicConfig> Updating dynamic config values");
        DynamicConfigValueStore state = this.loadValueStore();
        // stored values are dropped when the flag is true
        if (clearOld) {
            state.values = new JSONObject();
        }
        // E.g. stored {a:1,b:2} with update {b:3} gives {a:1,b:3} when the flag is false, and {b:3}
        // when true.
        state.merge(json);
        SelreVia.getInstance().logger.debug("<MDynamicConfig> Finished dynamic config processing, starting saving");
        this.saveValueStore(state);
        SelreVia.getInstance().logger.debug("<MDynamicConfig> Finished dynamic config saving");
    }

    DynamicConfigValueStore loadValueStore() {
        DynamicConfigValueStore state = null;
        String json = this.sdk.store.getDynamicConfig();
        state = DynamicConfigValueStore.fromJson(json);
        return state;
    }

    public class DynamicConfigState {
    }

    static class DynamicConfigValueStore {
        public JSONObject values = null;

        /**
         * Null or empty input gives an empty store, and text that JSONObject cannot parse is
         * logged and also gives an empty store, so callers never receive null.
         */
        public static DynamicConfigValueStore fromJson(String jsonString) {
            if (jsonString == null || jsonString.isEmpty()) {
                JSONObject values = new JSONObject();
                return new DynamicConfigValueStore(values);
            }

            JSONObject storedValues = null;

            try {
                storedValues = new JSONObject(jsonString);
            } catch (JSONException error) {
                SelreVia.getInstance().logger.error("[DynamicConfigValueStore] Couldn't decode DynamicConfigValueStore successfully: " + error.toString());
                storedValues = new JSONObject();
            }

            return new DynamicConfigValueStore(storedValues);
        }

        /**
         * Keeps the passed JSONObject itself, so merge and the reset in applyDynamicConfig act on
         * that same instance.
         */
        private DynamicConfigValueStore(JSONObject newValues) {
            values = new JSONObject();
            values = newValues;
        }

        public String toJsonString() {
            return values.toString();
        }

        /**
         * Copies each top-level key of states into values, replacing the old value wholesale:
         * stored {x:{a:1}} merged with {x:{b:2}} gives {x:{b:2}}, not {x:{a:1,b:2}}. A null
         * argument leaves values untouched; a key whose get or put throws is logged and skipped
         * while the remaining keys continue.
         */
        public void merge(JSONObject states) {
            if (states == null) {
                return;
            }

            Iterator<String> iter = states.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    Object value = states.get(key);
                    values.put(key, value);
                } catch (Exception error) {
                    SelreVia.getInstance().logger.error("[DynamicConfigValueStore] Failed merging new dynamic config values");
                }
            }
        }

        public Object getValue(String key) {
            return values.opt(key);
        }
    }
}
