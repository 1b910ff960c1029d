/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, one request at
 * a time. It also persists a status value to SharedPreferences so other components can poll it
 * through the static helpers. onHandleIntent dispatches on the action. LOAD reads a file through
 * PlaylistFile, subject to a maximum age. EXPAND builds a new playlist from currentPlaylist plus
 * four string-array resources, and can save it afterwards. SAVE writes currentPlaylist. Each
 * outcome is reported by broadcast: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED,
 * PLAYLIST_SAVED or ERROR. CANCEL is acted on in onStartCommand on the main thread, which sets the
 * shared flags and task cancel modes that the worker checks after each step.
 */
package com.fennorex.chilatalilbriki;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio95337_PlaylistManager extends IntentService {

    /**
     * Expander of the current EXPAND request; volatile because onStartCommand and onDestroy read
     * it on the main thread while the worker thread assigns it.
     */
    private volatile Playlist.PlaylistExpander task;
    /**
     * File task of the latest load or save, shared with the main thread so that CANCEL can flag it
     * while it runs.
     */
    private volatile Playlist.PlaylistFile fileTask;
    /**
     * In-memory copy of the last status written by setStatus; broadcasts read this field rather
     * than the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and stays true for this service instance, so every later LOAD or
     * EXPAND it handles reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance; LOAD, EXPAND and setCurrentPlaylist replace
     * it, while SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;

    public Audio95337_PlaylistManager() {
        super("Audio95337_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the file loads and is fresh enough; otherwise returns null,
     * with status showing why: STALE, NOT_FOUND or ERROR_LOADING. A cancelled or failed load
     * leaves the caller's LOADING status as it was.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist ret = null;
        fileTask = new Playlist.PlaylistFile();
        if (fileTask != null) {
            try {
                // The time is taken before loading, so age is measured against the request time,
                // not against the end of a slow load.
                final long current = System.currentTimeMillis();
                fileTask.load(this, filename);

                if (fileTask.isCancelled() || fileTask.hasFailed()) {
                    // cancelled or failed: nothing is loaded
                } else {
                    final long age = current - fileTask.timestamp;
                    // A max age of 0 or less turns the check off. Example: with the default
                    // 86400000 and a file saved two hours ago, age is 7200000, which is not over
                    // the limit, so the file is read. A negative age, from a timestamp in the
                    // future, counts as stale.
                    if ((maxAgeMilliseconds <= 0) || ((age >= 0) && (!(age > maxAgeMilliseconds)))) {
                        ret = fileTask.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return ret;
    }

    /**
     * Reads the persisted status, so it can be called with any context and needs no service
     * instance; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences("com.fennorex.chilatalilbriki.Audio95337.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name.
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return ret;
    }

    static void setCurrentPlaylist(final Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and is reported as
     * ERROR_SAVING with an error broadcast, just like an IOException during the save.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            // When called after EXPAND, this replaces the EXPANDED status, so pollers see SAVING
            // and then SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            fileTask = new Playlist.PlaylistFile(playlist);
            if (fileTask == null) {
                return;
            }
            try {
                fileTask.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                saved = true;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        // Success is announced only after SAVED has been committed, so a receiver that calls
        // readStatus sees the final state.
        if (saved) {
            {
                final Intent intent = new Intent();

                intent.setAction("com.fennorex.chilatalilbriki.Audio95337.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.FILENAME", filename);

                sendBroadcast(intent);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so a readStatus from another component right after this call
     * sees the new value; the cost is blocking the worker thread.
     */
    private void setStatus(PlaylistStatus _status) {
        status = _status;

        final SharedPreferences prefs = getSharedPreferences("com.fennorex.chilatalilbriki.Audio95337.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", _status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so that receivers can tell which failure happened; the
     * filename and playlist ID extras are added only when not null.
     */
    private void broadcastError(final String filename, final String playlistID) {
        final Intent intent = new Intent();

        intent.setAction("com.fennorex.chilatalilbriki.Audio95337.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            intent.putExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }

        sendBroadcast(intent);
    }

    /**
     * These helpers check the persisted status rather than the field, so callers outside the
     * service can use them.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return
                status == PlaylistStatus.LOADING ||
                        status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return
                status == PlaylistStatus.SAVING ||
                        status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * A save in progress is not flagged as cancelled, so the file write can finish; an expander
     * that is pending or running is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if ((fileTask != null) && (fileTask.isPending() || fileTask.isRunning())) {
                fileTask.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            }
        }

        if ((task != null) && (task.isPending() || task.isRunning())) {
            task.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, handling queued intents in order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.fennorex.chilatalilbriki.Audio95337.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.FILENAME");
                // Default max age is one day: 1000 × 60 × 60 × 24 = 86400000 ms, which fits in an
                // int before it is widened to long.
                final long maxAgeMilliseconds = intent.getLongExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.MAX_AGE_MILLISECS", (1000 * 60 * 60 * 24));

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Any of the three cancellation sources discards even a successfully loaded
                    // playlist and reports CANCELLED_LOADING.
                    if (!cancelled && !((fileTask != null) && fileTask.isCancelled()) && !((task != null) && task.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent resIntent = new Intent();

                                resIntent.setAction("com.fennorex.chilatalilbriki.Audio95337.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                resIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set before the broadcast so that receivers calling
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;

                                resIntent.putExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.FILENAME", filename);

                                sendBroadcast(resIntent);
                            }
                        } else {
                            final Intent resIntent = new Intent();

                            resIntent.setAction("com.fennorex.chilatalilbriki.Audio95337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            resIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status gives the reason for the null result, for example STALE
                            // or NOT_FOUND, or LOADING when the file task failed or was cancelled.
                            resIntent.putExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.STATUS", status.name());
                            resIntent.putExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(resIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                }
            } else if ("com.fennorex.chilatalilbriki.Audio95337.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Local snapshot, so a concurrent setCurrentPlaylist cannot change the source
                // partway through expansion.
                final Playlist current = currentPlaylist;

                if (current != null) {
                    final String playlistID = current.id;
                    // The caller must supply all four array resource IDs; each defaults to 0 when
                    // missing.
                    final int filesResId = intent.getIntExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.FILENAME");
                    // Saving happens only when the flag is set and the filename is not empty. A
                    // null filename passes this test and then fails inside savePlaylist with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Playlist playlist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, current.id);
                    } else if (current != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and name, then
                            // copies its metadata before the tracks are added.
                            task = new Playlist.PlaylistExpander(current.id, current.name);
                            if (task != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                task.description = current.description;
                                task.author = current.author;
                                task.genre = current.genre;
                                task.language = current.language;

                                playlist = task.withTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A CANCEL that came before the expansion has been reported above.
                    if (status != PlaylistStatus.CANCELLED_EXPANDING && (task != null) && task.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            final Intent resIntent = new Intent();

                            resIntent.setAction("com.fennorex.chilatalilbriki.Audio95337.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            resIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the shared one before the broadcast,
                            // so that receivers and a following save see it.
                            currentPlaylist = playlist;

                            resIntent.putExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            sendBroadcast(resIntent);
                        }
                        // Runs after PLAYLIST_EXPANDED has been sent, so the saved or error
                        // broadcast always follows the expanded one.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if ("com.fennorex.chilatalilbriki.Audio95337.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here even when savePlaylist then rejects a null playlist or an
                // empty filename and changes it to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.FILENAME");

                savePlaylist(currentPlaylist, filename);
            } else if ("com.fennorex.chilatalilbriki.Audio95337.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * CANCEL is acted on here, on the main thread, because onHandleIntent would only see it after
     * the running request finishes. The intent is still passed on and later reaches
     * onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && "com.fennorex.chilatalilbriki.Audio95337.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (fileTask != null) {
                fileTask.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            }
            if (task != null) {
                task.cancel();
            }

            // Asks the service to stop, which leads to onDestroy and its own cancellation checks.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
