/*
 * Drives a single playlist screen: list rows, transport buttons, shuffle and repeat toggles, a
 * per-row context menu and a track-info dialog. The playlist is either built directly from four
 * resource arrays or, when expandable, loaded and expanded by the playlist manager service and
 * returned through broadcasts. Play, pause, stop, previous and next are sent as startService
 * intents built from the bound service's own action strings. Direct calls on the bound instance
 * set its playlist, repeat mode and auto-resume. Shuffle and repeat choices persist in the shared
 * file com.mivoro.surahalbaqara.AudioActivity, and the list scroll position persists in this
 * activity's own preferences.
 */
package com.mivoro.surahalbaqara;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * List screen for one fixed playlist. While started it binds to AudioService and mirrors its state
 * in the seek bar, buttons and title. It loads, expands and saves the playlist through
 * Audio102060_PlaylistManager and gets the results back as broadcasts. The three receivers are
 * registered in onStart and unregistered in onStop.
 */
public class Audio102060 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Static, so it is shared by every instance of this screen. It is private and only read
	 * through getAutoResume.
	 */
	private static boolean autoResume = true;
	/**
	 * -1 means not yet resolved. onCreate fills it from ActionBarHelper.getThemeId, and it is then
	 * handed to applyTheme, updateTheme and getTitle.
	 */
	int themeStyle = -1;
	
	/**
	 * Static, so one helper serves every instance of this screen.
	 */
	private static HomeUpHelper homeUpHelper = new HomeUpHelper();

	
	/**
	 * Replaced from PodcastPreferences on each onStart. The start intent sent to the service still
	 * carries player type 0.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created lazily by showToast and then reused. A new message replaces the text of the toast
	 * already showing instead of queueing a second one.
	 */
	private Toast toast = null;
	
	boolean pendingRestore = false;
	
	//
	// Track playing
	// 
	AudioService audioService;
	/**
	 * Together with bindPending this stops onStart from binding a second time while a bind is
	 * already requested. onStop unbinds and clears both when either is set.
	 */
	boolean serviceBound = false;
	/**
	 * Set before bindService is called, so a repeated onStart or a playTrack does not request a
	 * second bind while the first is outstanding.
	 */
	private boolean bindPending = false;
	/**
	 * Non-null exactly while registered. onStop unregisters it and sets it to null, so the next
	 * onStart registers a fresh receiver.
	 */
	private Audio102060$AudioServiceReceiver audioServiceReceiver;
	/**
	 * Same lifecycle as audioServiceReceiver: created and registered in onStart, unregistered and
	 * nulled in onStop.
	 */
	private Audio102060$SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * This screen's own playlist. The service may hold a different one, so isPlayingHere and the
	 * context actions compare the two with matches.
	 */
	Playlist playlist;
	/**
	 * Cached lookup. It is cleared in onStop and in playTrack, and updateSeekBar copies the
	 * service's now-playing text into the title only while this field is null.
	 */
	private TextView trackTitleView;
	/**
	 * Looked up again on every updateSeekBar call and dropped in onStop.
	 */
	SeekBar seekBar;
	/**
	 * Found lazily by setTimeCurrent. It is package-visible so that helper classes in this package
	 * can reach it.
	 */
	TextView timeCurrent;
	private TextView timeTotal;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last title passed to setTrackTitle. It is saved as StatusText so onCreate can show it again
	 * after recreation.
	 */
	String statusText;
	
	//
	//Shortcut Settings
	//
	private boolean ringtoneEnabled = true;
	/**
	 * Like ringtoneEnabled, these flags start true and are only read in this class. The context
	 * menu and the share action check them before offering each shortcut.
	 */
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	//
	//Tasks
	//
	AsyncTask loadTask;
	
	//
	// Autoplay
	//
	boolean autoPlayEnabled;
	
	//
	// Service and list updates.
	//
	private Audio102060$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Restored from saved state or computed by Playlist.isExpandable in onCreate. It gates the
	 * reloads in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable; //True if playlist can be expanded from playlist file.

	//
	//Audio cache
	//
	AudioCacheService cacheService;
	/**
	 * Cancelled with interruption and dropped in onStop.
	 */
	private CacheRefreshTask2 cacheTask;

	//
	//Track/stream info
	//
	private View trackInfoView;
	/**
	 * Saved as ShowingTrackInfo. onPrepareDialog fills dialog 2 only while this is true, and
	 * onCreate passes a max age of 0 to the playlist load when it comes back true.
	 */
	boolean infoDialogShown;
	/**
	 * Vertical scroll of the info dialog's scroll view. It is captured in onSaveInstanceState;
	 * clearTrackInfoScrollY sets it back to 0.
	 */
	int infoScrollY;
	/**
	 * These info strings are the dialog's text. setTrackInfo fills them, onSaveInstanceState
	 * stores them under TrackInfo keys, and onPrepareDialog hides any section whose value is null
	 * or empty.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoComment;
	String infoDetails;
	/**
	 * Item whose info is being fetched. Dialog 3 reads it, and it is saved as GettingTrackInfo so
	 * a recreated activity can start the lookup again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running fetch, kept so onDestroy can cancel it. postTrackInfo and clearTrackInfoTask drop it
	 * when a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Saved as LastBad7Html. A live stream whose URI equals this value skips the HTML fetch. It is
	 * volatile, so a write is visible across threads.
	 */
	volatile String failedSource;

    //
    //Track list
    //
    private int listOffset;
	
	/**
	 * Built while the activity is constructed on the main thread, so runnables posted to it run on
	 * the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int lastRotation = -1;

	/**
	 * Set by onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	
	//
	//ActionBar
	//
	private MenuItem refreshItem;

	/**
	 * The same connection object must reach unbindService, because unbinding requires the instance
	 * that was passed to bindService.
	 */
	private ServiceConnection playerConnection = new AltPlaybackServiceConnection(this);
	private ServiceConnection cacheConnection = new AltCacheServiceConnection(this);

	/**
	 * Flipped by AltBlinkRunnable on each tick, so the current time blinks while the ticker runs.
	 */
	boolean expandingPlaylist;
	/**
	 * Wraps AltBlinkRunnable and is started through startProgressTicker.
	 */
	AutoHideController progressTicker = new AutoHideController(new AltBlinkRunnable(this));
    /**
     * Posted on the seek bar 1000 ms ahead by updateSeekBar while the service is playing.
     */
    Runnable progressUpdater = new AltProgressUpdateRunnable(this);
	
	/**
	 * True only when a service is bound, this screen has a playlist, and the service's playlist
	 * matches it. Prev, next, seek-bar enabling and the play/pause toggle all depend on this.
	 */
	final boolean isPlayingHere() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}


	/**
	 * Looks the view up once and caches it. A layout without time_current makes the call a no-op.
	 */
	final void setTimeCurrent(String text) {
		if (timeCurrent == null) {
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(text);
		}
	}

	/**
	 * Same lazy lookup as setTimeCurrent, for the total-duration label.
	 */
	private void setTimeTotal(String text) {
		if (timeTotal == null) {
			timeTotal = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(text);
		}
	}

	
	/**
	 * statusText is stored even when the view is missing, so the title is still saved and
	 * restored.
	 */
	final void setTrackTitle(String title) {
		this.statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}


    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default. PlayOrder.valueOf throws
     * IllegalArgumentException for an unknown stored name and never returns null, so the fallback
     * below runs only if getSharedPreferences returns null.
     */
    final PlayOrder getPlaylistMode() {
    	PlayOrder playOrder = null;
    	
    	SharedPreferences prefs = this.getSharedPreferences("com.mivoro.surahalbaqara.AudioActivity", MODE_PRIVATE);
    	if (prefs != null) {
    		String modeString = prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name());
    		playOrder = PlayOrder.valueOf(modeString);
    	}

    	// Fallback order: this playlist, then the bound service, then SEQUENTIAL.
    	if (playOrder == null) {
        	if (playlist != null) {
        		playOrder = playlist.getPlayOrder();
        	} else if (audioService != null) {
				playOrder = audioService.getPlayOrder();
        	} else {
        		playOrder = PlayOrder.SEQUENTIAL;
        	}
    	}
    	
    	return playOrder;
    }


    /**
     * Same scheme as getPlaylistMode, using REPEAT_MODE with a default of OFF. The stored choice
     * wins over whatever the playlist or the service holds.
     */
    final RepeatMode getRepeatMode() {
    	RepeatMode repeatMode = null;
    	
    	SharedPreferences prefs = this.getSharedPreferences("com.mivoro.surahalbaqara.AudioActivity", MODE_PRIVATE);
    	if (prefs != null) {
    		String modeString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
    		repeatMode = RepeatMode.valueOf(modeString);
    	}

    	if (repeatMode == null) {
        	if (playlist != null) {
        		repeatMode = playlist.getRepeatMode();
        	} else if (audioService != null) {
    			repeatMode = audioService.getRepeatMode();
        	} else {
        		repeatMode = RepeatMode.OFF;
        	}
    	}
    	
    	return repeatMode;
    }


    /**
     * Creates the adapter on the first call and afterwards swaps the playlist into the existing
     * adapter. It then restores the scroll position written by saveListPosition. A null listView
     * skips everything, including the possible auto-play.
     */
    private void updateListAdapter(ListView listView) {
		if (listView != null) {
		   	if (getListAdapter() == null) {
		   		setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio102060));
		   	} else {
		   		PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
		   		if (adapter != null) {
		   			adapter.setPlaylist(playlist); //Update the adapter to reflect any new changes in the playlist or cache.
		   		}
		   	}

		    //restore position
    		SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
            	// Both values come from saveListPosition in this activity's preference file. When
            	// nothing was saved, 0 and 0 put the first row at the top.
            	int listIndex = state.getInt("listIndex", 0);
            	int listTop = state.getInt("listTop", 0);
            	// Places row listIndex listTop pixels below the list's top edge. For example, 5
            	// and -20 shows row 5 scrolled 20 px up, as saved when the row was partly off
            	// screen.
            	getListView().setSelectionFromTop(listIndex, listTop);
            }
            
			// Starts from track 0 only when the service is idle, or is active on a different
			// playlist. A track of this playlist that is already loaded in the service is not
			// restarted. The flag is cleared either way, so this happens at most once.
			if (needsSelectionRestore && playlist != null && audioService != null) {
				boolean playingThis = playlist.matches(audioService.getPlaylist());
				if (audioService.isIdle() || (audioService.isActive() && !playingThis)) {
					//Start playing from beginning
					playTrack(0);
				}
				needsSelectionRestore = false;
			}
		}	
	}


	/**
	 * Static bridge that lets helper classes in this package reach the private updateListAdapter.
	 */
	static void refreshListAdapter(Audio102060 activity, ListView listView) {
		activity.updateListAdapter(listView);
	}


	/**
	 * Builds the dialog strings. When metadata is non-null and not the LoadedTrack.empty()
	 * instance, the song title follows the item title after a blank line. The comment then lists
	 * online status, current and unique listeners, peak, max and bitrate, one per line. Artist,
	 * album and year are always cleared, and the description is the item's own.
	 */
	static void setTrackInfo(Audio102060 activity, AudioItem item, LoadedTrack metadata) {
		if (metadata != null && metadata != LoadedTrack.empty()) {
			// On Android this is "\n", so the two separators leave one blank line between the item
			// title and the song title.
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				activity.infoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				activity.infoTitle = item.getTitle();
			}
			// Any nonzero status counts as online.
			activity.infoComment = new StringBuilder()
					.append(metadata.getStatus() != 0 ? activity.getString(R.string.metadata_status_online)
					: activity.getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(activity.getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(lineSeparator)
					.append(activity.getString(R.string.metadata_peak_listeners,
					Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
					.append(activity.getString(R.string.metadata_max_listeners,
					Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
					.append(activity.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
					.toString();
		} else {
			activity.infoTitle = item.getTitle();
			activity.infoComment = "";
		}
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoDetails = item.getDescription();
	}


	/**
	 * Clears the task and the pending item first, so onSaveInstanceState no longer records a fetch
	 * in progress. Then it posts PlayTrackRunnable3 with the result to the main thread.
	 */
	private void postTrackInfo(AudioItem item, LoadedTrack metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new PlayTrackRunnable3(this, item, metadata));
		}
	}


	static void showTrackInfo(Audio102060 activity, AudioItem item, LoadedTrack metadata) {
		activity.postTrackInfo(item, metadata);
	}


	/**
	 * Checks only that the cache file exists on disk. A null or empty URI, or no bound cache
	 * service, gives false without touching the file system.
	 */
	static boolean isTrackCached(Audio102060 activity, String uri) {
		return activity.cacheService != null && uri != null && uri.length() > 0
				&& new File(activity.cacheService.getFilePath(uri)).exists();
	}


	/**
	 * A null value is never new. Otherwise the value is new when it differs from failedSource.
	 */
	private boolean isNewBadHtml(String html) {
		// Example: with failedSource "x", the value "y" is new and "x" is not.
		return html != null && !html.equals(failedSource);
	}


	static boolean hasNewBadHtml(Audio102060 activity, String html) {
		return activity.isNewBadHtml(html);
	}


	/**
	 * Hands a newly loaded playlist to the service without losing the playing position. A service
	 * playlist that differs from this screen's list and does not match the new one stays
	 * untouched. Otherwise the current index is carried across, and the player state is copied
	 * before the service gets the new list and refreshes.
	 */
	static void transferPlaylistToService(Audio102060 activity, Playlist newPlaylist) {
		if (activity.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null) {
				//Transfer the current state and current item to the new playlist.
				if (!servicePlaylist.equals(activity.playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						// The service is busy with an unrelated playlist, so nothing is changed.
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The old index is kept only if it still names the track the service is on. An
					// index of -1 or a mismatch triggers a search in the new list.
					if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), activity.audioService.getCurrentItem())) {
						AudioItem currentItem = activity.audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								// Second attempt by URI, used when the item itself is not found by
								// indexOf.
								currentIndex = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index that was not found (-1) leaves the new playlist's own current index
					// as it is.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.setPlayerState(activity.audioService.getState());
			}
			// Also reached when the service had no playlist at all, so an idle service receives
			// the new list directly.
			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.refresh();
		}
	}


	static void showPlayPauseState(Audio102060 activity, boolean playing) {
		// Goes through updatePlayPauseButtons, so the pause button appears only if the service is
		// also playing this screen's playlist.
		activity.updatePlayPauseButtons(playing);
	}


	/**
	 * Returns the cleared value, 0.
	 */
	static int clearTrackInfoScrollY(Audio102060 activity) {
		activity.infoScrollY = 0;
		return 0;
	}


	static AudioItem clearPendingTrackInfoItem(Audio102060 activity) {
		activity.pendingTrackInfoItem = null;
		return null;
	}


	static TrackInfoTask clearTrackInfoTask(Audio102060 activity) {
		activity.trackInfoTask = null;
		return null;
	}


	/**
	 * Reads the stored preferences rather than the service, so the icons follow the last saved
	 * choice.
	 */
	static void updateModeIcons(Audio102060 activity) {
		activity.updateShuffleIcon(activity.getPlaylistMode());
		activity.updateRepeatIcon(activity.getRepeatMode());
	}


	/**
	 * Index 0 is the first row of this playlist.
	 */
	static void playFirstTrack(Audio102060 activity) {
		activity.playTrack(0);
	}


	/**
	 * Stops updateListAdapter from auto-starting track 0 later.
	 */
	static boolean clearNeedsSelectionRestore(Audio102060 activity) {
		activity.needsSelectionRestore = false;
		return false;
	}


	static AsyncTask clearLoadTask(Audio102060 activity) {
		activity.loadTask = null;
		return null;
	}


	/**
	 * Handed to AudioService.setAutoResume by the service connection when it binds.
	 */
	static boolean getAutoResume() {
		return autoResume;
	}


	static void startProgressTicker(Audio102060 activity) {
		activity.progressTicker.start();
	}
    

	/**
	 * Builds an empty playlist shell carrying the current modes and passes it to the manager by
	 * static reference. The intent carries the four resource array IDs and asks for a save after
	 * expanding. On a null build the old list is kept and the adapter is refreshed.
	 */
	final void expandPlaylist() {
		Intent serviceIntent = new Intent("com.mivoro.surahalbaqara.Audio102060.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio102060_PlaylistManager.class);
		
        // Same id as the playlist built directly in onCreate.
        Playlist newPlaylist = new PlaylistBuilder(this).setId("Audio102060/playlist_548378_495624_102060")
        	.setLoadMode(PlaylistLoadMode.AUTOMATIC)
        	.setPlayOrder(getPlaylistMode())
        	.setRepeatMode(getRepeatMode())
        	.setOwnerClass(getClass().getName())
        	.build();

        if (newPlaylist != null) {
        	Audio102060_PlaylistManager.setCurrentPlaylist(newPlaylist);  //Transfer the playlist by reference
        	serviceIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102060_track_files);
        	serviceIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102060_track_titles);
        	serviceIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102060_track_descriptions);
        	serviceIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102060_track_types);
        	serviceIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", "Audio102060_playlist.json");
        	serviceIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        	startService(serviceIntent);
        	// Shows the spinner now. If the refresh item is not inflated yet, progressPending lets
        	// onCreateOptionsMenu show it later.
        	showProgress();
        } else {
        	Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
        	updateListAdapter(getListView());
        }
	}
	

	/**
	 * When true, the next updateListAdapter call with a bound service may start track 0. onCreate
	 * sets it false, and both updateListAdapter and clearNeedsSelectionRestore clear it.
	 */
	boolean needsSelectionRestore;

	/**
	 * Inflates the control bar, wires the buttons, restores saved fields, then either starts a
	 * manager load or builds the playlist directly from resources. Service binding and receiver
	 * registration wait for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
		
		//
		//Inflate controls
		//
		ViewStub controlStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep its own id instead of taking the stub's.
			controlStub.setInflatedId(View.NO_ID);
			View control = controlStub.inflate();
			if (control == null) {
				controlStub.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView)control.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						// If parsing throws, the title keeps the colour from its layout.
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}
		
		//
		//Control buttons
		//
		if (playButton == null) {
			playButton = (ImageButton)this.findViewById(R.id.play);
		}
    	if (playButton != null) {
			playButton.setOnClickListener(this);
    	}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
    	if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
    	}

    	ImageButton button = (ImageButton)findViewById(R.id.prev);
    	if (button != null) {
    		button.setOnClickListener(this);
    	}
    	
    	button = (ImageButton)findViewById(R.id.next);
    	if (button != null) {
    		button.setOnClickListener(this);
    	}
    	
    	{
	    	// The boxes around the indicators take the taps, and onClick turns each tap into the
	    	// next shuffle or repeat mode.
	    	View indicatorBox = findViewById(R.id.indicator_shuffle_box);
	    	if (indicatorBox != null) {
	    		indicatorBox.setOnClickListener(this);
	    	}
    	
	    	indicatorBox = findViewById(R.id.indicator_repeat_box);
	    	if (indicatorBox != null) {
	    		indicatorBox.setOnClickListener(this);
	    	}
    	}
    	
    	
		if (themeStyle == -1) {
			themeStyle = ActionBarHelper.getThemeId(this);
		}

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
	        ActionBarHelper.setupActionBar(actionBar, false, homeUpHelper.shouldUseHomeAsUp(this, "list"));
	    	ActionBarHelper.applyTheme(this, actionBar, themeStyle);
        }
        
		ListView listView = getListView();
		// A long press on a row then calls onCreateContextMenu with the row's position.
		registerForContextMenu(listView);
		
    	backgroundImage = (ImageView)findViewById(R.id.background_image);
    	if (backgroundImage != null) {
    		ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio102060_background_image);
    	}

		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			// ARGB colour: alpha 0x7f is 127 of 255, so a dark grey at about half opacity over the
			// background image.
			frostingView.setBackgroundColor(0x7f333333);
		}
		

		// Reads back the keys written by onSaveInstanceState under the same names.
		if (savedInstanceState != null) {
			infoDialogShown = savedInstanceState.getBoolean("ShowingTrackInfo");
			failedSource = savedInstanceState.getString("LastBad7Html");
			
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoComment = savedInstanceState.getString("TrackInfoShoutcast");
			infoDetails = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Shows the saved title straight away, before the service binds.
				setTrackTitle(statusText);
			}
    		progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
    		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Set false on every create, so no auto-play happens unless something sets it later.
		needsSelectionRestore = false;
		// If the manager is already working on this screen's playlist, no second load is started;
		// only the flags and spinner are restored.
		if (!Audio102060_PlaylistManager.isLoading(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio102060_track_types, R.array.Audio102060_track_files);
			if (playlistExpandable) {
    			// Keeps the refresh item in the menu. The load below sends a max age of 0 when
    			// track info is being restored, and otherwise 86400000 ms, which is 24 hours.
    			needRefreshAction = true;
				//Load the saved playlist; force a reload when track info is being restored.
				loadPlaylist(infoDialogShown || pendingTrackInfoItem != null ? 0 : 86400000);
    		} else {
    			// Non-expandable playlist: built in place from the four resource arrays with no
    			// manager round trip, then shown at once.
    			playlist = new PlaylistBuilder(this).setId("Audio102060/playlist_548378_495624_102060")
    				.setResources(this, R.array.Audio102060_track_files, R.array.Audio102060_track_titles, R.array.Audio102060_track_descriptions, R.array.Audio102060_track_types)
    				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
                	.setPlayOrder(getPlaylistMode())
                	.setRepeatMode(getRepeatMode())
                	.setOwnerClass(getClass().getName())
    				.build();
    			updateListAdapter(listView);
    		}
		} else {
			if (savedInstanceState == null) {
    			//This is a fresh activity.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio102060_track_types, R.array.Audio102060_track_files);
			}

			// The manager is in the middle of an expansion, so the spinner resumes.
			if (Audio102060_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}
							
		// Hardware volume keys then adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityHooks.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));

		ThemeApplier.apply(this);
		
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}


    /**
     * Runs when returning from the stopped state. An expanded playlist is expanded again, and a
     * saved one is reloaded with a 24-hour max age. Other statuses, and non-expandable playlists,
     * do nothing here.
     */
    @Override
	protected void onRestart() {
    	super.onRestart();
    	
    	if (playlistExpandable) {
    		ActivityHooks.onRestart();
			PlaylistStatus playlistStatus = Audio102060_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
    }
    
    
	/**
	 * Each step is guarded so that repeated starts do not bind twice or register a receiver twice.
	 * onStop undoes each step and resets its guard.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
		
		ActionBar actionBar = getSupportActionBar();
		ActionBarHelper.updateTheme(actionBar, themeStyle);

		playerType = PodcastPreferences.getPlayerType(this);
		
		if (serviceBound == false && bindPending == false) {
			//
			//Start and bind to the AudioService
			//
			bindPending = true;
			// BIND_AUTO_CREATE creates the service if needed. The START action and player type 0
			// reach the service through the bind intent.
			Intent intent = new Intent("com.mivoro.surahalbaqara.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivoro.surahalbaqara.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter playerIntentFilter = new IntentFilter("com.mivoro.surahalbaqara.broadcast.STATE_CHANGED");
			playerIntentFilter.addAction("com.mivoro.surahalbaqara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerIntentFilter.addAction("com.mivoro.surahalbaqara.broadcast.POSITION_CHANGED");
			playerIntentFilter.addAction("com.mivoro.surahalbaqara.broadcast.TRACK_CHANGED");
			playerIntentFilter.addAction("com.mivoro.surahalbaqara.broadcast.ERROR");
			playerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio102060$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				this.registerReceiver(audioServiceReceiver, playerIntentFilter);
			}
		}

		if (setRingtoneReceiver == null) { 
			IntentFilter setRingtoneFilter = new IntentFilter("com.mivoro.surahalbaqara.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivoro.surahalbaqara.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio102060$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				this.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.mivoro.surahalbaqara.Audio102060.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.mivoro.surahalbaqara.Audio102060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivoro.surahalbaqara.Audio102060.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivoro.surahalbaqara.Audio102060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivoro.surahalbaqara.Audio102060.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio102060$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				this.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}	

		// With no service bound yet, this only disables the seek bar.
		updateSeekBar();
	}

 	
	/**
	 * The share provider gets its intent now, so it reflects whatever is playing when the menu is
	 * created.
	 */
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            com.actionbarsherlock.view.MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider)item.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            // With sharing off, the item is removed rather than left without an intent.
            menu.removeItem(R.id.share);
        }

	    // The second inflate appends the common items after this screen's own.
	    inflater.inflate(R.menu.default_options_menu, menu);
	    
	    // Only expandable playlists keep the refresh item. It is cached so showProgress can swap
	    // in the spinner, and a spinner requested before the menu existed is shown now.
	    if (needRefreshAction) {
	    	refreshItem = menu.findItem(R.id.refresh);

	    	if (progressPending) {
	    		showProgress();
	    	}

	    } else {
	    	refreshItem = null;
	    	menu.removeItem(R.id.refresh); 
	    }
	    
		return super.onCreateOptionsMenu(menu);
	}
	
	
	/**
	 * Checks the submenu entries from stored preferences each time the menu opens, so they match
	 * changes made through the indicator boxes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		com.actionbarsherlock.view.MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null) {
			com.actionbarsherlock.view.SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				int menuId = R.id.shuffle_mode_off;
				if (this.getPlaylistMode() == PlayOrder.SEQUENTIAL) {
					menuId = R.id.shuffle_mode_off;
				} else {
					menuId = R.id.shuffle_mode_on;
				}
				
				com.actionbarsherlock.view.MenuItem item = subMenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {
			com.actionbarsherlock.view.SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				int menuId = R.id.repeat_mode_off;
				switch (this.getRepeatMode()) {
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					default:
						menuId = R.id.repeat_mode_off;
						break;
				}
				
				com.actionbarsherlock.view.MenuItem item = subMenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * Items not handled here fall through to ActionBarHelper, then to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem menuItem) {
	    boolean handled = false;
	    switch (menuItem.getItemId()) {
	    	case R.id.stop:
	    		if (this.audioService != null) {
	    			// Stop is sent as an intent using the service's own action and class rather
	    			// than as a direct call.
	    			Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
	    	    	startService(stopIntent);
	    		}
	        	handled = true;
	        	break;
	        case R.id.refresh:
                // The position is saved before expanding, so the refreshed list reopens at the
                // same row.
                saveListPosition();
	        	expandPlaylist();
	        	handled = true;
	        	break;
            case R.id.share:
                Intent intent = createShareIntent();
                startActivity(intent);
                handled = true;
                break;
	        case R.id.shuffle_mode_on:
	        	setShuffleMode(PlayOrder.SHUFFLE, null);
	        	break;
	        case R.id.shuffle_mode_off:
	        	setShuffleMode(PlayOrder.SEQUENTIAL, null);
	        	break;
	        case R.id.repeat_mode_off:
	        	// Repeat choices are ignored until a playlist exists.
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
		        	AudioService service = this.audioService;
	        	}
	        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        	handled = true;
	        	break;
	    }
	    
	    if (handled || ActionBarHelper.handleOptionsItem(this, menuItem) || super.onOptionsItemSelected(menuItem)) {
	    	return true;
	    }
	    
	    return false;
	}
	
	
	/**
	 * Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog and onSaveInstanceState
	 * can reach its fields. Dialog 3 is an indeterminate spinner whose cancel goes to
	 * CancelLoadListener.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog = null;
		switch (dialogId) {
			case 0: //About
				dialog = AboutDialogs.createAboutDialog(this);
				break;
			case 2: //Track info
				LayoutInflater factory = LayoutInflater.from(this);
	    		trackInfoView = factory.inflate(R.layout.audio_track_info, null);
	    		dialog = new AlertDialog.Builder(this)
	    			.setTitle(R.string.track_info_dialog_title)
	    			.setView(trackInfoView)
	    			.setPositiveButton(android.R.string.ok, new DialogClickListener2(this))
	    			.setOnCancelListener(new DialogCancelListener(this))
	    			.create();
	    		break;
			case 3: //Getting track info
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new CancelLoadListener(this));
			    break;
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		
		return dialog;
	}

	
	/**
	 * Runs each time showDialog opens a dialog. For dialog 2 it fills each section, showing or
	 * hiding heading, divider line and text together. For dialog 3 it starts the background lookup
	 * for pendingTrackInfoItem.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
			case 2: //Track info
				// Nothing is filled unless infoDialogShown is set.
				if (infoDialogShown && trackInfoView != null) {

		    		TextView appTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
		    		if (appTitle != null) {
		        		// A missing title shows the track_has_no_title text instead of an empty
		        		// heading.
		        		if (infoTitle != null && infoTitle.length() > 0) {
		        			appTitle.setText(infoTitle);
		        		} else {
		        			appTitle.setText(getString(R.string.track_has_no_title));
		        		}
		    		}
		    	
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			    	View artistLine = trackInfoView.findViewById(R.id.artist_line);
			    	TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			    	if (infoArtist != null && infoArtist.length() > 0) {
			    		if (artistHeading != null) {
			    			artistHeading.setVisibility(View.VISIBLE);
			    		}
			    		if (artistLine != null) {
			    			artistLine.setVisibility(View.VISIBLE);
			    		}
			    		if (artistText != null) {
			            	artistText.setText(infoArtist);
			            	artistText.setVisibility(View.VISIBLE);
			            }
			    	} else {
			    		if (artistHeading != null) {
			    			artistHeading.setVisibility(View.GONE);
			    		}
			    		if (artistLine != null) {
			    			artistLine.setVisibility(View.GONE);
			    		}
			    		if (artistText != null) {
			    			artistText.setVisibility(View.GONE);
			    		}
			    	}

			    	View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			    	View albumLine = trackInfoView.findViewById(R.id.album_line);
			    	TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            		if (infoAlbum != null && infoAlbum.length() > 0) {
			        	if (albumHeading != null) {
			        		albumHeading.setVisibility(View.VISIBLE);
			        	}
			        	if (albumLine != null) {
			        		albumLine.setVisibility(View.VISIBLE);
			        	}
			        	if (albumText != null) {
			        		albumText.setText(infoAlbum);
			        		albumText.setVisibility(View.VISIBLE);
			        	}
            		} else {
			        	if (albumHeading != null) {
			        		albumHeading.setVisibility(View.GONE);
			        	}
			        	if (albumLine != null) {
			        		albumLine.setVisibility(View.GONE);
			        	}
			        	if (albumText != null) {
			        		albumText.setVisibility(View.GONE);
			        	}
            		}
			        
			    	View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			    	View yearLine = trackInfoView.findViewById(R.id.year_line);
			    	TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            		if (infoYear != null && infoYear.length() > 0) {
			        	if (yearHeading != null) {
			        		yearHeading.setVisibility(View.VISIBLE);
			        	}
			        	if (yearLine != null) {
			        		yearLine.setVisibility(View.VISIBLE);
			        	}
			        	if (yearText != null) {
			            	yearText.setText(infoYear);
			            	yearText.setVisibility(View.VISIBLE);
			        	}
            		} else {
			        	if (yearHeading != null) {
			        		yearHeading.setVisibility(View.GONE);
			        	}
			        	if (yearLine != null) {
			        		yearLine.setVisibility(View.GONE);
			        	}
			        	if (yearText != null) {
			        		yearText.setVisibility(View.GONE);
			        	}
            		}
			        
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            		if (infoComment != null && infoComment.length() > 0) {
			        	if (shoutcastHeading != null) {
			        		shoutcastHeading.setVisibility(View.VISIBLE);
			        	}
			        	if (shoutcastLine != null) {
			        		shoutcastLine.setVisibility(View.VISIBLE);
			        	}
			        	if (shoutcastText != null) {
				            shoutcastText.setText(infoComment);
				            shoutcastText.setVisibility(View.VISIBLE);
			        	}
            		} else {
			        	if (shoutcastHeading != null) {
			        		shoutcastHeading.setVisibility(View.GONE);
			        	}
			        	if (shoutcastLine != null) {
			        		shoutcastLine.setVisibility(View.GONE);
			        	}
			        	if (shoutcastText != null) {
			        		shoutcastText.setVisibility(View.GONE);
			        	}
            		}

			    	View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			    	View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			    	TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            		if (infoDetails != null && infoDetails.length() > 0) {
			    		if (descriptionHeading != null) {
			    			descriptionHeading.setVisibility(View.VISIBLE);
			    		}
			    		if (descriptionLine != null) {
			    			descriptionLine.setVisibility(View.VISIBLE);
			    		}
			    		if (descriptionText != null) {
			            	descriptionText.setText(infoDetails);
			            	descriptionText.setVisibility(View.VISIBLE);
			            	// The scroll position is applied by a posted task, which runs after
			            	// the dialog has laid out its text.
			            	ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			            	if (scrollView != null) {
			            		scrollView.post(new ScrollToPositionTask(this, scrollView));
			            	}
			            }
            		} else {
			    		if (descriptionHeading != null) {
			    			descriptionHeading.setVisibility(View.GONE);
			    		}
			    		if (descriptionLine != null) {
			    			descriptionLine.setVisibility(View.GONE);
			    		}
			    		if (descriptionText != null) {
			    			descriptionText.setVisibility(View.GONE);
			    		}
            		}
		        }
				break;
			case 3: //Getting track info
				// A live stream whose URI equals failedSource gets empty metadata at once; other
				// streams fetch Shoutcast info. Other items read their tags from an asset or from
				// a file path.
				AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					if (item.getTrackType().isLiveStream()) {
						if (isNewBadHtml(item.getUri())) {
							pendingTrackInfoItem = item;
							SingleTrackErrorListener streamCallback = new SingleTrackErrorListener(this, item);
							HtmlFetchTask shoutcastTask = new HtmlFetchTask(streamCallback);
							trackInfoTask = shoutcastTask;
							// The stream URI is fetched as HTML in the background, and
							// SingleTrackErrorListener receives the outcome.
							shoutcastTask.execute(new String[]{item.getUri()});
						} else {
							// The URI is already known to fail, so the dialog is filled with empty
							// metadata without another fetch.
							postTrackInfo(item, LoadedTrack.empty());
						}
					} else {
						pendingTrackInfoItem = item;
						TrackInfoCallback3 tagCallback = new TrackInfoCallback3(this, item);
						if (item.isAsset()) {
							AssetFetchTask assetTask = new AssetFetchTask(tagCallback);
							trackInfoTask = assetTask;
							try {
								String fileName = item.getUri();
								String folder = playlist != null ? playlist.getFolder() : null;
								// Assets sit under the playlist folder when one is set. For
								// example, folder "audio" and file "a.mp3" give "audio/a.mp3"; a
								// null or empty folder uses the file name alone.
								String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							} catch (IOException e) {
								// A failed openFd clears the fetch state and posts
								// ShowTrackInfoTask with just the item.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (mainHandler != null) {
									mainHandler.post(new ShowTrackInfoTask(this, item));
								}
							}
						} else {
							// Items that are not assets pass their URI to RemoteInfoTask, which
							// reports through the same tag callback.
							RemoteInfoTask fileTask = new RemoteInfoTask(tagCallback);
							trackInfoTask = fileTask;
							fileTask.execute(new String[]{item.getUri()});
						}
					}
				} else if (mainHandler != null) {
					// With no item to look up, a toast is posted instead.
					mainHandler.post(new UnableTrackInfoToast(this));
				}
				break;
			default:
				break;
		}
	}
	
	
	@Override
	protected void onDestroy() {
		// Cancels any running info fetch and drops the service reference and image drawables, so
		// they no longer point into this activity or its bitmap.
		ActivityHooks.onDestroy(this);
        super.onDestroy();
        
        AudioService service = this.audioService;
        
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        
        audioService = null;
        if (backgroundImage != null) {
        	backgroundImage.setImageDrawable(null);
        	backgroundImage.setBackgroundDrawable(null);
        	backgroundImage = null;
        }
	}

	private void setAsRingtone(int trackIndex, int setType) {

    	// Checks run in order: external storage mounted, a playlist, a valid index, not a live
    	// stream, and phone service when the type is ringtone. Each failure shows its own toast.
    	// Otherwise SetRingtoneService receives the item, folder and type; its RINGTONE_SET and
    	// ERROR actions are the ones SetRingtoneReceiver listens for.
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false) {
        	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(setType)), Toast.LENGTH_LONG).show();
    	} else {
    	
    		if (playlist != null) {
        		AudioItem selectedItem = null;
        		if (playlist.isValidIndex(trackIndex)) {
        			selectedItem = playlist.getItem(trackIndex);
        		}
        		
    	        if (selectedItem != null) {
	                if (selectedItem.getTrackType().isLiveStream()) {
	                	Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(setType)), Toast.LENGTH_LONG).show();
	                } else if (!hasPhoneService() && RingtoneManager.TYPE_RINGTONE == setType) {
	                	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	                } else {
		            	Intent serviceIntent = new Intent(this, SetRingtoneService.class);
		             	serviceIntent.putExtra("com.mivoro.surahalbaqara.SetRingtoneService.AUDIO_ITEM", selectedItem);
		             	serviceIntent.putExtra("com.mivoro.surahalbaqara.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
		              	serviceIntent.putExtra("com.mivoro.surahalbaqara.SetRingtoneService.RINGTONE_TYPE", setType);
		              	startService(serviceIntent);
	                }

    	        } else {
    	        	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            }
        	} else {
            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    	}
	}


	/**
	 * Maps the three RingtoneManager types to display names. Any other value throws
	 * IllegalArgumentException, and every caller here passes one of the three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName;
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}


	/**
	 * The item id is the row position and the group id is the action. listOffset turns the
	 * position into a playlist index; for example, position 3 with offset 0 is track 3.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;
		
		int trackIndex = item.getItemId();
		
		// -1 is not a row position, so the superclass handles the item.
		if (trackIndex != -1) {
			trackIndex += this.listOffset;
			switch (item.getGroupId()) {
				case 1: //Set ringtone
					if (ringtoneEnabled) {
						setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2: //Set notification sound
					if (notificationSoundEnabled) {
						setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3: //Set alarm sound
					if (alarmSoundEnabled) {
						setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4: //Share
					if (shareEnabled) {
						String contentType = "text/plain";

						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(trackIndex);
	                        if (selectedItem != null) {
	                        	String listeningText = buildTrackLabel(selectedItem);
	                        	if (listeningText.length() == 0) {
	                        		// An empty label falls back to listening_to with the screen
	                        		// title.
	                        		listeningText = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeStyle));
	                        	}
	                        	Intent shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType(contentType);
								shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
			                  	startActivity(shareIntent);
	                        } else {
	                        	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                        }

						} else {
        		        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case 6: //Track info
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
	                    if (selectedItem != null) {
	                    	this.pendingTrackInfoItem = selectedItem;
	                    	// Dialog 3 reads pendingTrackInfoItem in onPrepareDialog and starts
	                    	// the fetch.
	                    	showDialog(3);
	                    }
					}
					break;
				case 11: //Download and play
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
	                    // Live streams and items that are not downloadable are skipped. With the
	                    // cache service bound the download call is direct; otherwise a DOWNLOAD
	                    // intent with AUTOPLAY true starts the service.
	                    if (selectedItem != null && selectedItem.isDownloadable() && selectedItem.getTrackType().isLiveStream() == false) {
	                    	if (cacheService != null) {
	                    		cacheService.downloadAudio(selectedItem.getUri(), false, true);
	                    	} else {
				            	Intent serviceIntent = new Intent("com.mivoro.surahalbaqara.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				              	serviceIntent.putExtra("com.mivoro.surahalbaqara.extra.FROM_URI", selectedItem.getUri());
				              	serviceIntent.putExtra("com.mivoro.surahalbaqara.extra.AUTOPLAY", true);
				              	startService(serviceIntent);
	                    	}
	                    }
					}
					break;
				case 12: //Download
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
	                    // Same as download-and-play, but with autoplay false in both paths.
	                    if (selectedItem != null && selectedItem.isDownloadable() && selectedItem.getTrackType().isLiveStream() == false) {
	                    	if (cacheService != null) {
	                    		cacheService.downloadAudio(selectedItem.getUri(), false, false);
	                    	} else {
				            	Intent serviceIntent = new Intent("com.mivoro.surahalbaqara.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				              	serviceIntent.putExtra("com.mivoro.surahalbaqara.extra.FROM_URI", selectedItem.getUri());
				              	serviceIntent.putExtra("com.mivoro.surahalbaqara.extra.AUTOPLAY", false);
				              	startService(serviceIntent);
	                    	}
	                    }
					}
					break;
				case 13: //Cancel download
					// Cancel works only through the bound cache service; there is no intent
					// fallback.
					if (playlist != null && cacheService != null) {
        				AudioItem selectedItem = playlist.getItem(trackIndex);
	                    if (selectedItem != null) {
	                    	cacheService.cancelDownload(selectedItem.getUri());
                    	}
					}
					break;
				case 14: //Play track
					playTrack(trackIndex);
					break;
				case 15: //Play track as podcast
					playTrack(trackIndex);
					break;
				case 16: //Toggle pause
					// Acts only on this screen's current track inside the service's playlist.
					// Auto-resume is switched off before the pause intent is sent.
					if (this.audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.refresh();
						audioService.setAutoResume(false);
	    				Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
	    		    	startService(pauseIntent);
		    		}
					break;
				case 17: //Stop playback
					if (this.audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.refresh();
						audioService.setAutoResume(false);
		    			Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
		    		    startService(stopIntent);
		    		}
					break;
				case 18: //Reset playback position
					if (this.audioService != null && playlist != null) {
						boolean positionReset = false;
						// For the current track, both the service's resume point and the stored
						// cache progress are set to 0. For any other track only the cache progress
						// is reset, which needs the cache service.
						boolean currentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
						if (currentTrack) {
		    				audioService.refresh();
		    				audioService.setAutoResume(false);
		    				audioService.setResumePosition(0);
		    				if (cacheService != null) {
		    					cacheService.setProgress(playlist.getCacheKey(trackIndex), 0);
		    				}
		    				positionReset = true;
						} else if (cacheService != null) {
	    					cacheService.setProgress(playlist.getCacheKey(trackIndex), 0);
	    					positionReset = true;
	    		    	}
						// The rows redraw with the reset progress.
						if (positionReset) {
		        			BaseAdapter adapter = (BaseAdapter)getListAdapter();
		        			if (adapter != null) {
		        				adapter.notifyDataSetChanged();
		        			}
						}
					}
		    		break;
				case 19: //Delete download
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							if (cacheService != null) {
								cacheService.deleteCache(selectedItem.getUri());
							} else {
								// Without a bound cache service, a DELETE intent starts the
								// service to remove the file.
								Intent serviceIntent = new Intent("com.mivoro.surahalbaqara.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivoro.surahalbaqara.extra.FROM_URI", selectedItem.getUri());
								startService(serviceIntent);
							}
						}
					}
					break;
				default:
					// Unknown groups return straight away, skipping handled = true.
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// The menu is registered only for the list view, so menuInfo carries the row position.
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo; 
	  	int trackIndex = adapterMenuInfo.position + listOffset;
		// Uses the row position, not the track index, as the item id, so onContextItemSelected
		// adds listOffset again. Only info, ringtone, notification, alarm and share entries are
		// added, and ringtone also needs phone service.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
      		AudioItem selectedItem = playlist.getItem(trackIndex);
			if (selectedItem != null) {
				 menu.setHeaderTitle(selectedItem.getTitle());
				 menu.add(6, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, adapterMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, adapterMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, adapterMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	
	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}
	
	
	//
	//
	//
	private void playTrack(int trackIndex) {
		// Marks the track current in this playlist, hands the playlist to the bound service and
		// sends a play intent with TRACK_INDEX. The item comes from the adapter, so the index must
		// be valid for it. With no bound service, only the current index changes.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		
        AudioItem item = (AudioItem)getListAdapter().getItem(trackIndex);
        if (item != null) {
            if (audioService != null) {
            	//Get this playing via the service.
            	audioService.setPlaylist(playlist);

				audioService.refresh();
            	audioService.setAutoResume(false);
				Intent doPlayIntent = new Intent(audioService.getPlayAction(), null, Audio102060.this, audioService.getClass());
				doPlayIntent.putExtra("com.mivoro.surahalbaqara.extra.TRACK_INDEX", trackIndex);
				startService(doPlayIntent);
				
				// Nulling the view makes updateSeekBar read the title from the service again.
				trackTitleView = null;
	            // If not yet bound, the play intent doubles as the bind intent; otherwise the seek
	            // bar is refreshed now.
	            if (serviceBound == false) {
	                bindPending = true;
	                bindService(doPlayIntent, playerConnection, BIND_AUTO_CREATE);
	                
	            } else {
		            updateSeekBar();
	            }
            }
        }
	}
	

    @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
    	// A negative index is ignored.
    	int trackIndex = position + listOffset;
        if (trackIndex >= 0) {
    		playTrack(trackIndex);
        }
        super.onListItemClick(l, v, position, id);
    }
    

    @Override
    protected void onPause() {
    	ActivityHooks.onPause(this);

    	super.onPause();

    	// Saving on every pause lets updateListAdapter restore the row when the list is rebuilt.
    	saveListPosition();
		
		retainingInstance = false;
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	// Only the list state is taken here. onResume applies it, after any adapter has been set.
    	listState = savedInstanceState.getParcelable("listState");
    }
    
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	//
    	// Restore the track list position.
    	//
    	if (listState != null) {
    		getListView().onRestoreInstanceState(listState);
    		listState = null;
    	}

	    ActivityHooks.onResume(this);
    }

    
    /**
     * Held from restore or save until onResume applies it, then set to null so it is applied once.
     */
    private Parcelable listState;
    
    @Override
    public Object onRetainNonConfigurationInstance() {
    	retainingInstance = true;
    	return super.onRetainNonConfigurationInstance();
    }
    

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	
    	// Writes every key that onCreate and onRestoreInstanceState read back. The dialog scroll
    	// offset is read from the live view only while the info dialog is shown; otherwise the
    	// last infoScrollY is not written.
    	super.onSaveInstanceState(outState);

    	listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (pendingTrackInfoItem != null) {
    		outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    	}
    	
    	outState.putString("LastBad7Html", failedSource);
		
		outState.putBoolean("ShowingTrackInfo", infoDialogShown);
		
		if (infoDialogShown && trackInfoView != null) {
	    	View scrollView = trackInfoView.findViewById(R.id.scrollview);
	    	if (scrollView != null) {
	    		this.infoScrollY = scrollView.getScrollY();
	    		outState.putInt("TrackInfoScrollY", infoScrollY);
	    	}
		}
		
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoComment);
		outState.putString("TrackInfoDescription", infoDetails);
		
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }
    
    
    @Override
    protected void onStop() {
    	// Saves an expandable playlist unless a save is already running, then cancels the cache
    	// task, unbinds, unregisters the three receivers and drops cached views.
    	super.onStop();
    	
    	if (playlistExpandable && !Audio102060_PlaylistManager.isSaving(this)) {
    		savePlaylist();
    	}
    	
    	if (cacheTask != null) {
        	cacheTask.cancel(true);
        	cacheTask = null;
        }
    	
       	// bindPending counts too: a bind that was requested but has not connected yet still has to
       	// be unbound.
       	if (serviceBound == true || bindPending == true) {
       		unbindService(playerConnection);
       		serviceBound = false;
       		bindPending = false;
       	}
       	
       	if (audioServiceReceiver != null) {
			this.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
       	if (setRingtoneReceiver != null) {
			this.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			this.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
    	
    	// Dropping these views makes the next start look them up again.
    	trackTitleView = null;
    	seekBar = null;
    	// hideProgress also clears progressPending, so a stopped screen does not show the spinner
    	// when its menu is next built.
    	hideProgress();

    	ActivityHooks.onStop(this);
    }


    @Override
    protected void onUserLeaveHint() {
    	AudioService service = this.audioService;
    }
    
    
    private void saveListPosition() {
		// Stores the first visible row and its top offset, plus player state and current index
		// when a playlist exists. commit writes synchronously before returning.
		int listIndex = getListView().getFirstVisiblePosition();
    	View view = getListView().getChildAt(0);
    	// An empty list has no child, so the offset is 0.
    	int listTop = (view == null) ? 0 : view.getTop();
    	SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
    }
    
    
	/**
	 * A device with no telephony manager counts as having phone service; only PHONE_TYPE_NONE
	 * means no phone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}    
    
    
    private Intent createShareIntent() {
     	// Prefers the service's now-playing text, skipping the no_track placeholder, and appends
     	// the URI for items that show it. Otherwise it uses the label of this playlist's current
     	// track. If both are empty, it falls back to listening_to with the screen title.
     	String listeningText = "";
     	
     	if (audioService != null && audioService.hasTrack()) {
     		String audioTitle = audioService.getNowPlayingText();
            if (audioTitle != null && audioTitle.length() > 0 && audioTitle.equals(getString(R.string.no_track)) == false) {
            	listeningText = getString(R.string.listening_to, audioTitle);
            }
        	AudioItem audioItem = audioService.getCurrentItem();
        	if (audioItem != null && audioItem.showsUri()) {
        		if (listeningText.length() > 0) {
        			listeningText += " ";
        		}
        		listeningText += audioItem.getUri();
        	}
    	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
    		AudioItem item = playlist.getCurrentItem();
    		listeningText = buildTrackLabel(item);
    	}	
    	if (listeningText.length() == 0) {
    		listeningText = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeStyle));
    	}
    	Intent shareIntent = new Intent(Intent.ACTION_SEND);
    	shareIntent.setType("text/plain");
    	shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
        return shareIntent;
    }
    
    
	/**
	 * Text is the title, then the tag title, album and artist in parentheses separated by commas,
	 * then the URI for podcasts. For example, title "Track 1", album "A" and artist "B" give
	 * "Track 1 (A, B)". Without a title only the URI is used. A non-empty result is wrapped in
	 * listening_to, and an empty one gives an empty result.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String itemText;
        if (audioItem != null) {
        	itemText = audioItem.getTitle();
        	if (itemText != null && itemText.length() > 0) {
        		String title = audioItem.getYear();
        		String album = audioItem.getAlbum();
        		String artist = audioItem.getArtist();
        		
        		boolean hasTitle = (title != null && title.length() > 0);
        		boolean hasAlbum = (album != null && album.length() > 0);
        		boolean hasArtist = (artist != null && artist.length() > 0);
        		boolean hasTags = hasTitle || hasAlbum || hasArtist;
        		
        		if (hasTags) {
        			itemText += " (";
        		}

        		if (hasTitle) {
        			itemText += title;
        			if (hasAlbum) {
        				itemText += ", " + album;
        			}
        			if (hasArtist) {
        				itemText += ", " + artist;
        			}
        		} else if (hasAlbum) {
        			itemText += album;
        			if (hasArtist) {
        				itemText += ", " + artist;
        			}
        		} else if (hasArtist) {
        			itemText += artist;
        		}
        		
        		if (hasTags) {
        			itemText += ")";
        		}

        		if (audioItem.showsUri()) {
        			if (itemText.length() > 0) {
        				itemText += " ";
        			}
		        	itemText += audioItem.getUri();
		        }
        	} else {
        		String description = audioItem.getUri();
        		if (description != null && description.length() > 0) {
        			itemText = audioItem.getUri();
        		} else {
        			itemText = "";
        		}
        	}
        } else {
        	itemText = "";
        }
        // Returns the empty string rather than a wrapped template, so callers can test the length
        // and substitute their own text.
        return (itemText.length() > 0) ? getString(R.string.listening_to, itemText) : "";
    }


	/**
	 * Set when showProgress runs before the refresh item exists. It is saved as
	 * StartProgressWhenActionReady and acted on in onCreateOptionsMenu.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh item stays in the menu; saved as NeedRefreshAction across recreation.
	 */
	private boolean needRefreshAction;
    
    
    /**
     * Swaps an indeterminate spinner into the refresh item's action view, or remembers the request
     * until the menu is built.
     */
    private void showProgress() {
    	if (refreshItem != null) {
    		refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		progressPending = false;
    	} else {
    		progressPending = true;
    	}
    } 
    
    
    /**
     * Removes the spinner and also cancels any pending request for one.
     */
    final void hideProgress() {
    	if (refreshItem != null) {
    		refreshItem.setActionView(null);
    	}
    	progressPending = false;
    }
    
    
    /**
     * When the service plays this playlist, syncs the seek bar, times, title and buttons with it;
     * otherwise disables the bar. While playing, it posts progressUpdater 1000 ms later.
     */
    final void updateSeekBar() {
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingHere()) {  
				//
				//Set up seekbar for new playlist.
				//
				seekBar.setEnabled(true);
		    	if (audioService.hasTrack()) {
		    		// A position or duration of -1 means unknown and is shown as 0:00.
		    		seekBar.setMax(audioService.getDuration());
		    		if (trackTitleView == null) {
		    			setTrackTitle(audioService.getNowPlayingText());
		    		}
		    		int currentPosition = audioService.getPosition();
		    		if (currentPosition != -1) {
	                	seekBar.setProgress(currentPosition);
	                	setTimeCurrent(TimeFormatter.format(currentPosition));
		    		} else {
		    			seekBar.setProgress(0);
	                	setTimeCurrent("0:00");
		    		}

		    		//
		    		//Set up total track time heading and progressbar.
		    		//
			    	int totalTime = audioService.getDuration();
		            if (totalTime != -1) {
		            	setTimeTotal(TimeFormatter.format(totalTime));
		            } else {
		            	setTimeTotal("0:00");
		            }

		            //
		            //Schedule the next progress update.
		            //
		            if (audioService.isPlaying()) {
		            	seekBar.postDelayed(progressUpdater, 1000);
		            }
		    	} else {
	                seekBar.setProgress(0);
	            }
           		// A new listener on each call replaces the previous one.
           		seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));
           		updatePlayPauseButtons(audioService.isPlaying());
            } else {
           		seekBar.setEnabled(false);
            }
		}

	}


	private void updatePlayPauseButtons(boolean podcastPlaying) {
		// The argument alone is not enough: it is ANDed with isPlayingHere, so pause shows only
		// for this screen's playlist.
		podcastPlaying = podcastPlaying && this.isPlayingHere();

		if (playButton == null) {
			playButton = (ImageButton)this.findViewById(R.id.play);
		}
    	if (playButton != null) {
    		if (podcastPlaying) {
				playButton.setVisibility(View.GONE);
    		} else {
				playButton.setVisibility(View.VISIBLE);
    		}
    	}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
    	if (pauseButton != null) {
    		if (podcastPlaying) {
    			pauseButton.setVisibility(View.VISIBLE);
    		} else {
    			pauseButton.setVisibility(View.GONE);
    		}
    	}
	}
	
	
	/**
	 * Applies the order to this playlist and to the service's playlist, then stores PLAYLIST_MODE
	 * and shows the optional toast. The service copy is not shuffled again when it matches this
	 * playlist, which was just shuffled above.
	 */
	private void setShuffleMode(PlayOrder playMode, String extraToastMessage) {
		if (playlist != null) {
			playlist.setPlayOrder(playMode);
			if (playMode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(playMode);
			if (playMode == PlayOrder.SHUFFLE) {
				if (playlist == null ? true : !servicePlaylist.matches(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIcon(playMode);
		
		SharedPreferences prefs = this.getSharedPreferences("com.mivoro.surahalbaqara.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playMode.name());
				editor.commit();
			}
		}
		
		if (extraToastMessage != null && extraToastMessage.length() > 0) {
			showToast(extraToastMessage);
		}
	}
	
	
	/**
	 * Updates the service, the playlist, the icon and the stored REPEAT_MODE in that order. The
	 * service is updated even when there is no playlist.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String extraToastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		
		updateRepeatIcon(repeatMode);
		
		SharedPreferences prefs = this.getSharedPreferences("com.mivoro.surahalbaqara.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (extraToastMessage != null && extraToastMessage.length() > 0) {
			showToast(extraToastMessage);
		}
	}
	
	
	private void showToast(String message) {
		// A null or empty message shows nothing.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play sends this playlist's current index, or 0 when there is no playlist. Prev and
			// next go through the service only when it plays this playlist; otherwise they move
			// this playlist's current index and redraw the rows.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);

					audioService.refresh();
					Intent doPlayIntent = new Intent(audioService.getPlayAction(), null, Audio102060.this, audioService.getClass());
					doPlayIntent.putExtra("com.mivoro.surahalbaqara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					doPlayIntent.putExtra("com.mivoro.surahalbaqara.extra.PLAYER_TYPE", 0);
					startService(doPlayIntent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
    				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    		    	startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
    				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    		    	startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingHere()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	    		    startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
		        } else {
		        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        }
			} else if (viewId == R.id.next) {
				if (isPlayingHere()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	    		    startService(nextIntent);
				} else if (playlist != null) {
					playlist.next(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
		        } else {
		        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        }
			} else if (viewId == R.id.indicator_shuffle_box) {
				// Any order other than SEQUENTIAL counts as shuffled, so a tap switches it back to
				// SEQUENTIAL.
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
					setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
				// each step.
				RepeatMode repeatMode = getRepeatMode();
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
	}
	
    
    private void updateShuffleIcon(PlayOrder playMode) {
    	ImageView indicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
    	if (indicator != null) {
	    	// Any order other than SEQUENTIAL or SHUFFLE shows the off icon.
	    	switch (playMode) {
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
    
    
    private void updateRepeatIcon(RepeatMode repeatMode) {
    	ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
    	if (indicator != null) {
	    	// Unknown modes show the off icon, matching the default case in onPrepareOptionsMenu.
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
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * The manager writes the playlist to Audio102060_playlist.json. Its PLAYLIST_SAVED reply is
	 * received and ignored.
	 */
	final void savePlaylist() {
		Intent serviceIntent = new Intent("com.mivoro.surahalbaqara.Audio102060.PlaylistManager.action.SAVE", null, this, Audio102060_PlaylistManager.class);
    	serviceIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", "Audio102060_playlist.json");
    	Audio102060_PlaylistManager.setCurrentPlaylist(playlist);  //Transfer the playlist by reference.
    	startService(serviceIntent);
	}

	
	private void loadPlaylist(long maxAge) {
		// maxAge is sent as MAX_AGE_MILLISECS: 0 from onCreate when track info is being restored,
		// and 86400000 (24 hours) otherwise. The manager replies with a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast.
		Intent serviceIntent = new Intent("com.mivoro.surahalbaqara.Audio102060.PlaylistManager.action.LOAD", null, this, Audio102060_PlaylistManager.class);
		serviceIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", "Audio102060_playlist.json");
		serviceIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}
}
