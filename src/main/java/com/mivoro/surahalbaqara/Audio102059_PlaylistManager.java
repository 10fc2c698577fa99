/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, one queued intent at
 * a time, and reports each outcome as a broadcast with category DEFAULT. A load reads a
 * PlaylistFile, rejects it as STALE when it is older than the max age, and puts the result in the
 * static current playlist. An expand takes that playlist, adds tracks built from four string-array
 * resources through PlaylistExpander, replaces the current playlist and can then save it, while a
 * save writes the current playlist. Each step records its status through setStatus, both in a
 * field and in shared preferences, so the static queries can read it from any Context. A cancel
 * intent is acted on in onStartCommand, ahead of the queue, by marking the running store and
 * expander cancelled and stopping the service.
 */
package com.mivoro.surahalbaqara;

import static com.mivoro.surahalbaqara.PlaylistStatus.*;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/* Service that loads, expands and saves a playlist to and from a file (in the background). */
public class Audio102059_PlaylistManager extends IntentService {
    /**
     * Fields are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read them on the main thread. The expander stays set after an
     * expand, so a later load also checks whether it was cancelled.
     */
    private volatile PlaylistExpander expander;
	/**
	 * Set only by a cancel intent in onStartCommand and never cleared in this class, so it stays
	 * true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
    /**
     * Replaced by every load and save so that cancel and onDestroy act on the file task currently
     * in use.
     */
    private volatile PlaylistFile store;
    /**
     * In-memory copy of this instance's status; the static queries read the shared-preferences
     * copy instead, which reads as UNKNOWN until the first setStatus.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    /**
     * Preferences file that holds the status string under PREF_KEY_STATUS.
     */
    public static final String PREF_FILE = "com.mivoro.surahalbaqara.Audio102059.PlaylistManager";
    public static final String PREF_KEY_STATUS = "STATUS";

    public static final String ACTION_LOAD = "com.mivoro.surahalbaqara.Audio102059.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivoro.surahalbaqara.Audio102059.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivoro.surahalbaqara.Audio102059.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivoro.surahalbaqara.Audio102059.PlaylistManager.action.CANCEL";
    /**
     * The extra keys lack the Audio102059 part, so they are the same strings as the keys in
     * Audio102060_PlaylistManager.
     */
    public static final String EXTRA_FIlENAME = "com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECONDS = "com.mivoro.surahalbaqara.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivoro.surahalbaqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RESOURCE_ID = "com.mivoro.surahalbaqara.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RESOURCE_ID = "com.mivoro.surahalbaqara.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.mivoro.surahalbaqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.mivoro.surahalbaqara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivoro.surahalbaqara.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivoro.surahalbaqara.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivoro.surahalbaqara.Audio102059.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivoro.surahalbaqara.Audio102059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivoro.surahalbaqara.Audio102059.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivoro.surahalbaqara.Audio102059.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivoro.surahalbaqara.Audio102059.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so it outlives one service instance: load and expand replace it, expand and save
     * read it, which makes a load or setCurrentPlaylist a precondition for the other two.
     */
    private static Playlist currentPlaylist;

    public Audio102059_PlaylistManager() {
		super("Audio102059_PlaylistManager");
    }

    // common for saving/expanding

    // Broadcast an error event with the status and optionally file name
    // or playlist id to the UI.
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status current at the time of the error, such as ERROR_SAVING or
        // CANCELLED_LOADING; filename and playlist id are added only when not null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FIlENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    // Sets the status and stores it in the shared preferences.
    // C.f. PlaylistStatus enum.
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        // Mode 0 is MODE_PRIVATE; commit writes synchronously, and its boolean result is not
        // checked.
        SharedPreferences sp = getSharedPreferences(PREF_FILE, 0);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    // queries

