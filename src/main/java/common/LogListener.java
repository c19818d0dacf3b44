package common;

/**
 * Receives every log line the SDK writes while logging is enabled.
 */
public interface LogListener {
    void onLog(String message, String level);
}
