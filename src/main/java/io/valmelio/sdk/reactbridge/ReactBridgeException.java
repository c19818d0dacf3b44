/*
 * A checked exception holding a source, a message and a JS stack string, which toString lays out
 * as one report.
 */
package io.valmelio.sdk.reactbridge;

public class ReactBridgeException extends Exception {
    private String source;
    private String jsStack;
    private String message;

     public ReactBridgeException(String source, String message, String jsStack) {
        this.source = source;
        this.jsStack = jsStack;
        this.message = message;
    }

    @Override public String toString(){
        // Example: source "App" and message "boom" give "[React] App: boom", then the JS stack, a
        // blank line and finally "Java Stack:".
        return "[React] " + source + ": " + message + "\n" + jsStack + "\n\nJava Stack:";
    }
}
