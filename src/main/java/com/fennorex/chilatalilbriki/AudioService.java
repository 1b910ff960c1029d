/*
 * Plays playlist tracks with one MediaPlayer at a time, wrapped in a Playback. Commands arrive as
 * intent actions through onStartCommand, or as direct calls from bound screens. State runs Stopped
 * to Preparing to Playing, between Playing and Paused, and back to Stopped. Each change is copied
 * into the playlist and broadcast inside the app. Nothing is prepared until audio focus is granted
 * and phase is READY. PlayerListener passes on callbacks only from the current player, so a
 * released player's late callbacks do nothing. A finished track advances the playlist, and while
 * Playing a main-thread tick broadcasts the position every second.
 */
package com.fennorex.chilatalilbriki;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of a playlist with a MediaPlayer: assets under the playlist's folder, files,
 * downloaded files (from the cache) and streams. Screens bind it (LocalBinder) and drive it with
 * intents carrying its actions; it answers with broadcasts.
 */
public class AudioService extends Service {
    /**
     * Preparing covers the time between prepareAsync and the prepared callback.
     */
    public enum PlayState { Stopped, Preparing, Playing, Paused }

    /**
     * READY only while audio focus is held; play and playItem do nothing, or stop, without it.
     */
    public enum Phase { IDLE, READY }

    private static final String ACTION_PREFIX = "com.fennorex.chilatalilbriki.audio.action.";
    private static final String BROADCAST_PREFIX = "com.fennorex.chilatalilbriki.broadcast.";
    private static final String EXTRA_PREFIX = "com.fennorex.chilatalilbriki.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_URL = EXTRA_PREFIX + "URL";
    private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    private static final String CHANNEL_ID = "playback";
    /**
     * A single id, so each updateNotification replaces the same foreground notification.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final long PROGRESS_INTERVAL_MS = 1000;

    /**
     * Package-visible because FocusController sets it directly when focus changes.
     */
    Phase phase = Phase.IDLE;
    FocusController controller;
    PlayState state = PlayState.Stopped;
    Playback player;
    /**
     * Applied only when resume is set, once, at the next prepared callback.
     */
    public int startPosition;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Cleared at every prepared callback, so it affects one track at most.
     */
    private boolean resume;
    /**
     * Set in prepare from the final data source and cleared in releasePlayer.
     */
    private boolean streaming;
    /**
     * Bound to the main looper, so the progress ticks run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PlayerListener playerListener = new PlayerListener();

    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            // The tick reschedules itself only while Playing, so pausing or stopping ends the
            // chain without other cleanup.
            if (state == PlayState.Playing && player != null) {
                int position = player.mediaPlayer.getCurrentPosition();
                onProgress(TimeFormatter.format(position), position);
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Built with the service itself as context, which lets focus changes reach this service's
        // phase.
        controller = new FocusController(this);
        // On API 26 and later the channel must exist before updateNotification builds with
        // CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no action string, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            // PAUSE maps to stop(true), which pauses rather than stops.
            stop(true);
        } else if (getStopAction().equals(action)) {
            stopPlayback();
        } else if (getNextAction().equals(action)) {
            skip();
        } else if (getPreviousAction().equals(action)) {
            initiateRewind();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the player and abandons focus if anything is still loaded or the state is not
        // Stopped.
        if (player != null || state != PlayState.Stopped) {
            stopPlayback();
        }
        super.onDestroy();
    }

    public String getPlayAction() { return ACTION_PREFIX + "PLAY"; }

    public String getPauseAction() { return ACTION_PREFIX + "PAUSE"; }

    public String getStopAction() { return ACTION_PREFIX + "STOP"; }

    public String getNextAction() { return ACTION_PREFIX + "NEXT"; }

    public String getPreviousAction() { return ACTION_PREFIX + "PREVIOUS"; }

    // ---- state

    public PlayState getState() {
        return state;
    }

    /** Sets the state, copies it into the playlist (its rows draw it) and broadcasts it. */
    public void setState(PlayState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        // Paused reports getPauseMode, and every other state reports getPlayMode.
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", newState == PlayState.Paused ? getPauseMode() : getPlayMode());
        broadcast(intent);
    }

