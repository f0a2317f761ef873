/*
 * Holds the data for one folder-list row: a folder path, or a favourite list when list_id is not
 * negative.
 */
package com.solvino.mp3p;

public class Folder {
	public String data;
	public String displayName;
	public int list_id;
	public int count;
	public int depths;

	Folder() {
		list_id = -1;
		count = 0;
		depths = 0;
	}

	/**
	 * Here count starts at 1 and depths keeps Java's default of 0.
	 */
	Folder(String data, String displayName) {
		this.data = data;
		this.displayName = displayName;
		list_id = -1;
		count = 1;
	}
}
