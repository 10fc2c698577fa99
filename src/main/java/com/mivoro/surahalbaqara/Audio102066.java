/*
 * Shows one fixed playlist of audio tracks with playback, shuffle and repeat controls and drives a
 * bound AudioService through start intents. An expandable playlist is loaded, expanded and saved
 * by Audio102066_PlaylistManager; its static current-playlist slot carries the object both ways,
 * and PlaylistManagerReceiver applies the results. onStart binds the service and registers three
 * receivers and onStop undoes both, so broadcasts reach the UI only in between. Shuffle and repeat
 * modes are kept in shared preferences and pushed to both the local and the service's playlist.
 * Track info dialogs are filled by background fetches whose results are posted to the UI thread
 * through uiHandler.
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
import android.graphics.drawable.Drawable;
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

public class Audio102066 extends SherlockListActivity implements View.OnClickListener 
	{
	
	/**
	 * Static, so one instance serves every instance of this activity; onCreate asks it whether the
	 * action bar's home button should act as up for the "list" screen.
	 */
	private static HomeUpHelper themeHelper = new HomeUpHelper();
	
	/**
	 * Starts at -1 and is filled once in onCreate from ActionBarHelper.getThemeId. It is then
	 * passed only to ActionBarHelper, for the theme, the share fallback title and onStart's theme
	 * update, never used as a playlist index.
	 */
	int currentTrackIndex = -1;
	/**
	 * Playlist shown in the list. PlaylistManagerReceiver replaces it after a load or expansion,
	 * and matches against the service's playlist decides whether the controls act through the
	 * service.
	 */
	Playlist playlist = null;
	
    /**
     * Dialog ids for showDialog and onCreateDialog: DIALOG_PROGRESS_INFO starts the track info
     * fetch in onPrepareDialog, and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_INFO = 3;
    
	/**
	 * Cancelled and cleared in onStop.
	 */
	private ProgressTask progressTask;
	/**
	 * Package-visible so AudioServiceReceiver can set its progress; onStop nulls it, and
	 * updateSeekBar and resetSeekBar look it up again.
	 */
	SeekBar seekBar;
	/**
	 * Package-visible time label. setCurrentTimeText finds it lazily, and showCurrentTime does
	 * nothing until it has been found.
	 */
	TextView timeCurrentView;
	
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageView backgroundImage;

	private ImageButton playButton;
	private ImageButton pauseButton;
	
	
	static boolean autoResume = true;

	/**
	 * True when the resource arrays describe a playlist that goes through
	 * Audio102066_PlaylistManager instead of being built in place; kept across recreation in the
	 * saved state.
	 */
	private boolean playlistExpandable;

	// Restore this state after rotation
	private Parcelable listState;
    /**
     * Set true in onRetainNonConfigurationInstance and false in onPause.
     */
    private boolean activityPaused;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from playlistExpandable
     * or restores it.
     */
    private boolean needRefreshAction;
    /**
     * When true, the next updateListAdapter call with a connected service starts track 0 if the
     * service has nothing of this playlist to play, then clears the flag; onCreate resets it to
     * false.
     */
    boolean needsListRefresh;
    /**
     * Refresh menu item kept so the spinner can be set as its action view; null before the menu is
     * built or when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before refreshMenuItem existed, so onCreateOptionsMenu can
	 * show the spinner once the item is there; kept across recreation.
	 */
	private boolean refreshProgressPending;
    /**
     * Added to list positions to get playlist indexes in the click and context menu handlers.
     */
    private int listOffset;

	/**
	 * Created with the activity, so runnables posted to it run on the thread that constructed it;
	 * track info results reach the UI through it.
	 */
	private final Handler uiHandler = new Handler();


	private Audio102066$PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Last text passed to setTrackTitle. It is saved and restored with the activity state, and
	 * compared with the no_track string by AudioServiceReceiver.
	 */
	String statusText;
	
	/**
	 * Bound playback service; null before the connection and after onDestroy, so callers test it
	 * before use.
	 */
	AudioService audioService = null;
	private Audio102066$AudioServiceReceiver audioServiceReceiver;
	/**
	 * Passed to bindService in onStart and playTrack and to unbindService in onStop.
	 */
	private ServiceConnection serviceConnection = new AltPlaybackServiceConnection2(this);
	
	AudioCacheService audioCacheService = null;
	private ServiceConnection playlistServiceConnection = new AltCacheServiceConnection2(this);
	/**
	 * Whether the cache service is connected.
	 */
	boolean serviceBound;
	
	/**
	 * True while the track info dialog should be showing. After a restore it replaces the one-day
	 * maximum age of the playlist request with 0, and onPrepareDialog fills the dialog only while
	 * it is set.
	 */
	boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. It is set before showDialog(DIALOG_PROGRESS_INFO), cleared
     * by showTrackInfo or an asset error, and parcelled into the saved state while non-null.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch; onDestroy cancels it, and a result or an asset error clears it.
     */
    TrackInfoTask trackInfoTask;
	/**
	 * Text fields of the track info dialog, filled by updateTrackInfo and saved and restored with
	 * the activity state; an empty field hides its section.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the track info dialog, saved only while the dialog is showing.
	 */
	int trackInfoScrollY;
	/**
	 * URI of a live stream whose HTML is known to be bad; hasChangedHtml compares against it so
	 * that stream is not fetched again. Volatile makes a write from any thread visible to the next
	 * read here.
	 */
	volatile String lastBadHtml;
	
	private Audio102066$SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Gates for the context menu entries and, for shareMenuEnabled, the share action in the
	 * options menu. The four context menu flags are checked both when the menu is built and when
	 * an entry is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Reloaded in onStart from PodcastPreferences.getPlayerType.
	 */
	private PlayerType preferencesHelper = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, instead of creating a new toast for each message.
	 */
	private Toast toast = null;
	
	boolean pendingRefresh = false;
	
    /**
     * Blinks the current time: blinkCurrentTime starts it and showCurrentTime stops it.
     */
    AutoHideController progressIndicator = new AutoHideController(new AltCursorBlinkRunnable(this));
    
	/**
	 * While the service is playing, updateSeekBar posts this on the seek bar with a 1000 ms delay.
	 */
	Runnable seekUpdater = new AltProgressUpdateRunnable2(this);
	
    /**
     * serviceStarted and bindRequested together decide whether onStart binds and onStop unbinds;
     * playTrack binds again while serviceStarted is false.
     */
    boolean serviceStarted = false;
	private boolean bindRequested = false;
	boolean bindingDone;
	
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;

	/**
	 * Content view of the track info dialog, inflated in onCreateDialog and read by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

	
	@Override
	public void onBackPressed() {
		// The hooks run before the superclass handles the back press.
		ActivityHooks.onBackPressed(this);
		
		super.onBackPressed();
	    }
	
	/**
	 * Dispatches control clicks by view id. Play, pause and stop need a connected service.
	 * Previous and next go through the service only when it is playing this playlist; otherwise
	 * they move the local cursor and redraw the list. The shuffle and repeat boxes step through
	 * the stored modes.
	 */
	@Override
	public void onClick(View v) {
	    if (v == null)
	    	return;
	    
		AudioService service = audioService;
		
		int id = v.getId();
		if (id == R.id.play) {
			if (service != null) {
	            // The service is handed the current playlist and refreshed before the play intent,
	            // which carries the playlist's current index, or 0 with no playlist.
	            service.setPlaylist(playlist);
	            service.refresh();
		    	Intent playIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
				playIntent.putExtra("com.mivoro.surahalbaqara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivoro.surahalbaqara.extra.PLAYER_TYPE", 0);
		    	startService(playIntent);
			}
		} else if (id == R.id.pause) {
			if (service != null) {
				startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
			}
		} else if (id == R.id.stop) {
			if (service != null) {
				startService(new Intent(service.getStopAction(), null, this, service.getClass()));
			}
		} else if (id == R.id.prev) {
	        // isPlayingPlaylist is true only with a service, so service is non-null in this
	        // branch.
	        if (isPlayingPlaylist()) {
	            startService(new Intent(service.getPreviousAction(), null, this, service.getClass()));
	        } else {
	            if (playlist != null) {
	                playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
	            } else {
	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	        }
		} else if (id == R.id.next) {
	        if (isPlayingPlaylist()) {
	            startService(new Intent(service.getNextAction(), null, this, service.getClass()));
	        } else {
	            if (playlist != null) {
	                // Only the cursor moves here, without starting playback; the adapter redraw
	                // shows the moved cursor.
	                playlist.next(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
	            } else {
	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	        }
		} else if (id == R.id.indicator_shuffle_box) {
			// The boxes toggle between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
			PlayOrder shuffleMode = getShuffleMode();
			if (shuffleMode == PlayOrder.SEQUENTIAL) {
				setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat_box) {
			RepeatMode repeatMode = getRepeatMode();
			
			// Each click moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
			// OFF, with a toast naming the new mode.
			switch (repeatMode) {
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
	
	// Context menu
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Builds the long-press menu for a row. Each entry's id is the raw list position and its
		// group names the action; onContextItemSelected adds listOffset again to reach the
		// playlist item.
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		
		// Example: row 3 with listOffset 0 gives index 3. An invalid index or a missing playlist
		// adds no entries at all.
		int realIndex = info.position + listOffset;
		
	    if (playlist != null && playlist.isValidIndex(realIndex)) {
	        AudioItem item = playlist.getItem(realIndex);
    	    if (item != null) {
    	        menu.setHeaderTitle(item.getTitle());
        		// Track info (group 6) is offered only when the item exists; the other entries
        		// need only a valid index and their flag.
        		menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
    	    } else {
    	        menu.setHeaderTitle(R.string.audio_context_menu_title);
    	    }
    		// A ringtone also needs a phone radio; see hasTelephony.
    		if (ringtoneEnabled && hasTelephony()) {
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
	 * Runs the action chosen in the context menu. The group id picks the action, and the item id
	 * is the list position, offset by listOffset. An id of -1 and unknown groups go to the
	 * superclass; known groups return true even when their action does nothing.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
	    boolean result = true;
	    
		int menuId = item.getItemId(); 
		if (menuId != -1) {
			int rawIndex = menuId;
			int realIndex = listOffset + rawIndex;
            result = true;
			
			switch (item.getGroupId())
			{
			case 1: /* Set as 'Ringtone' */
				// Each sound entry checks its flag again before setAsSound, which runs its own
				// storage, stream and telephony checks.
				if (ringtoneEnabled) {
					setAsSound(realIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: /* Set as 'Notification sound' */
				if (notificationEnabled) {
					setAsSound(realIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: /* Set as 'Alarm Sound' */
				if (alarmEnabled) {
					setAsSound(realIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4: /* Share */
				if (shareEnabled) {
					Intent shareIntent = null;
					
					if (playlist != null) {
					    AudioItem selectedItem = playlist.getItem(realIndex);
				        if (selectedItem != null) {
	    	                String text = buildNowPlayingText(selectedItem);
	    	                
	    	                // buildNowPlayingText returns empty for an item with neither title nor
	    	                // URI; the screen title is then shared instead.
	    	                if (text.length() == 0) {
	    	                    text = getString(R.string.listening_to, ActionBarHelper.getTitle(this, currentTrackIndex));
	    	                }
							
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				        } else {
				            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				        }
					} else {
				        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				    }
					
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6: /* Track Info */
			    if (playlist != null) {
			        AudioItem selectedItem = playlist.getItem(realIndex);
				    if (selectedItem != null) {
        	            
        	            // The item has to be set before showDialog, because onPrepareDialog reads
        	            // it to start the fetch.
        	            pendingTrackInfoItem = selectedItem;
        		        showDialog(DIALOG_PROGRESS_INFO);
				    }
        	    }
				break;
			case 11: /* Cache and autoplay */
			    if (playlist == null)
			        break;
			    
			    AudioItem selectedItem = playlist.getItem(realIndex);
			    if (selectedItem == null)
			        break;
			    
			    // Caching applies only to downloadable items that are not live streams.
			    if (!selectedItem.isDownloadable() || selectedItem.getTrackType().isLiveStream())
			        break;
			    
			    // With the cache service connected the call is direct; otherwise a DOWNLOAD intent
			    // carries the URI and the autoplay flag, here true.
			    if (audioCacheService != null) {
			        audioCacheService.downloadAudio(selectedItem.getUri(), false, true);
			    } else {
					Intent cacheIntent = new Intent("com.mivoro.surahalbaqara.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.mivoro.surahalbaqara.extra.FROM_URI", selectedItem.getUri());
					cacheIntent.putExtra("com.mivoro.surahalbaqara.extra.AUTOPLAY", true);
					startService(cacheIntent);
			    }
				break;
			case 12: /* Cache but don't autoplay */
			    if (playlist == null)
			        break;
			    
			    selectedItem = playlist.getItem(realIndex);
			    if (selectedItem == null)
			        break;
			    
			    if (!selectedItem.isDownloadable() || selectedItem.getTrackType().isLiveStream())
			        break;
			    
			    if (audioCacheService != null) {
			        // Same as the autoplay case, with the flag false.
			        audioCacheService.downloadAudio(selectedItem.getUri(), false, false);
			    } else {
					Intent cacheIntent = new Intent("com.mivoro.surahalbaqara.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.mivoro.surahalbaqara.extra.FROM_URI", selectedItem.getUri());
					cacheIntent.putExtra("com.mivoro.surahalbaqara.extra.AUTOPLAY", false);
					startService(cacheIntent);
			    }
			    break;
			case 13: /* Cancel cacheing */
			    if (playlist == null)
			        break;
			    
			    // Cancelling needs the connected cache service; there is no intent for this case.
			    if (audioCacheService == null)
			        break;
			    
			    selectedItem = playlist.getItem(realIndex);
			    if (selectedItem == null)
			        break;
			    
			    audioCacheService.cancelDownload(selectedItem.getUri());
			    break;
			case 14: /* Manual playback (default) */
			    playTrack(realIndex);
			    break;
			case 15: /* Manual playback (stream) */
			    playTrack(realIndex);
			    break;
			case 16: /* Rewind */
			    if (audioService == null)
			        break;
			    if (playlist == null)
			        break;
			    
                // Acts only when this list is the service's playlist and the row is its current
                // track; the pause intent then follows.
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(realIndex)) {
                    audioService.refresh();
                    audioService.setAutoResume(false);    // auto-resume must be false
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
			    break;
			case 17: /* Fast Forward */
			    if (audioService == null)
			        break;
			    if (playlist == null)
			        break;
			    
                // Same guard as rewind, but the stop action is sent.
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(realIndex)) {
                    audioService.refresh();
                    audioService.setAutoResume(false);    // auto-resume must be false
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
			    break;
			    
			case 18: /* Reset */
			    if (audioService == null)
			        break;
			    if (playlist == null)
			        break;
			    
			    // On the service's current track, the resume position and, when possible, the
			    // cached progress go to 0. On any other track only the cached progress can be
			    // reset. The list redraws whenever the current track was reset or the cache
			    // service was present.
			    boolean refreshList = false;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(realIndex)) {
                    audioService.refresh();
                    audioService.setAutoResume(false);    // auto-resume must be false
                    audioService.setResumePosition(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getCacheKey(realIndex), 0);
                    }
                    refreshList = true;
                } else {
                	if (audioCacheService != null) {
                		audioCacheService.setProgress(playlist.getCacheKey(realIndex), 0);
                        refreshList = true;
                	}
                }
	            
                if (refreshList) {
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
                }
                
                break;
			case 19: /* Delete cache */
			    if (playlist == null)
			        break;
			    
			    AudioItem audioItem = playlist.getItem(realIndex);
			    if (audioItem == null)
			        break;
			    
			    // Deletes directly while the cache service is connected, else sends a DELETE
			    // intent carrying the URI.
			    if (audioCacheService != null) {
			        audioCacheService.deleteCache(audioItem.getUri());
			    } else {
					Intent cacheIntent = new Intent("com.mivoro.surahalbaqara.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.mivoro.surahalbaqara.extra.FROM_URI", audioItem.getUri());
					startService(cacheIntent);
			    }
                
                break;
			default:
                result = super.onContextItemSelected(item);				
				break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}
	
	/**
	 * Builds the screen and obtains the playlist. Views and click listeners are wired first, then
	 * saved state restores the dialog and title fields. Finally the playlist is requested from the
	 * manager when expandable, built from the resource arrays when not, or nothing is requested
	 * while a manager job is already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		setContentView(R.layout.audio_list);

		// The control panel is inflated from a stub; a failed inflate hides the stub.
		ViewStub controlPanelStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlPanelStub != null) {
			controlPanelStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated panel with the id from its own layout.
			controlPanelStub.setInflatedId(ViewStub.NO_ID);
			View controlPanel = controlPanelStub.inflate();
			if (controlPanel == null) {
				controlPanelStub.setVisibility(View.GONE);
			} else {
				TextView titleView = (TextView)controlPanel.findViewById(R.id.track_title);
				if (titleView != null) {
					try {
						// A parse failure is swallowed and leaves the layout's colour.
						int color = ColorParser.parse("#bebebe");
						titleView.setTextColor(color);
					} catch (IllegalArgumentException e) {}
				}
			}
		}

		// Buttons are looked up only when not already set; updatePlayPauseButtons uses the same
		// lazy lookup.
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
		
		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}
		
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}
		
		// Filled only while still -1, so a value set earlier is kept. It is the index passed to
		// ActionBarHelper for the action bar title and the share fallback text.
		if (currentTrackIndex == -1) {
			currentTrackIndex = ActionBarHelper.getThemeId(this);
		}
		
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ActionBarHelper.setupActionBar(ab, false, themeHelper.shouldUseHomeAsUp(this, "list"));
			ActionBarHelper.applyTheme(this, ab, currentTrackIndex);
		}
		
		ListView listView = getListView();
		// Enables the long-press menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
	    	ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio102066_background_image);
	    }
		
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
		    frostingView.setBackgroundColor(0x7f333333);
		}

		boolean fetchStartupFeeds = false;
		
		// Restores the fields written by onSaveInstanceState; the keys, including LastBad7Html,
		// must match those written there.
		if (savedInstanceState != null) {
		    showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		    lastBadHtml = savedInstanceState.getString("LastBad7Html");
		    String content2 = "got mLastBad7Html: " + lastBadHtml;
		    pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
		    // True when a track info fetch was pending or the dialog was showing; the playlist
		    // request below then passes a maximum age of 0 instead of one day.
		    fetchStartupFeeds = pendingTrackInfoItem != null ? true : showingTrackInfo;
		    trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		    trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		    trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		    trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		    trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		    trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		    trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// A restored title is pushed to the view at once.
				setTrackTitle(statusText);
			}
		    refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
		    playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		needsListRefresh = false;
		// With no manager job running, an expandable playlist is requested from its file, and a
		// plain one is built from the resource arrays and shown at once.
		if (!Audio102066_PlaylistManager.isLoadingOrExpanding(this)) {
    		playlistExpandable = Playlist.isExpandable(this, R.array.Audio102066_track_types, R.array.Audio102066_track_files);
    		if (playlistExpandable) {
    			// Show the refresh action
    			needRefreshAction = true;
    			
    			// Maximum age in milliseconds: a plain start allows DateUtils.DAY_IN_MILLIS
    			// (86,400,000), while a restore with a pending or shown track info dialog passes
    			// 0.
    			requestPlaylist(!showingTrackInfo && !fetchStartupFeeds ? DateUtils.DAY_IN_MILLIS : 0);
    		} else {
    			// The stored shuffle and repeat modes are applied, so the list starts in the saved
    			// order.
    			playlist = new PlaylistBuilder(this)
    					.setId("Audio102066/playlist_548378_495624_102066")
						.setResources(this, R.array.Audio102066_track_files, R.array.Audio102066_track_titles,
                                R.array.Audio102066_track_descriptions, R.array.Audio102066_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlayOrder(getShuffleMode())
						.setRepeatMode(getRepeatMode())
						.setOwnerClass(this.getClass().getName())
    					.build();
				updateListAdapter(listView);
    		}
		} else {
		    // A manager job is already running, so nothing is requested here. A fresh start still
		    // works out whether the refresh action is needed, while a restore keeps the saved
		    // flags.
		    if (savedInstanceState == null) {
	    		playlistExpandable = Playlist.isExpandable(this, R.array.Audio102066_track_types, R.array.Audio102066_track_files);
    			needRefreshAction = playlistExpandable;
		    }
		    
			// Shows the spinner for an expansion already in progress, or marks it pending until
			// the menu exists.
			if (Audio102066_PlaylistManager.isExpanding(this)) {
				showProgressIndicator();
			}
		}
		
		// The volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    
		ActivityHooks.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		ThemeApplier.apply(this);
		
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
	  activityPaused = true;  // set the flag here...
	  return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Creates each dialog the first time showDialog asks for its id; onPrepareDialog fills it
	 * again on every showing, which is why the track info view is kept in trackInfoView.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;

		switch (id) {
		case DIALOG_ABOUT:
			dialog = AboutDialogs.createAboutDialog(this);
			break;
		case DIALOG_TRACK_INFO:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new AltTrackInfoOkListener(this))
				.setOnCancelListener(new AltTrackInfoCancelListener(this))
				.create();
			break;
		case DIALOG_PROGRESS_INFO:
			// Indeterminate spinner shown while onPrepareDialog's fetch runs; cancelling it runs
			// ProgressCancelListener.
			ProgressDialog dialog2 = new ProgressDialog(this);
			dialog = dialog2;
			dialog2.setMessage(getString(R.string.getting_track_info));
			dialog2.setIndeterminate(true);
			dialog2.setOnCancelListener(new ProgressCancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	/**
	 * Fills the dialog fields from a fetched result. Example: item title "I" with song "S" gives
	 * "I", two line separators, then "S"; an empty song title leaves just "I". A non-zero status
	 * reads online, followed by listener counts, peak, maximum and bitrate, one per line. Artist,
	 * album and year are always cleared, and the description comes from the item.
	 */
	void updateTrackInfo(AudioItem selectedItem, LoadedTrack trackInfo) {
        // Compared by reference with the shared empty result, which is handled like null.
        if (trackInfo != null && trackInfo != LoadedTrack.empty()) {
            String crlf = System.getProperty("line.separator");
            String temp = trackInfo.getSongTitle();
            if (temp.length() > 0) {
                trackInfoTitle = selectedItem.getTitle() + crlf + crlf + temp;
            } else {
                trackInfoTitle = selectedItem.getTitle();
            }
            StringBuffer shoutcastDescription = new StringBuffer();
            shoutcastDescription.append(trackInfo.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(crlf);
            shoutcastDescription.append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.getCurrentListeners()), Integer.valueOf(trackInfo.getUniqueListeners()))).append(crlf);
            shoutcastDescription.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.getPeakListeners()))).append(crlf);
            shoutcastDescription.append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.getMaxListeners()))).append(crlf);
            shoutcastDescription.append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.getBitrate())));
            trackInfoShoutcast = new String(shoutcastDescription);
        } else {
            trackInfoTitle = selectedItem.getTitle();
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
		trackInfoDescription = selectedItem.getDescription();
	}

	/**
	 * Clears the fetch state so it is no longer saved as pending, then posts the display step to
	 * the UI thread.
	 */
	void showTrackInfo(AudioItem item, LoadedTrack trackInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new AltPlayTrackRunnable(this, item, trackInfo));
		}
	}

	/**
	 * True only with a connected cache service, a non-empty URI and an existing file at the path
	 * the service gives for it.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

    /**
     * Runs on every showing of a dialog. For track info it fills title, artist, album, year,
     * stream figures and description, hiding a section's heading, line and text when its value is
     * empty. For the progress dialog it starts a fetch of the kind that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless showingTrackInfo is set.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        // An empty title still shows, with the track_has_no_title text.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }                    
                View valueHeading = trackInfoView.findViewById(R.id.artist_heading);
                View valueBar = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (valueHeading != null) {
                        valueHeading.setVisibility(View.VISIBLE);
                    }
                    if (valueBar != null) {
                        valueBar.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (valueHeading != null) {
                        valueHeading.setVisibility(View.GONE);
                    }
                    if (valueBar != null) {
                        valueBar.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                valueHeading = trackInfoView.findViewById(R.id.album_heading);
                valueBar = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (valueHeading != null) {
                        valueHeading.setVisibility(View.VISIBLE);
                    }
                    if (valueBar != null) {
                        valueBar.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (valueHeading != null) {
                        valueHeading.setVisibility(View.GONE);
                    }
                    if (valueBar != null) {
                        valueBar.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                valueHeading = trackInfoView.findViewById(R.id.year_heading);
                valueBar = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (valueHeading != null) {
                        valueHeading.setVisibility(View.VISIBLE);
                    }
                    if (valueBar != null) {
                        valueBar.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (valueHeading != null) {
                        valueHeading.setVisibility(View.GONE);
                    }
                    if (valueBar != null) {
                        valueBar.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                valueHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                valueBar = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (valueHeading != null) {
                        valueHeading.setVisibility(View.VISIBLE);
                    }
                    if (valueBar != null) {
                        valueBar.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (valueHeading != null) {
                        valueHeading.setVisibility(View.GONE);
                    }
                    if (valueBar != null) {
                        valueBar.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                valueHeading = trackInfoView.findViewById(R.id.description_heading);
                valueBar = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (valueHeading != null) {
                        valueHeading.setVisibility(View.VISIBLE);
                    }
                    if (valueBar != null) {
                        valueBar.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll runnable is posted, so it runs after this pass has set the
                        // new description.
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new ScrollToBottomRunnable(this, scrollView));
                        }
                    }
                } else {
                    if (valueHeading != null) {
                        valueHeading.setVisibility(View.GONE);
                    }
                    if (valueBar != null) {
                        valueBar.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS_INFO) {
            AudioItem item = pendingTrackInfoItem;
            
            if (item != null) {
    	        // A live stream is fetched only when its URI differs from lastBadHtml; a known-bad
    	        // URI shows the empty result at once.
    	        if (item.getTrackType().isLiveStream()) {
    	            if (hasChangedHtml(item.getUri())) {
        	            pendingTrackInfoItem = item;
                        AltItemLoadCallback callback = new AltItemLoadCallback(this, item);
                        trackInfoTask = new HtmlFetchTask(callback);
                        ((HtmlFetchTask)trackInfoTask).execute(new String[] { item.getUri() });
    	            } else {
                        // No sense hammering the server if we already know it's
    	                // in a bad state.
                        showTrackInfo(item, LoadedTrack.empty());
    	            }
    	        } else {
    	            pendingTrackInfoItem = item;
        	        AssetFileDescriptor asset = null;
        	        MetadataCallback exoCallback = new MetadataCallback(this, item);
        	        // Assets are opened as file descriptors. Example: folder "audio" and URI
        	        // "a.mp3" give "audio/a.mp3"; a null or empty folder leaves the URI as it is.
        	        if (item.isAsset()) {
        	            trackInfoTask = new AssetFetchTask(exoCallback);
                        try {
                            String assetPath = item.getUri();
                            String assetFolder = playlist != null ? playlist.getFolder() : null;
                           
                            if (assetFolder != null && !"".equals(assetFolder)) {
                               assetPath = assetFolder + "/" + assetPath;
                            }
                            
                            asset = getAssets().openFd(assetPath);
                            ((AssetFetchTask)trackInfoTask).execute(new AssetFileDescriptor[] { asset });
                        } catch (IOException e) {
                            // If opening fails, the fetch state is cleared and an error runnable
                            // is posted instead of a result.
                            e.printStackTrace();
                            trackInfoTask = null;
    	                    pendingTrackInfoItem = null;        	                    
	                        if (uiHandler != null) {
	                            uiHandler.post(new PostErrorRunnable(this, item));
	                        }
                        }
        	        } else {
    	                // Items that are neither live streams nor assets are fetched by URI.
    	                trackInfoTask = new RemoteInfoTask(exoCallback);
                        ((RemoteInfoTask)trackInfoTask).execute(new String[] { item.getUri() });
        	        }
    	        }
            } else {
                // With no pending item, PostNullRunnable is posted instead of a fetch.
                if (uiHandler != null) {
                    uiHandler.post(new PostNullRunnable(this));
                }
            }
        }
    }
    
	
	/**
	 * Inflates the audio menu, then the default one. The share provider gets an intent built now,
	 * so its text reflects the track at menu creation. The refresh item is kept only when
	 * needRefreshAction is set, and a spinner requested earlier is shown on it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuEnabled) {
			MenuItem shareItem = (MenuItem)menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);
		
		if (needRefreshAction) {
			refreshMenuItem = (MenuItem)menu.findItem(R.id.refresh);
	        if (refreshProgressPending) {
	        	showProgressIndicator();
	        }
		} else {
		    refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Runs the hooks, cancels the track info fetch, and drops the service reference and the
	 * background image drawables.
	 */
	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		
        super.onDestroy();

        AudioService tempService = audioService;
        
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        
        // Both drawables are cleared before the view reference is dropped.
        if (backgroundImage != null) {
        	backgroundImage.setImageDrawable(null);
        	backgroundImage.setBackgroundDrawable(null);
        	backgroundImage = null;
        }
	}
	
	// Handle the item click, not the 'select' click
	@Override
	protected void onListItemClick(ListView listView, View itemView, int position, long id) {
		// Row position plus listOffset gives the playlist index; negative indexes are ignored.
		int index = listOffset + position;
		if (index >= 0) {
			playTrack(index);
		}
	    
		super.onListItemClick(listView, itemView, position, id);
	}
	
	/**
	 * Handles stop, refresh, share, shuffle, repeat and go-to items. Anything not marked handled
	 * goes to ActionBarHelper.handleOptionsItem, then to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
        switch (item.getItemId()) {
        case R.id.stop:
        	if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        	}
        	handled = true;
        	break;
        case R.id.refresh:
        	// The list position is stored first, so updateListAdapter can restore it when the
        	// expanded playlist arrives.
        	saveListPosition();
        	expandPlaylist();
            handled = true;
            break;

        case R.id.share:
			startActivity(createShareIntent());
            handled = true;
            break;

        // Shuffle items leave handled false, so ActionBarHelper.handleOptionsItem and the superclass still
        // see them.
        case R.id.shuffle_mode_on:
            setShuffleMode(PlayOrder.SHUFFLE, null);
            break;
            
        case R.id.shuffle_mode_off:
            setShuffleMode(PlayOrder.SEQUENTIAL, null);
            break;
            
        case R.id.repeat_mode_off:
            // Repeat items count as handled only with a playlist; without one they fall through to
            // ActionBarHelper and the superclass.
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
            if (playlist != null) {
                AudioService service = audioService;
            }
            // This item always shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        default:
            break;
        }
        
        return handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);		
	}

	/**
	 * Every pause writes the list position and the playlist's state and index to preferences.
	 */
	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);

		super.onPause();
		
		saveListPosition();
		
		activityPaused = false;  // activity going away, turn off the flag
	}
	
	/**
	 * Checks the shuffle and repeat submenu items that match the stored modes; an unknown repeat
	 * mode checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = (MenuItem)menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				int checkedId = getShuffleMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkedItem = (MenuItem)shuffleSubMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatItem = (MenuItem)menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				
		        int checkedId;
		        
		        switch (repeatMode) {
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
		        
				MenuItem checkedItem = (MenuItem)repeatSubMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * After a stop, an expandable playlist is refreshed from the manager's stored status. EXPANDED
	 * expands again and SAVED reloads with a one-day maximum age; any other status requests
	 * nothing.
	 */
	@Override
	protected void onRestart() {
	    super.onRestart();

	    if (playlistExpandable) {
	    	ActivityHooks.onRestart();
            PlaylistStatus playlistStatus = Audio102066_PlaylistManager.readStatus(this);
            if ((playlistStatus == PlaylistStatus.EXPANDED)) {
            	expandPlaylist();
        	} else if ((playlistStatus == PlaylistStatus.SAVED)) {
	            requestPlaylist(DateUtils.DAY_IN_MILLIS);
	        }
	    }
	}
	
	/**
	 * Only the list scroll state is read here; onResume applies it.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restore UI state
        listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Applied once and then cleared, so a later resume keeps the current scroll.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityHooks.onResume(this);
	}
	
	/**
	 * Writes the fields onCreate restores, so the key names must stay in step with it; the list
	 * state is also kept in listState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is showing and its view exists;
        // otherwise a restore reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds the playback service and registers the three receivers, each only if not already done,
	 * then syncs the seek bar. onStop reverses each step, so repeated start/stop cycles never
	 * register a receiver twice.
	 */
	@Override
	protected void onStart() {
	    super.onStart();

		ActivityHooks.onStart(this);

		ActionBarHelper.updateTheme(getSupportActionBar(), currentTrackIndex);

		preferencesHelper = PodcastPreferences.getPlayerType(this);

		// bindRequested blocks a second bind until onStop clears it.
		if (!serviceStarted && !bindRequested) {
			bindRequested = true;
			Intent bindIntent = new Intent("com.mivoro.surahalbaqara.audio.action.START", null, this,
					AudioService.class);
			// PLAYER_TYPE 0 matches the play intent sent by onClick.
			bindIntent.putExtra("com.mivoro.surahalbaqara.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			// The filter lists every action AudioServiceReceiver handles; adding CATEGORY_DEFAULT
			// lets broadcasts that carry that category match.
			IntentFilter filter = new IntentFilter("com.mivoro.surahalbaqara.broadcast.STATE_CHANGED");
			filter.addAction("com.mivoro.surahalbaqara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivoro.surahalbaqara.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivoro.surahalbaqara.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivoro.surahalbaqara.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    
			audioServiceReceiver = new Audio102066$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivoro.surahalbaqara.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivoro.surahalbaqara.SetRingtoneService.ERROR");	        
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new Audio102066$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Covers every result PlaylistManagerReceiver switches on.
			IntentFilter filter = new IntentFilter("com.mivoro.surahalbaqara.Audio102066.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivoro.surahalbaqara.Audio102066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivoro.surahalbaqara.Audio102066.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivoro.surahalbaqara.Audio102066.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivoro.surahalbaqara.Audio102066.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    
			playlistManagerReceiver = new Audio102066$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// If the service is not connected yet, this only disables the seek bar.
		updateSeekBar();
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * unbinds, unregisters the receivers and drops the view references, so later lookups find
	 * fresh views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Audio102066_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
    	
		if (progressTask != null) {
			progressTask.cancel(true);
			progressTask = null;
		}
		// Unbinds if bound or a bind is pending, then clears both flags so the next onStart binds again.
		if (serviceStarted || bindRequested) {
			unbindService(serviceConnection);
			serviceStarted = false;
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
		
		// Nulling these makes setTrackTitle and updateSeekBar look the views up again, and lets
		// updateSeekBar push the service's title on the next start.
		trackTitleView = null;
		
		seekBar = null;
		
		hideProgressIndicator();
		
		ActivityHooks.onStop(this);
	}	
	
	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}
	
	/**
	 * Makes a row the current track and starts it on the service. The index is set on the local
	 * playlist, the service is handed that playlist, and a play intent with TRACK_INDEX is sent;
	 * the same intent binds the service when it is not started. Nothing plays when the adapter row
	 * is null or no service is connected, and a list adapter must already be set.
	 */
	void playTrack(int rawIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(rawIndex);
		}
		
	    AudioItem item = (AudioItem)getListAdapter().getItem(rawIndex);
		if (item != null) {
	        AudioService service = audioService;
	        if (service != null) {
	            service.setPlaylist(playlist);
	            service.refresh();
				service.setAutoResume(false);    // auto-resume must be false
		    	Intent manualIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
				manualIntent.putExtra("com.mivoro.surahalbaqara.extra.TRACK_INDEX", rawIndex);
		    	startService(manualIntent);
				
				// Cleared so the next updateSeekBar pushes the new track's title.
				trackTitleView = null;
	
				// Without a started service, the service is bound with the play intent; otherwise
				// the seek bar is refreshed at once.
				if (!serviceStarted) {
					bindRequested = true;
					bindService(manualIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
	        }
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String msg) {
	    if (msg == null || msg.length() <= 0)
	        return;
	    
	    if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    }
	    
		if (toast != null) {
			toast.setText(msg);
			toast.show();
		}
	}
	
	/**
	 * True when there is no TelephonyManager; false only for PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		
	    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		
		return result;
	}
	
	/**
	 * True for a non-null URI that differs from lastBadHtml, and false for null or the known-bad
	 * URI. Example: lastBadHtml null and URI "u" give true.
	 */
	boolean hasChangedHtml(String html) {
	    boolean result = false;
	    
	    if (html != null && !html.equals(lastBadHtml)) {
	        result = true;
	    }
	    
	    return result;
	}
	
	/**
	 * The playlist is placed in the manager's static slot before SAVE starts, because the intent
	 * carries only the file name.
	 */
	final void savePlaylist() {
		Intent saveIntent = new Intent("com.mivoro.surahalbaqara.Audio102066.PlaylistManager.action.SAVE", null,
				this, Audio102066_PlaylistManager.class);
		saveIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", "Audio102066_playlist.json");
		Audio102066_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	/**
	 * Starts a rebuild of the playlist from the resource arrays. A bare playlist with the same id
	 * and the current modes goes into the manager's slot, the intent passes the array resource
	 * ids, the file name and the save-after flag, and the spinner is shown until
	 * PlaylistManagerReceiver hides it.
	 */
	final void expandPlaylist() {
		Intent fetchIntent = new Intent("com.mivoro.surahalbaqara.Audio102066.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio102066_PlaylistManager.class);
		// Recreate the playlist
		Playlist movedPlaylist = new PlaylistBuilder(this)
				.setId("Audio102066/playlist_548378_495624_102066")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlayOrder(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setOwnerClass(this.getClass().getName())
				.build();
		// If the build fails, a toast is shown and the list is redrawn with the existing playlist.
		if (movedPlaylist != null) {
			Audio102066_PlaylistManager.setCurrentPlaylist(movedPlaylist);
			fetchIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102066_track_files);
			fetchIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102066_track_titles);
			fetchIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102066_track_descriptions);
			fetchIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102066_track_types);
			fetchIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", "Audio102066_playlist.json");
			fetchIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(fetchIntent);
			showProgressIndicator();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist ,Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}
	
	/**
	 * Asks the manager to load the saved playlist file with the given maximum age in milliseconds.
	 * PlaylistManagerReceiver handles the reply and falls back to expandPlaylist on
	 * PLAYLIST_NOT_LOADED.
	 */
	private void requestPlaylist(long maxAgeMs) {
		Intent loadIntent = new Intent("com.mivoro.surahalbaqara.Audio102066.PlaylistManager.action.LOAD", null, this,
				Audio102066_PlaylistManager.class);
		loadIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", "Audio102066_playlist.json");
		loadIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAgeMs);
		startService(loadIntent);
	}
	
	/**
	 * Creates the adapter on first use and otherwise points it at the current playlist, then
	 * restores the scroll position saved by saveListPosition. If needsListRefresh is set and a
	 * service is connected, it starts track 0 when the service is idle, or active on another
	 * playlist, and clears the flag.
	 */
	void updateListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio102066));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			
			// The listIndex and listTop keys are written by saveListPosition; with nothing stored
			// yet, the list goes to row 0 with offset 0.
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, top);
			}
			
		    if (needsListRefresh && playlist != null && audioService != null) {
		        boolean playlistCurrent = playlist.matches(audioService.getPlaylist());
		        if (audioService.isIdle() || (audioService.isActive() && !playlistCurrent)) {
		            // No current track.  So pick one.
		            playTrack(0);
		        }
		        needsListRefresh = false;
		    }
		}
	}

	// Hands the service the given playlist, keeping its current track and state where possible
	void syncServicePlaylist(Playlist destPlaylist) {
		// Skipped with no service or no destination playlist. If the service holds another
		// playlist object that does not match, the service is left alone. For a match, the
		// service's current index is kept while it still points at the service's current item;
		// otherwise that item is looked up in the destination, first as an item and then by URI.
		// Example: service index 4, but the playing item now sits at 6 in the new list, so the
		// destination's index becomes 6.
		if (audioService != null && destPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.matches(destPlaylist)) {
						return;
					}
					int currentTrack = servicePlaylist.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						// Current track has changed while getting new playlist.
						AudioItem selectedItem = audioService.getCurrentItem();
						if (selectedItem != null) {
							currentTrack = destPlaylist.indexOf(selectedItem);
							if (currentTrack == -1) {
								currentTrack = destPlaylist.indexOfUri(selectedItem.getUri());
							}
						} else {
							currentTrack = -1;
						}
					}
					// An index that is still -1 or out of range leaves the destination's own
					// index.
					if (destPlaylist.isValidIndex(currentTrack)) {
						destPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The service's player state is copied before the hand-over.
				destPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(destPlaylist);
			audioService.refresh();
		}
	}
	
	/**
	 * Stores the first visible row and its top offset, plus the player state name and current
	 * index; commit finishes the write before returning.
	 */
	private void saveListPosition() {
		// Save our position in the list
	    int next = getListView().getFirstVisiblePosition();
	    
	    View firstView = getListView().getChildAt(0);
	    int top = firstView == null ? 0 : firstView.getTop();

	    SharedPreferences prefs = getPreferences(0);
	    if (prefs != null) {
	      SharedPreferences.Editor editor = prefs.edit();
	      if (editor != null) {
	        editor.putInt("listIndex", next);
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
	 * Pause shows only when asked for and this playlist is the one playing; otherwise play shows.
	 * When both buttons exist, exactly one of them is visible.
	 */
	void updatePlayPauseButtons(boolean showPause) {
		boolean pause = showPause;
		if (pause && isPlayingPlaylist()) {
			pause = true;
		} else {
			pause = false;
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (pause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (pause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stops the blinking and forces the time visible; does nothing until the time view has been
	 * found.
	 */
	void showCurrentTime() {
		if (progressIndicator != null && timeCurrentView != null) {
			progressIndicator.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	void blinkCurrentTime() {
		if (progressIndicator != null) {
			progressIndicator.start();
		}
	}

	/**
	 * Resets to 0 and 0:00, looking the seek bar up again if onStop cleared it.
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

	void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void setTotalTimeText(String label) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(label);
		}
	}

	/**
	 * Sets the play order on the local playlist and on the service's. SHUFFLE reshuffles the local
	 * playlist, and the service's one only when it does not match the local playlist. The mode
	 * name is stored under PLAYLIST_MODE for getShuffleMode, and an optional toast is shown.
	 */
	private void setShuffleMode(PlayOrder mode, String toastMsg) {
		if (playlist != null) {
			playlist.setPlayOrder(mode);
			
			if (mode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		AudioService service = audioService;
		Playlist currentPlaylist = service != null ? service.getPlaylist() : null;
		if (currentPlaylist != null) {
			currentPlaylist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE) {
                boolean isPlaylistInSync = playlist != null ? currentPlaylist.matches(playlist) : false;
				if (!isPlaylistInSync) {
					currentPlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);
		
		// Store mode
		SharedPreferences prefs = getSharedPreferences("com.mivoro.surahalbaqara.AudioActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}
	
	private void updateShuffleIndicator(PlayOrder mode) {
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			Drawable newIcon;
			switch (mode) {
			case SEQUENTIAL:                    						
				newIcon = getResources().getDrawable(R.drawable.ic_indicator_shuffle_off);
				break;
			case SHUFFLE:
				newIcon = getResources().getDrawable(R.drawable.ic_indicator_shuffle_on);
				break;
			default:
				newIcon = getResources().getDrawable(R.drawable.ic_indicator_shuffle_off);
				break;
			}
			shuffleIndicator.setImageDrawable(newIcon);								
		}
	}
	
	/**
	 * Applies the mode to the service and the local playlist, updates the icon, stores REPEAT_MODE
	 * for getRepeatMode and shows an optional toast.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMsg) {
		AudioService service = audioService;
		if (service != null) {
			service.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
		updateRepeatIndicator(mode);
		
		// Store mode
		SharedPreferences prefs = getSharedPreferences("com.mivoro.surahalbaqara.AudioActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}
	
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			Drawable newIcon;
			switch (mode) {
			case OFF:                    						
				newIcon = getResources().getDrawable(R.drawable.ic_indicator_repeat_off);
				break;
			case ONE_TRACK:
				newIcon = getResources().getDrawable(R.drawable.ic_indicator_repeat_one);
				break;
			case ALL_TRACKS:
				newIcon = getResources().getDrawable(R.drawable.ic_indicator_repeat_all);
				break;
			default:
				newIcon = getResources().getDrawable(R.drawable.ic_indicator_repeat_off);
				break;
			}
			repeatIndicator.setImageDrawable(newIcon);								
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the saved state and the receivers'
	 * no_track checks see the latest text.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView!= null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Puts the spinner on the refresh item, or records it as pending until onCreateOptionsMenu has
	 * the item.
	 */
	private void showProgressIndicator() {
		if (refreshMenuItem != null) {
			MenuItem item = refreshMenuItem;
			item.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
		}
	}
	
	/**
	 * Clears the pending flag too, so a spinner requested before the menu existed is not shown
	 * later.
	 */
	final void hideProgressIndicator() {
		if (refreshMenuItem != null) {
			MenuItem item = refreshMenuItem;
			item.setActionView(null);
		}
		refreshProgressPending = false;
	}
	
    /**
     * Example: title "T", artist "A", album "B" and no year give "T (A, B)", then the URI is
     * appended when showsUri. Without a title, only the URI is used. A non-empty result is wrapped
     * in listening_to, and an empty one gives an empty result.
     */
    private String buildNowPlayingText(AudioItem item) {
	    String nowPlayingText;
	    
	    if (item != null) {
	        nowPlayingText = item.getTitle();
    	    if (nowPlayingText != null && nowPlayingText.length() > 0) {
        	    String artist = item.getArtist();
        	    String album = item.getAlbum();
        	    String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                
                if (hasArtist || hasAlbum || hasYear) {
                    String aboutText = nowPlayingText + " (";
                    if (hasArtist) {
                        aboutText = aboutText + artist;
                        if (hasAlbum) {
                            aboutText = aboutText + ", " + album;
                        }
                        if (hasYear) {
                            aboutText = aboutText + ", " + year;
                        }
                    } else if (hasAlbum) {
                        aboutText = aboutText + album;
                        if (hasYear) {
                            aboutText = aboutText + ", " + year;
                        }
                    } else if (hasYear) {
                        aboutText = aboutText + year;
                    }
        	        nowPlayingText = aboutText + ")";
                }
                
        	    if (item.showsUri()) {
            	    if (nowPlayingText.length() > 0) {
            	        nowPlayingText = nowPlayingText + " ";
            	    }
            	    nowPlayingText = nowPlayingText + item.getUri();
        	    }
    	    } else {
    	        String uri = item.getUri();
    	        if (uri != null && uri.length() > 0) {
    	            nowPlayingText = item.getUri();
    	        } else {
    	            nowPlayingText = "";
    	        }
    	    }
	    } else {
	        nowPlayingText = "";
	    }
	    
        return (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
    }
	
    /**
     * Text comes, in order, from the service's now-playing text when it has a track and the text
     * is not no_track, plus the current URI when the item shows it. Failing that, it comes from
     * the local playlist's current item, and last from listening_to with the ActionBarHelper
     * title.
     */
    private Intent createShareIntent() {
        String text = "";
        
        AudioService service = audioService;
        if (service != null && service.hasTrack()) {
            String title = service.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, title);
            }
            
            AudioItem selectedItem = service.getCurrentItem();
            if (selectedItem != null && selectedItem.showsUri()) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + selectedItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = buildNowPlayingText(playlist.getCurrentItem());
        }

        if (text.length() == 0) {
            text = getString(R.string.listening_to, ActionBarHelper.getTitle(this, currentTrackIndex));
        }
        
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		
		return shareIntent;
    }

	/**
	 * The stored PLAYLIST_MODE wins, with SEQUENTIAL as its default; the playlist and service
	 * fallbacks apply only when prefs is null. valueOf throws IllegalArgumentException for a
	 * stored name that PlayOrder lacks.
	 */
	final PlayOrder getShuffleMode() {
	    PlayOrder result = null;
	    
		SharedPreferences prefs = getSharedPreferences("com.mivoro.surahalbaqara.AudioActivity", 0);
		if (prefs != null) {
	        result = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}

		if (result == null) {
		    if (playlist != null) {
		        result = playlist.getPlayOrder();
		    } else {
		        AudioService service = audioService;
		        if (service != null) {
		            result = service.getPlayOrder();
		        } else {
		            result = PlayOrder.SEQUENTIAL;
		        }
		    }
		}
		    
	    return result;
	}

	/**
	 * Same lookup as getShuffleMode, using REPEAT_MODE with the default OFF.
	 */
	final RepeatMode getRepeatMode() {
	    RepeatMode result = null;
	    
		SharedPreferences prefs = getSharedPreferences("com.mivoro.surahalbaqara.AudioActivity", 0);
		if (prefs != null) {
			result = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (result == null) {
		    if (playlist != null) {
		        result = playlist.getRepeatMode();
		    } else {
		        AudioService service = audioService;
		        if (service != null) {
		            result = service.getRepeatMode();
		        } else {
		            result = RepeatMode.OFF;
		        }
		    }
		}
		    
	    return result;
	}

	/**
	 * Asks for a track to become a ringtone, notification or alarm sound. External storage must be
	 * mounted, the index valid and the item not a live stream, and a ringtone also needs
	 * telephony; each failure shows its own toast. The request goes to SetRingtoneService with the
	 * item, the playlist folder and the type.
	 */
	private void setAsSound(int index, int ringtoneType) {
        String mediaState = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(mediaState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        
	    if (playlist != null) {
	        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
	        if (item != null) {
	            if (item.getTrackType().isLiveStream()) {
    	            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    	            return;
	            } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
    	            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    	            return;
	            }
	            
				Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
				ringtoneIntent.putExtra("com.mivoro.surahalbaqara.SetRingtoneService.AUDIO_ITEM", item);
				ringtoneIntent.putExtra("com.mivoro.surahalbaqara.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
				ringtoneIntent.putExtra("com.mivoro.surahalbaqara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(ringtoneIntent);
	        } else {
	            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        }
	    } else {
	        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    }
	}

    /**
     * Display name for the three RingtoneManager types; any other value throws.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        }
        
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    } 
    
    /**
     * Finds the seek bar again and syncs it with the service. It is enabled only while this
     * playlist is the service's. Then the maximum becomes the duration and the position and time
     * labels are set, with -1 shown as 0:00. If playing, the updater is posted after 1000 ms;
     * finally a seek listener is installed and the buttons are updated.
     */
    final void updateSeekBar() {
	    int audioPosition = -1;
		
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

	            if (audioService.hasTrack()) {
	                seekBar.setMax(audioService.getDuration());
	                
	                // The title is pushed only when the view reference was cleared, as after
	                // onStop or playTrack.
	                if (trackTitleView == null) {
	    				setTrackTitle(audioService.getNowPlayingText());
	                }
				
					audioPosition = audioService.getPosition();
					if (audioPosition != -1) {
						seekBar.setProgress(audioPosition);
						setCurrentTimeText(TimeFormatter.format(audioPosition));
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
					
					if (audioService.isPlaying()) {
			    		seekBar.postDelayed(seekUpdater, 1000);
			    	}
				} else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new AltProgressSeekListener(this));
				
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * True only with a connected service and a local playlist that matches the service's.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * Finds the time view on first use and drops the text if the view is missing.
	 */
	final void setCurrentTimeText(String label) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current); 
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(label);
		}
	}

}
