/*
 * Hands a link the browser should not load to another app. An intent: link is rebuilt as the
 * intent it encodes; any other link becomes a plain VIEW intent.
 */
package com.renvinia.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.renvinia.MainActivity;

import java.net.URISyntaxException;

/**
 * opens links of other schemes (intent:, market:, tel:, ...) in the app that handles them
 */
public final class WebIntentUtils {

	private final MainActivity main;

	public WebIntentUtils(MainActivity main) {
		this.main = main;
	}

	/**
	 * true when the link was handed on, false when nothing handles it
	 */
	public boolean handleIntent(WebView view, String url) {
		Intent intent;
		if (url.startsWith("intent:")) {
			try {
				// An intent: URI carries its target package and data itself, so it is parsed
				// rather than wrapped; a malformed one gives false.
				intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
			} catch (URISyntaxException e) {
				return false;
			}
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}
		try {
			main.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
