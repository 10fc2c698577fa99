/*
 * Handles playlist work sent as intents, one at a time on the IntentService worker thread: LOAD
 * reads a saved playlist, EXPAND builds a fuller copy of the current playlist from four
 * string-array resources and may save it, and SAVE writes the current playlist out. Each state
 * change goes to a volatile field and to private shared preferences, which readStatus and the
 * static helpers read from other components. Callers learn results from broadcasts carrying a
 * status, filename or playlist id. EXPAND and SAVE work on a static current playlist, set by a
 * successful LOAD or through setCurrentPlaylist. CANCEL is acted on at once on the main thread.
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

public class Audio102058_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance in the process and kept after the service stops; EXPAND and SAVE
	 * read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the worker, read by onDestroy on the main thread; error broadcasts copy its name,
	 * so it must hold the failure before broadcastError runs.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistFile store;
	private volatile PlaylistExpander expander;
	/**
	 * Only onStartCommand sets it and nothing clears it, so after one CANCEL every later LOAD or
	 * EXPAND of this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio102058_PlaylistManager() {
		super("Audio102058_PlaylistManager");
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The store field takes the new PlaylistFile before load so the main thread can mark it
	 * cancelled mid-read; a null return means cancel, failure, staleness or a missing file, with
	 * status naming the reason.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		store = new PlaylistFile();
		if (store != null) {
			try {
				long now = System.currentTimeMillis();
				store.load(this, filename);
				// A maxAgeMillis of zero or less skips the age test, and a file stamped in the
				// future is stale. With the default, a file 86400001 ms old gives STALE and no
				// playlist. Cancel keeps status LOADING; a failed read gives ERROR_LOADING.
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
	 * Polls the status from the preferences file setStatus commits to, giving UNKNOWN if none was
	 * written; setStatus stores an enum name, which valueOf maps back.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.mivoro.surahalbaqara.Audio102058.PlaylistManager", Context.MODE_PRIVATE);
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
	 * Bad input (null playlist, null or empty filename) gives ERROR_SAVING without touching store;
	 * an IOException from save gives ERROR_SAVING too, and only a clean save sends PLAYLIST_SAVED
	 * with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// While SAVING, onDestroy leaves this store alone so the write is not cut off.
			setStatus(PlaylistStatus.SAVING);
			store = new PlaylistFile(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					// File saved OK
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.mivoro.surahalbaqara.Audio102058.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
	 * The synchronous commit() puts the status in place before the broadcast that usually follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Write status to shared preferences
		SharedPreferences prefs = this.getSharedPreferences(
				"com.mivoro.surahalbaqara.Audio102058.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	/**
	 * The status extra is read from the field, and the other two extras are skipped when null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivoro.surahalbaqara.Audio102058.PlaylistManager.broadcast.ERROR");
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
	 * Cancels a pending or running load unless status is SAVING, and any unfinished expander; the
	 * worker checks isCancelled after its call returns.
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
			if ("com.mivoro.surahalbaqara.Audio102058.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
						"com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME");
				// Default age limit is DateUtils.DAY_IN_MILLIS, 86400000 ms.
				long maxAgeMillis = intent.getLongExtra(
						"com.mivoro.surahalbaqara.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Any cancel source beats a loaded playlist: the flag, the store marked by
					// onStartCommand or onDestroy, or an expander kept from an earlier EXPAND.
					if (cancelled || (store != null && store.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Success
						if (playlist != null) {
							Intent intent1 = new Intent();
							intent1.setAction("com.mivoro.surahalbaqara.Audio102058.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so a receiver reading getCurrentPlaylist gets
							// this playlist.
							currentPlaylist = playlist;
							intent1.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(intent1);
						}
					} else {
						// Error loading playlist
						Intent intent1 = new Intent();
						intent1.setAction("com.mivoro.surahalbaqara.Audio102058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						// STALE, NOT_FOUND or ERROR_LOADING, as loadPlaylist left it.
						intent1.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.STATUS", status.name());
						intent1.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(intent1);
					}
				}
			} else if ("com.mivoro.surahalbaqara.Audio102058.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Taken before the build so error broadcasts name the playlist even when
					// playlist ends null.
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
					// With SAVE_AFTER_EXPANDING true, an empty FILENAME disables the save but a
					// missing one does not, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = !"".equals(filename) &&
							intent.getBooleanExtra(
									"com.mivoro.surahalbaqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						// After this, ERROR_EXPANDING is skipped below.
						playlist = null;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Assigned to the field before the build so onStartCommand can cancel
							// it while tracks are added.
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
					// Tested first, so a cancel that reached the expander wins over any playlist
					// build returned.
					if (expander != null && expander.isCancelled()) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent intent1 = new Intent();
							intent1.setAction("com.mivoro.surahalbaqara.Audio102058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intent1.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(intent1);
						}
						// The save runs only after a successful expand and its broadcast; its own
						// status then replaces EXPANDED.
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ("com.mivoro.surahalbaqara.Audio102058.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again; with a null currentPlaylist it ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(
								"com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivoro.surahalbaqara.Audio102058.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing - done on the main thread
			}
		}
	}
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL reaches a job
	 * in progress; the CANCEL intent still passes to super and is ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivoro.surahalbaqara.Audio102058.PlaylistManager.action.CANCEL".equals(action)) {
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
