/*
 * Turns a download that the WebView offers into a pending-video entry on the main activity.
 */
package com.renvinia.utils;

import android.net.Uri;
import android.webkit.DownloadListener;

import com.renvinia.MainActivity;

/**
 * a download that the page offers goes to the pending list
 */
public final class WebDownloadListener implements DownloadListener {

	private final MainActivity main;

	public WebDownloadListener(MainActivity main) {
		this.main = main;
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		// A null mimetype counts as not definite, so whether the link is kept then depends on
		// addPendingVideo's own URL checks; its result is ignored here.
		boolean isDefinite = mimetype != null && (mimetype.startsWith("video/") || mimetype.startsWith("audio/"));
		main.addPendingVideo(Uri.parse(url), isDefinite);
	}
}
