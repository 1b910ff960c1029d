/*
 * Runs playlist loading, expansion and saving as queued intent work on a background thread. The
 * last loaded or expanded playlist is kept in a static field, which other code reads and replaces
 * through package-level accessors. Each action records its progress as a PlaylistStatus, both in a
 * volatile field and in shared preferences, so other components can poll it through the static
 * helpers. Each outcome is reported by a broadcast carrying the filename, status or playlist id.
 * EXPAND works on whatever LOAD or setLoadedPlaylist last stored and can chain into a save, while
 * CANCEL is acted on in onStartCommand before it reaches the worker queue.
 */
package com.fennorex.chilatalilbriki;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio95338_PlaylistManager extends IntentService
{
    /**
     * Static so it outlives each service instance. It is written by a successful LOAD or EXPAND
     * and read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;

    /**
     * Held in a field so that onStartCommand and onDestroy, which run on the main thread, can set
     * its cancel mode while the worker thread is loading or saving with it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the value last written to preferences by setStatus. onDestroy reads it so that a
     * save in progress is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never reset here, so a later LOAD or EXPAND handled by the same
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Audio95338_PlaylistManager()
    {
        // The name passed to the superclass becomes the name of the worker thread.
        super("Audio95338_PlaylistManager");
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Saves the specified playlist in a file with the specified filename.
     */

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A SAVE that arrives before anything was loaded reaches here with a null playlist. It
        // fails at once with ERROR_SAVING, as does a null or empty filename.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        playlistFile = new Playlist.PlaylistFile(playlist);

        if (playlistFile == null)
            return;

        try
        {
            // On success the status becomes SAVED and PLAYLIST_SAVED is broadcast with the
            // filename. An IOException instead yields ERROR_SAVING and an error broadcast.
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent savedBroadcast = new Intent();
            savedBroadcast.setAction("com.fennorex.chilatalilbriki.Audio95338.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            savedBroadcast.putExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.FILENAME", filename);

            sendBroadcast(savedBroadcast);
        }
        catch (IOException e)
        {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Loads the playlist contained in the specified file. Returns null if the
     * file is missing, older than the maximum age, or cannot be loaded.
     */

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null)
        {
            try
            {
                // The time is taken before the load, so time spent reading the file does not add
                // to the file's computed age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // The caller has already set LOADING, so a cancelled or failed load still leaves
                // LOADING in place when the caller decides what to broadcast.
                if (playlistFile.isCancelled() || playlistFile.hasFailed())
                    // Leave the status unchanged.
                    return null;

                else
                {
                    // With the default maximum of one day (86400000 ms), a file stamped 3600000 ms
                    // ago is FRESH and one stamped 90000000 ms ago is STALE. A timestamp in the
                    // future gives a negative age, which counts as STALE unless the maximum is
                    // zero or less.
                    final long ageMillisecs = now - playlistFile.timestamp;

                    // A non-positive maximum age accepts a file of any age.
                    if (maxAgeMillisecs <= 0 || ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)
                    {
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException e)
            {
                // Don't display stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the current status of this class, as stored in the preferences.
     */

    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Uses the same preferences file and key that setStatus writes. If no status has been
        // stored yet, UNKNOWN is returned. A stored name matching no constant makes valueOf throw.
        SharedPreferences settings = context.getSharedPreferences("com.fennorex.chilatalilbriki.Audio95338.PlaylistManager", Context.MODE_PRIVATE);

        if (settings != null && settings.contains("STATUS"))
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Setting the status also updates the preferences.
     */

    private void setStatus(PlaylistStatus status)
    {
        // The field is set first because broadcastError reads it, not the preferences, for its
        // status extra.
        this.status = status;

        SharedPreferences settings = getSharedPreferences("com.fennorex.chilatalilbriki.Audio95338.PlaylistManager", Context.MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes before returning, so a component polling getStatus after this call
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistID)
    {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.fennorex.chilatalilbriki.Audio95338.PlaylistManager.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling, so the receiver learns which failure occurred
        // (for example ERROR_SAVING or CANCELLED_EXPANDING).
        errorBroadcast.putExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            errorBroadcast.putExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.FILENAME", filename);

        if (playlistID != null)
            errorBroadcast.putExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.PLAYLIST_ID", playlistID);

        sendBroadcast(errorBroadcast);
    }

    /**
     * Convenience function.
     */

    static boolean isExpanding(ContextWrapper context)
    {
        // These helpers read the preferences rather than the service field. They therefore work
        // without a service instance and report the last status even after the service has
        // stopped.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience function.
     */

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience function.
     */

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // Halt any running load or expansion. Don't cancel while saving.

        if (status != PlaylistStatus.SAVING && playlistFile != null)
            if (playlistFile.isPending() || playlistFile.isRunning())
                playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;

        // Cancels an expansion still pending or running, so that withTracks/build can stop when
        // the service goes away.
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles a LOAD, EXPAND or SAVE intent.
     */

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // When the intent has no MAX_AGE_MILLISECS extra, the maximum age defaults to one day.
            if ("com.fennorex.chilatalilbriki.Audio95338.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.FILENAME");

                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.fennorex.chilatalilbriki.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A missing filename fails before any file access, so playlistFile keeps whatever
                // it held from earlier work.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if it returned a playlist. The cancel can come from
                    // the flag, the file, or an expander left from an earlier EXPAND.
                    if (cancelled || playlistFile != null && playlistFile.isCancelled() || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        // The status extra lets receivers tell NOT_FOUND, STALE and ERROR_LOADING
                        // apart. It still carries LOADING when the file load itself failed or was
                        // cancelled internally.
                        Intent notLoadedBroadcast = new Intent();
                        notLoadedBroadcast.setAction("com.fennorex.chilatalilbriki.Audio95338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedBroadcast.putExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.STATUS", status.name());
                        notLoadedBroadcast.putExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(notLoadedBroadcast);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            Intent loadedBroadcast = new Intent();
                            loadedBroadcast.setAction("com.fennorex.chilatalilbriki.Audio95338.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before sending, so receivers calling
                            // getLoadedPlaylist see the new playlist.
                            loadedPlaylist = playlist;
                            loadedBroadcast.putExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(loadedBroadcast);
                        }
                    }
                }
            }
            else if ("com.fennorex.chilatalilbriki.Audio95338.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // Taking a local copy fixes which playlist is expanded, even if setLoadedPlaylist
                // replaces the field during the work.
                final Playlist current = loadedPlaylist;

                if (current == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
                else
                {
                    final String playlistID = current.id;

                    // The four ids name string-array resources whose entries the expander combines
                    // into tracks.
                    final int filesResId = intent.getIntExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descrsResId = intent.getIntExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.FILENAME");

                    // Saving needs both the flag and a non-empty filename. A null filename passes
                    // this test and then fails inside savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (current != null)
                    {
                        final Resources resources = getResources();

                        if (resources != null)
                        {
                            // Stored in the field before building, so a CANCEL arriving on the
                            // main thread can reach it while withTracks/build runs.
                            expander = new Playlist.PlaylistExpander(current.id, current.name);

                            if (expander != null)
                            {
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descrsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copies the current playlist's metadata, so the expanded playlist
                                // keeps its description, source, version and timestamp along with
                                // its id and name.
                                expander.description = current.description;
                                expander.source = current.source;
                                expander.version = current.version;
                                expander.timestamp = current.timestamp;
                                playlist = expander.withTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand returns, because a CANCEL can arrive while expand is
                    // running; a cancelled expansion is reported even if it produced a playlist.
                    // A CANCEL that came before the expansion has been reported above.
                    if (status != PlaylistStatus.CANCELLED_EXPANDING && expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (playlist != null)
                    {
                        // The status is set to EXPANDED before the broadcast and before any save,
                        // so a chained save then moves it on to SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null)
                        {
                            Intent playlistExpandedBroadcast = new Intent();
                            playlistExpandedBroadcast.setAction("com.fennorex.chilatalilbriki.Audio95338.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast,
                            // so a chained save or a later SAVE writes the expanded form.
                            loadedPlaylist = playlist;
                            playlistExpandedBroadcast.putExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            sendBroadcast(playlistExpandedBroadcast);
                        }

                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    }
                    else if (status != PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        // Reached when resources are null or the expander built nothing. The test
                        // above keeps a cancellation reported earlier from being overwritten.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
            }
            else if ("com.fennorex.chilatalilbriki.Audio95338.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whichever playlist is loaded when this intent is handled, which may differ
                // from the one loaded when the intent was sent.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename);
            }
            else if ("com.fennorex.chilatalilbriki.Audio95338.PlaylistManager.action.CANCEL".equals(action))
            {
                // Handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A CANCEL intent is handled here, before it is queued for the worker thread;
        // stopSelf() then leads to onDestroy().

        if (intent != null)
        {
            final String action = intent.getAction();

            // This runs on the main thread, so it can reach work the worker thread is doing right
            // now. The work's own checks then turn the flag or cancel mode into a CANCELLED
            // status.
            if ("com.fennorex.chilatalilbriki.Audio95338.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;  // in case we get CANCEL before EXPAND, set flag before checking expander.

                if (playlistFile != null)
                    playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;

                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        // The superclass queues every intent, CANCEL included, which is why onHandleIntent has an
        // empty branch for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
