package com.fennorex.chilatalilbriki;

/**
 * The status a Shoutcast v1 server reports at its 7.html page: current listeners, stream status,
 * peak listeners, max listeners, unique listeners, bitrate and song title.
 */
final class ShoutcastMetadata {

	/**
	 * The instance empty() returns; like any null title, its title is stored as "".
	 */
	private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** 0 when the server has no source (offline), 1 when the stream is up. */
	public final int streamStatus;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	ShoutcastMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// A null title becomes "", so getSongTitle never returns null.
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/** Never null; "" when the server sent no title. */
	public String getSongTitle() {
		return songTitle;
	}

	/** The one shared "no metadata" instance: the screens compare it by identity. */
	public static ShoutcastMetadata empty() {
		return EMPTY;
	}
}
