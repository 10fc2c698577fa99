/*
 * Runs the list screen for one bundled playlist. It shows the tracks, drives a bound audio service
 * through intents, and mirrors playback in a seek bar, time labels, play/pause buttons and mode
 * indicators. On start it binds to the service and registers three broadcast receivers that call
 * back into its package-visible methods. On stop it saves the playlist, unbinds and unregisters
 * them, so those callbacks arrive only between onStart and onStop. The playlist is either built
 * straight from resource arrays or, when expandable, loaded or expanded by the playlist manager
 * service, which answers by broadcast. Repeat and play-order choices persist in shared preferences
 * and are pushed to both the local playlist and the service's copy.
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

public class Audio102053 extends SherlockListActivity implements View.OnClickListener  {

	static boolean autoResume = true;
	private static HomeUpHelper actionBarHelper = new HomeUpHelper();
    private Audio102053CacheSyncTask trackInfoTask;

    /**
     * Created and registered in onStart, then unregistered and nulled in onStop. The null check in
     * onStart keeps a receiver from being registered twice.
     */
    private Audio102053$SetRingtoneReceiver setRingtoneReceiver = null;
	private Audio102053$PlaylistManagerReceiver playlistManagerReceiver = null;

    /*
     * Track info dialog fields
     */
    String trackInfoTitle;
    /**
     * The trackInfo fields are filled by setTrackInfo, saved and restored across recreation, and
     * shown by onPrepareDialog. A null or empty value hides its row in the dialog.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    

    /*
     * Instance state fields
     */
    private View trackInfoView;
    /**
     * True when the track resources can be expanded by the playlist manager. It chooses
     * manager-based loading over building from resources, and it gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, populateList plays the first track if the service is idle or busy with another
     * playlist, then clears the flag. onCreate starts it at false.
     */
    boolean needsPlaylistRefresh;
    /**
     * List view state saved in onSaveInstanceState and taken back in onRestoreInstanceState.
     * onResume applies it once and then clears it.
     */
    private Parcelable listState;
    private boolean retainingInstance;
    /**
     * Records a request to show the refresh spinner made before the refresh menu item existed.
     * onCreateOptionsMenu replays it once refreshItem is found.
     */
    private boolean progressPending;
    /**
     * The refresh menu item. It is null before the menu is created and whenever the refresh action
     * is removed from the menu.
     */
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps its refresh item. It is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and
     * restored in onCreate.
     */
    int trackInfoScrollY;
    /**
     * Last text passed to setTrackTitle. The receivers compare it with the no-track string to
     * decide whether to clear the title.
     */
    String statusText;

	/*
	 * Runtime state fields
	 */
	int themeId = -1;
	/**
	 * The screen's playlist. It is null until onCreate builds it or the playlist manager delivers
	 * it, so most handlers check it before use.
	 */
	Playlist playlist;
    boolean showingTrackInfo;
    /**
     * The running track info fetch. onPrepareDialog sets it; it is cleared when results reach
     * applyStreamMetadata or an asset fails to open, and cancelled in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * URL whose stream metadata fetch last failed; isDifferentFromLastHtml uses it to skip
     * refetching. Being volatile, a write from any thread is seen by the next read.
     */
    volatile String lastBadHtml;
	/**
	 * Item whose info the progress dialog fetches. The context menu sets it, and it is saved as a
	 * parcelable so a recreated activity knows a fetch was under way.
	 */
	AudioItem pendingItem;
	
   	/*
   	 * Preferences fields
   	 */
   	private PlayerType playbackMode = PlayerType.STREAM;

   	/*
     * Audio player service connections
     */
	private Toast toast = null;
    /**
     * Together with bindRequested, decides whether onStart or playTrack issues a bind and whether
     * onStop unbinds.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The bound service instance. It is null before the connection is made and after onDestroy, so
     * callers check it first.
     */
    AudioService audioService;
    /**
     * Cache service used for cached file paths, progress resets, downloads and deletes. When it is
     * null, downloads and deletes fall back to starting the service with an intent.
     */
    AudioCacheService audioCacheService;
    boolean audioCacheBound;

    /*
     * Audio player views
     */
    SeekBar seekBar;
	/**
	 * Found lazily by setCurrentTimeText. stopControlsAnimation acts only after it has been found.
	 */
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
    Audio102053BlinkRunnable blinkRunnable;
	private ImageButton playButton;
	private ImageButton pauseButton;
   	/*
   	 * Context menu preference fields
   	 */
   	private boolean ringtoneEnabled = true;
   	/**
   	 * These flags, together with ringtoneEnabled, gate both adding a context menu entry and acting
   	 * on it when it is chosen.
   	 */
   	private boolean notificationEnabled = true;
   	private boolean alarmEnabled = true;
   	private boolean shareEnabled = true;

   	/*
   	 * Options menu preference fields
   	 */
   	private boolean shareMenuEnabled = true;

    /*
     * Audio playlist services
     */
    private Audio102053$AudioServiceReceiver audioServiceReceiver;

   	boolean pendingRestore = false;
   	
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler(); 
    
    /*
     * Screen rotation handling fields
     */
    private int displayRotation = -1;

    /*
     * List view handling fields
     */
	private int listOffset;

    /**
     * Both connections hold this activity. audioConnection is the one passed to every bind and
     * unbind in this class.
     */
    private ServiceConnection audioConnection = new Audio102053PlayerConnection(this);
    private ServiceConnection audioCacheConnection = new Audio102053CacheConnection(this);
    /**
     * Starts and stops the blinking of the controls shown while paused. stopControlsAnimation also
     * forces the current time view back to visible.
     */
    AutoHideController controlsAnimator = new AutoHideController(new Audio102053BlinkRunnable(this));
	/**
	 * updateSeekBar posts this on the seek bar with a one second delay while the service is
	 * playing.
	 */
	Runnable progressUpdater = new Audio102053ProgressRunnable(this);

    
    /*
     * Main activity class
     */

	private String buildTrackLabel(AudioItem audioItem) {
		// Builds the title, a bracketed list of year, artist and album, then the URI if the item
		// shows it. With no title, the URI alone is used. For title "A", year "2001" and album "B"
		// the label is "A (2001, B)", then wrapped by the listening_to string. An empty label
		// returns "" without the wrapper.
		String label = "";
		
		if (audioItem != null) {
			label = audioItem.getTitle();
			
			if ((label == null) || (label.length() <= 0)) {
	            final String trackUrl = audioItem.getUri();

	            if ((trackUrl != null) && (trackUrl.length() > 0)) {
	            	label = audioItem.getUri();
	            } else {
	            	label = "";
	            }
			} else {
	            final String track = audioItem.getYear();
	            final String artist = audioItem.getArtist();
	            final String album = audioItem.getAlbum();
	            boolean hasTrack = ((track != null) && (track.length() > 0));
	            boolean hasArtist = ((artist != null) && (artist.length() > 0));
	            boolean hasAlbum = ((album != null) && (album.length() > 0));
	            
	            if (hasTrack || hasArtist || hasAlbum) {
	                label += " (";
	                
	                if (hasTrack) {
	                	label += track;
	                	
	                	if (hasArtist) {
	                		label += ", " + artist;
	                	}
	                	
	                	if (hasAlbum) {
	                		label += ", " + album;
	                	}
	                } else if (hasArtist) {
	                	label += artist;
	                	
	                	if (hasAlbum) {
	                		label += ", " + album;
	                	}
	                } else if (hasAlbum) {
	                	label += album;
	                }
	                
	                label += ")";
	            }
                
                if (audioItem.showsUri()) {
                	if (label.length() > 0) {
                		label += " ";
                	}

                	label += audioItem.getUri();
                }
			}
		}
		
		return (label.length() > 0) ? getString(R.string.listening_to, label) : "";
	}

    /**
     * Hands one playlist item to SetRingtoneService as a ringtone, notification or alarm sound. It
     * needs mounted external storage, a playlist, a valid index and an item that is not a live
     * stream. The ringtone type also needs a phone-capable device. Each failed check shows its own
     * toast instead, and the outcome comes back as a broadcast to the ringtone receiver.
     */
    private void setAsRingtone(int position, int ringType) {
	    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // We can read and write the media
		    if (playlist != null) {
			    AudioItem audioItem = null;
			    
			    if (playlist.isValidIndex(position)) {
			    	audioItem = playlist.getItem(position);
			    }
			    
			    if (audioItem != null) {
	           		if (!audioItem.getTrackType().isLiveStream()) {
		           		if ((isPhoneCapable()) || (ringType != RingtoneManager.TYPE_RINGTONE)) {
					        Intent ringIntent = new Intent(this, SetRingtoneService.class);
					        ringIntent.putExtra("com.mivoro.surahalbaqara.SetRingtoneService.AUDIO_ITEM", audioItem);
					        ringIntent.putExtra("com.mivoro.surahalbaqara.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
					        ringIntent.putExtra("com.mivoro.surahalbaqara.SetRingtoneService.RINGTONE_TYPE", ringType);
					        startService(ringIntent);
					    } else {
					    	// A device without telephony can't use a ringtone
					    	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					    }
		           	} else {
			    		// getRingtoneTypeName throws IllegalArgumentException for any type other
			    		// than the three RingtoneManager types.
			    		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringType)), Toast.LENGTH_LONG).show();
		           	}
			    } else {
			    	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			    }
	        } else {
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    }
    	} else {
    		// The user won't be able to set a ringtone without external storage
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringType)), Toast.LENGTH_LONG).show();
    	}
    }
    
	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing staleAgeMs as the maximum
	 * age. onCreate passes 0 while track info is pending and one day otherwise. The answer arrives
	 * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long staleAgeMs) {
		// Ask the Playlist Manager to load the saved playlist
		Intent playlistIntent = new Intent("com.mivoro.surahalbaqara.Audio102053.PlaylistManager.action.LOAD", null, this, Audio102053_PlaylistManager.class);
		playlistIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", "Audio102053_playlist.json");
		playlistIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.MAX_AGE_MILLISECS", staleAgeMs);
		startService(playlistIntent);
	}
	
	/**
	 * Creates the adapter on the first call and afterwards swaps the current playlist into the
	 * existing one. It then restores the saved scroll position and, if a refresh was requested,
	 * starts the first track. A null list view makes it do nothing.
	 */
	void populateList(ListView listView) {
		if (listView != null) {
		   	if (getListAdapter() == null) {
	            setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio102053));
		    } else {
		    	PlaylistAdapter ourAdapter = (PlaylistAdapter)getListAdapter();
		    	
		    	if (ourAdapter != null) {
		    		ourAdapter.setPlaylist(playlist);
		    	}
		    }
		   
		     // Restore the saved scroll position of the list view
	         SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
	         
	         if (sharedPreferences != null) {
	        	 // Written by savePosition. With nothing saved, the defaults of 0 scroll to the
	        	 // top.
	        	 int scrollIndex = sharedPreferences.getInt("listIndex", 0);
	        	 int scrollTop = sharedPreferences.getInt("listTop", 0);
	        	 
	             getListView().setSelectionFromTop(scrollIndex, scrollTop);        	 
	         }
	         
	         if (needsPlaylistRefresh && (playlist != null) && (audioService != null)) {
	            	// ourList tells whether the service is already on this playlist. An active
	            	// service on another playlist is switched to ours by playing track 0.
	            	boolean ourList = playlist.matches(audioService.getPlaylist());
	            	
	            	if (audioService.isIdle() || (audioService.isActive() && !ourList)) {
	            		// Play the first track in our refreshed playlist
			    		playTrack(0);
	            	}
		            
	            	// Cleared so the automatic start happens only once per refresh request.
	            	needsPlaylistRefresh = false;
	         }
		}
	}

	// Fills the track info dialog fields from the item and the stream metadata
	void setTrackInfo(AudioItem item, LoadedTrack metadata) {
		// With metadata, the title gets the song title two line breaks below the item title. The
		// stream block then lists online status, current and unique listeners, peak, max and
		// bitrate, one per line. Without metadata, only the item title is kept and the stream row
		// is emptied.
		if ((metadata != null) && (metadata != LoadedTrack.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
					.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		
		// Artist, album and year are always cleared here, so those dialog rows stay hidden after
		// this call.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}
	
	// Called when the track info has been fetched
	void applyStreamMetadata(AudioItem streamItem, LoadedTrack metadata) {
		// Clearing both marks the fetch finished, so onSaveInstanceState no longer records a
		// pending item.
		pendingTask = null;
		pendingItem = null;
		
		if (handler != null) {
			// Posting runs the display work on the handler's UI thread, whichever thread delivers
			// the result.
			handler.post(new Audio102053PlaylistRunnable(this, streamItem, metadata));
		}
	}
    
    /**
     * Shows the shuffle-on icon only for SHUFFLE. SEQUENTIAL and any other order show the off
     * icon, and a layout without the indicator is left alone.
     */
    private void updateShuffleIndicator(PlayOrder mode) {
        final ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }
                
                case SHUFFLE: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                }
                
                default:{
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }
            }
        }
    }
    
    /**
     * Applies a play order to the local playlist and to the service's playlist, reshuffling on
     * SHUFFLE. It then updates the indicator, stores the order under PLAYLIST_MODE and toasts
     * onOffText if it is non-empty. Menu selections pass null, so only the indicator tap shows a
     * toast.
     */
    private void setPlaylistMode(PlayOrder mode, String onOffText) {
    	if (playlist != null) {
    		playlist.setPlayOrder(mode);
    		
    		if (mode == PlayOrder.SHUFFLE) {
    			playlist.shuffle();
    		}
    	}
    	
        final AudioService service = audioService;
        Playlist servicePlaylist = null;
        
        if (service != null) {
        	servicePlaylist = service.getPlaylist();
        }
        
        if (servicePlaylist != null) {
        	servicePlaylist.setPlayOrder(mode);
	    	
    		if (mode == PlayOrder.SHUFFLE) {
    			if (playlist != null) {
    				// A service list that matches ours is not reshuffled here, since the local
    				// playlist was already shuffled above.
    				if (!servicePlaylist.matches(playlist)) {
    					servicePlaylist.shuffle();
    				}
    			} else {
    				servicePlaylist.shuffle();
    			}
    		}
        }
        
        updateShuffleIndicator(mode);
        
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivoro.surahalbaqara.AudioActivity", Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor preferences = sharedPreferences.edit();

			if (preferences != null) {
				// Save the preference and commit it
				preferences.putString("PLAYLIST_MODE", mode.name());
				// commit writes the preference synchronously, so getPlaylistMode reads the new
				// order straight away.
				preferences.commit();
			}
		}
		
		if ((onOffText != null) && (onOffText.length() > 0)) {
            showToast(onOffText);
		}
    }
    
    /**
     * Picks the off, one or all icon for the mode. Any other mode shows off, and a missing
     * indicator view is skipped.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }
                
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                }
                
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                }
                
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }
            }
        }
    }
    
    /**
     * Pushes the repeat mode to the service and the local playlist, each only if present. It then
     * updates the indicator, saves the mode under REPEAT_MODE for getRepeatMode, and toasts
     * onOffText if it is non-empty.
     */
    private void setRepeatMode(RepeatMode mode, String onOffText) {
        if (audioService != null) {
        	audioService.setRepeatMode(mode);
        }
        
        if (playlist != null) {
        	playlist.setRepeatMode(mode);
        }
        
        updateRepeatIndicator(mode);
        
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivoro.surahalbaqara.AudioActivity", Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor preferences = sharedPreferences.edit();

			if (preferences != null) {
				// Save the preference and commit it
				preferences.putString("REPEAT_MODE", mode.name());
				preferences.commit();
			}
		}
		
		if ((onOffText != null) && (onOffText.length() > 0)) {
            showToast(onOffText);
		}
    }
    
    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds our playlist, so playback of another playlist shows play here. Button lookups
     * are cached once found.
     */
    void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && this.isPlayingOurPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
			if (isPlaying) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
			if (isPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty, and a file exists at the
	 * cache path the service maps that URI to.
	 */
	boolean isTrackCached(String uri) {
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}
    
	/**
	 * Returns true for a non-null URL that differs from the last failed one, and false for null.
	 * With no failure recorded, any non-null URL counts as different.
	 */
	boolean isDifferentFromLastHtml(String url) {
		String badHtml = lastBadHtml;
		boolean different = false;
		
        if ((url != null) && !url.equals(badHtml)) {
        	different = true;
        }

        return different;
	}
    
    /**
     * Starts a track by index. It sets the playlist's current index, hands the playlist to the
     * service and sends the play action with TRACK_INDEX. The item is read from the list adapter
     * at the same index, so the adapter must exist and the index must be in its range. An unbound
     * service is bound here; otherwise the seek bar is refreshed at once.
     */
    void playTrack(int startTrack) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(startTrack);
    	}
    	
	    AudioItem item = (AudioItem)getListAdapter().getItem(startTrack);
	
	    if (item != null) {
	    	final AudioService service = audioService;
	    	
	    	if (service != null) {
	            service.setPlaylist(playlist);
	            service.refresh();        
	            service.setAutoResume(false);
	            Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
	    	    intent.putExtra("com.mivoro.surahalbaqara.extra.TRACK_INDEX", startTrack);
	    	    startService(intent);
	            trackTitleView = null;  // This forces another call to findViewById()
	
	    	    if (!serviceBound) {
	            	bindRequested = true;
	    	       	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	    	    } else {
	        		updateSeekBar();
	        	}
	    	}
	    }
    }

	// Brings the service's playlist in line with the newly loaded playlist
	void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null) {

				// When the service holds a different playlist object that does not match the new
				// list, the method returns and the service keeps its own playlist.
				if (!serviceList.equals(playlist)) {
					if (!serviceList.matches(newPlaylist)) {
						return;
					}

					int currentTrack = serviceList.getCurrentIndex();

					// The service's index is trusted only if it points at the item the service is
					// actually playing. Otherwise the playing item is looked up in the new list,
					// first by item and then by URI, giving -1 if neither finds it.
					if ((currentTrack == -1) || !AudioItem.isSameTrack(serviceList.getItem(currentTrack), audioService.getCurrentItem())) {
						// Find the current track by item, then by URI
						AudioItem currentTrackItem = audioService.getCurrentItem();

						if (currentTrackItem != null) {
							currentTrack = newPlaylist.indexOf(currentTrackItem);

							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(currentTrackItem.getUri());
							}
						} else {
							currentTrack = -1;
						}
					}

					// An index of -1 or out of range leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}

				// Copies the service's state into the new playlist so the list shows the right
				// play state.
				newPlaylist.setPlayerState(audioService.getState());
			}

			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
    
	/**
	 * Reuses a single Toast and updates its text each time. Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
            if (this.toast == null) {
		        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		    }
			
		    if (this.toast != null) {
			    this.toast.setText(text);
			    this.toast.show();
		    }
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other value.
	 */
	private String getRingtoneTypeName(int ringTone) {
	    String typeName;

	    switch (ringTone) {
		    case RingtoneManager.TYPE_RINGTONE:
		        typeName = getString(R.string.ringtone);
		        break;
		        
		    case RingtoneManager.TYPE_NOTIFICATION:
		        typeName = getString(R.string.notification_sound);
		        break;
		        
		    case RingtoneManager.TYPE_ALARM:
		        typeName = getString(R.string.alarm_sound);
		        break;
		        
		    default:
		        throw new IllegalArgumentException("Invalid type: " + ringTone);
		 }
	    
	    return typeName;
	}
	
	/**
	 * Finds the total time view once and caches it. If the view is missing, the text is dropped.
	 */
	private void setTotalTimeText(String time) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}		
	}
	
	final void setCurrentTimeText(String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}
	
	/**
	 * Expands the built-in track list and saves the expanded playlist to a file.
	 */
	final void expandPlaylist() { 
		Intent playlistIntent = new Intent("com.mivoro.surahalbaqara.Audio102053.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio102053_PlaylistManager.class);
    	// The playlist is built without track resources and published to the manager's static
    	// current playlist before the service starts. The intent carries the resource ids of the
    	// arrays to expand it from.
    	final Playlist playlist = new PlaylistBuilder(this).setId("Audio102053/playlist_548378_495624_102053").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(this.getPlaylistMode()).setRepeatMode(this.getRepeatMode()).setOwnerClass(this.getClass().getName()).build();
		
    	if (playlist != null) {
    		Audio102053_PlaylistManager.setCurrentPlaylist(playlist);
    		playlistIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102053_track_files);
        	playlistIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102053_track_titles);
        	playlistIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102053_track_descriptions);
        	playlistIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102053_track_types);
    		playlistIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", "Audio102053_playlist.json");
	    	// Uses the same JSON filename as loadPlaylist and savePlaylist, with
	    	// SAVE_AFTER_EXPANDING set to true.
	    	playlistIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    		startService(playlistIntent);
    		// The spinner is hidden again by the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
    		showRefreshProgress();
    	} else {
    		Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
    		// When no playlist could be built, the list is still populated with whatever playlist
    		// the activity already holds.
    		populateList(getListView());
    	}
	}
	
	/**
	 * Records the text in statusText even when the view cannot be found, so saved state and the
	 * receivers' checks stay current.
	 */
	final void setTrackTitle(String title) {
		statusText = title;

		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}
	
	/**
	 * Reads REPEAT_MODE and defaults to OFF when nothing is stored. The fallbacks to the playlist,
	 * the service or OFF apply only if sharedPreferences is null. valueOf throws if the stored
	 * name is not a RepeatMode constant.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeat = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivoro.surahalbaqara.AudioActivity", Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			repeat = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (repeat == null) {
			if (this.playlist != null) {
				repeat = this.playlist.getRepeatMode();	
			} else if (this.audioService != null) {
				repeat = this.audioService.getRepeatMode();
			} else {
				repeat = RepeatMode.OFF;
			}
		}

		return repeat;
	}

	/**
	 * Same scheme as getRepeatMode, for PLAYLIST_MODE with a SEQUENTIAL default.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder mode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivoro.surahalbaqara.AudioActivity", Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			mode = PlayOrder.valueOf(sharedPreferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.getPlayOrder();
			} else if (this.audioService != null) {
				mode = this.audioService.getPlayOrder();
			} else {
				mode = PlayOrder.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	/**
	 * Stores the first visible row and its pixel offset, which populateList restores, plus the
	 * playlist's player state and current index. An empty list stores a top of 0. It is called on
	 * every pause and before a manual refresh.
	 */
	private void savePosition() {
        final int scrollPosition = getListView().getFirstVisiblePosition();
        
        // Save the scroll position and the top of the first visible item
        final View view = getListView().getChildAt(0);
        final int top = (view == null) ? 0 : view.getTop();
        final SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE); 
		
        if (sharedPreferences != null) {
			final SharedPreferences.Editor preferences = sharedPreferences.edit();
			
			if (preferences != null) {
				preferences.putInt("listIndex", scrollPosition);
				preferences.putInt("listTop", top);
				
	        	if (this.playlist != null) {
	        		preferences.putString("playerState", this.playlist.getPlayerState().name());
	        		preferences.putInt("currentTrack", this.playlist.getCurrentIndex());
	        	}
	        	
				preferences.commit();
			}
        }
	}
	
	/**
	 * Uses matches rather than identity, so a service holding an equivalent playlist object still
	 * counts as ours. Returns false whenever the service or the playlist is null.
	 */
	final boolean isPlayingOurPlaylist() {
		return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Stops the blink and forces the time visible so it is not left hidden mid-blink. Does nothing
	 * until currentTimeView has been looked up.
	 */
	void stopControlsAnimation() {
		if ((controlsAnimator != null) && (currentTimeView != null)) {
			controlsAnimator.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Any phone type other than PHONE_TYPE_NONE counts as capable. A missing TelephonyManager is
	 * treated as capable too.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasTelephony = false;
		
		if (telManager != null) {
			int phoneType = telManager.getPhoneType();
			
			if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = true;
			}
		} else {
			// We don't know what kind of phone it is: assume that it's capable of phone calls
			hasTelephony = true;
		}
		
		return hasTelephony;
	}
	
    /**
     * Builds a plain-text ACTION_SEND intent. If the service has a track, the text is its
     * now-playing text (unless it is the no-track string) plus the item URI when shown. Otherwise
     * the text comes from the playlist's current item through buildTrackLabel. If both give
     * nothing, the screen title is used.
     */
    private Intent buildShareIntent() { 
        String shareSubject = "";
        
        if ((audioService != null) && audioService.hasTrack()) {
			String trackTitle = audioService.getNowPlayingText();
			AudioItem playingAudioItem;
			 
			if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
				shareSubject += getString(R.string.listening_to, trackTitle);
			}
			
        	playingAudioItem = audioService.getCurrentItem();
        	
        	if (playingAudioItem != null) {
        		if (playingAudioItem.showsUri()) {
        			if (shareSubject.length() > 0) {
        				shareSubject += " ";
        			}
        			
        			shareSubject += playingAudioItem.getUri();
        		}
        	}
        } else if (playlist != null) {
        	if (playlist.getCurrentIndex() != -1) {
        		shareSubject = buildTrackLabel(playlist.getCurrentItem());
        	}
        }
        
        if (shareSubject.length() == 0) {
        	shareSubject = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
        }
        
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareSubject);
        return sendIntent; 
    }

    /*
     * Refresh progress methods
     */
	private void showRefreshProgress() {
		// Without a menu item yet, the request is kept in progressPending and replayed by
		// onCreateOptionsMenu.
		if (refreshItem != null) {
			// Set the menu item View to our custom ActionView widget with indeterminate progress
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Zeroes the seek bar and current time text, looking the bar up again if onStop cleared it.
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
	 * Removes the spinner and also drops any pending request, so a menu created later will not
	 * show it.
	 */
	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		
		progressPending = false;
	}
	
	// Updates the SeekBar and time displays from the current playback position
    final void updateSeekBar() {
		// Looked up on every call because onStop sets seekBar to null.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			// When the service is not playing our playlist, the bar is disabled and no time or
			// button is updated.
			if ((audioService != null) && isPlayingOurPlaylist()) {
				seekBar.setEnabled(true);
			
				if (audioService.hasTrack()) {
		    		// The AudioService has a current item
		  			seekBar.setMax(audioService.getDuration());
		  			
		  			if (trackTitleView == null) {
		  				setTrackTitle(audioService.getNowPlayingText());
		  			}

		  			int currentPosition = audioService.getPosition();
		
		  			// A value of -1 from getPosition or getDuration means no value, and is shown
		  			// as 0:00.
		  			if (currentPosition != -1) {
		  				seekBar.setProgress(currentPosition);
		  				setCurrentTimeText(TimeFormatter.format(currentPosition));
		  			} else {
		  				seekBar.setProgress(0);
		  				setCurrentTimeText("0:00");
		  			}
		
		  			int totalTime = audioService.getDuration();
		
		  			if (totalTime != -1) {
		  				setTotalTimeText(TimeFormatter.format(totalTime));
		  			} else {
		  				setTotalTimeText("0:00");
		  			}
		  			
		  			if (audioService.isPlaying()) {
		  				// Keep updating the SeekBar only while the service is playing
		  				seekBar.postDelayed(progressUpdater, 1000L);
		  			}
		  		} else {
		  			seekBar.setProgress(0);
		  		}   		
	    	
			    // A new listener is attached on each call, replacing the previous one.
			    seekBar.setOnSeekBarChangeListener(new Audio102053SeekListener(this));
			    
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
	        	seekBar.setEnabled(false);
			}
		}
    }
    
    /**
     * Publishes the current playlist to the manager statically, then asks it to save to the shared
     * JSON file. The PLAYLIST_SAVED broadcast returns to the receiver, which takes no action.
     */
    final void savePlaylist() {
		Intent playlistIntent = new Intent("com.mivoro.surahalbaqara.Audio102053.PlaylistManager.action.SAVE", null, this, Audio102053_PlaylistManager.class);
		playlistIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", "Audio102053_playlist.json");
		Audio102053_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	void startControlsAnimation() {
		if (controlsAnimator != null) {
			controlsAnimator.start();
		}
	}

	/**
	 * Both indicators are driven from the saved preferences rather than from the playlist.
	 */
	void updateModeIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}
    
    
    /*
     * Activity UI event and service callbacks
     */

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
	 * Dispatches taps on the transport buttons and the two mode indicators by view id. A null view
	 * maps to -1 and matches nothing.
	 */
	@Override
	public void onClick(View v) {
		final int id;

		if (v != null) {
			id = v.getId();
		} else {
			id = -1;
		}
		
		if (id == R.id.play) {
			final AudioService service = audioService;
			
			if (service != null) {
				// Play hands the service our playlist first, so it switches over from any other
				// playlist. It starts at the playlist's current index, or 0 when there is no
				// playlist.
				service.setPlaylist(playlist);
				service.refresh();
				Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
				intent.putExtra("com.mivoro.surahalbaqara.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivoro.surahalbaqara.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		} else if (id == R.id.pause) {
			final AudioService service = audioService;
			
			if (service != null) {
				startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
			}
		} else if (id == R.id.stop) {
			final AudioService service = audioService;

			if (service != null) {
				startService(new Intent(service.getStopAction(), null, this, service.getClass()));
			}
		} else if (id == R.id.prev) {
			// Previous and next go through the service only while it plays our playlist. Otherwise
			// they just move the local current index and redraw the list.
			if (this.isPlayingOurPlaylist()) {
				final AudioService service = audioService;
				startService(new Intent(service.getPreviousAction(), null, this, service.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					
					BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
					
		   	    	// Refresh the list so the play position is updated
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}		   	        	
		} else if (id == R.id.next) {
			if (this.isPlayingOurPlaylist()) {
				final AudioService service = audioService;
				startService(new Intent(service.getNextAction(), null, this, service.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(AdvanceMode.MANUAL);
					
					BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
	
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle_box) {
			// Toggles the order: SEQUENTIAL becomes SHUFFLE, and any other order becomes
			// SEQUENTIAL.
			if (this.getPlaylistMode() == PlayOrder.SEQUENTIAL) {
				this.setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				this.setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat_box) {
			RepeatMode mode = this.getRepeatMode();
			
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode each
			// time.
			switch (mode) {
				case OFF: {
					mode = RepeatMode.ONE_TRACK;
					
					this.setRepeatMode(mode, getString(R.string.repeating_current_song));
					break;
				}
				
				case ONE_TRACK: {
					mode = RepeatMode.ALL_TRACKS;
					
					this.setRepeatMode(mode, getString(R.string.repeating_all_songs));
					break;
				}
				
				case ALL_TRACKS: {
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				
				default: {
					break;
				}
			}
		}
	}

	/**
	 * Menu items carry the list row position as their item id and the action as their group id.
	 * listOffset turns the row into a playlist index. Every recognised group consumes the item
	 * even when a flag or null check skipped the work. Unrecognised groups and an id of -1 go to
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean menuConsumeFlag = false;
        int position = menuItem.getItemId();
        
        if (position != -1) {
            position += this.listOffset;
            
            switch (menuItem.getGroupId()) {
            	// Groups 14 and 15 both play the chosen track.
            	case 14: {
				    this.playTrack(position);
				    menuConsumeFlag = true;
					break;
				}
				
            	case 15: {
				    this.playTrack(position);
				    menuConsumeFlag = true;
					break;
				}
				
            	case 1: {
					if (this.ringtoneEnabled) {
			            this.setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					}
					
		            menuConsumeFlag = true;
					break;
				}
            	
				case 2: {
					if (this.notificationEnabled) {
						this.setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					
					menuConsumeFlag = true;
					break;
				}
				
				case 3: {
					if (this.alarmEnabled) {
						this.setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					}
					
					menuConsumeFlag = true;
					break;
				}
				
				case 4: {
					// Shares the item's label, falling back to the screen title when the label is
					// empty. A missing playlist or item shows a toast instead of sharing.
					if (this.shareEnabled == true) {					
						Intent sendIntent = null;
						
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
			
							if (audioItem != null) {
					            String shareSubject = buildTrackLabel(audioItem);
					            
					            if (shareSubject.length() == 0) {
					            	shareSubject = getString(R.string.listening_to, ActionBarHelper.getTitle(this, this.themeId));
					            }
					            
							    sendIntent = new Intent(Intent.ACTION_SEND);
							    sendIntent.setType("text/plain");
							    sendIntent.putExtra(Intent.EXTRA_TEXT, shareSubject);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
					    } else {
					    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					    }
			
					    if (sendIntent != null) {
						    startActivity(sendIntent);
					    }
					}
					
					menuConsumeFlag = true;
					break;
				}
				
            	case 6: {
					if (playlist != null) {		
						AudioItem audioItem = playlist.getItem(position);
						
						if (audioItem != null) {
							// Group 6 stores the item and opens dialog 3. onPrepareDialog then
							// starts the fetch for pendingItem.
							pendingItem = audioItem;
							
							// Show the progress dialog, which starts fetching the track info
							showDialog(3);	
						}
					}
					
					menuConsumeFlag = true;
					break;
				}
				
            	case 16: {
				    // Pause playback from our context menu
				    final AudioService service = audioService;
				    
				    // Pause (16) and stop (17) act only when the chosen row is the current track
				    // of our playlist and the service is playing it. Other rows are consumed
				    // without effect.
				    if ((service != null) && (playlist != null) && this.isPlayingOurPlaylist() && playlist.isCurrentIndex(position)) {
	            	    service.refresh();
	            	    service.setAutoResume(false);
	            	    Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
				    	startService(intent);	    	
				    }
					
					menuConsumeFlag = true;
					break;
				}
				
            	case 17: {
				    // Stop playback from our context menu
				    final AudioService service = audioService;
				    
				    if ((service != null) && (playlist != null) && this.isPlayingOurPlaylist() && playlist.isCurrentIndex(position)) {
						service.refresh();
						service.setAutoResume(false);
				    	startService(new Intent(service.getStopAction(), null, this, service.getClass()));
				    }
					
					menuConsumeFlag = true;
					break;
				}
				
            	case 18: {
				    // Reset the resume position from our context menu
					boolean isDirty = false;
				    final AudioService service = audioService;
				    
                	if ((service != null) && (playlist != null)) {
						if (this.isPlayingOurPlaylist() && playlist.isCurrentIndex(position)) {
							// Stop the AudioService and reset its start position
							service.refresh();
							service.setAutoResume(false);
	            			service.setResumePosition(0);
	            			
	            			if (audioCacheService != null) {
                				audioCacheService.setProgress(playlist.getCacheKey(position), 0);
                			}
	            			
							isDirty = true;
			    		} else if (audioCacheService != null) {
	    	    			audioCacheService.setProgress(playlist.getCacheKey(position), 0);
	    	    			
	    	    			isDirty = true;
						}
					    
					    if (isDirty) {
			            	BaseAdapter listAdapter = (BaseAdapter)getListAdapter();

			            	if (listAdapter != null) {
			            		listAdapter.notifyDataSetChanged();
			            	}
					    }
                	}
					
					menuConsumeFlag = true;
					break;
				}
				
            	case 11: {
				    // Download and play from our context menu
            		if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
		            	
				    	// Downloads, 11 with autoplay and 12 without, skip non-downloadable items
				    	// and live streams. Without a bound cache service the request is sent as a
				    	// DOWNLOAD intent carrying the URI and the AUTOPLAY flag.
				    	if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
					    	if (audioCacheService != null) {
					    		audioCacheService.downloadAudio(audioItem.getUri(), false, true);
	                		} else {
	                			// Start the AudioCacheService to do the download
			  					Intent intent = new Intent("com.mivoro.surahalbaqara.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
			  					intent.putExtra("com.mivoro.surahalbaqara.extra.FROM_URI", audioItem.getUri());
			  					intent.putExtra("com.mivoro.surahalbaqara.extra.AUTOPLAY", true);
			  					startService(intent);
	                		} 
				    	}
            		}
				    
					menuConsumeFlag = true;
					break;
				}
				
            	case 12: {
				    // Download track to cache from our context menu
            		if (playlist != null) {
				    	AudioItem audioItem = playlist.getItem(position);
				    	
				    	if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
					    	if (audioCacheService != null) {
					    		audioCacheService.downloadAudio(audioItem.getUri(), false, false);
	                		} else {
	                			// Start the AudioCacheService to do the download
			  					Intent intent = new Intent("com.mivoro.surahalbaqara.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
			  					intent.putExtra("com.mivoro.surahalbaqara.extra.FROM_URI", audioItem.getUri());
			  					intent.putExtra("com.mivoro.surahalbaqara.extra.AUTOPLAY", false);
			  					startService(intent);
	                		} 
				    	}
            		}
				    
					menuConsumeFlag = true;
					break;
				}

            	case 13: {
            		// Cancel a download from our context menu
            		if ((playlist != null) && (audioCacheService != null)) {
            			AudioItem audioItem = playlist.getItem(position);

            			if (audioItem != null) {
            				audioCacheService.cancelDownload(audioItem.getUri());
            			}
            		}

            		menuConsumeFlag = true;
            		break;
            	}
				
            	case 19: {
				    // Delete track from cache from our context menu
            		if (playlist != null) {
				    	AudioItem audioItem = playlist.getItem(position);
				    	
				    	if (audioItem != null) {
					    	// Deleting falls back to a DELETE intent when the cache service is not
					    	// bound.
					    	if (audioCacheService != null) {
					    		audioCacheService.deleteCache(audioItem.getUri());
	                		} else {
	                			// Start the AudioCacheService to do the delete
			  					Intent intent = new Intent("com.mivoro.surahalbaqara.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
			  					intent.putExtra("com.mivoro.surahalbaqara.extra.FROM_URI", audioItem.getUri());
			  					startService(intent);
	                		} 
				    	}
	            	}
				    
					menuConsumeFlag = true;
					break;
				}
            }
        }
        
        if (!menuConsumeFlag) {
        	menuConsumeFlag = super.onContextItemSelected(menuItem);
        }

        return menuConsumeFlag;
	}

	/**
	 * Builds the UI, wires the click listeners and restores saved dialog and title state. It then
	 * obtains the playlist. An expandable playlist is requested from the playlist manager unless
	 * the manager is already busy. A non-expandable one is built directly from the resource arrays
	 * and shown. Binding and receivers are left to onStart.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        /*
         * Set up our UI
         */
        setContentView(R.layout.audio_list);
        
		// The controls layout is inflated into the stub. If inflation returns null, the stub is
		// hidden.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(-1);
			View playbackControls = viewStub.inflate();
			
			if (playbackControls == null) {
				viewStub.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView)playbackControls.findViewById(R.id.track_title);

				if (trackTitle != null) {
					try {
						// A parse failure leaves the title's default colour.
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {}
				}
			}
		}
		
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevTrack = (ImageButton)findViewById(R.id.prev);
		
		if (prevTrack != null) {
			prevTrack.setOnClickListener(this);
		}
		
		ImageButton nextTrack = (ImageButton)findViewById(R.id.next);
		
		if (nextTrack != null) {
			nextTrack.setOnClickListener(this);
		}
				
		View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
		
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		
		View repeatIndicator = findViewById(R.id.indicator_repeat_box);
		
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
        
		// Resolved only once; -1 marks it as unset.
		if (this.themeId == -1) {
			this.themeId = ActionBarHelper.getThemeId((Context) this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, Audio102053.actionBarHelper.shouldUseHomeAsUp(this, "list"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}
				
        /*
         * Set up the list context menu
         */
        final ListView lv = getListView();
        
        registerForContextMenu(lv);

    	backgroundImage = (ImageView)findViewById(R.id.background_image);

    	if (backgroundImage != null) {
    		ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio102053_background_image);
		}
    	
    	View frosting = findViewById(R.id.background_frosting);
    	if (frosting != null) {
	        frosting.setBackgroundColor(0x7F333333);
	    }

    	// True when a track info fetch was under way before recreation, which makes the load below
    	// ignore the file's age.
    	boolean waitForTask = false;

    	if (savedInstanceState != null) {
    		// A snapshot is available
    		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    		// This key must match the one written in onSaveInstanceState.
    		lastBadHtml = savedInstanceState.getString("LastBad7Html");    		
    		pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
    		
    		if (pendingItem != null) {
    			waitForTask = true;
    		}
    		
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            
            // Restoring through setTrackTitle keeps statusText and the view in step.
            if (statusText != null) {
            	setTrackTitle(statusText);
            }
            
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}

    	needsPlaylistRefresh = false;
        
        // If the manager is still loading or expanding for this screen, its broadcast will deliver
        // the playlist, so no new request is made.
        if (!Audio102053_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio102053_track_types, R.array.Audio102053_track_files);
			
			if (playlistExpandable) {
	        	needRefreshAction = true;
	        	// Load the saved playlist, which has a refresh interval of one day unless track info is pending
	        	loadPlaylist((!showingTrackInfo && !waitForTask) ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Build the playlist from the built-in track list
				playlist = new PlaylistBuilder(this).setId("Audio102053/playlist_548378_495624_102053").setResources(this, R.array.Audio102053_track_files, R.array.Audio102053_track_titles, 
							R.array.Audio102053_track_descriptions, R.array.Audio102053_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(this.getPlaylistMode()).setRepeatMode(this.getRepeatMode()).setOwnerClass(this.getClass().getName()).build();
        	    // Only this branch shows the list right away. The expandable branches wait for the
        	    // manager's broadcast.
        	    populateList(lv);
			}
    	} else {
    		// The Playlist Manager is still busy with our playlist
    		if (savedInstanceState == null) {
    			// On a fresh start the expandable flag is not in saved state, so it is recomputed
    			// here. After recreation the saved values are kept.
    			needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio102053_track_types, R.array.Audio102053_track_files);
    		}
    		
			// Shows the spinner again for an expansion that is still running for this screen.
			if (Audio102053_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
    	}
        
    	// Makes the hardware volume keys adjust the music stream while this screen is in front.
    	this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	ActivityHooks.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		ThemeApplier.apply(this);
		
        // Remember the initial screen rotation
	    final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

	    if (display != null) {
	    	displayRotation = display.getRotation();
	    }
    }
    
    /**
     * Entries are added only for a valid playlist index, each with the raw row position as item
     * id, which onContextItemSelected offsets. The ringtone entry also needs a phone-capable
     * device. An item that is null gets the default header and no info entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int position = info.position + listOffset;
        
        if ((playlist != null) && playlist.isValidIndex(position)) {
        	AudioItem audioItem = playlist.getItem(position);
        
	        if (audioItem != null) {
	            menu.setHeaderTitle(audioItem.getTitle());
        		menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
	        } else {
	            // Set the context menu header to the default
	            menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
	        
	        // Add the menu options
	        if (this.ringtoneEnabled && isPhoneCapable()) {
	    		menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
	        }
	        
	        if (this.notificationEnabled) {
	    		menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
	        }
	        
	        if (this.alarmEnabled) {
	    		menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
	        }
	        
			if (this.shareEnabled == true) {
	            menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
        }
	}
    
	/**
	 * Dialog 2 keeps its inflated view in trackInfoView, where onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll. Cancelling dialog 3 goes to its own cancel listener.
	 * Unknown ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
        
	    switch (id) {
		    case 0: {
		    	// About dialog
			    dialog = AboutDialogs.createAboutDialog(this);
			    break;
		    }
		    
		    case 2: {
		    	// Track info dialog
				LayoutInflater inflater = LayoutInflater.from(this);
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder trackInfoDialog = new AlertDialog.Builder(this); 
				dialog = trackInfoDialog.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, 
					new Audio102053ClickListener(this)).setOnCancelListener(new Audio102053CancelListener(this)).create();
			    
			    break;
		    }
		    
		    case 3: {
		    	// Progress dialog while the track info is fetched
				ProgressDialog progressDialog = new ProgressDialog(this);
	            dialog = progressDialog;
	            progressDialog.setMessage(getString(R.string.getting_track_info));
	            progressDialog.setIndeterminate(true);
	            progressDialog.setOnCancelListener(new Audio102053CancelTaskListener(this));
			    
			    break;
		    }
		   
		    default: {
		        dialog = super.onCreateDialog(id);
		        break;
		    }
	    }
	    
	    return dialog;
	}

	/**
	 * Inflates the screen menu and then the shared default menu. The share provider gets an intent
	 * built now, so it reflects the track at menu creation. The refresh item is kept only when
	 * needRefreshAction is set, and a pending spinner request is applied once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

    	if (this.shareMenuEnabled) {
	   	    final MenuItem shareItem = menu.findItem(R.id.share);
    		
	   	    if (shareItem != null) {
	   	    	final ShareActionProvider actionProvider = (ShareActionProvider)shareItem.getActionProvider();
	    			
	   	    	if (actionProvider != null) {
	   	    		actionProvider.setShareHistoryFileName("share_history.xml");
	   	    		actionProvider.setShareIntent(this.buildShareIntent());
	    		}
	    	}
    	} else {
    		menu.removeItem(R.id.share);
		}
 
        inflater.inflate(R.menu.default_options_menu, menu);
		
	    if (this.needRefreshAction) {
		    refreshItem = menu.findItem(R.id.refresh);
		    
		    if (this.progressPending) {
		    	showRefreshProgress();
		    }
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
	    return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Cancels any running info fetch and drops the service reference and the background image
	 * drawables.
	 */
	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		
		AudioService audioService = this.audioService;
		
		if (this.pendingTask != null) {
		    this.pendingTask.cancel(true);
		    this.pendingTask = null;
	    }

		this.pendingItem = null;
		this.audioService = null;
        if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
        }
	}
	
	/**
	 * Maps the row through listOffset and plays it; negative results are ignored.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int trackPosition = position + listOffset;
		
		if (trackPosition >= 0) {
	        this.playTrack(trackPosition);
	   	}
	   	
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Shuffle items do not mark themselves consumed, so they also reach ActionBarHelper and the
	 * superclass. Repeat items are consumed only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean menuConsumeFlag = false;
		
        switch (item.getItemId()) {
    		case R.id.stop: {
		 	   	final AudioService service = audioService;
		 	   	
	   	    	if (service != null) {
	   	    		startService(new Intent(service.getStopAction(), null, this, service.getClass()));
	   	    	}
		        
	   	    	menuConsumeFlag = true;
    			break;
			}

    		case R.id.refresh: {
		        // Saves the scroll position first so populateList can restore it when the expanded
		        // playlist arrives.
		        savePosition();
				this.expandPlaylist();
		        menuConsumeFlag = true;
				break;
			}
			
		    case R.id.share: {
				this.startActivity(this.buildShareIntent());
				menuConsumeFlag = true;
    			break;
			}

		    case R.id.shuffle_mode_on: {
    			this.setPlaylistMode(PlayOrder.SHUFFLE, null);
    			break;
			}
			
		    case R.id.shuffle_mode_off: {
    			this.setPlaylistMode(PlayOrder.SEQUENTIAL, null);
				break;
			}
			
		   	case R.id.repeat_mode_off: {
		   		if (this.playlist != null) {
			        this.setRepeatMode(RepeatMode.OFF, null);
			        menuConsumeFlag = true;
		   		}
		        
		        break;
		   	}
 
		   	case R.id.repeat_mode_single: {
		   		if (this.playlist != null) {
			        this.setRepeatMode(RepeatMode.ONE_TRACK, null);
			        menuConsumeFlag = true;
		   		}
		        
		        break;
		   	}
			
		   	case R.id.repeat_mode_all: {
		   		if (this.playlist != null) {
			        this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
			        menuConsumeFlag = true;
		   		}
		        
		        break;
		   	}  
    		
    		case R.id.goto_current_track: {
    			if (this.playlist != null) {
    				AudioService service = audioService;
    			}

    			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    			menuConsumeFlag = true;
    			break;
    		}

    		default: {
    			break;
    		}
    	}

		if (!menuConsumeFlag) {
			menuConsumeFlag = ActionBarHelper.handleOptionsItem(this, item);
		}
		
		if (!menuConsumeFlag) {
			menuConsumeFlag = super.onOptionsItemSelected(item);
		}
        
        return menuConsumeFlag;
	}
	
	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
        // Saves scroll position and player state on every pause.
        savePosition();
        this.retainingInstance = false;
	}

	  /**
	   * For the track info dialog (2) it fills each row from the trackInfo fields, hiding any row
	   * whose text is null or empty. For the progress dialog (3) it starts the fetch for
	   * pendingItem. Live streams use the HTML metadata fetch unless the URL failed last time.
	   * Assets are read from the packaged file under the playlist folder, and other items use the
	   * remote info task.
	   */
	  @Override
	  protected void onPrepareDialog(int id, Dialog dialog) {
		  super.onPrepareDialog(id, dialog);
		  
		  if (id == 2) {
				if (this.showingTrackInfo) {
					if (this.trackInfoView != null) {
						TextView v = (TextView)this.trackInfoView.findViewById(R.id.title_text);
						
						if (v != null) {
				            // An empty title shows a placeholder instead.
				            if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
								v.setText(this.trackInfoTitle);
							} else {
					            v.setText(this.getString(R.string.track_has_no_title));
							}
						}
						
						// Artist row
						View view = this.trackInfoView.findViewById(R.id.artist_heading);
						View textFrame = this.trackInfoView.findViewById(R.id.artist_line);
						TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
						
						if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
							if (view != null) {
								view.setVisibility(View.VISIBLE);
							}
							
							if (textFrame != null) {
								textFrame.setVisibility(View.VISIBLE);
							}
							
							if (artistTextView != null) {
								artistTextView.setText(this.trackInfoArtist);
								artistTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (view != null) {
								view.setVisibility(View.GONE);
							}
							
							if (textFrame != null) {
								textFrame.setVisibility(View.GONE);
							}
							
							if (artistTextView != null) {
								artistTextView.setVisibility(View.GONE);
							}
						}
						
						// Album row
						view = this.trackInfoView.findViewById(R.id.album_heading);
						textFrame = this.trackInfoView.findViewById(R.id.album_line);
						TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
						
						if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
							if (view != null) {
								view.setVisibility(View.VISIBLE);
							}
							
							if (textFrame != null) {
								textFrame.setVisibility(View.VISIBLE);
							}
							
							if (albumTextView != null) {
								albumTextView.setText(this.trackInfoAlbum);
								albumTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (view != null) {
								view.setVisibility(View.GONE);
							}
							
							if (textFrame != null) {
								textFrame.setVisibility(View.GONE);
							}
							
							if (albumTextView != null) {
								albumTextView.setVisibility(View.GONE);
							}
						}
						
						// Year row
						view = this.trackInfoView.findViewById(R.id.year_heading);
						textFrame = this.trackInfoView.findViewById(R.id.year_line);
						TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
						
						if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
							if (view != null) {
								view.setVisibility(View.VISIBLE);
							}
							
							if (textFrame != null) {
								textFrame.setVisibility(View.VISIBLE);
							}
							
							if (yearTextView != null) {
								yearTextView.setText(this.trackInfoYear);
								yearTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (view != null) {
								view.setVisibility(View.GONE);
							}
							
							if (textFrame != null) {
								textFrame.setVisibility(View.GONE);
							}
							
							if (yearTextView != null) {
								yearTextView.setVisibility(View.GONE);
							}
						}
						
						// Shoutcast row
						view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
						textFrame = this.trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
						
						if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
							if (view != null) {
								view.setVisibility(View.VISIBLE);
							}
							
							if (textFrame != null) {
								textFrame.setVisibility(View.VISIBLE);
							}
							
							if (shoutcastTextView != null) {
								shoutcastTextView.setText(this.trackInfoShoutcast);
								shoutcastTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (view != null) {
								view.setVisibility(View.GONE);
							}
							
							if (textFrame != null) {
								textFrame.setVisibility(View.GONE);
							}
							
							if (shoutcastTextView != null) {
								shoutcastTextView.setVisibility(View.GONE);
							}
						}
						
						// Description row
						view = this.trackInfoView.findViewById(R.id.description_heading);
						textFrame = this.trackInfoView.findViewById(R.id.description_line);
						TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
						
						if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
							if (view != null) {
								view.setVisibility(View.VISIBLE);
							}
							
							if (textFrame != null) {
								textFrame.setVisibility(View.VISIBLE);
							}
							
							if (descriptionTextView != null) {
								descriptionTextView.setText(this.trackInfoDescription);
								descriptionTextView.setVisibility(View.VISIBLE);
								
							    ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
							    
							    if (scrollView != null) {
								    // Posted to the scroll view's queue so it runs after the view
								    // has been laid out.
								    scrollView.post(new Audio102053ScrollRunnable(this, scrollView));
							    }
						    }
						} else {
							if (view != null) {
								view.setVisibility(View.GONE);
							}
							
							if (textFrame != null) {
								textFrame.setVisibility(View.GONE);
							}
							
							if (descriptionTextView != null) {
								descriptionTextView.setVisibility(View.GONE);
							}
						}
					}					
				}
			} else if (id == 3) {
				AudioItem audioItem = this.pendingItem;
				
				if (audioItem != null) {	
					if (audioItem.getTrackType().isLiveStream()) {
						// Fetch the stream metadata unless this URL failed last time
						if (isDifferentFromLastHtml(audioItem.getUri())) {
						    this.pendingItem = audioItem;
						    Audio102053PlayerCallback callback = new Audio102053PlayerCallback(this, audioItem);
						    HtmlFetchTask task = new HtmlFetchTask(callback);
						    this.pendingTask = task;
						    task.execute(new String[]{audioItem.getUri()});
					    } else {
					    	// A URL that failed before skips the fetch and goes straight to the
					    	// no-metadata path.
					    	this.applyStreamMetadata(audioItem, LoadedTrack.empty());
					    }
					} else {
						this.pendingItem = audioItem;
						Audio102053InfoCallback callback = new Audio102053InfoCallback(this, audioItem);

						if (audioItem.isAsset()) {
							// Read the metadata from the packaged asset
							AssetFetchTask task = new AssetFetchTask(callback);
							this.pendingTask = task;

							try {
								String uri = audioItem.getUri();
								String folder = playlist != null ? playlist.getFolder() : null;
								// A non-empty playlist folder prefixes the asset path, so folder
								// "audio" and uri "t1.mp3" open "audio/t1.mp3".
								String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								this.pendingTask = null;
								this.pendingItem = null;

								if (handler != null) {
									handler.post(new Audio102053ShowTrackRunnable(this, audioItem));
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(callback);
							this.pendingTask = task;
							task.execute(new String[]{audioItem.getUri()});
						}
					}
				} else if (handler != null) {
					// With no pending item, a toast runnable is posted instead.
					handler.post(new Audio102053ToastRunnable(this));
				}
		  	}
	  }

	/**
	 * Checks the submenu item that matches the saved shuffle and repeat modes each time the menu
	 * is shown. Any order other than SEQUENTIAL checks shuffle on.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		
        if (shuffleItem != null) {
        	SubMenu shuffleMenu = shuffleItem.getSubMenu();
        	
            if (shuffleMenu != null) {
    			PlayOrder mode = this.getPlaylistMode();
    			int modeResId = R.id.shuffle_mode_on;
    			
    			if (mode == PlayOrder.SEQUENTIAL) {
    				modeResId = R.id.shuffle_mode_off;
    			}

    			MenuItem modeItem = shuffleMenu.findItem(modeResId);

                if (modeItem != null) {
    				modeItem.setChecked(true);
    			}
    	    }
    	}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();

            if (repeatMenu != null) {
    			RepeatMode mode = this.getRepeatMode();
    			int modeResId;
    			
    			switch (mode) {
    				case OFF: {
    					modeResId = R.id.repeat_mode_off;
    					break;
    				}
    				
    				case ONE_TRACK: {
    					modeResId = R.id.repeat_mode_single;
    					break;
    				}
    				
    				case ALL_TRACKS: {
    					modeResId = R.id.repeat_mode_all;
    					break;
    				}
    				
    				default: {
    					modeResId = R.id.repeat_mode_off;
    					break;
    				}
    			}

    			MenuItem modeItem = repeatMenu.findItem(modeResId);

                if (modeItem != null) {
    				modeItem.setChecked(true);
    			}
            }
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    protected void onRestart() {
        super.onRestart();
        
        if (this.playlistExpandable) {
        	PlaylistStatus status;
        	ActivityHooks.onRestart();
        	
        	status = Audio102053_PlaylistManager.getStatus(this);
			
			// An EXPANDED status triggers a new expansion, and SAVED triggers a reload. 24 * 3600
			// * 1000 = 86,400,000 ms, the same one day as DAY_IN_MILLIS in onCreate. Any other
			// status does nothing.
			if (status == PlaylistStatus.EXPANDED) {
            	this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
	        	// Reload the saved playlist if it's older than one day
	        	this.loadPlaylist(24 * 3600 * 1000);
			}
        }
    }

	/**
	 * Only stores the list state here; onResume applies it.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		this.listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (this.listState != null) {
			this.getListView().onRestoreInstanceState(this.listState);
			this.listState = null;
		}
		
		ActivityHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Writes every field that onCreate reads back, under the same keys. pendingItem is stored only
	 * while a fetch is pending, which is how onCreate detects an interrupted fetch. The dialog's
	 * scroll offset is read from the live view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		listState = this.getListView().onSaveInstanceState();
	    savedInstanceState.putParcelable("listState", listState);
	    
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (this.showingTrackInfo) {
			if (this.trackInfoView != null) {
				View view = this.trackInfoView.findViewById(R.id.scrollview);
				
				if (view != null) {
					this.trackInfoScrollY = view.getScrollY();		            	
					savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the audio service unless it is already bound or a bind was requested. It registers
	 * each of the three receivers that is not yet registered; the null checks pair with onStop,
	 * which unregisters and nulls them. It ends by syncing the seek bar with the service.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
		ActionBarHelper.updateTheme(getSupportActionBar(), themeId);
		
		this.playbackMode = PodcastPreferences.getPlayerType(this);

		// Bind to the player service if we haven't already
		if (!this.serviceBound && !this.bindRequested) {
	    	this.bindRequested = true;
			final Intent intent = new Intent("com.mivoro.surahalbaqara.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivoro.surahalbaqara.extra.PLAYER_TYPE", 0);
	       	this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivoro.surahalbaqara.broadcast.STATE_CHANGED");
			filter.addAction("com.mivoro.surahalbaqara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivoro.surahalbaqara.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivoro.surahalbaqara.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivoro.surahalbaqara.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
            
			this.audioServiceReceiver = new Audio102053$AudioServiceReceiver(this);
			
			if (this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		
		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivoro.surahalbaqara.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivoro.surahalbaqara.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new Audio102053$SetRingtoneReceiver(this);
			
			if (this.setRingtoneReceiver != null) {
				this.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}
		
		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivoro.surahalbaqara.Audio102053.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivoro.surahalbaqara.Audio102053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivoro.surahalbaqara.Audio102053.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivoro.surahalbaqara.Audio102053.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivoro.surahalbaqara.Audio102053.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new Audio102053$PlaylistManagerReceiver(this);
			
			if (this.playlistManagerReceiver != null) {
				this.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
		
		this.updateSeekBar();
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it. It then
	 * unbinds, unregisters every receiver, and clears the cached seek bar and title views so the
	 * next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (this.playlistExpandable && !Audio102053_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		
	    if (this.trackInfoTask != null) {
	    	this.trackInfoTask.cancel(true);
	    	this.trackInfoTask = null;
	    }

	    // Unbinding only when bound or bind requested avoids an exception from unbindService.
	    // bindRequested is reset so onStart binds again.
	    if (this.serviceBound || this.bindRequested) {
	    	this.unbindService(this.audioConnection);
	    	this.serviceBound = false;
	    	this.bindRequested = false;
	    }

		if (this.audioServiceReceiver != null) {
    		this.unregisterReceiver(this.audioServiceReceiver);
    		this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
    		this.unregisterReceiver(this.setRingtoneReceiver);
    		this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
	   		this.unregisterReceiver(this.playlistManagerReceiver);
	    	this.playlistManagerReceiver = null;
		}
		
	    this.trackTitleView = null;
	    this.seekBar = null;

	    // Also drops any pending spinner request, so it is not replayed after a restart.
	    hideRefreshProgress();
		ActivityHooks.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService audioService = this.audioService;
	}
}
