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
 * List activity for one playlist: it shows the tracks, binds to AudioService for playback, and
 * exchanges the playlist with Audio102062_PlaylistManager through static setters and broadcasts.
 */
public class Audio102062 extends SherlockListActivity implements View.OnClickListener {
	
	static boolean autoResume = true;
	private static HomeUpHelper styler = new HomeUpHelper();
	
    /** The playlist shown by this activity. */
	 Playlist playlist;
	 /**
	  * -1 means the index has not been looked up yet. onCreate then reads it from ActionBarHelper,
	  * and it picks the action bar style and the fallback share title.
	  */
	 int currentIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    
    /** If non-empty, contains the string to show as the track title. */
     String statusText;
    private Toast toast = null;
    
    // Display of the background.
    private ImageView backgroundImage;
    
    // Access to any currently connected AudioCacheService.
    AudioCacheService audioCacheService;
    boolean cacheServiceBound;

    // Access to any current AudioService.
     boolean serviceBound = false;
    /**
     * Stays true from bindService until onStop resets it, so onStart does not issue a second bind
     * while one is pending.
     */
    private boolean bindInProgress = false;
     AudioService audioService;
    
    // Receives broadcast messages from the AudioService.
    private Audio102062$AudioServiceReceiver audioServiceReceiver;
    
    // Receiver for ringtone set events.
    private Audio102062$SetRingtoneReceiver setRingtoneReceiver;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    
    // Receives broadcast messages from the playlist manager.
    private Audio102062$PlaylistManagerReceiver playlistManagerReceiver;

    // Saved refresh action item for show/hide.
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress is requested before the options menu exists. onCreateOptionsMenu
     * shows the spinner once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean retainedConfig;
    /**
     * When true, the next updateList with a playlist and a connected service may restart playback
     * from track 0. It is cleared after that one check.
     */
    boolean needsInitialSeek;
    
    // Info about the track whose info is being fetched or shown.
    private View trackInfoView;
    TrackInfoTask trackInfoTask;
    boolean loadingFlag = false;
    /**
     * URI of the last stream page fetched for track info, so a repeat request for the same URI
     * skips the download. Saved under the key "LastBad7Html".
     */
    volatile String lastHtml;
    boolean showingTrackInfo;
    /**
     * Item whose track info is being fetched. It is saved across recreation, and its presence
     * makes onCreate load the playlist with a max cache age of 0 instead of one day.
     */
    AudioItem pendingItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private boolean playlistExpandable;
    /**
     * Scroll offset of the track info dialog, saved with the instance state.
     */
    int scrollY;
    
    private CacheRefreshTask22 cacheRefreshTask;
    
    // Rotation of the display when the activity was created.
    private int displayRotation = -1;
    
    /**
     * Connection to the service that plays the media.
     */
    private ServiceConnection audioConnection = new PlayerServiceConnection3(this);
    
    /**
     * Connection to the service that manages downloaded media files.
     */
    private ServiceConnection cacheConnection = new CacheServiceConnection5(this);
    
     private final Handler handler = new Handler();
    
    /**
     * Added to a list position to get the playlist track index, both for list clicks and for
     * context menu items.
     */
    private int groupOffset;
    
    /**
     * The ImageButton for the Play button.
     */
    private ImageButton playButton;
    
    /**
     * The ImageButton for the Pause button.
     */
    private ImageButton pauseButton;
    
    /**
     * The TextView for the track title.
     */
    private TextView trackTitleView;

    /**
     * The TextView for the current playback time.
     */
    TextView currentTimeView;
    
    /**
     * The TextView for the total playback duration time.
     */
    private TextView totalTimeView;
    
    /**
     * The SeekBar for the Playback duration.
     */
    SeekBar seekBar;
    
    /**
     * The ListState to be restored when the activity is started.
     */
    private Parcelable listState;
    
    /**
     * Shows and hides the playback time controls.
     */
    AutoHideController autoHideController = new AutoHideController(new BlinkRunnable3(this));
    
    /**
     * Updates the progress indicator specifying the current position in the 
     * current audio item.
     */
    Runnable seekUpdater = new ProgressUpdateRunnable3(this);
    
    /**
     * Creates the "listening to" text for the specified audio item.
     * @return the now playing text.
     * @param audioItem the audio item to use
     */
    private String getNowPlayingText(AudioItem audioItem) {
    	// Get the actual track title.
    	String trackTitle = "";
    	// A null item leaves the title as "", so an empty string is returned, not the listening_to
    	// wording around an empty argument.
    	if (audioItem != null) {
    		trackTitle = audioItem.getTitle();
    		
    		if (trackTitle != null && trackTitle.length() > 0) {
	    		String albumTitle = audioItem.getAlbum();
	    		String artistTitle = audioItem.getArtist();
	    		String yearTitle = audioItem.getYear();
	    		
	    		boolean hasAlbum = (albumTitle != null && albumTitle.length() > 0);
	    		boolean hasArtist = (artistTitle != null && artistTitle.length() > 0);
	    		boolean hasYear = (yearTitle != null && yearTitle.length() > 0);
	    		// Metadata goes in parentheses, comma-separated, in album, artist, year order. For
	    		// example, title "T", album "A", year "Y" gives "T (A, Y)", and artist "R" alone
	    		// gives "T (R)".
	    		if (hasAlbum || hasArtist || hasYear) {
	    			trackTitle += " (";
	    			
	    			if (hasAlbum) {
	    				trackTitle += albumTitle;
	    				
	    				if (hasArtist) {
	    					trackTitle += ", " + artistTitle;
	    				}
	    				
	    				if (hasYear) {
	    					trackTitle += ", " + yearTitle;
	    				}
	    			} else if (hasArtist) {
	    				trackTitle += artistTitle;
	    				
	    				if (hasYear) {
	    					trackTitle += ", " + yearTitle;
	    				}
	    			} else if (hasYear) {
	    				trackTitle += yearTitle;
	    			}
	    			
	    			trackTitle += ")";
	    		}
	    		
	    		// Append the track's URI if it should be shown.
	    		if (audioItem.showsUri()) {
	    			if (trackTitle.length() > 0) {
	    				trackTitle += " ";
	    			}
	    			
		    		trackTitle += audioItem.getUri();
	    		}
    		} else {
    			// Without a title only the URI is used; no metadata or parentheses are added.
    			trackTitle = audioItem.getUri();
    			if (trackTitle == null || trackTitle.length() <= 0) {
    				trackTitle = "";
    			} else {
    				trackTitle = audioItem.getUri();
    			}
    		}
    	}
    	
    	// listening_to is a format string that takes the built title as its one argument.
    	String followingStr = (trackTitle.length() > 0) ? getString(R.string.listening_to, trackTitle) : "";
    	
    	return followingStr;
    }
    