    /** With true, the next prepared track starts at startPosition. */
    public void setResume(boolean resume) {
        this.resume = resume;
    }

    public boolean isStopped() {
        return state == PlayState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlayState.Playing;
    }

    public boolean isPaused() {
        return state == PlayState.Paused;
    }

    /** True while playing from an http uri (not an asset, not a downloaded file). */
    public boolean isStreaming() {
        // Also checks player, so a service without a player never reports streaming.
        return streaming && player != null;
    }

    public boolean hasCurrentTrack() {
        // currentItem survives stopPlayback, so the Stopped check is what hides it after a stop.
        return currentItem != null && state != PlayState.Stopped;
    }

    public String getTrackTitle() {
        return hasCurrentTrack() && currentItem.title != null ? currentItem.title : "";
    }

    // ---- playlist

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The item the player holds (null when none). */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    // ---- position

    public int getPosition() {
        // -1 until the prepared callback has set player.prepared.
        return player != null && player.prepared ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return player != null && player.prepared ? player.mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (player != null) {
            player.seekTo(ms);
        }
    }

    // ---- commands

    /** Asks for audio focus; the phase becomes READY when it is granted. */
    void markReady() {
        // Asks only when not already READY; a denied request leaves phase IDLE.
        if (phase != Phase.READY && controller != null && controller.request(AudioManager.STREAM_MUSIC)) {
            phase = Phase.READY;
        }
    }

