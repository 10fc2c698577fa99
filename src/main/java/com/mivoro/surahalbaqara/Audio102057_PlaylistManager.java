/*
 * Runs playlist jobs one queued intent at a time on the IntentService worker thread: LOAD reads a
 * playlist file, EXPAND rebuilds the current playlist with tracks from string-array resources, and
 * SAVE writes it to a file. Every step records a PlaylistStatus in a field and in private shared
 * preferences, so the static query methods can report progress to other components. Outcomes leave
 * as broadcasts carrying the filename, playlist id or status. The loaded or expanded playlist sits
 * in a static field that EXPAND and SAVE read, so a LOAD or setCurrentPlaylist must come first.
 * CANCEL is handled on the main thread by onStartCommand.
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

public class Audio102057_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives each service instance in the process; set by a successful LOAD or
	 * EXPAND and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Last status written by setStatus; broadcastError and the NOT_LOADED broadcast read it, so
	 * the status must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistFile store;
	private volatile PlaylistExpander expander;
	/**
	 * Set by CANCEL and never cleared, so every later LOAD or EXPAND this instance handles reports
	 * a cancel. Like the fields above it is volatile because the main thread and the worker both
	 * touch it.
	 */
	private volatile boolean cancelled;
	
	public Audio102057_PlaylistManager() {
		super("Audio102057_PlaylistManager");
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Keeps the new PlaylistFile in store so a CANCEL can mark it while it reads; returns the
	 * playlist only if the read neither failed nor was cancelled and passed the age test,
	 * otherwise null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		store = new PlaylistFile();
		if (store != null) {
			try {
				long now = System.currentTimeMillis();
				store.load(this, filename);
				// A maxAgeMillis of zero or less turns off the age check. A timestamp later than
				// now also counts as stale. With the 86400000 ms default, a file stamped 25 hours
				// ago gives STALE and a null playlist. An error gives ERROR_LOADING; a cancel
				// leaves the status at LOADING.
				if (store.isCancelled() || store.isFailed()) {
					// Error or cancelled
					if (store.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else if (maxAgeMillis > 0 &&
						(now - store.timestamp < 0 || now - store.timestamp > maxAgeMillis)) {
					// File too old
					setStatus(PlaylistStatus.STALE);
				} else {
					// File loaded OK
					playlist = store.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				// Playlist hasn't been saved yet
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the preferences setStatus writes, so any context can poll progress; UNKNOWN when no
	 * status was ever stored. setStatus stores an enum name, which valueOf maps back.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.mivoro.surahalbaqara.Audio102057.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null &&
				prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise SAVED
	 * and PLAYLIST_SAVED follow only when save returns without an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// SAVING also stops onDestroy from cancelling this store mid-write.
			setStatus(PlaylistStatus.SAVING);
			store = new PlaylistFile(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					// File saved OK
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.mivoro.surahalbaqara.Audio102057.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					// Error saving playlist to file
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	/**
	 * commit() writes synchronously, so the stored status is in place before any broadcast that
	 * follows and readStatus elsewhere sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Write status to shared preferences
		SharedPreferences prefs = this.getSharedPreferences(
				"com.mivoro.surahalbaqara.Audio102057.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Adds FILENAME and PLAYLIST_ID only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivoro.surahalbaqara.Audio102057.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	/**
	 * Cancels a load that is pending or running unless status is SAVING, and cancels an unfinished
	 * expander; the worker checks these flags once its call returns.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING &&
				store != null && (store.isPending() || store.isRunning()))
			store.state = TaskState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist;
			final String action = intent.getAction();
			// FILENAME is required; MAX_AGE_MILLISECS defaults to DateUtils.DAY_IN_MILLIS,
			// 86400000 ms.
			if ("com.mivoro.surahalbaqara.Audio102057.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
						"com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra(
						"com.mivoro.surahalbaqara.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel can arrive during the read, so the flag, the store and any expander
					// left from an earlier EXPAND are checked, and any of them outranks a loaded
					// playlist.
					if (cancelled || (store != null && store.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Success
						if (playlist != null) {
							Intent intent1 = new Intent();
							intent1.setAction("com.mivoro.surahalbaqara.Audio102057.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getCurrentPlaylist
							// get the new playlist.
							currentPlaylist = playlist;
							intent1.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(intent1);
						}
					} else {
						// Error loading playlist
						Intent intent1 = new Intent();
						intent1.setAction("com.mivoro.surahalbaqara.Audio102057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						intent1.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.STATUS", status.name());
						intent1.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(intent1);
					}
				}
			} else if ("com.mivoro.surahalbaqara.Audio102057.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Kept so error broadcasts can still carry the id after playlist is set to
					// null.
					String playlistId = playlist.getId();
					int filesResId = intent.getIntExtra(
							"com.mivoro.surahalbaqara.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.mivoro.surahalbaqara.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = intent.getIntExtra(
							"com.mivoro.surahalbaqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
					int trackTypesResId = intent.getIntExtra(
							"com.mivoro.surahalbaqara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(
							"com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME");
					// A null FILENAME passes this test, so with SAVE_AFTER_EXPANDING true the
					// later savePlaylist ends in ERROR_SAVING; an empty name turns the save off.
					boolean saveAfter = !"".equals(filename) &&
							intent.getBooleanExtra(
									"com.mivoro.surahalbaqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Playlist becomes null here, and the checks below skip the result.
						broadcastError(null, playlist.getId());
						playlist = null;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Held in the field before the build so a CANCEL on the main thread
							// can reach it.
							expander = new PlaylistExpander(
									playlist.getId(), playlist.getTitle());
							if (expander != null) {
								String[] filesRes = res.getStringArray(filesResId);
								String[] titlesRes = res.getStringArray(titlesResId);
								String[] descsRes = res.getStringArray(descsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlist = expander.setDescription(playlist.getDescription())
										.setArtwork(playlist.getArtwork())
										.setCategory(playlist.getCategory())
										.setTags(playlist.getTags())
										.addTracks(filesRes, titlesRes, descsRes, trackTypes)
										.build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancel was already reported above.
					} else if (expander != null && expander.isCancelled()) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// Saving happens only on this path, after the EXPANDED broadcast, so a
						// failed or cancelled expand never writes the file.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent intent1 = new Intent();
							intent1.setAction("com.mivoro.surahalbaqara.Audio102057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intent1.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(intent1);
						}
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ("com.mivoro.surahalbaqara.Audio102057.PlaylistManager.action.SAVE".equals(action)) {
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(
								"com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivoro.surahalbaqara.Audio102057.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing - done on the main thread
			}
		}
	}
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL acts while the worker is
	 * busy; the intent still goes to super and later reaches onHandleIntent, where it does
	 * nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivoro.surahalbaqara.Audio102057.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (store != null)
					store.state = TaskState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
