/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast. LOAD reads a PlaylistFile and checks its age; only a
 * fresh file replaces the static currentPlaylist. EXPAND builds a larger playlist from that
 * current playlist and four string-array resources, and can go on to save it, so a LOAD or
 * setCurrentPlaylist must come first. Each step records a PlaylistStatus both in the status field
 * and in a private SharedPreferences file, which is what the static getters read. A CANCEL intent
 * is acted on in onStartCommand on the main thread, by flagging the store or expander the worker
 * is using.
 */
package com.mivoro.surahalbaqara;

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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio102063_PlaylistManager extends IntentService {
    /**
     * Shared by every instance in the process and kept after any one service instance is
     * destroyed; LOAD and EXPAND replace it, EXPAND and SAVE read it, and outside code reaches it
     * through the static accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * The PlaylistFile of the latest load or save, replaced by each one; volatile because the
     * worker thread writes it while onStartCommand and onDestroy read it on the main thread.
     */
    private volatile PlaylistFile store;
    private volatile PlaylistExpander expander;
    /**
     * Holds the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it, so the status must be set before those broadcasts are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared, so it stays true for every later intent this
     * instance handles.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN while none has been written.
     * Enum.valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus name,
     * but setStatus only writes names.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences("com.mivoro.surahalbaqara.Audio102063.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Like the two checks below, this answers from the persisted status alone, so it still reports
     * LOADING or EXPANDING after a run that stopped before setting a later status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = getStatus(contextWrapper);
        result = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = getStatus(contextWrapper);
        result = (status == PlaylistStatus.EXPANDING);
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = getStatus(contextWrapper);
        result = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        return result;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio102063_PlaylistManager() {
        super("Audio102063_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still busy with an earlier intent instead of waiting its turn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivoro.surahalbaqara.Audio102063.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.store != null) {
                    // Marking the store cancelled lets loadPlaylist see isCancelled() once load
                    // returns, so no playlist is taken from it.
                    this.store.state = TaskState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // The no-argument stopSelf stops the service regardless of start id.
                stopSelf();
            }
        }

        // A CANCEL intent is still handed to IntentService and queued, so it later reaches
        // onHandleIntent, where it has no effect.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the single worker thread, one intent at a time, and dispatches on the action; a null
     * intent or an unknown action is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivoro.surahalbaqara.Audio102063.PlaylistManager.action.LOAD".equals(action)) {
                // Set first, so isLoadingOrExpanding reports LOADING while the file is being read.
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                long playlistMaxAgeMillisecs = intent.
                        getLongExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);
                // Only load when a file name was specified
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    // Returns null unless the file was read and fresh; it also replaces store,
                    // which the cancel test below inspects.
                    Playlist playlist = loadPlaylist(playlistFilename, playlistMaxAgeMillisecs);
                    // If this job was cancelled, broadcast the status
                    if (cancelled || (store != null && store.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // Cancellation wins even when a fresh playlist came back, so
                        // currentPlaylist keeps its old value.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Broadcast the cancellation
                        broadcastError(playlistFilename, null);
                    } else if (playlist != null) {
                        // Broadcast that it has been loaded
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.mivoro.surahalbaqara.Audio102063.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before sendBroadcast, so receivers
                            // that call getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            resultIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", playlistFilename);
                            sendBroadcast(resultIntent);
                        }
                    } else {
                        // Broadcast that it was not loaded
                        Intent resultIntent = new Intent();
                        // The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        resultIntent.setAction("com.mivoro.surahalbaqara.Audio102063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Include the STATUS name as an extra entry in the Intent
                        resultIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.STATUS", status.name());
                        // Include the file name for reference
                        resultIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", playlistFilename);
                        sendBroadcast(resultIntent);
                    }
                } else {
                    // Broadcast the error condition
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Reached for a null or empty file name; the ERROR broadcast carries a
                    // FILENAME extra only for the empty string, because broadcastError skips null.
                    broadcastError(playlistFilename, null);
                }
            } else if ("com.mivoro.surahalbaqara.Audio102063.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // This local shadows the static field; the assignment after a successful build
                // goes to the static field through this.currentPlaylist.
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String resultId = currentPlaylist.getId();
                    final Resources resources = this.getResources();
                    // Each resource id defaults to 0 when its extra is missing, and
                    // Resources.getStringArray throws Resources.NotFoundException for an id with
                    // no resource.
                    int filesResId = intent.getIntExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME");
                    // A missing FILENAME extra gives null, which passes the empty-string test.
                    // Example: FILENAME absent and SAVE_AFTER_EXPANDING true give true here, and
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // Checked once before the build; a cancel that arrives during the build is
                    // caught below through the expander.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Broadcast the cancellation
                        broadcastError(null, currentPlaylist.getId());
                        // Returning keeps the checks below from reporting this request a second
                        // time: playlist is still null, so they would set ERROR_EXPANDING and send
                        // another ERROR.
                        return;
                    } else if (currentPlaylist != null && resources != null) {
                        // The expander starts from the current playlist's id and title; resultId
                        // holds the same id for the cancel broadcast below.
                        PlaylistExpander expander = new PlaylistExpander(currentPlaylist.getId(),
                                currentPlaylist.getTitle());
                        // Kept in the field so a CANCEL in onStartCommand or onDestroy can reach
                        // it while build runs.
                        this.expander = expander;
                        if (expander != null) {
                            // The arrays come from resources named in the intent and are passed to
                            // addTracks after the current tracks, description, position and
                            // creation time are copied over.
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                            playlist = expander
                                    .setTracks(currentPlaylist.getTracks())
                                    .setDescription(currentPlaylist.getDescription())
                                    .setPosition(currentPlaylist.getPosition())
                                    .setCreated(currentPlaylist.getCreated())
                                    .addTracks(files, titles, descriptions, trackTypeStrings)
                                    .build();
                        }
                    }

                    // A cancel during the build takes precedence over any playlist build returned.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Broadcast that it couldn't be expanded
                        broadcastError(null, resultId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Broadcast that it has been expanded
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.mivoro.surahalbaqara.Audio102063.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the static playlist before the broadcast, so a later EXPAND
                            // or SAVE works on the expanded one.
                            this.currentPlaylist = playlist;
                            // Save the expanded playlist's ID as an extra entry in the Intent
                            resultIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(resultIntent);
                        }

                        // Runs after the EXPANDED broadcast on the same thread, so receivers get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Broadcast that it couldn't be expanded
                        broadcastError(null, currentPlaylist.getId());
                    }
                } else {
                    // With no current playlist there is nothing to expand; the ERROR carries
                    // neither file name nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Broadcast that it couldn't be expanded
                    broadcastError(null, null);
                }
            } else if ("com.mivoro.surahalbaqara.Audio102063.PlaylistManager.action.SAVE".equals(action)) {
                // Set here and again in savePlaylist; a null current playlist or file name turns
                // it into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME");
                // Saves whatever getCurrentPlaylist returns, which is null when nothing has been
                // loaded or set.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivoro.surahalbaqara.Audio102063.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Reads the file into a new PlaylistFile, judges its age from the store's timestamp and
     * returns the playlist only when it is fresh; every other outcome returns null and leaves the
     * reason in status.
     */
    private Playlist loadPlaylist(String playlistFilename, long playlistMaxAgeMillisecs) {
        Playlist playlist = null;
        // Create a new PlaylistFile
        this.store = new PlaylistFile();
        if (store != null) {
            try {
                // The clock is read before loading, so the time spent reading is not counted in
                // the file's age.
                long millisecs = System.currentTimeMillis();
                store.load(this, playlistFilename);
                // A cancelled or failed store returns null. A cancel leaves the status unchanged.
                if (store.isCancelled() || store.isFailed()) {
                    // On a cancel alone nothing is set here; onHandleIntent then sees the store's
                    // cancel and records CANCELLED_LOADING.
                    if (store.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long fileAge = millisecs - store.timestamp;
                    // If it's too old, mark it as stale
                    if (playlistMaxAgeMillisecs > 0 && (fileAge < 0 || fileAge > playlistMaxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else { // If it's still fresh, populate it from the file.
                        // Load the playlist from a file
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be reported as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes through a new PlaylistFile that replaces store, then broadcasts PLAYLIST_SAVED; a
     * null playlist, a null or empty file name, or an IOException ends in ERROR_SAVING and an
     * ERROR broadcast that carries the file name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // While status is SAVING, onDestroy leaves store alone, so stopping the service does
            // not cancel this write.
            setStatus(PlaylistStatus.SAVING);
            // Create the PlaylistFile
            this.store = new PlaylistFile(playlist);
            if (store != null) {
                // Save the playlist to a file
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast that it has been saved
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.mivoro.surahalbaqara.Audio102063.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(resultIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    // Broadcast the error condition
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Broadcast the error condition
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the preference in step; commit writes synchronously on the calling
     * thread, so a getStatus call made after this returns reads the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPref = this.getSharedPreferences("com.mivoro.surahalbaqara.Audio102063.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
            if (sharedPrefEditor != null) {
                sharedPrefEditor.putString("STATUS", playlistStatus.name());
                sharedPrefEditor.commit();
            }
        }
    }

    /**
     * Every failure and cancel goes out under one ERROR action and is told apart only by the
     * STATUS extra, taken from the status field, so callers set the status first.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivoro.surahalbaqara.Audio102063.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Include the STATUS name as an extra entry in the Intent
        intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.STATUS", status.name());
        // Include the file name (if specified)
        if (playlistFilename != null) {
            intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", playlistFilename);
        }
        // Include the ID (if specified)
        if (playlistId != null) {
            intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // A store that is saving is left to finish; any other running or pending store is marked
        // cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.store != null && (this.store.isRunning() || this.store.isPending())) {
                this.store.state = TaskState.CANCELLED;
            }
        }

        // An expander still running or pending is cancelled before IntentService shuts down its
        // worker.
        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }
}
