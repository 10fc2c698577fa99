/*
 * Queues playlist jobs on an IntentService worker thread: LOAD reads a saved PlaylistFile into the
 * static currentPlaylist if it is not too old, EXPAND rebuilds currentPlaylist with tracks taken
 * from string-array resources and can save the result, and SAVE writes currentPlaylist out. Each
 * outcome is announced by a broadcast whose action carries this class's Audio102055 prefix.
 * Progress is kept as a PlaylistStatus in a field and in SharedPreferences, where static helpers
 * can read it without the service. A CANCEL intent sets flags from onStartCommand on the main
 * thread so the job in progress can see them.
 */
package com.mivoro.surahalbaqara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio102055_PlaylistManager extends IntentService {
	/**
	 * The system builds the service with this no-argument constructor; the name string labels the
	 * IntentService worker thread.
	 */
	public Audio102055_PlaylistManager() {
		super("Audio102055_PlaylistManager");
	}

	// currentPlaylist is kept in memory only (not persisted to storage)
	private static Playlist currentPlaylist = null;


	/**
	 * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist runs in this process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Last status set by setStatus; broadcasts read it, so the status must be set before each
	 * broadcast. Volatile since the main thread reads it in onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Left pointing at the most recent load or save task and expansion; the main thread uses them
	 * to cancel work running on the worker thread.
	 */
	private volatile PlaylistFile storage = null;
	private volatile PlaylistExpander expander = null;

	/**
	 * Raised by a CANCEL intent and never lowered in this class, so every later LOAD or EXPAND on
	 * this instance ends as cancelled.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Takes the current time before reading, then hands back the playlist only for a load that is
	 * neither failed nor cancelled and young enough; otherwise null, with the cause in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		storage = new PlaylistFile();
		if (storage != null) {
			try {
				long now = System.currentTimeMillis();

				storage.load(this, filename);
				// A cancelled load leaves the status at LOADING and a failed one sets ERROR_LOADING;
				// both return null.
				if (!storage.isCancelled() && !storage.isFailed()) {
					long age = (now - storage.timestamp);

					// Zero or negative maxAgeMillis accepts any age. With the default 86,400,000
					// ms, an age of 3,600,000 ms is FRESH, 100,000,000 ms is STALE, and a negative
					// age from a future timestamp is STALE.
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (storage.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// This catch must precede the IOException one, as FileNotFoundException extends
				// it; that order sends a missing file to NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}


	/**
	 * Lets any component read the persisted status; with no saved key it returns UNKNOWN. valueOf
	 * throws IllegalArgumentException for text that is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = context.getSharedPreferences("com.mivoro.surahalbaqara.Audio102055.PlaylistManager", Context.MODE_PRIVATE);
		if ((sp != null) && (sp.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}


	/**
	 * Other code can place a playlist here for a following EXPAND or SAVE to use.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		Audio102055_PlaylistManager.currentPlaylist = pl;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast; otherwise saves and reports SAVED with PLAYLIST_SAVED, or ERROR_SAVING on an
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// onDestroy looks at this task but does not cancel it while status is SAVING.
			storage = new PlaylistFile(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent localIntent = new Intent();
					localIntent.setAction("com.mivoro.surahalbaqara.Audio102055.PlaylistManager.broadcast.PLAYLIST_SAVED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(localIntent);
				}
				catch (IOException e) {
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The synchronous commit means the stored status is already updated when the broadcast that
	 * follows is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sp = getSharedPreferences("com.mivoro.surahalbaqara.Audio102055.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads status from the field for the STATUS extra; null filename or playlist id leaves the
	 * matching extra off.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivoro.surahalbaqara.Audio102055.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			localIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			localIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(localIntent);
	}


	/**
	 * Based on the persisted status only; after EXPANDED a following save shows SAVING, which
	 * isSavingOrExpanding still reports.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancels a pending or running load task, but not one while status is SAVING, and cancels
		// an active expansion.
		if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isPending() || storage.isRunning())) {
			storage.state = TaskState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Gets data from the incoming Intent
		if (intent != null) {
			String action = intent.getAction();

			// Status starts at LOADING; loadPlaylist may move it to FRESH, STALE, NOT_FOUND or
			// ERROR_LOADING, and the cancel check below to CANCELLED_LOADING.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);

				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked only after the load returns, so a cancel during it discards any
					// result. A cancelled expander left by an earlier EXPAND also counts.
					if (cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							// broadcast result of load operation back to interested callers
							if (playlist != null) {
								Intent localIntent = new Intent();
								localIntent.setAction("com.mivoro.surahalbaqara.Audio102055.PlaylistManager.broadcast.PLAYLIST_LOADED");
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Only a fresh load replaces currentPlaylist; a stale or missing
								// file leaves the previous one in place.
								Audio102055_PlaylistManager.currentPlaylist = playlist;
								localIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(localIntent);
							}
						}
						else {
							// The status extra explains the miss: STALE, NOT_FOUND or ERROR_LOADING.
							Intent localIntent = new Intent();
							localIntent.setAction("com.mivoro.surahalbaqara.Audio102055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.STATUS", status.name());
							localIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(localIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Works on currentPlaylist, which must be set already; if null, status becomes
				// ERROR_EXPANDING and the error broadcast has no filename or id.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist unexpandedPlaylist = Audio102055_PlaylistManager.currentPlaylist;
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String playlistId = unexpandedPlaylist.getId();

					// Missing resource extras read as 0; each ID must name a string array, as
					// getStringArray throws Resources.NotFoundException otherwise.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is off for an empty filename; a null one still reads the flag, and a
					// requested save then fails with ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename)) ? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, SAVE_AFTER_EXPANDING_DEFAULT);

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.getId());
					}
					else if (unexpandedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(unexpandedPlaylist.getId(), unexpandedPlaylist.getTitle());
							if (expander != null) {
								String[] files = resources.getStringArray(files_res_id);
								String[] titles = resources.getStringArray(titles_res_id);
								String[] descriptions = resources.getStringArray(descriptions_res_id);
								String[] trackTypes = resources.getStringArray(track_types_res_id);
								// The expander takes id and title from the existing playlist,
								// copies its description, author, options and artwork, and adds
								// tracks from the four resource arrays.
								expandedPlaylist = expander.setDescription(unexpandedPlaylist.getDescription())
										.withAuthor(unexpandedPlaylist.getAuthor()).setOptions(unexpandedPlaylist.getOptions())
										.setArtwork(unexpandedPlaylist.getArtwork()).addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// cancelled before expanding started; already reported above
					}
					else if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// broadcast result of expand operation back to interested callers
						if (expandedPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction("com.mivoro.surahalbaqara.Audio102055.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// From here a SAVE writes the expanded playlist, since it replaces
							// currentPlaylist.
							Audio102055_PlaylistManager.currentPlaylist = expandedPlaylist;
							localIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
							sendBroadcast(localIntent);
						}

						// Runs after the EXPANDED broadcast on the same worker thread; status then
						// ends as SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist repeats SAVING or switches to ERROR_SAVING when there is no
				// playlist or filename.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// (no further action to take)
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Handled here on the main thread because onHandleIntent would reach CANCEL only after the
		// current job ends; the volatile flags let the running job see the cancel.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (storage != null) {
				storage.state = TaskState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			stopSelf();  // stop the service immediately
		}

		// The superclass still queues CANCEL, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}


	// defaults
	private static final long MAX_AGE_MILLISECS_DEFAULT = (24L * 60L * 60L * 1000L);
	/**
	 * No saving after expansion unless the intent sets the flag. The one-day max-age default above
	 * works out to 86,400,000 ms.
	 */
	private static final boolean SAVE_AFTER_EXPANDING_DEFAULT = false;


	/**
	 * Extra keys use a prefix shared with the other manager class; only the action strings below
	 * identify this one.
	 */
	private static final String EXTRA_FILENAME =
			"com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivoro.surahalbaqara.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID =
			"com.mivoro.surahalbaqara.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
			"com.mivoro.surahalbaqara.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivoro.surahalbaqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivoro.surahalbaqara.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivoro.surahalbaqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Actions are compared with equals; an intent with an unknown action is ignored.
	 */
	private static final String ACTION_LOAD =
			"com.mivoro.surahalbaqara.Audio102055.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND =
			"com.mivoro.surahalbaqara.Audio102055.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE =
			"com.mivoro.surahalbaqara.Audio102055.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL =
			"com.mivoro.surahalbaqara.Audio102055.PlaylistManager.action.CANCEL";
}
