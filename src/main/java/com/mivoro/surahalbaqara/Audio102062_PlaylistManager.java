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
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on a single worker thread.
 * Each outcome is reported as a broadcast and as a status kept in shared preferences. Action names
 * and the preference file carry the Audio102062 prefix, while extra keys have no prefix.
 */
public class Audio102062_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance. The worker thread replaces it after a
     * successful LOAD or EXPAND.
     */
    private static Playlist currentPlaylist;                            // The currently active playlist that is shared among various components of the app.
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;    // Status indicator.
    /**
     * Only ever set to true. Once CANCEL arrives, every later LOAD or EXPAND handled by this
     * instance reports cancelled.
     */
    private volatile boolean cancelled;                                 // Cancellation instruction flag.
    private volatile PlaylistFile cache;                               // Aid to read and write a playlist in local files.
    private volatile PlaylistExpander expander;                         // Aid to expand a playlist.

    ///////////////////
    ///   Methods   ///
    ///////////////////

    public Audio102062_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio102062_PlaylistManager");
    }

    /**
     * Returns the currently active playlist that is shared among various components of the app.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the Playlist object that corresponds to the input cache file; or returns null.
     *
     * This is a blocking method -- IO running time grows as data file size increases.
     */
    private Playlist loadPlaylist(final String localCacheFile, final long maxAgeMillisecs) {
        Playlist playlist = null;

        // A new store is made for each call, so onStartCommand and onDestroy cancel the one doing
        // the current read.
        cache = new PlaylistFile();

        if (cache != null) {

            try {
                // Time is taken before the read, so slow IO does not add to the computed age.
                long now = System.currentTimeMillis();

                cache.load(this, localCacheFile);

                // On cancel no status is set here, so it stays LOADING; on failure it becomes
                // ERROR_LOADING. Either way null is returned.
                if (!cache.isCancelled() && !cache.isFailed()) {
                    long birthday = cache.timestamp;   // Time of caching.
                    long age = now - birthday;

                    // A non-positive maxAge turns off the age check. A timestamp in the future
                    // (negative age) counts as stale. With the default 86,400,000 ms, a file
                    // cached 90,000,000 ms ago is STALE, and one cached 3,600,000 ms ago is FRESH.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = cache.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (cache.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException fnfe) {
                // A missing file gets its own status, distinct from a read error, so receivers of
                // PLAYLIST_NOT_LOADED can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the status of this Manager instance, as a PlaylistStatus enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status;
        SharedPreferences cache;

        status = PlaylistStatus.UNKNOWN;
        // readStatus and setStatus must use the same preference file name and the "STATUS" key.
        cache = context.getSharedPreferences("com.mivoro.surahalbaqara.Audio102062.PlaylistManager", Context.MODE_PRIVATE);

        // Without a stored key the result is UNKNOWN. The stored value survives process restarts,
        // so it is the last status written, not proof that a task is running.
        if (cache != null && cache.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not an enum constant
            // name, so only setStatus should write this key.
            status = PlaylistStatus.valueOf(cache.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Sets the currently active playlist that is shared among various components of the app.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the input list to a new cache file with the input filename; and broadcasts the status.
     *
     * If the input list is null, or the input filename is null - or 0-length - an error intent object is broadcasted to receivers.
     *
     * Shared preference is updated to SAVING.
     *
     * This is a blocking method -- IO running time grows as data file size increases.
     */
    private void savePlaylist(Playlist playlist, final String fileName) { // Invoked by onHandleIntent.

        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING below.
        if (playlist != null && fileName != null && !"".equals(fileName)) {

            setStatus(PlaylistStatus.SAVING);

            cache = new PlaylistFile(playlist);

            if (cache == null) {
                return;
            }

            try {
                cache.save(this, fileName);

                // SAVED is set only after write returns without an exception.
                setStatus(PlaylistStatus.SAVED);

                Intent resultIntent = new Intent();
                resultIntent.setAction("com.mivoro.surahalbaqara.Audio102062.PlaylistManager.broadcast.PLAYLIST_SAVED");
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", fileName);

                sendBroadcast(resultIntent);
                return;

            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Note: Saving failure is significant and must trigger error handling here.

        setStatus(PlaylistStatus.ERROR_SAVING);
        // broadcastError reads the status field, so ERROR_SAVING must be set first.
        broadcastError(fileName, null);
    }

    /**
     * Writes the input status code to app shared preference and updates the appropriate member. 
     */
    private void setStatus(PlaylistStatus updated) {

        // The field is set first, so broadcastError and PLAYLIST_NOT_LOADED see the new value even
        // if the preference write is skipped.
        status = updated;

        SharedPreferences cache = getSharedPreferences("com.mivoro.surahalbaqara.Audio102062.PlaylistManager", Context.MODE_PRIVATE);

        if (cache != null) {
            SharedPreferences.Editor updater = cache.edit();

            if (updater != null) {
                updater.putString("STATUS", updated.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns. It blocks, which is acceptable on the worker thread.
                updater.commit();
            }
        }
    }

    /**
     * Broadcasts an error intent with the optional filename and playlist ID.
     *
     * Note - Status must have been set before calling this.
     */
    private void broadcastError(final String fileName, final String playlistID) {

        Intent result = new Intent();
        result.setAction("com.mivoro.surahalbaqara.Audio102062.PlaylistManager.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.STATUS", status.name());

        if (fileName != null) {
            result.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", fileName);
        }

        if (playlistID != null) {
            result.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }

        sendBroadcast(result);
    }

    /**
     * These helpers use the persisted status, so any component can call them without a reference
     * to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /////////////////////////////
    //   Required overrides    //
    /////////////////////////////

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // While SAVING, the store is left alone so the write can finish. The expander is cancelled
        // in any status.
        if (status != PlaylistStatus.SAVING) { // Don't interrupt a save in progress.

            if (cache != null) {

                if (cache.isPending() || cache.isRunning()) {
                    cache.state = TaskState.CANCELLED;
                }
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     *  Executes the specified task in worker thread. Then stops the service after completing the task.
     *
     * There are three tasks:-
     *
     * Task 1 - Load
     *          Loads a playlist from local cache into memory.
     *          If successful at loading, broadcasts a .PLAYLIST_LOADED intent for receivers to act on.
     *          If fails at loading, broadcasts a .PLAYLIST_NOT_LOADED intent.
     *          Broadcast intents include the filename; .PLAYLIST_NOT_LOADED also includes the status.
     *
     * Task 2 - Expand
     *          Expands the currently active playlist in memory using resource arrays.
     *          Will overwrite currently active playlist if there is one.
     *          If successful at expanding, broadcasts a .PLAYLIST_EXPANDED intent.
     *          If fails at expanding, broadcasts an error intent.
     *          Broadcast intent includes playlist id.
     *
     * Task 3 - Save
     *          Saves the currently active playlist from memory to the local cache.
     *          If successful at saving, broadcasts a .PLAYLIST_SAVED intent.
     *          If fails at saving, broadcasts an error intent.

     * Note: Since onHandleIntent() is executed in worker thread, it is possible to do network
     *       operations directly in this method without making a separate thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Null intents are ignored.
        if (intent != null) {

            final String action = intent.getAction();
            String fileName;
            Playlist playlist = null;

            // Task 1 - Load playlist from local cache file to memory (currentPlaylist).

            if ("com.mivoro.surahalbaqara.Audio102062.PlaylistManager.action.LOAD".equals(action)) {

                // Set before the filename check, so an invalid request goes from LOADING to
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                fileName = intent.getStringExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME");
                // 24 h × 60 min × 60 s × 1000 ms = 86,400,000. It is used when the intent has no
                // MAX_AGE_MILLISECS. A value of 0 or less disables the age check.
                final long maxAgeMillisecsInitializer = DateUtils.DAY_IN_MILLIS; // One day.
                long maxAgeMillisecs = intent.getLongExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecsInitializer);

                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillisecs);

                    // Also checks an expander left over from an earlier EXPAND in this instance.
                    // Cancel wins even when a playlist was read, leaving currentPlaylist
                    // unchanged.
                    if (cancelled == true || (cache != null && cache.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {

                        if (playlist != null) {

                            // Write loaded playlist to memory for use by the app.

                            Intent loaded = new Intent();
                            loaded.setAction("com.mivoro.surahalbaqara.Audio102062.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sendBroadcast, so receivers that call
                            // getCurrentPlaylist see the loaded list.
                            currentPlaylist = playlist;
                            loaded.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(loaded);
                        }
                    } else {     // (playlist == null) not loaded.

                        Intent notLoaded = new Intent();
                        notLoaded.setAction("com.mivoro.surahalbaqara.Audio102062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason set by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoaded.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.STATUS", status.name());
                        notLoaded.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(notLoaded);
                    }
                } else {

                    // A null or empty filename never reaches the store.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }

            /////////////////////////////////////////////////////////////////////////

            // Task 2 - Expand the current "skeleton" playlist.
            //          Save data to memory - overwrites previous playlist if there is one in memory.
            //          Save data to local cache - only if requested.

            } else if ("com.mivoro.surahalbaqara.Audio102062.PlaylistManager.action.EXPAND".equals(action)) {

                String jsonFile = null;
                boolean isShouldCache = false;
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy, so a setCurrentPlaylist call during expansion does not change
                // which playlist is expanded.
                Playlist current = currentPlaylist;

                if (current != null) {        // A current playlist is available.

                    String playlistID = current.getId();

                    // Get input parameters from the invoking intent.

                    int filesArrayID;

                    // Missing IDs default to 0, which is not a valid resource ID, and
                    // getStringArray then throws Resources.NotFoundException. Callers must pass
                    // all four arrays.
                    filesArrayID = intent.getIntExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILES_RES_ID", 0);

                    int titlesArrayID = intent.getIntExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayID = intent.getIntExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayID = intent.getIntExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    jsonFile = intent.getStringExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so SAVE_AFTER_EXPANDING is still read.
                    // savePlaylist then rejects the null name and broadcasts ERROR_SAVING.
                    if (!"".equals(jsonFile)) {
                        isShouldCache = intent.getBooleanExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // Expand our "skeleton" playlist from the resource arrays.

                    if (cancelled) {
                        // This check runs once, before expanding. A cancel that arrives during
                        // expand() is seen through expander.isCancelled below.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.getId());
                    } else if (current != null) {

                        Resources res = getResources();

                        if (res != null) {

                            expander = new PlaylistExpander(current.getId(), current.getTitle());

                            if (expander != null) {

                                String[] files = res.getStringArray(filesArrayID);
                                String[] titles = res.getStringArray(titlesArrayID);
                                String[] descriptions = res.getStringArray(descriptionsArrayID);
                                String[] trackTypes = res.getStringArray(trackTypesArrayID);

                                playlist = expander
                                        .setDescription(current.getDescription())
                                        .setCategory(current.getCategory())
                                        .setTracks(current.getTracks())
                                        .setOptions(current.getOptions())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancel takes priority over a returned playlist, so currentPlaylist is left
                    // unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist != null) {
                        // Status goes to EXPANDED, then to SAVING and SAVED or ERROR_SAVING if
                        // caching was requested. PLAYLIST_EXPANDED is sent whatever the save
                        // outcome.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {

                            // Write updated playlist to memory for this app to read.

                            Intent expanded = new Intent();
                            expanded.setAction("com.mivoro.surahalbaqara.Audio102062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers see the expanded
                            // playlist.
                            currentPlaylist = playlist;

                            expanded.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(expanded);
                        }

                        // Save to the local cache if requested.

                        if (isShouldCache) {
                            // Runs on the same worker thread, so the next queued request waits for
                            // the write.
                            savePlaylist(playlist, jsonFile);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {  // (playlist == null) not expanded.

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

///////////////////////////////////////////////////////////////////////

            } else if ("com.mivoro.surahalbaqara.Audio102062.PlaylistManager.action.SAVE".equals(action)) {

                // Refresh local cache file to persist the current playlist across app restarts.

                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment. A null playlist gives
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME"));

            } else if ("com.mivoro.surahalbaqara.Audio102062.PlaylistManager.action.CANCEL".equals(action)) {

                // User requested cancellation of background task.

                // Implementation detail:
                // All tasks are executed sequentially, therefore, cancel
                // has no additional function.
            }
        }
    }

    /**
     * Overriding this method to intercept cancellation instructions.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        // If request to cancel is received, set the cancelled flag and
        // cancel any running store or expander task.

        if (intent != null) {
            // Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes
            // effect during a running task rather than after it.
            String action = intent.getAction();

            if ("com.mivoro.surahalbaqara.Audio102062.PlaylistManager.action.CANCEL".equals(action)) {

                cancelled = true;
                if (cache != null) {
                    cache.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stops the service, which leads to onDestroy.
                stopSelf();
            }
        }

        // CANCEL is still passed on and queued, and it reaches onHandleIntent as a branch that
        // does nothing.
        return super.onStartCommand(intent, flags, startID);
    }
}