    static boolean isExpanding(final ContextWrapper context) {
        // EXPANDING also makes isLoading and isSaving below return true.
        return (getStatus(context) == EXPANDING);
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus s = getStatus(context);
        return (s == LOADING || s == EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus s = getStatus(context);
        return (s == SAVING || s == EXPANDING);
    }

      /**
       * Reads the persisted status, so it works from any Context without a service instance, and
       * returns UNKNOWN if the key was never written. valueOf would throw IllegalArgumentException
       * for a string that names no constant, but setStatus stores only newStatus.name().
       */
      static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREF_FILE, 0);
        if (sp != null && sp.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(PREF_KEY_STATUS, UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    // File operations

    // Loads the playlist if it is not older than maxAgeMilliseconds
    // (a value of 0 or less accepts any age).
    private Playlist loadPlaylist(final String filename,
            final long maxAgeMilliseconds) {
        Playlist result = null;
        store = new PlaylistFile();
        if (store != null) {
            try {
                // Taken before load so the time spent reading the file does not count toward its
                // age.
                final long loadTimeStarted = System.currentTimeMillis();
                store.load(this, filename);
                // If open was cancelled, status stays LOADING; if it failed, status becomes
                // ERROR_LOADING. Either way null is returned.
                if (! store.isCancelled() && ! store.isFailed()) {
                    // Example with the default max age of 86,400,000 ms: a start of 100,000,000
                    // and a timestamp of 10,000,000 give an age of 90,000,000, which is larger, so
                    // the status is STALE and null is returned. A negative age, with the timestamp
                    // after the start, is also STALE.
                    long fileAgeMilliseconds = loadTimeStarted - store.timestamp;
                    // With maxAgeMilliseconds of 0 or less the first test fails, so every file
                    // that loads without cancel or failure is FRESH.
                    if (maxAgeMilliseconds > 0 && 
                        (fileAgeMilliseconds < 0 || fileAgeMilliseconds > maxAgeMilliseconds)) {
                        setStatus(STALE);
                    } else {
                        result = store.getPlaylist(this);
                        setStatus(FRESH);
                    }
                } else if (store.isFailed()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass; a missing file gives
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return(result);
    }

    // Saves the playlist and broadcasts a "saved" message to the UI.
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING; broadcastError then leaves out a null filename.
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(SAVING);
            store = new PlaylistFile(playlist);
            if (store == null)
                return;
            try {
                store.save(this, filename);
                // SAVED is set before the broadcast so a receiver that calls getStatus sees it.
                setStatus(SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FIlENAME, filename);
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid arguments or when save throws IOException.
        setStatus(ERROR_SAVING);
	broadcastError(filename, null);
    }

    // Service operations

	@Override
    public void onCreate() {
        super.onCreate();
    }

    // Cancels running file operations unless saving, and a running expansion.
    @Override
    public void onDestroy() {
        // A save in progress is left alone; a running or pending load is marked cancelled through
        // its state field.
        if (status != SAVING && store != null && (store.isRunning() || store.isPending())) {
            store.state = TaskState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // Performs file loading, expanding or saving and broadcasts the result.
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its single worker thread for one intent at a time, so loads,
        // expands and saves of this service never overlap; ACTION_CANCEL takes effect earlier, in
        // onStartCommand.
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) { // THE Load Task
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FIlENAME);
                // A missing extra defaults to one day (86,400,000 ms); pass 0 or less to accept a
                // file of any age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS,
                                                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist newPlaylist = 
                        loadPlaylist(filename, maxAge);
                    // Any of three sources counts as cancelled: the service flag, this load's
                    // store, or an expander left from an earlier expand. Each overrides a playlist
                    // that was loaded.
                    if (cancelled || (store != null && store.isCancelled()) || 
                        (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is set before the broadcast is sent, so a
								// receiver that calls getCurrentPlaylist gets this playlist.
								setCurrentPlaylist(newPlaylist);
								broadcast.putExtra(EXTRA_FIlENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            // The status carried here is STALE, NOT_FOUND or ERROR_LOADING,
                            // including when open failed.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FIlENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) { // THE Expand Task
                setStatus(EXPANDING);
				// Needs a playlist from an earlier load or setCurrentPlaylist; without one, the
				// error carries neither filename nor id.
				final Playlist basicPlaylist = getCurrentPlaylist();
                if (basicPlaylist == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
					// Kept so that the error broadcasts below carry the id of the playlist being
					// expanded.
					final String playlistId = basicPlaylist.getId();
					// Missing resource extras default to 0, which names no resource.
					final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					final String filename =
						intent.getStringExtra(EXTRA_FIlENAME);
					// True only when the extra is set and filename is not the empty string. A null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
						!("".equals(filename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist newPlaylist = null;

					// A cancel that arrived before this point skips the expander. The
					// CANCELLED_EXPANDING status set here is what the check after this block tests
					// to avoid a second report.
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, basicPlaylist.getId());
					} else if (basicPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
                            expander = new PlaylistExpander(basicPlaylist.getId(),
                                                           basicPlaylist.getTitle());
                            if (expander != null) {
								// getStringArray throws Resources.NotFoundException for an id with
								// no string array, and this method does not catch it.
								String[] titles = res.getStringArray(titlesResId);
								String[] trackTypes =
									res.getStringArray(trackTypesResId);
								String[] descriptions =
									res.getStringArray(descriptionsResId);
								// addTracks takes the arrays in the order files, titles,
								// descriptions, trackTypes, which differs from the order they are
								// read in above.
								String[] files = res.getStringArray(filesResId);
								// expand basic play list
								newPlaylist =
									expander
                                    .setTracks(basicPlaylist.getTracks())
                                    .setCreated(basicPlaylist.getCreated())
                                    .setDescription(basicPlaylist.getDescription())
                                    .setCategory(basicPlaylist.getCategory())
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
							}
						}
					}
					// The checks run in this order so that a cancel wins over a null result: a
					// cancel seen during build gives CANCELLED_EXPANDING even when newPlaylist is
					// null.
					if (status == CANCELLED_EXPANDING) {
						// The cancel was already reported above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist == null) {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// EXPANDED is set and the current playlist replaced before the broadcast,
						// so receivers see the expanded playlist.
						setStatus(EXPANDED);
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
											   newPlaylist.getId());
							sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, so receivers get that first
						// and then either PLAYLIST_SAVED or an error carrying ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					}
				}
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and reports ERROR_SAVING when there is no current
                // playlist or the filename extra is missing or empty.
                setStatus(SAVING);
                savePlaylist(getCurrentPlaylist(),
                             intent.getStringExtra(EXTRA_FIlENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
            }
        }
    }

    // Handles the cancel action at once instead of waiting for the queue.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, while onHandleIntent may still be
        // busy with an earlier job on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // super.onStartCommand below still hands the cancel intent to the queue, where its
            // branch in onHandleIntent does nothing.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
