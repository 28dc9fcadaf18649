/*
 * Stand-in for the Appnext ad SDK's bubble (an outside ad service, not rebuilt here). It shows no
 * ad: it only remembers whether the bubble is shown, so that the app's back-press rules run.
 */
package com.appnext.appnextsdk;

import android.content.Context;

public class Appnext {

	private boolean bubbleVisible = false;

	public Appnext(Context context) {
	}

	/**
	 * The ID is ignored here; the SDK uses it to pick ads.
	 */
	public void setAppID(String appID) {
	}

	public void showBubble() {
		bubbleVisible = true;
	}

	public void hideBubble() {
		bubbleVisible = false;
	}

	public boolean isBubbleVisible() {
		return bubbleVisible;
	}
}
