/*
 * Forwards a WebView's page-start, page-finish and link-navigation events to a WebControllder.
 */
package com.renvinia.utils;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class WebClient extends WebViewClient {

	private final WebControllder controller;

	public WebClient(WebControllder controller) {
		this.controller = controller;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		controller.onPageStarted(url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		controller.onPageFinished(url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// The controller's answer goes straight back to the WebView: true stops it from loading
		// the URL itself, false lets it load normally.
		return controller.shouldOverrideUrlLoading(view, url);
	}
}
