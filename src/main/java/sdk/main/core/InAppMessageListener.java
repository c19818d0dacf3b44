/*
 * Callback contract for in-app message trigger, click and dismiss events; @Keep preserves it
 * through shrinking.
 */
package sdk.main.core;

import androidx.annotation.Keep;

import inapp.InAppMessage;

@Keep
public interface InAppMessageListener {
    void onMessageTrigger(InAppMessage message);
    void onMessageClick(InAppMessage message);
    void onMessageDismiss(InAppMessage message);
}
