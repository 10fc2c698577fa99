/*
 * Shows one fixed playlist of audio tracks as a list with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. The playlist is either built
 * directly from resource arrays or, when those need expanding, loaded, expanded and saved by the
 * Audio102061_PlaylistManager service, which hands playlists over through its static current
 * playlist and reports back by broadcast. Three receivers registered in onStart and removed in
 * onStop turn service and manager broadcasts into updates of the seek bar, buttons, title and
 * list, while onStart and onStop also bind and unbind the audio service. Repeat and shuffle modes
 * persist in shared preferences, list scroll and track info survive recreation through preferences
 * and the instance bundle, and a per-row context menu offers ringtone, share, track info and cache
 * actions.
 */
package com.mivoro.surahalbaqara;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Audio activity.
 */
@SuppressWarnings("deprecation")
public class Audio102061 extends SherlockListActivity implements View.OnClickListener {
	static boolean autoResume = true;
    /**
     * Shared by all instances; onCreate asks it whether the action bar's home button acts as up
     * for the "list" screen.
     */
    static private HomeUpHelper actionBarHelper = new HomeUpHelper();

    /**
     * -1 means not yet resolved; onCreate resolves it once from ActionBarHelper, and it then
     * drives the action bar theme and the fallback share title.
     */
    int themeId = -1;

    /**
     * When set, the list syncs playback with the service once it is shown.
     */
    boolean needsInitialSync;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * One toast reused by showToast, so each new message replaces the text of the same toast
	 * rather than creating another.
	 */
	private Toast bufferingToast = null;

	/**
	 * The playlist shown in the list. It stays null until onCreate builds it or the manager
	 * receiver installs a loaded or expanded one, so most uses check it first.
	 */
	Playlist playlist;

	/**
	 * With bindRequested, decides whether onStart binds to the audio service and whether onStop
	 * unbinds; onStop clears both flags.
	 */
	boolean serviceConnected = false;
	/**
	 * Set whenever bindService is called, so a bind still pending at the next onStart is not
	 * requested a second time.
	 */
	private boolean bindRequested = false;
	boolean cacheServiceConnected = false;

	/**
	 * These flags gate both the context menu entries and the actions behind them; a disabled
	 * action is still reported as handled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of attaching a share intent.
     */
    private boolean shareActionVisible = true;

	private ImageButton playButton;
	private ImageButton pauseButton;
    /**
     * Looked up again by updateSeekBar and resetProgress and cleared in onStop, so a view from
     * before a stop is not kept.
     */
    SeekBar seekBar;
    boolean seekDragging;
	TextView currentTimeView;
	boolean blinkOn;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageView backgroundImage;

	/**
	 * Scroll state of the list read in onRestoreInstanceState and applied once in onResume, which
	 * then clears it.
	 */
	private Parcelable listState;

	 /**
	  * Records that the refresh spinner is wanted while the refresh menu item does not exist yet;
	  * onCreateOptionsMenu shows it once the item is created.
	  */
	 private boolean refreshInProgress;
	 /**
	  * The refresh action item, or null when the menu has not been built or the item was removed.
	  */
	 private MenuItem refreshMenuItem;
	 /**
	  * Whether the options menu keeps the refresh item; true only for playlists whose resources
	  * need expanding, and carried across recreation in the bundle.
	  */
	 private boolean needRefreshAction;

    /**
     * Added to list row positions to get playlist indices in clicks and context menus; nothing
     * here assigns it, so it stays 0 and rows map one to one onto indices.
     */
    private int playlistOffset;

	 /**
	  * True from onRetainNonConfigurationInstance until the next onPause.
	  */
	 private boolean retainingInstance;
	 /**
	  * True when the track resource arrays need expanding by the playlist manager; it decides
	  * between loading and building in onCreate, and whether onStop saves and onRestart reloads.
	  */
	 private boolean playlistExpandable;
	 /**
	  * Cancelled and cleared in onStop when set.
	  */
	 private AsyncTask refreshTask;

	/**
	 * Info dialog.
	 */
	private View trackInfoView;

    /**
     * The page value compared by isNewHtml; declared volatile so a write on one thread is visible
     * on others, and kept across recreation through the bundle.
     */
    volatile String lastHtml;
    /**
     * The item whose info is being fetched for the progress dialog; non-null means a fetch is
     * under way, and onCreate treats a restored one as an open info dialog.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, cancelled in onDestroy and cleared by showTrackInfo when its result
     * is delivered.
     */
    TrackInfoTask infoTask;
	/**
	 * Whether the info dialog is open; saved in the bundle and, together with pendingItem, makes
	 * onCreate load the playlist with an age limit of 0.
	 */
	boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, saved from its scroll view and restored by a task posted
     * from onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
	String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * For storing the current/last status so we can restore it after rotating our device.
     */
    String statusText;

	// UI handler for running a task in the UI thread
	private final Handler mainHandler = new Handler();

	/**
	 * Assigned outside this class and cleared by onDestroy; the receivers and most methods here
	 * check it for null before use.
	 */
	AudioService audioService;
	AudioCacheService audioCacheService;

	/**
	 * Passed to bindService in onStart and playItemAt and to unbindService in onStop, so all three
	 * must use this same instance.
	 */
	private ServiceConnection audioConnection = new PlaybackServiceConnection2(this);

