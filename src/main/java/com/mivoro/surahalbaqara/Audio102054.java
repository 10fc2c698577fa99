/*
 * Shows the tracks of one audio playlist in a list, with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService by starting it with action
 * intents. The playlist is either built at once from resource arrays or loaded and expanded by
 * Audio102054_PlaylistManager. The manager hands the result over through its static
 * current-playlist holder and announces it by broadcast. Three receivers registered in onStart and
 * removed in onStop feed service state, playlist results and ringtone results back into this
 * activity's fields and helpers. Shuffle and repeat modes are kept in the ACTIVITY_PREFS
 * preferences, list scroll and player state in the activity's own preferences. Track info is
 * fetched by background tasks behind managed dialogs.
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
 * Implements OnClickListener itself, so every control wired in onCreate goes through the single
 * onClick switch on the view id.
 */
public class Audio102054 extends SherlockListActivity
    implements View.OnClickListener {
    /**
     * Dialog ids for showDialog. onCreateDialog builds each of these three, and onPrepareDialog
     * fills or starts them each time they are shown.
     */
    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_STARTING = 3;
    /**
     * Context menu group ids. onContextItemSelected switches on the group, while the item id
     * carries the list row position.
     */
    private static final int GROUP_ID_CONTEXT_MENU_RINGTONE = 1;
    private static final int GROUP_ID_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int GROUP_ID_CONTEXT_MENU_SHARE = 4;
    private static final int GROUP_ID_CONTEXT_MENU_TRACK_INFO = 6;
    private static final int GROUP_ID_CONTEXT_MENU_PLAY_NEXT = 11;
    private static final int GROUP_ID_CONTEXT_MENU_PLAY_LAST = 12;
    private static final int GROUP_ID_CONTEXT_MENU_ENQUEUE = 13;
    private static final int GROUP_ID_CONTEXT_MENU_PLAY = 14;
    private static final int GROUP_ID_CONTEXT_MENU_RESUME = 15;
    private static final int GROUP_ID_CONTEXT_MENU_PAUSE = 16;
    private static final int GROUP_ID_CONTEXT_MENU_STOP = 17;
    private static final int GROUP_ID_CONTEXT_MENU_FETCH = 18;
    private static final int GROUP_ID_CONTEXT_MENU_DELETE = 19;
    /**
     * Ringtone types passed to SetRingtoneService. ringtoneTypeName accepts only these three
     * values and throws for any other.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
    private static final int RINGTONE_TYPE_ALARM_SOUND = 4;
    /**
     * Name of the shared preferences file that holds the repeat mode and play order. List scroll
     * position and player state go to the separate getPreferences file instead.
     */
    private static final String ACTIVITY_PREFS = "com.mivoro.surahalbaqara.AudioActivity";
    static boolean autoResume = true;
    private static HomeUpHelper themeHelper = new HomeUpHelper();
    /**
     * Starts at -1, meaning not yet resolved. onCreate fetches the theme id only while it is still
     * -1.
     */
    int themeIndex;
    private boolean shareEnabled;
    private boolean shareActionEnabled;
    private boolean notificationEnabled;
    boolean isBound;
    /**
     * The list's playlist. It is replaced when the manager delivers one, and
     * isServicePlayingPlaylist compares it with the service's playlist.
     */
    Playlist playlist;
    /**
     * Shared with the service receiver. onStop nulls it, and updateSeekBar looks it up again.
     */
    SeekBar seekBar;
    TextView timeCurrentView;
    private ImageView backgroundImage;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * Exists only after onCreateOptionsMenu, and only when needRefreshAction is set. showProgress
     * puts the spinner on it.
     */
    private MenuItem refreshMenuItem;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast;
    /**
     * serviceBound and bindRequested together keep onStart and playTrackAt from binding twice.
     * onStop unbinds when either is set and then clears both.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    private ServiceConnection audioConnection;
    private Audio102054$AudioServiceReceiver serviceReceiver;
    private Audio102054$SetRingtoneReceiver ringtoneReceiver;
    private Audio102054$PlaylistManagerReceiver playlistReceiver;
    private boolean ringtoneEnabled;
    private boolean alarmEnabled;
    /**
     * Added to list row positions to turn them into playlist indexes in click and context menu
     * handling.
     */
    int listOffset;
    /**
     * When set, the next refreshList that finds a service may start track 0. refreshList clears it
     * afterwards, and onCreate resets it to false.
     */
    boolean needsListRefresh;
    /**
     * Whether the track info dialog is showing. It is saved across recreation and, together with
     * pendingItem, decides whether onCreate asks the playlist manager for a zero max age.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Texts for the track info dialog. setTrackInfo fills them, onPrepareDialog shows them, and
     * they are kept across recreation in the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view, saved only while the dialog is showing.
     */
    int trackInfoScrollY;
    private Parcelable listState;
    /**
     * The item whose info is being fetched. It is set before the progress dialog is shown, read by
     * onPrepareDialog, and cleared by postTrackInfo or on a fetch error.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. onDestroy cancels it and postTrackInfo drops it.
     */
    TrackInfoTask infoTask;
    /**
     * differsFromLastHtml compares stream URIs against this value, and it is saved across
     * recreation.
     */
    volatile String lastHtml;
    AudioCacheService cacheService;
    private ServiceConnection cacheConnection;
    private boolean retainingConfig;
    /**
     * Whether the track resource arrays describe an expandable playlist. It chooses between
     * loading through the manager and building a static playlist, and it gates saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu item. It is set for expandable playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    boolean resumePending;
    /**
     * Remembers a showProgress call made before the refresh menu item existed. onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean progressPending;
    String statusText; // Track Title
    /**
     * Created in the constructor, so it is bound to the activity's main-thread looper and runs
     * posted work there.
     */
    private final Handler handler;
    AudioService audioService;
    private int displayRotation;
    AsyncTask pendingTask;
    /**
     * Cancelled and cleared in onStop if set.
     */
    private AsyncTask trackInfoLoader;
    /**
     * Started while the service is paused and stopped in the other playing states, both by the
     * service receiver and by the playlist receiver.
     */
    AutoHideController progressUpdater;
    Runnable seekUpdater;  // Updates progress bar and time elapsed
    private static final String STRING_PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String STRING_PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Both ServiceConnection objects are created once here, so the same instance reaches
     * bindService and unbindService, which Android requires to match a binding.
     */
    public Audio102054() {
        super();
        this.themeIndex = -1;
        this.toast = null;
        this.shareEnabled = true;
        this.shareActionEnabled = true;
        this.notificationEnabled = true;
        this.audioConnection = new AudioServiceConnection(this);
        this.cacheConnection = new AudioCacheConnection(this);
        this.ringtoneEnabled = true;
        this.alarmEnabled = true;
        this.resumePending = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.progressUpdater = new AutoHideController(new UpdateCallback(this));
        this.seekUpdater = new SeekUpdater(this);
    }

    /**
     * Builds the "listening to" text. Non-empty artist, album and year follow the title in
     * parentheses, comma-separated, then the URI if the item shows it. Example: title "T", artist
     * "A", year "Y" gives "T (A, Y)". Without a title the URI alone is used. A null item or an
     * empty URI gives an empty result, which is not wrapped in R.string.listening_to.
     */
    private String buildTitle(AudioItem audioItem) {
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
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                // The URI is added after the parenthetical only in this titled branch. For
                // example, "T (A)" with a shown URI "u" becomes "T (A) u".
                if (audioItem.showsUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.getUri();
                }
            } else {
                title = audioItem.getUri();
                if (title == null || title.length() <= 0) {
                    title = "";
                } else {
                    title = audioItem.getUri();
                }
            }
        }
        return (title.length() > 0) ? getString(R.string.listening_to, title) : "";
    }

    /**
     * The checks run in order: mounted external storage, a playlist, a valid index, a track that
     * is not a live stream, and for the ringtone type only, isPhoneIdle. The first failure shows a
     * long toast and stops. On success, SetRingtoneService is started with the item, the playlist
     * folder and the type, and its result broadcasts reach SetRingtoneReceiver.
     */
    private void setRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.getTrackType().isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (!isPhoneIdle() && type == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivoro.surahalbaqara.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivoro.surahalbaqara.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.mivoro.surahalbaqara.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks Audio102054_PlaylistManager to load the saved JSON playlist, passing maxAgeMillis in
     * the MAX_AGE_MILLISECS extra. PlaylistManagerReceiver handles the LOADED and NOT_LOADED
     * answers, and NOT_LOADED falls back to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivoro.surahalbaqara.Audio102054.PlaylistManager.action.LOAD", null, this,
                Audio102054_PlaylistManager.class);
        intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", "Audio102054_playlist.json");
        intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Does nothing without a list view. The first call installs a PlaylistAdapter, and later calls
     * only swap its playlist, so any adapter already set must be a PlaylistAdapter or the cast
     * fails.
     */
    void refreshList(ListView list) {
        if (list != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio102054));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restores the scroll offset saved by savePlaybackPosition. Both use the activity's
            // own getPreferences file, and the defaults are row 0 at offset 0.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int firstVisible = prefs.getInt("listIndex", 0);
                int scrollY = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(firstVisible, scrollY);
            }
            // Starts the first track when a refresh was requested and the service is idle, or is
            // active on a playlist that does not match this one. The flag is cleared whether or
            // not playback starts.
            if (needsListRefresh && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean serviceHasAudio = playlist.matches(servicePlaylist);
                if (audioService.isIdle() || (audioService.isActive() && !serviceHasAudio)) {
                    playTrackAt(0);
                }
                needsListRefresh = false;
            }
        }
    }

    // Fills the track info fields from the item and, for streams, from the fetched metadata.
    void setTrackInfo(AudioItem item, LoadedTrack metadata) {
        // This is an identity check against the shared LoadedTrack.empty() instance, which is
        // treated the same as null metadata.
        if (metadata != null && metadata != LoadedTrack.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With song title "S", the title becomes the item title, two line separators, then
            // "S". Otherwise it is the item title alone.
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            // A status of 0 reads as offline and any other value as online. The listener counts
            // and the bitrate follow, one per line.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())))
                    .append(lineSeparator)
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
        // Artist, album and year are always cleared here, so onPrepareDialog hides those three
        // rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Clears the running task and the pending item before posting. As a result,
     * onSaveInstanceState no longer stores the item, and onCreate will not treat a finished fetch
     * as still in progress. Showing the result is deferred to the handler.
     */
    void postTrackInfo(AudioItem pending, LoadedTrack loadedTrack) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) handler.post(new Audio102054PlaylistRunnable(this, pending, loadedTrack));
    }

    /**
     * Only SHUFFLE shows the on icon; SEQUENTIAL and any other order show the off icon. A missing
     * indicator view is skipped.
     */
    void updateShuffleIcon(PlayOrder playOrder) {
        ImageView shuffleOn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleOn != null) {
            if (playOrder == PlayOrder.SEQUENTIAL) {
                shuffleOn.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
            } else if (playOrder == PlayOrder.SHUFFLE) {
                shuffleOn.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
            } else {
                shuffleOn.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
            }
        }
    }

    /**
     * Applies the order to both the activity's playlist and the service's playlist. It persists
     * the order's name with a synchronous commit, so getPlaylistMode reads it back at once. It
     * toasts only non-empty text, so options-menu calls that pass null stay silent.
     */
    private void setPlaylistMode(PlayOrder playOrder, String toastText) {
        if (playlist != null) {
            playlist.setPlayOrder(playOrder);
            if (playOrder == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.setPlayOrder(playOrder);
                // The service's playlist is shuffled separately only when there is no activity
                // playlist or the two do not match. A matching service playlist gets only the new
                // order here.
                if (playOrder == PlayOrder.SHUFFLE) {
                    if (playlist == null || !servicePlaylist.matches(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIcon(playOrder);
        SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio102054.STRING_PREF_PLAYLIST_MODE, playOrder.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Maps OFF, ONE_TRACK and ALL_TRACKS to their three icons, and any other value to the off
     * icon.
     */
    void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatOn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatOn != null) {
            if (repeatMode == RepeatMode.OFF) {
                repeatOn.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
            } else if (repeatMode == RepeatMode.ONE_TRACK) {
                repeatOn.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
            } else if (repeatMode == RepeatMode.ALL_TRACKS) {
                repeatOn.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
            } else {
                repeatOn.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
            }
        }
    }

    /**
     * Unlike setPlaylistMode, the repeat mode is set on the service itself rather than on its
     * playlist. The name is committed to ACTIVITY_PREFS, which getRepeatMode reads, so the click
     * handler's cycle advances from the stored value.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.setRepeatMode(repeatMode);
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio102054.STRING_PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Pause shows only when isPlaying is true and the service holds this activity's playlist;
     * otherwise Play shows. For example, with the service playing a different playlist, a call
     * with true still leaves Play visible. Each button is looked up on first use if it is not
     * cached yet.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        boolean isServicePlaying = isPlaying && isServicePlayingPlaylist();
        // Toggle between Play and Pause buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isServicePlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isServicePlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false until cacheService is bound, and for a null or empty URI. Otherwise it checks
     * whether the cache file path for the URI exists on disk.
     */
    boolean isTrackCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * A null source gives false. A non-null source differs when nothing is stored yet or the
     * strings are unequal; for example, lastHtml null and source "x" give true.
     */
    boolean differsFromLastHtml(String source) {
        boolean result = false;
        if (source != null) {
            if (lastHtml == null || !source.equals(lastHtml)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Moves the playlist cursor first, then reads the item through the list adapter, so
     * refreshList must have installed an adapter beforehand. With a service, it hands over this
     * playlist, turns auto-resume off and starts the play action with the index. If the service is
     * not bound yet, it binds with that same intent; otherwise it refreshes the seek bar at once.
     */
    void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivoro.surahalbaqara.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the cached title view makes the next updateSeekBar call setTrackTitle
                // with the service's now-playing text.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Reuses one Toast instance and changes its text each time. Null or empty text shows nothing.
     */
    private void showToast(String text) {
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

    private String ringtoneTypeName(int type) {
        String name;
        if (type == RINGTONE_TYPE_RINGTONE) {
            name = getString(R.string.ringtone);
        } else if (type == RINGTONE_TYPE_NOTIFICATION_SOUND) {
            name = getString(R.string.notification_sound);
        } else if (type == RINGTONE_TYPE_ALARM_SOUND) {
            name = getString(R.string.alarm_sound);
        } else {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Caches the total-time view on first use and skips the update if the layout has no such view.
     */
    private void setTotalTime(final String s) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(s);
        }
    }

    /**
     * Caches the view on first use. The service receiver also reads timeCurrentView and skips its
     * progressUpdater handling while the field is still null.
     */
    final void setCurrentTime(final String s) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    /**
     * Builds an empty playlist with the fixed id and the stored modes, and publishes it through
     * Audio102054_PlaylistManager.setCurrentPlaylist. It then starts the EXPAND action with the
     * four resource array ids, the JSON filename and SAVE_AFTER_EXPANDING. The local variable
     * shadows the field, so this.playlist stays unchanged until PLAYLIST_EXPANDED reaches
     * PlaylistManagerReceiver. The spinner shown here is hidden on PLAYLIST_EXPANDED or on an
     * ERROR_EXPANDING status.
     */
    final void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivoro.surahalbaqara.Audio102054.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio102054_PlaylistManager.class);
        Playlist playlist = new PlaylistBuilder(this)
                .setId("Audio102054/playlist_548378_495624_102054")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlayOrder(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwnerClass(getClass().getName())
                .build();
        if (playlist != null) {
            Audio102054_PlaylistManager.setCurrentPlaylist(playlist);
            serviceIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio102054_track_files);
            serviceIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio102054_track_titles);
            serviceIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio102054_track_descriptions);
            serviceIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio102054_track_types);
            serviceIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", "Audio102054_playlist.json");
            serviceIntent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(serviceIntent);
            showProgress();
        } else {
            // If the builder returns null, the current playlist is redrawn instead.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * statusText is recorded even when the view is missing. That way the receivers' comparisons
     * with the no_track string, and onSaveInstanceState, still see the latest title.
     */
    final void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Reads the stored name, with OFF as the default. The playlist, service and OFF fallbacks
     * apply only if no preferences object is returned. A stored name that is not a RepeatMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            String prefString = prefs.getString(Audio102054.STRING_PREF_REPEAT_MODE, RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(prefString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getRepeatMode();
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, for the play order, with SEQUENTIAL as the default.
     */
    final PlayOrder getPlaylistMode() {
        PlayOrder mode = null;
        SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            String prefString = prefs.getString(Audio102054.STRING_PREF_PLAYLIST_MODE, PlayOrder.SEQUENTIAL.name());
            mode = PlayOrder.valueOf(prefString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlayOrder();
            } else if (audioService != null) {
                mode = audioService.getPlayOrder();
            } else {
                mode = PlayOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Records the first visible row and its top pixel offset. For example, row 4 scrolled 12 px up
     * gives listIndex 4 and listTop -12, which refreshList replays through setSelectionFromTop.
     * The player state and current index are stored too when a playlist exists. An empty list
     * stores offset 0.
     */
    private void savePlaybackPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int listTop = view == null ? 0 : view.getTop();

        // Remember the current position of the list.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", listIndex);
                ed.putInt("listTop", listTop);
                if (playlist != null) {
                    ed.putString("playerState", playlist.getPlayerState().name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    /**
     * True whenever the service's playlist matches this one, whatever the player state, so a
     * stopped or paused service still counts. False with no service or no playlist.
     */
    final boolean isServicePlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Returns true when there is no TelephonyManager or when the phone type is anything other than
     * PHONE_TYPE_NONE. setRingtone and the context menu use it to gate the ringtone option.
     */
    private boolean isPhoneIdle() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The text comes from the first source that gives any. First is the service's now-playing text
     * wrapped in listening_to (skipped when it equals no_track), plus the current item's URI if
     * the item shows one. Next is buildTitle on the playlist's current item, and last is
     * listening_to with the activity title. For example, service text "T" and a shown URI "u" give
     * listening_to("T") followed by " u", while empty service text with URI "u" gives just "u",
     * unwrapped.
     */
    private Intent buildShareIntent() {
        String toastText = "";
        if (audioService != null && audioService.hasTrack()) {
            String serviceText = audioService.getNowPlayingText();
            if (serviceText != null && serviceText.length() > 0 && !serviceText.equals(getString(R.string.no_track))) {
                toastText = getString(R.string.listening_to, serviceText);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
                if (audioItem.showsUri()) {
                    if (toastText.length() > 0) {
                        toastText += " ";
                    }
                    toastText += audioItem.getUri();
                }
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            toastText = buildTitle(playlist.getCurrentItem());
        }
        if (toastText.length() == 0) {
            toastText = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeIndex));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, toastText);
        return intent;
    }

    /**
     * Before the options menu exists, or when the menu has no refresh item, the request is stored
     * in progressPending for onCreateOptionsMenu to replay.
     */
    private void showProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Always clears progressPending, so a spinner requested before the menu existed is not shown
     * later.
     */
    final void hideProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Looks the seek bar up again on every call because onStop clears the field. The bar is
     * enabled only when the service holds this playlist. In that case the max and progress come
     * from the service, and a position or duration of -1 shows as 0:00. While playing, it posts
     * seekUpdater once after 1000 ms. Each call installs a fresh SeekBarListener and syncs the
     * play/pause buttons.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Fills the title only when the cached view is gone, as after playTrackAt or
                    // onStop.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes this playlist through the manager's static holder before starting the SAVE action
     * with the JSON filename.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.mivoro.surahalbaqara.Audio102054.PlaylistManager.action.SAVE", null, this,
                Audio102054_PlaylistManager.class);
        intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", "Audio102054_playlist.json");
        Audio102054_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track where possible.
    void syncServicePlaylist(Playlist newPlaylist) {
        // The playlist receiver assigns the activity field before calling, so on that path
        // playlist and newPlaylist are the same object.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service holds some other playlist object, that playlist must match
                // newPlaylist, or the service is left untouched.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index if it still points at the item the service is
                    // playing. Otherwise it looks that item up in newPlaylist, first by object and
                    // then by URI. For example, an item at index 3 in the old list whose URI sits
                    // at index 5 in the new list gives index 5. An index of -1 leaves the new
                    // cursor as it was.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's player state whenever the service had a
                // playlist.
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play sends the current playlist to the service and plays from its current index, or
            // from 0 without a playlist, even if the service was playing another playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Resume playback
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivoro.surahalbaqara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivoro.surahalbaqara.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause Playback
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // Stop playback
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only when it holds this playlist.
                // Otherwise only the list's cursor moves and the rows redraw, without starting
                // playback.
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Toggle between SEQUENTIAL and SHUFFLE modes
                if ( getPlaylistMode() == PlayOrder.SEQUENTIAL) {
                    setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, starting from the
                // stored mode and showing a toast at each step.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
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
     * Item ids carry the row position set in onCreateContextMenu, and listOffset turns it into a
     * playlist index. An id of -1 and unknown groups go to super; every handled group returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = true;
        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1) {
            menuItemIndex += listOffset;
            switch(item.getGroupId()) {
                case GROUP_ID_CONTEXT_MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        setRingtone(menuItemIndex, RINGTONE_TYPE_RINGTONE);
                    }
                    break;
                case GROUP_ID_CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        setRingtone(menuItemIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                    }
                    break;
                case GROUP_ID_CONTEXT_MENU_ALARM_SOUND:
                    if (alarmEnabled) {
                        setRingtone(menuItemIndex, RINGTONE_TYPE_ALARM_SOUND);
                    }
                    break;
                // Shares the text buildTitle gives for the item, or listening_to with the activity
                // title when that text is empty.
                case GROUP_ID_CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuItemIndex);
                            if (audioItem != null) {
                                String toastText = buildTitle(audioItem);
                                if (toastText.length() == 0) {
                                    toastText = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, toastText);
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
                    break;
                // Only records the item and shows the progress dialog; onPrepareDialog starts the
                // actual fetch.
                case GROUP_ID_CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_STARTING);
                        }
                    }
                    break;
                // Live streams and non-downloadable items are skipped. With the cache service
                // bound, the download is requested directly. Otherwise a DOWNLOAD intent is
                // started, with AUTOPLAY true here and false for PLAY_LAST.
                case GROUP_ID_CONTEXT_MENU_PLAY_NEXT:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(audioItem.getUri(), false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.mivoro.surahalbaqara.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivoro.surahalbaqara.extra.FROM_URI", audioItem.getUri());
                                cacheIntent.putExtra("com.mivoro.surahalbaqara.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case GROUP_ID_CONTEXT_MENU_PLAY_LAST:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(audioItem.getUri(), false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.mivoro.surahalbaqara.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivoro.surahalbaqara.extra.FROM_URI", audioItem.getUri());
                                cacheIntent.putExtra("com.mivoro.surahalbaqara.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancels the item's download. It needs the cache service bound and has no intent
                // fallback.
                case GROUP_ID_CONTEXT_MENU_ENQUEUE:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                case GROUP_ID_CONTEXT_MENU_PLAY:
                    playTrackAt(menuItemIndex);
                    break;
                case GROUP_ID_CONTEXT_MENU_RESUME:
                    playTrackAt(menuItemIndex);
                    break;
                // Pause and stop act only when the row is the current track of a playlist the
                // service holds; other rows are ignored.
                case GROUP_ID_CONTEXT_MENU_PAUSE:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(menuItemIndex)) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case GROUP_ID_CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(menuItemIndex)) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // Resets the cached progress for the row's cache key to 0. When the row is the
                // service's current track, it also seeks the player to 0. The rows redraw only if
                // something was reset.
                case GROUP_ID_CONTEXT_MENU_FETCH:
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(menuItemIndex)) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getCacheKey(menuItemIndex), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getCacheKey(menuItemIndex), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached audio, directly when the cache service is bound or through a
                // DELETE intent otherwise.
                case GROUP_ID_CONTEXT_MENU_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.getUri());
                            } else {
                                Intent cacheIntent = new Intent("com.mivoro.surahalbaqara.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivoro.surahalbaqara.extra.FROM_URI", audioItem.getUri());
                                startService(cacheIntent);
                            }
                        }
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
     * Builds the controls, restores saved state, then gets a playlist by one of three routes
     * before setting up volume control and the theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
        // The controls come from a ViewStub. If inflation returns nothing, the stub is hidden.
        ViewStub controllerStub = (ViewStub) findViewById(R.id.music_controls);
        if (controllerStub != null) {
            controllerStub.setLayoutResource(R.layout.music_controls);
            controllerStub.setInflatedId(View.NO_ID);
            View view = controllerStub.inflate();
            if (view == null) {
                controllerStub.setVisibility(View.GONE);
            } else {
                TextView titleView = ((TextView) view.findViewById(R.id.track_title));
                if (titleView != null) {
                    try {
                        // A parse failure throws IllegalArgumentException, which leaves the
                        // default colour.
                        titleView.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Keep the default text colour.
                    }
                }
            }
        }
        // Play and pause are cached in fields for updatePlayPauseButtons; prev and next only need
        // listeners.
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
        ImageButton animButton = (ImageButton) findViewById(R.id.prev);
        if (animButton != null) {
            animButton.setOnClickListener(this);
        }
        animButton = (ImageButton) findViewById(R.id.next);
        if (animButton != null) {
            animButton.setOnClickListener(this);
        }
        View box = findViewById(R.id.indicator_shuffle_box);
        if (box != null) {
            box.setOnClickListener(this);
        }
        box = findViewById(R.id.indicator_repeat_box);
        if (box != null) {
            box.setOnClickListener(this);
        }
        if (themeIndex == -1) {
            themeIndex = ActionBarHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false,
                    themeHelper.shouldUseHomeAsUp(this,"list"));
            ActionBarHelper.applyTheme(this, actionBar, themeIndex);
        }
        ListView list = getListView();
        registerForContextMenu(list);
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio102054_background_image);
        }
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7F333333);
        }
        boolean needsHttpTask = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch counts as running if an item was mid-fetch or the info dialog was showing.
            // In either case onCreate asks the manager for a load with max age 0 instead of one
            // day.
            needsHttpTask = pendingItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown again at once, before any broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        needsListRefresh = false;
        // When the manager is idle, an expandable playlist is loaded from its saved JSON and
        // arrives later through PlaylistManagerReceiver. A static playlist is instead built from
        // the four resource arrays and shown at once.
        if (!Audio102054_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio102054_track_types, R.array.Audio102054_track_files);
            if (playlistExpandable) {
                // The refresh action is offered only for expandable playlists.
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !needsHttpTask ? DateUtils.DAY_IN_MILLIS : 0L);  // 24*3600*1000 == 1 day
            } else {
                // This is an entirely static playlist
                playlist = new PlaylistBuilder(this)
                        .setId("Audio102054/playlist_548378_495624_102054")
                        .setResources(this,
                                R.array.Audio102054_track_files,
                                R.array.Audio102054_track_titles,
                                R.array.Audio102054_track_descriptions,
                                R.array.Audio102054_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlayOrder(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwnerClass(getClass().getName())
                        .build();
                refreshList(list);
            }
        } else {
            // The manager is already busy, so no new request is sent and its pending broadcast
            // fills the list. On a fresh start, expandability is worked out here; a spinner is
            // shown while the manager is expanding.
            if (savedInstanceState == null) {    // Just starting up
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio102054_track_types, R.array.Audio102054_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio102054_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentLayout);
        ActivityHooks.onCreate(this, layout);

        ThemeApplier.apply(this);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Menu items get the raw row position as their id, and onContextItemSelected adds listOffset
     * back. Nothing is added for an invalid index. The track info entry needs a non-null item, and
     * the ringtone entry also needs isPhoneIdle.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int menuItemIndex = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(menuItemIndex)) {
            AudioItem audioItem = playlist.getItem(menuItemIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(GROUP_ID_CONTEXT_MENU_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneIdle()) {
                menu.add(GROUP_ID_CONTEXT_MENU_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
            }
           if (notificationEnabled) {
                menu.add(GROUP_ID_CONTEXT_MENU_NOTIFICATION_SOUND, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ID_CONTEXT_MENU_ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_ID_CONTEXT_MENU_SHARE, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Managed dialogs are created once per id and reused. The track info view is kept in
     * trackInfoView so that onPrepareDialog and onSaveInstanceState can reach its children.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_ABOUT:
                dialog = AboutDialogs.createAboutDialog(this);
                break;
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
                        .setOnCancelListener(new TrackInfoCancelListener(this))
                        .create();
                break;
            case DIALOG_TRACK_INFO_STARTING:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new InfoDialogCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share provider receives an intent built now, so its text reflects the playing state at
     * the moment the menu is created. The refresh item exists only when needRefreshAction is set,
     * and any pending spinner is replayed onto it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels a running info fetch and drops the references to the service and to the background
     * image's drawables.
     */
    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);
        super.onDestroy();
        AudioService ref = audioService;
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView list, View listItem, int clickedIndex, long id) {
        int trackIndex = listOffset + clickedIndex;
        // Negative indexes are ignored.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
        }
        super.onListItemClick(list, listItem, clickedIndex, id);
    }

    /**
     * The shuffle choices leave handled false, so they also reach ActionBarHelper and then super.
     * The repeat choices count as handled only when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    // Stop playback
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Saves the list position before expanding, since refreshList restores the scroll
                // from those preferences when the new playlist arrives.
                savePlaybackPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                startActivity(buildShareIntent());
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlayOrder.SEQUENTIAL, null);
                break;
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
                // This entry always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled) {
            if (ActionBarHelper.handleOptionsItem(this, item)) {
                handled = true;
            } else {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    /**
     * Saves the list scroll and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);

        super.onPause();
        savePlaybackPosition();
        retainingConfig = false;
    }

    /**
     * Runs each time a dialog is shown. For track info, it fills the title and the artist, album,
     * year, shoutcast and description rows, hiding each row's heading, line and text when the
     * value is empty. For the progress dialog, it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTextView != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        trackInfoTextView.setText(getString(R.string.track_has_no_title));
                    } else {
                        trackInfoTextView.setText(trackInfoTitle);
                    }
                }
                View trackHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View trackLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView trackTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (trackHeadingView != null) {
                        trackHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackLineView != null) {
                        trackLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackTextView != null) {
                        trackTextView.setText(trackInfoArtist);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackHeadingView != null) {
                        trackHeadingView.setVisibility(View.GONE);
                    }
                    if (trackLineView != null) {
                        trackLineView.setVisibility(View.GONE);
                    }
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }
                trackHeadingView = trackInfoView.findViewById(R.id.album_heading);
                trackLineView = trackInfoView.findViewById(R.id.album_line);
                trackTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackHeadingView != null) {
                        trackHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackLineView != null) {
                        trackLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackTextView != null) {
                        trackTextView.setText(trackInfoAlbum);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackHeadingView != null) {
                        trackHeadingView.setVisibility(View.GONE);
                    }
                    if (trackLineView != null) {
                        trackLineView.setVisibility(View.GONE);
                    }
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }
                trackHeadingView = trackInfoView.findViewById(R.id.year_heading);
                trackLineView = trackInfoView.findViewById(R.id.year_line);
                trackTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackHeadingView != null) {
                        trackHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackLineView != null) {
                        trackLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackTextView != null) {
                        trackTextView.setText(trackInfoYear);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackHeadingView != null) {
                        trackHeadingView.setVisibility(View.GONE);
                    }
                    if (trackLineView != null) {
                        trackLineView.setVisibility(View.GONE);
                    }
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }
                trackHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                trackLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                trackTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (trackHeadingView != null) {
                        trackHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackLineView != null) {
                        trackLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackTextView != null) {
                        trackTextView.setText(trackInfoShoutcast);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackHeadingView != null) {
                        trackHeadingView.setVisibility(View.GONE);
                    }
                    if (trackLineView != null) {
                        trackLineView.setVisibility(View.GONE);
                    }
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }
                trackHeadingView = trackInfoView.findViewById(R.id.description_heading);
                trackLineView = trackInfoView.findViewById(R.id.description_line);
                trackTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (trackHeadingView != null) {
                        trackHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackLineView != null) {
                        trackLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackTextView != null) {
                        trackTextView.setText(trackInfoDescription);
                        trackTextView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new ScrollToEndRunnable(this, scrollView));
                        }
                    }
                } else {
                    if (trackHeadingView != null) {
                        trackHeadingView.setVisibility(View.GONE);
                    }
                    if (trackLineView != null) {
                        trackLineView.setVisibility(View.GONE);
                    }
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_STARTING) {
            if (pendingItem != null) {
                // Live streams fetch station metadata from the URI with HtmlFetchTask. If the URI
                // equals lastHtml, empty metadata is posted at once instead.
                if (pendingItem.getTrackType().isLiveStream()) {
                    if (differsFromLastHtml(pendingItem.getUri())) {
                        AudioItem revised = pendingItem;
                        pendingItem = revised;
                        StreamInfoCallback callback = new StreamInfoCallback(this, revised);
                        HtmlFetchTask newTask = new HtmlFetchTask(callback);
                        infoTask = newTask;
                        newTask.execute(new String[]{revised.getUri()});
                    } else {
                        postTrackInfo(pendingItem, LoadedTrack.empty());
                    }
                } else {
                    AudioItem revised = pendingItem;
                    pendingItem = revised;
                    AssetInfoCallback callback = new AssetInfoCallback(this, revised);
                    // Bundled assets are opened under the playlist folder; for example, folder
                    // "audio" and URI "t1.mp3" give "audio/t1.mp3". A null or empty folder uses
                    // the URI alone. Items that are not assets use RemoteInfoTask.
                    if (revised.isAsset()) {
                        AssetFetchTask newTask = new AssetFetchTask(callback);
                        infoTask = newTask;
                        try {
                            String path = revised.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            newTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the fetch state and posts an
                            // error instead of starting a task.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) handler.post(new InfoErrorPoster(this, revised));
                        }
                    } else {
                        RemoteInfoTask newTask = new RemoteInfoTask(callback);
                        infoTask = newTask;
                        newTask.execute(new String[]{revised.getUri()});
                    }
                }
            } else {
                // With no pending item, a no-item notice is posted instead of starting a fetch.
                if (handler != null) handler.post(new NoItemPoster(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored play order and repeat mode; an unexpected
     * repeat mode checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleSubmenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubmenu != null) {
            SubMenu sub = shuffleSubmenu.getSubMenu();
            if (sub != null) {
                MenuItem shuffleModeItem = sub.findItem((getPlaylistMode() == PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatSubmenu = menu.findItem(R.id.repeat_mode);
        if (repeatSubmenu != null) {
            SubMenu sub = repeatSubmenu.getSubMenu();
            if (sub != null) {
                RepeatMode repeatMode = getRepeatMode();
                int itemID;
                switch (repeatMode) {
                    case OFF:
                        itemID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemID = R.id.repeat_mode_all;
                        break;
                    default:
                        itemID = R.id.repeat_mode_off;
                        break;
                }
                MenuItem mode = sub.findItem(itemID);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For expandable playlists, follows the manager's stored status. EXPANDED expands again from
     * resources, SAVED reloads the JSON with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityHooks.onRestart();
            PlaylistStatus status = Audio102054_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 3600 * 1000);  // 24 hours; one day
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Applies the list scroll state saved by onSaveInstanceState once, then discards it so later
     * resumes keep the current scroll.
     */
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
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is stored only while track info is showing. pendingItem is stored
     * only while a fetch is unfinished, since postTrackInfo clears it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService unless it is already bound or a bind is pending, then registers the
     * three receivers, each only if not registered yet; onStop undoes both. updateSeekBar runs
     * last, so the controls reflect the service if it is already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ActivityHooks.onStart(this);
        ActionBarHelper.updateTheme(getSupportActionBar(), themeIndex);
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivoro.surahalbaqara.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivoro.surahalbaqara.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivoro.surahalbaqara.broadcast.STATE_CHANGED");
            filter.addAction("com.mivoro.surahalbaqara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivoro.surahalbaqara.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivoro.surahalbaqara.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivoro.surahalbaqara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new Audio102054$AudioServiceReceiver(this);
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivoro.surahalbaqara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivoro.surahalbaqara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio102054$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivoro.surahalbaqara.Audio102054.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivoro.surahalbaqara.Audio102054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivoro.surahalbaqara.Audio102054.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivoro.surahalbaqara.Audio102054.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivoro.surahalbaqara.Audio102054.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio102054$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, unbinds, and
     * unregisters all three receivers. It forgets the cached title view and seek bar so they are
     * looked up again after a restart, and it hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio102054_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideProgress();
        ActivityHooks.onStop(this);
    }

    @Override
    protected void onUserLeaveHint () {
        AudioService ref = audioService;
    }
}
