package com.fennorex.chilatalilbriki;

/** The cache state of one uri. */
public class CacheItem {

	public enum CacheStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

	/**
	 * filePath is "" rather than null until a file is set.
	 */
	public String filePath = "";
	public boolean downloaded;
	public CacheStatus status = CacheStatus.NONE;
	public int progress;

	/** A new item with no file, not downloaded, status NONE (a fresh one each call: the fields are mutable). */
	public static CacheItem empty() { return new CacheItem(); }
}
