/*
 * Reads the stored PlayerType for podcast items from private shared preferences, falling back to
 * STREAM when nothing is stored.
 */
package com.fennorex.chilatalilbriki;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored way podcast items are played (default: streamed).
 */
public final class PodcastPreferences {
    private static final String PREFS_NAME = "com.fennorex.chilatalilbriki.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored string is not a PlayerType name.
        return PlayerType.valueOf(prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
