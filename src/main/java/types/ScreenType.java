/*
 * Lists three kinds of screen: activity, fragment, or a named screen.
 */
package types;

public enum ScreenType {
    Activity,
    Fragment,
    NamedScreen
}
