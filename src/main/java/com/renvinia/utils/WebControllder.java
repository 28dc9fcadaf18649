/*
 * Receiver for the events of a browser tab's WebView, fed by WebClient and WebChrome.
 */
package com.renvinia.utils;

import android.graphics.Bitmap;
import android.webkit.WebView;

/**
 * receives the events of a browser tab's WebView
 */
public interface WebControllder {

	void iconReceived(Bitmap icon);

	void onPageFinished(String url);

	void onPageStarted(String url, Bitmap favicon);

	void onProgressChanged(int progress);

	boolean shouldOverrideUrlLoading(WebView view, String url);

	void titleReceived(String title);
}
