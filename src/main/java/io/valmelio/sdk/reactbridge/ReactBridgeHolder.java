/*
 * A final public class with no members, so it carries no state or behavior.
 */
package io.valmelio.sdk.reactbridge;

public final class ReactBridgeHolder {

}
