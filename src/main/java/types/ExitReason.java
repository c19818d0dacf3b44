package types;

/**
 * Why the SDK leaves temporary device id mode.
 */
public enum ExitReason {
    DEVELOPER_SUPPLIED
}
