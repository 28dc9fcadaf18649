/*
 * Static helpers that read and write the app's default shared preferences and format byte sizes
 * and video lengths as display text. The folder name and startup page fall back to string
 * resources when unset, and the saved script is stored under its own key. formatFileSize and
 * getVideoDuration feed the download and file lists.
 */
package com.renvinia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.preference.PreferenceManager;

import com.renvinia.vdapp.R;

/**
 * settings, saved page script, sizes and durations
 */
public final class Utils {

	// keys of the settings screen (res/xml/settings.xml)
	private static final String KEY_DOWNLOAD_FOLDER = "download_folder";
	private static final String KEY_STARTUP_URL = "startup_url";
	private static final String KEY_SCRIPT = "script";

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Folder name under external storage where videos are saved
	 */
	public static String getDownloadFolder(Context context) {
		return prefs(context).getString(KEY_DOWNLOAD_FOLDER, context.getString(R.string.default_download_folder));
	}

	/**
	 * Home page of the browser
	 */
	public static String getStartupUrl(Context context) {
		return prefs(context).getString(KEY_STARTUP_URL, context.getString(R.string.default_startup_url));
	}

	/**
	 * Page script saved by ScriptLoadTask, "" until saved
	 */
	public static String getScript(Context context) {
		return prefs(context).getString(KEY_SCRIPT, "");
	}

	public static void saveScript(Context context, String script) {
		// commit writes synchronously, so a getScript call made right after already sees the new
		// script; its success result is not checked.
		prefs(context).edit().putString(KEY_SCRIPT, script).commit();
	}

	public static String formatFileSize(long size) {
		if (size < 1024) {
			return size + " B";
		}
		String[] units = {"KB", "MB", "GB"};
		// The value is in KB from the start and is divided until it is under 1024 or the unit is
		// GB: 1536 gives 1.5 KB, 1048576 gives 1.0 MB, and 2 TB stays 2048.0 GB. String.format
		// uses the default locale, so the decimal mark can differ.
		double value = size / 1024.0;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format("%.1f %s", value, units[unit]);
	}

	/**
	 * Duration as m:ss (h:mm:ss past an hour), "" when it can't be read
	 */
	public static String getVideoDuration(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			// A missing duration makes extractMetadata return null, and parseLong then throws,
			// which the catch turns into "". Example: 3725000 ms is 3725 s, shown as 1:02:05;
			// 65000 ms shows as 1:05.
			long seconds = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
			if (seconds >= 3600) {
				return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
			}
			return String.format("%d:%02d", seconds / 60, seconds % 60);
		} catch (Exception e) {
			return "";
		} finally {
			try {
				// The retriever is released on every path, and a failure while releasing is
				// ignored so it cannot replace the result.
				retriever.release();
			} catch (Exception e) {
			}
		}
	}
}
