package com.fennorex.chilatalilbriki;

/** Tags read from a file or asset; a missing tag is "". */
final class Metadata {
	/**
	 * Every tag starts as "", so callers can test isEmpty() without a null check, as read() does
	 * with year.
	 */
	public String title = "";
	public String artist = "";
	public String album = "";
	public String year = "";
}
