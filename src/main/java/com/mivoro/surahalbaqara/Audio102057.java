/*
 * A list screen for one playlist. It binds to AudioService for playback and drives
 * Audio102057_PlaylistManager, AudioCacheService and SetRingtoneService through start-service
 * intents. In onCreate, an expandable playlist is loaded or expanded by the manager, whose
 * broadcasts come back through Audio102057$PlaylistManagerReceiver and replace the playlist field;
 * otherwise the playlist is built directly from resource arrays. onStart binds the service and
 * registers three receivers, and onStop saves, unbinds and unregisters them, so these two methods
 * must stay paired. Player broadcasts reach the controls through Audio102057$AudioServiceReceiver,
 * which calls back into the package-private update methods here, while shuffle and repeat modes
 * persist in shared preferences and are read back on every query.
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

public class Audio102057
    extends SherlockListActivity
    implements View.OnClickListener
{
    /**
     * Dialog ids for showDialog. The track-info flow first shows PREPARE_DIALOG_ID, whose
     * onPrepareDialog starts the fetch task.
     */
    private static final int ABOUT_DIALOG_ID = 0;
    /**
     * Max age handed to loadPlaylist. onCreate passes 0 instead when track info was on screen or
     * being fetched.
     */
    private static final long NORMAL_MAX_PLAYLIST_AGE = DateUtils.DAY_IN_MILLIS;
    /**
     * Static, so one helper is shared by every instance. onCreate asks it whether the action bar
     * shows home-as-up.
     */
    private static HomeUpHelper sHelper = new HomeUpHelper();
    static boolean autoResume = true;
    /**
     * Named preferences file that holds the shuffle and repeat modes. The list position keys below
     * go to getPreferences, which is a different file.
     */
    private static final String ACTIVITY_PREFS_NAME = "com.mivoro.surahalbaqara.AudioActivity";
    private static final String LIST_INDEX = "listIndex";
    private static final String LIST_TOP = "listTop";
    /**
     * Written by savePosition together with the list position.
     */
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";
    /**
     * The stored value is a PlayOrder constant name, read back with valueOf in getPlaylistMode.
     */
    private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Instance-state bundle keys. onSaveInstanceState writes them, onCreate reads them back, and
     * the list state is restored in onRestoreInstanceState instead.
     */
    private static final String KEY_LIST_STATE = "listState";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_BAD_HTML = "LastBad7Html";
    private static final String KEY_TRACK_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final int SHOW_REGULAR_DIALOG_ID = 2;
    private static final int PREPARE_DIALOG_ID = 3;
    
    /**
     * -1 means not yet resolved. onCreate asks ActionBarHelper for the theme only while it holds
     * -1.
     */
    int themeIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask metadataTask;
    /**
     * onStart binds only when both flags are false, and onStop unbinds when either is true and
     * then resets both. Setting bindRequested before bindService keeps a second onStart from
     * binding again.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the context menu entries and the share action in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    boolean downloadEnabled = false;
    /**
     * Added to adapter positions to get playlist indexes in the context menu and list clicks.
     * Nothing here assigns it, so it keeps its default of 0.
     */
    private int listOffset;
    private Audio102057$AudioServiceReceiver audioServiceReceiver;
    private Audio102057$SetRingtoneReceiver ringtoneReceiver;
    private Audio102057$PlaylistManagerReceiver playlistReceiver;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
     * that item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner is requested before the refresh item exists. onCreateOptionsMenu then
     * shows the spinner once the item is there.
     */
    private boolean refreshProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist the manager must expand. onRestart and
     * onStop act on the manager only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList starts the first track once a playlist and the service are both
     * available.
     */
    boolean needsListRefresh;
    /**
     * Set in onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Shared with the receivers. Audio102057$PlaylistManagerReceiver replaces it when the manager
     * reports a loaded or expanded playlist.
     */
    Playlist playlist;
    AsyncTask expandTask;
    /**
     * List scroll state taken in onRestoreInstanceState. onResume applies it once and then clears
     * it.
     */
    private Parcelable listState;
    /**
     * Saved across recreation. onPrepareDialog fills the info dialog only while this is true.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState while the
     * info is showing.
     */
    int trackInfoScrollY;
    /**
     * Track-info texts rendered by onPrepareDialog. A null or empty value hides that row's
     * heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved in instance state, and onCreate treats its
     * presence as an unfinished fetch.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task, cancelled in onDestroy and cleared when results arrive or the asset
     * cannot be opened.
     */
    TrackInfoTask currentTask;
    /**
     * Volatile, so a value written on another thread is seen here. differsFromLastHtml compares a
     * stream URI with it to skip a fetch.
     */
    volatile String lastBadHtml;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Looked up lazily by setCurrentTime. showCurrentTime does nothing until that lookup has
     * happened.
     */
    TextView currentTimeView;
    /**
     * Re-found by updateSeekBar on each call and cleared in onStop, so a later call never keeps a
     * stale view.
     */
    SeekBar seekBar;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, saved in instance state and restored into the title view
     * by onCreate.
     */
    String statusText;
    /**
     * Created with the activity, so it posts to the looper of the thread that constructs the
     * activity.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    
    /**
     * Null while unbound and after onDestroy. Callers either check it or go through
     * isPlayingPlaylist, which checks it.
     */
    AudioService audioService;
    boolean playerReady;
    /**
     * When null, download and delete fall back to start-service intents, while cancelling a cached
     * download needs it bound.
     */
    AudioCacheService audioCacheService;
    private ServiceConnection playerConnection = new PlayerConnection(this);
    private ServiceConnection cacheConnection = new CacheConnection(this);
    /**
     * blinkCurrentTime starts this helper and showCurrentTime stops it.
     */
    AutoHideController loadingHelper = new AutoHideController(new LoadingCallback(this));
    /**
     * Posted with a one-second delay by updateSeekBar while the service is playing.
     */
    Runnable seekUpdater = new SeekUpdateRunnable(this);
    
    @Override
    public void onClick(View src) {
        // Guards against a null source view before its id is read.
        if (src == null) {
            return;
        }
        
        final int id = src.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets this playlist before the play intent, so the TRACK_INDEX extra
                // refers to it. With no playlist the index is 0.
                audioService.setPlaylist(playlist);
                audioService.refresh();
                
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivoro.surahalbaqara.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivoro.surahalbaqara.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
            
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else
        if (id == R.id.prev) {
            // When the service plays this playlist, the step goes through the service. Otherwise
            // only the local current index moves, and the adapter is refreshed so the highlighted
            // row follows it.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
				final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(AdvanceMode.MANUAL);
				final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle_box) {
            // Toggles between sequential and shuffle, reading the current mode from preferences.
            if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
                setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat_box) {
			final RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
			// step.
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
    
    /**
     * The item id carries the adapter position set in onCreateContextMenu, and the group id
     * selects the action. Known groups return true even when their guard does nothing.
     */
    @Override public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        final int pos = menuItem.getItemId();
        // An id of -1 marks an item this screen did not add, so it goes to the superclass.
        if (pos == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final boolean retvalue = true;
        
        // The offset is added here, because onCreateContextMenu stores the raw adapter position as
        // the item id.
        final int listPos = pos + listOffset;
        final int menuGroup = menuItem.getGroupId();
        
        switch (menuGroup) {
            
        // Groups 1, 2, 3, 4 and 6 are the ones onCreateContextMenu adds.
        case 1: // Ringtone
            if (ringtoneMenuEnabled) {
                setAsRingtone(listPos, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            
        case 2: // Notification
            if (notificationMenuEnabled) {
                setAsRingtone(listPos, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            
        case 3: // Alarm
            if (alarmMenuEnabled) {
                setAsRingtone(listPos, RingtoneManager.TYPE_ALARM);
            }
            break;
            
        case 4: // Share
            if (shareMenuEnabled) {
                Intent intent = null;
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    final AudioItem item = playlist.getItem(listPos);
                    if (item == null) {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        
                    } else {
                        final String formattedText = formatNowPlaying(item);
                        // formatNowPlaying returns "" when the item has neither a title nor a URI,
                        // so the share falls back to the app title.
                        String textToSend = (formattedText.length() == 0) ?
                            getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeIndex)) : formattedText;
                        
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, textToSend);
                    }
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
            
        case 6: // Get track info
            if (playlist != null) {
                final AudioItem item = playlist.getItem(listPos);
                if (item != null) {
                    pendingItem = item;
                    showDialog(PREPARE_DIALOG_ID);
                }
            }
            break;
            
        case 11: // Download track and play it
            if (playlist != null) {
                final AudioItem item = playlist.getItem(listPos);
                // Items that are not downloadable, and live streams, are skipped. With the cache
                // service bound the download is asked for directly, and its third argument mirrors
                // the AUTOPLAY extra of the fallback intent.
                if (item != null && item.isDownloadable() && !item.getTrackType().isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadAudio(item.getUri(), false, true);
                    } else {
                        final Intent cacheIntent = new Intent("com.mivoro.surahalbaqara.AudioCache.action.DOWNLOAD", null, 
						                                      getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivoro.surahalbaqara.extra.FROM_URI", item.getUri());
                        cacheIntent.putExtra("com.mivoro.surahalbaqara.extra.AUTOPLAY", true);
                        startService(cacheIntent);
                    }
                }
            }
            break;
            
        case 12: // Download track
            if (playlist != null) {
                final AudioItem item = playlist.getItem(listPos);
                if (item != null && item.isDownloadable() && !item.getTrackType().isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadAudio(item.getUri(), false, false);
                    } else {
                        final Intent cacheIntent = new Intent("com.mivoro.surahalbaqara.AudioCache.action.DOWNLOAD", null, 
						                                      getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivoro.surahalbaqara.extra.FROM_URI", item.getUri());
                        cacheIntent.putExtra("com.mivoro.surahalbaqara.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
            }
            break;
            
        case 13: // Delete from cache
            // Unlike delete, this needs the bound cache service and has no intent fallback.
            if (playlist != null && audioCacheService != null) {
                final AudioItem item = playlist.getItem(listPos);
                if (item != null) {
                    audioCacheService.cancelDownload(item.getUri());
                }
            }
            break;
            
        case 14: // Play track
            // Groups 14 and 15 both play the chosen row.
            playTrack(listPos);
            break;
            
        case 15: // Play track
            playTrack(listPos);
            break;
            
        case 16: // Pause
            // Acts only when the service plays this playlist and the chosen row is its current
            // track. Auto-resume is turned off first so the pause holds.
            if (audioService != null &&
                playlist != null &&
                (playlist.matches(audioService.getPlaylist())) && playlist.isCurrentIndex(listPos)) 
            {
                audioService.refresh();
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                
            }
            break;
            
        case 17: // Stop
            if (audioService != null &&
                playlist != null &&
                (playlist.matches(audioService.getPlaylist())) && playlist.isCurrentIndex(listPos)) 
            {
                audioService.refresh();
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
            
        case 18: // Reset bookmark
            // For the current track of a playing playlist, the service seeks to 0 and the cached
            // progress is cleared if the cache is bound. Other rows only get cached progress
            // cleared, which needs the cache service. The adapter is refreshed only if one of
            // these happened.
            if (audioService != null && playlist != null) {
                boolean listUpdated = false;
                if ((playlist.matches(audioService.getPlaylist())) && playlist.isCurrentIndex(listPos)) {
                    audioService.refresh();
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getCacheKey(listPos), 0);
                    }
                    listUpdated = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getCacheKey(listPos), 0);
                    listUpdated = true;
                }
                if (listUpdated) {
					final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
            
        case 19: // Delete
            if (playlist != null) {
                final AudioItem item = playlist.getItem(listPos);
                if (item != null) {
                    if (audioCacheService != null) {
                        // Deletes directly through the bound cache service, or else sends the
                        // DELETE action with the item's URI.
                        audioCacheService.deleteCache(item.getUri());
                    } else {
                        final Intent deleteIntent = new Intent("com.mivoro.surahalbaqara.AudioCache.action.DELETE", null, 
						                                       getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivoro.surahalbaqara.extra.FROM_URI", item.getUri());
                        startService(deleteIntent);
                    }
                }
            }
            break;
            
        default:
            // Unknown groups go to the superclass, which decides the return value.
            return super.onContextItemSelected(menuItem);
        }
        
        return retvalue;
    }
    
    @Override public void onCreate(Bundle savedInstanceState) {
        // Builds the controls, restores saved state, and then picks one of three playlist paths
        // depending on whether the manager is busy and whether the playlist is expandable.
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.audio_list);
        
        // The controls come from a ViewStub inflated at runtime. NO_ID keeps the id set in the
        // inflated layout instead of overriding it.
        final ViewStub controlRef = (ViewStub) findViewById(R.id.music_controls);
        if (controlRef != null) {
            controlRef.setLayoutResource(R.layout.music_controls);
            controlRef.setInflatedId(View.NO_ID);
            final View controlsBars = controlRef.inflate();
            if (controlsBars == null) {
                controlRef.setVisibility(View.GONE);
            } else {
                final TextView titleView = (TextView) controlsBars.findViewById(R.id.track_title);
                if (titleView != null) {
                    // A parse failure leaves the title's default text color.
                    try {
                        titleView.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Keep the default text color
                    }
                }
            }
        }
        
        // The buttons are cached in fields. updatePlayPauseButtons repeats this lookup if they are
        // still null.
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
        
        final ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        
        final ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        
        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }
        
        if (themeIndex == -1) {
            themeIndex = ActionBarHelper.getThemeId(this);
        }
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ActionBarHelper.setupActionBar(ab,
                                 false,
                                 sHelper.shouldUseHomeAsUp(this, "list"));
            ActionBarHelper.applyTheme(this, ab, themeIndex);
        }
        
        final ListView lv = getListView();
        // Long presses on rows open the context menu built in onCreateContextMenu.
        registerForContextMenu(lv);
        
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage,
                             getResources(),
                             R.drawable.audio102057_background_image);
        }
        
        final View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7F333333);
        }
        
        boolean wasShowingTrackInfo = false;
        // A non-null parcel under KEY_GETTING_TRACK_INFO means a fetch was running, so it becomes
        // the pending item again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_BAD_HTML);
            AudioItem parcel = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            wasShowingTrackInfo = (parcel != null);
            if (wasShowingTrackInfo) {
                pendingItem = parcel;
            }
            
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Puts the restored status back in the title view. setTrackTitle also stores it in
            // statusText again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            refreshProgressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }
        
        needsListRefresh = false;
        // With the manager idle, an expandable playlist is loaded from its saved file, and any
        // other playlist is built here from resource arrays.
        if (!Audio102057_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio102057_track_types,
                                                       R.array.Audio102057_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                final long maxAge;
                // Passing 0 while track info was involved gives the load no saved-age allowance.
                if (showingTrackInfo || wasShowingTrackInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = NORMAL_MAX_PLAYLIST_AGE;
                }
                loadPlaylist(maxAge);
            } else {
                // The play order and repeat mode come from preferences, so a rebuilt list keeps
                // the user's choices.
                playlist = new PlaylistBuilder(this)
                    .setId("Audio102057/playlist_548378_495624_102057")
                    .setResources(this, 
                       R.array.Audio102057_track_files, 
                       R.array.Audio102057_track_titles, 
                       R.array.Audio102057_track_descriptions, 
                       R.array.Audio102057_track_types)
                    .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                    .setPlayOrder(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwnerClass(getClass().getName())
                    .build();
                refreshList(lv);
            }
        } else {
            // While the manager is still loading or expanding, no new request is sent. The result
            // arrives through the receiver, and a fresh start only recomputes the expandable flag.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio102057_track_types,
                                                           R.array.Audio102057_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio102057_PlaylistManager.isExpanding(this)) {
                // Puts up the spinner, or marks it pending until the options menu exists.
                showRefreshProgress();
            }
        }
        
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityHooks.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        ThemeApplier.apply(this);
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Records the display rotation at creation time.
            displayRotation = display.getRotation();
        }
    }
    
    @Override public void onCreateContextMenu(ContextMenu menu,
                                              View v,
                                              ContextMenu.ContextMenuInfo info)
    {
        super.onCreateContextMenu(menu, v, info);
        
        final AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) info;
        final int pos = mi.position + listOffset;
        
        if (playlist != null && playlist.isValidIndex(pos)) {
            final AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, mi.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // The ringtone entry also needs a phone radio, checked with the TelephonyManager.
            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                menu.add(1, mi.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, mi.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, mi.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            if (shareMenuEnabled) {
                menu.add(4, mi.position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override protected Dialog onCreateDialog(int id) {
        // Called once per id by showDialog, and later shows reuse the dialog. trackInfoView is
        // kept so onPrepareDialog can fill it before each show.
        Dialog result;
        switch (id) {
            
        case ABOUT_DIALOG_ID:
            result = AboutDialogs.createAboutDialog(this);
            break;
			
        case SHOW_REGULAR_DIALOG_ID:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new ClickDismissListener(this))
                    .setOnCancelListener(new CancelDialogListener(this))
                    .create();
                
                result = trackInfoDialog;
            }
            break;
			
        case PREPARE_DIALOG_ID: {
            
                ProgressDialog theProgressDialog = new ProgressDialog(this);
                result = theProgressDialog;
                theProgressDialog.setMessage(getString(R.string.getting_track_info));
                theProgressDialog.setIndeterminate(true);
                // Cancelling the progress dialog goes to CancelTaskListener.
                theProgressDialog.setOnCancelListener(new CancelTaskListener(this));
            }
            break;
            
        default:
            result = super.onCreateDialog(id);
            break;
        }
        
        return result;
    }
    
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // The share intent is built when the menu is created, so it reflects the track playing at
        // that moment.
        final MenuInflater inflater = getSupportMenuInflater();
        
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                final ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        inflater.inflate(R.menu.default_options_menu, menu);
        
        // The refresh item stays only for expandable playlists. A spinner requested before the
        // menu existed is applied now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override protected void onDestroy() {
        // Cancels any running track-info fetch, drops the pending item and the service reference,
        // and releases the background drawables.
        ActivityHooks.onDestroy(this);
        
        super.onDestroy();
		final AudioService audio = audioService;
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        this.audioService = null;
        
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }
    
    @Override protected void onListItemClick(ListView l, View v, int position, long id) {
        // The offset playlist index is checked to be non-negative before playback starts.
        final int pos = listOffset + position;
        if (pos >= 0) {
            playTrack(pos);
        }
        super.onListItemClick(l, v, position, id);
    }
    
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here fall through to ActionBarHelper and then the superclass. The
        // shuffle entries leave the value false, so they reach both.
        boolean retvalue = false;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            retvalue = true;
            break;
        
        case R.id.refresh:
            // Saves the list position before expanding, so refreshList can scroll back to it.
            savePosition();
            expandPlaylist();
            retvalue = true;
            break;
            
        case R.id.share:
            startActivity(createShareIntent());
            retvalue = true;
            break;
            
        case R.id.shuffle_mode_on:
            setPlaylistMode(PlayOrder.SHUFFLE, null);
            break;
			
        case R.id.shuffle_mode_off:
            setPlaylistMode(PlayOrder.SEQUENTIAL, null);
            break;
            
        case R.id.repeat_mode_off:
            // Repeat entries count as handled only when a playlist exists.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                retvalue = true;
            }
            break;
            
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                retvalue = true;
            }
            break;
            
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                retvalue = true;
            }
            break;
            
        case R.id.goto_current_track:
            {
                if (playlist != null) {
					final AudioService audio = audioService;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retvalue = true;
            }
            break;
            
        default:
            break;
        }
        
        retvalue = retvalue || ActionBarHelper.handleOptionsItem(this, item);
        retvalue = retvalue || super.onOptionsItemSelected(item);
        
        return retvalue;
    }
    
    @Override protected void onPause() {
        // Saves the list scroll position and current track on every pause.
        ActivityHooks.onPause(this);
        
        super.onPause();
        // Remember the list position
        savePosition();
        retainingConfig = false;
    }
    
    @Override protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
		
        switch (id)
        {
        case SHOW_REGULAR_DIALOG_ID:
            {
                // Fills the info view only while showingTrackInfo is set and the view has been
                // inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    
                    final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional row shows its heading, divider and text only for a non-empty
                    // value, and hides all three otherwise. For example, an empty artist hides the
                    // artist heading, line and text.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    
                    final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    
                    final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    
                    final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    
                    final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView descriptionScroll =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (descriptionScroll != null) {
                                // Posted to the scroll view's queue, so the scroll runs on a later
                                // pass after the new description text is set.
                                descriptionScroll.post(new ScrollToPositionRunnable(this, descriptionScroll));
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            
        case PREPARE_DIALOG_ID:
            {
                // Starts the fetch that matches the pending item. With no pending item, an error
                // runnable is posted instead.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        // A null URI, or one equal to lastBadHtml, skips the stream fetch and
                        // shows the track with empty metadata.
                        if (differsFromLastHtml(item.getUri())) {
                            pendingItem = item;
                            final TrackListener listener = new TrackListener(this, item);
                            final HtmlFetchTask task = new HtmlFetchTask(listener);
                            currentTask = task;
                            task.execute(item.getUri());
                        } else {
                            // Show the track without stream metadata
                            final LoadedTrack emptyInfo = LoadedTrack.empty();
                            showTrackInfo(item, emptyInfo);
                        }
                    } else {
                        pendingItem = item;
                        final TrackInfoCallback listener = new TrackInfoCallback(this, item);
                        // Assets are opened relative to the playlist folder. Folder "audio" and
                        // URI "a.mp3" give "audio/a.mp3", while a null or empty folder uses
                        // "a.mp3" alone.
                        if (item.isAsset()) {
	                        final AssetFetchTask task = new AssetFetchTask(listener);
	                        currentTask = task;
	                        try {
                                String filename = item.getUri();
		                        final String folder = (playlist != null) ? playlist.getFolder() : null;
	                            String filepath = (folder != null && !"".equals(folder)) ?
								    folder + "/" + filename : filename;
	                            AssetFileDescriptor fd = getAssets().openFd(filepath);
	                            task.execute(fd);
	                        } catch (IOException e) {
	                            e.printStackTrace();
                                // When the asset cannot be opened, the task and pending item are
                                // cleared and PlayTrackRunnable is posted instead of showing info.
                                currentTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new PlayTrackRunnable(this, item));
                                }
                            }
                        } else {
                            final RemoteInfoTask task = new RemoteInfoTask(listener);
                            currentTask = task;
                            task.execute(item.getUri());
                        }
                    }
                } else {
                    if (mainHandler != null) {
                        mainHandler.post(new ShowInfoErrorRunnable(this));
                    }
                }
            }
            break;
        }
    }
    
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        
        final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            final SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                final PlayOrder currentShuffle = getPlaylistMode();
                final MenuItem modeEntry =
                    (currentShuffle == PlayOrder.SEQUENTIAL) ?
                        shuffleSubMenu.findItem(R.id.shuffle_mode_off) :
                        shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                if (modeEntry != null) {
                    modeEntry.setChecked(true);
                }
            }
        }
        
        final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            final SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                // Starts at the off entry, which the default case also keeps.
                int resId = R.id.repeat_mode_off;
                final RepeatMode currentRepeat = getRepeatMode();
                switch (currentRepeat) {
                case OFF:
                    resId = R.id.repeat_mode_off;
                    break;
                case ALL_TRACKS:
                    resId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    resId = R.id.repeat_mode_single;
                    break;
                default:
                    resId = R.id.repeat_mode_off;
                    break;
                }
                final MenuItem modeEntry = repeatSubMenu.findItem(resId);
                if (modeEntry != null) {
                    modeEntry.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override protected void onRestart() {
        // For expandable playlists, syncs with the manager's last recorded status. EXPANDED
        // expands again and SAVED reloads with the normal age.
        super.onRestart();
        
        if (playlistExpandable) {
            ActivityHooks.onRestart();
            final PlaylistStatus status = Audio102057_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(NORMAL_MAX_PLAYLIST_AGE);
            }
        }
    }
    
    @Override protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Kept for onResume, which applies it after the list is in place.
        listState = state.getParcelable(KEY_LIST_STATE);
    }
    
    @Override protected void onResume()
    {
        super.onResume();
        
        // Applied once and then cleared, so a later resume keeps the user's own scrolling.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityHooks.onResume(this);
    }
    
    @Override public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the mark.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    @Override public void onSaveInstanceState(Bundle outState) {
        // Writes every field onCreate reads back. The scroll offset is stored only while the info
        // dialog shows and its scroll view exists.
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable(KEY_LIST_STATE, listState);
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(KEY_TRACK_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS, refreshProgressPending);
        outState.putBoolean(KEY_NEED_REFRESH, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }
    
    @Override protected void onStart() {
        // Binds the player service once, registers each receiver only if it is not registered yet,
        // and refreshes the seek bar.
        super.onStart();
        
        ActivityHooks.onStart(this);
        ActionBarHelper.updateTheme(getSupportActionBar(),
                             themeIndex);
        
        streamMode = PodcastPreferences.getPlayerType(this);
        
        // Bind to Service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent asks for player type 0, the same type the play button sends.
            final Intent intent = new Intent("com.mivoro.surahalbaqara.audio.action.START",
                                             null,
                                             this,
                                             AudioService.class);
            intent.putExtra("com.mivoro.surahalbaqara.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null) {
            // The filter lists every action Audio102057$AudioServiceReceiver checks.
            final IntentFilter serviceFilter =
                new IntentFilter("com.mivoro.surahalbaqara.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivoro.surahalbaqara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivoro.surahalbaqara.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivoro.surahalbaqara.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivoro.surahalbaqara.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio102057$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        
        if (ringtoneReceiver == null) {
            final IntentFilter rsFilter =
                new IntentFilter("com.mivoro.surahalbaqara.SetRingtoneService.RINGTONE_SET");
            rsFilter.addAction("com.mivoro.surahalbaqara.SetRingtoneService.ERROR");
            rsFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio102057$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, rsFilter);
            }
        }
        
        if (playlistReceiver == null) {
            // The manager broadcasts registered here are the ones
            // Audio102057$PlaylistManagerReceiver handles.
            final IntentFilter plFilter =
                new IntentFilter("com.mivoro.surahalbaqara.Audio102057.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("com.mivoro.surahalbaqara.Audio102057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("com.mivoro.surahalbaqara.Audio102057.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("com.mivoro.surahalbaqara.Audio102057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("com.mivoro.surahalbaqara.Audio102057.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio102057$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, plFilter);
            }
        }
        
        updateSeekBar();
    }
    
    @Override protected void onStop() {
        // Saves an expandable playlist unless the manager is saving or expanding. It then cancels
        // the metadata task, unbinds, unregisters and nulls each receiver so onStart can register
        // again, and drops cached views.
        super.onStop();
        
        if (playlistExpandable) {
            if (!Audio102057_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so the next setTrackTitle and updateSeekBar look the views up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        ActivityHooks.onStop(this);
    }
    
    @Override protected void onUserLeaveHint()
    {
		final AudioService audio = audioService;
    }
    
    /**
     * Builds share text for an item. For example, title "T", album "A" and year "2001" give "T (A,
     * 2001)", followed by the URI when the item has a link, all wrapped in the listening_to
     * string. Without a title only the URI is used; with neither, the result is "".
     */
    private String formatNowPlaying(AudioItem item) {
        String textToSend = "";
        if (item != null) {
            String title = item.getTitle();
            if (title != null && title.length() > 0) {
                final String album = item.getAlbum();
                // This slot takes the item's artist. Album, artist and year are joined with ", "
                // in that order, and empty ones are skipped.
                final String genre = item.getArtist();
                final String year = item.getYear();
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasGenre = genre != null && genre.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // With no album, artist "B" and year "2001", the title "T" becomes "T (B, 2001)".
                if (hasAlbum || hasGenre || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasGenre) {
                            title += ", " + genre;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasGenre) {
                        title += genre;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.showsUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.getUri();
                }
                textToSend = title;
            } else {
                String text = item.getUri();
                if (text != null && text.length() > 0) {
                    textToSend = item.getUri();
                }
            }
        }
        // Empty text stays "" rather than being wrapped, so callers can detect it and fall back.
        textToSend = (textToSend.length() > 0) ? getString(R.string.listening_to, textToSend) : "";
        return textToSend;
    }
    
    private void setAsRingtone(int pos, int ringtoneType) 
    {
        final String state = Environment.getExternalStorageState(); 
        if (Environment.MEDIA_MOUNTED.equals(state)) { 
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                            
                    } else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                            
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivoro.surahalbaqara.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivoro.surahalbaqara.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.mivoro.surahalbaqara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 
                    Toast.LENGTH_LONG).show();
            }
        } else { 
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }
    
    private void loadPlaylist(long maxAgeMillisecs) 
    {
        final Intent intent = new Intent("com.mivoro.surahalbaqara.Audio102057.PlaylistManager.action.LOAD", null,
                                         this, Audio102057_PlaylistManager.class);
        intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", "Audio102057_playlist.json");
        intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }
    
    void refreshList(ListView lv) {
        // Attaches the adapter on the first call and afterwards swaps its playlist. It then
        // scrolls back to the position stored by savePosition, and may start the first track.
        if (lv != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(
                                   this,
                                   playlist,
                                   R.layout.audio_list_row_audio102057));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
			
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final int listIndex = prefs.getInt(LIST_INDEX, 0);
                final int listTop = prefs.getInt(LIST_TOP, 0);
                
                // Restore the saved list position
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            
            // The flag is cleared only when a playlist and the service are both present, so an
            // earlier call leaves it set for a later one. Track 0 starts when the service is idle,
            // or active on a different playlist.
            if (needsListRefresh && playlist != null && audioService != null) {
                final boolean okToContinue = playlist.matches(audioService.getPlaylist());
				
				// Start playing first track
                if (audioService.isIdle() ||
                    (audioService.isActive() && !okToContinue))
                {
                    playTrack(0);
                }
                needsListRefresh = false;
            }
        }
    }
    
    void updateTrackInfo(AudioItem item, LoadedTrack info)
    {
        // The check against LoadedTrack.empty() is by reference.
        if (info != null && info != LoadedTrack.empty()) {
            final String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            trackInfoShoutcast = new StringBuilder()
                .append(info.getStatus() != 0
                        ? getString(R.string.metadata_status_online)
                        : getString(R.string.metadata_status_offline)).append(newline)
                .append(getString(R.string.metadata_current_listeners,
                        Integer.valueOf(info.getCurrentListeners()),
                        Integer.valueOf(info.getUniqueListeners()))).append(newline)
                .append(getString(R.string.metadata_peak_listeners,
                        Integer.valueOf(info.getPeakListeners()))).append(newline)
                .append(getString(R.string.metadata_max_listeners,
                        Integer.valueOf(info.getMaxListeners()))).append(newline)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.getBitrate())))
                .toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }
    
    void showTrackInfo(AudioItem item, LoadedTrack info)
    {
        currentTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new PlayTrackWithInfoRunnable3(this, item, info));
        }
    }

    private void updateShuffleIndicator(PlayOrder order)
    {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // Any order other than SHUFFLE shows the off icon.
            switch (order) {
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
    
    private void setPlaylistMode(PlayOrder order, String message)
    {
		if (playlist != null) {
            playlist.setPlayOrder(order);
            if (order == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
	
        final AudioService audio = audioService;
        final Playlist audioPlaylist = (audio != null) ? audio.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.setPlayOrder(order);
            if (order == PlayOrder.SHUFFLE) {
                if (playlist != null ?
                    !audioPlaylist.matches(playlist) : true) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(order);
        final SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE, order.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    private void updateRepeatIndicator(RepeatMode mode)
    {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // Unknown modes fall back to the off icon.
            switch (mode) {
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
    
    void updateIndicators()
    {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }
    
    private void setRepeatMode(RepeatMode mode, String message)
    {
		if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);
        final SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    void updatePlayPauseButtons(boolean forPlaying) 
    {
        final boolean isPlaying = forPlaying && isPlayingPlaylist();
        
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    boolean isCached(String uri) {
        // False for a null or empty URI or an unbound cache service; otherwise true only if the
        // cache file exists on disk.
        return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getFilePath(uri)).exists();
    }
    
    boolean differsFromLastHtml(String html) {
        // A null value always gives false, so a null stream URI takes the no-fetch path.
        boolean result = (html != null && !html.equals(lastBadHtml));
        return result;
    }
    
    void playTrack(int pos)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        final AudioItem item = (AudioItem) getListAdapter().getItem(pos);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoResume(false);
            final Intent intent =
                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivoro.surahalbaqara.extra.TRACK_INDEX", pos);
            startService(intent);
            // Cleared so the next updateSeekBar sets the title from the service again.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind. Otherwise the
            // seek bar is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }
    
    // Hands the loaded playlist to the service, keeping its current track where possible
    void syncServicePlaylist(Playlist loaded)
    {
        if (audioService != null && loaded != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service holds a playlist that differs from the activity's and also does
                // not match the loaded one, nothing is handed over.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(loaded)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only while it still points at the service's
                    // current item. Otherwise the item is looked up in the loaded playlist, first
                    // as an item and then by URI. For example, a current track that moved from
                    // index 3 to 5 is found at 5.
                    if (trackIndex == -1
                        || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        final AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = loaded.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = loaded.indexOfUri(currentTrack.getUri());
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (loaded.isValidIndex(trackIndex)) {
                        loaded.setCurrentIndex(trackIndex);
                    }
                }
                // The loaded playlist takes the service's current state, and a service with no
                // playlist receives the loaded one unchanged.
                loaded.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(loaded);
            audioService.refresh();
        }
    }
    
    private void showToast(String text)
    {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    private String getRingtoneTypeName(int ringtoneType) { 
        // Only the three RingtoneManager types are named here; any other value throws
        // IllegalArgumentException.
        String ringtone;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            ringtone = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            ringtone = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            ringtone = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtone;
    }
    
    private void setTotalTime(String text) {
        // The view is looked up once and then cached.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    final void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    void showCurrentTime() {
        // Does nothing until setCurrentTime has found currentTimeView. It then stops the loading
        // helper and forces the label visible.
        if (loadingHelper != null && currentTimeView != null) {
            loadingHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    void blinkCurrentTime() {
        if (loadingHelper != null) {
            loadingHelper.start();
        }
    }
    
    void resetSeekBar() {
        // Looks the seek bar up again when onStop has cleared it, then zeroes both the bar and the
        // time label.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    
    final void expandPlaylist()
    {
        final Intent intent =
            new Intent("com.mivoro.surahalbaqara.Audio102057.PlaylistManager.action.EXPAND",
                       null,
                       getApplicationContext(),
                       Audio102057_PlaylistManager.class);
        final Playlist listItems =
			new PlaylistBuilder(this)
                .setId("Audio102057/playlist_548378_495624_102057")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlayOrder(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
                .setOwnerClass(getClass().getName())
                .build();
        if (listItems != null) {
            Audio102057_PlaylistManager.setCurrentPlaylist(listItems);
            intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILES_RES_ID",
                            R.array.Audio102057_track_files);
            intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.TITLES_RES_ID",
                            R.array.Audio102057_track_titles);
            intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.Audio102057_track_descriptions);
            intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.Audio102057_track_types);
            intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", "Audio102057_playlist.json");
			intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else {
            // If the builder returns no playlist, the user is told and the existing list is
            // redrawn.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }
    
    final void setTrackTitle(String text)
    {
        // statusText is stored even when the view is not found, so the text can be restored later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
        	trackTitleView.setText(text);
        }
    }
    
    final RepeatMode getRepeatMode() {
        // The stored name wins and defaults to OFF, so the playlist and service fallbacks run only
        // when no preferences object comes back. valueOf throws if the stored name is not a
        // RepeatMode constant.
        RepeatMode result = null;
        final SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            result = RepeatMode.valueOf(prefs.getString(REPEAT_MODE, RepeatMode.OFF.name()));
        }
        
        if (result == null) {
            if (playlist != null) {
                result = playlist.getRepeatMode();
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }
        return result;
    }
    
    final PlayOrder getPlaylistMode() {
        // Works like getRepeatMode. A stored "SHUFFLE" gives PlayOrder.SHUFFLE, and a missing key
        // gives SEQUENTIAL.
        PlayOrder result = null;
        final SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            result = PlayOrder.valueOf(prefs.getString(SHUFFLE_MODE, PlayOrder.SEQUENTIAL.name()));
        }
        
        if (result == null) {
            if (playlist != null) {
                result = playlist.getPlayOrder();
            } else if (audioService != null) {
                result = audioService.getPlayOrder();
            } else {
                result = PlayOrder.SEQUENTIAL;
            }
        }
        return result;
    }
    
    private void savePosition() {
        // Stores the first visible row and the pixel top of the first child. With row 12 at the
        // top and 30 pixels scrolled off, that is 12 and -30, which is what setSelectionFromTop
        // expects.
        int listIndex = getListView().getFirstVisiblePosition();
        int listTop = 0;
        final View listItem = getListView().getChildAt(0);
        if (listItem != null) {
            listTop = listItem.getTop();
        }
        
        // Store new list position
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX, listIndex);
                editor.putInt(LIST_TOP, listTop);
                
                if (playlist != null) {
                    editor.putString(PLAYER_STATE, playlist.getPlayerState().name());
                    editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    
    final boolean isPlayingPlaylist() {
        // True only when the service is bound and its playlist matches the activity's.
        boolean result = false;
		final AudioService audio = audioService;
        if (audio != null && playlist != null &&
            playlist.matches(audio.getPlaylist()))
        {
            result = true;
        }
        return result;
    }
    
    private boolean hasPhoneRadio() {
        // Assumes a radio when there is no TelephonyManager. Otherwise it checks for a phone type
        // other than none.
        boolean result = true;
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }
    
    private Intent createShareIntent() {
        // Prefers the service's now-playing text, skipping the no_track string, and adds the URI
        // when the item shows one. It then falls back to the local current item, and finally to
        // the app title.
        String textToSend = "";
        final AudioService audio = audioService;
        if (audio != null && audio.hasTrack()) {
            final String title = audio.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                textToSend = getString(R.string.listening_to, title);
            }
            final AudioItem currentTrack = audio.getCurrentItem();
            if (currentTrack != null && currentTrack.showsUri()) {
                if (textToSend.length() > 0) {
                    textToSend += " ";
                }
                textToSend += currentTrack.getUri();
            }
            
        } else if (playlist != null &&
                   playlist.getCurrentIndex() != -1) {
            textToSend = formatNowPlaying(playlist.getCurrentItem());
        }
        
        if (textToSend.length() == 0) {
            textToSend = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeIndex));
        }
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, textToSend);
        
        return intent;
    }
    
    private void showRefreshProgress() {
        // Before the options menu exists, the request is only remembered, and onCreateOptionsMenu
        // shows it later.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }
    
    final void hideRefreshProgress() {
        // Also drops a pending request, so a spinner asked for earlier does not appear later.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshProgressPending = false;
    }
    
    final void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            
            final AudioService audio = audioService;
            if (audio != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audio.hasTrack()) {
                    seekBar.setMax(audio.getDuration());
                    
                    if (trackTitleView == null) {
                        setTrackTitle(audio.getNowPlayingText());
                    }
                    
                    final int position = audio.getPosition();
                    if (position == -1) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    
                    final int duration = audio.getDuration();
                    if (duration == -1) {
                        setTotalTime("0:00");
                    } else {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    
                    if (audio.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekChangeListener(this));
                updatePlayPauseButtons(audio.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    
    final void savePlaylist()
    {
        final Intent intent =
            new Intent("com.mivoro.surahalbaqara.Audio102057.PlaylistManager.action.SAVE", null, this,
                       Audio102057_PlaylistManager.class);
        intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", "Audio102057_playlist.json");
        
        Audio102057_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }
    
	@Override 
	public void onBackPressed() {
		// The hook runs before the default back handling.
		ActivityHooks.onBackPressed(this);
        super.onBackPressed();
	}
}