	private ServiceConnection cacheConnection = new CacheServiceConnection4(this);

	/**
	 * Started by blinkCurrentTime, which the receivers call for a paused service, and stopped by
	 * showCurrentTime.
	 */
	AutoHideController progressIndicator = new AutoHideController(new BlinkTask(this));

	/**
	 * Posted on the seek bar one second ahead by updateSeekBar while the service is playing.
	 */
	Runnable positionUpdater = new ProgressUpdateTask(this);

	/**
	 * Created and registered in onStart only when null, and unregistered and cleared in onStop, so
	 * each is registered at most once per start.
	 */
	private Audio102061$AudioServiceReceiver audioServiceReceiver;
	private Audio102061$SetRingtoneReceiver setRingtoneReceiver;
	private Audio102061$PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Display rotation recorded in onCreate; -1 when no display was available.
	 */
	private int displayRotation = -1;

	/**
	 * Builds the "Now playing" text.
	 * 
	 * @param audioItem
	 *            item we're playing
	 * @return the formatted text
	 */
	private String formatNowPlaying(AudioItem audioItem) {
		// An empty title with artist "Ar" and album "Al" is not the result here. A title "T" with
		// that artist and album gives "T (Ar, Al)". A missing title falls back to the item's
		// location, and a null item gives an empty result.
		String title = "";

		if (audioItem != null) {
			title = audioItem.getTitle();
			 if (title != null && title.length() > 0) {
				 String artist = audioItem.getArtist();
				 String album = audioItem.getAlbum();
				 String year = audioItem.getYear();
				 boolean hasArtist = artist != null && artist.length() > 0;
				 boolean hasAlbum = album != null && album.length() > 0;
				 boolean hasYear = year != null && year.length() > 0;
				 // Parentheses appear only when at least one of artist, album and year is
				 // non-empty, and the present parts are joined with ", " in that order; a title
				 // "T" with album "Al" and year "Y" but no artist gives "T (Al, Y)".
				 if (hasArtist || hasAlbum || hasYear) {
					 StringBuilder sb = new StringBuilder(title);
					 sb.append(" (");
					 if (hasArtist) {
						 sb.append(artist);
						 if (hasAlbum) {
							 sb.append(", ").append(album);
						 }
						 if (hasYear) {
							 sb.append(", ").append(year);
						 }
					 } else if (hasAlbum) {
						 sb.append(album);
						 if (hasYear) {
							 sb.append(", ").append(year);
						 }
					 } else if (hasYear) {
						 sb.append(year);
					 }
					 sb.append(")");
					 title = sb.toString();
				 }
				 // When the item shows its URI, it is appended after a space, after any
				 // parenthesized details.
				 if (audioItem.showsUri()) {
					 if (title.length() > 0) {
						 title += " ";
					 }
					 title += audioItem.getUri();
				 }

			} else {
				// Without a title the URI stands in; an empty or null URI leaves the text empty.
				title = audioItem.getUri();
				if (title == null || title.length() <= 0) {
					title = "";
				}
			}
		}
		// An empty text is returned as "" rather than wrapped, which lets callers detect it and
		// substitute their own line.
		return (title.length() > 0) ? getString(R.string.listening_to, title) : "";
	}
	
