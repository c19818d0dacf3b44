package io.valmelio.sdk.reactbridge;

/**
 * The cloud that issued a push token.
 */
public enum PushProvider {
    FCM,
    HMS
}
