/*
 * Shows one playlist of audio tracks with playback controls and drives a separate audio service
 * through start intents. onStart binds to the service and registers three receivers that call back
 * into the package-private methods here; onStop undoes both. The playlist is either built directly
 * from resource arrays or, when expandable, loaded or expanded by a playlist-manager service that
 * returns it through a static slot plus a broadcast. Shuffle and repeat modes live in shared
 * preferences and are pushed to both the activity's and the service's playlist. Track info is
 * fetched by an async task started when the progress dialog is prepared.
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

public class Audio102050 extends SherlockListActivity implements View.OnClickListener {

    /**
     * -1 means not yet resolved; onCreate fills it once from ActionBarHelper, and it is reused for
     * theming and for the fallback share text.
     */
    int themeIndex = -1;
    
    static boolean autoResume = true;
    
    /**
     * Shared by all instances; onCreate asks it whether the "list" screen shows the home-as-up
     * button.
     */
    private static HomeUpHelper actionBarHelper = new HomeUpHelper();
    
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    
  /**
   * List scroll state captured in onSaveInstanceState, read back in onRestoreInstanceState and
   * applied once in onResume, then cleared.
   */
  private Parcelable listState;
  /**
   * True when the playlist comes from the playlist manager rather than straight from resources; it
   * decides whether onStop saves and whether onRestart reloads or re-expands, and survives
   * recreation through the saved bundle.
   */
  private boolean playlistExpandable;
    
    /**
     * One Toast reused by showToast, so a quick second message replaces the first instead of
     * queuing behind it.
     */
    private Toast toast = null;
    
    /**
     * Added to a list row position to get the playlist index in onListItemClick and the
     * context-menu handlers.
     */
    private int listOffset;
    
    private AsyncTask pendingPlaylist;
    
    /**
     * A live-stream URI equal to this value is not fetched again; the dialog shows empty stream
     * info instead. Kept across recreation in the saved bundle.
     */
    volatile String lastBadHtml;
    
    /**
     * Looked up lazily by setCurrentTime; stopPositionBlink only acts once this has been found.
     */
    TextView currentTimeView;
    
    private TextView totalTimeView;
    
    private TextView titleView;
    
    /**
     * When true, the next refreshListAdapter may start track 0; onCreate clears it and
     * refreshListAdapter clears it after checking.
     */
    boolean pendingListRefresh;
 
    private ImageView backgroundView;

    
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    SeekBar seekBar;
    /**
     * The refresh menu item; null until onCreateOptionsMenu runs or when the refresh action is
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress made before the menu item existed;
     * onCreateOptionsMenu replays it, and it is saved in the bundle.
     */
    private boolean refreshPending;
    /**
     * Set by onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
 
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; the service
	 * receiver compares it with the "No track" string, and it is restored into the title on
	 * recreation.
	 */
	String statusText;
    
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * saved in the bundle.
     */
    private boolean needRefreshAction;
    
    /**
     * Capability switches, all initialised true, that gate both the context-menu entries and their
     * handlers.
     */
    private boolean canSetRingtone = true,
                    canSetNotification = true,
                    canSetAlarm = true,
                    canShare = true, 
                    showShuffleOption = true;
    
    /**
     * Inflated once by onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Content of the track info dialog; each value is saved and restored through the
     * instance-state bundle so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before the progress dialog is shown and cleared when
     * the fetch ends. A value found in the saved bundle makes onCreate load the playlist with a
     * zero maximum age.
     */
    AudioItem pendingItem;
    
    boolean loadingFlag = false;
    
    /**
     * When null, download and delete requests fall back to start intents for AudioCacheService.
     */
    AudioCacheService audioCacheService;
    
    /**
     * Null until the service connection supplies it and cleared in onDestroy; almost every
     * playback action checks it first.
     */
    AudioService audioService;
    private Audio102050$AudioServiceReceiver audioServiceReceiver;
    private Audio102050$SetRingtoneReceiver setRingtoneReceiver;
    private Audio102050$PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * bindRequested stops onStart from binding twice while a bind is in flight; onStop unbinds
     * when either flag is set and clears both.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    boolean serviceReady;
    
    /**
     * Created with the activity, so runnables posted through it run on the thread that owns the
     * views.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    private ServiceConnection audioConnection = new PrimaryServiceConnection(this);
    private ServiceConnection cacheConnection = new PrimaryCacheServiceConnection(this);
        
    /**
     * Blinks the current-time label while playback is paused; startPositionBlink and
     * stopPositionBlink drive it.
     */
    AutoHideController positionTicker = new AutoHideController(new PrimaryBlinkRunnable(this));
    
    /**
     * Posted on the seek bar one second after updateSeekBar runs while the service is playing.
     */
    Runnable positionUpdater = new PrimaryProgressRunnable(this);

    /**
     * Whether the track info dialog is open; saved in the bundle and required by onPrepareDialog
     * before it fills the dialog.
     */
    boolean showingTrackInfo;
    /**
     * The running track-info fetch; cleared by showTrackInfo and cancelled in onDestroy.
     */
    TrackInfoTask trackInfoLoader;

    AsyncTask trackListLoader;

    /**
     * Dialog ids for showDialog, which calls onCreateDialog once per id and onPrepareDialog on
     * every show.
     */
    private static final int
        DIALOG_ABOUT = 0,
        DIALOG_TRACK_INFO = 2,
        DIALOG_PROGRESS = 3;

    // This method is called once the menu is selected
    public boolean onOptionsItemSelected(MenuItem item) {
        // ret becomes true when an item is consumed here. The shuffle items leave it false, so
        // they still reach ActionBarHelper and the superclass; repeat items are only consumed when
        // a playlist exists.
        boolean ret = false;
        
        switch (item.getItemId()) {
        
        case R.id.stop:
            // The stop request is sent as a start intent carrying the service's own stop action
            // and class.
            if (audioService != null) {
                // Tell the music playback service to stop
                startService(
                        new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
            }
            ret = true;
            break;
            
        case R.id.refresh:
            // The list position and playback state are written to preferences before the expansion
            // replaces the playlist, so refreshListAdapter can restore the scroll position
            // afterwards.
            savePlaybackState();
            expandPlaylist();
            ret = true;
            break;

        case R.id.share:
            // If user clicks share, show the share dialog
        	startActivity(createShareIntent());
            ret = true;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(PlayOrder.SHUFFLE, null);
            ret = false;
            break;
            
        case R.id.shuffle_mode_off:
            setPlaylistMode(PlayOrder.SEQUENTIAL, null);
            ret = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                ret = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                ret = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                ret = true;
            }
            break;
        case R.id.goto_current_track:
            // This item always answers with a "no current track" toast.
            Toast.makeText(
                    Audio102050.this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG
            ).show();
            ret = true;
            break;
        default:
            break;
        }
        // Short-circuit chain: ActionBarHelper is asked only if nothing above consumed the item,
        // and the superclass only if the helper declines.
        ret = ret
                || ActionBarHelper.handleOptionsItem(this, item)
                || super.onOptionsItemSelected(item);
        return ret;
    }

    // Handles a selection from the track context menu
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The menu item id carries the list row position (onCreateContextMenu passes info.position
        // as the id) and the group id selects the action. The row position is shifted by
        // listOffset to a playlist index; with offset 0, row 3 acts on track 3. An id of -1 goes
        // straight to the superclass.
        boolean ret = false;
        
        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1) {
            menuItemIndex += listOffset;
            switch (item.getGroupId()) {
            case 1: // Set as ringtone
                if (canSetRingtone) {
                    setAsSound(menuItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // Set as notification
                if (canSetNotification) {
                    setAsSound(menuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // Set as alarm
                if (canSetAlarm) {
                    setAsSound(menuItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 4: // Share
                if (canShare) {
                    // The share text comes from buildTrackLabel; an item with neither title nor
                    // URI gives an empty label, which is replaced by the listening_to string with
                    // the activity title.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedAudioItem = playlist.getItem(menuItemIndex);
                        if (selectedAudioItem != null) {
                            String shareText = buildTrackLabel(selectedAudioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(
                                        R.string.listening_to,
                                        ActionBarHelper.getTitle(Audio102050.this, themeIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(
                                    Audio102050.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    else {
                        Toast.makeText(
                                Audio102050.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6: // Track info
                if (playlist != null) {
                    AudioItem selectedAudioItem = playlist.getItem(menuItemIndex);
                    if (selectedAudioItem != null) {
                        // Only records the item and opens the progress dialog; onPrepareDialog
                        // picks up pendingItem and starts the fetch.
                        pendingItem = selectedAudioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem selectedAudioItem = playlist.getItem(menuItemIndex);
                    if (selectedAudioItem != null) {
                        // Only downloadable tracks that are not live streams are fetched. A bound
                        // cache service is called directly; otherwise a DOWNLOAD intent with the
                        // URI and autoplay set to true starts AudioCacheService.
                        if (
                            selectedAudioItem.isDownloadable()
                            && !selectedAudioItem.getTrackType().isLiveStream()
                        ) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(
                                        selectedAudioItem.getUri(),
                                        false,
                                        true);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.mivoro.surahalbaqara.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivoro.surahalbaqara.extra.FROM_URI", selectedAudioItem.getUri());
                                intent.putExtra("com.mivoro.surahalbaqara.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case 12: // Download in background
                if (playlist != null) {
                    AudioItem selectedAudioItem = playlist.getItem(menuItemIndex);
                    if (selectedAudioItem != null) {
                        // Same as the download-and-play branch, but autoplay is false so the file
                        // is only stored.
                        if (
                            selectedAudioItem.isDownloadable()
                            && !selectedAudioItem.getTrackType().isLiveStream()
                        ) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(
                                        selectedAudioItem.getUri(),
                                        false,
                                        false);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.mivoro.surahalbaqara.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivoro.surahalbaqara.extra.FROM_URI", selectedAudioItem.getUri());
                                intent.putExtra("com.mivoro.surahalbaqara.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case 13: // Abort download
                if (playlist != null) {
                    // Cancelling needs a bound cache service; there is no intent fallback.
                    if (audioCacheService != null) {
                        AudioItem selectedAudioItem = playlist.getItem(menuItemIndex);
                        if (selectedAudioItem != null) {
                            audioCacheService.cancelDownload(selectedAudioItem.getUri());
                        }
                    }
                }
                break;
            case 14: // Play
                // Groups 14 and 15 both play the chosen track.
                playTrack(menuItemIndex);
                break;
            case 15: // Play
                playTrack(menuItemIndex);
                break;
            case 16: // Pause
                if (audioService != null) {
                    if (playlist != null) {
                        // Pausing only applies when this playlist matches the service's and the
                        // chosen index is its current track; auto-resume is switched off before
                        // the pause intent is sent.
                        if (
                            playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuItemIndex)
                        ) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            startService(
                                    new Intent(
                                            audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                        }
                    }
                }        
                break;
            case 17: // Stop
                if (audioService != null) {
                    if (playlist != null) {
                        // Same guard as pause, then the stop intent.
                        if (
                            playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuItemIndex)
                        ) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            startService(
                                    new Intent(
                                            audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                        }
                    }
                }        
                break;
            case 18:
                // Resets the stored listening progress of the chosen track to zero. For the
                // service's current track, auto-resume is turned off and the service's resume
                // position zeroed too; for any other track only the cache record is reset, and
                // only when the cache service is bound. The list is redrawn only if something was
                // reset.
                if (audioService != null) {
                    if (playlist != null) {
                        boolean shouldUpdateListAdapter = false;
                        if (
                            playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuItemIndex)
                        ) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            audioService.setResumePosition(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getCacheKey(menuItemIndex),
                                        0);
                            }
                            shouldUpdateListAdapter = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getCacheKey(menuItemIndex),
                                        0);
                                shouldUpdateListAdapter = true;
                            }
                        }
                        if (shouldUpdateListAdapter) {
                            BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            case 19: // Remove (cache)
                // Deletes the cached file directly through a bound cache service or through a
                // DELETE intent carrying the URI.
                if (playlist != null) {
                    AudioItem selectedAudioItem = playlist.getItem(menuItemIndex);
                    if (selectedAudioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(selectedAudioItem.getUri());
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.mivoro.surahalbaqara.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivoro.surahalbaqara.extra.FROM_URI", selectedAudioItem.getUri());
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups return the superclass result and skip setting ret.
                return super.onContextItemSelected(item);
            }
            ret = true;
        }
        else {
            // Items without an id go to the default handling
            ret = super.onContextItemSelected(item);
        }
        return ret;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the screen, wires the controls, restores saved dialog and title state, and then
		// either starts the playlist load or builds the playlist from resources.
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
        
        // setInflatedId(-1) leaves the inflated controls with the id from their own layout; if
        // inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View musicControlsView = stub.inflate();
            if (musicControlsView == null) {
                stub.setVisibility(View.GONE);
            }
            else {
                TextView trackTitleView = (TextView) musicControlsView.findViewById(R.id.track_title);
                if (trackTitleView != null) {
                    try {
                        // A parse failure is swallowed and the title keeps its default color.
                        trackTitleView.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException e) {
                    }
                }
            }
        }
        
        // Buttons are looked up only if still null; updatePlayPauseButtons does the same lazy
        // lookup.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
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

        View shuffleView = findViewById(R.id.indicator_shuffle_box);
        if (shuffleView != null) {
            shuffleView.setOnClickListener(this);
        }

        View repeatView = findViewById(R.id.indicator_repeat_box);
        if (repeatView != null) {
            repeatView.setOnClickListener(this);
        }
		
        if (themeIndex == -1) {
            themeIndex = ActionBarHelper.getThemeId((Context) Audio102050.this);
        }
        
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            ActionBarHelper.setupActionBar(
                actionBar,
                false,
                actionBarHelper.shouldUseHomeAsUp(this, "list")
            );
            
            ActionBarHelper.applyTheme(this, actionBar, themeIndex);
        }

        ListView listView = getListView();
        
        registerForContextMenu(listView);
        
        backgroundView = (ImageView) findViewById(R.id.background_image);
        if (backgroundView != null) {
            ImageLoader.loadImage(
                backgroundView,
                getResources(),
                R.drawable.audio102050_background_image);
        }
        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            frostingView.setBackgroundColor(2134061875);
        }
        
        boolean gettingInfo = false;

        // Keys here must match those written in onSaveInstanceState. A saved pendingItem marks a
        // fetch that was running when the activity was destroyed.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the previous title text, including the "No track" placeholder.
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        pendingListRefresh = false;
        
        // When the manager is idle: an expandable playlist is loaded through the manager with a
        // maximum age of 0 if a track info dialog is showing or pending, else one day (86,400,000
        // ms); a non-expandable one is built here from the resource arrays and shown immediately.
        if (!Audio102050_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    Audio102050.this,
                    R.array.Audio102050_track_types,
                    R.array.Audio102050_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(
                        showingTrackInfo
                        || gettingInfo
                            ? 0L
                            : DateUtils.DAY_IN_MILLIS);
            }
            else {
                playlist = new PlaylistBuilder(Audio102050.this)
                        .setId("Audio102050/playlist_548378_495624_102050")
                        .setResources(
                            this,
                            R.array.Audio102050_track_files,
                            R.array.Audio102050_track_titles,
                            R.array.Audio102050_track_descriptions,
                            R.array.Audio102050_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlayOrder(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwnerClass(getClass().getName())
                        .build();
                refreshListAdapter(listView);
            }
        }
        else {
            // The manager is already busy, so no new request is sent; the playlist stays null
            // until its broadcast arrives. Expandability is recomputed only on a fresh start,
            // because a recreated activity restored it from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        Audio102050.this,
                        R.array.Audio102050_track_types,
                        R.array.Audio102050_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio102050_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityHooks.onCreate(
                Audio102050.this,
                (LinearLayout) findViewById(R.id.contentLayout));
        ThemeApplier.apply(this);

        // The display rotation at creation is stored in lastRotation.
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
	}
	
	@Override
    public void onCreateContextMenu(
            ContextMenu menu,
            View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the track menu; each added item uses the row position as its id, so
        // onContextItemSelected adds listOffset again.
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        
        // The playlist index checked here is the row position shifted by listOffset.
        int actualPosition = info.position + listOffset;
        
        if (
            playlist != null
            && playlist.isValidIndex(actualPosition)
        ) {
            //Handle playlist menu header & track info menu option
            AudioItem selectedAudioItem = playlist.getItem(actualPosition);
            if (selectedAudioItem != null) {
                // Track info (group 6) is offered only when the item exists; otherwise a generic
                // header is used.
                menu.setHeaderTitle(selectedAudioItem.getTitle());
                menu.add(
                        6,
                        info.position,
                        0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
    
            //Set up "Set as ringtone"
            if (canSetRingtone) {
                // The ringtone entry is also skipped on devices whose telephony type is
                // PHONE_TYPE_NONE.
                if (hasPhoneService()) {
                    menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            
            //Set up "set as notification"
            if (canSetNotification) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            
            //Set up "set as alarm"
            if (canSetAlarm) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            //Set up "share"
            if (canShare) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates each dialog once; content is filled in onPrepareDialog. The track info view is
        // kept in a field for that purpose.
        Dialog dialog;
        switch (id) {
        case DIALOG_ABOUT:
            dialog = AboutDialogs.createAboutDialog(this);
            break;
        case DIALOG_PROGRESS:
            ProgressDialog progressDialog = new ProgressDialog(Audio102050.this);
            progressDialog.setMessage(
                    getString(R.string.getting_track_info)
            );
            progressDialog.setIndeterminate(true);
            // The cancel listener lets a user abort the running track-info fetch.
            progressDialog.setOnCancelListener(new PrimaryCancelTaskListener(this));
            dialog = progressDialog;
            break;
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = 
                    LayoutInflater.from(this);

            trackInfoView = inflater.inflate(
                    R.layout.audio_track_info,
                    null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new PrimaryDialogClickListener(this))
            .setOnCancelListener(new PrimaryDialogCancelListener(this));
            
            dialog = alertDialogBuilder.create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, fills the title and hides each of artist, album, year, stream stats
        // and description with its heading and separator when the value is null or empty. For the
        // progress dialog, starts the fetch for pendingItem.
        super.onPrepareDialog(id, dialog);
        
        if (id == DIALOG_TRACK_INFO) {
            if (
                showingTrackInfo
                && trackInfoView != null
            ) {
                TextView dialogTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (dialogTitleView != null) {
                    // An empty title shows the "track has no title" string instead of a blank
                    // line.
                    if (
                        trackInfoTitle != null
                        && trackInfoTitle.length() > 0
                    ) {
                        dialogTitleView.setText(trackInfoTitle);
                    }
                    else {
                        dialogTitleView.setText(
                            getString(R.string.track_has_no_title)
                        );
                    }
                }
                
                // The same show-or-hide pattern repeats for each optional section below.
                View artistHeader = (View) trackInfoView.findViewById(R.id.artist_heading);
                View artistSep = (View) trackInfoView.findViewById(R.id.artist_line);
                TextView artistTitleView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (
                    trackInfoArtist != null
                    && trackInfoArtist.length() > 0
                ) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistSep != null) {
                        artistSep.setVisibility(View.VISIBLE);
                    }
                    if (artistTitleView != null) {
                        artistTitleView.setText(trackInfoArtist);
                        artistTitleView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistSep != null) {
                        artistSep.setVisibility(View.GONE);
                    }
                    if (artistTitleView != null) {
                        artistTitleView.setVisibility(View.GONE);
                    }
                }
                
                View albumHeader = (View) trackInfoView.findViewById(R.id.album_heading);
                View albumSep = (View) trackInfoView.findViewById(R.id.album_line);
                TextView albumTitleView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (
                    trackInfoAlbum != null
                    && trackInfoAlbum.length() > 0
                ) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumSep != null) {
                        albumSep.setVisibility(View.VISIBLE);
                    }
                    if (albumTitleView != null) {
                        albumTitleView.setText(trackInfoAlbum);
                        albumTitleView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumSep != null) {
                        albumSep.setVisibility(View.GONE);
                    }
                    if (albumTitleView != null) {
                        albumTitleView.setVisibility(View.GONE);
                    }
                }
                
                View yearHeader = (View) trackInfoView.findViewById(R.id.year_heading);
                View yearSep = (View) trackInfoView.findViewById(R.id.year_line);
                TextView yearTitleView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (
                    trackInfoYear != null
                    && trackInfoYear.length() > 0
                ) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearSep != null) {
                        yearSep.setVisibility(View.VISIBLE);
                    }
                    if (yearTitleView != null) {
                        yearTitleView.setText(trackInfoYear);
                        yearTitleView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearSep != null) {
                        yearSep.setVisibility(View.GONE);
                    }
                    if (yearTitleView != null) {
                        yearTitleView.setVisibility(View.GONE);
                    }
                }
                
                View shoutcastHeader = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastSep = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTitleView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (
                    trackInfoShoutcast != null
                    && trackInfoShoutcast.length() > 0
                ) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastSep != null) {
                        shoutcastSep.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTitleView != null) {
                        shoutcastTitleView.setText(trackInfoShoutcast);
                        shoutcastTitleView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastSep != null) {
                        shoutcastSep.setVisibility(View.GONE);
                    }
                    if (shoutcastTitleView != null) {
                        shoutcastTitleView.setVisibility(View.GONE);
                    }
                }
                
                View descriptionHeader = (View) trackInfoView.findViewById(R.id.description_heading);
                View descriptionSep = (View) trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTitleView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (
                    trackInfoDescription != null
                    && trackInfoDescription.length() > 0
                ) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionSep != null) {
                        descriptionSep.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTitleView != null) {
                        descriptionTitleView.setText(trackInfoDescription);
                        descriptionTitleView.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted rather than run at once so it runs after the dialog has laid
                            // out its views.
                            scrollView.post(new PrimaryScrollRunnable(this, scrollView));
                        }
                    }
                }
                else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionSep != null) {
                        descriptionSep.setVisibility(View.GONE);
                    }
                    if (descriptionTitleView != null) {
                        descriptionTitleView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_PROGRESS) {
            // Live streams fetch their page unless the URI equals lastBadHtml or is null, in which
            // case empty stream info is shown at once. Other tracks are read from an asset file
            // descriptor or fetched remotely; every path ends in a callback or posted runnable.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.getTrackType().isLiveStream()) {
                    if (differsFromLastHtml(item.getUri())) {
                        pendingItem = item;
                        PrimaryLoadListener loadListener = new PrimaryLoadListener(this, item);
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(loadListener);
                        trackInfoLoader = htmlFetchTask;
                        htmlFetchTask.execute(item.getUri());
                    }
                    else {
                        showTrackInfo(item, LoadedTrack.empty());
                    }
                }
                else {
                    pendingItem = item;

                    PrimaryTrackInfoCallback callback = new PrimaryTrackInfoCallback(this, item);
                    
                    if (item.isAsset()) {
                        AssetFetchTask task = new AssetFetchTask(callback);
                        trackInfoLoader = task;
                        try {
                            String fileName = item.getUri();
                            String playlistFolder = playlist != null ? playlist.getFolder() : null;
                            // An asset inside a playlist folder is opened by path, e.g. folder
                            // "audio" and URI "a.mp3" give "audio/a.mp3"; an empty folder uses the
                            // URI alone.
                            if (
                                playlistFolder != null
                                && !("".equals(playlistFolder))
                            ) {
                                fileName = playlistFolder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(
                                    fileName);
                            task.execute(afd);
                        }
                        catch (IOException e) {
                            // On a missing asset the fetch state is cleared and the info runnable
                            // is posted instead, so the progress dialog does not wait for a task
                            // that never started.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new PrimaryShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        // Remote track
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoLoader = task;
                        task.execute(item.getUri());
                    }
                }
            }
            else {
                // Without a pending item there is nothing to fetch, so the error runnable is
                // posted.
                if (handler != null) {
                    handler.post(new PrimaryTrackInfoErrorRunnable(this));
                }
            }
        }
    }

	@Override
    protected void onStop() {
        // Undoes everything onStart set up, after saving an expandable playlist that the manager
        // is not already saving or expanding.
        super.onStop();
        
        // Save the playlist unless the playlist manager already did
        if (
            playlistExpandable
            && !Audio102050_PlaylistManager.isSavingOrExpanding(this)
        ) {
            savePlaylist();
        }
        
        if (pendingPlaylist != null) {
            pendingPlaylist.cancel(true);
            pendingPlaylist = null;
        }
        
        // Unbinds when a bind was only requested too, so a connection still in progress is
        // released.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        
        // Each receiver is unregistered and nulled so the next onStart registers a fresh one.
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
        
        // Clearing these makes later calls find the views again; a null titleView also makes
        // updateSeekBar refresh the title from the service.
        titleView = null;
        seekBar = null;
        
		hideRefreshProgress();

		ActivityHooks.onStop(this);
	}
	
	@Override
    protected void onDestroy() {
		// The hook runs before the superclass teardown; the fetch is then cancelled and references
		// released.
		ActivityHooks.onDestroy(this);
        super.onDestroy();
        
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        
        pendingItem = null;
        
        audioService = null;
        
        // The background drawables are released so the image is not kept alive with the view.
        if (backgroundView != null) {
        	backgroundView.setImageDrawable(null);
        	backgroundView.setBackgroundDrawable(null);
        	backgroundView = null;
        }
    }

	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityHooks.onStart(this);
		
		ActionBarHelper.updateTheme(getSupportActionBar(), themeIndex);
		
        playerMode = PodcastPreferences.getPlayerType(Audio102050.this);
        
        // Bind to the AudioService (if it's running)
        if (
            !serviceBound
            && !bindRequested
        ) {
            bindRequested = true;
            Intent bindIntent = new Intent(
                    "com.mivoro.surahalbaqara.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            bindIntent.putExtra(
                    "com.mivoro.surahalbaqara.extra.PLAYER_TYPE",
                    0);
            bindService(
                    bindIntent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Create the receiver for getting position broadcasts from
        // the audio service
        if (audioServiceReceiver == null) {
            // The filter covers the five service broadcasts handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter(
                    "com.mivoro.surahalbaqara.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.mivoro.surahalbaqara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.mivoro.surahalbaqara.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.mivoro.surahalbaqara.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.mivoro.surahalbaqara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio102050$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(
                        audioServiceReceiver,
                        filter);
            }
        }
        
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivoro.surahalbaqara.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.mivoro.surahalbaqara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio102050$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(
                        setRingtoneReceiver,
                        filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The filter covers the five manager broadcasts handled by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter(
                    "com.mivoro.surahalbaqara.Audio102050.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivoro.surahalbaqara.Audio102050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivoro.surahalbaqara.Audio102050.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivoro.surahalbaqara.Audio102050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivoro.surahalbaqara.Audio102050.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio102050$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(
                        playlistManagerReceiver,
                        filter);
            }
        }
        
        // Brings the seek bar in line with the service at once, before any position broadcast
        // arrives.
        updateSeekBar();
	}

	void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing is true and the service is on this playlist; a
        // service playing another playlist leaves the play button visible.
        boolean isPlayingPodcast = playing && isPlayingPlaylist();
        
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPodcast) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPodcast) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Builds the share label for a track. A title with artist "B" and year "2" gives "A (B, 2)".
     * With album "C" as well it gives "A (B, C, 2)". When showsUri is set, a space and the URI
     * follow. With no title the URI alone is used, and with neither the label is empty. A non-empty
     * label is wrapped in the listening_to string, and an empty one gives an empty result.
     */
    private String buildTrackLabel(AudioItem selectedAudioItem) {
        String trackLabel;
        // A null item has neither title nor URI and yields an empty string.
        String trackTitle = selectedAudioItem != null
                ? selectedAudioItem.getTitle()
                : null;
        if (
            trackTitle != null
            && trackTitle.length() > 0
        ) {
            String artistQualifier = selectedAudioItem.getArtist();
            String albumQualifier = selectedAudioItem.getAlbum();
            String yearQualifier = selectedAudioItem.getYear();
            boolean hasArtistInfo = artistQualifier != null && artistQualifier.length() > 0;
            boolean hasAlbumInfo = albumQualifier != null && albumQualifier.length() > 0;
            boolean hasYearInfo = yearQualifier != null && yearQualifier.length() > 0;
            if (
                hasArtistInfo
                || hasAlbumInfo
                || hasYearInfo
            ) {
                StringBuilder sb = new StringBuilder();
                sb.append(trackTitle).append(" (");
                if (hasArtistInfo) {
                    sb.append(artistQualifier);
                    if (hasAlbumInfo) {
                        sb.append(", ").append(albumQualifier);
                    }
                    if (hasYearInfo) {
                        sb.append(", ").append(yearQualifier);
                    }
                }
                else {
                    if (hasAlbumInfo) {
                        sb.append(albumQualifier);
                        if (hasYearInfo) {
                            sb.append(", ").append(yearQualifier);
                        }
                    }
                    else {
                        if (hasYearInfo) {
                            sb.append(yearQualifier);
                        }
                    }
                }
                sb.append(")");
                trackTitle = sb.toString();
            }
            if (selectedAudioItem.showsUri()) {
                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }
                trackTitle += selectedAudioItem.getUri();
            }
            trackLabel = trackTitle;
        }
        else {
            String shortName = selectedAudioItem != null
                    ? selectedAudioItem.getUri()
                    : null;
            if (
                shortName != null
                && shortName.length() > 0
            ) {
                trackLabel = selectedAudioItem.getUri();
            }
            else {
                trackLabel = "";
            }
        }
        
        return (trackLabel.length() > 0)
                ? getString(R.string.listening_to, trackLabel)
                : "";
    }
    
    private void setAsSound(int menuItemIndex, int ringtoneType) {
        // Runs these checks in order, each failing with its own toast: external storage mounted,
        // playlist present, valid index, not a live stream, and a phone radio for the ringtone
        // type. The sound itself is set by SetRingtoneService from the item, the playlist folder
        // and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(menuItemIndex)) {
                    audioItem = playlist.getItem(menuItemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.getTrackType().isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (
                            hasPhoneService()
                            || ringtoneType != RingtoneManager.TYPE_RINGTONE
                        ) {
                            Intent intent = new Intent(
                                    this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.mivoro.surahalbaqara.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivoro.surahalbaqara.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.mivoro.surahalbaqara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
        }
    }
        
    /**
     * The position is used both as the playlist index and as the adapter position, and an adapter
     * must already be set. The service gets this playlist and a play intent with the index, and is
     * bound if not yet bound.
     */
    void playTrack(int position) {
        // Update the playlist so we know what track the user wants
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        
        // Get the track that the user clicked on
        AudioItem selectedFile = (AudioItem) getListAdapter().getItem(position);
        if (
            selectedFile != null
            && audioService != null
        ) {
            // Update the playlist    
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoResume(false);
            
            // Attach to service
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivoro.surahalbaqara.extra.TRACK_INDEX", position);
            startService(intent);
    
            // Forces the next updateSeekBar to take the title from the service.
            titleView = null;
            // Binding reuses the play intent; when already bound the seek bar is refreshed
            // directly.
            if (!serviceBound) {
                bindRequested = true;
                bindService(
                        intent,
                        audioConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }
    
    private void showToast(String message) {
        // Null or empty messages are ignored; otherwise the shared toast's text is replaced and
        // shown.
        if (
            message != null
            && message.length() > 0
        ) {
            if (toast == null) {
                toast = Toast.makeText(
                        Audio102050.this,
                        "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
            case OFF:
                repeatIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;
            default:
                repeatIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon and stores the mode name
     * under REPEAT_MODE, which getRepeatMode reads back. commit writes synchronously.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = 
                getSharedPreferences(
                    "com.mivoro.surahalbaqara.AudioActivity",
                    0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (
            toastText != null
            && toastText.length() > 0
        ) {
            showToast(toastText);
        }
    }

    void updateShuffleIcon(PlayOrder playOrder) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (playOrder) {
            case SEQUENTIAL:
                indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            case SHUFFLE:
                indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;
            default:
                indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }

    /**
     * Shuffles the activity's playlist; the service's playlist gets the new order and is shuffled
     * separately only when there is no activity playlist or it does not match it. The mode name is
     * stored under PLAYLIST_MODE for getPlaylistMode.
     */
    private void setPlaylistMode(PlayOrder playOrder, String toastText) {
        if (playlist != null) {
            playlist.setPlayOrder(playOrder);
            if (playOrder == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist podcastPlaylist = audioService != null
                ? audioService.getPlaylist()
                : null;
        if (podcastPlaylist != null) {
            podcastPlaylist.setPlayOrder(playOrder);
            if (playOrder == PlayOrder.SHUFFLE) {
                if (
                    playlist == null
                    || !podcastPlaylist.matches(playlist)
                ) {
                    podcastPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(playOrder);
        SharedPreferences sharedPreferences = 
                getSharedPreferences(
                    "com.mivoro.surahalbaqara.AudioActivity",
                    0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }
        if (
            toastText != null
            && toastText.length() > 0
        ) {
            showToast(toastText);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws.
     */
    private String getSoundTypeName(int ringtoneType) {
        String soundTypeName;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            soundTypeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            soundTypeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            soundTypeName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException(
                    "Invalid type: " + ringtoneType
            );
        }
        return soundTypeName;
    }

	/**
	 * The view is looked up lazily and the call does nothing if the layout lacks it.
	 */
	private void setTotalTime(String timeString) {
	    if (totalTimeView == null) {
	        totalTimeView = (TextView) findViewById(R.id.time_total);
	    }
	    if (totalTimeView != null) {
	        totalTimeView.setText(timeString);
	    }
	}
	
	/* Shows the current playback position next to the SeekBar */
	final void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }    
	}
	
		final void expandPlaylist() {
        // Parks an empty playlist with this screen's id at the manager, then asks the manager to
        // expand it from the resource arrays and save the result as Audio102050_playlist.json. The
        // result arrives as a PLAYLIST_EXPANDED broadcast, which reads the parked playlist back.
        Intent serviceIntent = new Intent(
                "com.mivoro.surahalbaqara.Audio102050.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio102050_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistBuilder(Audio102050.this)
		.setId("Audio102050/playlist_548378_495624_102050")
		.setLoadMode(PlaylistLoadMode.AUTOMATIC)
		.setPlayOrder(getPlaylistMode())
		.setRepeatMode(getRepeatMode())
		.setOwnerClass(getClass().getName())
		.build();
		if (newPlaylist != null) {
			Audio102050_PlaylistManager.setCurrentPlaylist(newPlaylist);
        
        serviceIntent.putExtra(
                "com.mivoro.surahalbaqara.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio102050_track_files);
        serviceIntent.putExtra(
                "com.mivoro.surahalbaqara.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio102050_track_titles);
        serviceIntent.putExtra(
                "com.mivoro.surahalbaqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio102050_track_descriptions);
        serviceIntent.putExtra(
                "com.mivoro.surahalbaqara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio102050_track_types);
        serviceIntent.putExtra(
                "com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME",
                "Audio102050_playlist.json");
        serviceIntent.putExtra(
                "com.mivoro.surahalbaqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(serviceIntent);
        
        showRefreshProgress();
		}
		else {
			// If no playlist could be built, the list is refreshed with the current playlist.
			Toast.makeText(
					Audio102050.this,
					R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshListAdapter(getListView());
		}
	}
	
	final void setTrackTitle(String title) {
		// The text is stored before the view lookup, so saved state and the receivers' comparisons
		// see it even without a title view.
		statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
	}

	final void updateSeekBar() {
        // Re-finds the seek bar on every call. It is enabled only while the service plays this
        // playlist; its maximum is the service duration, and a position or duration of -1 shows
        // "0:00". The progress runnable is scheduled only while the service is playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (
                audioService != null
                && isPlayingPlaylist()
            ) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on every call.
                seekBar.setOnSeekBarChangeListener(new PrimarySeekBarListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
	}

	/**
	 * Unlike updateSeekBar, reuses a seek bar already found.
	 */
	void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
	}

	// Stops the paused-position blinking and keeps the current time visible
	void stopPositionBlink() {
        // Does nothing until the current-time view has been found; forcing VISIBLE means the time
        // shows whatever state the ticker left it in.
        if (
            positionTicker != null
            && currentTimeView != null
        ) {
            positionTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
	}

	void startPositionBlink() {
        if (positionTicker != null) {
            positionTicker.start();
        }
	}
	
	private void loadPlaylist(long maxAge) {
        // Asks the manager to load Audio102050_playlist.json with the given maximum age; it
        // replies with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
        Intent serviceIntent = new Intent(
                "com.mivoro.surahalbaqara.Audio102050.PlaylistManager.action.LOAD",
                null,
                Audio102050.this,
                Audio102050_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME",
                "Audio102050_playlist.json");
        serviceIntent.putExtra(
                "com.mivoro.surahalbaqara.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(serviceIntent);
	}

	void refreshListAdapter(ListView view) {
        // Creates the adapter once, afterwards only swaps its playlist. The scroll position saved
        // by savePlaybackState under listIndex and listTop is then restored. With
        // pendingListRefresh set, track 0 starts when the service is idle, or active on a playlist
        // that does not match this one.
        if (view != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio102050));
            }
            else {
                PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                int listTop = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            if (
                pendingListRefresh
                && playlist != null
                && audioService != null
            ) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (
                    audioService.isIdle()
                    || audioService.isActive() && !samePlaylist
                ) {
                    playTrack(0);
                }
                pendingListRefresh = false;
            }
        }
	}

	// Hands the freshly loaded playlist to the audio service, keeping its current track
	void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds another playlist object that matches the new one, its current track
        // is found again: first its current index if that still points at the service's current
        // item, else the item by identity, else by URI. For example, with the service's item now
        // at index 2 of the new list, index 2 becomes current. The player state is copied before
        // the service gets the new playlist.
        if (
            audioService != null
            && newPlaylist != null
        ) {
            Playlist podcastPlaylist = audioService.getPlaylist();
            if (podcastPlaylist != null) {
                // When the service already holds the activity's own playlist object, no index work
                // is needed.
                if (!podcastPlaylist.equals(playlist)) {
                    if (!podcastPlaylist.matches(newPlaylist)) {
                        // Playing something else
                        return;
                    }
                    int position = podcastPlaylist.getCurrentIndex();
                    if (
                        position == -1
                        || !AudioItem.isSameTrack(
                                podcastPlaylist.getItem(position),
                                audioService.getCurrentItem())
                    ) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            position = newPlaylist.indexOf(currentAudioItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentAudioItem.getUri());
                            }
                        }
                        else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
	}

	void applyTrackInfo(AudioItem item, LoadedTrack info) {
        // An empty or null result leaves only the item title and no stream stats. Otherwise the
        // title gets two line separators and the song title, and the stream block has five lines:
        // online or offline (status 0 is offline), current and unique listeners, peak, maximum and
        // bitrate. Artist, album and year are always cleared; the description comes from the item.
        if (
            info != null
            && info != LoadedTrack.empty()
        ) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.getTitle();
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(info.getStatus() != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.getCurrentListeners()),
                            Integer.valueOf(info.getUniqueListeners())))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.getPeakListeners())))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.getMaxListeners())))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.getBitrate())))
                    .toString();
        }
        else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
	}

	void showTrackInfo(AudioItem item, LoadedTrack info) {
        // Clears the fetch state and posts the result so the dialog update runs through the
        // handler.
        trackInfoLoader = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new PrimaryTrackInfoResultRunnable(this, item, info));
        }
	}

	// True when the cache service already holds a file for the given URI
	boolean isCached(String uri) {
        // Null or empty URIs give false; otherwise the file path from the cache service is checked
        // on disk on every call.
        return audioCacheService != null
                && uri != null
                && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	final RepeatMode getRepeatMode() {
        // The stored REPEAT_MODE name wins, defaulting to OFF; the playlist, service and OFF
        // fallbacks are used only when no value was read.
        RepeatMode repeatMode = null;
        
        SharedPreferences sharedPreferences = 
                getSharedPreferences(
                    "com.mivoro.surahalbaqara.AudioActivity",
                    0);
        if (sharedPreferences != null) {
            repeatMode = RepeatMode.valueOf(
                    sharedPreferences.getString(
                        "REPEAT_MODE",
                        RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    final PlayOrder getPlaylistMode() {
        // Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
        PlayOrder playOrder = null;
        
        SharedPreferences sharedPreferences = 
                getSharedPreferences(
                    "com.mivoro.surahalbaqara.AudioActivity",
                    0);
        if (sharedPreferences != null) {
            playOrder = PlayOrder.valueOf(
                    sharedPreferences.getString(
                        "PLAYLIST_MODE",
                        PlayOrder.SEQUENTIAL.name()));
        }
        
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.getPlayOrder();
            }
            else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            }
            else {
                playOrder = PlayOrder.SEQUENTIAL;
            }
        }
        
        return playOrder;
    }
    
	private void savePlaybackState() {
		// Stores the first visible row and the pixel offset of its top edge for
		// setSelectionFromTop; with row 12 first and scrolled 30 px past the top, listIndex is 12
		// and listTop -30. With a playlist, its player state and current index are stored as well.
		int listIndex = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int listTop = (view == null) ? 0 : view.getTop();
      
		SharedPreferences prefs = getPreferences(0);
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
	   
	@Override
	protected void onPause() {
	    ActivityHooks.onPause(this);
		super.onPause();
		// Saving on every pause keeps the stored position current before the activity may be
		// stopped.
		savePlaybackState();
		retainingConfig = false;
	}
    
    final boolean isPlayingPlaylist() {
        // The shared test used by the receivers and controls to decide whether the service is
        // working on this screen's playlist.
        return 
            audioService != null
            && playlist != null
            && playlist.matches(audioService.getPlaylist());
    }
    
    private boolean hasPhoneService() {
        // Assumes a phone radio when no TelephonyManager is available.
        boolean hasPhoneService = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasPhoneService = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhoneService;
    }
    
	private Intent createShareIntent() {
	    // Prefers the service's now-playing text (not the "No track" placeholder), with the item
	    // URI appended when the item shows it; else the label of the playlist's current item; else
	    // the listening_to string with the activity title.
	    String shareText = "";
	    
	    if (
	        audioService != null
	        && audioService.hasTrack()
	    ) {
	        String trackTitle = audioService.getNowPlayingText();
	        if (
	            trackTitle != null
	            && trackTitle.length() > 0
	            && !(trackTitle.equals(getString(R.string.no_track)))
	        ) {
	            shareText = getString(
                        R.string.listening_to,
                        trackTitle);
	        }
	        AudioItem artistItem = audioService.getCurrentItem();
	        if (
	            artistItem != null
	            && artistItem.showsUri()
	        ) {
	            if (shareText.length() > 0) {
                    shareText += " ";
                }
	            shareText += artistItem.getUri();
	        }
	    }
	    else if (
	            playlist != null
	            && playlist.getCurrentIndex() != -1
	    ) {
	        AudioItem autoItem = playlist.getCurrentItem();
	        shareText = buildTrackLabel(autoItem);
        }
        if (shareText.length() == 0) {
            shareText = getString(
                    R.string.listening_to,
                    ActionBarHelper.getTitle(Audio102050.this, themeIndex));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // Add data to the intent, the receiving app will decide
        // what to do with it.
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        return shareIntent;
    }
	
	private void showRefreshProgress() {
		// When the menu item does not exist yet, the request is remembered and replayed by
		// onCreateOptionsMenu.
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		}
		else {
			refreshPending = true;
		}
	}
	
	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		refreshPending = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share intent is built when the menu is created, so its text reflects that moment.
		// The refresh item is kept only when needRefreshAction is set, and a remembered progress
		// request is shown on it.
		MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShuffleOption) {
            // Locate MenuItem with ShareActionProvider
            MenuItem shareItem = menu.findItem(R.id.share);
            
            // Get its ShareActionProvider
            if (shareItem != null) {
                ShareActionProvider shareActionProvider =
                        (ShareActionProvider) shareItem.getActionProvider();
                
                if (shareActionProvider != null) {
                    // Set history filename
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
        	refreshItem = menu.findItem(R.id.refresh);
        	if (refreshPending) {
        		showRefreshProgress();
        	}
        }
        else {
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    
	    // Checks the submenu entries that match the modes stored in preferences each time the menu
	    // is shown.
	    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
	    if (shuffleMenu != null) {
	        SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
	        if (shuffleSubmenu != null) {
	            MenuItem shuffleItem;
	            if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
	                shuffleItem = shuffleSubmenu.findItem(R.id.shuffle_mode_off);
	            }
	            else {
	                shuffleItem = shuffleSubmenu.findItem(R.id.shuffle_mode_on);
	            }
	            if (shuffleItem != null) {
	                shuffleItem.setChecked(true);
	            }
	        }
	    }
	    
	    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
	    if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                MenuItem repeatItem;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    repeatItem = repeatSubmenu.findItem(R.id.repeat_mode_off);
                    break;
                case ONE_TRACK:
                    repeatItem = repeatSubmenu.findItem(R.id.repeat_mode_single);
                    break;
                case ALL_TRACKS:
                    repeatItem = repeatSubmenu.findItem(R.id.repeat_mode_all);
                    break;
                default:
                    repeatItem = repeatSubmenu.findItem(R.id.repeat_mode_off);
                    break;
                }
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
	    return super.onPrepareOptionsMenu(menu);
	}
	
	final void savePlaylist() {
		// Parks the activity's playlist at the manager before the SAVE intent, because the manager
		// takes the playlist from that slot.
		Intent serviceIntent = new Intent(
                "com.mivoro.surahalbaqara.Audio102050.PlaylistManager.action.SAVE",
                null,
                Audio102050.this,
                Audio102050_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME",
                "Audio102050_playlist.json");
		Audio102050_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	@Override
	protected void onActivityResult(
	        int requestCode,
	        int resultCode,
	        Intent intent) {
	    super.onActivityResult(
	            requestCode,
	            resultCode,
	            intent);
	}
	
	@Override
	public void onBackPressed() {
        // The hook runs before the default back handling.
        ActivityHooks.onBackPressed(this);

		super.onBackPressed();
	}
	
	boolean differsFromLastHtml(String html) {
        // A null value gives false, which makes a live stream with no URI show empty info instead
        // of fetching.
        return html != null && !(html.equals(lastBadHtml));
    }
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onClick(View v) {
		// Play gives the service this playlist and its current index (0 without a playlist).
		// Previous and next go to the service when it plays this playlist, otherwise only move the
		// local current index and redraw the list. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
		// back to OFF.
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
	                audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.mivoro.surahalbaqara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivoro.surahalbaqara.extra.PLAYER_TYPE", 0);
                    startService(intent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
	                startService(new Intent(
	                        audioService.getPauseAction(),
	                        null,
	                        this,
	                        audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
	                startService(new Intent(
	                        audioService.getStopAction(),
	                        null,
	                        this,
	                        audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(
					        audioService.getPreviousAction(),
	                        null,
	                        this,
	                        audioService.getClass()));
				}
				else if (playlist != null) {
				    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				}
				else {
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG
					).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(
					        audioService.getNextAction(),
	                        null,
	                        this,
	                        audioService.getClass()));
				}
				else if (playlist != null) {
				    playlist.next(AdvanceMode.MANUAL);
	                BaseAdapter adapter = (BaseAdapter) getListAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
                }
				else {
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG
					).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
			    if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
			        setPlaylistMode(
			                PlayOrder.SHUFFLE,
			                getString(R.string.audio_shuffle_is_on));
			    }
			    else {
			        setPlaylistMode(
			                PlayOrder.SEQUENTIAL,
			                getString(R.string.audio_shuffle_is_off));
			    }
			}
			else if (id == R.id.indicator_repeat_box) {
			    RepeatMode repeatMode = getRepeatMode();
			    switch (repeatMode) {
			    case OFF:
			        setRepeatMode(
			                RepeatMode.ONE_TRACK,
			                getString(R.string.repeating_current_song));
			        break;
			    case ONE_TRACK:
			        setRepeatMode(
			                RepeatMode.ALL_TRACKS,
			                getString(R.string.repeating_all_songs));
                    break;
			    case ALL_TRACKS:
			        setRepeatMode(
			                RepeatMode.OFF,
			                getString(R.string.repeat_is_off));
                    break;
			    default:
			        break;
			    }
			}
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Negative playlist positions are ignored.
		int playlistPosition = position + listOffset;
		if (playlistPosition >= 0) {
		    playTrack(playlistPosition);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Only read here; onResume applies it after the list exists.
        listState = state.getParcelable("listState");
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys must match those read in onCreate; the dialog scroll offset is captured only while
		// the info dialog is showing.
		super.onSaveInstanceState(outState);
		
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (
		        showingTrackInfo
		        && trackInfoView != null
		) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
        // Applied once and cleared, so later resumes keep the user's scrolling.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
		
		ActivityHooks.onResume(this);
	}
	
	@Override
	protected void onRestart() {
		// For expandable playlists, an EXPANDED status re-runs the expansion and a SAVED status
		// reloads the stored file with a one-day maximum age.
		super.onRestart();
		
		if (playlistExpandable) {
		    ActivityHooks.onRestart();
		    PlaylistStatus playlistStatus = Audio102050_PlaylistManager
	                .getStatus(Audio102050.this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
		}
	}

    /**
     * The playlist shown by the list; replaced by the manager receiver and compared with the
     * service's playlist throughout.
     */
    Playlist playlist;

}
