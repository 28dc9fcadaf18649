/*
 * Forwards a WebView's title, icon and load-progress events to a WebControllder, adding no logic
 * of its own.
 */
package com.renvinia.utils;

import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class WebChrome extends WebChromeClient {

	private final WebControllder controller;

	public WebChrome(WebControllder controller) {
		this.controller = controller;
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		controller.titleReceived(title);
	}

	@Override
	public void onReceivedIcon(WebView view, Bitmap icon) {
		controller.iconReceived(icon);
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// newProgress is passed on unchanged, in the range 0 to 100 that WebChromeClient reports.
		controller.onProgressChanged(newProgress);
	}
}
