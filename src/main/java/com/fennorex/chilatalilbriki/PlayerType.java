package com.fennorex.chilatalilbriki;

/**
 * How a track is played: from the app's assets, from a file (local or downloadable over HTTP),
 * or as a live stream.
 */
public enum PlayerType {
    /**
     * Constants are saved by name() in playlist files and read back with valueOf. A renamed
     * constant makes the load set failed.
     */
    ASSET, FILE, STREAM;

    public boolean isLiveStream() {
        return this == STREAM;
    }
}
