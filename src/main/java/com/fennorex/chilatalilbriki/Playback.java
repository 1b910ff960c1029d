package com.fennorex.chilatalilbriki;

import android.media.MediaPlayer;

/**
 * The MediaPlayer of the track the service has loaded, and what it can do.
 */
public class Playback {
    enum PlayerCommand { SEEK_TO }

    final MediaPlayer mediaPlayer;
    private final boolean liveStream;
    /** Set once the player has been prepared; before that it can't seek or report times. */
    boolean prepared;

    Playback(MediaPlayer mediaPlayer, boolean liveStream) {
        this.mediaPlayer = mediaPlayer;
        this.liveStream = liveStream;
    }

    boolean supports(PlayerCommand command) {
        // SEEK_TO is the only command. It needs a prepared player, and a live stream never seeks.
        return command == PlayerCommand.SEEK_TO && prepared && !liveStream;
    }

    void seekTo(int ms) {
        // An unsupported seek is dropped without notice.
        if (supports(PlayerCommand.SEEK_TO)) {
            mediaPlayer.seekTo(ms);
        }
    }
}