	/**
	 * Sets ringtone / notification / alarm sound from position in playlist.
	 * @param position
	 * @param ringtoneType RingtoneManager type of the sound to set.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		// Checks run in order: external storage mounted, a playlist present, a valid position with
		// a non-null item, not a live stream, and for ringtones a phone radio; each failure shows
		// its own toast. ringtoneTypeLabel accepts only the three RingtoneManager types that the
		// context menu passes.
		final String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.getTrackType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// set up the service arguments
						Intent intent = new Intent(this, SetRingtoneService.class);
						// add the item to the intent
						intent.putExtra("com.mivoro.surahalbaqara.SetRingtoneService.AUDIO_ITEM", item);
						// add the base folder to the intent
						intent.putExtra("com.mivoro.surahalbaqara.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						// add the type of ringtone this is
						intent.putExtra("com.mivoro.surahalbaqara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						// invoke the service
						startService(intent);
					}
				} else {
					// can't format info text without the item
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
	    } else {
	    	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
	    }
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist file, passing the caller's age
	 * limit; the receiver installs the result on PLAYLIST_LOADED and expands from resources on
	 * PLAYLIST_NOT_LOADED. onCreate passes 0 or a day, onRestart a day.
	 */
	private void loadPlaylistService(long ageInMilliseconds) {
		Intent intent = new Intent("com.mivoro.surahalbaqara.Audio102061.PlaylistManager.action.LOAD", null, this,
				Audio102061_PlaylistManager.class);
		intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", "Audio102061" + "_playlist" + ".json");
		intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMilliseconds);
		startService(intent);
	}

	/**
	 * Binds the current playlist to the list, creating the adapter on the first call and handing
	 * the playlist to the existing one afterwards, then scrolls back to the row and offset that
	 * savePosition stored. Scrolling uses getListView rather than the argument, which only decides
	 * whether anything happens.
	 */
	void refreshListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter listAdapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio102061);
				setListAdapter(listAdapter);
			} else {
				PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		    if (preferences != null) {
		    	int listIndex = preferences.getInt("listIndex", 0);
		    	int top = preferences.getInt("listTop", 0);
		    	ListView view = getListView();
		    	view.setSelectionFromTop(listIndex, top);
		    }
		    
		    // The sync runs at most once: the flag is cleared after the check whether or not
		    // playback was started.
		    if (needsInitialSync && playlist != null && audioService != null) {
				boolean usingThisPlaylist = playlist.matches(audioService.getPlaylist());
	    		// && binds tighter than ||. Playback starts from track 0 when the service has
	    		// no track, or when it is active on a different playlist.
	    		if (audioService.isIdle() || audioService.isActive() && !usingThisPlaylist) {
	    			playItemAt(0);
	    		}
	    		needsInitialSync = false;
		    }
		}
	}

	/**
	 * Fills the track info fields from the item and its stream statistics.
	 */
	void fillTrackInfo(AudioItem audioItem, LoadedTrack trackStats) {
		// The empty LoadedTrack is compared by identity and handled like null, giving the item's
		// own title and no stream section. audioItem must not be null in either branch.
		if (trackStats != null && trackStats != LoadedTrack.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// A reported song title goes under the item title after a blank line, for example
			// "Station", two separators, then "Song".
			if (trackStats.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator + trackStats.getSongTitle();
			} else {
				trackInfoTitle = audioItem.getTitle();
			}
			// Lines for online status (any non-zero status counts as online), current with unique
			// listeners, peak, maximum and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(trackStats.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							trackStats.getCurrentListeners(), trackStats.getUniqueListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, trackStats.getPeakListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, trackStats.getMaxListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, trackStats.getBitrate()))
					.toString();
		} else {
			trackInfoTitle = audioItem.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared, so onPrepareDialog hides those sections of
		// the info dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.getDescription();
	}

	/**
	 * Marks the fetch as finished by dropping the task and pending item, then posts the display to
	 * the main handler, which was created with the activity, so callers on other threads can
	 * deliver results.
	 */
	void showTrackInfo(AudioItem audioItem, LoadedTrack trackStats) {
		infoTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			// perform in UI thread
			mainHandler.post(new PlayTrackTask(this, audioItem, trackStats));
		}
	}
	
	/**
	 * Shows the shuffle-on icon only for SHUFFLE; every other order shows shuffle-off.
	 */
	private void updateShuffleIndicator(PlayOrder playOrder) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (playOrder) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}
	
	/**
	 * Applies the order to the shown playlist, then to the service's playlist, updates the icon,
	 * and persists the order under PLAYLIST_MODE, the key getPlaylistMode reads. Choosing SHUFFLE
	 * reshuffles the shown playlist every time, even when it was already shuffled. commit stores
	 * the value before returning, so a getPlaylistMode call right after sees it.
	 */
	private void setPlaylistMode(PlayOrder mode, String message) {
		if (playlist != null) {
			playlist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE) {
				// re-randomize so that tapping "Shuffle" again gives a new arrangement
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE) {
				if (playlist == null ? true : !servicePlaylist.matches(playlist)) {
					// the service is not playing the playlist displayed here, so re-randomize it too
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getSharedPreferences("com.mivoro.surahalbaqara.AudioActivity", MODE_PRIVATE);
	    if (preferences != null) {
	    	SharedPreferences.Editor editor = preferences.edit();
	    	if (editor != null) {
	    		editor.putString("PLAYLIST_MODE", mode.name());
	    		editor.commit();
	    	}
	    }
	    
	    // Menu callers pass null and get no toast; the shuffle indicator box passes a message.
	    if (message != null && message.length() > 0) {
	    	showToast(message);
	    }
	}

	/**
	 * Maps each repeat mode to its icon, with any other value shown as off.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	/**
	 * Reads both modes back from preferences, so the icons follow what was persisted rather than
	 * the playlist's own fields.
	 */
	void updateModeIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	/**
	 * Pushes the mode to the service and the shown playlist, whichever exist, then updates the
	 * icon and persists it under REPEAT_MODE for getRepeatMode. Unlike shuffle, the service gets
	 * the mode directly, not through its playlist.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
	    SharedPreferences preferences = getSharedPreferences("com.mivoro.surahalbaqara.AudioActivity", MODE_PRIVATE);
	    if (preferences != null) {
	    	SharedPreferences.Editor editor = preferences.edit();
	    	if (editor != null) {
	    		editor.putString("REPEAT_MODE", mode.name());
	    		editor.commit();
	    	}
	    }
	    
	    if (message != null && message.length() > 0) {
	    	showToast(message);
	    }

	}
	
	/**
	 * Pause is visible only when the caller says playback is running and the service is on the
	 * shown playlist, play otherwise, so one of the two shows at a time. Buttons are looked up
	 * lazily, and a missing one is skipped.
	 */
	void updatePlayPauseButtons(boolean playing) {
		// if we are playing this playlist we will show the pause button
		// otherwise, we will show the play button
		boolean usingThisPlaylist = playing && isPlayingThisPlaylist();
			
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				if (usingThisPlaylist)
					playButton.setVisibility(View.GONE);
				else
					playButton.setVisibility(View.VISIBLE);
			}

			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				if (usingThisPlaylist)
					pauseButton.setVisibility(View.VISIBLE);
				else
					pauseButton.setVisibility(View.GONE);
			}

	}

	/**
	 * True only when the cache service is bound, the location is non-empty and a file exists at
	 * the path the cache service gives for it.
	 */
	boolean isCached(String location) {
		return audioCacheService != null && location != null && location.length() > 0
				&& new File(audioCacheService.getFilePath(location)).exists();
	}
	
	/**
	 * Null is never new and a value equal to lastHtml is not new; with lastHtml "a", "b" is new
	 * and "a" is not.
	 */
	boolean isNewHtml(String html) {
		boolean newHtml = html != null && !html.equals(lastHtml);
		return newHtml;
	}
	
	/**
	 * Selects the position in the shown playlist first, so the playlist handed to the service
	 * already carries it, then starts the service's play action with the same index. The item is
	 * read from the list adapter, so an adapter must be set. Auto-resume is turned off before the
	 * start, and trackTitleView is cleared so that the next updateSeekBar fetches the title from
	 * the service again.
	 */
	void playItemAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivoro.surahalbaqara.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			// If the service is not bound yet the same intent is used to bind it; otherwise the
			// seek bar is refreshed at once.
			if (!serviceConnected) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Hands the given playlist to the service, keeping the service's current track selected when both
	 * playlists are of the same type.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens while the service is unbound or the new playlist is null.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// equals compares with the activity's playlist field; the manager receiver assigns
				// that field to the new playlist before calling, so there this asks whether the
				// service already holds it. Otherwise a service playlist that does not match the
				// new one stops the method before anything is handed over.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's own index is kept when it is not -1 and isSameTrack accepts
					// the item there as the service's current item; otherwise the current item is
					// looked up in the new playlist, first as an item and then by URI. For
					// example, when the item itself is not found but its URI is at index 5, the
					// result is 5.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1
						|| !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's own selection.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The player state is copied only when the service already had a playlist; the
				// handover below happens in either case.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
	
	/**
	 * Empty or null messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (bufferingToast == null) {
				bufferingToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (bufferingToast != null) {
				bufferingToast.setText(message);
				bufferingToast.show();
			}
		}
	}
	
	/**
	 * Returns the label used in the unable-to-set toasts; any type other than ringtone,
	 * notification or alarm throws IllegalArgumentException.
	 */
	private String ringtoneTypeLabel(int ringtoneType) {
		String s;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				s = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				s = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				s = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return s;
	}

	/**
	 * Looks the view up once and caches it; the text is dropped when the layout has no such view.
	 */
	private void setTotalTimeText(String s) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(s);
	}
	
	final void setCurrentTimeText(String s) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(s);
	}

	/**
	 * Builds a playlist with this activity's id and persisted modes and makes it the manager's
	 * current playlist before starting the EXPAND request, which names the four resource arrays
	 * and asks for a save afterwards. The spinner started here is stopped by the manager receiver
	 * on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.mivoro.surahalbaqara.Audio102061.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio102061_PlaylistManager.class);
		PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
		Playlist expanded = playlistBuilder.setId("Audio102061" + "/" + "playlist_548378_495624_102061")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlayOrder(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwnerClass(getClass().getName())
				.build();

		if (expanded != null) {
			Audio102061_PlaylistManager.setCurrentPlaylist(expanded);
			// tell the service the list of files to play
			intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102061_track_files);
			intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102061_track_titles);
			intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio102061_track_descriptions);
			intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio102061_track_types);
			// we have to save since we expanded the raw data
			intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", "Audio102061" + "_playlist" + ".json");
			intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showProgressIndicator();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			// show what we already have
			ListView listView = getListView();
			refreshListAdapter(listView);
		}
	}

    /**
     * statusText is set before the view lookup, so the title is remembered for the bundle and for
     * the receivers' no-track checks even when the view is missing.
     */
    final void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stored names must match a RepeatMode constant or valueOf throws. Because valueOf either
     * returns a constant or throws, the playlist, service and OFF fallbacks are reached only when
     * the preferences object is null.
     */
    final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
	    SharedPreferences preferences = getSharedPreferences("com.mivoro.surahalbaqara.AudioActivity", MODE_PRIVATE);
	    if (preferences != null) {
	    	mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	    }
	    if (mode == null) {
            if (playlist != null) {
                mode = playlist.getRepeatMode();
            }
            else if (audioService != null) {
				mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
	    }
	    return mode;
	}
	
	/**
	 * Same scheme as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; the fallbacks
	 * likewise apply only without a preferences object.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder mode = null;
	    SharedPreferences preferences = getSharedPreferences("com.mivoro.surahalbaqara.AudioActivity", MODE_PRIVATE);
	    if (preferences != null) {
	    	mode = PlayOrder.valueOf(preferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
	    }
	    if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlayOrder();
            }
            else if (audioService != null) {
				mode = audioService.getPlayOrder();
            } else {
                mode = PlayOrder.SEQUENTIAL;
            }
	    }
	    return mode;
	}
	
	/**
	 * Stores the first visible row and the pixel offset of its top edge, 0 when no child is laid
	 * out, in this activity's own preferences, where refreshListAdapter reads them back. The
	 * playlist's player state and current index are stored too when a playlist exists.
	 */
	private void savePosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
	    if (preferences != null) {
	    	SharedPreferences.Editor editor = preferences.edit();
	    	if (editor != null) {
	    		editor.putInt("listIndex", listIndex);
		    	editor.putInt("listTop", top);
	    		if (playlist != null) {
	    			editor.putString("playerState", playlist.getPlayerState().name());
	    			editor.putInt("currentTrack", playlist.getCurrentIndex());
	    		}
	    		editor.commit();
	    	}
	    }
	}

	/**
	 * Check if we're playing the selected playlist.
	 * 
	 * @return true if we're playing this playlist.
	 */
	final boolean isPlayingThisPlaylist() {
		// Uses Playlist.matches on the service's playlist rather than reference equality; false
		// while either side is missing.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Determines if the phone radio is available or not.
	 * 
	 * @return true if there is no telephony manager or the device has a phone radio
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null ? true : telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    /**
     * Creates a share intent.
     *
     * @return the share intent
     */
    private Intent createShareIntent() {
        // The text prefers the service's now-playing line, skipped when it is the no-track
        // message, plus the current item's URI when it shows one; without a service track it
        // formats the playlist's current item. An empty result falls back to the listening-to line
        // with the action bar title.
        String status = "";
        if (audioService != null && audioService.hasTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                status = getString(R.string.listening_to, title);
            }

            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.showsUri()) {
                if (status.length() > 0) {
                    status += " ";
                }
                status += item.getUri();
            }
        } else if (playlist != null) {
            // -1 means no current item, so the text stays empty and the fallback applies.
            if (playlist.getCurrentIndex() != -1) {
                status = formatNowPlaying(playlist.getCurrentItem());
            }
        }
        if (status.length() == 0) {
            status = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, status);
        return shareIntent;
    }

	/**
	 * With the refresh item present the spinner is set at once and the pending flag cleared;
	 * without it the flag asks onCreateOptionsMenu to set the spinner later.
	 */
	private void showProgressIndicator() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * Always clears the pending flag, so a spinner requested before the menu existed is not shown
	 * afterwards.
	 */
	final void hideProgressIndicator() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshInProgress = false;
	}

	/**
	 * Stops the blinking of the current time and shows it.
	 */
	void showCurrentTime() {
		// Both the controller and the current-time view must exist; before the view has been
		// looked up, nothing is stopped.
		if (progressIndicator != null && currentTimeView != null) {
			progressIndicator.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	void blinkCurrentTime() {
		if (progressIndicator != null) {
			progressIndicator.start();
		}
	}

	/**
	 * Reuses the seek bar if known, otherwise looks it up, and returns progress and label to the
	 * start.
	 */
	void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Refreshes the seek bar and time labels from the service.
	 */
	final void updateSeekBar() {
		// The seek bar is always looked up again, since onStop clears it. It stays disabled unless
		// the service is on the shown playlist.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				// Without a track the bar is only reset to 0; with one, its maximum is the
				// duration, and a position of -1 shows as 0 and "0:00".
				if (audioService.hasTrack()) {
					int max = audioService.getDuration();
					seekBar.setMax(max);
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText (TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000);
					}
				} else {
					// player isn't ready
					seekBar.setProgress(0);
				}
				// A new seek listener is attached on every call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener2(this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Asks the playlist manager to save the current playlist.
	 */
	final void savePlaylist() {
		// The SAVE intent carries only the file name, so the playlist is made the manager's
		// current playlist before the service is started.
		Intent intent = new Intent("com.mivoro.surahalbaqara.Audio102061.PlaylistManager.action.SAVE", null, this,
				Audio102061_PlaylistManager.class);
		intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", "Audio102061" + "_playlist" + ".json");
		Audio102061_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The hooks run before the default back handling finishes the activity.
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * The transport buttons and the two indicator boxes share this handler and are told apart by
	 * view id.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			Intent intent;
			if (v.getId() == R.id.play) {
				// Play hands the shown playlist to the service and starts it at the playlist's
				// current index, or 0 when there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivoro.surahalbaqara.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivoro.surahalbaqara.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (v.getId() == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				// we'll get a service callback event
			} else if (v.getId() == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				// we'll get a service callback event
			} else if (v.getId() == R.id.prev) {
				// While the service plays this playlist, previous and next go to the service;
				// otherwise only the shown playlist's selection moves and the rows are redrawn,
				// without starting playback.
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (v.getId() == R.id.next) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(AdvanceMode.MANUAL);
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (v.getId() == R.id.indicator_shuffle_box) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
					setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (v.getId() == R.id.indicator_repeat_box) {
				RepeatMode playMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, so one tap on OFF
				// gives ONE_TRACK.
				switch (playMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

		 /**
		  * The menu item id is the list row that onCreateContextMenu stored; adding playlistOffset
		  * gives the playlist index, and the group id picks the action. Every recognized group
		  * returns true even when its enable flag skipped the action; unknown groups and id -1 go
		  * to the superclass.
		  */
		 @Override
		 public boolean onContextItemSelected(android.view.MenuItem item) {
			 boolean handled = false;
			 int position = item.getItemId();
			 if (position != -1) {
				 position += playlistOffset;
				 switch (item.getGroupId()) {
				 case 1:
					 if (ringtoneEnabled) {
						 setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					 }
					 handled = true;
					 break;
				 case 2:
					 if (notificationEnabled) {
						 setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					 }
					 handled = true;
					 break;
				 case 3:
					 if (alarmEnabled) {
						 setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					 }
					 handled = true;
					 break;
				 // Share builds the text for the pressed row, not for the playing track, with the
				 // same listening-to fallback as createShareIntent.
				 case 4:
					 if (shareEnabled) {
						 Intent shareIntent = null;
						 if (playlist != null) {
							 AudioItem audioItem = playlist.getItem(position);
							 if (audioItem != null) {
								 String status = formatNowPlaying(audioItem);
								 if (status.length() == 0) {
									 status = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
								 }
								 shareIntent = new Intent(Intent.ACTION_SEND);
								 shareIntent.setType("text/plain");
								 shareIntent.putExtra(Intent.EXTRA_TEXT, status);
							 } else {
								 Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									 .show();
							 }
						 } else {
							 Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						 }
						 if (shareIntent != null) {
							 startActivity(shareIntent);
						 }
					 }
					 handled = true;
					 break;
				 // Track info only records the item and opens the progress dialog; onPrepareDialog
				 // starts the fetch.
				 case 6:
					 if (playlist != null) {
						 AudioItem audioItem = playlist.getItem(position);
						 if (audioItem != null) {
							 pendingItem = audioItem;
							 showDialog(3);
						 }
					 }
					 handled = true;
					 break;
				 // Downloads apply to downloadable, non-live items, through the bound cache
				 // service if any or else by starting it with a DOWNLOAD intent. This group passes
				 // true as the last download argument and as AUTOPLAY; the next group passes false
				 // in both.
				 case 11:
					 if (playlist != null) {
						 AudioItem item2 = playlist.getItem(position);
						 if (item2 != null && item2.isDownloadable() && !item2.getTrackType().isLiveStream()) {
							 if (audioCacheService != null) {
								 audioCacheService.downloadAudio(item2.getUri(), false, true);
							 } else {
								 Intent cacheIntent = new Intent("com.mivoro.surahalbaqara.AudioCache.action.DOWNLOAD", null,
									 getApplicationContext(), AudioCacheService.class);
								 cacheIntent.putExtra("com.mivoro.surahalbaqara.extra.FROM_URI", item2.getUri());
								 cacheIntent.putExtra("com.mivoro.surahalbaqara.extra.AUTOPLAY", true);
								 startService(cacheIntent);
							 }
						 }
					 }
					 handled = true;
					 break;
				 case 12:
					 if (playlist != null) {
						 AudioItem item2 = playlist.getItem(position);
						 if (item2 != null && item2.isDownloadable() && !item2.getTrackType().isLiveStream()) {
							 if (audioCacheService != null) {
								 audioCacheService.downloadAudio(item2.getUri(), false, false);
							 } else {
								 Intent cacheIntent = new Intent("com.mivoro.surahalbaqara.AudioCache.action.DOWNLOAD", null,
									 getApplicationContext(), AudioCacheService.class);
								 cacheIntent.putExtra("com.mivoro.surahalbaqara.extra.FROM_URI", item2.getUri());
								 cacheIntent.putExtra("com.mivoro.surahalbaqara.extra.AUTOPLAY", false);
								 startService(cacheIntent);
							 }
						 }
					 }
					 handled = true;
					 break;
				 // Cancelling needs the bound cache service; without it nothing happens.
				 case 13:
					 if (playlist != null && audioCacheService != null) {
						 AudioItem item2 = playlist.getItem(position);
						 if (item2 != null) {
							 audioCacheService.cancelDownload(item2.getUri());
						 }
					 }
					 handled = true;
					 break;
				 case 14:
					 playItemAt(position);
					 handled = true;
					 break;
				 case 15:
					 playItemAt(position);
					 handled = true;
					 break;
				 // Pause and stop act only on the row that is current in the playlist the service
				 // is playing; other rows are ignored.
				 case 16:
					 if (audioService != null) {
						 if (playlist != null) {
							 if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
								 audioService.refresh();
								 audioService.setAutoResume(false);
								 Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								 startService(intent);
							 }
						 }
					 }
					 handled = true;
					 break;
				 case 17:
					 if (audioService != null) {
						 if (playlist != null) {
							 if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
								 audioService.refresh();
								 audioService.setAutoResume(false);
								 Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								 startService(intent);
							 }
						 }
					 }
					 handled = true;
					 break;
				 // Restart rewinds the service when the row is its current track, and resets the
				 // cached progress for the row's cache key to 0 when the cache service is bound;
				 // rows are redrawn if either happened.
				 case 18:
					 if (audioService != null && playlist != null) {
						 boolean restart = false;

						 if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							 audioService.refresh();
							 audioService.setAutoResume(false);
							 audioService.seekTo(0);
							 if (audioCacheService != null) {
								 audioCacheService.setProgress(playlist.getCacheKey(position), 0);
							 }
							 restart = true;
						 } else if (audioCacheService != null) {
							 audioCacheService.setProgress(playlist.getCacheKey(position), 0);
							 restart = true;
						 }
						 if (restart) {
							 BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
							 if (listAdapter != null) {
								 listAdapter.notifyDataSetChanged();
							 }
						 }
					 }
					 handled = true;
					 break;
				 // Deleting the cached file goes through the bound cache service, or a DELETE
				 // intent when it is not bound.
				 case 19:
					 if (playlist != null) {
						 AudioItem item2 = playlist.getItem(position);
						 if (item2 != null) {
							 if (audioCacheService != null) {
								 audioCacheService.deleteCache(item2.getUri());
							 } else {
								 Intent cacheIntent = new Intent("com.mivoro.surahalbaqara.AudioCache.action.DELETE", null,
									 getApplicationContext(), AudioCacheService.class);
								 cacheIntent.putExtra("com.mivoro.surahalbaqara.extra.FROM_URI", item2.getUri());
								 startService(cacheIntent);
							 }
						 }
					 }
					 handled = true;
					 break;
				 default:
					 break;
				 }
			 }
			 if (!handled) {
			 return super.onContextItemSelected(item);
			 } else {
				 return handled;
			 }
		 }

		 /**
		  * Sets up views and listeners, restores bundle state, then obtains the playlist: through
		  * the manager when the resources need expanding, or by building it directly otherwise.
		  */
		 @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated controls keep the id from their own layout.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControls = musicControlsStub.inflate();
			if (musicControls == null) {
				musicControlsStub.setVisibility(View.GONE);
			} else {
				TextView titleTextView = (TextView) musicControls.findViewById(R.id.track_title);
				if (titleTextView != null) {
					// An unparsable color is ignored and the layout's own text color stays.
					try {
						titleTextView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		View button = findViewById(R.id.indicator_shuffle_box);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat_box);
		if (button != null) {
			button.setOnClickListener(this);
		}
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false,
					actionBarHelper.shouldUseHomeAsUp(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

        ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio102061_background_image);
		}
		View background = findViewById(R.id.background_frosting);
        if (background != null) {
            background.setBackgroundColor(0x7f333333);
        }
		
		// The local copy is also set when a pending fetch was restored, so the load below uses an
		// age limit of 0 in either case.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				showingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the title goes through setTrackTitle so the view shows it before any
            // broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		needsInitialSync = false;
		// If the manager is still loading or expanding, no new request is made; the result arrives
		// through the receiver registered in onStart. Only a fresh start computes expandability
		// here, since a restored bundle already holds it.
		if (Audio102061_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio102061_track_types,
						R.array.Audio102061_track_files);
			}
			if (Audio102061_PlaylistManager.isExpanding(this)) {
				showProgressIndicator();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio102061_track_types, R.array.Audio102061_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The age limit is 0 while track info was showing or being fetched and one day
				// otherwise.
				loadPlaylistService(showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);

				// The id is the same one expandPlaylist uses.
				playlist = playlistBuilder.setId("Audio102061" + "/" + "playlist_548378_495624_102061")
						.setResources(this,
								R.array.Audio102061_track_files,
								R.array.Audio102061_track_titles,
								R.array.Audio102061_track_descriptions,
								R.array.Audio102061_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlayOrder(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwnerClass(getClass().getName())
						.build();

				refreshListAdapter(listView);
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityHooks.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		ThemeApplier.apply(this);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
	}

	/**
	 * Entries are added only for a valid playlist position. Each uses the raw row as its item id
	 * and a group id naming the action; the info entry needs a non-null item and the ringtone
	 * entry a phone radio.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position + playlistOffset;

		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				// null item
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneAvailable()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState; dialog 3 is an indeterminate progress dialog for the info fetch with
	 * its own cancel listener.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0:
			dialog = AboutDialogs.createAboutDialog(this);
			break;
		case 2: // info
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogClickListenerAlt(this))
				.setOnCancelListener(new DialogCancelListenerAlt(this))
				.create();
			break;
		case 3: // get info progress dialog
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			dialog.setOnCancelListener(new CancelLoadListenerAlt(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share provider gets an intent built now, so its text reflects the playback state at menu
	 * creation.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionVisible) {
			// Initialize the share action
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider shareAction = (ShareActionProvider)item.getActionProvider();
                if (shareAction != null) {
                    shareAction.setShareHistoryFileName("share_history.xml");
                    shareAction.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item is kept only when needed; a spinner requested earlier is shown now that
		// the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showProgressIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a running info fetch, drops the service reference, and releases the background
	 * image's drawables.
	 */
	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();

		AudioService audioService = this.audioService;

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

		this.audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

    /**
	 * Handler for list item clicks.
	 * 
	 * @param l
	 *            containing ListView
	 * @param v
	 *            touched view
	 * @param position
	 *            of item in the list
	 * @param id
	 *            of the view
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Negative playlist positions are ignored; other rows start playback at that index.
		int playlistPosition = position + playlistOffset;
		if (playlistPosition >= 0) {
			playItemAt(playlistPosition);
		}

		 super.onListItemClick(l, v, position, id);
	}

	/**
	 * When handled stays false, ActionBarHelper and then the superclass get the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// Refresh saves the scroll position first, then rebuilds the playlist from resources
			// through the manager.
			savePosition();
			expandPlaylist();
			handled = true;
			break;
        case R.id.share:
            Intent shareIntent = createShareIntent();
            // Launch the share intent
            startActivity(shareIntent);
            handled = true;
            break;
        case R.id.shuffle_mode_on:
			setPlaylistMode(PlayOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
			break;
		// Repeat menu choices take effect only when a playlist is loaded.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			break;
		}
		
		return handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	/**
	 * Runs on each showing of a dialog. Dialog 2 fills the info view from the trackInfo fields;
	 * dialog 3 starts fetching the info for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
				}

				// Each section's heading, rule and text are shown together when its text is
				// non-empty and hidden together otherwise; the same pattern repeats for album,
				// year, stream statistics and description.
				View v = trackInfoView.findViewById(R.id.artist_heading);
                View rule = trackInfoView.findViewById(R.id.artist_line);

                TextView view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v != null) {
                    	v.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                    	rule.setVisibility(View.VISIBLE);
                    }
					if (view != null) {
						view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
                    if (rule != null) {
						rule.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.album_heading);
				rule = trackInfoView.findViewById(R.id.album_line);
				view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v != null) {
                    	v.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                    	rule.setVisibility(View.VISIBLE);
                    }
					if (view != null) {
						view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (rule != null) {
						rule.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				
				v = trackInfoView.findViewById(R.id.year_heading);
				rule = trackInfoView.findViewById(R.id.year_line);
				view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v != null) {
                    	v.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                    	rule.setVisibility(View.VISIBLE);
                    }
					if (view != null) {
						view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (rule != null) {
						rule.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				
				v = trackInfoView.findViewById(R.id.shoutcast_heading);
				rule = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (rule != null) {
						rule.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (rule != null) {
						rule.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.description_heading);
				rule = trackInfoView.findViewById(R.id.description_line);
				view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v != null) {
                    	v.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                    	rule.setVisibility(View.VISIBLE);
                    }
					if (view != null) {
						view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

						// The scroll restore is posted so it runs after the text has been laid
						// out.
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new ScrollToPositionTaskAlt(this, scrollView));
						}
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (rule != null) {
						rule.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			AudioItem item = pendingItem;
			if (item != null) {
				// A live stream's page is fetched only when its URI differs from lastHtml;
				// otherwise the dialog is shown with the empty statistics.
				if (item.getTrackType().isLiveStream()) {
					if (isNewHtml(item.getUri())) {
						pendingItem = item;
						MultiTrackErrorListener errorListener = new MultiTrackErrorListener(this, item);
						HtmlFetchTask remoteTask = new HtmlFetchTask(errorListener);
						infoTask = remoteTask;
						remoteTask.execute(item.getUri());
					} else {
						showTrackInfo(item, LoadedTrack.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoCallbackAlt callback = new TrackInfoCallbackAlt(this, item);
					// Assets are opened by file descriptor and passed to an AssetFetchTask; any
					// other item is fetched by URI.
					if (item.isAsset()) {
						AssetFetchTask assetFetchTask = new AssetFetchTask(callback);
						infoTask = assetFetchTask;
						try {
							String filename = item.getUri();
							// Assets are opened relative to the playlist's base folder when one is
							// set and a playlist is loaded.
							String baseFolder = playlist != null ? playlist.getFolder() : null;
							if (baseFolder != null && !"".equals(baseFolder)) {
								filename = baseFolder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetFetchTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (mainHandler != null) {
								mainHandler.post(new ShowTrackInfoTaskAlt(this, item));
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
						infoTask = remoteInfoTask;
						remoteInfoTask.execute(item.getUri());
					}
				}
			} else {
			    // Without a pending item, an UnableTrackInfoToastAlt task is posted instead.
			    if (mainHandler != null) {
			        mainHandler.post(new UnableTrackInfoToastAlt(this));
			    }
			}
		}
	}

	/**
	 * Checks the submenu entries matching the persisted shuffle and repeat modes each time the
	 * menu is shown; unknown repeat modes check off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == PlayOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode playMode = getRepeatMode();
				int checkedId;
				switch (playMode) {
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only expandable playlists are refreshed: a manager status of EXPANDED expands again, SAVED
	 * loads the file with a one-day limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			ActivityHooks.onRestart();
			PlaylistStatus status = Audio102061_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistService(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

    @Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
		 }

	/**
	 * The keys written here are the ones onCreate and onRestoreInstanceState read back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is saved only while the info dialog is open and inflated; otherwise
        // the key is absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // store the position of the scroll view
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        // might seem redundant but it's possible this is true even if the action isn't visible
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service unless a connection exists or is pending, registers the three
	 * receivers, then refreshes the seek bar so the display catches up with the service state.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
        ActionBarHelper.updateTheme(getSupportActionBar(), themeId);

		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceConnected && !bindRequested) {
			bindRequested = true;
			// The START action with player type 0 is the binding intent; onStop unbinds it.
			Intent intent = new Intent("com.mivoro.surahalbaqara.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivoro.surahalbaqara.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivoro.surahalbaqara.broadcast.STATE_CHANGED");
			filter.addAction("com.mivoro.surahalbaqara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivoro.surahalbaqara.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivoro.surahalbaqara.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivoro.surahalbaqara.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio102061$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivoro.surahalbaqara.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivoro.surahalbaqara.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio102061$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivoro.surahalbaqara.Audio102061.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivoro.surahalbaqara.Audio102061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivoro.surahalbaqara.Audio102061.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivoro.surahalbaqara.Audio102061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivoro.surahalbaqara.Audio102061.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio102061$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * refresh task, unbinds, unregisters all three receivers, and clears the cached title view and
	 * seek bar so they are looked up again after the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();

        if (playlistExpandable && !Audio102061_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

		// Unbinds an established or still pending connection. bindRequested is reset so the next
		// onStart binds again.
		if (serviceConnected || bindRequested) {
			unbindService(audioConnection);
			serviceConnected = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		// The spinner is hidden and its pending flag cleared, so it does not carry over to the
		// next start.
		hideProgressIndicator();
		
		ActivityHooks.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService audioService = this.audioService;
	}
}
