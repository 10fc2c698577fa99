/*
 * Shows the tracks of one playlist as a list with transport controls, and drives a separate audio
 * playback service and an audio cache service through start intents and a bound connection. The
 * playlist is built at once from resource arrays, or, when those arrays mark it as expandable, it
 * is loaded or expanded by a playlist manager service. That manager answers with broadcasts, and
 * the handlers then swap in the new playlist, align it with the service and redraw the list.
 * Broadcasts from the audio service drive the seekbar, the time labels, the title and the
 * play/pause buttons, but only while the service is playing this activity's playlist. Shuffle and
 * repeat settings are kept in shared preferences and pushed to both the activity's playlist and
 * the service's playlist. onStart binds and registers the receivers, and onStop unbinds them,
 * unregisters them and saves the playlist file.
 */
package com.mivoro.surahalbaqara;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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
import android.widget.ListAdapter;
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

public class Audio102058 extends SherlockListActivity implements View.OnClickListener {

    static boolean autoResume = true;
    /**
     * Shared by every instance. onCreate asks it, with the key "list", whether the action bar
     * shows home as up.
     */
    private static HomeUpHelper homeUpHelper = new HomeUpHelper();

    /**
     * -1 means the theme has not been resolved yet. onCreate fills it once, and it is then used to
     * theme the action bar and to supply the app title that share text falls back to.
     */
    int themeId = -1;

    AsyncTask playerLoader;
    /**
     * Playback service that this activity controls. It can be null before a connection exists and
     * after onDestroy, so most callers check it before use.
     */
    AudioService audioService;
    boolean cacheBound;
    /**
     * When non-null, downloads, cancellations, progress resets and cache deletes go straight to
     * it. When it is null, downloads and deletes are sent as start intents to AudioCacheService
     * instead.
     */
    AudioCacheService cacheService;

    /**
     * The activity's own copy of the playlist. The service can hold a different playlist, and
     * matches() is how the two are compared throughout.
     */
    Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Inflated when dialog 2 is created, and filled from the trackInfo fields each time that
     * dialog is prepared.
     */
    private View trackInfoView;
    /**
     * A single Toast that showToast reuses, so a new message replaces the visible text rather than
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * Reset to false in onStop, together with bindRequested.
     */
    boolean bound = false;
    /**
     * Set as soon as a bind is issued, so onStart and playTrack do not bind a second time before
     * the connection arrives. onStop unbinds when either this flag or bound is set.
     */
    private boolean bindRequested = false;

    /**
     * These feature switches all start true. They decide which context menu entries
     * onCreateContextMenu adds and whether onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action instead of wiring its provider.
     */
    private boolean shareMenuEnabled = true;

    boolean pendingBind = false;

    /**
     * Created with the activity, so runnables posted from the track info callbacks run on the
     * thread that created the activity.
     */
    private final Handler handler = new Handler();

    /**
     * Each receiver is created and registered in onStart only while its field is null. onStop
     * unregisters it and sets the field back to null, so null means "not registered".
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private ImageView backgroundImage;

    // For retaining configuration during screen orientation change.
    private boolean retainingConfig;

    // Display rotation when the activity was created.
    private int displayRotation = -1;

    // For saving and restoring the list position.
    private Parcelable listState;

    // If true, show the progress spinner once the refresh action is ready.
    private boolean progressActive;

    // If true, show the "Refresh" action in the Action Bar.
    private boolean needRefreshAction;

    /**
     * Non-null only while the options menu shows the refresh action. showProgress and hideProgress
     * swap its action view between a spinner and nothing.
     */
    private MenuItem refreshMenuItem;

    // True if the playlist is expanded through the playlist manager.
    private boolean playlistIsExpandable;

    // Offset added to list positions to get playlist indices.
    private int listOffset;

    // Playback controls.
    private ImageButton playButton;
    /**
     * Play and pause share the same place on screen. updatePlayPauseButtons keeps exactly one of
     * them visible whenever both buttons exist.
     */
    private ImageButton pauseButton;

    /**
     * Looked up lazily. playTrack and onStop set it back to null so that the next update finds the
     * view again, and updatePlayback only takes the title from the service while it is null.
     */
    private TextView trackTitleView;
    /**
     * Found lazily by setCurrentTime. The receiver uses it to make the time visible again when it
     * stops the blinking controller.
     */
    TextView timeCurrent;
    private TextView timeTotal;
    /**
     * Found again on every updatePlayback, and set to null in onStop. Any holder must check for
     * null.
     */
    SeekBar seekBar;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared against the
     * no_track string before a title is cleared.
     */
    String statusText;

    // Track info dialog.
    AudioItem gettingTrackInfo;
    /**
     * Scroll offset of the track info dialog, saved while the dialog is showing and read again
     * after recreation.
     */
    int trackInfoScrollY;
    /**
     * The info fields that dialog 2 displays. A null or empty value hides that field's heading,
     * divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * onPrepareDialog fills dialog 2 only when this is true. The value is saved and restored with
     * the instance state.
     */
    boolean showingTrackInfo;
    /**
     * The fetch that is running for dialog 3. postTrackInfo and the asset error path clear it, and
     * onDestroy cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream item's URI by hasChangedHtml. It is volatile, so a write from any
     * thread is visible here, and it is carried across recreation in the saved state.
     */
    volatile String lastBad7Html;

    // If true, start playback of the first track once the list is updated.
    boolean pendingScroll;

    /**
     * start() is called on pause and stop() on playing, stopped and preparing. After stop() the
     * current time view is made visible again.
     */
    AutoHideController controlsAnimator = new AutoHideController(
            new BlinkRunnable(this));
    /**
     * Cancelled and set to null in onStop.
     */
    private CacheSyncTask2 cacheSyncTask;
    /**
     * Connection used by every bindService and unbindService call for the audio service.
     */
    private ServiceConnection audioConnection= new PlayerServiceConnection2(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection2(this);

    // Periodically updates the seekbar.
    Runnable progressUpdater = new ProgressUpdateRunnable(this);

    /**
     * Builds the share text for an item. For example, title "Song", artist "Band", year "2001" and
     * no album give "Song (Band, 2001)". The item name follows after a space when present. Without
     * a title only the name is used. A null item gives an empty string. A non-empty result is
     * wrapped in the listening_to string, and an empty one stays empty.
     */
    private String getListeningText(AudioItem item) {
        // Each branch below assigns this value before the final length test, so that test never
        // sees null.
        String listening;

        if (item != null) {
            listening = item.getTitle();
            if (listening != null && listening.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();

                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;

                hasArtist = (artist != null && artist.length() > 0);
                hasAlbum = (album != null && album.length() > 0);
                hasYear = (year != null && year.length() > 0);

                // The parentheses appear only when at least one of artist, album or year is
                // non-empty. For example, no artist, album "A" and year "Y" give "Title (A, Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    listening += " (";
                    if (hasArtist) {
                        listening += artist;
                        if (hasAlbum) {
                            listening += ", " + album;
                        }
                        if (hasYear) {
                            listening += ", " + year;
                        }
                    } else if (hasAlbum) {
                        listening += album;
                        if (hasYear) {
                            listening += ", " + year;
                        }
                    } else if (hasYear) {
                        listening += year;
                    }
                    listening += ")";
                }

                // Append the item's name.
                if (item.showsUri()) {
                    if (listening.length() > 0) {
                        listening += " ";
                    }
                    listening += item.getUri();
                }
            } else {
                // With no title the URI stands alone, and a null or empty URI collapses to "". The
                // result is then an empty string and not a wrapped one.
                listening = item.getUri();
                if (listening == null || listening.length() <= 0) {
                    listening = "";
                }
            }
        } else {
            listening = "";
        }

        return (listening.length() > 0) ? getString(R.string.listening_to, listening) : "";
    }

