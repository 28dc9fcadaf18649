/*
 * Describes a video waiting to be downloaded, including its selection flag and byte counters.
 * fileNameSafe builds a file name from the title, id and extension.
 */
package com.renvinia.model;

import android.util.Log;

/**
 * pending video
 */
public final class PendingVideo {

	public long      id;
	public String  title;
	public String  extension;
	public String  thumbnail;
	public String  url;
	public boolean checked;

	public long downloadedBytes;
	public long totalBytes;
	public boolean paused;

	public PendingVideo(String title, String thumbnail, String url, String extension, long id) {
		
		this.title = title;
		this.thumbnail = thumbnail;
		this.url = url;
		
		// Every construction logs the URL at error level.
		Log.e("URL", "URL: " + this.url);
		
		this.extension = extension;
		this.id = id;
		this.checked = false;

		// -1 marks a video that has no downloaded byte count yet.
		this.downloadedBytes = -1;
		this.totalBytes = 0;
		this.paused = false;
	}
	
	public String fileNameSafe() {
		
		// Removes \ / : * ? " < > and | from the joined text. For example, title "a:b", id 7 and
		// ".mp4" give "ab7.mp4".
		return (this.title + this.id + this.extension).replaceAll("[\\\\/:*?\"<>|]", "");
	}	
}
