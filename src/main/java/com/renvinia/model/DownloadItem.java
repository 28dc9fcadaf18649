/*
 * Holds the state of a file for the download lists: its name, path and byte size, plus the flags
 * and progress that the adapters use to choose black or red styling.
 */
package com.renvinia.model;

/**
 * downloaded file
 */
public final class DownloadItem {

	public String fileName;
	public String filePath;
	public long    fileSize;
	/**
	 * The adapters fall back to the formatted fileSize while this is still empty.
	 */
	public String  sizeText;
	public boolean downloading;
	public boolean paused;
	public int progress;

	public DownloadItem(String fileName, String filePath, long fileSize) {
		
		this.fileName = fileName;
		this.filePath = filePath;
		this.fileSize = fileSize;

		this.sizeText = "";
		this.downloading = false;
		this.paused = false;
		this.progress = 0;
	}
}
