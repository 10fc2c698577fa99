/*
 * Runs playlist loads, expansions and saves one request at a time on the IntentService worker
 * thread, choosing the job from the intent action. Each job records its progress as a
 * PlaylistStatus kept both in a field and in private shared preferences, so the static status
 * tests can answer from any context, and each reports its outcome by broadcast. A loaded or
 * expanded playlist goes into a static field shared with the rest of the process, and EXPAND and
 * SAVE work on whatever that field holds, so an expand needs a prior load or setCurrentPlaylist
 * call. CANCEL is acted on in onStartCommand on the main thread, by marking the running file or
 * expander cancelled.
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

public class Audio102050_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; it is replaced only by a successful load or
     * expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread assigns the file and expander while onStartCommand and
     * onDestroy read them on the main thread to cancel them.
     */
    private volatile PlaylistFile playlistFile = null;
    private volatile PlaylistExpander playlistExpander = null;
    /**
     * Set by a CANCEL request and never cleared, so every later load or expand handled by this
     * instance reports itself cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * Copy of the stored status; broadcastError reads this copy, so setStatus has to run before
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio102050_PlaylistManager() {
        super("Audio102050_PlaylistManager");
    }

    // Returns the current playlist, if any.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Returns the status of the manager.  The status is kept in shared
    // preferences, so that it persists between instances of the service.
    static PlaylistStatus getStatus(ContextWrapper cw) {
        SharedPreferences prefs;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Same preferences file and STATUS key that setStatus writes; when nothing is stored the
        // result stays UNKNOWN.
        prefs = cw.getSharedPreferences("com.mivoro.surahalbaqara.Audio102050.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        prefs.getString("STATUS",
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    // Returns true if an expand operation is in progress.
    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    // Returns true if either a load or expand operation is in progress.
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    // Returns true if either a save or expand operation is in progress.
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    // Set the current playlist.
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Load the contents of the playlist file with the supplied name.
    // Returns null if loading was cancelled or failed, or if the file
    // is older than maxAgeMillisecs (when that is positive).
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Stored in the field before load starts, so a CANCEL arriving on the main thread can mark
        // it while it reads.
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before loading, so the age is measured from the start of the read rather
                // than its end.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // If the file reports an error, ERROR_LOADING is set and null is returned. If it
                // reports cancelled, no status is set here.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // Example with the default limit of DateUtils.DAY_IN_MILLIS (86,400,000 ms): a
                    // file stamped 25 hours earlier has an age of 90,000,000, exceeds the limit
                    // and is STALE, so null is returned. A timestamp later than now gives a
                    // negative age, which is also STALE; a limit of zero or less skips the check.
                    long age = now - playlistFile.timestamp;
                    if (maxAgeMillisecs <= 0 || (age >=0 && age <= maxAgeMillisecs)) {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Save the current playlist to the named playlist file.
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
        // broadcast, as does an IOException from save.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                // Only a completed save sends PLAYLIST_SAVED, carrying the filename so receivers
                // can tell which file was written.
                intent.setAction("com.mivoro.surahalbaqara.Audio102050.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Private method for setting the status of the manager, so
    // subsequent calls to any of the status test methods, will give
    // the up to date status.
    private void setStatus(PlaylistStatus status) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        this.status = status;
        prefs = getSharedPreferences("com.mivoro.surahalbaqara.Audio102050.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call made right after this sees the
                // new value.
                editor.commit();
            }

        }
    }

    /**
     * Sends ERROR with the current status field as STATUS, so callers set the failing status
     * first; filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivoro.surahalbaqara.Audio102050.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled, except while SAVING, so a file being
        // written is left alone; a live expander is cancelled in any status.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = TaskState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcastIntent;
        Playlist playlist = null;

        // Runs on the worker thread, one queued intent at a time, so jobs never overlap within one
        // service instance.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivoro.surahalbaqara.Audio102050.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME");
                // Without a MAX_AGE_MILLISECS extra the limit is one day; a value of zero or less
                // accepts a file of any age.
                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.mivoro.surahalbaqara.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation from any of the three sources wins over the load result, even
                    // when a playlist came back, so a cancelled load is never installed.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivoro.surahalbaqara.Audio102050.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status stays FRESH as set by loadPlaylist; the playlist is installed
                        // before broadcasting so receivers calling getCurrentPlaylist find it.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    } else {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivoro.surahalbaqara.Audio102050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS explains the failure to receivers: NOT_FOUND, STALE,
                        // ERROR_LOADING.
                        broadcastIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.mivoro.surahalbaqara.Audio102050.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field; the expansion takes its id, title,
                // description, index, position and options from it.
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // Kept so the error broadcasts below can name the playlist that was being
                    // expanded.
                    final String playlistIdWhenCancelled = (currentPlaylist != null ? currentPlaylist.getId() : null);
                    final int filesResId = intent.getIntExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so with SAVE_AFTER_EXPANDING
                    // set it still reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean savePlaylist =
                            (!"".equals(filename) &&
                                    intent.getBooleanExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Resources resources;
                    boolean cancelledAtStart = false;
                    if (cancelled) {
                        cancelledAtStart = true;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, (currentPlaylist != null ? currentPlaylist.getId() : null));
                    } else if (currentPlaylist != null && (resources = getResources()) != null) {
                        playlistExpander = new PlaylistExpander(currentPlaylist.getId(), currentPlaylist.getTitle());
                        if (playlistExpander != null) {
                            // Each string array is read from the resource id passed in the
                            // matching extra.
                            String[] playlistFiles = resources.getStringArray(filesResId);
                            String[] trackTitles = resources.getStringArray(titlesResId);
                            String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The rebuilt playlist keeps the old one's id and title through the
                            // constructor, and its description, current index, position and
                            // options through the setters.
                            playlist = playlistExpander.
                                    setDescription(currentPlaylist.getDescription()).
                                    setCurrentIndex(currentPlaylist.getCurrentIndex()).
                                    setPosition(currentPlaylist.getPosition()).
                                    setOptions(currentPlaylist.getOptions()).
                                    addTracks(playlistFiles, trackTitles, trackDescriptions, trackTypes).
                                    build();
                        }
                    }
                    if (cancelledAtStart) {
                        // The cancel was already reported above.
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIdWhenCancelled);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivoro.surahalbaqara.Audio102050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the static one before PLAYLIST_EXPANDED
                        // goes out, so receivers reading getCurrentPlaylist get the new one.
                        Audio102050_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                        sendBroadcast(broadcastIntent);
                        // The optional save runs after the expanded broadcast, so status moves on
                        // from EXPANDED to SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistIdWhenCancelled);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivoro.surahalbaqara.Audio102050.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself; this job always writes the static current
                // playlist, and a null one gives ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.mivoro.surahalbaqara.Audio102050.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // a job the worker is still running.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivoro.surahalbaqara.Audio102050.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = TaskState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf ends the service and onDestroy then cancels anything still pending or
                // running; the CANCEL intent is still passed to super and queued.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
