package com.fennorex.chilatalilbriki;

/** The audio cache as its users see it: one CacheItem per uri, with its status, progress and local file. */
public interface CacheStore {
	CacheItem getItem(String uri);
	/** The cache folder path. (Not getCacheDir(): AudioCacheService is a Context, whose getCacheDir() returns a File.) */
	String getCacheFolder();
	/**
	 * The listener is told of status changes, with a file name and the new status.
	 */
	void setListener(CacheStatusListener listener);
	void setProgress(String uri, int progress);
	void setStatusAndProgress(String uri, int progress, CacheItem.CacheStatus status);
	void setStatus(String uri, CacheItem.CacheStatus status);
	void setFilePath(String uri, String filePath);
	void setDownloaded(String uri, boolean downloaded);
	boolean contains(String uri);
	boolean isCached(String uri);
	CacheItem.CacheStatus getStatus(String uri);
	String getFilePath(String uri);
	String getCacheName(String uri);
	String createFileName(String uri);
}
