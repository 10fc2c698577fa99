/*
 * Loads, expands and saves a playlist on an IntentService worker thread, using the Audio102066
 * action prefix and its own preferences file. LOAD reads a PlaylistFile and rejects it when older
 * than a maximum age, EXPAND builds a new playlist from the static current one plus four
 * string-array resources and can save it afterwards, and SAVE writes the current playlist to a
 * named file. Every step stores a PlaylistStatus in a volatile field and in SharedPreferences,
 * where readStatus and the is... helpers read it. CANCEL is handled in onStartCommand on the main
 * thread, which raises a flag and cancels the file or expander task in flight.
 */
package com.mivoro.surahalbaqara;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * A class that handles loading, expanding and saving the current playlist in a background thread.
 * The current status is kept in shared preferences, and the results of these actions are
 * broadcast so that a receiver can handle them.
 */
public class Audio102066_PlaylistManager extends IntentService {

    /**
     * Reassigned by each load or save, so a cancel from onStartCommand hits only the latest file
     * task; volatile because the main and worker threads both use it.
     */
    private volatile PlaylistFile playlistFile;         // used for file IO (load/save)
    /**
     * Only EXPAND assigns it and nothing clears it, so a later LOAD in this instance also tests
     * whether this expander was cancelled.
     */
    private volatile PlaylistExpander playlistExpander;  // used to expand a playlist
    /**
     * Mirrors the last value setStatus stored; broadcastError and the not-loaded broadcast send
     * its name, so set it before those calls.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;    // initialize to unknown
    /**
     * Raised by CANCEL on the main thread and never lowered, so any LOAD or EXPAND this instance
     * handles later is reported as cancelled.
     */
    private volatile boolean cancelRequested;
    /**
     * Static, so it survives the service instance within the process; EXPAND and SAVE use it as
     * input, and a successful LOAD or EXPAND overwrites it.
     */
    private static Playlist currentPlaylist;

