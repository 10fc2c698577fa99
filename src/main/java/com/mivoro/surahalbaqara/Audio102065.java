/*
 * Shows one fixed audio playlist as a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives a bound AudioService by starting it with intents that carry its action
 * strings and a track index. The playlist is built straight from string-array resources, or, when
 * those arrays mark it expandable, comes from a playlist manager service that loads a saved JSON
 * file or expands the arrays and answers by broadcast. PlaylistManagerReceiver then merges the new
 * playlist into the service and rebuilds the adapter, while AudioServiceReceiver keeps the seek
 * bar, time labels, title and play/pause buttons in step, but only while the service plays this
 * same playlist. Binding and receiver registration happen in onStart and are undone in onStop, so
 * audioService can be null and is checked before most uses. Shuffle and repeat modes persist in
 * shared preferences, and the list scroll position persists in the activity's own preferences.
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

public class Audio102065 extends SherlockListActivity implements View.OnClickListener
{
   /**
    * Id given to PlaylistBuilder for both the playlist built from resources in onCreate and the
    * one built in expandPlaylist.
    */
   static final String PLAYLIST_NAME = "Audio102065/playlist_548378_495624_102065";
   /**
    * Last text passed to setTrackTitle, kept even when no title view exists; saved and restored
    * with instance state, and compared with the no_track string to decide whether a stopped player
    * blanks the title.
    */
   String statusText;
   
   // Controls
   private ImageView backgroundImage;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private TextView trackTitleView;
   TextView currentTimeView;
   private TextView totalTimeView;
   SeekBar seekBar;
   /**
    * Re-read from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   
   /**
    * Created once by showToast and reused, so a new message replaces the shown text instead of
    * queuing another toast.
    */
   private Toast toast = null;
   
   /**
    * Holds the playback service while connected; onDestroy sets it to null.
    */
   AudioService audioService;
   boolean serviceBound = false;
   /**
    * Marks a bindService call that onStop has not yet undone; onStart binds only when this and
    * serviceBound are both false, and onStop unbinds when either is set and then clears both.
    */
   private boolean bindRequested = false;      
         
   /**
    * These flags gate the matching context menu entries and their handlers; all start true.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareItemEnabled = true;
   private boolean shareMenuEnabled = true;
   
   /**
    * True when the track arrays say the playlist can be expanded; it chooses between loading and
    * building in onCreate, and gates reloading in onRestart and saving in onStop. It survives
    * recreation through the instance state.
    */
   private boolean playlistExpandable;
   /**
    * One-shot auto-play request consumed by refreshListAdapter; onCreate clears it.
    */
   boolean needsRefresh;
      
   boolean listLoaded = false;
   
   /**
    * Created with the activity, so runnables posted here run on the main thread that owns the
    * views.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation captured at the end of onCreate.
    */
   private int rotation = -1;  
   
   // Handles change in playback state or change in now-playing text.
   private AudioServiceReceiver audioServiceReceiver;
   
   AudioCacheService cacheService;   
   boolean cacheBound;
   private ServiceConnection cacheConnection = new CacheServiceConnection7(this);
   
   // For ringtone in background.
   private SetRingtoneReceiver ringtoneReceiver;
   
   // For playlist expansion in background.
   private PlaylistManagerReceiver playlistManagerReceiver;
   private AltPlaylistCacheRefreshTask metadataTask;
   /**
    * Started when playback pauses and stopped, with the current time made visible, on Preparing,
    * Stopped and Playing.
    */
   AutoHideController progressTicker = new AutoHideController(new CursorBlinkRunnable(this));
   Playlist playlist;
   /**
    * Posted on the seek bar one second after updateSeekBar runs while the service is playing.
    */
   Runnable seekRunnable = new ProgressUpdateRunnable4(this);
   
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item; set whenever the playlist is
    * expandable.
    */
   private boolean needRefreshAction;
   /**
    * Remembers a loading indicator requested before the menu existed, so onCreateOptionsMenu can
    * show it once the refresh item is found.
    */
   private boolean progressPending;
   /**
    * Null until the menu is built, and null again when the refresh item is removed.
    */
   private MenuItem refreshMenuItem;
   
   /**
    * Together these hold the track-info dialog state: whether it is showing, its inflated view,
    * the item whose info is being fetched, and the running fetch task.
    */
   boolean showingTrackInfo;
   private View trackInfoView;
   AudioItem pendingItem;
   TrackInfoTask currentTask;
   /**
    * Volatile because it is read on the main thread and kept across recreation under the
    * "LastBad7Html" key.
    */
   volatile String lastHtml;
   /**
    * Added to list positions before they are used as playlist indices.
    */
   private int listOffset;
   private ServiceConnection serviceConnection = new PlaybackServiceConnection4(this);
      
   /**
    * -1 means the theme has not been resolved yet; onCreate fills it from ActionBarHelper.
    */
   int themeId = -1;
   /**
    * ListView state saved in onSaveInstanceState, read back in onRestoreInstanceState, and applied
    * once in onResume before being cleared.
    */
   private Parcelable listState;
   AsyncTask pendingRefresh;
   /**
    * Text for the rows of the track-info dialog; setTrackInfo fills them and they are written to
    * and read from the instance state.
    */
   String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
      trackInfoShoutcast, trackInfoDescription;
   /**
    * Scroll offset of the track-info dialog, captured on save and restored after the dialog's
    * layout.
    */
   int trackInfoScrollY;

   /**
    * Shared by all instances; decides whether the action bar's home button acts as up.
    */
   private static HomeUpHelper homeUpHelper = new HomeUpHelper();
   static boolean autoResume = true;
   /**
    * True from onRetainNonConfigurationInstance until the next onPause.
    */
   private boolean retainingInstance;
   
   /**
    * Registered in onStart for state, position, now-playing, track and error broadcasts; every one
    * is ignored unless the service is playing this activity's playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver 
   {
      @Override
      public void onReceive(Context context, Intent intent) 
      {        
         String action = intent.getAction();

         if (isPlayingThisPlaylist())
         {
            if ("com.mivoro.surahalbaqara.broadcast.STATE_CHANGED".equals(action))
            {
               String stateName = intent.getStringExtra("com.mivoro.surahalbaqara.extra.STATE");
                        
               // Enum valueOf throws IllegalArgumentException for a name that is not a PlayerState
               // constant and NullPointerException when the extra is missing.
               switch (PlayerState.valueOf(stateName))
               {
                  // A new track is starting: show its title, show the pause button and reset the
                  // seek bar and time to zero.
                  case Preparing:
                     if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                      
                     updatePlayPauseButtons(true);
                     if (progressTicker != null && currentTimeView != null)
                     {
                        progressTicker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     if (seekBar != null)
                        seekBar.setProgress(0);
                     setCurrentTimeText("0:00");
                     break;
                     
                  // onStop drops the cached seek bar, so it is looked up again before being reset.
                  case Stopped:
                     if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                     if (seekBar != null)
                        seekBar.setProgress(0);
                     setCurrentTimeText("0:00");
                     updatePlayPauseButtons(false);         
                     if (progressTicker != null && currentTimeView != null)
                     {
                        progressTicker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     
                     // Blanks the title unless it already shows the no_track text, so a stopped
                     // player shows either that text or nothing.
                     if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     {
                        setTrackTitle("");
                     }
                     break;
                  
                  // updateSeekBar reads the new duration and position and schedules the next
                  // progress update.
                  case Playing:
                     updateSeekBar();
                     updatePlayPauseButtons(true);
                     if (progressTicker != null && currentTimeView != null)
                     {
                        progressTicker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     break;
                     
                  case Paused:
                     updatePlayPauseButtons(false);   
                     if (progressTicker != null)
                        progressTicker.start();
                     break;
                  
                  default:
                     break;
               }
               
               // Every state change redraws the rows so the list can reflect the new state.
               BaseAdapter adapter = (BaseAdapter)getListAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else if ("com.mivoro.surahalbaqara.broadcast.POSITION_CHANGED".equals(action))
            {
               if (seekBar != null)
               {
                  // Same units as the seek bar maximum set from getDuration, and formatted the
                  // same way for the current time label.
                  int position = intent.getIntExtra("com.mivoro.surahalbaqara.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
            }
            else if ("com.mivoro.surahalbaqara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
               String title = intent.getStringExtra("com.mivoro.surahalbaqara.extra.NOW_PLAYING_TEXT");
               // Empty or null text becomes the no_track string; otherwise, if the service is
               // stopped and the title shows something other than no_track, the new text is
               // replaced by "", matching the Stopped case above.
               if (title == null || title.length() == 0)
               {
                  title = getString(R.string.no_track);
               }
               else if (audioService != null && audioService.getState() == PlayerState.Stopped &&
                  statusText != null && !statusText.equals(getString(R.string.no_track)))
               {
                  title = "";
               }
               setTrackTitle(title);
            }
            else if (!"com.mivoro.surahalbaqara.broadcast.TRACK_CHANGED".equals(action)
               && "com.mivoro.surahalbaqara.broadcast.ERROR".equals(action))
            {
               String msg = intent.getStringExtra("com.mivoro.surahalbaqara.extra.ERROR_MESSAGE");
               // A missing message leaves the current title as it is.
               if (msg != null)
               {
                  setTrackTitle(msg);
               }
            }
         }
      }
   }
   
   public class AudioCacheServiceReceiver extends BroadcastReceiver 
   {
      @Override
      public void onReceive(Context context, Intent intent) 
      {       
      }
   }
   
   /**
    * Registered in onStart for the ringtone service's success and error actions.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver 
   {
      @Override
      public void onReceive(Context context, Intent intent) 
      {        
         String action = intent.getAction();
      
         if (!"com.mivoro.surahalbaqara.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            "com.mivoro.surahalbaqara.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Receives the playlist manager's answers to the load, expand and save requests sent by
    * loadPlaylist, expandPlaylist and savePlaylist.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver 
   {
      @Override
      public void onReceive(Context context, Intent intent) 
      {        
         String action = intent.getAction();
      
         if ("com.mivoro.surahalbaqara.Audio102065.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed before the playlist field is replaced, so it compares against the old
            // playlist; a service with no playlist at all also counts as playing ours.
            boolean wasPlayingMyPlaylist = (audioService != null && (audioService.getPlaylist() == null ||
               audioService.getPlaylist().matches(playlist)));
            // Modes come from preferences before the swap, so the loaded playlist takes the user's
            // current choices rather than those stored with it.
            RepeatMode repeatMode = getRepeatMode();
            PlayOrder playOrder = getPlaylistMode();
            
            // The manager hands the result through a static field, not through the broadcast
            // intent.
            Playlist newPlaylist = Audio102065_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
               playlist = newPlaylist;
                              
               playlist.setRepeatMode(repeatMode);
               playlist.setPlayOrder(playOrder);
                                       
               // Carries the service's current track and state into the new playlist and installs
               // it in the service.
               mergePlaylist(playlist);

               refreshListAdapter(getListView());
               updateShuffleIndicator(getPlaylistMode());
               updateRepeatIndicator(getRepeatMode());
               // Passes the loaded playlist back to the manager for saving.
               savePlaylist();
               
               // wasPlayingMyPlaylist can only be true with a non-null service, so the calls below
               // cannot hit a null service.
               if (wasPlayingMyPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.refresh();
               }
               updateSeekBar();
               
               // After the seek bar refresh, a paused player restarts the progress ticker that the
               // refresh does not start.
               if (audioService != null && isPlayingThisPlaylist())
               {
                  if (audioService.getState() == PlayerState.Paused)
                  {
                     if (progressTicker != null)
                        progressTicker.start();
                  }
               }
            }            
         }
         else if ("com.mivoro.surahalbaqara.Audio102065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // Probably not saved yet. Expand the default playlist
            expandPlaylist();
         }
         else if ("com.mivoro.surahalbaqara.Audio102065.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Same merge as for a loaded playlist, but without a save here, since expandPlaylist
            // already asked the manager to save after expanding.
            boolean wasPlayingMyPlaylist = (audioService != null && (audioService.getPlaylist() == null ||
               audioService.getPlaylist().matches(playlist)));
            RepeatMode repeatMode = getRepeatMode();
            PlayOrder playOrder = getPlaylistMode();
            
            Playlist newPlaylist = Audio102065_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {     
               playlist = newPlaylist;
                              
               playlist.setRepeatMode(repeatMode);
               playlist.setPlayOrder(playOrder);
                                       
               mergePlaylist(playlist);
               
               refreshListAdapter(getListView());
               updateShuffleIndicator(getPlaylistMode());
               updateRepeatIndicator(getRepeatMode());
               
               if (wasPlayingMyPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.refresh();
               }
            }

            // The indicator is hidden even when the manager produced no playlist.
            hideLoadingIndicator();
         }
         else if (!"com.mivoro.surahalbaqara.Audio102065.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            && "com.mivoro.surahalbaqara.Audio102065.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String statusString = intent.getStringExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.STATUS");
            if (statusString != null)
            {
               // valueOf throws IllegalArgumentException for a status name that is not a
               // PlaylistStatus constant.
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status)
               {
                  // Only a failed expansion hides the indicator; other error statuses leave it as
                  // it is.
                  case ERROR_EXPANDING:
                     hideLoadingIndicator(); 
                     break;
                  
                  default:
                     break;
               }
            }
         }
      }
   }
   
   /**
    * Helper method to return ringtone type name from type.
    */
   private String getRingtoneTypeName(int ringtoneType)
   {
      // Only the three RingtoneManager types have a name; any other value throws instead of
      // returning this empty string.
      String typeName = "";
      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
         
         case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
         
         case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
         
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
      return typeName;
    }
    
    /**
     * Builds a one-line "listening to" text for an item: the title followed by artist, album and
     * year in parentheses, then the URI if the item shows it. For title "T", artist "A", no album
     * and year "Y" the description is "T (A, Y)", which the listening_to string then wraps. With
     * no title, the URI alone is used and the extra details are skipped.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";
        // A null item keeps the empty description and so returns "".
        if (item != null)
        {
            description = item.getTitle();
            if (description != null && description.length() > 0)
            {
               String artist = item.getArtist();
               String album = item.getAlbum();
               String year = item.getYear();
               
               boolean hasArtist = (artist != null && artist.length() > 0);
               boolean hasAlbum = (album != null && album.length() > 0);
               boolean hasYear = (year != null && year.length() > 0);
      
               if (hasArtist || hasAlbum || hasYear)
               {
                  description += " (";
   
                  if (hasArtist)
                  {
                     description += artist;
                     if (hasAlbum)
                     {
                        description += ", " + album;
                     }
                     if (hasYear)
                     {
                        description += ", " + year;
                     }
                  }
                  else if (hasAlbum)
                  {
                     description += album;
                     if (hasYear)
                        description += ", " + year;
                  }
                  else if (hasYear)
                  {
                     description += year;
                  }
                  
                  description += ")";
               }
               
               // The URI follows the title and details, separated by one space.
               if (item.showsUri())
               {
                  if (description.length() > 0)
                     description += " ";
                  description += item.getUri();
               }
            }
            else
            {
               // Untitled item: the URI stands alone, or the result is empty when the URI is also
               // null or empty.
               description = item.getUri();
               if (description == null || !(description.length() > 0))
                  description = "";               
            } 
         }
         // A non-empty description is wrapped by listening_to. An empty one gives an empty result.
         return (description.length() > 0) ? getString(R.string.listening_to, description) : "";
    }
   
   /**
    * True only when a service is connected, this activity has a playlist, and it matches the
    * playlist the service holds.
    */
   final boolean isPlayingThisPlaylist()
   {
      return (audioService != null && playlist != null &&
         playlist.matches(audioService.getPlaylist()));                
   }
   
   /**
    * Set the selected list item as ringtone, notification or alarm sound.
    */
   private void setAsRingtone(int index, int type)
   {
      // Checks are made in this order: external storage mounted, playlist present, valid index,
      // not a live stream, and a phone radio when a ringtone is asked for; each failure shows its
      // own toast.
      String state = Environment.getExternalStorageState();

      if(Environment.MEDIA_MOUNTED.equals(state))
      {
         if (playlist != null)
         {
            AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) :
               null;
            if (item != null)
            {
                if (item.getTrackType().isLiveStream())
                {
                   Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                      getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE)
                {
                   Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                     Toast.LENGTH_LONG).show();                   
                }
                else
                {
                   // The ringtone work happens in SetRingtoneService, which gets the item, the
                   // playlist's folder and the RingtoneManager type.
                   Intent intent = new Intent(this, SetRingtoneService.class);
                   
                   intent.putExtra("com.mivoro.surahalbaqara.SetRingtoneService.AUDIO_ITEM", item);
                   intent.putExtra("com.mivoro.surahalbaqara.SetRingtoneService.AUDIO_FOLDER",
                      playlist.getFolder());
                   intent.putExtra("com.mivoro.surahalbaqara.SetRingtoneService.RINGTONE_TYPE", type);
                   startService(intent);               
                }
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else
      {
         /* We can't set the ringtone. */
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    
   /**
    * Asks the playlist manager to load the saved JSON file, passing maxAgeMillis; the answer comes
    * back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAgeMillis)
   {
      Intent intent = new Intent("com.mivoro.surahalbaqara.Audio102065.PlaylistManager.action.LOAD",
         null, this, Audio102065_PlaylistManager.class);
      intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", "Audio102065_playlist.json");
      intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.MAX_AGE_MILLISECS",
         maxAgeMillis);
      startService(intent);
   }
    
   /**
    * Creates the adapter on the first call and later only swaps the playlist into it, then
    * restores the scroll position saved by savePlaybackPosition. Does nothing when listView is
    * null.
    */
   void refreshListAdapter(ListView listView)
   {
      if (listView != null)
      {
         if (getListAdapter() == null)
         {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
               playlist, R.layout.audio_list_row_audio102065);
            setListAdapter(adapter);
         }
         else
         {
            PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
            if (adapter != null)
               adapter.setPlaylist(playlist);
         }
         
         // Mode 0 is MODE_PRIVATE; these are the activity's own preferences, separate from the
         // shared file that holds the modes.
         SharedPreferences prefs = getPreferences(0);
         if (prefs != null)
         {
            int index = prefs.getInt("listIndex", 0);
            int top = prefs.getInt("listTop", 0);         
            // With nothing saved, index 0 and offset 0 show the top of the list.
            getListView().setSelectionFromTop(index, top);
         }
         
         // needsRefresh is a one-shot flag. Auto-play starts track 0 when the service has no track,
         // or when it is active and this playlist isn't already playing, and the flag is cleared either way.
         if (needsRefresh && playlist != null && audioService != null)
         {
            boolean isPlaying = playlist.matches(audioService.getPlaylist());
            if ((audioService.isIdle() || (audioService.isActive() && !isPlaying)))
            {
               playTrack(0);
            }
            needsRefresh = false;
         }
      }
   }
   
   // Fills the track info fields shown by the track info dialog.
   void setTrackInfo(AudioItem item, LoadedTrack info)
   {
      // Only the shared empty instance counts as no info, since the test compares references.
      if (info != null && info != LoadedTrack.empty())
      {
         String newline = System.getProperty("line.separator");
         // With a song title "S" and item title "T", the title becomes "T", two line separators,
         // then "S".
         if (info.getSongTitle().length() > 0)
            trackInfoTitle = item.getTitle() + newline + newline + info.getSongTitle();
         else
            trackInfoTitle = item.getTitle();
         
         // Online when the status is non-zero, followed by current and unique listeners, peak,
         // maximum and bitrate, each on its own line.
         trackInfoShoutcast = new StringBuilder()
            .append(info.getStatus() != 0 ? getString(R.string.metadata_status_online)
               : getString(R.string.metadata_status_offline)).append(newline)
            .append(getString(R.string.metadata_current_listeners,
               Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners()))).append(newline)
            .append(getString(R.string.metadata_peak_listeners,
               Integer.valueOf(info.getPeakListeners()))).append(newline)
            .append(getString(R.string.metadata_max_listeners,
               Integer.valueOf(info.getMaxListeners()))).append(newline)
            .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.getBitrate())))
            .toString();
      }
      else
      {
         trackInfoTitle = item.getTitle();
         trackInfoShoutcast = "";
      }
      // Artist, album and year are cleared on every call, so the dialog hides those rows.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.getDescription();
   }
   
   /**
    * Clears the running task and pending item before posting, so a later request starts fresh; the
    * result is handled on the main thread by PlayTrackRunnable4.
    */
   void onTrackInfoReady(AudioItem item, LoadedTrack info)
   {
      currentTask = null;
      pendingItem = null;
      if (handler != null)
         handler.post(new PlayTrackRunnable4(this, item, info));
   }
   
   /**
    * True only when the cache service is bound, the URI is non-empty, and a file exists at the
    * path the service reports for it.
    */
   boolean isCached(String uri)
   {
      return cacheService != null && uri != null && uri.length() > 0 &&
         new File(cacheService.getFilePath(uri)).exists();
   }
   
   /**
    * Called by the playback connection on every connect: the indicators show the stored modes.
    */
   static void onServiceReady(Audio102065 activity)
   {
      // Both indicators read the modes from preferences, not from the service.
      activity.updateShuffleIndicator(activity.getPlaylistMode());
      activity.updateRepeatIndicator(activity.getRepeatMode());
   }
   
   // Carries the current track and player state over to a reloaded playlist.
   private void mergePlaylist(Playlist newPlaylist)
   {
      // Without a service or a new playlist nothing happens.
      if (audioService != null && newPlaylist != null)
      {
         Playlist currentPlaylist = audioService.getPlaylist();
         if (currentPlaylist != null)
         {
            // When the service holds a playlist other than this activity's, the current track is
            // recovered; a service playing an unrelated playlist is left untouched by the early
            // return.
            if (!currentPlaylist.equals(playlist))
            {
               if (!currentPlaylist.matches(newPlaylist))
                  return;
               
               int index = currentPlaylist.getCurrentIndex();
               // The stored index is trusted only if it still points at the item the service is
               // playing; otherwise the item is looked up in the new playlist, first as an item
               // and then by URI. For example, a service playing an item that sits at index 5 of
               // the new list yields index 5.
               if (index == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem item = audioService.getCurrentItem();
                  if (item != null)
                  {
                     index = newPlaylist.indexOf(item);
                     if (index == -1)
                        index = newPlaylist.indexOfUri(item.getUri());
                  }
                  else
                  {
                     index = -1;
                  }
               }
               
               // A failed lookup gives -1, which leaves the new playlist's own current index
               // unchanged.
               if (newPlaylist.isValidIndex(index))
                  newPlaylist.setCurrentIndex(index);
            }
            // The player state is copied whenever the service had a playlist, even when the index
            // step was skipped.
            newPlaylist.setPlayerState(audioService.getState());
         }
         // The new playlist is installed even when the service held none.
         audioService.setPlaylist(newPlaylist);
         audioService.refresh();
      }
   }
   
   /**
    * The playlist must be put in the manager's static field before the service starts, since the
    * intent carries only the file name.
    */
   final void savePlaylist()
   {
      Intent intent = new Intent("com.mivoro.surahalbaqara.Audio102065.PlaylistManager.action.SAVE",
         null, this, Audio102065_PlaylistManager.class);
      intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", "Audio102065_playlist.json");          
      Audio102065_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);      
   }
   
   /**
    * Only SHUFFLE shows the "on" icon; SEQUENTIAL and any other value show "off". A missing view
    * is skipped.
    */
   private void updateShuffleIndicator(PlayOrder shuffleEnabled)
   {
      ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle); 
         
      if (shuffleIndicator != null)
      {
         switch (shuffleEnabled)
         {
            case SEQUENTIAL:
               shuffleIndicator.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_indicator_shuffle_off));
               break;
            
            case SHUFFLE:
               shuffleIndicator.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_indicator_shuffle_on));
               break;
               
            default:
               shuffleIndicator.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_indicator_shuffle_off));
               break;
         }
      }
   }
   
   /**
    * The local playlist below is the service's and shadows the field, so this.playlist names the
    * activity's own.
    */
   private void setPlaylistMode(PlayOrder mode, String message)
   {
      if (playlist != null)
      {
         // The activity's playlist is reordered whenever shuffle is chosen.
         playlist.setPlayOrder(mode);
         if (mode == PlayOrder.SHUFFLE)
            playlist.shuffle();
      }
      
      Playlist playlist = null;
         
      if (audioService != null)
         playlist = audioService.getPlaylist();
      
      if (playlist != null)
      {
         playlist.setPlayOrder(mode);
         if (mode == PlayOrder.SHUFFLE)
         {
            // When the service holds a playlist that matches this one, it gets the mode but is not
            // shuffled here; an unrelated service playlist is shuffled.
            if (this.playlist == null || !playlist.matches(this.playlist)) // Not same playlist?
               playlist.shuffle();
         }
      }
      
      updateShuffleIndicator(mode);
      
      // Persist
      SharedPreferences prefs = getSharedPreferences("com.mivoro.surahalbaqara.AudioActivity", MODE_PRIVATE); 
      if (prefs != null)
      {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if (prefsEditor != null)
         {
            prefsEditor.putString("PLAYLIST_MODE", mode.name());
            prefsEditor.commit();
         }   
      }
      
      // The menu paths pass null and so show no toast.
      if (message != null && message.length() > 0)
         showToast(message);
   }
   
   private void updateRepeatIndicator(RepeatMode mode)
   {
      ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat); 
         
      if (repeatIndicator != null)
      {
         switch (mode)
         {
            case OFF:
               repeatIndicator.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_indicator_repeat_off));
               break;
            
            case ONE_TRACK:
               repeatIndicator.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_indicator_repeat_one));
               break;
               
            case ALL_TRACKS:
               repeatIndicator.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_indicator_repeat_all));
               break;
               
            default:
               repeatIndicator.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_indicator_repeat_off));
               break;
         }
      }
   }
   
   /**
    * Sets the mode on the service and on the playlist, whichever exist, then updates the indicator
    * and stores the mode name for getRepeatMode.
    */
   private void setRepeatMode(RepeatMode mode, String message)
   {
      if (audioService != null)
         audioService.setRepeatMode(mode);
      if (playlist != null)
         playlist.setRepeatMode(mode);
         
      updateRepeatIndicator(mode);
      
      // Persist
      SharedPreferences prefs = getSharedPreferences("com.mivoro.surahalbaqara.AudioActivity", MODE_PRIVATE); 
      if (prefs != null)
      {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if (prefsEditor != null)
         {
            prefsEditor.putString("REPEAT_MODE", mode.name());
            prefsEditor.commit();
         }   
      }
      
      if (message != null && message.length() > 0)
            showToast(message);
   }
   
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      // The pause button shows only when playback is running and it is this playlist; in every
      // other case the play button shows.
      boolean isPlayingThisPlaylist = (isPlaying && isPlayingThisPlaylist());
      
      // Buttons are found lazily, so a layout without them is tolerated.
      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);      
      if (playButton != null)
      {   
         if (isPlayingThisPlaylist)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }
      
      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
      {
         if (isPlayingThisPlaylist)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }      
   }
   
   private boolean isNewHtml(String html)
   {
      // A null value is never new; otherwise it is new when it differs from lastHtml, which is
      // kept across recreation.
      return (html != null && !html.equals(lastHtml));
   }
   
   @Override
   public void onBackPressed()
   {
      // The hook runs before the default back handling finishes the activity.
      ActivityHooks.onBackPressed(this);
      super.onBackPressed();
   }
   
   private boolean hasPhoneRadio()
   {
      TelephonyManager phone = (TelephonyManager)getSystemService(
         Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE returns false.
      if (phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
         return true;
      else
         return false;
   }

   /**
    * Builds the plain-text share intent. With a track in the service, the text is listening_to of
    * the now-playing text, unless that is empty or no_track, plus the item URI when shown: "N" and
    * "U" give listening_to("N") + " U". Without a track, the playlist's current item is described;
    * when all this is empty, the action bar title is used.
    */
   private Intent createShareIntent()
   {
      String title = "";
      if (audioService != null && audioService.hasTrack())
      {
         String nowPlaying = audioService.getNowPlayingText();
         if (nowPlaying != null 
            && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
         {
            title = getString(R.string.listening_to, nowPlaying);
         }
         
         AudioItem item = audioService.getCurrentItem();
         if (item != null && item.showsUri())
         {
            if (title.length() > 0)
               title += " ";
            title += item.getUri();
         }
      }
      else
      {
         if (playlist != null && playlist.getCurrentIndex() != -1)
            title = describeItem(playlist.getCurrentItem());
      }
      
      if (title.length() == 0)
         title = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
      
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, title);
      return intent;      
   }
   
   private void setTotalTimeText(String text)
   {
      // Views are found on first use; a missing one makes the call a no-op.
      if (totalTimeView == null)
         totalTimeView = (TextView)findViewById(R.id.time_total);
      if (totalTimeView != null)
         totalTimeView.setText(text);
   }
   
   final void setCurrentTimeText(String text)
   {
      if (currentTimeView == null)
         currentTimeView = (TextView)findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(text);      
   }
   
   private void savePlaybackPosition()
   {
      // Saves the first visible row and the pixel offset of its top edge, so refreshListAdapter
      // can restore a partly scrolled row; index 12 with top -30 comes back through
      // setSelectionFromTop(12, -30).
      int listIndex = getListView().getFirstVisiblePosition();
      View firstView = getListView().getChildAt(0);
      int top = (firstView == null) ? 0 : firstView.getTop();
      
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putInt("listIndex", listIndex);
            editor.putInt("listTop", top);
            // The player state name and current index are stored only when a playlist exists.
            if (playlist != null)
            {
               editor.putString("playerState", playlist.getPlayerState().name());
               editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
         }
      }
   }
   
   private void playTrack(int position)
   {
      // The selection moves even if the play request below is skipped.
      if (playlist != null)
         playlist.setCurrentIndex(position);
         
      // The list adapter supplies the item at the same position as the playlist index; with no
      // item or no service, nothing is played.
      AudioItem item = (AudioItem)getListAdapter().getItem(position);
      if (item != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.refresh();
         // Auto-resume is turned off before the explicit play request is sent with the track
         // index.
         audioService.setAutoResume(false);
         
         Intent playIntent = new Intent(audioService.getPlayAction(),
            null, this, audioService.getClass());  
         playIntent.putExtra("com.mivoro.surahalbaqara.extra.TRACK_INDEX", position);
         startService(playIntent);
         
         // Dropping the cached title view makes updateSeekBar reload the title from the service.
         trackTitleView = null;
         // Without a connection, the same intent is bound so the service can be used once
         // connected; when already bound, the UI is refreshed at once.
         if (!serviceBound)
         {
            bindRequested = true;
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);           
         }
         else
         {
            // update UI. service is connected
            updateSeekBar();
         }
      }
   }

   /**
    * Before the menu exists, progressPending records the request so onCreateOptionsMenu can show
    * the spinner later.
    */
   private void showLoadingIndicator()
   {
      if (refreshMenuItem != null)
      {
         refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
         progressPending = false;
      }
      else
      {
         progressPending = true;
      }
   }
   
   final void hideLoadingIndicator()
   {
      // Also clears progressPending, so a later menu build does not show a stale spinner.
      if (refreshMenuItem != null)
         refreshMenuItem.setActionView(null);
      progressPending = false;
   }
   
   final void updateSeekBar()
   {
      // Looked up fresh on every call because onStop drops the reference.
      seekBar = (SeekBar)findViewById(R.id.seekbar);   
      if (seekBar != null)
      {
         // The seek bar is enabled only while the service plays this playlist, and disabled
         // otherwise.
         if (audioService != null && isPlayingThisPlaylist())
         {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
               seekBar.setMax(audioService.getDuration());                  
               
               if (trackTitleView == null)
                  setTrackTitle(audioService.getNowPlayingText());
               
               int position = audioService.getPosition();
               // A position of -1 shows zero; a duration of -1 shows "0:00" as the total.
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");                  
               }
               
               int duration = audioService.getDuration();
               if (duration != -1)
                  setTotalTimeText(TimeFormatter.format(duration));
               else
                  setTotalTimeText("0:00");
               
               // The next progress update is scheduled only while playing.
               if (audioService.isPlaying())
                  seekBar.postDelayed(seekRunnable, 1000);               
            }
            else
            {
               seekBar.setProgress(0);
            }
            
            // A new listener is set on each call and replaces the previous one.
            seekBar.setOnSeekBarChangeListener(new ProgressSeekListener2(this));
            updatePlayPauseButtons(audioService.isPlaying());         
         }
         else
         {
            seekBar.setEnabled(false);
         }
      }
   }
   
   final void setTrackTitle(String title)
   {
      // The text is stored even when the view is missing, so it survives in the instance state.
      statusText = title;
      
      if (trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);      
      if (trackTitleView != null)
         trackTitleView.setText(title);
   }
   
   /**
    * Builds an empty playlist with this id and the current modes, hands it to the manager through
    * its static field, and asks it to fill the playlist from the four resource arrays and save it
    * to the JSON file. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
    * arrives. The intent uses the application context.
    */
   final void expandPlaylist()
   {
      Intent intent = new Intent("com.mivoro.surahalbaqara.Audio102065.PlaylistManager.action.EXPAND",
         null, getApplicationContext(), Audio102065_PlaylistManager.class);
      
      PlaylistBuilder builder = new PlaylistBuilder(this);
      Playlist generatedPlaylist = builder.setId(PLAYLIST_NAME).
                                      setLoadMode(PlaylistLoadMode.AUTOMATIC).
                                      setPlayOrder(getPlaylistMode()).
                                      setRepeatMode(getRepeatMode()).
                                      setOwnerClass(this.getClass().getName()).build();
      if (generatedPlaylist != null)
      {
         Audio102065_PlaylistManager.setCurrentPlaylist(generatedPlaylist);
         intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio102065_track_files);
         intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio102065_track_titles);
         intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio102065_track_descriptions);
         intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio102065_track_types);
         intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", "Audio102065_playlist.json");          
         intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
         startService(intent);
         showLoadingIndicator();
      }
      else
      {
         // If no playlist could be built, the list is refreshed with whatever playlist is already
         // held.
         Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
         refreshListAdapter(getListView());
      }
   }
   
   private void showToast(String message)
   {
      // Empty or null messages show nothing.
      if (message != null && message.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }
   
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
   }
   
   @Override
   public void onClick(View v)
   {
      if (v != null)
      {
         int id = v.getId();
         if (id == R.id.play)
         {
            if (audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.refresh();
               
               Intent intent = new Intent(audioService.getPlayAction(), null,
                  this, audioService.getClass());
               // Plays the playlist's current index, or index 0 when there is no playlist.
               int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
               intent.putExtra("com.mivoro.surahalbaqara.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.mivoro.surahalbaqara.extra.PLAYER_TYPE", 0);
               startService(intent);
            }
         }
         else if (id == R.id.pause)
         {
            if (audioService != null)
            {
               startService(new Intent(audioService.getPauseAction(),
                  null, this, audioService.getClass()));
            }
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
               startService(new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass()));
         }
         else if (id == R.id.prev)
         {
            // When the service isn't on this playlist, only the selection moves and the rows are
            // redrawn; nothing plays.
            if (isPlayingThisPlaylist())
            {
               startService(new Intent(audioService.getPreviousAction(),
                  null, this, audioService.getClass()));
            }
            else
            {
               if (playlist != null)
               {
                  playlist.previous();
                  BaseAdapter adapter = (BaseAdapter)getListAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
               else
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next)
         {
            if (isPlayingThisPlaylist())
            {
               startService(new Intent(audioService.getNextAction(),
                  null, this, audioService.getClass()));
            }
            else
            {
               if (playlist != null)
               {
                  // MANUAL marks the step as asked for by the user.
                  playlist.next(AdvanceMode.MANUAL);
                  BaseAdapter adapter = (BaseAdapter)getListAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
               else
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle_box)
         {
            PlayOrder current = getPlaylistMode();
            
            // SEQUENTIAL switches to SHUFFLE; any other mode switches to SEQUENTIAL.
            if (current == PlayOrder.SEQUENTIAL)
               setPlaylistMode(PlayOrder.SHUFFLE,
                  getString(R.string.audio_shuffle_is_on));
            else
               setPlaylistMode(PlayOrder.SEQUENTIAL,
                  getString(R.string.audio_shuffle_is_off));
         }
         else if (id == R.id.indicator_repeat_box)
         {            
            RepeatMode current = getRepeatMode();
            
            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new mode.
            switch (current)
            {
               case OFF:
                  setRepeatMode(RepeatMode.ONE_TRACK,
                     getString(R.string.repeating_current_song));
                  break;
                  
               case ONE_TRACK:
                  setRepeatMode(RepeatMode.ALL_TRACKS,
                     getString(R.string.repeating_all_songs));
                  break;
               
               case ALL_TRACKS:
                  setRepeatMode(RepeatMode.OFF,
                     getString(R.string.repeat_is_off));
                  break;
            
               default:
                  break;
               }
         }
      }
   }
   
   final RepeatMode getRepeatMode()
   {
      RepeatMode mode = null;
      
      SharedPreferences prefs = getSharedPreferences("com.mivoro.surahalbaqara.AudioActivity", MODE_PRIVATE); 
      if (prefs != null)
      {
         // With nothing stored the default name "OFF" gives OFF; a stored name that is not a
         // RepeatMode constant makes valueOf throw.
         String modeString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
         mode = RepeatMode.valueOf(modeString);
      }
      
      // The playlist, then the service, are consulted only when no preferences object was
      // returned.
      if (mode == null)
      {
         if (playlist != null)
            mode = playlist.getRepeatMode();
         else if (audioService != null)
            mode = audioService.getRepeatMode();
         else
            mode = RepeatMode.OFF;
      }
         
      return mode;
   }
   
   final PlayOrder getPlaylistMode()
   {
      PlayOrder mode = null;
      
      SharedPreferences prefs = getSharedPreferences("com.mivoro.surahalbaqara.AudioActivity", MODE_PRIVATE); 
      if (prefs != null)
      {
         // With nothing stored the default name gives SEQUENTIAL; an unknown stored name makes
         // valueOf throw.
         String modeString = prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name());
         mode = PlayOrder.valueOf(modeString);
      }
      
      if (mode == null)
      {
         if (playlist != null)
            mode = playlist.getPlayOrder();
         else if (audioService != null)
            mode = audioService.getPlayOrder();
         else
            mode = PlayOrder.SEQUENTIAL;
      }
         
      return mode;
   }
   
   @Override
   public boolean onContextItemSelected(android.view.MenuItem item)
   {
      boolean handled = true;
      // Context menu items carry the list position as their id and the action as their group;
      // groups 1 to 4 and 6 are the ones onCreateContextMenu adds.
      int menuItemIndex = item.getItemId();
      if (menuItemIndex != -1)
      {
         // listOffset is added again because onCreateContextMenu stores the bare adapter position.
         int index = listOffset + menuItemIndex;
         switch (item.getGroupId())
         {
            case 1:
               // The enable flags are checked again here as well as when the menu is built.
               if (ringtoneEnabled)
                  setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
               break;

            case 2:
               if (notificationEnabled)
                  setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case 3:
               if (alarmEnabled)
                  setAsRingtone(index, RingtoneManager.TYPE_ALARM);
               break;
            
            case 4:
               if (shareItemEnabled)
               {
                  // Shares the chosen item's description, falling back to listening_to with the
                  // action bar title.
                  Intent intent = null;
                  
                  if (playlist != null)
                  {
                     AudioItem selectedItem = playlist.getItem(index);
                     if (selectedItem != null)
                     {
                        String title = describeItem(selectedItem);
                        if (title.length() == 0)
                           title = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
                        
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, title);
                     }
                     else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
                  else
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  
                  if (intent != null)
                  {
                     startActivity(intent);
                  }
               }
               break;
               
            // Only records the item and opens dialog 3; onPrepareDialog starts the fetch for
            // pendingItem.
            case 6:
               if (playlist != null)
               {
                  AudioItem selectedItem = playlist.getItem(index);
                  if (selectedItem != null)
                  {
                     pendingItem = selectedItem;
                     showDialog(3);
                  }
               }
               break;
            
            // Downloads the item with autoplay set, either through the bound cache service or,
            // when it is not bound, by starting it with a download intent; live streams and items
            // that cannot be downloaded are skipped.
            case 11:
               if (playlist != null)
               {
                  AudioItem selectedItem = playlist.getItem(index);
                  if (selectedItem != null)
                  {
                     if (selectedItem.isDownloadable() && !selectedItem.getTrackType().isLiveStream())
                     {
                        if (cacheService != null)
                        {
                           cacheService.downloadAudio(selectedItem.getUri(), false, true);                        
                        }
                        else
                        {
                           Intent cacheIntent = new Intent("com.mivoro.surahalbaqara.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                           cacheIntent.putExtra("com.mivoro.surahalbaqara.extra.FROM_URI",
                              selectedItem.getUri());
                           cacheIntent.putExtra("com.mivoro.surahalbaqara.extra.AUTOPLAY", true);
                           startService(cacheIntent);
                        }
                     }
                  }
               }
               break;

            // Same as the previous case, but the flag is false on both paths.
            case 12:
               if (playlist != null)
               {
                  AudioItem selectedItem = playlist.getItem(index);
                  if (selectedItem != null)
                  {
                     if (selectedItem.isDownloadable() && !selectedItem.getTrackType().isLiveStream())
                     {
                        if (cacheService != null)
                        {
                           cacheService.downloadAudio(selectedItem.getUri(), false, false);                        
                        }
                        else
                        {
                           Intent cacheIntent = new Intent("com.mivoro.surahalbaqara.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                           cacheIntent.putExtra("com.mivoro.surahalbaqara.extra.FROM_URI",
                              selectedItem.getUri());
                           cacheIntent.putExtra("com.mivoro.surahalbaqara.extra.AUTOPLAY", false);
                           startService(cacheIntent);
                        }
                     }
                  }
               }
               break;
               
            // Cancelling needs a bound cache service; otherwise the choice does nothing.
            case 13:
               if (playlist != null && cacheService != null)
               {
                  AudioItem selectedItem = playlist.getItem(index);
                  if (selectedItem != null)
                  {
                     cacheService.cancelDownload(selectedItem.getUri());
                  }
               }
               break;
               
            case 14:
               playTrack(index);
               break;
               
            case 15:
               playTrack(index);
               break;
               
            // Pauses only when the chosen row is the current track of a playlist the service is
            // playing; auto-resume is turned off first.
            case 16:
               boolean stopFirst = false;
               if (audioService != null && playlist != null)
               {
                  stopFirst = (playlist.matches(audioService.getPlaylist()) &&
                      playlist.isCurrentIndex(index));
               }
               
               if (stopFirst)
               {
                  audioService.refresh();
                  audioService.setAutoResume(false);
                  startService(new Intent(audioService.getPauseAction(),
                     null, this, audioService.getClass()));
               }               
               break;
               
            // Stops under the same condition as the pause case.
            case 17:
               if (audioService != null && playlist != null)
               {
                  boolean stopFirst2 = false;
                  if (audioService != null && playlist != null)
                  {
                     stopFirst2 = (playlist.matches(audioService.getPlaylist()) &&
                         playlist.isCurrentIndex(index));
                  }
                  
                  if (stopFirst2)
                  {                     
                     audioService.refresh();
                     audioService.setAutoResume(false);
                     startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                  }
               }
               break;               
            
            // For the current track the service's resume position goes back to 0, and with a bound
            // cache service the saved progress for the item's cache key is reset too; the rows are
            // redrawn when either happened.
            case 18:
               if (audioService != null && playlist != null)
               {
                  boolean resetPosition = false;
                  if (audioService != null && playlist != null)
                  {
                     resetPosition = (playlist.matches(audioService.getPlaylist()) &&
                         playlist.isCurrentIndex(index));
                  }
                  
                  boolean needUpdate = false;
                  if (resetPosition)
                  {
                     audioService.refresh();
                     audioService.setAutoResume(false);
                     audioService.setResumePosition(0);
                     needUpdate = true;
                  }
                  
                  if (cacheService != null)
                  {
                     needUpdate = true;
                     cacheService.setProgress(playlist.getCacheKey(index), 0);
                  }
                  
                  if (needUpdate)
                  {
                     BaseAdapter adapter = (BaseAdapter)getListAdapter();
                     if (adapter != null)
                        adapter.notifyDataSetChanged();                  
                  }    
               }
               break;
               
            // Deletes the cached file through the bound service, or by starting the cache service
            // with a delete intent.
            case 19:
               if (playlist != null)
               {
                  AudioItem selectedItem = playlist.getItem(index);
                  if (selectedItem != null)
                  {
                     if (cacheService != null)
                     {
                        cacheService.deleteCache(selectedItem.getUri());
                     }
                     else
                     {
                        Intent cacheIntent = new Intent("com.mivoro.surahalbaqara.AudioCache.action.DELETE",
                           null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivoro.surahalbaqara.extra.FROM_URI",
                           selectedItem.getUri());
                        startService(cacheIntent);
                     }
                  }
               }
               break;               
               
            // Unknown groups and items with id -1 go to the default handling.
            default:
               handled = super.onContextItemSelected(item);
               break;
            }
      }
      else
      {
         handled = super.onContextItemSelected(item);
      }
      
      return handled;
   }
   
   @Override
   public void onCreate(Bundle state)
   {
      // Sets up the list, the inflated music controls and their listeners, the action bar and the
      // background, restores saved state, then picks where the playlist comes from.
      super.onCreate(state);
      
      setContentView(R.layout.audio_list);

      ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
      if (musicControls != null)
      {
         musicControls.setLayoutResource(R.layout.music_controls);
         musicControls.setInflatedId(-1); // not a "real" control
         View controls = (View)musicControls.inflate();
         if (controls == null)
         {
            musicControls.setVisibility(View.GONE);
         }
         else
         {
            // Coloring
            TextView titleView = (TextView)controls.findViewById(R.id.track_title);
            if (titleView != null)
            {
               try
               {
                  titleView.setTextColor(ColorParser.parse("#bebebe"));
               }
               catch (IllegalArgumentException ex)
               {
                  // can't do a thing without color
               }
            }
         }
      }
      
      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);      
      if (playButton != null)
         playButton.setOnClickListener(this);
      
      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);
      
      ImageButton buttonView = (ImageButton)findViewById(R.id.prev);
      if (buttonView != null)
         buttonView.setOnClickListener(this);
      
      buttonView = (ImageButton)findViewById(R.id.next);
      if (buttonView != null)
         buttonView.setOnClickListener(this);
      
      View view = findViewById(R.id.indicator_shuffle_box);
      if (view != null)
         view.setOnClickListener(this);
      view = findViewById(R.id.indicator_repeat_box);
      if (view != null)
         view.setOnClickListener(this);
      
      // The theme is resolved only when it is still -1.
      if (themeId == -1)
         themeId = ActionBarHelper.getThemeId(this);
      
      final ActionBar actionBar = getSupportActionBar();   
      if (actionBar != null)
      {
         ActionBarHelper.setupActionBar(actionBar, false,
            homeUpHelper.shouldUseHomeAsUp(this, "list"));
         
         ActionBarHelper.applyTheme(this, actionBar, themeId);      
      }      

      ListView list = getListView(); 
      registerForContextMenu(list);
      
      backgroundImage = (ImageView)findViewById(R.id.background_image);
      if (backgroundImage != null)
         ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio102065_background_image);
      
      view = findViewById(R.id.background_frosting);
      if (view != null)
         view.setBackgroundColor(0x7f333333);
      
      // Set when a track-info fetch was running at save time; it forces a fresh load below.
      boolean alreadyPlaying = false;
      if (state != null)
      {
         showingTrackInfo = state.getBoolean("ShowingTrackInfo");
         lastHtml = state.getString("LastBad7Html");

         pendingItem = (AudioItem)state.getParcelable("GettingTrackInfo");
         if (pendingItem != null)
            alreadyPlaying = true;
         
         trackInfoTitle = state.getString("TrackInfoTitle");         
         trackInfoAlbum = state.getString("TrackInfoAlbum");
         trackInfoArtist = state.getString("TrackInfoArtist");
         trackInfoYear = state.getString("TrackInfoYear");
         trackInfoShoutcast = state.getString("TrackInfoShoutcast");
         trackInfoDescription = state.getString("TrackInfoDescription");
         trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
         statusText = state.getString("StatusText");
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }
 
         progressPending = state.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = state.getBoolean("NeedRefreshAction");
         playlistExpandable = state.getBoolean("PlaylistIsExpandable");
      }
      // Cleared so building or loading the playlist on create does not auto-play.
      needsRefresh = false;
      
      // While the manager is already loading or expanding, no new request is sent here.
      if (!Audio102065_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio102065_track_types, R.array.Audio102065_track_files);

         if (playlistExpandable)
         {
            this.needRefreshAction = true;                           

            // A maximum age of 0 is used while track info is showing or pending; otherwise one day
            // in milliseconds, 1000 * 60 * 60 * 24.
            long maxAgeMillis = (showingTrackInfo || alreadyPlaying) ? 0 :
               1000 * 60 * 60 * 24;
            loadPlaylist(maxAgeMillis);               
         }
         else
         {     
            // A playlist that can't be expanded is built straight from the arrays and shown at
            // once.
            PlaylistBuilder builder = new PlaylistBuilder(this);
            playlist = builder.setId(PLAYLIST_NAME).
                        setResources(this, R.array.Audio102065_track_files, R.array.Audio102065_track_titles,
                        R.array.Audio102065_track_descriptions, R.array.Audio102065_track_types).
                        setLoadMode(PlaylistLoadMode.AUTOMATIC).
                        setPlayOrder(getPlaylistMode()).                        
                        setRepeatMode(getRepeatMode()).
                        setOwnerClass(this.getClass().getName()).build();

            refreshListAdapter(list);            
         }
      }
      else
      {
         // On a fresh start expandability is computed again; after recreation the restored values
         // are kept.
         if (state == null)
         {
            this.playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio102065_track_types, R.array.Audio102065_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }
         
         // The spinner waits in progressPending until the menu exists.
         if (Audio102065_PlaylistManager.isExpanding(this))
            showLoadingIndicator();
      }      
      
      // Volume keys adjust the music stream while this activity is shown.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      ActivityHooks.onCreate(this,
         (LinearLayout)
         findViewById(com.mivoro.surahalbaqara.R.id.contentLayout));
      ThemeApplier.apply(this);     
      
      // Remember the current display rotation.
      Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).
         getDefaultDisplay();
      if (display != null)
         rotation = display.getRotation();
   }
   
   @Override
   public void onCreateContextMenu(ContextMenu menu, View view,
      ContextMenu.ContextMenuInfo menuInfo)
   {
      super.onCreateContextMenu(menu, view, menuInfo);
      
      AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
      // The index check uses position plus listOffset, but the items store the bare position,
      // which onContextItemSelected offsets again.
      int position = adapterMenuInfo.position + listOffset;
      
      if (playlist != null)
      {
         if (playlist.isValidIndex(position))
         {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
               // The header shows the track title and a track-info entry (group 6) is added only
               // when the item exists.
               menu.setHeaderTitle(item.getTitle());      
               menu.add(6, adapterMenuInfo.position, 0,
                  R.string.audio_context_menu_track_info);
            }
            else
            {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // The ringtone entry needs both the flag and a phone radio; other entries need only
            // their flag.
            if (ringtoneEnabled && hasPhoneRadio())
            {
               menu.add(1, adapterMenuInfo.position, 0,
                 R.string.audio_context_menu_ringtone);
            }
            
            if (notificationEnabled)
            {
               menu.add(2, adapterMenuInfo.position, 0,
                  R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
               menu.add(3, adapterMenuInfo.position, 0,
                  R.string.audio_context_menu_alarm_sound);
            }
            
            if (shareItemEnabled)
               menu.add(4, adapterMenuInfo.position, 0,
                  R.string.audio_context_menu_share);
         }
      }
   }
   
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;
      switch (id)
      {
         case 0:
            dialog = AboutDialogs.createAboutDialog(this);
            break;
            
         // The inflated view is kept so onPrepareDialog can fill it each time the dialog is shown.
         case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            
            dialog = (new AlertDialog.Builder(this))
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, 
                  new DialogOkListener(this))
               .setOnCancelListener(
                  new DialogCancelListener2(this))               
               .create();
            break;
            
         // The progress dialog's cancel listener handles an aborted fetch; onPrepareDialog starts
         // the fetch.
         case 3:
            dialog = new ProgressDialog(this);
            if (dialog != null)
            {
               ProgressDialog progressDialog = (ProgressDialog)dialog;
               progressDialog.setMessage(getString(
                  R.string.getting_track_info));
               progressDialog.setIndeterminate(true);
               progressDialog.setOnCancelListener(new DialogAbortListener(this));
            }            
            break;

         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      
      return dialog;
   }
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
         MenuInflater inflater = getSupportMenuInflater();

         inflater.inflate(R.menu.audio_list_options_menu, menu);
         
         // The share provider gets the share intent built when the menu is created.
         if (shareMenuEnabled)
         {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
               ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();
               if (provider != null)
               {
                  provider.setShareHistoryFileName("share_history.xml");
                  Intent intent = createShareIntent();
                  provider.setShareIntent(intent);
               }   
            }
         }
         else
         {
            menu.removeItem(R.id.share);
         }
         
         inflater.inflate(R.menu.default_options_menu, menu);
         
         // The refresh item is kept only for an expandable playlist; a spinner requested before
         // this point is shown now.
         if (needRefreshAction)
         {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
               showLoadingIndicator();
            }
         }
         else
         {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
         }

         return super.onCreateOptionsMenu(menu);
      }

   @Override
   protected void onDestroy()
   {
      ActivityHooks.onDestroy(this);

      super.onDestroy();

      AudioService previousService = audioService;

      // A running track-info task is cancelled with interruption and dropped along with the
      // pending item.
      if (currentTask != null)
      {
         currentTask.cancel(true);
         currentTask = null;
      }

      pendingItem = null;
      audioService = null;

      // Clears the background drawables so the image view no longer holds them.
      if (backgroundImage != null)
      {
         backgroundImage.setImageDrawable(null);
         backgroundImage.setBackgroundDrawable(null);
         backgroundImage = null;
      }
   }
   
   @Override
   protected void onListItemClick(ListView listView, View view, int position, long id)
   {
      // A negative index plays nothing; the list's own click handling still runs.
      int index = listOffset + position;
      if (index >= 0)
      {
         playTrack(index);
      }
      
      super.onListItemClick(listView, view, position, id);
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;
      switch (item.getItemId())
      {
         case R.id.refresh:
            // The scroll position is saved before expanding so refreshListAdapter can restore it.
            savePlaybackPosition();
            expandPlaylist();
            handled = true;
            break;
            
         case R.id.share:
            Intent intent = createShareIntent();            
            startActivity(intent);
            handled = true;
            break;

         // Toggle shuffle mode
         case R.id.shuffle_mode_on:
            // The shuffle items leave handled false, so ActionBarHelper and then the superclass
            // still see them.
            setPlaylistMode(PlayOrder.SHUFFLE, null);
            break;
            
         case R.id.shuffle_mode_off:
            setPlaylistMode(PlayOrder.SEQUENTIAL, null);
            break;
            
         case R.id.repeat_mode_off:
            // Repeat items take effect only when a playlist exists; otherwise they fall through
            // like unhandled items.
            if (playlist != null)
            {
               setRepeatMode(RepeatMode.OFF, null);
               handled = true;
            }
            break;
            
         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
            
         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;

         case R.id.goto_current_track:
            // Only shows a toast that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
            
         case R.id.stop:
            if (audioService != null)
            {
               startService(new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass()));
            }
            handled = true;
            break;
            
         default:
            break;
      }

      if (!handled)
         handled = ActionBarHelper.handleOptionsItem(this, item);
         
      return handled || super.onOptionsItemSelected(item);
   }
   
   @Override
   protected void onPause()
   {
      ActivityHooks.onPause(this);
      super.onPause();
      // Saves the list position and the playlist's state on every pause.
      savePlaybackPosition();
      retainingInstance = false;
   }

   
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      
      // Dialog 2: each row is shown with its heading and divider when its text is non-empty, and
      // hidden with them otherwise; an empty title shows track_has_no_title.
      if (id == 2)
      {
         if (showingTrackInfo && trackInfoView != null)
         {
            TextView view;
            
            view = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (view != null)
            {
               if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                  view.setText(trackInfoTitle);
               else
                  view.setText(getString(R.string.track_has_no_title));
            }
         
            View labelView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            view = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (labelView != null)
                  labelView.setVisibility(View.VISIBLE);
               if (lineView != null)
                  lineView.setVisibility(View.VISIBLE);
               if (view != null)
               {
                  view.setText(trackInfoArtist);
                  view.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (labelView != null)
                  labelView.setVisibility(View.GONE);
               if (lineView != null)
                  lineView.setVisibility(View.GONE);
               if (view != null)
                  view.setVisibility(View.GONE);
            }
            
            labelView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            view = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (labelView != null)
                  labelView.setVisibility(View.VISIBLE);
               if (lineView != null)
                  lineView.setVisibility(View.VISIBLE);
               if (view != null)
               {
                  view.setText(trackInfoAlbum);
                  view.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (labelView != null)
                  labelView.setVisibility(View.GONE);
               if (lineView != null)
                  lineView.setVisibility(View.GONE);
               if (view != null)
                  view.setVisibility(View.GONE);
            }

            labelView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            view = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (labelView != null)
                  labelView.setVisibility(View.VISIBLE);
               if (lineView != null)
                  lineView.setVisibility(View.VISIBLE);
               if (view != null)
               {
                  view.setText(trackInfoYear);
                  view.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (labelView != null)
                  labelView.setVisibility(View.GONE);
               if (lineView != null)
                  lineView.setVisibility(View.GONE);
               if (view != null)
                  view.setVisibility(View.GONE);
            }
            
            labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (labelView != null)
                  labelView.setVisibility(View.VISIBLE);
               if (lineView != null)
                  lineView.setVisibility(View.VISIBLE);
               if (view != null)
               {
                  view.setText(trackInfoShoutcast);
                  view.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (labelView != null)
                  labelView.setVisibility(View.GONE);
               if (lineView != null)
                  lineView.setVisibility(View.GONE);
               if (view != null)
                  view.setVisibility(View.GONE);
            }

            labelView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            view = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (labelView != null)
                  labelView.setVisibility(View.VISIBLE);
               if (lineView != null)
                  lineView.setVisibility(View.VISIBLE);
               if (view != null)
               {
                  view.setText(trackInfoDescription);
                  view.setVisibility(View.VISIBLE);
               
                  ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     // Posted so the scroll is restored after the dialog has been laid out.
                     scrollView.post(new ScrollToPositionRunnable5(this, scrollView));
                  }
               }
            }
            else
            {
               if (labelView != null)
                  labelView.setVisibility(View.GONE);
               if (lineView != null)
                  lineView.setVisibility(View.GONE);
               if (view != null)
                  view.setVisibility(View.GONE);
            }
         }
      }
      else if (id == 3)
      {
         // Dialog 3 starts the fetch that fits the item type; a missing item posts the error
         // runnable instead.
         final AudioItem getInfoItem = pendingItem;
         
         if (getInfoItem != null)
         {
            if (getInfoItem.getTrackType().isLiveStream())
            {
               // A live stream is fetched as HTML only when its URI differs from lastHtml;
               // otherwise the empty result is reported at once.
               if (isNewHtml(getInfoItem.getUri()))
               {
                  pendingItem = getInfoItem;

                  ItemLoadCallback2 callback = new ItemLoadCallback2(this, getInfoItem);
                  HtmlFetchTask task7 = new HtmlFetchTask(callback);
                  currentTask = task7;
                  task7.execute(new String[] { getInfoItem.getUri() });           
               }
               else
               {
                  onTrackInfoReady(getInfoItem, LoadedTrack.empty());
               }
            }
            else
            {
               pendingItem = getInfoItem;

               TrackInfoCallback5 callback = new TrackInfoCallback5(this, getInfoItem);
               // An asset is opened from the playlist folder when one is set: folder "f" and file
               // "a" give "f/a", and without a folder just "a".
               if (getInfoItem.isAsset())
               {
                  AssetFetchTask task4 = new AssetFetchTask(callback);

                  currentTask = task4;
                  try
                  {
                     String assetFileName = getInfoItem.getUri();
                     String assetFolder = playlist != null ? playlist.getFolder() : null;
                     String assetPath = null;
                     if (assetFolder != null && !"".equals(assetFolder))
                        assetPath = assetFolder + "/" + assetFileName;
                     else
                        assetPath = assetFileName;
                     AssetFileDescriptor fd = this.getAssets().openFd(assetPath);
                     task4.execute(new AssetFileDescriptor[] { fd });           
                  }
                  catch (IOException e)
                  {
                     // When the asset can't be opened the task is dropped and the info is shown
                     // from the item alone.
                     e.printStackTrace();
                     currentTask = null;         
                     pendingItem = null;
                     if (handler != null)
                        handler.post(new ShowTrackInfoRunnable2(this, getInfoItem));
                  }
               }
               else
               {
                  // Other items are fetched by URI in the background.
                  RemoteInfoTask task3 = new RemoteInfoTask(callback);
                  currentTask = task3;
                  task3.execute(new String[] { getInfoItem.getUri() });
               }
            }
         }
         else
         {
            if (handler != null)
               handler.post(new TrackInfoErrorRunnable(this));
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // The checked items are set from preferences each time the menu is shown, so they match
      // changes made through the indicators.
      MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
      if (modeItem != null)
      {
         SubMenu modeSubmenu = modeItem.getSubMenu();
         if (modeSubmenu != null)
         {
            MenuItem sortByMenuItem = modeSubmenu.findItem(
               (getPlaylistMode() == PlayOrder.SEQUENTIAL) ?
               R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (sortByMenuItem != null)
               sortByMenuItem.setChecked(true);
         }
      }
      
      modeItem = menu.findItem(R.id.repeat_mode);
      if (modeItem != null)
      {
         SubMenu modeSubmenu = modeItem.getSubMenu();
         if (modeSubmenu != null)
         {
            RepeatMode currentMode = getRepeatMode();
            int checkId = R.id.repeat_mode_off;
            switch (currentMode)
            {
               case OFF:
                  checkId = R.id.repeat_mode_off;
                  break;

               case ONE_TRACK:
                  checkId = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  checkId = R.id.repeat_mode_all;
                  break;
                  
               default:
                  checkId = R.id.repeat_mode_off;
                  break;
            }
            
            MenuItem sortByMenuItem = modeSubmenu.findItem(checkId);
            if (sortByMenuItem != null)
               sortByMenuItem.setChecked(true);
         }
      }
      
      return super.onPrepareOptionsMenu(menu);  
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();
      
      // Only an expandable playlist is refreshed on restart: EXPANDED expands again, SAVED reloads
      // with a one-day limit, and any other status does nothing.
      if (playlistExpandable)
      {
         ActivityHooks.onRestart();
         // Check whether to use saved playlist, expand it automatically, or
         // do nothing and wait for user to press refresh.
         PlaylistStatus status = Audio102065_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();                           
         }
         else if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(1000 * 60 * 60 * 24);
         }
      }
   }
   
   @Override
   protected void onRestoreInstanceState(Bundle state)
   {
      super.onRestoreInstanceState(state);
      
      // The list state is applied later in onResume.
      listState = state.getParcelable("listState");
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      
      if (listState != null)
      {
         // Applied once and cleared, so later resumes keep the current scroll.
         getListView().onRestoreInstanceState(listState);
         listState = null;
      }
      
      ActivityHooks.onResume(this);
   }
   
   @Override
   public Object onRetainNonConfigurationInstance()
   {
      retainingInstance = true;
      return super.onRetainNonConfigurationInstance();
   }
   
   @Override
   public void onSaveInstanceState(Bundle state)
   {
      super.onSaveInstanceState(state);
      
      // Save list state
      listState = getListView().onSaveInstanceState();
      // Keys here match those read in onCreate and onRestoreInstanceState.
      state.putParcelable("listState", listState);
      
      // Save track info state
      if (pendingItem != null)
         state.putParcelable("GettingTrackInfo", pendingItem);
      state.putString("LastBad7Html", lastHtml);
      state.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The dialog's scroll offset is stored only while the track-info dialog is shown.
      if (showingTrackInfo && trackInfoView != null)
      {
         View view = trackInfoView.findViewById(R.id.scrollview);
         if (view != null)
         {
            trackInfoScrollY = view.getScrollY();
            state.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      state.putString("TrackInfoTitle", trackInfoTitle);
      state.putString("TrackInfoAlbum", trackInfoAlbum);
      state.putString("TrackInfoArtist", trackInfoArtist);
      state.putString("TrackInfoYear", trackInfoYear);
      state.putString("TrackInfoShoutcast", trackInfoShoutcast);
      state.putString("TrackInfoDescription", trackInfoDescription);
      
      state.putBoolean("StartProgressWhenActionReady", progressPending);
      state.putBoolean("NeedRefreshAction", needRefreshAction);
      state.putBoolean("PlaylistIsExpandable", playlistExpandable);
      state.putString("StatusText", statusText);
   }
   
   @Override
   protected void onStart()
   {
      super.onStart();
      
      ActivityHooks.onStart(this);
      // Reapplies the theme and re-reads the player type, then binds and registers the receivers
      // that onStop removes.
      ActionBarHelper.updateTheme(getSupportActionBar(), themeId);

      playerType = PodcastPreferences.getPlayerType(this);      

      Intent playIntent = null;

      // Bind to service
      if ((!serviceBound && !bindRequested))
      {
         bindRequested = true;
         
         playIntent = new Intent("com.mivoro.surahalbaqara.audio.action.START", 
            null, this, AudioService.class);
         playIntent.putExtra("com.mivoro.surahalbaqara.extra.PLAYER_TYPE", 0);
         
         bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);         
      }
      
      // Service connection
      if (audioServiceReceiver == null)
      {
         IntentFilter audioServiceFilter = new IntentFilter("com.mivoro.surahalbaqara.broadcast.STATE_CHANGED");
         audioServiceFilter.addAction("com.mivoro.surahalbaqara.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioServiceFilter.addAction("com.mivoro.surahalbaqara.broadcast.POSITION_CHANGED");
         audioServiceFilter.addAction("com.mivoro.surahalbaqara.broadcast.TRACK_CHANGED");
         audioServiceFilter.addAction("com.mivoro.surahalbaqara.broadcast.ERROR");
         audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
         
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
         {
            registerReceiver(audioServiceReceiver, audioServiceFilter);
         }
      }
      
      // Set ringtone receiver
      if (ringtoneReceiver == null)
      {
         IntentFilter ringtoneFilter = new IntentFilter("com.mivoro.surahalbaqara.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.mivoro.surahalbaqara.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
            registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
      
      // Playlist manager receiver
      if (playlistManagerReceiver == null)
      {
         IntentFilter playlistFilter = new IntentFilter("com.mivoro.surahalbaqara.Audio102065.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.mivoro.surahalbaqara.Audio102065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.mivoro.surahalbaqara.Audio102065.PlaylistManager.broadcast.PLAYLIST_SAVED");         
         playlistFilter.addAction("com.mivoro.surahalbaqara.Audio102065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.mivoro.surahalbaqara.Audio102065.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
         
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
            registerReceiver(playlistManagerReceiver, playlistFilter);
      }
      
      // Without a connected service this playlist isn't playing, so the seek bar is disabled.
      updateSeekBar();
   }

   @Override
   protected void onStop()
   {
      super.onStop();
      
      // Save playlist for later
      if (playlistExpandable && !Audio102065_PlaylistManager.isSavingOrExpanding(this))
         savePlaylist();
         
      if (metadataTask != null)
      {
         metadataTask.cancel(true);
         metadataTask = null;
      }

      // Unbinds whether the connection completed or was only requested, then clears both flags so
      // onStart binds again.
      if (serviceBound || bindRequested)
      {
         unbindService(serviceConnection);
         serviceBound = false;
         bindRequested = false;
      }
      
      if (audioServiceReceiver != null)
      {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null)
      {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistManagerReceiver != null)
      {
         unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      
      // Cached views are dropped so they are looked up again, and the spinner is hidden, which
      // also clears progressPending.
      trackTitleView = null;
      seekBar = null;
      hideLoadingIndicator();
      
      ActivityHooks.onStop(this);
   }
   
   @Override
   protected void onUserLeaveHint()
   {
      AudioService currentService = audioService;
   }
}
