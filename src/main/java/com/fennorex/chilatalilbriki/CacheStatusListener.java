package com.fennorex.chilatalilbriki;

/** Told when the status of a cache item changes. */
public interface CacheStatusListener {
	/**
	 * status is the value the item has after the change.
	 */
	void onStatusChanged(String fileName, CacheItem.CacheStatus status);
}