    // Sets a track as ringtone, notification sound or alarm sound.
    private void setSound(int chooseIndex, int type) {
        // Setting a sound needs mounted external storage. Without it, a toast names the sound type
        // and the method returns before the playlist is touched.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // getSoundLabel throws for anything other than the three RingtoneManager types, so
            // type must be one of those.
            String typeStr = getSoundLabel(type);
            String text = getString(R.string.unable_to_set_no_external_storage,
                    typeStr);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        String title;
        if (playlist != null) {
            // An out-of-range index leaves item null and leads to the "could not get selected
            // item" toast.
            if (playlist.isValidIndex(chooseIndex)) {
                item = playlist.getItem(chooseIndex);
            }
            if (item != null) {
                // Live streams cannot become a sound. The toast names the sound type that was
                // requested.
                if (item.getTrackType().isLiveStream()) {
                    title = getString(R.string.unable_to_set_live_stream,
                            getSoundLabel(type));
                    Toast.makeText(this, title, Toast.LENGTH_LONG).show();
                } else {
                    // A ringtone is refused on devices with no phone radio, while notification and
                    // alarm sounds are allowed anywhere.
                    if (hasCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The actual work is done by SetRingtoneService, which gets the item, the
                        // playlist folder and the sound type. Its outcome comes back as a
                        // broadcast that SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivoro.surahalbaqara.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivoro.surahalbaqara.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                        intent.putExtra("com.mivoro.surahalbaqara.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    } else {
                        int msgId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing maxAgeMillis as its age
     * limit. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and PLAYLIST_NOT_LOADED leads on to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivoro.surahalbaqara.Audio102058.PlaylistManager.action.LOAD",
                null, Audio102058.this,
                Audio102058_PlaylistManager.class);
        intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME",
                "Audio102058_playlist.json");
        intent.putExtra(
                "com.mivoro.surahalbaqara.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Installs a PlaylistAdapter on the first call and only swaps the adapter's playlist on later
     * calls. It then restores the saved scroll position and acts on pendingScroll. A null ListView
     * makes the whole call do nothing.
     */
    private void updateList(ListView lv) {
        if (lv != null) {
            if (getListAdapter() == null) {

                // Create the list adapter.
                ListAdapter adapter = new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_audio102058);
                setListAdapter(adapter);

            } else {

                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }

            }

            // Scroll to resume position.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // These values were written by saveListPosition. For example, listIndex 4 and
                // listTop -30 put row 4 back with its top 30 pixels above the top of the list.
                int index = preferences.getInt("listIndex", 0);
                int position = preferences.getInt("listTop", 0);
                // The passed view is replaced by the activity's own ListView before scrolling.
                lv = getListView();
                lv.setSelectionFromTop(index, position);
            }

            // Start the first track if the player has no track or is busy with
            // another playlist.
            if (pendingScroll && playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                boolean isSame = playlist.matches(current);
                // Track 0 is started only when the service is idle, or is active with a playlist
                // other than this one. A service that is already on this playlist keeps its
                // current track.
                if (audioService.isIdle() || (audioService.isActive() && !isSame)) {
                    playTrack(0);
                }
                // Cleared whether or not playback started, so a pending scroll acts at most once
                // per request.
                pendingScroll = false;
            }

        }
    }

    // Fills the track info fields from the item and its stream status.
    void setTrackInfo(AudioItem item, LoadedTrack loadedTrack) {
        // The empty result is tested by identity. Both null and LoadedTrack.empty() count as "no
        // stream data", and that gives a plain title with no status text. item must be non-null,
        // because its title is read in both branches.
        if (loadedTrack != null && loadedTrack != LoadedTrack.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A song title is placed under the item title after a blank line. For example,
            // "Station", a blank line, then "Song".
            if (loadedTrack.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator
                        + loadedTrack.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            // Five status lines are built, each followed by a separator except the last. They give
            // online or offline (any non-zero status counts as online), current and unique
            // listeners, peak, maximum, and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(loadedTrack.getStatus() != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(loadedTrack.getCurrentListeners()),
                            Integer.valueOf(loadedTrack.getUniqueListeners())))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(loadedTrack.getPeakListeners())))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(loadedTrack.getMaxListeners())))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(loadedTrack.getBitrate())))
                    .toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // These fields are always cleared here, so dialog 2 hides the artist, album and year rows
        // for every item filled by this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    // Posts the loaded track info to the UI thread.
    void postTrackInfo(AudioItem trackItem, LoadedTrack loadedTrack) {
        // The task and the pending item are cleared before the result is posted, so the instance
        // state saved afterwards no longer asks onCreate to restart the fetch.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            // The item and its result go to PlayTrackWithInfoRunnable on the handler's thread.
            handler.post(new PlayTrackWithInfoRunnable(this, trackItem, loadedTrack));
        }
    }

    /**
     * Every mode other than SHUFFLE shows the "off" icon. Nothing happens if the layout has no
     * indicator.
     */
    void updateShuffleIndicator(PlayOrder mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
            case SHUFFLE:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_on));
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and the service's playlist, updates the icon,
     * stores the mode, and then shows the toast if there is one. Choosing SHUFFLE reshuffles the
     * lists each time, even when shuffle was already on.
     */
    private void setShuffleMode(PlayOrder mode, String toastMsg) {
        if (playlist != null) {
            playlist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE) {
                // When the service's list matches the activity's list, only the activity's copy
                // has been reshuffled above. The service's own list is reshuffled here only when
                // it is a different list or when there is no activity playlist.
                if (playlist == null || !currentPlaylist.matches(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getSharedPreferences(
                "com.mivoro.surahalbaqara.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name, because getPlayOrder reads it back with PlayOrder.valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The options menu passes null, so changing the mode from the menu shows no toast. The
        // indicator tap passes a message.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_one));
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_all));
                break;

            case OFF:
            default:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }

    /**
     * Pushes the mode to the service and to the activity's playlist, then updates the icon, stores
     * the mode and shows the optional toast.
     */
    private void setRepeatMode(RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getSharedPreferences(
                "com.mivoro.surahalbaqara.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name for RepeatMode.valueOf in getRepeatMode.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    // True if the cache service has a cached file for the given name.
    boolean isCached(String name) {
        // False when the cache service is not bound or the name is null or empty. Otherwise it
        // checks that the service's file path for the name exists on disk.
        return cacheService != null && name != null && name.length() > 0
                && new File(cacheService.getFilePath(name)).exists();
    }

    /**
     * False for a null value. When lastBad7Html is still null, any non-null value counts as
     * changed. onPrepareDialog uses this to choose between a network fetch and an empty result.
     */
    boolean hasChangedHtml(String html) {
        return html != null && !html.equals(lastBad7Html);
    }

    /**
     * Selects chooseIndex in the activity's playlist, hands that playlist to the service, and
     * starts the service's play action for that index. Nothing is sent when the adapter has no
     * item at that index or the service is not connected.
     */
    void playTrack(int chooseIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(chooseIndex);
        }

        ListAdapter adapter = getListAdapter();
        // The adapter is used without a null check, so this expects updateList to have installed
        // one already. The index is used both as a playlist index and as an adapter position.
        AudioItem item = (AudioItem) adapter.getItem(chooseIndex);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                // The service's auto-resume is turned off before the explicit play request is
                // sent.
                audioService.setAutoResume(false);
                final Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivoro.surahalbaqara.extra.TRACK_INDEX", chooseIndex);
                startService(intent);

                // Look up the title view again on the next update.
                trackTitleView = null;

                // Updates the seekbar.
                if (!bound) {
                    bindRequested = true;
                    bindService(intent, audioConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayback();
                }
            }
        }
    }

    /**
     * Null or empty messages are ignored. For example, three taps on the repeat box update the
     * text of one toast in turn rather than stacking three toasts.
     */
    private void showToast(String toastMsg) {
        if (toastMsg != null && toastMsg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }

    /**
     * Maps an alarm, notification or ringtone type to its display label. Any other value, for
     * example -1, throws IllegalArgumentException.
     */
    private String getSoundLabel(int soundType) {
        String label;
        switch (soundType) {
        case RingtoneManager.TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return label;
    }

    /**
     * Looks up the view lazily and skips the update silently when the layout has no total time
     * view.
     */
    private void setTotalTime(String formatted) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(formatted);
        }
    }

    /**
     * Same lazy lookup as setTotalTime, used for the elapsed time label.
     */
    final void setCurrentTime(String formatted) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(formatted);
        }
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays in the manager service, and shows
     * the refresh spinner until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
     */
    final void expandPlaylist() {
        // Expand the playlist into a JSON file.
        Intent intent = new Intent("com.mivoro.surahalbaqara.Audio102058.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio102058_PlaylistManager.class);

        // Start with a new playlist.
        Playlist newPlaylist = new PlaylistBuilder(this)
                .setId( "Audio102058/playlist_548378_495624_102058" )
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlayOrder(getPlayOrder())
                .setRepeatMode(getRepeatMode())
                .setOwnerClass(getClass().getName())
                .build();

        // An empty playlist with the same id and the current shuffle and repeat settings is handed
        // to the manager before the intent is sent. The manager's EXPAND action is expected to
        // fill it.
        if (newPlaylist != null) {
            Audio102058_PlaylistManager.setCurrentPlaylist(newPlaylist);

            // Specify the resources to embed them in the JSON file.
            intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio102058_track_files);
            intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio102058_track_titles);
            intent.putExtra(
                    "com.mivoro.surahalbaqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio102058_track_descriptions);
            intent.putExtra(
                    "com.mivoro.surahalbaqara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio102058_track_types);

            intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME",
                    "Audio102058_playlist.json");

            // The manager is asked to save the expanded list itself, so the PLAYLIST_EXPANDED
            // handler does not call savePlaylistFile.
            intent.putExtra(
                    "com.mivoro.surahalbaqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            startService(intent);
            showProgress();
        } else {
            // If the playlist cannot be built, the list is redrawn with the playlist the activity
            // already holds.
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            ListView lv = getListView();
            if (lv != null) {
                updateList(lv);
            }
        }
    }

    /**
     * Records the text in statusText before showing it, so it survives recreation even when the
     * title view is not found.
     */
    final void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The stored preference wins. Because its default is "OFF", the fallback to the playlist, then
     * the service, then OFF is reached only when getSharedPreferences returns null. For example, a
     * stored "ALL_TRACKS" gives ALL_TRACKS. A stored string that is not a constant name makes
     * valueOf throw IllegalArgumentException.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences(
                "com.mivoro.surahalbaqara.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            String repeatModeStr = preferences.getString("REPEAT_MODE",
                    RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeStr);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Resolved the same way as getRepeatMode, with SEQUENTIAL as the stored default and as the
     * last fallback. A string that is not a constant name makes valueOf throw.
     */
    final PlayOrder getPlayOrder() {
        PlayOrder playOrderMode = null;
        SharedPreferences preferences = getSharedPreferences(
                "com.mivoro.surahalbaqara.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            String playModeStr = preferences.getString("PLAYLIST_MODE",
                    PlayOrder.SEQUENTIAL.name());
            playOrderMode = PlayOrder.valueOf(playModeStr);
        }
        if (playOrderMode == null) {
            if (playlist != null) {
                playOrderMode = playlist.getPlayOrder();
            } else {
                if (audioService != null) {
                    playOrderMode = audioService.getPlayOrder();
                } else {
                    playOrderMode = PlayOrder.SEQUENTIAL;
                }
            }
        }
        return playOrderMode;
    }

    /**
     * The hooks run before super, which finishes the activity.
     */
    @Override
    public void onBackPressed() {
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }

    // Implements OnClickListener.
    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id. Every playback command is a start intent to the
        // service's own class, using the action string the service supplies, and it is sent only
        // while audioService is non-null.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    final Intent pausingIntent = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    // Without an activity playlist the play request uses track 0. With one, it
                    // resumes at the playlist's current index.
                    int playingIdx = 0;
                    if (playlist != null) {
                        playingIdx = playlist.getCurrentIndex();
                    }
                    pausingIntent.putExtra("com.mivoro.surahalbaqara.extra.TRACK_INDEX",
                            playingIdx);
                    // The play request names player type 0.
                    pausingIntent.putExtra("com.mivoro.surahalbaqara.extra.PLAYER_TYPE",
                            0);
                    startService(pausingIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent pausingIntent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pausingIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent stoppingIntent = new Intent(
                            audioService.getStopAction(), null,
                                                              this, audioService.getClass());
                    startService(stoppingIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, the service moves to the previous
                // track. Otherwise only the activity's playlist index moves back, and the list is
                // redrawn so the highlighted row changes.
                if (isPlayingThisPlaylist()) {
                    final Intent prevIntent = new Intent(
                            audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent nextIntent = new Intent(
                            audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        // The manual advance mode is passed when the activity steps its own
                        // playlist forward.
                        playlist.next(AdvanceMode.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Toggles between the two orders. Any stored order other than SEQUENTIAL switches
                // to SEQUENTIAL.
                PlayOrder mode = getPlayOrder();
                if (mode == PlayOrder.SEQUENTIAL) {
                    setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and each step shows its
                // own toast.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                }
            }
        }
    }

    /**
     * The item id is the list position and the group id picks the action, matching the groups
     * added in onCreateContextMenu. For example, position 3 with listOffset 0 targets playlist
     * index 3. An id of -1 and any unknown group are passed to super.
     */
    @Override
    public boolean onContextItemSelected(
            android.view.MenuItem menuItem) {
        boolean handled = false;
        int index = menuItem.getItemId();
        if (index != -1) {
            index += listOffset;
            switch (menuItem.getGroupId()) {
            // Groups 1 to 3 report the item as handled even when their feature switch is off, so
            // super never sees them.
            case 1:
                if (ringtoneEnabled) {
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                }
                handled = true;
                break;
            case 2:
                if (notificationEnabled) {
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                handled = true;
                break;
            case 3:
                if (alarmEnabled) {
                    setSound(index, RingtoneManager.TYPE_ALARM);
                }
                handled = true;
                break;
            case 4:
                if (shareEnabled) {
                    // The share text comes from getListeningText. When that is empty the app title
                    // is shared instead, so a found item always produces a non-empty share.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String listening = getListeningText(item);
                            if (listening.length() == 0) {
                                listening = getString(R.string.listening_to,
                                        ActionBarHelper.getTitle(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT,
                                    listening);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                handled = true;
                break;

            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        boolean isStream = item.getTrackType().isLiveStream();
                        // The item is stored and dialog 3 is shown. onPrepareDialog for dialog 3
                        // reads gettingTrackInfo and starts the actual fetch.
                        gettingTrackInfo = item;
                        // Track info wait dialog.
                        showDialog(3);
                    }
                }
                handled = true;
                break;

            // Group 11 downloads a downloadable, non-live item and asks for playback once the
            // download finishes. Group 12 below does the same without playback. Both use the bound
            // cache service when it exists and a DOWNLOAD intent otherwise.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (item.isDownloadable()) {
                            if (!item.getTrackType().isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadAudio(item.getUri(),
                                            false, true);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivoro.surahalbaqara.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.mivoro.surahalbaqara.extra.FROM_URI",
                                            item.getUri());
                                    // Download and then play after download is
                                    // complete.
                                    intent.putExtra(
                                            "com.mivoro.surahalbaqara.extra.AUTOPLAY",
                                            true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                handled = true;
                break;

            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (item.isDownloadable()) {
                            if (!item.getTrackType().isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadAudio(item.getUri(),
                                            false, false);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivoro.surahalbaqara.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.mivoro.surahalbaqara.extra.FROM_URI",
                                            item.getUri());
                                    // Download without playing afterwards.
                                    intent.putExtra(
                                            "com.mivoro.surahalbaqara.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                handled = true;
                break;

            case 13:
                // Cancelling a download needs the bound cache service. With no connection, nothing
                // is sent.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        cacheService.cancelDownload(item.getUri());
                    }
                }
                handled = true;
                break;

            case 14:
                playTrack(index);
                handled = true;
                break;

            case 15:
                playTrack(index);
                handled = true;
                break;
            case 16:
                // Pause and stop (groups 16 and 17) act only when the service is on this playlist
                // and the chosen row is its current track. For any other row they do nothing.
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.matches(audioService
                            .getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isSamePlaylist) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        final Intent pausingIntent = new Intent(
                                audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pausingIntent);
                    }
                }
                handled = true;
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.matches(audioService
                            .getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isSamePlaylist) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        final Intent stopIntent = new Intent(
                                audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                handled = true;
                break;

            // Restart: if the row is the current track of this playlist in the service, playback
            // seeks to 0 and the stored progress for that item is reset. Otherwise only the stored
            // progress is reset, which needs the cache service. The list is redrawn after either
            // reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.matches(audioService
                            .getPlaylist()) && playlist.isCurrentIndex(index);
                    boolean didUpdateProgress = false;
                    if (isSamePlaylist) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService
                                    .setProgress(playlist.getCacheKey(index), 0);
                        }
                        didUpdateProgress = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getCacheKey(index), 0);
                        didUpdateProgress = true;
                    }
                    if (didUpdateProgress) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;

            // Deletes the item's cached file through the bound cache service, or through a DELETE
            // intent when there is no connection.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(item.getUri());
                        } else {
                            Intent intent = new Intent(
                                    "com.mivoro.surahalbaqara.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.mivoro.surahalbaqara.extra.FROM_URI",
                                    item.getUri());
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            default:
                handled = super.onContextItemSelected(menuItem);
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and action bar, restores the saved dialog and progress state, and
        // then either starts a playlist load, builds the playlist directly, or waits for a manager
        // operation that is already running.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        View trackControls = null;
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id from the inflated layout, so lookups such as R.id.play and
            // R.id.track_title still find the controls.
            stub.setInflatedId(View.NO_ID);
            trackControls = stub.inflate();
            // If inflation gives no view, the stub is hidden and the finds below return null, so
            // every control is null-checked.
            if (trackControls == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView titleView = (TextView) trackControls
                        .findViewById(R.id.track_title);
                if (titleView != null) {
                    // A color that cannot be parsed throws IllegalArgumentException, which is
                    // caught so the title keeps its default color.
                    try {
                        titleView.setTextColor(ColorParser.parse("#bebebe"));

                    } catch (IllegalArgumentException e) {
                        // Keep the default color.
                    }
                }
            }
        }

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

        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        View v = findViewById(R.id.indicator_shuffle_box);
        if (v != null) {
            v.setOnClickListener(this);
        }

        v = findViewById(R.id.indicator_repeat_box);
        if (v != null) {
            v.setOnClickListener(this);
        }

        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }

        final ActionBar bar = getSupportActionBar();
        if (bar != null) {
            ActionBarHelper.setupActionBar(bar, false, 
                    homeUpHelper.shouldUseHomeAsUp(this, "list"));
            ActionBarHelper.applyTheme(this, bar, themeId);
        }

        ListView lv = getListView();
        // Long presses on rows then call onCreateContextMenu and onContextItemSelected.
        registerForContextMenu(lv);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(),
                    R.drawable.audio102058_background_image);
        }

        boolean restartLoader = false;

        // Semi-transparent layer over the background image.
        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            frostingView.setBackgroundColor(0x7F333333);
        }

        boolean wasShowingTrackInfo = false;
        // These keys mirror the ones written in onSaveInstanceState. A missing key gives false,
        // null or 0.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            String debugMessage = "got mLastBad7Html: " + lastBad7Html;
            gettingTrackInfo = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // An info fetch that was pending when the activity was destroyed makes onCreate
            // request a fresh playlist load below.
            if (gettingTrackInfo != null) {
                restartLoader = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A spinner requested before the options menu existed is shown again once
            // onCreateOptionsMenu finds the refresh item.
            progressActive = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        // Always reset here, so a freshly created activity never starts track 0 when its first
        // list update arrives.
        pendingScroll = false;

        // When no load or expansion is running, onCreate decides from the resource arrays whether
        // the playlist must be expanded. Expandable playlists are loaded through the manager and
        // also get the refresh action. Other playlists are built in place from the same arrays.
        if ( !Audio102058_PlaylistManager.isLoadingOrExpanding( this ) ) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio102058_track_types,
                    R.array.Audio102058_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;

                // Load the playlist; a day-old saved copy is accepted.
                loadPlaylist(wasShowingTrackInfo || restartLoader ? 0
                        : DateUtils.DAY_IN_MILLIS);
            } else {
                // A non-expandable playlist is ready at once, so the list is filled here without
                // waiting for a broadcast.
                playlist = new PlaylistBuilder(this)
                        .setId( "Audio102058/playlist_548378_495624_102058" )
                        .setResources(this,
                                       R.array.Audio102058_track_files,
                                       R.array.Audio102058_track_titles,
                                       R.array.Audio102058_track_descriptions,
                                       R.array.Audio102058_track_types )
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlayOrder(getPlayOrder())
                        .setRepeatMode(getRepeatMode())
                        .setOwnerClass(getClass().getName())
                        .build();
                if (lv != null) {
                    updateList(lv);
                }
            }
        } else {
            // While the manager is busy, a fresh start works out whether the playlist is
            // expandable. A recreated activity keeps the restored flags instead. The list is then
            // filled by the manager's broadcast.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio102058_track_types,
                        R.array.Audio102058_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // A running expansion gets the spinner again, because the activity may have been
            // recreated in the middle of it.
            if (Audio102058_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Hooks receive the content layout to add their own views to.
        ActivityHooks.onCreate(this, 
                               (LinearLayout) findViewById(R.id.contentLayout));

        ThemeApplier.apply(this);

        // Remember screen orientation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        // Records the rotation at creation, when a display is available.
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the context menu only for a valid playlist index. Each entry's item id is the raw
        // list position, and listOffset is added back in onContextItemSelected.
        super.onCreateContextMenu(menu, view, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + listOffset;

        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                // The track info entry (group 6) is added only when the item exists. Otherwise the
                // header falls back to a generic title.
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in setSound.
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 0:
            dialog = AboutDialogs.createAboutDialog(this);
            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the wait dialog goes through CancelTaskListener2, which is given this
            // activity.
            progressDialog.setOnCancelListener(new CancelTaskListener2(this));
            dialog = progressDialog;
            break;

        case 2:
            LayoutInflater factory = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it each
            // time the dialog is shown.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new ClickDismissListener2(this))
                    .setOnCancelListener(new CancelDialogListener2(this))
                    .create();
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            // Finds the ShareActionProvider.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) item
                        .getActionProvider();
                if (actionProvider != null) {
                    // The share intent is built once here, from the state at menu creation. The
                    // share menu item builds a fresh one when selected.
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    // Set the share intent on the provider.
                    actionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        // Keeps the refresh item only for expandable playlists, and applies a spinner request that
        // was made before the menu existed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Hooks run first, then super. Afterwards any running info fetch is cancelled with
        // interruption and the references that could outlive the activity are released.
        ActivityHooks.onDestroy(this);

        super.onDestroy();

        AudioService service = audioService;

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;

        audioService = null;

        if (backgroundImage != null) {
            // Both drawables are cleared so that the loaded background image is no longer
            // referenced from this view.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Plays the row's playlist index. A negative result is ignored.
        int index = position + listOffset;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                final Intent stopIntent = new Intent(
                        audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;

        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            handled = true;
            break;

        case R.id.share:
            startActivity(createShareIntent());
            handled = true;
            break;

        // The shuffle items leave handled false, so the item is still offered to ActionBarHelper
        // and super after the mode changes.
        case R.id.shuffle_mode_on:
            setShuffleMode(PlayOrder.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(PlayOrder.SEQUENTIAL, null);
            break;

        // The repeat items act and count as handled only while the activity has a playlist.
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
            if (playlist != null) {
                AudioService service = audioService;
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }

        // An item not handled here is offered to ActionBarHelper and then to super, and false is
        // returned only if neither takes it.
        if ((handled || ActionBarHelper.handleOptionsItem(this, item))
                || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        // The list position is saved on every pause so that updateList can restore it later.
        ActivityHooks.onPause(this);
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the stored info fields. Dialog 3 starts the fetch for
        // gettingTrackInfo, and its result reaches the activity through the listener or callback
        // objects built below.
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is set. Each section is shown with its
        // heading and divider when its value is non-empty, and the three views are hidden together
        // otherwise.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView infoView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (infoView != null) {
                        // An empty title shows the "no title" string rather than hiding the row.
                        // The title is the only field that never hides.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            infoView.setText(trackInfoTitle);
                        } else {
                            infoView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View headingView;
                    View lineView;

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    infoView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoArtist);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    infoView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoAlbum);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    infoView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoYear);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoShoutcast);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView
                            .findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    infoView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoDescription);
                            infoView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restoring the scroll position is posted to the scroll view, so
                                // it runs after the newly set description has been laid out.
                                scrollView.post(new ScrollToPositionRunnable2(
                                        this, scrollView));
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem trackItem = gettingTrackInfo;
            if (trackItem != null) {
                final boolean isStream = trackItem.getTrackType().isLiveStream();
                if (isStream) {
                    String html = trackItem.getUri();
                    // A stream URI that differs from lastBad7Html is fetched with HtmlFetchTask.
                    // An unchanged one goes straight to postTrackInfo with the empty result, which
                    // setTrackInfo treats as having no stream status.
                    if (hasChangedHtml(html)) {
                        gettingTrackInfo = trackItem;
                        final TrackListener2 listener = new TrackListener2(this,
                                trackItem);

                        final HtmlFetchTask task = new HtmlFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { trackItem.getUri() });
                    } else {
                        postTrackInfo(trackItem, LoadedTrack.empty());
                    }
                } else {
                    gettingTrackInfo = trackItem;
                    final TrackInfoCallback2 trackCallback = new TrackInfoCallback2(
                            this, trackItem);
                    // Bundled assets are opened under the playlist folder. For example, folder
                    // "audio" and file "a.mp3" open "audio/a.mp3", while a null or empty folder
                    // opens "a.mp3" directly.
                    if (trackItem.isAsset()) {
                        final AssetFetchTask task = new AssetFetchTask(
                                trackCallback);
                        trackInfoTask = task;
                        try {
                            final String fileName = trackItem.getUri();
                            String folderName = playlist != null ? playlist.getFolder() : null;
                            String assetName = (folderName == null || "".equals(folderName)) ? fileName
                                    : folderName + '/' + fileName;
                            AssetFileDescriptor afd = getAssets().openFd(
                                    assetName);
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new PlayTrackRunnable2(this,
                                        trackItem));
                            }
                        }
                    } else {
                        // Items that are neither streams nor assets are read from their URI by
                        // RemoteInfoTask.
                        final RemoteInfoTask task = new RemoteInfoTask(
                                trackCallback);
                        trackInfoTask = task;
                        task.execute(new String[] { trackItem.getUri() });
                    }
                }
            } else {
                // Without a pending item, the dialog cannot load anything, so an error runnable is
                // posted instead.
                if (handler != null) {
                    handler.post(new ShowInfoErrorRunnable2(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem topItem;
        SubMenu submenu;

        topItem = menu.findItem(R.id.shuffle_mode);
        if (topItem != null) {
            submenu = topItem.getSubMenu();
            if (submenu != null) {
                PlayOrder order = getPlayOrder();
                // Every order other than SEQUENTIAL checks the "shuffle on" item.
                int selectedId = order == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem modeItem = submenu.findItem(selectedId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        topItem = menu.findItem(R.id.repeat_mode);
        if (topItem != null) {
            submenu = topItem.getSubMenu();
            if (submenu != null) {
                RepeatMode mode = getRepeatMode();
                int selectedId = R.id.repeat_mode_off;
                switch (mode) {
                case OFF:
                    selectedId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    selectedId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    selectedId = R.id.repeat_mode_all;
                    break;
                }
                MenuItem modeItem = submenu.findItem(selectedId);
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
        // Only expandable playlists react to a restart. An EXPANDED status runs the expansion
        // again, a SAVED status loads the file with a one-day age limit, and any other status
        // leaves the playlist alone.
        if (playlistIsExpandable) {
            ActivityHooks.onRestart();

            final PlaylistStatus status = Audio102058_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The list state is held until onResume, which applies it once and then clears it.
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
        // The flag is set here and cleared again in onPause.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate reads back. The dialog scroll offset is captured only
        // while the info dialog is showing and its scroll view exists.
        super.onSaveInstanceState(outState);
        // Save the list state (position, etc.).
        listState = getListView().onSaveInstanceState();
        // Kept in the field as well as in the bundle.
        outState.putParcelable("listState", listState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Stores the first visible row and its top offset in pixels in the activity's own preferences,
     * which are separate from the named preferences that hold the modes. The player state and
     * current track are added when a playlist exists.
     */
    private void saveListPosition() {
        int firstVisPos = getListView().getFirstVisiblePosition();
        View firstChild = getListView().getChildAt(0);
        // With no child views, for example an empty list, the offset defaults to 0.
        int firstVisTop = firstChild == null ? 0 : firstChild.getTop();
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisPos);
                editor.putInt("listTop", firstVisTop);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True whenever the service holds a playlist that matches this one, whether playing, paused or
     * stopped. Every receiver update and every prev/next path depends on this test.
     */
    final boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Reports a phone radio whenever the telephony service is unavailable. Only PHONE_TYPE_NONE
     * counts as "no phone".
     */
    private boolean hasCellularPhone() {
        TelephonyManager manager = (TelephonyManager) 
        getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return true;
        } else {
            return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
    }

    @Override
    protected void onStart() {
        // Applies the theme, reads the player type, binds to the audio service if no bind is
        // outstanding, registers the three receivers, and finally syncs the playback controls.
        super.onStart();
        ActivityHooks.onStart(this);

        ActionBarHelper.updateTheme(getSupportActionBar(), themeId);

        playerType = PodcastPreferences.getPlayerType(this);

        // The START bind runs only when neither a connection nor a pending request exists, so
        // playTrack and onStart never bind twice.
        if (!bound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivoro.surahalbaqara.audio.action.START", null, this,
                    AudioService.class);

            intent.putExtra("com.mivoro.surahalbaqara.extra.PLAYER_TYPE",
                    0 );
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio service broadcasts state, now-playing text, position, track change and error
        // events, and AudioServiceReceiver filters them to this playlist.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivoro.surahalbaqara.broadcast.STATE_CHANGED");
            filter.addAction("com.mivoro.surahalbaqara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivoro.surahalbaqara.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivoro.surahalbaqara.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivoro.surahalbaqara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {

            IntentFilter filter = new IntentFilter(
                    "com.mivoro.surahalbaqara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivoro.surahalbaqara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // The playlist manager's results arrive here, which is how load and expansion requests are
        // completed.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivoro.surahalbaqara.Audio102058.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivoro.surahalbaqara.Audio102058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivoro.surahalbaqara.Audio102058.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivoro.surahalbaqara.Audio102058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivoro.surahalbaqara.Audio102058.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Syncs the seekbar and buttons with whatever the service is doing now.
        updatePlayback();

    }

    @Override
    protected void onStop() {
        // Saves the playlist, cancels the sync task, unbinds from the service, unregisters the
        // receivers and hides the spinner, so a later onStart starts from a known state.
        super.onStop();

        // The playlist is saved here only when it is expandable and the manager is not already
        // saving or expanding it.
        if (playlistIsExpandable) {
            if (!Audio102058_PlaylistManager.isSavingOrExpanding( this )) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind after a connection or a pending bind request, and clear bindRequested so the next
        // onStart binds again.
        if (bound || bindRequested) {

            unbindService(audioConnection);
            bound = false;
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

        // Both views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        hideProgress();

        ActivityHooks.onStop( this );
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

    /**
     * The share text comes from the first of these that gives something: the service's now-playing
     * text (ignored when it equals the no_track string) with the item URI when showsUri is set,
     * then the activity's current playlist item, then the app title.
     */
    private Intent createShareIntent() {
        String listening = "";
        if (audioService != null && audioService.hasTrack()) {
            String trackName = audioService.getNowPlayingText();
            if (trackName != null && trackName.length() > 0 && 
                !trackName.equals(getString(R.string.no_track))) {
                listening = getString(R.string.listening_to, trackName);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.showsUri()) {
                if (listening.length() > 0) {
                    listening += " ";
                }
                listening += currentItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Not playing but has something playable in the list.
            listening = getListeningText(playlist.getCurrentItem());
        } 
        if (listening.length() == 0) {
            // Just to make sure something reasonable is shared.
            listening = getString(R.string.listening_to, 
                    ActionBarHelper.getTitle(this, themeId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, listening);
        return intent;
    }

    /**
     * If the refresh item does not exist yet, the request is remembered in progressActive so that
     * onCreateOptionsMenu can show the spinner later.
     */
    private void showProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Clears any pending spinner request as well as the visible one.
     */
    final void hideProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressActive = false;
    }

    final void updatePlayback() {
        // The seekbar is enabled only while the service is on this playlist. The position and
        // duration labels fall back to "0:00" when the service reports -1, and progressUpdater is
        // scheduled one second ahead only while audio is playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the title view has not been
                    // found yet, which happens after playTrack or onStop reset it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTime(TimeFormatter.format(dur));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new seek listener is attached on every call while this playlist is active.
                seekBar.setOnSeekBarChangeListener(new PlaybackSeekListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }

    }

    // Saves the playlist to its JSON file.
    final void savePlaylistFile() {

        // The playlist is handed to the manager statically before the SAVE request starts, so the
        // manager saves the activity's current list.
        final Intent intent = new Intent(
                "com.mivoro.surahalbaqara.Audio102058.PlaylistManager.action.SAVE",
                null, Audio102058.this, Audio102058_PlaylistManager.class);
        intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME",
                "Audio102058_playlist.json" );
        Audio102058_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Show the pause button while this playlist is playing, else the play
    // button.
    private void updatePlayPauseButtons(boolean playing) {
        // Shows the pause button only while audio is playing and it is this playlist, and shows
        // the play button otherwise.
        boolean isPlayingThis = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    public static class AudioCacheServiceReceiver extends BroadcastReceiver {

        Audio102058 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache service broadcasts need no handling here.
        }
    }

    // Receives state, position, now-playing text, track change and error
    // broadcasts from the audio service.
    public static class AudioServiceReceiver extends BroadcastReceiver {

       /**
        * Every branch of onReceive first checks isPlayingThisPlaylist, so broadcasts about another
        * playlist are ignored entirely.
        */
       final Audio102058 activity;

       public AudioServiceReceiver( Audio102058 activity ) {
          this.activity = activity;
       }

       @Override
       public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if (this.activity.isPlayingThisPlaylist()) {
             if ("com.mivoro.surahalbaqara.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivoro.surahalbaqara.extra.STATE");
                int type = intent.getIntExtra("com.mivoro.surahalbaqara.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlayerState constant name. A missing or unknown value
                // makes valueOf throw. The list is redrawn after every state change so the row
                // markers follow the new state.
                switch (PlayerState.valueOf(state)) {
                   case Playing:
                      this.activity.updatePlayback();
                      this.activity.updatePlayPauseButtons(true);
                      if (this.activity.controlsAnimator != null
                            && this.activity.timeCurrent != null) {
                         this.activity.controlsAnimator.stop();
                         this.activity.timeCurrent.setVisibility(View.VISIBLE);
                      }
                      break;
                   // While paused, the controls controller is started, and it stops again on
                   // playing, stopped or preparing.
                   case Paused:
                      this.activity.updatePlayPauseButtons(false);
                      if (this.activity.controlsAnimator != null) {
                         this.activity.controlsAnimator.start();
                      }
                      break;
                   case Stopped:
                      if (this.activity.seekBar == null) {
                         this.activity.seekBar = (SeekBar) this.activity
                               .findViewById(R.id.seekbar);
                      }
                      if (this.activity.seekBar != null) {
                         this.activity.seekBar.setProgress(0);
                      }
                      this.activity.setCurrentTime("0:00");
                      this.activity.updatePlayPauseButtons(false);
                      if (this.activity.controlsAnimator != null
                            && this.activity.timeCurrent != null) {
                         this.activity.controlsAnimator.stop();
                         this.activity.timeCurrent.setVisibility(View.VISIBLE);
                      }
                      // On stop the title is cleared, unless it already shows the no_track text.
                      if (this.activity.statusText != null
                            && !this.activity.statusText.equals(this.activity
                                                              .getString(R.string.no_track))) {
                         this.activity.setTrackTitle("");
                      }
                      break;
                   case Preparing:
                      if (this.activity.audioService != null) {
                         this.activity.setTrackTitle(this.activity.audioService
                                                           .getNowPlayingText());
                      }
                      this.activity.updatePlayPauseButtons(true);
                      if (this.activity.controlsAnimator != null
                            && this.activity.timeCurrent != null) {
                         this.activity.controlsAnimator.stop();
                         this.activity.timeCurrent.setVisibility(View.VISIBLE);
                      }
                      if (this.activity.seekBar != null) {
                         this.activity.seekBar.setProgress(0);
                      }
                      this.activity.setCurrentTime("0:00");
                      break;
                   default:
                      break;
                }
                BaseAdapter adapter = (BaseAdapter) this.activity
                      .getListAdapter();
                if (adapter != null) {
                   adapter.notifyDataSetChanged();
                }
             } else if ("com.mivoro.surahalbaqara.broadcast.POSITION_CHANGED".equals(action)) {
                if (this.activity.seekBar != null) {
                   // A missing position extra sets the seekbar and the label to 0.
                   int position = intent.getIntExtra("com.mivoro.surahalbaqara.extra.SEEK_POSITION",
                                                0);
                   this.activity.seekBar.setProgress(position);
                   this.activity.setCurrentTime(TimeFormatter.format(position));
                }
             } else if ("com.mivoro.surahalbaqara.broadcast.NOW_PLAYING_TEXT_CHANGED"
                              .equals(action)) {
                String text = intent
                      .getStringExtra("com.mivoro.surahalbaqara.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string. When the service is stopped and the title
                // is not already the no_track text, the new text is blanked instead of shown.
                if (text == null || text.length() == 0) {
                   text = this.activity.getString(R.string.no_track);
                } else if (this.activity.audioService != null) {
                   if (this.activity.audioService.getState() == PlayerState.Stopped) {
                      if (this.activity.statusText != null
                            && !this.activity.statusText.equals(this.activity
                                                               .getString(R.string.no_track))) {
                         text = "";
                      }
                   }
                }
                this.activity.setTrackTitle(text);
             } else if ("com.mivoro.surahalbaqara.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on a track change.
             } else if ("com.mivoro.surahalbaqara.broadcast.ERROR".equals(action)) {
                String text = intent
                      .getStringExtra("com.mivoro.surahalbaqara.extra.ERROR_MESSAGE");
                // A null error message leaves the current title unchanged.
                if (text != null) {
                   this.activity.setTrackTitle(text);
                }
             }
          }
       }
    }

    public static class PlaylistManagerReceiver extends BroadcastReceiver {

        final Audio102058 activity;

        public PlaylistManagerReceiver(Audio102058 activity) {
            this.activity = activity;
        }

        /**
         * Carries the service's position over to a freshly loaded list and then hands that list to
         * the service. The caller has already stored newPlaylist in activity.playlist, so the
         * equals test below compares the service's list with the new list itself.
         */
        private void syncPlaylist(Audio102058 activity, Playlist newPlaylist) {
            if (activity.audioService != null && newPlaylist != null) {
                Playlist currentPlaylist = activity.audioService.getPlaylist();
                if (currentPlaylist != null) {
                    if (!currentPlaylist.equals(activity.playlist)) {
                        boolean isSameList = currentPlaylist
                                                     .matches(newPlaylist);

                        // For a matching list, the service's index is kept when its item there is
                        // the same track as the one it is playing. Otherwise the playing item is
                        // looked up in the new list, first as an item and then by URI. For
                        // example, a track at index 2 in the old list that moved to index 5 makes
                        // the new list select 5.
                        if (isSameList) {
                            int audioServiceIndex = currentPlaylist
                                                            .getCurrentIndex();

                            boolean same = audioServiceIndex == -1 ? false
                                                                   : AudioItem
                                                                                 .isSameTrack(
                                                                                         currentPlaylist
                                                                                                        .getItem(audioServiceIndex),
                                                                                         activity.audioService
                                                                                                               .getCurrentItem());

                            if (!same) {
                                AudioItem item = activity.audioService
                                                                 .getCurrentItem();
                                if (item != null) {
                                    audioServiceIndex = newPlaylist
                                                                   .indexOf(item);
                                    if (audioServiceIndex == -1) {
                                        audioServiceIndex = newPlaylist
                                                                       .indexOfUri(item
                                                                                           .getUri());
                                    }
                                } else {
                                    audioServiceIndex = -1;
                                }
                            }

                            // The index is applied only when it is valid, so -1 leaves the new
                            // list's own current index unchanged.
                            if (newPlaylist.isValidIndex(audioServiceIndex)) {
                                newPlaylist.setCurrentIndex(audioServiceIndex);
                            }
                        } else {
                            // The service plays another list; leave it alone.
                            return;
                        }
                    }
                    // The new list takes the service's player state. A service with no playlist at
                    // all also receives the new list below.
                    newPlaylist.setPlayerState(activity.audioService
                                                 .getState());
                }

                activity.audioService.setPlaylist(newPlaylist);
                activity.audioService.refresh();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPlayable;

            String action = intent.getAction();
            if ("com.mivoro.surahalbaqara.Audio102058.PlaylistManager.broadcast.PLAYLIST_LOADED"
                        .equals(action)) {
                // Whether the service may take the new list is decided against the old activity
                // playlist, before it is replaced. This is allowed when the service is connected
                // and has no playlist or has a matching one.
                if (this.activity.audioService != null) {
                    Playlist currentPlaylist = this.activity.audioService
                                                             .getPlaylist();
                    if (currentPlaylist != null
                            && !currentPlaylist
                                        .matches(this.activity.playlist)) {
                        // The service plays another playlist.
                        isPlayable = false;
                    } else {
                        isPlayable = true;
                    }
                } else {
                    isPlayable = false;
                }

                // The modes are read before replacing the playlist, so the loaded list keeps the
                // user's current settings and not the ones stored in the file.
                RepeatMode oldRepeatMode = this.activity.getRepeatMode();
                PlayOrder oldPlayOrder = this.activity.getPlayOrder();

                Playlist newPlaylist = Audio102058_PlaylistManager
                                                              .getCurrentPlaylist();

                if (newPlaylist != null) {
                    // Use the new tracks but keep the repeat and shuffle
                    // settings.
                    this.activity.playlist = newPlaylist;
                    this.activity.playlist.setRepeatMode(oldRepeatMode);
                    this.activity.playlist.setPlayOrder(oldPlayOrder);

                    syncPlaylist(this.activity, this.activity.playlist);

                    ListView listView = this.activity.getListView();
                    if (listView != null) {
                        this.activity.updateList(listView);
                    }

                    this.activity.updateShuffleIndicator(this.activity.getPlayOrder());
                    this.activity.updateRepeatIndicator(this.activity.getRepeatMode());

                    // A loaded list is written back through savePlaylistFile after syncing.
                    this.activity.savePlaylistFile();

                    if (isPlayable) {
                        this.activity.audioService.setPlaylist(this.activity.playlist);
                        this.activity.audioService.refresh();
                    }

                    // Checks whether it's this playlist that is playing.
                    this.activity.updatePlayback();

                    if (this.activity.audioService != null
                            && this.activity.isPlayingThisPlaylist()) {
                        // A paused service makes the controls blink, as the Paused state broadcast
                        // does.
                        boolean showHideControls = this.activity.audioService
                                                         .getState() == PlayerState.Paused;
                        if (showHideControls) {
                            if (this.activity.controlsAnimator != null) {
                                this.activity.controlsAnimator.start();
                            }
                        }
                    }

                }
            } else if ("com.mivoro.surahalbaqara.Audio102058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                               .equals(action)) {
                // A load that found no usable file falls back to a full expansion from the
                // resource arrays.
                this.activity.expandPlaylist();
            } else if ("com.mivoro.surahalbaqara.Audio102058.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                               .equals(action)) {

                if (this.activity.audioService != null) {
                    Playlist currentPlaylist = this.activity.audioService
                                                             .getPlaylist();

                    if (currentPlaylist != null
                            && !currentPlaylist
                                        .matches(this.activity.playlist)) {
                        // The service plays another playlist.
                        isPlayable = false;
                    } else {
                        isPlayable = true;
                    }
                } else {
                    isPlayable = false;
                }

                RepeatMode oldRepeatMode = this.activity.getRepeatMode();
                PlayOrder oldPlayOrder = this.activity.getPlayOrder();

                Playlist newPlaylist = Audio102058_PlaylistManager
                                                              .getCurrentPlaylist();

                if (newPlaylist != null) {
                    this.activity.playlist = newPlaylist;
                    this.activity.playlist.setRepeatMode(oldRepeatMode);
                    this.activity.playlist.setPlayOrder(oldPlayOrder);

                    syncPlaylist(this.activity, this.activity.playlist);

                    ListView listView = this.activity.getListView();
                    if (listView != null) {
                        this.activity.updateList(listView);
                    }

                    this.activity.updateShuffleIndicator(this.activity.getPlayOrder());
                    this.activity.updateRepeatIndicator(this.activity.getRepeatMode());

                    if (isPlayable) {
                        this.activity.audioService.setPlaylist(this.activity.playlist);
                        this.activity.audioService.refresh();
                    }

                }
                // The spinner is hidden even when the manager returned no playlist.
                this.activity.hideProgress();
            } else if ("com.mivoro.surahalbaqara.Audio102058.PlaylistManager.broadcast.PLAYLIST_SAVED"
                               .equals(action)) {
            } else if ("com.mivoro.surahalbaqara.Audio102058.PlaylistManager.broadcast.ERROR"
                               .equals(action)) {

                // The status extra must be a PlaylistStatus constant name if present. Only
                // ERROR_EXPANDING is acted on, by hiding the spinner, and any other status leaves
                // the screen unchanged.
                String playlistStatusStr = intent
                        .getStringExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.STATUS");
                if (playlistStatusStr != null) {
                    PlaylistStatus status = PlaylistStatus
                                                          .valueOf(playlistStatusStr);

                    switch (status) {
                        case ERROR_EXPANDING:
                            this.activity.hideProgress();
                            break;

                    }
                }
            }
        }
    }

    public static class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Held for the receiver's lifetime, and set once in the constructor.
         */
        final Audio102058 activity;

        public SetRingtoneReceiver(Audio102058 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Results of setting a sound need no handling here.
            String action = intent.getAction();
            if ("com.mivoro.surahalbaqara.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivoro.surahalbaqara.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

}