    /**
     * Sets the specified track as a ringtone, notification sound or alarm sound.
     * @param trackIndex the index of the track to set as the ringtone.
     * @param ringtoneType the type of the ringtone.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
    	// Setting a sound requires mounted external storage; any other storage state only shows a
    	// toast.
    	String state = Environment.getExternalStorageState();
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
	    	if (playlist != null) {
		    	AudioItem audioItem = null;
		    	// An out-of-range index leaves audioItem null, which leads to the error toast.
		    	if (playlist.isValidIndex(trackIndex)) {
		        	audioItem = playlist.getItem(trackIndex);
		    	}
		    	
	        	if (audioItem != null) {
	            	// Live streams are refused for all three sound types.
	            	if (audioItem.getTrackType().isLiveStream()) {
	            		// Show a toast to let the user know they can't set a live stream as
	            		// a ringtone or notification sound.
	            		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
	            				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	            	} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
	            		// Only the ringtone type needs telephony; notification and alarm sounds
	            		// are still allowed on devices without a phone.
	            		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
	            			.show();
	            	} else {
		            	// SetRingtoneService does the work; SetRingtoneReceiver is registered for
		            	// its RINGTONE_SET and ERROR actions.
		            	Intent intent = new Intent(this, SetRingtoneService.class);
		            	intent.putExtra("com.mivoro.surahalbaqara.SetRingtoneService.AUDIO_ITEM", audioItem);
	            		intent.putExtra("com.mivoro.surahalbaqara.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
		            	intent.putExtra("com.mivoro.surahalbaqara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		            	startService(intent);
	            	}
	        	} else {
	        		// Unable to get the audio item for this menu item.  Spit out an error message.
	        		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        	}
	    	} else {
	    		// The playlist is null, so let the user know they're out of luck.
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
    	} else {
    		// The external storage is not mounted, so let the user know they're out of luck.
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
    				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Starts a background service to load the playlist.
     * @param maxCacheAgeMilliseconds maximum age of the cached playlist.
     */
    private void startPlaylistLoad(long maxCacheAgeMilliseconds) {
    	// Uses the same cache file name as expandPlaylist and savePlaylist, so load, expand and
    	// save all act on one cached playlist.
    	Intent intent = new Intent("com.mivoro.surahalbaqara.Audio102062.PlaylistManager.action.LOAD", null, 
                this, Audio102062_PlaylistManager.class);
    	intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", "Audio102062_playlist.json");
    	// onCreate and onRestart pass either 0 or 86400000 ms (24 × 60 × 60 × 1000, one day).
    	intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMilliseconds);
    	startService(intent);
    }
    
    /**
     * Updates the list.
     * If the list adapter is null, creates the list adapter, otherwise 
     * gives the current playlist to the existing adapter.
     */
    void updateList(ListView listView) {
    	// A null listView does nothing, including the initial-seek check.
    	if (listView != null) {
	    	// Set the list adapter.
	    	if (getListAdapter() == null) {
	    		// The adapter is created once; later calls only hand the existing adapter the
	    		// current playlist.
	    		setListAdapter(new PlaylistAdapter(this, playlist, 
	    				R.layout.audio_list_row_audio102062));
	    	} else {
	    		PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
	    		if (adapter != null) {
	    			adapter.setPlaylist(playlist);
	    		}
	    	}
	    	
	    	// Restore the position in the list to what it was when the activity was paused.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
		    	// The position written by savePlaybackState; the defaults 0, 0 show the top of the
		    	// list.
		    	int listIndex = prefs.getInt("listIndex", 0);
		    	int listTop = prefs.getInt("listTop", 0);
		    	getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			// If there is an audio service, see if it is playing the current playlist.
			if (needsInitialSeek && playlist != null && audioService != null) {
				// An idle service always restarts at track 0. An active one is restarted only when
				// it is playing some other playlist; otherwise its state is kept.
				boolean keepPlayerState = playlist.matches(audioService.getPlaylist());
				if (audioService.isIdle() || (audioService.isActive() && !keepPlayerState)) {
					// Start playback from the beginning of the playlist.
					playTrack(0);
				}
				
				// Cleared after one check, so the start-from-top happens at most once per request.
				needsInitialSeek = false;
			}
    	}
    }
    
	/**
	 * Posts the track info for the specified item to the main thread.
	 * @param originalItem the item the info is for.
	 * @param loadedTrack the stream metadata.
	 */
	void fetchTrackInfo(final AudioItem originalItem, final LoadedTrack loadedTrack) {
		// Clearing the task and the pending item first marks the fetch as finished before the
		// result is posted.
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			// The handler was created with the activity on the main thread, so the result is
			// handled there whatever thread calls this.
			handler.post(new DownloadStartRunnable(this, originalItem, loadedTrack));
		}
	}
	
	/**
	 * Stores the track info shown by the track info dialog.
	 * @param item the item the info is for.
	 * @param info the stream metadata, if any.
	 */
	void setTrackInfo(AudioItem item, LoadedTrack info) {
		// Compared by reference: only the instance returned by empty() counts as no stream
		// metadata.
		if (info != null && info != LoadedTrack.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				// The song title goes after the item title, with a blank line between them.
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + info.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			// The stream block has one entry per line: online/offline (any status other than 0 is
			// online), current and limit listeners, peak, max, and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(info.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							info.getCurrentListeners(), info.getUniqueListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, info.getPeakListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, info.getMaxListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, info.getBitrate()))
					.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blank here, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}
	
	/**
	 * Determines if the specified URI has been downloaded to the cache.
	 * @param uri the URI to check.
	 * @return true if the cached file exists.
	 */
	boolean isCached(String uri) {
		// Only files known to the connected cache service count. Returns false while
		// AudioCacheService is unbound, or for a null or empty URI.
		return audioCacheService != null && uri != null && uri.length() > 0 
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}
    
    /**
     * Updates the shuffle indicator graphics.
     * @param playlistMode sets the indicator for the specified playlist mode.
     */
    private void updateShuffleIndicator(PlayOrder playlistMode) {
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        
        if (shuffleView != null) {
	        // Any mode other than SHUFFLE shows the "off" icon.
	        switch (playlistMode) {
	    		case SEQUENTIAL:
	    			shuffleView.setImageDrawable(getResources().getDrawable(
	    					R.drawable.ic_indicator_shuffle_off));
	    			break;
	    		case SHUFFLE:
	    			shuffleView.setImageDrawable(getResources().getDrawable(
	    					R.drawable.ic_indicator_shuffle_on));
	    			break;
	    		default:
	    			shuffleView.setImageDrawable(getResources().getDrawable(
	    					R.drawable.ic_indicator_shuffle_off));
	    			break;
	    	}
        }
    }
    
    /**
     * Sets the playlist mode (shuffle/sequential) for the playlist 
     * managed by this activity.
     * @param playlistMode the mode to use (shuffle/sequential).
     * @param message the message to display in a toast if this operation
     * is triggered by the user.  If null, no toast is shown.
     */
    private void setPlaylistMode(PlayOrder playlistMode, String message) {
    	if (playlist != null) {
    		playlist.setPlayOrder(playlistMode);
    		// Switching to shuffle reshuffles the activity's copy at once.
    		if (playlistMode == PlayOrder.SHUFFLE) {
    			playlist.shuffle();
    		}
    	}
    	
    	// Set the shuffle mode for the audio service.
    	Playlist serviceList = null;
    	if (audioService != null) {
    		serviceList = audioService.getPlaylist();
    	}
    	if (serviceList != null) {
        	serviceList.setPlayOrder(playlistMode);
        	if (playlistMode == PlayOrder.SHUFFLE) {
        		// The service list is reshuffled only when hasSameOrder does not report it as
        		// matching this activity's playlist, so an order that already matches is kept.
        		if (playlist == null || !serviceList.matches(playlist)) {
        			serviceList.shuffle();
        		}
        	}
    	}
    	
    	// Update the indicator graphics.
    	updateShuffleIndicator(playlistMode);
    	
		// Save the mode for next time.
		SharedPreferences prefs = getSharedPreferences("com.mivoro.surahalbaqara.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name and read back with valueOf, so renaming a PlayOrder constant
				// makes the stored value unreadable.
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		
		// Finally, if there is a message to show, show it.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
    }
    
    /**
     * Updates the indicator graphics.
     * @param repeatMode the repeat mode.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        
        if (repeatView != null) {
	        switch (repeatMode) {
	    		case ONE_TRACK:
	    			repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
	    			break;
	    		case ALL_TRACKS:
	    			repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
	    			break;
	    		case OFF:
	    			repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
	    			break;
	    		default:
	    			repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
	    			break;
	    	}
        }
    }
    
    /**
     * Updates both the shuffle and the repeat indicators from the saved modes.
     */
    void updateIndicators() {
    	updateShuffleIndicator(getPlaylistMode());
    	updateRepeatIndicator(getRepeatMode());
    }
    
    /**
     * Sets the repeat mode (off, playlist, track) for the playlist 
     * managed by this activity.
     * @param repeatMode the mode to use (off, playlist, track).
     * @param message the message to display in a toast if this operation 
     * is triggered by the user.  If null, no toast is shown.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
    	// The service, the playlist and the saved preference all receive the same mode.
    	if (audioService != null) {
    		audioService.setRepeatMode(repeatMode);
    	}
    	
    	if (playlist != null) {
        	playlist.setRepeatMode(repeatMode);
    	}
    	
    	// Update the indicator graphics.
    	updateRepeatIndicator(repeatMode);
    	
		// Save the mode for next time.
		SharedPreferences prefs = getSharedPreferences("com.mivoro.surahalbaqara.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Same rule as PLAYLIST_MODE: the stored RepeatMode name is read back with
				// valueOf.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		// Finally, if there is a message to show, show it.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
    }
    
    /**
     * Updates the Play/Pause button panel.
     * @param isPlaying If true, hides the play button and shows the pause button.
     * If false, hides the pause button and shows the play button.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
    	// Pause is shown only while the service is playing this activity's playlist; any other
    	// playlist shows Play.
    	boolean weArePlaying = (isPlaying && isPlayingPlaylist());
    	if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if (playButton != null) {
	    	if (weArePlaying) {
				playButton.setVisibility(View.GONE);
	    	} else {
				playButton.setVisibility(View.VISIBLE);
	    	}
    	}
    	if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
	    	if (weArePlaying) {
				pauseButton.setVisibility(View.VISIBLE);
	    	} else {
				pauseButton.setVisibility(View.GONE);
	    	}
    	}
    }
    
    /**
     * Shows the playback time controls.
     */
    void showTimeControls() {
    	// Does nothing until setCurrentTimeText has found the current-time view.
    	if (autoHideController != null && currentTimeView != null) {
    		autoHideController.stop();
    		currentTimeView.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Hides the playback time controls.
     */
    void hideTimeControls() {
    	if (autoHideController != null) {
    		autoHideController.start();
    	}
    }
    
    /**
     * Resets the seek bar and the current time to zero.
     */
    void resetSeekBar() {
    	if (seekBar == null) {
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	if (seekBar != null) {
    		seekBar.setProgress(0);
    	}
    	setCurrentTimeText("0:00");
    }
    
    /**
     * Checks to see if the specified HTML is a new page we've never seen before.
     * @param html the HTML to check.
     * @return true if this is a new page.
     */
    boolean isNewHtml(String html) {
    	// null never counts as new. Anything else that differs from lastHtml counts as new,
    	// including the first request, while lastHtml is still null.
    	boolean retval = false;
    	if (html != null) {
    		if (!html.equals(lastHtml)) {
    			retval = true;
    		}
    	}
    	return retval;
    }
    
    /**
     * Shows a Toast with the specified message.
     * @param message to show.
     */
    private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so a new message replaces the text on screen instead of queuing
			// another toast.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
    }
    
    /**
     * Starts playing the specified track.
     * @param trackIndex the index of the track to start playing.
     */
    void playTrack(int trackIndex) {
    	// The index is set on the playlist even without a connected service, so the selection
    	// still moves.
    	if (playlist != null) {
    		// Set the current position to what we want to play.
    		playlist.setCurrentIndex(trackIndex);
    	}
    	
		// Play the specified item.
		AudioItem item = (AudioItem)getListAdapter().getItem(trackIndex);
		if (item != null && audioService != null) {
			// Load the playlist.
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);
			
			// Create the Intent that gets passed to the AudioService when it starts.
			Intent audioServiceIntent = new Intent(audioService.getPlayAction(), 
					null, this, audioService.getClass());
			audioServiceIntent.putExtra("com.mivoro.surahalbaqara.extra.TRACK_INDEX", trackIndex);
			
	        startService(audioServiceIntent);
	        
	        // Clearing the cached view makes the next updateSeekBar reload the title from the
	        // service's now-playing text.
	        trackTitleView = null;

	        // If we haven't bound to the audio service yet, do that now so we receive broadcasts.
	        if (!serviceBound) {
				// bindInProgress keeps onStart from binding again while this bind is pending.
				bindInProgress = true;
				bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				// Else make sure everything is up to date.
				updateSeekBar();
			}
		}	
	}
    
    /**
     * Updates the total time label.
     * @param timeString
     */
    private void setTotalTimeText(String timeString) {
    	if (totalTimeView == null) {
    		totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null) {
    		totalTimeView.setText(timeString);
    	}
    }
    
    /**
     * Returns the name for the specified ringtone type.
     * @param type ringtone type.
     * @return name for the ringtone type.
     */
    private String getRingtoneTypeName(int type) {
    	String retval = "";
    	// Accepts only the three RingtoneManager types; any other value throws
    	// IllegalArgumentException.
    	switch (type) {
    		case RingtoneManager.TYPE_RINGTONE:
    			retval = getString(R.string.ringtone);
    			break;
    		case RingtoneManager.TYPE_NOTIFICATION:
    			retval = getString(R.string.notification_sound);
    			break;
    		case RingtoneManager.TYPE_ALARM:
    			retval = getString(R.string.alarm_sound);
    			break;
    		default:
    			throw new IllegalArgumentException("Invalid type: " + type);
    	} 
    	
    	return retval;
    }
    
    /**
     * Updates the label showing the current position in the 
     * current audio item.
     * @param timeString
     */
    final void setCurrentTimeText(String timeString) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
    		currentTimeView.setText(timeString);
    	}
    }
    
    /**
     * Starts the expand playlist job.
     */
    final void expandPlaylist() {
    	// Kick off the expand in the background.
        Intent intent = new Intent("com.mivoro.surahalbaqara.Audio102062.PlaylistManager.action.EXPAND", null, 
                this.getApplicationContext(), Audio102062_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		// Built with no tracks; the track resource ids travel to the manager in the intent
		// instead.
		Playlist newPlaylist = builder
        	.setId("Audio102062/playlist_548378_495624_102062")
        	.setLoadMode(PlaylistLoadMode.AUTOMATIC)
        	.setPlayOrder(getPlaylistMode())
        	.setRepeatMode(getRepeatMode())
        	.setOwnerClass(getClass().getName())
        	.build();
        if (newPlaylist != null) {
        	// Set the current playlist for the queries.
        	Audio102062_PlaylistManager.setCurrentPlaylist(newPlaylist);
        	
        	// Set the type info for the queries.
        	intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102062_track_files);
        	intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102062_track_titles);
        	intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102062_track_descriptions);
        	intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102062_track_types);
            intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", "Audio102062_playlist.json");
            // Asks the manager to write the cache file itself; the PLAYLIST_EXPANDED handler does
            // not save again.
            intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        	startService(intent);
        	
        	// Show a progress animation until the expanding is complete.
        	showRefreshProgress();
        } else {
    		// If the build fails, the current list is only redrawn.
    		Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
    		updateList(getListView());
        }
    }
    
    /**
     * Updates the track title.
     */
    final void setTrackTitle(String newTitleText) {
    	// statusText is kept even when the view is missing, so it can still be saved and restored.
    	statusText = newTitleText;
    	
    	if (trackTitleView == null) {
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(newTitleText);
    	}
    }

    /**
     * Gets the current repeat mode for the playlist.
     * @return repeat mode for the playlist.
     */
    final RepeatMode getRepeatMode() {
    	RepeatMode retval = null;
    	
        SharedPreferences prefs = getSharedPreferences("com.mivoro.surahalbaqara.AudioActivity", Context.MODE_PRIVATE);
    	if (prefs != null) {
    		String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
    		// valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
    		// constant.
    		retval = RepeatMode.valueOf(name);
    	}
    	
		// Reached only when preferences are unavailable, because a value read from them is never
		// null.
		if (retval == null) {
			// Preference wasn't set, or we couldn't get shared preferences.
			// See if we have a playlist set.
			if (playlist != null) {
				retval = playlist.getRepeatMode();
			} else if (audioService != null) {
				retval = audioService.getRepeatMode();
			} else {
		        retval = RepeatMode.OFF;
			}
		}
		
		return retval; 
    }
    
    /**
     * Gets the PlayOrder for the current playlist.
     * @return the PlayOrder for the current playlist.
     */
    final PlayOrder getPlaylistMode() {
    	PlayOrder retval = null;
    	
		// Try to get it from the preferences.
    	SharedPreferences prefs = getSharedPreferences("com.mivoro.surahalbaqara.AudioActivity", Context.MODE_PRIVATE);
    	if (prefs != null) {
    		String name = prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name());
    		// Same as getRepeatMode: an unknown stored name throws, and the fallbacks below run
    		// only without preferences.
    		retval = PlayOrder.valueOf(name);
    	}
    	
    	if (retval == null) {
    		// Try to get it from the existing playlist.  If playlist doesn't exist, 
    		// get it from the service.
			if (playlist != null) {
				retval = playlist.getPlayOrder();
			} else if (audioService != null) {
				retval = audioService.getPlayOrder();
			} else {
		        retval = PlayOrder.SEQUENTIAL;
			}
		}
    	
    	return retval;
    }
    
    /**
     * Saves the list position and the player state.
     */
    private void savePlaybackState() {
		// listTop is the pixel offset of the first visible row. For example, row 5 scrolled 12 px
		// past the top saves listIndex 5 and listTop -12, which setSelectionFromTop restores.
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int listTop = (v == null) ? 0 : v.getTop();
	
		// Write the position in the list, and the player state if we have a playlist.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
	        SharedPreferences.Editor prefsEditor = prefs.edit();
	        if (prefsEditor != null) {
	        	prefsEditor.putInt("listIndex", listIndex);
	        	prefsEditor.putInt("listTop", listTop);
			
				// The list position is always stored; the player state and current track only when
				// there is a playlist.
				if (playlist != null) {
					prefsEditor.putString("playerState", playlist.getPlayerState().name());
					
					int currentTrackIndex = playlist.getCurrentIndex();
					prefsEditor.putInt("currentTrack", currentTrackIndex);
				}
				
				// commit writes synchronously, so the state is on disk before onPause returns.
				prefsEditor.commit();
	        }
		}
    }

    /**
     * Determines if the Audio Service is currently playing the playlist associated 
     * with this activity.
     * @return true if the Audio Service is currently playing the playlist for this activity.
     */
    final boolean isPlayingPlaylist() {
    	boolean retval = false;
    	
    	if (audioService != null) {
    		if (playlist != null) {
    			// Sameness is decided by isSamePlaylist on the service's list, not by reference.
    			if (playlist.matches(audioService.getPlaylist())) {
	    			retval = true;
    			}
    		}
    	}
    	
    	return retval;
    }
    
    /**
     * Determines if the device has a phone.
     * @return true if the device has a phone, or if that can't be determined.
     */
    private boolean hasTelephony() {
    	boolean retval = false;
    	
		TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
		// A missing TelephonyManager counts as having a phone, so the ringtone option stays
		// offered.
		if (telephonyManager == null) {
			retval = true;
		} else {
			int phoneType = telephonyManager.getPhoneType();
		    // Any phone type other than PHONE_TYPE_NONE counts as a phone.
		    if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
		    	retval = true;
		    }
		}
		
		return retval;
    }
    
    /**
     * Creates the Intent to share.
     * @return Intent to share.
     */
    private Intent createShareIntent() {
		String nowPlayingText = "";
        String intentText = "";
		// When the service has a current track its text is used, but its no_track placeholder
		// counts as no text.
		if (audioService != null && audioService.hasTrack()) {
			// See if we have a track title.  If we don't have one, the app title is used instead.
        	String serviceText = audioService.getNowPlayingText();
        	
        	if (serviceText != null && serviceText.length() > 0 
        			&& !serviceText.equals(getString(R.string.no_track))) {
        		nowPlayingText = getString(R.string.listening_to, serviceText);
        	}
        	
    		AudioItem audioItem = audioService.getCurrentItem();
    		// The URI is appended when the item shows it, after a space only if there is already
    		// text.
    		if (audioItem != null && audioItem.showsUri()) {
    			if (nowPlayingText.length() > 0) {
    				nowPlayingText += " ";
    			}
    			
        		nowPlayingText += audioItem.getUri();
    		}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			// Audio isn't playing, so just use the current item of the playlist.
			AudioItem audioItem = playlist.getCurrentItem();
			nowPlayingText = getNowPlayingText(audioItem);
		}
		
		intentText = nowPlayingText;
		// Falls back to the action bar title when neither source gave any text.
		if (nowPlayingText.length() == 0) {
			String title = ActionBarHelper.getTitle(this, currentIndex);
			intentText = getString(R.string.listening_to, title);
		}
		
		// Plain-text ACTION_SEND, used by both the share action provider and the share menu item.
		Intent retval = new Intent(Intent.ACTION_SEND);
		retval.setType("text/plain");
		retval.putExtra(Intent.EXTRA_TEXT, intentText);
		
		return retval;
    }
    
    /**
     * Shows the refresh progress, or flags that it should be shown once 
     * the refresh menu item exists.
     */
    private void showRefreshProgress() {
		// Before the options menu exists, the request is remembered and replayed in
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
    }

    /**
     * Hides the refresh progress.
     */
    final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// Cleared even without a menu item, so a pending request is dropped too.
		startProgressWhenReady = false;
    }
    
    /**
     * Updates the Seek bar.
     */
    final void updateSeekBar() {
    	// Looked up fresh on every call, because onStop drops the cached reference.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
	    	// If the service is playing this activity's playlist, 
	    	// enable the seekbar and update its progress.  Otherwise, disable the seekbar.
	        if (audioService != null && isPlayingPlaylist()) {
	        	seekBar.setEnabled(true);
	    	
	    		// Set the current duration, max, and position.
        		if (audioService.hasTrack()) {
    	    		seekBar.setMax(audioService.getDuration());

        			// Get the title.
            		if (trackTitleView == null) {
            			setTrackTitle(audioService.getNowPlayingText());
            		}
	    			int position = audioService.getPosition();
					// A value of -1 from getPosition or getDuration means unknown and is shown as
					// "0:00".
					if (position != -1) {
			            seekBar.setProgress(position);
			            setCurrentTimeText(TimeFormatter.format(position));
					} else {
			            seekBar.setProgress(0);
	    	    		setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
		    			setTotalTimeText(TimeFormatter.format(duration));
					} else {
		    			setTotalTimeText("0:00");
					}
						            
        			// If the track is playing, keep updating the seek bar.
        			if (audioService.isPlaying()) {
	            		// Schedules the next update one second later, and only while playing;
	            		// nothing is posted when paused or stopped.
	            		seekBar.postDelayed(seekUpdater, 1000);
        			}
    			 } else {
				    seekBar.setProgress(0);
    			 }
	
		        // Initialize the position changed listener.
		        ProgressChangeListener positionListener = new ProgressChangeListener(this);
		        // A new listener replaces the previous one on every update.
		        seekBar.setOnSeekBarChangeListener(positionListener);
		        
		        // Refreshes the buttons from the service's own playing flag.
		        updatePlayPauseButtons(audioService.isPlaying());	            
	        } else {
	        	seekBar.setEnabled(false);
	        }
        }
    }
    
    /**
     * Saves the playlist managed by this activity into the cached playlist file 
     * managed by the playlist manager service.
     */
    final void savePlaylist() {
    	// Save the playlist in the background.
        Intent intent = new Intent("com.mivoro.surahalbaqara.Audio102062.PlaylistManager.action.SAVE", null, 
                this, Audio102062_PlaylistManager.class);
    	intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", "Audio102062_playlist.json");
    	// Same static hand-off as expandPlaylist: the playlist must be set before the service
    	// starts.
    	Audio102062_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(intent);
    }
    
    /**
     * Gives the specified playlist to the audio service, keeping the 
     * currently playing track if the service plays the same playlist.
     * @param newPlaylist the playlist to give to the service.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
    	// Needs both a service and a new playlist; otherwise nothing is passed on.
    	if (audioService != null && newPlaylist != null) {
    		Playlist serviceList = audioService.getPlaylist();
    		if (serviceList != null) {
	    		// If the service list does not match this activity's playlist, the new list is
	    		// used only when it is the same playlist, and the playing track is carried over.
	    		if (!serviceList.equals(playlist)) {
		    		if (!serviceList.matches(newPlaylist)) {
		    			// The service is left untouched while it plays a different playlist.
		    			return;
		    		}
	    			int trackIndex = serviceList.getCurrentIndex();
    				// The service list's current index is reused only if that slot still holds the
    				// playing item. Otherwise the item is looked up in the new list, first by item
    				// and then by URI.
    				if (trackIndex == -1 || !AudioItem.isSameTrack(
    						serviceList.getItem(trackIndex), 
    						audioService.getCurrentItem())) {
		    			// Find the currently playing audio item in the new playlist.
		    			AudioItem audioItem = audioService.getCurrentItem();
		    			if (audioItem != null) {
			    			trackIndex = newPlaylist.indexOf(audioItem);
			    			if (trackIndex == -1) {
			    				// Match based on the URI.
			    				trackIndex = newPlaylist.indexOfUri(audioItem.getUri());
			    			}
		    			} else {
		    				trackIndex = -1;
		    			}
    				}
	    			
	    			// A -1 or out-of-range index leaves the new list's own current index
	    			// unchanged.
	    			if (newPlaylist.isValidIndex(trackIndex)) {
	    				newPlaylist.setCurrentIndex(trackIndex);
	    			}
	    		}
	    		
	    		// The new list takes on the service's player state before the service receives it.
	    		newPlaylist.setPlayerState(audioService.getState());
    		}
    		
	    	// Load the playlist into the service.
    		audioService.setPlaylist(newPlaylist);
    		audioService.refresh();
    	}
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);
		
		super.onBackPressed();
	}
	
	/**
	 * Buttons act by sending the service's own action intents. Play, pause and stop do nothing
	 * until the service is connected.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
	
			// Determine which button was pressed and handle it as appropriate.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					
					Intent audioServiceIntent = new Intent(audioService.getPlayAction(), 
							null, this, audioService.getClass());
					// Without a playlist, Play starts at index 0.
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					audioServiceIntent.putExtra("com.mivoro.surahalbaqara.extra.TRACK_INDEX", trackIndex);
					// Uses the same PLAYER_TYPE value that onStart binds with.
					audioServiceIntent.putExtra("com.mivoro.surahalbaqara.extra.PLAYER_TYPE", 0);
					startService(audioServiceIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), 
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), 
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays another list, prev and next only move this playlist's
				// cursor and redraw the rows; nothing starts playing.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), 
							null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
		    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(
							audioService.getNextAction(), 
							null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
		    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
					PlayOrder playlistMode = getPlaylistMode();
					if (playlistMode == PlayOrder.SEQUENTIAL) {
						setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode();
				// Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, reading the current mode
				// back from preferences.
				switch (repeatMode) {
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * Handles items built by onCreateContextMenu. It returns true for every group handled here,
	 * even when the action itself was skipped.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean retval = true;
		
		int id = item.getItemId();
	
		// Items added here use list positions (0 or more) as ids, so -1 cannot be one of them.
		if (id == -1) {
			// Not one of ours.  Pass it on.
			retval = super.onContextItemSelected(item);
		} else {
			// The item id is the list position; adding groupOffset gives the track index, as in
			// onCreateContextMenu.
			int trackIndex = groupOffset + id;
			int groupId = item.getGroupId();
			// Group ids must match those used in onCreateContextMenu: 1 ringtone, 2 notification,
			// 3 alarm, 4 share, 6 track info.
			switch (groupId) {
				case 1:	// Set As Ringtone.
			        if (ringtoneEnabled) {
		        		setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			        }
		        	break;
				case 2:	// Set As Notification Sound.
			        if (notificationEnabled) {
		        		setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			        }
					break;
				case 3:	// Set As Alarm Sound.
			        if (alarmEnabled) {
		        		setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			        }
					break;
				case 4:	// Share.
			        if (shareEnabled) {
			        	Intent shareThisIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {	    
								String nowPlayingText = getNowPlayingText(audioItem);
								
								String intentText = nowPlayingText;
								if (nowPlayingText.length() == 0) {
									String title = ActionBarHelper.getTitle(this, currentIndex);
									intentText = getString(R.string.listening_to, title);
								}
								shareThisIntent = new Intent(Intent.ACTION_SEND);
								shareThisIntent.setType("text/plain");
								shareThisIntent.putExtra(Intent.EXTRA_TEXT, intentText);
							} else {
					    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
				    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
			        	if (shareThisIntent != null) {
			        		startActivity(shareThisIntent);
			        	}
			        }
 		        	break;
				case 6:	// Track Info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioItem.getTrackType().isLiveStream()) {
								// This is a live stream, so the stream's page is used.
								pendingItem = audioItem;
								// Dialog 3 is the progress dialog; onPrepareDialog starts the
								// fetch for pendingItem when it is shown.
								showDialog(3);
							} else {
								// This is an audio file, so its tags are used.
								pendingItem = audioItem;
								showDialog(3);
							}
						}
			    	}
					break;
				case 11:	// Download to cache and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						// Items that are live streams or not cacheable are skipped without a
						// message.
						if (audioItem != null && audioItem.isDownloadable()) {
							if (!audioItem.getTrackType().isLiveStream()) {
								// Uses the bound cache service when connected; otherwise the same
								// request is sent to AudioCacheService as an intent.
								if (audioCacheService != null) {
									audioCacheService.downloadAudio(audioItem.getUri(), false, true);
								} else {
							    	Intent intent = new Intent("com.mivoro.surahalbaqara.AudioCache.action.DOWNLOAD", null, 
							                this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivoro.surahalbaqara.extra.FROM_URI", 
											audioItem.getUri());
									intent.putExtra("com.mivoro.surahalbaqara.extra.AUTOPLAY", true);
							    	startService(intent);
								}
							}
						}
					}
					break;
				case 12:	// Download to cache (do not autoplay)
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable()) {
							if (!audioItem.getTrackType().isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.downloadAudio(audioItem.getUri(), false, false);
								} else {
							    	Intent intent = new Intent("com.mivoro.surahalbaqara.AudioCache.action.DOWNLOAD", null, 
							                this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivoro.surahalbaqara.extra.FROM_URI", 
											audioItem.getUri());
									intent.putExtra("com.mivoro.surahalbaqara.extra.AUTOPLAY", false);
							    	startService(intent);
								}
							}
						}
					}
					break;
				case 13:	// Stop Downloading
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
					break;
				case 14:	// Play
					playTrack(trackIndex);
					break;
				case 15:	// Play
					playTrack(trackIndex);
					break;
				case 16:	// Pause This Track
					if (audioService != null && playlist != null) {
						if (playlist.matches(audioService.getPlaylist())) {
            				// Pause and stop apply only when this row is the current track of the
            				// playlist the service is playing.
            				if (playlist.isCurrentIndex(trackIndex)) {
    							audioService.refresh();
    							audioService.setAutoResume(false);
    						    
                				startService(new Intent(audioService.getPauseAction(), 
    									null, this, audioService.getClass()));
            				}
    	                }
                	}
					break;
				case 17: // Stop This Track
					if (audioService != null && playlist != null) {
						if (playlist.matches(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(trackIndex)) {
								audioService.refresh();
								audioService.setAutoResume(false);

								startService(new Intent(audioService.getStopAction(), 
										null, this, audioService.getClass()));
							}
	            		}
					}
					break;
				case 18: // Reset Playback Time
					if (audioService != null && playlist != null) {
						boolean updateList = false;
						if (playlist.matches(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(trackIndex)) {
								audioService.refresh();
								audioService.setAutoResume(false);

								// The player seeks to 0 only for the current track of the
								// service's playlist.
								audioService.seekTo(0);
								updateList = true;
							}
	            		}
						
						// The cached resume position is reset even when the track is not playing.
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getCacheKey(trackIndex), 0);
							updateList = true;
						}
						
						if (updateList) {
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:	// Delete from Cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(audioItem.getUri());
							} else {
								Intent intent = new Intent("com.mivoro.surahalbaqara.AudioCache.action.DELETE", null, 
										this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivoro.surahalbaqara.extra.FROM_URI", audioItem.getUri());
								startService(intent);
							}
						}	
					}
					break;
				default:
					// Unexpected group ID.
					retval = super.onContextItemSelected(item);
			}
		}
		
		return retval;
	}

	/**
	 * Builds the player UI and restores the saved track-info and refresh state. It then loads,
	 * expands or builds the playlist depending on the manager's status.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the player layout.
	    setContentView(R.layout.audio_list);
	    
	    // Inflate the controls so they are visible.
        ViewStub audioControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (audioControlsStub != null) {
            audioControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID (-1) keeps the id of the inflated layout's root instead of replacing it.
            audioControlsStub.setInflatedId(-1);
            View audioControls = audioControlsStub.inflate();

	    	if (audioControls == null) {
	    		// Controls were not inflated.
	    		audioControlsStub.setVisibility(View.GONE);
	    	} else {
	    		// Set the track title color.
	        	TextView trackTitleView = (TextView)audioControls.findViewById(R.id.track_title);
	        	if (trackTitleView != null) {
	        		String trackTitleColor = "#bebebe";
	        		
	        		// A bad color string leaves the layout's text color unchanged.
	        		try {
	        			int currentTrackTitleColor = ColorParser.parse(trackTitleColor);
	        			trackTitleView.setTextColor(currentTrackTitleColor);
	        		} catch (IllegalArgumentException e) {
	        			// Invalid color string.  Don't change the font color.
	        		}
	        	}
	    	}
        }

        // Set up the Play, Pause, Prev, and Next buttons.
	    if (playButton == null) {
	    	playButton = (ImageButton)findViewById(R.id.play);
	    }
	    if (playButton != null) {
	    	playButton.setOnClickListener(this);
	    }
	    if (pauseButton == null) {
	    	pauseButton = (ImageButton)findViewById(R.id.pause);
	    }
	    if (pauseButton != null) {
	    	pauseButton.setOnClickListener(this);
	    }

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
	
		// Set up the Shuffle and Repeat indicators.
		View view = findViewById(R.id.indicator_shuffle_box);
		if (view != null) {
			view.setOnClickListener(this);
		}

		view = findViewById(R.id.indicator_repeat_box);
		if (view != null) {
			view.setOnClickListener(this);
		}

		// A value already set is kept; only -1 triggers the lookup.
		if (currentIndex == -1) {
			currentIndex = ActionBarHelper.getThemeId((Context) this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, 
					false, styler.shouldUseHomeAsUp(this, "list"));
			ActionBarHelper.applyTheme(this, actionBar, currentIndex);
		}

		// Associate the list view context menu with the list.
		ListView lv = getListView();
	    registerForContextMenu(lv);

	    // Initialize the background image.
	    backgroundImage = (ImageView)findViewById(R.id.background_image);
	    if (backgroundImage != null) {
	    	ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio102062_background_image);
	    }
	    
	    // Update the background tint.
	    View frosting = findViewById(R.id.background_frosting);
	    if (frosting != null) {
	    	// ARGB value: alpha 0x7F (about half opaque) over dark grey 0x333333.
	    	int color = 0x7F333333;
	    	frosting.setBackgroundColor(color);
	    }

	    // Restore the UI state.
	    boolean restoreTrackInfoFromFile = false;
		// Restores what onSaveInstanceState wrote, under the same keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
    		String tag = "got mLastBad7Html: " + lastHtml;
			
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means track info was still being fetched when the activity went
			// away.
			restoreTrackInfoFromFile |= (pendingItem != null ? true : false);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);				
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Cleared here, so updateList restarts playback only if something sets this flag again.
		needsInitialSeek = false;
		
    	// Kick off the load if it isn't already running.
		if (!Audio102062_PlaylistManager.isLoadingOrExpanding(this)) {						
			// Only expandable playlists go through the manager; the others are built directly from
			// the resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio102062_track_types, R.array.Audio102062_track_files);
	    	if (playlistExpandable) {
	    		// This playlist can be expanded.
	    		needRefreshAction = true;

	    		// Only allow a cached playlist older than a day if no track info 
	    		// was being shown or fetched.
	    		long maxCacheAge = 0;
	    		// A day-old cache is accepted only when no track info was showing or being
	    		// fetched; otherwise 0 is passed.
	    		if (!restoreTrackInfoFromFile && !showingTrackInfo) {
	    			// 86400000 ms = 24 × 60 × 60 × 1000, one day.
	    			maxCacheAge = DateUtils.DAY_IN_MILLIS;
	    		}
	        	
		    	startPlaylistLoad(maxCacheAge);
	    	} else {
	    		// This playlist cannot be refreshed, so build it from the resources.
		    	PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
		        PlaylistBuilder builder = new PlaylistBuilder(this);
	    		playlist = builder
		        	.setId("Audio102062/playlist_548378_495624_102062")
		        	.setResources(this, R.array.Audio102062_track_files, R.array.Audio102062_track_titles, 
		        			R.array.Audio102062_track_descriptions, R.array.Audio102062_track_types)
		        	.setLoadMode(loadMode)
		        	.setPlayOrder(getPlaylistMode())
		        	.setRepeatMode(getRepeatMode())
		        	.setOwnerClass(getClass().getName())
		        	.build();
				updateList(lv);
	    	}
		} else {
			// A load or expand is already running. After recreation the flags come from the saved
			// state; otherwise they are recomputed from the resources.
			if (savedInstanceState == null) {
				needRefreshAction = Playlist.isExpandable(this, R.array.Audio102062_track_types, R.array.Audio102062_track_files);
				playlistExpandable = needRefreshAction;
			}
			
			// Show the refresh progress indicator if the playlist is expanding.
			if (Audio102062_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentLayout);
   		ActivityHooks.onCreate(this, contentLayout);
    	
		// Apply the system theme.
    	ThemeApplier.apply(this);
    	
        // Save the current rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
	        // The display rotation at the time the activity was created.
	        displayRotation = display.getRotation();
        }
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The cast holds because the menu is registered only for the ListView in onCreate.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		
		int groupId = 0;
		// Same index rule as onContextItemSelected: list position plus groupOffset.
		int trackIndex = info.position + groupOffset;
		
		// An invalid index adds no header or items.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				groupId = 6;
				// The item id is the list position, not the track index.
				menu.add(groupId, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
	        // The ringtone option requires a phone; notification and alarm sounds do not.
	        if (ringtoneEnabled && hasTelephony()) {
				groupId = 1;
				menu.add(groupId, info.position, 0, R.string.audio_context_menu_ringtone);
	        }
	        
	        if (notificationEnabled) {
				groupId = 2;
				menu.add(groupId, info.position, 0, R.string.audio_context_menu_notification_sound);
	        }

	        if (alarmEnabled) {
				groupId = 3;
				menu.add(groupId, info.position, 0, R.string.audio_context_menu_alarm_sound);
	        }

	        if (shareEnabled) {
				groupId = 4;
				menu.add(groupId, info.position, 0, R.string.audio_context_menu_share);
	        }
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
    	Dialog retval = null;
    	
    	switch (id) {
			// Dialog ids: 0 about, 2 track info, 3 progress while fetching. Their content is
			// filled in by onPrepareDialog.
			case 0:
				retval = AboutDialogs.createAboutDialog(this);
				break;
			case 2:	// Track info.
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	            retval = new AlertDialog.Builder(this)
	    			.setTitle(R.string.track_info_dialog_title)
	    			.setView(trackInfoView)
	    			.setPositiveButton(android.R.string.ok, 
	    					new DownloadOkListener(this))
	                .setOnCancelListener(
	        			new DownloadCancelListener(this))
	                .create();
				break;
			case 3:	// Getting track info.
		    	ProgressDialog dialog = new ProgressDialog(this);
		        retval = dialog;
		        dialog.setMessage(getString(R.string.getting_track_info));
		        dialog.setIndeterminate(true);
		        dialog.setOnCancelListener(new CancelTrackInfoListener(this));
		        break;
			default:
			    retval = super.onCreateDialog(id);
			    break;
		}
		
		return retval;
	}
	
	/**
	 * The menu comes from two resources; share and refresh are removed when disabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean retval = false;
		
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareActionEnabled) {
			// Get the share action provider.
		    MenuItem shareItem = menu.findItem(R.id.share);
		    if (shareItem != null) {
		        ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
		        if (shareActionProvider != null) {
		       		// Set the name of the file that will save the share history.
		        	shareActionProvider.setShareHistoryFileName("share_history.xml");

		        	// The share text is built once, when the menu is created.
		        	Intent shareIntent = createShareIntent();
			        shareActionProvider.setShareIntent(shareIntent);
		        }
		    }
		} else {
			// Remove the sharing option.
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

	    // Keep handle to the refresh menu item to change it to a progress indicator.
	    if (needRefreshAction) {
		    // Kept so showRefreshProgress can swap it for a spinner.
		    refreshMenuItem = menu.findItem(R.id.refresh);
		    // Replays a progress request made before the menu existed.
		    if (startProgressWhenReady) {
		    	showRefreshProgress();
		    }
	    } else {	
		    refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
	    }

		retval = super.onCreateOptionsMenu(menu);

		return retval;
	}
	
	@Override
	protected void onDestroy() 
	{		
		ActivityHooks.onDestroy(this);
		
		super.onDestroy();
		
		AudioService tempAudioService = audioService;
		
		// Cancel any pending track info task.
		if (trackInfoTask != null) {
			// Cancelled, and pendingItem dropped, so an unfinished fetch is neither reused nor
			// saved.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		
		// Clean up our audio service reference.
		audioService = null;
		
		if (backgroundImage != null) {
	    	// Drops the view's drawable references when the activity is destroyed.
	    	backgroundImage.setImageDrawable(null);
	    	backgroundImage.setBackgroundDrawable(null);
	    	backgroundImage = null;
		}
	}
	
	/**
	 * Called when an item in the list is selected.
	 * Plays the selected track.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// Negative indexes are ignored.
		int trackIndex = groupOffset + position;
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}
		
		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * Ids not handled here go to ActionBarHelper, then to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = false;
		
		int id = item.getItemId();
		if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), 
						null, this, audioService.getClass()));
			}
			retval = true;
		} else if (id == R.id.refresh) {
			// The list position is saved before expanding, so updateList can restore it when the
			// new playlist arrives.
			savePlaybackState();
			
			// Update the list and music controls with new data.
			expandPlaylist();
			retval = true;
		} else if (id == R.id.share) {
			startActivity(createShareIntent());
			retval = true;
		} else if (id == R.id.shuffle_mode_on) {
			setPlaylistMode(PlayOrder.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				// Repeat items apply only when a playlist exists; otherwise they fall through to
				// the helper and the base class.
				setRepeatMode(RepeatMode.OFF, null);
				retval = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				retval = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				retval = true;
			}
		} else if (id == R.id.goto_current_track) {
			if (playlist != null) {
				AudioService tempAudioService = audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			retval = true;
		}

		// If we didn't handle the action, see if the ActionBar helper or base class can.
		if (!retval) {
			retval = ActionBarHelper.handleOptionsItem(this, item);
		}
		if (!retval) {
			retval = super.onOptionsItemSelected(item);
		}
		
		return retval;
	}

	@Override
	protected void onPause()
	{
		ActivityHooks.onPause(this);
		
		super.onPause();

		// Save the current playback state.
		savePlaybackState();
		
		// Pairs with onRetainNonConfigurationInstance: true only from a configuration change until
		// the next pause.
		retainedConfig = false;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		super.onPrepareDialog( id, dialog );
		// Dialog 2 is refilled from the stored trackInfo fields each time it is shown.
		if(id == 2)
		{
			// Nothing is filled in unless showingTrackInfo is set.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView;
					
					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String grabTitle = trackInfoTitle;
						if (grabTitle != null && grabTitle.length() > 0) {
							textView.setText(grabTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
					View artistViewLine = trackInfoView.findViewById(R.id.artist_line);
					// Each section's heading, separator line and text are shown or hidden
					// together, depending on whether the field is empty.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeaderView != null) {
							artistHeaderView.setVisibility(View.VISIBLE);
						}
						if (artistViewLine != null) {
							artistViewLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeaderView != null) {
							artistHeaderView.setVisibility(View.GONE);
						}
						if (artistViewLine != null) {
							artistViewLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
					View albumViewLine = trackInfoView.findViewById(R.id.album_line);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeaderView != null) {
							albumHeaderView.setVisibility(View.VISIBLE);
						}
						if (albumViewLine != null) {
							albumViewLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeaderView != null) {
							albumHeaderView.setVisibility(View.GONE);
						}
						if (albumViewLine != null) {
							albumViewLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
					View yearViewLine = trackInfoView.findViewById(R.id.year_line);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeaderView != null) {
							yearHeaderView.setVisibility(View.VISIBLE);
						}
						if (yearViewLine != null) {
							yearViewLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeaderView != null) {
							yearHeaderView.setVisibility(View.GONE);
						}
						if (yearViewLine != null) {
							yearViewLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastViewLine = trackInfoView.findViewById(R.id.shoutcast_line);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeaderView != null) {
							shoutcastHeaderView.setVisibility(View.VISIBLE);
						}
						if (shoutcastViewLine != null) {
							shoutcastViewLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeaderView != null) {
							shoutcastHeaderView.setVisibility(View.GONE);
						}
						if (shoutcastViewLine != null) {
							shoutcastViewLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionViewLine = trackInfoView.findViewById(R.id.description_line);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeaderView != null) {
							descriptionHeaderView.setVisibility(View.VISIBLE);
						}
						if (descriptionViewLine != null) {
							descriptionViewLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							
							ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the new text has been laid out.
								scrollView.post(new ScrollToPositionRunnable4(this, scrollView));
							}
						}
					} else {
						if (descriptionHeaderView != null) {
							descriptionHeaderView.setVisibility(View.GONE);
						}
						if (descriptionViewLine != null) {
							descriptionViewLine.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			AudioItem item = pendingItem;
			if (item != null) {
				if (item.getTrackType().isLiveStream()) {
					// A page already fetched for this URI is not downloaded again; empty metadata
					// is posted instead.
					if (isNewHtml(item.getUri())) {
						pendingItem = item;
						
						// Start the download.
						TrackLoadCallback callback = new TrackLoadCallback(this, item);
						HtmlFetchTask htmlFetchTask = new HtmlFetchTask(callback);
						// Stored so onDestroy can cancel it.
						trackInfoTask = htmlFetchTask;
						htmlFetchTask.execute(new String[] {item.getUri()});
					} else {
						// We already have downloaded this HTML before, so just use it again.
						fetchTrackInfo(item, LoadedTrack.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoCallback4 callback = new TrackInfoCallback4(this, item);
					
					if (item.isAsset()) {
						AssetFetchTask assetFetchTask = new AssetFetchTask(callback);
						trackInfoTask = assetFetchTask;
						try {
							String audioStream = item.getUri();
							String audioFolder = (playlist != null) ? playlist.getFolder() : null;
							// The asset path is "folder/uri" when the playlist has a folder,
							// otherwise just the URI.
							if (audioFolder != null && !"".equals(audioFolder)) {
								audioStream = audioFolder + "/" + audioStream;
							}
						    // openFd throws IOException for a missing or compressed asset.
						    assetFetchTask.execute(new AssetFileDescriptor[] {getAssets().openFd(audioStream)});							
						} catch (IOException e) {
							e.printStackTrace();
			
							// Can't get the metadata right now.  Clear the previous info.
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new TrackInfoRunnable(this, item));
							}
					    }
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[] {item.getUri()});
					}
				}
			} else if (handler != null) {
				// Can't get the metadata right now.
				handler.post(new UnableToGetTrackInfoRunnable(this));
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // Checks the submenu entry that matches the saved mode each time the menu is shown.
	    MenuItem item = menu.findItem(R.id.shuffle_mode);
	    if (item != null) {
		    SubMenu shuffleMenu = item.getSubMenu();
		    if (shuffleMenu != null) {
		        int id;
	    		PlayOrder mode = getPlaylistMode();
		        if (mode == PlayOrder.SEQUENTIAL) {
		        	id = R.id.shuffle_mode_off;
		        } else {
		        	id = R.id.shuffle_mode_on;
		        }
		        
		        MenuItem checkedItem = shuffleMenu.findItem(id);
		        if (checkedItem != null) {
		        	checkedItem.setChecked(true);
		        }
		    }
	    }

	    item = menu.findItem(R.id.repeat_mode);
	    if (item != null) {
		    SubMenu repeatMenu = item.getSubMenu();
		    if (repeatMenu != null) {
		        int id;
	    		RepeatMode mode = getRepeatMode();
	    		switch (mode) {
	    		case ALL_TRACKS:
	    			id = R.id.repeat_mode_all;
	    			break;
	    		case ONE_TRACK:
	    			id = R.id.repeat_mode_single;
	    			break;
	    		case OFF:
	    			id = R.id.repeat_mode_off;
	    			break;
	    		default:
	    			id = R.id.repeat_mode_off;
	    			break;
	    		}
	    		
		        MenuItem checkedItem = repeatMenu.findItem(id);
		        if (checkedItem != null) {
		        	checkedItem.setChecked(true);
		        }
		    }
	    }

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists are refreshed on restart.
		if (playlistExpandable) {
			ActivityHooks.onRestart();
			PlaylistStatus status = Audio102062_PlaylistManager.readStatus(this);
			// EXPANDED re-expands, and SAVED reloads the cache if it is under a day old. Any other
			// status does nothing.
			if (status == PlaylistStatus.EXPANDED) {
				// Kick off the expand in the background.
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Load the saved playlist if it is less than a day old.
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
		
        // The list scroll is restored once, then cleared so later resumes do not jump back.
        if (listState != null) {
        	getListView().onRestoreInstanceState(listState);
            listState = null;
        }

		ActivityHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainedConfig = true;
		
		Object retval = super.onRetainNonConfigurationInstance();
		
		return retval;
	}
	
	/**
	 * Everything here is read back in onCreate, except listState, which onRestoreInstanceState and
	 * onResume apply.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);

		// Saved only while a fetch is pending; onCreate treats its presence as an interrupted
		// fetch.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
    	savedInstanceState.putString("LastBad7Html", lastHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The offset is read from the live dialog only while track info is showing. Otherwise the
		// key is absent and restores as 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", scrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		savedInstanceState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds to the player and registers the three receivers; onStop undoes both.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
		
		ActionBarHelper.updateTheme(getSupportActionBar(), currentIndex);
		
		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to the media playback service.
        if (!serviceBound && !bindInProgress) {
			bindInProgress = true;
			
			Intent bindIntent = new Intent("com.mivoro.surahalbaqara.audio.action.START", null, 
					this, AudioService.class);
			// Same PLAYER_TYPE value that the Play button sends.
			bindIntent.putExtra("com.mivoro.surahalbaqara.extra.PLAYER_TYPE", 0);
	        bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
		// Receivers are registered here and unregistered in onStop, so broadcasts arrive only
		// while the activity is started.
		if (audioServiceReceiver == null) {
	        // Initialize the broadcast receiver if necessary.
			IntentFilter intentFilter = new IntentFilter("com.mivoro.surahalbaqara.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivoro.surahalbaqara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivoro.surahalbaqara.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivoro.surahalbaqara.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivoro.surahalbaqara.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new Audio102062$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

        // Register the receiver for ringtone sets.
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivoro.surahalbaqara.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivoro.surahalbaqara.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new Audio102062$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		
		// Register the playlist manager broadcasts so we receive the notice if the playlist
		// is loaded in the background while the activity is visible.
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivoro.surahalbaqara.Audio102062.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivoro.surahalbaqara.Audio102062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivoro.surahalbaqara.Audio102062.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivoro.surahalbaqara.Audio102062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivoro.surahalbaqara.Audio102062.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio102062$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		
		// Set the button enabled state.
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

    	// Saves only if the manager is not already saving or expanding, so a running job is not
    	// followed by a second write.
    	if (playlistExpandable) {
    		if (!Audio102062_PlaylistManager.isSavingOrExpanding(this)) {
    			savePlaylist();
    		}
    	}
    	
       	// Stop the cache refresh task if it's running.
    	if (cacheRefreshTask != null) {
    		cacheRefreshTask.cancel(true);
    		cacheRefreshTask = null;
    	}
    	
    	// Disconnect from the service.
        if (serviceBound || bindInProgress) {
        	// Guarded because unbinding a connection that was never bound throws
        	// IllegalArgumentException.
        	unbindService(audioConnection);
            serviceBound = false;
            bindInProgress = false;
        }
    	
		// Unregister the broadcast receivers.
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
		
		// Cached views are dropped so that later calls look them up again.
		trackTitleView = null;
		seekBar = null;
		// Also clears any pending progress request.
		hideRefreshProgress();
		
		ActivityHooks.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService tempAudioService = audioService;
	}
}
