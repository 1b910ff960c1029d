/*
 * Routes started-service intents by action string to the playback operations inherited from
 * AudioService, and gives that base class the action names, mode numbers and hooks it asks for.
 * markReady moves the phase to READY only after controller.request succeeds for the music stream.
 * When the media player reports it is prepared, the state becomes Playing, the notification shows
 * the track title with a playing label, and playback starts. A play request that arrives while
 * playing first seeks back to zero and then passes to the base play. The progress, URL-change and
 * transport hooks do nothing here.
 */
package com.fennorex.chilatalilbriki;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    private static final String PLAY_ACTION =
            "com.fennorex.chilatalilbriki.soundboard.action.PLAY";
    private static final String PAUSE_ACTION =
            "com.fennorex.chilatalilbriki.soundboard.action.PAUSE";
    private static final String STOP_ACTION =
            "com.fennorex.chilatalilbriki.soundboard.action.STOP";
    private static final String SKIP_ACTION =
            "com.fennorex.chilatalilbriki.soundboard.action.SKIP";
    private static final String REWIND_ACTION =
            "com.fennorex.chilatalilbriki.soundboard.action.REWIND";

    @Override
    protected final void onProgress(String position, long positionMs) {}
    @Override
    final int getPlayMode() { return 1; }
    @Override
    final int getPauseMode() { return 2; }
    @Override
    protected final void onUrlChanged(String url) { }

    @Override
    protected final void onRewindHook() { }
    @Override
    protected final void onStopHook() { }
    @Override
    protected final void onPauseHook() { }
    @Override
    protected final void onSkipHook() { }

    @Override
    final void markReady() {
        // Returning early once READY keeps the stream request from being made again.
        if (phase == Phase.READY) {
            return;
        }
        if (controller == null) {
            return;
        }
        // If the request fails the phase stays unchanged, so a later markReady call tries again.
        if (controller.request(AudioManager.STREAM_MUSIC)) {
            phase = Phase.READY;
        }
    }

    @Override
    final void play(Intent intent) {
        // A play request while already playing restarts the sound from the beginning.
        if (state == PlayState.Playing) {
            // The seek is only tried when the player reports it supports SEEK_TO, and super.play
            // still runs either way.
            if (player != null && player.supports(Playback.PlayerCommand.SEEK_TO)) {
                player.seekTo(0);
            }
        }
        super.play(intent);
    }

    @Override
    public final String getPlayAction() { return PLAY_ACTION; }
    @Override
    public final String getPauseAction() { return PAUSE_ACTION; }
    @Override
    public final String getStopAction() { return STOP_ACTION; }
    @Override
    public final String getNextAction() { return SKIP_ACTION; }
    @Override
    public final String getPreviousAction() { return REWIND_ACTION; }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service instance.
        return new LocalBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setState(PlayState.Playing);
        // For a track titled Bell, the text is "Bell (" followed by the playing string resource
        // and ")".
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unrecognised action does nothing, and only the first matching branch
        // runs. PAUSE_ACTION is handled by stop(true).
        if (intent != null) {
            String action = intent.getAction();
            if (PLAY_ACTION.equals(action)) {
                play(intent);
            } else if (PAUSE_ACTION.equals(action)) {
                stop(true);
            } else if (SKIP_ACTION.equals(action)) {
                skip();
            } else if (STOP_ACTION.equals(action)) {
                stopPlayback();
            } else if (REWIND_ACTION.equals(action)) {
                initiateRewind();
            } else if ("com.fennorex.chilatalilbriki.soundboard.action.URL".equals(action)) {
                changeUrl(intent);
            } else if ("com.fennorex.chilatalilbriki.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.fennorex.chilatalilbriki.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY means the system does not restart the service after killing it unless
        // intents are still pending.
        return START_NOT_STICKY;
    }
}
