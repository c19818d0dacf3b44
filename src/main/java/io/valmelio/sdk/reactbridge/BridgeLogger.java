/*
 * Implements LogListener; each onLog call joins the tag and the message into one string with
 * "::::" between them.
 */
package io.valmelio.sdk.reactbridge;

import common.LogListener;

class BridgeLogger implements LogListener {

	@Override public void onLog(String tag, String msg) {
		String errorMsg = tag + "::::" + msg;
	}
	
}
