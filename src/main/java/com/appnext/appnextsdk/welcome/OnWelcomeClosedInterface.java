/*
 * Callback a host implements to learn the welcome widget closed.
 */
package com.appnext.appnextsdk.welcome;

/**
 * Told when the welcome widget closes.
 */
public interface OnWelcomeClosedInterface {
	void onWelcomeClosed();
}