    public Audio102066_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio102066_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPAND and SAVE take their playlist from here, so callers set it before sending either
     * intent.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }   // end setCurrentPlaylist()

    /**
     * Writes the playlist to the given file and broadcasts the result.
     *
     * @param storageName where to save the playlist
     */
    private void savePlaylist(Playlist playlistSaved, String storageName) {
        // A null playlist or a null or empty name gives ERROR_SAVING at once; without a name the
        // error broadcast has no FILENAME extra.
        if (playlistSaved == null || storageName == null || "".equals(storageName)) {
            // notify activity that playlist is not saved
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(storageName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Held in the field so onStartCommand can cancel it; onDestroy leaves it alone while the
        // status is SAVING.
        playlistFile = new PlaylistFile(playlistSaved);
        if (playlistFile == null) return;
        try {
            // If writing throws IOException, neither SAVED nor the saved broadcast happens and the
            // catch block reports the error.
            playlistFile.save(this, storageName);
            setStatus(PlaylistStatus.SAVED);
            // notify activity that playlist is saved
            Intent savedIntent = new Intent();
            savedIntent.setAction("com.mivoro.surahalbaqara.Audio102066.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", storageName);
            sendBroadcast(savedIntent);
        } catch (IOException e) {
            e.printStackTrace();
            // notify activity that playlist is not saved (can't write the file)
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(storageName, null);
        }
    }   // end savePlaylist()

    /**
     * Returns null when the file is stale, missing, unreadable, failed or cancelled; the status
     * records which one, except that a cancelled load leaves it unchanged.
     */
    private Playlist loadPlaylist(String storageName, long upToDateTime) {
        Playlist result = null;
        // Each load uses a new PlaylistFile, so a cancelled state from an earlier task does not
        // stop this one.
        playlistFile = new PlaylistFile();
        if (playlistFile == null) return result;
        try {
            // Captured before the read, so the age counts from the start of loading.
            long now = System.currentTimeMillis();
            playlistFile.load(this, storageName);
            // Failure records ERROR_LOADING; cancellation returns null with the status unchanged,
            // and onHandleIntent then reports CANCELLED_LOADING.
            if (playlistFile.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistFile.isFailed() || playlistFile.isCancelled()) return result;
            long timeElapsed = now - playlistFile.timestamp;
            // For a max age of 86,400,000 ms, a timestamp 100,000,000 ms old is STALE and one
            // 60,000 ms old is FRESH; a timestamp in the future makes the age negative and also
            // counts as STALE, and a max age of 0 or below disables the test.
            if (upToDateTime > 0L && (timeElapsed < 0 || timeElapsed > upToDateTime)) {
                // too old: return null, and the activity should ask the service to rewrite the file
                setStatus(PlaylistStatus.STALE);
            } else {
                // up to date: read the playlist from the file
                result = playlistFile.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
        } catch (FileNotFoundException e) {
            // NOT_FOUND is kept apart from general read errors; this catch precedes IOException
            // because FileNotFoundException extends it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }   // end loadPlaylist() method

    /**
     * commit writes synchronously, so the stored status is in place before this returns and
     * readStatus elsewhere sees it immediately.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivoro.surahalbaqara.Audio102066.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers update the status first; null filename or
     * playlistId means that extra is omitted.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.mivoro.surahalbaqara.Audio102066.PlaylistManager.broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            statusIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            statusIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(statusIntent);
    }

    /**
     * Gives UNKNOWN until something is stored; the stored text must match a PlaylistStatus
     * constant or Enum.valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(
                "com.mivoro.surahalbaqara.Audio102066.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            s = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return s;
    }

    /**
     * Works from the persisted value, not the instance field, so any context can ask, and the
     * answer persists after the service is gone.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels file work (unless saving) and expansion work that is still running or finished.
     */
    @Override
    public void onDestroy() {
        // A running save is never marked cancelled here; only a load or save task that is running
        // or pending while the status is something other than SAVING is set to CANCELLED.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
            playlistFile.state = TaskState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is stored first so other components see it during the read.
            if ("com.mivoro.surahalbaqara.Audio102066.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME");
                // Maximum age in milliseconds for the file; zero or negative disables the age
                // test.
                final long milliseconds = intent.getLongExtra(
                        "com.mivoro.surahalbaqara.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        TimeUnit.DAYS.toMillis(1));  // default to 24 hours
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist result = loadPlaylist(filename, milliseconds);
                // Tested after loading, so a cancel during the read overrides a good result.
                if (cancelRequested || (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    // cancel requested, or the work was stopped
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (result != null) {
                    if (result != null) {
                        // notify activity that playlist is loaded
                        Intent freshIntent = new Intent();
                        freshIntent.setAction("com.mivoro.surahalbaqara.Audio102066.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        freshIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before broadcasting so the receiver can read it with
                        // getCurrentPlaylist.
                        currentPlaylist = result;
                        freshIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(freshIntent);
                    }
                } else {
                    // notify activity that playlist is not loaded
                    Intent staleIntent = new Intent();
                    staleIntent.setAction("com.mivoro.surahalbaqara.Audio102066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    staleIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    staleIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.STATUS", status.name());
                    staleIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(staleIntent);
                }
            } else if ("com.mivoro.surahalbaqara.Audio102066.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once, so a concurrent setCurrentPlaylist does not swap the source during
                // the build.
                final Playlist playlistToBeExpanded = currentPlaylist;
                if (playlistToBeExpanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlistToBeExpanded.getId();
                // Four string-array resource IDs that default to 0 when the extra is missing, so
                // callers supply all four.
                final int filesRes = intent.getIntExtra(
                        "com.mivoro.surahalbaqara.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesRes = intent.getIntExtra(
                        "com.mivoro.surahalbaqara.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsRes = intent.getIntExtra(
                        "com.mivoro.surahalbaqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int typesRes = intent.getIntExtra(
                        "com.mivoro.surahalbaqara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra(
                        "com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME");
                // Saving needs the flag and is switched off by an empty filename.
                final boolean saveAfterExpanding =
                        !"".equals(filename) &&
                                intent.getBooleanExtra(
                                        "com.mivoro.surahalbaqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false);
                Playlist result = null;
                // A cancel received before this intent started skips the build.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToBeExpanded.getId());
                } else if (playlistToBeExpanded != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before building so a cancel can reach it while the
                        // build runs.
                        playlistExpander = new PlaylistExpander(playlistToBeExpanded.getId(),
                                playlistToBeExpanded.getTitle());
                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesRes);
                            final String[] titles = resources.getStringArray(titlesRes);
                            final String[] descriptions = resources.getStringArray(descriptionsRes);
                            final String[] trackTypes = resources.getStringArray(typesRes);
                            // Copies title, description, artwork and category from the source and
                            // adds tracks from the four arrays; a null result ends in
                            // ERROR_EXPANDING.
                            result = playlistExpander
                                    .withTitle(playlistToBeExpanded.getTitle())
                                    .setDescription(playlistToBeExpanded.getDescription())
                                    .setArtwork(playlistToBeExpanded.getArtwork())
                                    .setCategory(playlistToBeExpanded.getCategory())
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Order of checks: an early cancel first so it is not reported twice, then a
                // cancel during the build, then the result.
                if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                    // The cancel was already reported above.
                } else if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (result != null) {
                        // notify activity that playlist is expanded
                        Intent freshIntent = new Intent();
                        freshIntent.setAction("com.mivoro.surahalbaqara.Audio102066.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        freshIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Overwritten before the broadcast so receivers read the expanded
                        // playlist.
                        currentPlaylist = result;
                        freshIntent.putExtra(
                                "com.mivoro.surahalbaqara.PlaylistManager.extra.PLAYLIST_ID",
                                result.getId());
                        sendBroadcast(freshIntent);
                    }
                    // Runs after the EXPANDED broadcast, so the final status becomes SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(result, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivoro.surahalbaqara.Audio102066.PlaylistManager.action.SAVE".equals(action)) {
                // Stored here and again inside savePlaylist, so SAVING is visible from the start
                // of handling.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivoro.surahalbaqara.Audio102066.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand()
            }
        }
    }   // end onHandleIntent() method

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread ahead of the queue, so it can stop work already under way; the
        // queued CANCEL then does nothing in onHandleIntent.
        if (intent != null && "com.mivoro.surahalbaqara.Audio102066.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelRequested = true;
            if (playlistFile != null) playlistFile.state = TaskState.CANCELLED;
            if (playlistExpander != null) playlistExpander.cancel();
            // Without an ID, stopSelf stops the service even with start requests still queued, and
            // onDestroy follows.
            stopSelf();
        }
        // Hands the intent to the superclass, which queues it for onHandleIntent and returns its
        // restart mode.
        return super.onStartCommand(intent, // a new request or previously redelivered Intent
                flags,  // additional data about this start request
                startId // unique integer representing this specific request to start
        );
    }   // end onStartCommand() method
}
