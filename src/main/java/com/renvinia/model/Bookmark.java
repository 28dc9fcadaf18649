/*
 * Holds one bookmark's title, URL and date text, which BookmarkAdapter shows as a row.
 */
package com.renvinia.model;

/**
 * bookmark
 */
public final class Bookmark {

	public String  title;
	public String  url;
	public String  date;

	public Bookmark(String title, String url, String date) {
		
		this.title = title;
		this.url = url;
		this.date = date;
	}
}