    /**
     * Plays the sound named by the URL extra, or the playlist item of TRACK_INDEX (default: the
     * playlist's current index, or 0). The item already loaded keeps playing, or resumes when paused.
     */
    void play(Intent intent) {
        String url = intent != null ? intent.getStringExtra(EXTRA_URL) : null;
        int index;
        // A URL replaces the whole playlist with a one-item playlist and always plays index 0.
        if (url != null && url.length() > 0) {
            setPlaylist(soundPlaylist(url, intent.getStringExtra(EXTRA_TITLE)));
            index = 0;
        } else if (playlist != null) {
            // Without TRACK_INDEX the playlist's current index is used; a negative value is then
            // clamped to 0 below.
            index = intent != null ? intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex())
                    : playlist.getCurrentIndex();
        } else {
            return;
        }
        // soundPlaylist can return null, and then nothing is played.
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        markReady();
        // Without focus the call ends here, and no player is created.
        if (phase != Phase.READY) {
            return;
        }
        // The same track is not reloaded: Playing or Preparing only records the index, and Paused
        // resumes.
        if (player != null && item.sameAs(currentItem)) {
            if (state == PlayState.Playing || state == PlayState.Preparing) {
                playlist.setCurrentIndex(index);
                return;
            }
            if (state == PlayState.Paused) {
                playlist.setCurrentIndex(index);
                if (player.prepared) {
                    startPlayback();
                } else {
                    // Unprepared and paused: setting Preparing lets the pending prepared callback
                    // start it, since that callback skips only Paused.
                    setState(PlayState.Preparing);
                }
                return;
            }
        }
        // Any other track, or no player yet, such as after a stop, gets a fresh player.
        prepare(index);
    }

    /** Starts (or resumes) the prepared player and the progress ticks. */
    void startPlayback() {
        if (player == null) {
            return;
        }
        // setState and the notification run only on a real change, so a call from onPrepared,
        // which has already set Playing, does not repeat them.
        player.mediaPlayer.start();
        if (state != PlayState.Playing) {
            setState(PlayState.Playing);
            updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        }
        // Removing before posting keeps a single tick chain even when this runs twice.
        handler.removeCallbacks(progressTick);
        handler.post(progressTick);
    }

    /** stop(true) pauses when playing or preparing (the prepared track then waits for play); stop(false) stops. */
    void stop(boolean pause) {
        if (!pause) {
            stopPlayback();
        } else if ((state == PlayState.Playing || state == PlayState.Preparing) && player != null) {
            handler.removeCallbacks(progressTick);
            // An unprepared player is not paused; its prepared callback then sees Paused and does
            // not start it.
            if (player.prepared) {
                player.mediaPlayer.pause();
            }
            setState(PlayState.Paused);
            // When Stopped or Paused, stop(true) changes nothing.
            onPauseHook();
        }
    }

    void stopPlayback() {
        // Order matters: the player is released before Stopped is broadcast, and phase returns to
        // IDLE last, so the next play asks for focus again.
        releasePlayer();
        setState(PlayState.Stopped);
        onStopHook();
        stopForeground(true);
        if (controller != null) {
            controller.abandon();
        }
        phase = Phase.IDLE;
    }

    void skip() {
        onSkipHook();
        // When the playlist reports no next item, playback stops entirely.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            playItem(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    void initiateRewind() {
        onRewindHook();
        // With no previous item, the current track restarts from 0 if the player supports seeking.
        if (playlist != null && playlist.previous()) {
            playItem(playlist.getCurrentIndex());
        } else if (player != null && player.supports(Playback.PlayerCommand.SEEK_TO)) {
            player.seekTo(0);
            onProgress(TimeFormatter.format(0), 0);
        }
    }

    /**
     * The URL extra names a new sound: it becomes the playlist. A playing sound switches to it, a
     * paused one stops.
     */
    void changeUrl(Intent intent) {
        String url = intent != null ? intent.getStringExtra(EXTRA_URL) : null;
        // An empty URL, or the current uri while not stopped, is ignored.
        if (url == null || url.length() == 0
                || (currentItem != null && url.equals(currentItem.uri) && !isStopped())) {
            return;
        }
        // Captured before the playlist is replaced; playing or preparing switches to item 0,
        // paused stops, and stopped only swaps the playlist.
        boolean active = state == PlayState.Playing || state == PlayState.Preparing;
        setPlaylist(soundPlaylist(url, intent.getStringExtra(EXTRA_TITLE)));
        onUrlChanged(url);
        if (active) {
            playItem(0);
        } else if (state == PlayState.Paused) {
            stopPlayback();
        }
    }

    void pauseIfPlaying() {
        if (state == PlayState.Playing) {
            stop(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (state == PlayState.Paused) {
            play(intent);
        }
    }

    /**
     * Sets Playing and the notification first, so startPlayback only starts the player and the
     * ticks.
     */
    public void onPrepared(MediaPlayer mp) {
        setState(PlayState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    /** Shows the foreground notification with the given text. */
    void updateNotification(String text) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(text)
                .setOngoing(true);
        // Calling this again with the same id updates the one notification and keeps the service
        // in the foreground.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    // ---- hooks (subclasses override)

    protected void onProgress(String position, long positionMs) {
        Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        // The position is sent as int milliseconds.
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", (int) positionMs);
        broadcast(intent);
    }

    int getPlayMode() {
        return 0;
    }

    int getPauseMode() {
        return 0;
    }

    protected void onUrlChanged(String url) {
        // For a one-item sound playlist indexOf finds item 0; without a title the URL itself is
        // broadcast.
        AudioItem item = playlist != null ? playlist.getItem(playlist.indexOf(url)) : null;
        broadcastNowPlaying(item != null && item.title != null ? item.title : url);
    }

    protected void onPauseHook() {
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
    }

    protected void onStopHook() {
    }

    protected void onSkipHook() {
    }

    protected void onRewindHook() {
    }

    // ---- private

    private void playItem(int index) {
        // Without focus the track is not prepared and everything stops.
        markReady();
        if (phase == Phase.READY) {
            prepare(index);
        } else {
            stopPlayback();
        }
    }

    /** Loads item index into a new player and prepares it asynchronously. */
    private void prepare(int index) {
        // An invalid index returns before anything changes, so the old player keeps running.
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The old player is released first, so its late callbacks fail PlayerListener's identity
        // check.
        releasePlayer();
        currentItem = item;
        // Preparing is set before the title is broadcast, because getTrackTitle returns "" while
        // Stopped.
        setState(PlayState.Preparing);
        broadcastNowPlaying(getTrackTitle());
        MediaPlayer mp = new MediaPlayer();
        player = new Playback(mp, item.type != null && item.type.isLiveStream());
        // The listeners are set before the data source and prepareAsync, so no callback can be
        // missed.
        mp.setOnPreparedListener(playerListener);
        mp.setOnCompletionListener(playerListener);
        mp.setOnErrorListener(playerListener);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "music" and uri "a.mp3" open "music/a.mp3"; an empty folder,
                // as in sound playlists, opens the uri as is.
                String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // Closed once the data source is set, even when setDataSource throws.
                    afd.close();
                }
            } else {
                String source = item.uri;
                if (item.isDownloadable()) {
                    // A fresh map gives the right path because the cache path depends only on the
                    // uri; the cached file is used only if it exists.
                    String cached = new AudioCacheMap().createFileName(item.uri);
                    if (cached != null && new File(cached).exists()) {
                        source = cached;
                    }
                }
                // Only a source that is still http counts as streaming, so a downloaded copy does
                // not.
                streaming = isHttp(source);
                mp.setDataSource(source);
            }
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(progressTick);
        if (player != null) {
            player.mediaPlayer.release();
            player = null;
        }
        // Always cleared, so a following non-http track starts with streaming false.
        streaming = false;
    }

    /** Stops, then reports that the current item could not be played. */
    private void fail() {
        // The name is taken before stopping: the title, else the uri, else "" when no item is
        // loaded.
        String name = currentItem == null ? "" : currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : currentItem.uri;
        stopPlayback();
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.audio_error_unable_to_play, name));
        broadcast(intent);
    }

    private void trackEnded() {
        handler.removeCallbacks(progressTick);
        // The TRACK_ENDED reason lets the playlist treat automatic advances apart from skip's
        // MANUAL.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            // TRACK_CHANGED is broadcast only for automatic advances, not for skip.
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
            playItem(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    /** A one-item playlist for a sound named directly (asset path relative to assets/, or http URL). */
    private static Playlist soundPlaylist(String url, String title) {
        if (title == null || title.length() == 0) {
            title = Uri.parse(url).getLastPathSegment();
            if (title == null) {
                title = url;
            }
        }
        Playlist p = new Playlist.PlaylistExpander(url, title).withTracks(new String[] {url},
                new String[] {title}, new String[] {""}, new String[] {isHttp(url) ? "file" : "asset"}).build();
        if (p != null) {
            // An empty folder makes asset paths relative to the assets root.
            p.folder = "";
        }
        return p;
    }

    private static boolean isHttp(String uri) {
        // A case-sensitive prefix test on the raw string.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    private void broadcastNowPlaying(String text) {
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The package restriction delivers broadcasts only inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /** Routes the current player's callbacks; a released player's late callbacks are ignored. */
    private final class PlayerListener implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Callbacks from a player that is no longer current are dropped.
            if (player == null || player.mediaPlayer != mp) {
                return;
            }
            player.prepared = true;
            // The stored position is sought once, then resume is cleared whatever happened.
            if (resume && startPosition > 0) {
                player.seekTo(startPosition);
            }
            resume = false;
            // A track paused while preparing stays prepared and paused until play.
            if (state != PlayState.Paused) {
                AudioService.this.onPrepared(mp);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (player != null && player.mediaPlayer == mp) {
                trackEnded();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (player != null && player.mediaPlayer == mp) {
                fail();
            }
            // Returning true marks the error handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }
    }

    /** Audio focus for the service: requested before playing, abandoned on stop. */
    static class FocusController implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;
        private final AudioService service;

        FocusController(Context context) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // With any other context, service is null and focus changes are ignored.
            service = context instanceof AudioService ? (AudioService) context : null;
        }

        boolean request(int streamType) {
            // Anything other than AUDIOFOCUS_REQUEST_GRANTED counts as refused.
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandon() {
            audioManager.abandonAudioFocus(this);
        }

        /** A loss pauses the player; the next play asks for focus again. */
        @Override
        public void onAudioFocusChange(int change) {
            if (service == null) {
                return;
            }
            // Both kinds of loss drop phase to IDLE and pause; other changes, such as may-duck,
            // leave things as they are.
            if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                service.phase = Phase.IDLE;
                service.pauseIfPlaying();
            } else if (change == AudioManager.AUDIOFOCUS_GAIN) {
                // Regaining focus only marks READY; playback is not resumed here.
                service.phase = Phase.READY;
            }
        }
    }
}
