/*
 * Keeps one CacheItem per uri, in the order the uris were first set, and turns it into the JSON
 * that AudioCacheSaver writes and AudioCacheLoader reads back. It is also a Parcelable, so a whole
 * map can travel in an intent. Setters create a missing item through item(), while getters answer
 * unknown uris with defaults and never add them. The one lock is the map itself. setStatus calls
 * the listener only after it has released that lock. A uri's cache file name depends on the uri
 * alone, so any instance gives the same path for it.
 */
package com.fennorex.chilatalilbriki;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The audio cache in memory: uri -> CacheItem. Setters create the item when the uri is new.
 * Methods are synchronized (the screens' status tasks call in from a worker thread); the listener
 * is called outside the lock. Parcelled with its items, not its listener.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

	/**
	 * A single shared map with no items; whatever is set on it is seen by everyone who uses EMPTY.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Matches a dot and 1 to 5 letters or digits at the end of the last path segment: "Track.MP3"
	 * gives "MP3", "a.tar.gz" gives "gz", and "file.backup123" gives nothing.
	 */
	private static final Pattern EXTENSION = Pattern.compile("\\.([A-Za-z0-9]{1,5})$");

	/**
	 * Insertion order is what toJson and writeToParcel emit, and both readers insert in the order
	 * they read, so a round trip keeps the order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	/**
	 * The folder is fixed under external storage and depends on no uri, which is why
	 * createFileName answers the same for every instance.
	 */
	private final File cacheDir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.fennorex.chilatalilbriki/cache/audio");
	/**
	 * Guarded by the map's lock; it is neither saved to JSON nor parcelled, so a loaded or
	 * unparcelled map starts with no listener.
	 */
	private CacheStatusListener listener;

	public AudioCacheMap() { }

	// the item of a uri, created when missing (callers hold the lock)
	private CacheItem item(String uri) {
		// The caller must already hold the lock; a new item starts with CacheItem's own defaults
		// until the setter fills it.
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	@Override public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// An unknown uri gets CacheItem.empty() and is not added, so contains stays false for it;
		// a known uri returns the stored item itself.
		return (item != null) ? item : CacheItem.empty();
	}

	@Override public String getCacheFolder() { return cacheDir.getPath(); }

	@Override public synchronized void setListener(CacheStatusListener listener) { this.listener = listener; }

	@Override public synchronized void setProgress(String uri, int progress) {
		// A null uri is ignored instead of becoming a key.
		if (uri != null) item(uri).progress = progress;
	}

	/**
	 * Progress and status are set under two separate lock holds, so another thread can see the new
	 * progress with the old status in between; only the status part can notify.
	 */
	@Override public void setStatusAndProgress(String uri, int progress, CacheItem.CacheStatus status) {
		setProgress(uri, progress);
		setStatus(uri, status);
	}

	@Override public void setStatus(String uri, CacheItem.CacheStatus status) {
		if (uri == null) return;
		CacheStatusListener notify;
		synchronized (this) {
			CacheItem item = item(uri);
			// An unchanged status returns early, so the listener hears only real changes.
			if (item.status == status) return;
			item.status = status;
			// The listener is read under the lock but called after the lock is released, so it
			// runs without holding this map's lock.
			notify = listener;
		}
		if (notify != null) notify.onStatusChanged(uri, status);
	}

	@Override public synchronized void setFilePath(String uri, String filePath) {
		// A null path is stored as "", which keeps toJson and getFilePath free of nulls.
		if (uri != null) item(uri).filePath = (filePath != null) ? filePath : "";
	}

	@Override public synchronized void setDownloaded(String uri, boolean downloaded) {
		if (uri != null) item(uri).downloaded = downloaded;
	}

	/**
	 * True for any uri a setter has touched, even when its status is still NONE.
	 */
	@Override public synchronized boolean contains(String uri) { return items.containsKey(uri); }

	@Override public synchronized boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		// Reads only the downloaded flag; whether the file exists on disk is not checked here.
		return (item != null) && item.downloaded;
	}

	@Override public synchronized CacheItem.CacheStatus getStatus(String uri) {
		CacheItem item = items.get(uri);
		return (item != null) ? item.status : CacheItem.CacheStatus.NONE;
	}

	@Override public synchronized String getFilePath(String uri) {
		CacheItem item = items.get(uri);
		return ((item != null) && (item.filePath != null)) ? item.filePath : "";
	}

	/** The file name (no folder) that the uri is cached under: a SHA-1 hex of the uri plus its extension. */
	@Override public String getCacheName(String uri) {
		if (uri == null) return "";
		String path = uri;
		int end = path.length();
		int query = path.indexOf('?'), fragment = path.indexOf('#');
		if ((query >= 0) && (query < end)) end = query;
		if ((fragment >= 0) && (fragment < end)) end = fragment;
		path = path.substring(0, end);
		// With no '/', lastIndexOf gives -1, so the whole remaining string is kept.
		path = path.substring(path.lastIndexOf('/') + 1);
		Matcher m = EXTENSION.matcher(path);
		return sha1(uri) + (m.find() ? "." + m.group(1).toLowerCase(Locale.US) : "");
	}

	/** The full path of the uri's file in the cache folder; depends only on the uri. */
	@Override public String createFileName(String uri) { return cacheDir.getPath() + "/" + getCacheName(uri); }

	private static String sha1(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			// The mask stops negative bytes from sign-extending, so the 20 digest bytes always
			// give 40 lowercase hex digits.
			for (byte b : digest) hex.append(String.format(Locale.US, "%02x", b & 0xff));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e); // every Java and Android runtime has SHA-1
		}
	}

	// --------------------------------------------------------------------------
	// the file format of AudioCacheSaver and AudioCacheLoader

	synchronized JSONObject toJson() throws JSONException {
		// The layout is {"items":[{"uri","filePath","downloaded","status","progress"}]}, with the
		// status stored as its enum constant name.
		JSONArray array = new JSONArray();
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			JSONObject o = new JSONObject();
			o.put("uri", e.getKey());
			o.put("filePath", (item.filePath != null) ? item.filePath : "");
			o.put("downloaded", item.downloaded);
			o.put("status", item.status.name());
			o.put("progress", item.progress);
			array.put(o);
		}
		return new JSONObject().put("items", array);
	}

	static AudioCacheMap fromJson(JSONObject json) throws JSONException {
		AudioCacheMap map = new AudioCacheMap();
		// A missing "items" array or an entry without "uri" throws JSONException, which
		// AudioCacheLoader reports as ERROR.
		JSONArray array = json.getJSONArray("items");
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			// A repeated uri reuses the same item, so the later entry overwrites the earlier one.
			CacheItem item = map.item(o.getString("uri"));
			item.filePath = o.optString("filePath", "");
			item.downloaded = o.optBoolean("downloaded", false);
			try {
				// A missing status falls back to NONE; an unknown name becomes a JSONException, so
				// the whole load fails.
				item.status = CacheItem.CacheStatus.valueOf(o.optString("status", "NONE"));
			} catch (IllegalArgumentException e) {
				throw new JSONException("Unknown cache status: " + o.optString("status"));
			}
			item.progress = o.optInt("progress", 0);
		}
		return map;
	}

	// --------------------------------------------------------------------------
	// Parcelable

	@Override public int describeContents() { return 0; }

	/**
	 * The field order here (count, then per item uri, filePath, downloaded as 0/1, status name,
	 * progress) must match CREATOR exactly.
	 */
	@Override public synchronized void writeToParcel(Parcel out, int flags) {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeString(e.getKey());
			out.writeString(item.filePath);
			out.writeInt(item.downloaded ? 1 : 0);
			out.writeString(item.status.name());
			out.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// Counts down from the written size; a count of 0 yields an empty map.
			for (int i = in.readInt(); i > 0; i--) {
				CacheItem item = map.item(in.readString());
				item.filePath = in.readString();
				item.downloaded = in.readInt() != 0;
				// The name must be one of CacheStatus's constants, or valueOf throws.
				item.status = CacheItem.CacheStatus.valueOf(in.readString());
				item.progress = in.readInt();
			}
			return map;
		}
		@Override public AudioCacheMap[] newArray(int size) { return new AudioCacheMap[size]; }
	};
}
