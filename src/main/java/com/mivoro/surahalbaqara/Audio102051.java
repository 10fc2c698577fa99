/*
 * Shows a playlist of audio tracks with player controls and keeps it in step with a bound player
 * service. onCreate builds the playlist from resource arrays, or, when the tracks are expandable,
 * asks the playlist manager service to load a saved copy; the results come back as broadcasts to
 * the playlist receiver. onStart binds the player service and registers three receivers; onStop
 * unbinds, unregisters and saves an expandable playlist. Menus and controls send intents to the
 * player, cache and ringtone services, and shuffle and repeat choices are stored in shared
 * preferences and read back through getPlaylistMode and getRepeatMode.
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

public class Audio102051 extends SherlockListActivity implements View.OnClickListener {
	static boolean autoResume = true;
	private static HomeUpHelper homeUpHelper = new HomeUpHelper();

	/**
	 * Set by onRetainNonConfigurationInstance during a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the spinner was asked for before the refresh menu item existed.
	 * onCreateOptionsMenu shows it once the item is found, and the value survives recreation
	 * through the saved state.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether the options menu keeps the refresh item. It is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private Audio102051$PlaylistManagerReceiver playlistReceiver;
	private Audio102051CacheSyncTask backgroundTask;
	/**
	 * The playlist shown in the list and handed to the player service. It is null until onCreate
	 * builds it or the playlist receiver replaces it with the manager's result.
	 */
	Playlist playlist;
	android.os.AsyncTask playlistLoader;
	private Toast toast = null;
	private TextView trackTitleView;
	private TextView timeTotalView;
	TextView timeCurrentView;
	SeekBar seekBar;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	String statusText;
	AudioService audioService;
	AudioCacheService cacheService;
	/**
	 * List scroll state taken in onRestoreInstanceState and applied, then cleared, in the next
	 * onResume.
	 */
	private Parcelable listState;
	boolean serviceRunning;
	boolean serviceBound = false;
	/**
	 * Stops onStart from binding a second time while a bind is pending. onStop clears it together
	 * with serviceBound after unbinding.
	 */
	private boolean bindRequested = false;
	/**
	 * True when the track resources need expanding through the playlist manager rather than being
	 * built directly in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next refreshList starts track 0 if the player is idle or busy with another
	 * playlist, then clears the flag.
	 */
	boolean needsReload;
	/**
	 * These flags gate the context menu entries and the share menu item. All of them start
	 * enabled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	boolean stateRestored = false;
	/**
	 * Added to adapter positions to turn them into playlist indexes, both for clicks and for
	 * context menu items.
	 */
	private int listOffset;
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int ABOUT_DIALOG = 0;
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG = 3;
	private Audio102051$AudioServiceReceiver audioServiceReceiver;
	private Audio102051$SetRingtoneReceiver ringtoneReceiver;
	/**
	 * -1 means not yet resolved. onCreate looks it up once and later calls reuse it.
	 */
	int themeId = -1;
	/**
	 * The item whose track info is being fetched. It is saved in the state bundle, so the fetch
	 * can start again after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running track-info fetch. onDestroy cancels it, and postTrackInfo clears it when a
	 * result arrives.
	 */
	TrackInfoTask downloadTask;
	private View trackInfoView;
	/**
	 * Compared with a stream's uri by hasNewBadHtml, so a live stream is fetched only when its uri
	 * differs. It is volatile, so a value written on another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * These fields feed the track info dialog. They are saved in the bundle, so onPrepareDialog
	 * can refill the dialog after recreation without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	/**
	 * Created with the activity on the main thread, so the runnables it is given run on the UI
	 * thread.
	 */
	private final Handler uiHandler = new Handler();
	private int lastRotation = -1;
	/**
	 * The file the playlist manager loads from and saves to, for both load and save requests.
	 */
	private static final String EXPANDED_PLAYLIST_FILENAME = "Audio102051_playlist.json";

	private ServiceConnection audioConnection = new SecondaryServiceConnection(this);

	private ServiceConnection cacheConnection = new SecondaryCacheServiceConnection(this);

	// Makes the current time blink while paused.
	AutoHideController progressTimer = new AutoHideController(new SecondaryBlinkRunnable(this));

	// Use runnable for updating SeekBar
	Runnable seekUpdater = new SecondaryProgressRunnable(this);

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The hooks run before the default handling finishes the activity.
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		///////////////////////////////////////////////
		// Show Music Controls
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			// The stub is replaced by the music controls layout. NO_ID keeps the inflated root's
			// own id instead of the stub's.
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControls = musicControlsStub.inflate();
			
			if (musicControls == null) {
				musicControlsStub.setVisibility(View.GONE);
			} else {
				TextView titleText = (TextView)musicControls.findViewById(R.id.track_title);
				if (titleText != null) {
					try {
						// A parse failure leaves the title in the layout's default color.
						titleText.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}

		// Each control is looked up only when not already cached. Each button and indicator routes
		// its clicks to onClick.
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
		///////////////////////////////////////////////

		if (themeId == -1) {
			// Resolved only once. A non-default value set earlier is kept.
			themeId = ActionBarHelper.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, homeUpHelper.shouldUseHomeAsUp(this, "list"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio102051_background_image);
		}

		View frost = findViewById(R.id.background_frosting);
		if (frost != null) {
			frost.setBackgroundColor(0x7f333333);
		}

		boolean isGettingTrackInfo;

		// Restore the state from before a configuration change.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			// The key name here must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a track-info fetch was running when the activity was torn
			// down.
			isGettingTrackInfo = pendingItem != null;
			
			// Don't create and show this now because onPrepareDialog will
			// repopulate it later.
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// The saved title is shown again at once rather than waiting for the next
				// broadcast from the service.
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		} else {
			isGettingTrackInfo = false;
		}

		needsReload = false;

		// When the manager is idle, this activity decides how to get the playlist. When it is
		// busy, the activity waits for its broadcast and only restores the spinner state.
		if (!Audio102051_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
								R.array.Audio102051_track_types,
								R.array.Audio102051_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				
				// Don't accept a cached playlist older than a day unless
				// the track info is being shown.
				long expiresIn;
				if (!showingTrackInfo && !isGettingTrackInfo) {
					expiresIn = DateUtils.DAY_IN_MILLIS;
				} else {
					expiresIn = 0;
				}
				
				// The playlist arrives later, as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
				loadPlaylist(expiresIn);
				
			} else {
				// A plain playlist is built at once from the four resource arrays, with the stored
				// play order and repeat mode.
				playlist = new PlaylistBuilder(this)
						.setId("Audio102051/playlist_548378_495624_102051")
						.setResources(this, R.array.Audio102051_track_files,
										R.array.Audio102051_track_titles,
										R.array.Audio102051_track_descriptions,
										R.array.Audio102051_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlayOrder(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwnerClass(getClass().getName())
						.build();
	
				// The adapter is created here, because the list has none yet.
				refreshList(listView);
			}
		} else {
			// After recreation the saved flags are kept. Only a fresh start recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio102051_track_types, R.array.Audio102051_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Audio102051_PlaylistManager.isExpanding(this)) {
				// The spinner is shown if the menu exists, or recorded until it does.
				showRefreshProgress();
			}
		}
		
		///////////////////////////////////////////////

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityHooks.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		ThemeApplier.apply(this);
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The rotation at creation is kept in lastRotation.
			lastRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// Example: a long press on row 3 with an offset of 0 looks up playlist index 3.
		int pos = adapterInfo.position
				+ listOffset;

		if (playlist != null) {
			if (playlist.isValidIndex(pos)) {
				AudioItem item = playlist.getItem(pos);
				if (item != null) {
					// A missing item still gets the sound and share entries under a generic
					// header, but no track info entry.
					menu.setHeaderTitle(item.getTitle());
					
					menu.add(6, adapterInfo.position, 0,
									R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}


				// Each entry uses its own group for the action and the adapter position as item
				// id. The ringtone entry also needs a phone radio.
				if (ringtoneEnabled && hasCellularRadio()) {
					menu.add(1, adapterInfo.position, 0, R.string.audio_context_menu_ringtone);
				}
				
				if (notificationEnabled) {
					menu.add(2, adapterInfo.position, 0,
									R.string.audio_context_menu_notification_sound);
				}
				
				if (alarmEnabled) {
					menu.add(3, adapterInfo.position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled) {
					menu.add(4, adapterInfo.position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder;
		ProgressDialog progressDialog;

		switch (id) {
		case ABOUT_DIALOG:
			dialog = AboutDialogs.createAboutDialog(this);
			break;
		case TRACK_INFO_DIALOG:
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
			// child views.
			trackInfoView = LayoutInflater.from(Audio102051.this).inflate(R.layout.audio_track_info, null);
			builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, new Audio102051ClickListener(this))
							.setOnCancelListener(new Audio102051CancelListener(this));
			dialog = builder.create();
			break;
		case GET_TRACK_INFO_DIALOG:
			progressDialog = new ProgressDialog(this);

			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// The cancel listener decides what happens to the running fetch when the progress
			// dialog is dismissed.
			progressDialog.setOnCancelListener(new Audio102051CancelTaskListener(this));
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
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				// The share intent is built when the menu is created, so it reflects the track
				// playing at that moment.
				ShareActionProvider shareActionProvider = (ShareActionProvider)item.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(this.buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is shown now that the item can hold it.
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			// With no item, showRefreshProgress only records the request and hideRefreshProgress
			// only clears the flag.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		
		super.onDestroy();
		
		AudioService playService = audioService;
		
		if (downloadTask != null) {
			// A cancelled fetch must not post its result into a destroyed activity. Clearing
			// pendingItem goes with it.
			downloadTask.cancel(true);
			downloadTask = null;
		}
		
		pendingItem = null;

		audioService = null;

		if (backgroundImage != null) {
			// Clearing both drawables drops the view's hold on the background image.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Example: with an offset of 0, a tap on row 2 plays playlist index 2. A negative index is
		// ignored.
		int realIndex = listOffset
				+ position;
		if (realIndex >= 0) {
			playTrack(realIndex);
		}
		
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	      boolean handled = false;

	      switch (item.getItemId()) {
	      case R.id.stop:
	          if (audioService != null) {
	        	  // The stop action is sent as a start intent to the service's own class, which
	        	  // takes the command.
	        	  startService(new Intent(audioService.getStopAction(), null, this,
										audioService.getClass()));
	          }
	          handled = true;
	          break;
	      case R.id.refresh:
	    	  // The scroll position is saved before expanding, so refreshList can restore it when
	    	  // PLAYLIST_EXPANDED arrives.
	    	  saveListPosition();
	    	  expandPlaylist();
	    	  handled = true;
	    	  break;
	    	  
	      case R.id.share:
	    	  startActivity(buildShareIntent());
	    	  handled = true;
	    	  break;
	    	  
	      case R.id.shuffle_mode_on:
	          // The shuffle cases leave handled false, so the item is also offered to
	          // ActionBarHelper and super.
	          setShuffleMode(PlayOrder.SHUFFLE, null);
	          break;
	      case R.id.shuffle_mode_off:
	          setShuffleMode(PlayOrder.SEQUENTIAL, null);
	          break;
	      case R.id.repeat_mode_off:
	    	  // Repeat changes need a playlist. Without one the item counts as not handled.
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
	      default:
	          break;
	      }

	      // Each handler is asked in turn, and evaluation stops at the first that returns true.
	      return handled || ActionBarHelper.handleOptionsItem(this, item) ||
	              super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
		// Stores the list scroll position and the playlist's state in the activity's preferences,
		// so refreshList can restore the scroll.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == TRACK_INFO_DIALOG) {
			// Each section below follows the same rule: a non-empty value shows its heading,
			// divider and text, and an empty or null value hides all three.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							// A missing title still shows a placeholder, because the title row has
							// no heading to hide.
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the saved scroll offset is applied after the new text
								// has been laid out.
								scrollView.post(new Audio102051ScrollRunnable(this, scrollView));
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
				}
			}
		} else if (id == GET_TRACK_INFO_DIALOG) {
			// Opening the progress dialog is what starts the fetch. The task is picked by track
			// kind and its result comes back through a callback.
			AudioItem currentItem = pendingItem;
			if (currentItem != null) {
				if (currentItem.getTrackType().isLiveStream()) {
					// A live stream is fetched only when its uri differs from lastBadHtml.
					// Otherwise the dialog is filled with empty metadata.
					if (hasNewBadHtml(currentItem.getUri())) {
						String myUrl = currentItem.getUri();
						pendingItem = currentItem;
						
						Audio102051PlayerCallback callback = new Audio102051PlayerCallback(this, currentItem);
						HtmlFetchTask htmlFetchTask = new HtmlFetchTask(callback);
						downloadTask = htmlFetchTask;
						htmlFetchTask.execute(new String[] { myUrl });
					} else {
						postTrackInfo(currentItem, LoadedTrack.empty());
					}
				} else {
					pendingItem = currentItem;
					Audio102051InfoCallback callback = new Audio102051InfoCallback(this, currentItem);
					
					if (currentItem.isAsset()) {
						AssetFetchTask assetFetchTask = new AssetFetchTask(callback);
						downloadTask = assetFetchTask;
						try {
							String basePath = currentItem.getUri();
							String myUrl = basePath;
							
							// Example: a folder "tracks" and a uri "a.mp3" open the asset
							// "tracks/a.mp3". With no folder, the uri is used as it is.
							String folder = playlist != null ? playlist.getFolder() : null;
							if (folder != null && !"".equals(folder)) {
								myUrl = folder
										+ File.separator
										+ basePath;
							}
							
							assetFetchTask.execute(new AssetFileDescriptor[] { getAssets().openFd(myUrl) });
						} catch (IOException e) {
							e.printStackTrace();
							downloadTask = null;
							pendingItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Audio102051ShowTrackRunnable(this, currentItem));
							}
						}
						
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						downloadTask = remoteTask;
						String myUrl = currentItem.getUri();
						
						remoteTask.execute(new String[] { myUrl });
					}
				}
			} else {
				// With nothing pending, a toast is posted to the UI thread.
				if (uiHandler != null) {
					uiHandler.post(new Audio102051ToastRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu subMenu;
	      
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int id;
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}
				
				menuItem = subMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int id;
				
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				
				menuItem = subMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			ActivityHooks.onRestart();
			
			// An expanded playlist is expanded again. A saved one is reloaded if it is at most a
			// day old. Any other status leaves the list alone.
			PlaylistStatus status = Audio102051_PlaylistManager.getStatus(this);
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
		// Kept here and applied in onResume, once the list view is ready.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (listState != null) {
			// Applied once, then cleared, so later resumes don't jump back to an old position.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		ActivityHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the activity is being recreated, not finished. onPause clears the mark.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// The scroll offset is read from the live view only while the dialog shows.
					// Otherwise none is written and onCreate falls back to 0.
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityHooks.onStart(this);

		ActionBarHelper.updateTheme(getSupportActionBar(), themeId);

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested blocks a second bind while the first is still connecting.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivoro.surahalbaqara.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivoro.surahalbaqara.extra.PLAYER_TYPE", 0);
			
			// BIND_AUTO_CREATE creates the service if it isn't running yet.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only when its field is null, so a second onStart without an
		// onStop does not register it twice.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivoro.surahalbaqara.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivoro.surahalbaqara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivoro.surahalbaqara.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivoro.surahalbaqara.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivoro.surahalbaqara.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Audio102051$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivoro.surahalbaqara.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivoro.surahalbaqara.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Audio102051$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivoro.surahalbaqara.Audio102051.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivoro.surahalbaqara.Audio102051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivoro.surahalbaqara.Audio102051.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivoro.surahalbaqara.Audio102051.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivoro.surahalbaqara.Audio102051.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new Audio102051$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Runs before the binding completes, so on a fresh start audioService is still null and
		// the seek bar is disabled until a later update.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save an expandable playlist unless the playlist manager is
		// already taking care of it.
		if (playlistExpandable && !Audio102051_PlaylistManager.isSavingOrExpanding(this)) {
			// The manager saves from its static current playlist, which savePlaylist sets.
			savePlaylist();
		}
		
		if (backgroundTask != null) {
			backgroundTask.cancel(true);
			backgroundTask = null;
		}
		
		if (serviceBound || bindRequested) {
			// Only release the binding; the service stays started so
			// playback can continue.
			unbindService(audioConnection);
			// Both flags are cleared, so the next onStart binds again.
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

		// Nulled so setTrackTitle and updateSeekBar look the views up again after restart.
		trackTitleView = null;
		seekBar = null;
		
		// The spinner is hidden on stop. onRestart or the manager's broadcast can bring it back.
		hideRefreshProgress();
		
		ActivityHooks.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			// click on play button:
			case R.id.play:
				if (audioService != null) {
					// The playlist is handed over before the play command, so the service plays
					// this list at its current index, or at 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					
					Intent intent = new Intent(audioService.getPlayAction(), null,
										Audio102051.this, audioService.getClass());
					
					if (playlist != null) {
						intent.putExtra("com.mivoro.surahalbaqara.extra.TRACK_INDEX", playlist.getCurrentIndex());
					} else {
						intent.putExtra("com.mivoro.surahalbaqara.extra.TRACK_INDEX", 0);
					}

					intent.putExtra("com.mivoro.surahalbaqara.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
				break;
			
			// click on pause button:
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, Audio102051.this,
											audioService.getClass()));
				}
				break;
				
			// click on stop button:
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audio102051.this,
											audioService.getClass()));
				}
				break;
				
			// click on prev button:
			case R.id.prev:
				// When the service plays another playlist, only the highlighted track moves and
				// the rows are redrawn. Nothing starts playing.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, Audio102051.this,
											audioService.getClass()));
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
				break;
				
			// click on next button:
			case R.id.next:
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, Audio102051.this,
											audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(AdvanceMode.MANUAL);
	
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
				
			case R.id.indicator_shuffle_box:
				PlayOrder newOrder;
				String message;
				// Shuffle toggles between the two orders, and the toast reports the new state.
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
					newOrder = PlayOrder.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					newOrder = PlayOrder.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(newOrder, message);
				break;
			case R.id.indicator_repeat_box:
				RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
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
				break;
			}
		}
	}

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int listPos;
        Intent cacheIntent;
        boolean handled;

        int itemId = item.getItemId();
        // An id of -1 carries no list position, so it is left to the superclass.
        if (itemId != -1) {
        	// Context menu items are created with the list position in the
        	// item id and the action in the group id.
        	listPos = listOffset + itemId;

        	switch (item.getGroupId()) {
        	case 1: // ringtone
            	if (ringtoneEnabled) {
            		setAsRingtone(listPos, RingtoneManager.TYPE_RINGTONE);
            	}
        		break;
        	case 2: // notification sound
            	if (notificationEnabled) {
            		setAsRingtone(listPos, RingtoneManager.TYPE_NOTIFICATION);
            	}
        		break;
        	case 3: // alarm sound
        		if (alarmEnabled) {
            		setAsRingtone(listPos, RingtoneManager.TYPE_ALARM);
            	}
        		break;
        	case 4: // share
        		if (shareEnabled) {
        			Intent intent = null;

        			if (playlist != null) {
                		AudioItem audioItem = playlist.getItem(listPos);
                		if (audioItem != null) {
	            			// formatNowPlaying is empty only for an item with neither title nor
	            			// uri. Then the app's title is shared instead.
	            			String text = formatNowPlaying(audioItem);
                    		if (text.length() == 0) {
                    			text = getString(R.string.listening_to,
													ActionBarHelper.getTitle(this, themeId));
                    		}

                    		intent = new Intent(Intent.ACTION_SEND);
                    		intent.setType("text/plain");
                    		intent.putExtra(Intent.EXTRA_TEXT, text);
                		} else {
                    		Toast.makeText(this, R.string.error_could_not_get_selected_item,
													Toast.LENGTH_LONG)
				            		 			 .show();
                		}
        			} else {
                		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								            		 		 .show();
        			}

            		if (intent != null) {
                		startActivity(intent);
                	}
        		}
        		break;
        	case 6: // track info
            	if (playlist != null) {
            		AudioItem currentItem = playlist.getItem(listPos);
            		if (currentItem != null) {
            			// Save so we don't have to fetch it again after a
                		// rotation.
	            		pendingItem = currentItem;
	            		// Showing the progress dialog runs onPrepareDialog, which starts the fetch
	            		// for pendingItem.
	            		showDialog(GET_TRACK_INFO_DIALOG);
            		}
            	}
        		break;
        	case 11: // download to cache and play
        		if (playlist != null) {
            		AudioItem currentItem = playlist.getItem(listPos);
            		// Only downloadable, non-live tracks are cached. A bound cache service is
            		// called directly; otherwise a DOWNLOAD intent starts the service.
            		if (currentItem != null && currentItem.isDownloadable() && !currentItem.getTrackType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadAudio(currentItem.getUri(), false, true);
						} else {
							cacheIntent = new Intent("com.mivoro.surahalbaqara.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);
							
							cacheIntent.putExtra("com.mivoro.surahalbaqara.extra.FROM_URI", currentItem.getUri());
							cacheIntent.putExtra("com.mivoro.surahalbaqara.extra.AUTOPLAY", true);
							startService(cacheIntent);
						}
            		}
        		}
        		break;
        	case 12: // download to cache
        		if (playlist != null) {
            		AudioItem currentItem = playlist.getItem(listPos);
            		if (currentItem != null && currentItem.isDownloadable() && !currentItem.getTrackType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadAudio(currentItem.getUri(), false, false);
						} else {
							cacheIntent = new Intent("com.mivoro.surahalbaqara.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);
							
							cacheIntent.putExtra("com.mivoro.surahalbaqara.extra.FROM_URI", currentItem.getUri());
							cacheIntent.putExtra("com.mivoro.surahalbaqara.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
            		}
        		}
        		break;
        	case 13: // cancel download
        		if (playlist != null && cacheService != null) {
        			AudioItem currentItem = playlist.getItem(listPos);
        			if (currentItem != null) {
        				cacheService.cancelDownload(currentItem.getUri());
        			}
        		}
        		break;
        	case 14: // play
        		playTrack(listPos);
        		break;
        	case 15: // play from here
        		playTrack(listPos);
        		break;
        	case 16: // pause
        	     // Pause and stop apply only when the row is the current track of the playlist the
        	     // service is playing. Auto-resume is turned off, so the command sticks.
        	     if (audioService != null && playlist != null
        	    		 && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listPos)) {
        	    	 audioService.refresh();
        	    	 audioService.setAutoResume(false);
        	    	 startService(new Intent(audioService.getPauseAction(), null, this,
        	    			 				audioService.getClass()));
        	     }
        		break;
        	case 17: // stop
        	     if (audioService != null && playlist != null
        	    		 && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listPos)) {
        	    	 audioService.refresh();
        	    	 audioService.setAutoResume(false);
        	    	 startService(new Intent(audioService.getStopAction(), null, this,
        	    			 				audioService.getClass()));
        	     }
        		break;
        	case 18: // set position to zero
        		 if (audioService != null && playlist != null) {
        			 boolean changed;
        			 
        			 // The current track seeks to 0 and its stored progress is reset. Any other
        			 // track only has its stored progress reset, which needs the cache service.
        			 // Rows are redrawn only when something changed.
        			 if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listPos)) {
        				 audioService.refresh();
        				 audioService.setAutoResume(false);
        				 audioService.seekTo(0);
        				 if (cacheService != null) {
        					 cacheService.setProgress(playlist.getCacheKey(listPos), 0);
        				 }
        				 changed = true;
        			 } else if (cacheService != null) {
        				 cacheService.setProgress(playlist.getCacheKey(listPos), 0);
        				 changed = true;
        			 } else {
        				 changed = false;
        			 }
        			 
        			 if (changed) {
                		BaseAdapter adapter = (BaseAdapter)getListAdapter();
                		if (adapter != null) {
                			adapter.notifyDataSetChanged();
                		}
        			 }
        		 }
        		break;
        	case 19: // delete from cache
        		if (playlist != null) {
            		AudioItem currentItem = playlist.getItem(listPos);
        			if (currentItem != null) {
        				if (cacheService != null) {
        					cacheService.deleteCache(currentItem.getUri());
        				} else {
        					cacheIntent = new Intent("com.mivoro.surahalbaqara.AudioCache.action.DELETE",
        										null, getApplicationContext(),
        										AudioCacheService.class);

        					cacheIntent.putExtra("com.mivoro.surahalbaqara.extra.FROM_URI", currentItem.getUri());
        					startService(cacheIntent);
        				}
        			}
        		}
        		break;
        	default:
        		// An unknown group returns the superclass's result directly, without marking the
        		// item handled.
        		return super.onContextItemSelected(item);
        	}

        	handled = true;
        } else {
        	handled = super.onContextItemSelected(item);
        }
        
        return handled;
    }
	
	private void showToast(String message) {
		// A single Toast is reused, so rapid messages replace the text instead of queuing. Null or
		// empty messages are ignored.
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
	
	private void setAsRingtone(int listPos, int type) {
		// Checks run in order: mounted external storage, a playlist, a valid item, a non-live
		// track, and a phone radio for ringtones only. The SetRingtoneService then gets the item,
		// the folder and the type, and its result goes to SetRingtoneReceiver.
		String sdStatus = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(sdStatus)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
										getRingtoneTypeName(type)), Toast.LENGTH_LONG)
						 .show();
		} else {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(listPos)) {
					item = playlist.getItem(listPos);
				}
				
				if (item != null) {
					if (item.getTrackType().isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream,
														getRingtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						if (!hasCellularRadio()) {
							if (type == RingtoneManager.TYPE_RINGTONE) {
								Toast.makeText(this,
											R.string.unable_to_set_ringtone_on_wifi,
											Toast.LENGTH_LONG).show();
	
								// Notification and alarm sounds are still allowed without a radio.
								// Only a ringtone stops here.
								return;
							}
						}
	
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivoro.surahalbaqara.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivoro.surahalbaqara.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.mivoro.surahalbaqara.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							 .show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					 .show();
			}
		}
	}

	private void loadPlaylist(long expiresAfterMS) {
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the saved
		// file is missing or older than the given age.
		Intent intent = new Intent("com.mivoro.surahalbaqara.Audio102051.PlaylistManager.action.LOAD", null, this,
										Audio102051_PlaylistManager.class);
		intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_FILENAME);
		intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.MAX_AGE_MILLISECS", expiresAfterMS);
		startService(intent);
	}

	void refreshList(ListView listView) {
		// The adapter is created on the first call and only fed the new playlist after that. The
		// saved scroll is then restored, and a pending reload may start track 0.
		if (listView != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio102051);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				
				int top = prefs.getInt("listTop", 0);
				// Uses the index and offset written by saveListPosition, or the top of the list if
				// none were saved.
				getListView().setSelectionFromTop(index, top);
			}

			if (needsReload && playlist != null && audioService != null) {
				boolean inPlaylist = playlist.matches(audioService.getPlaylist());
				
				// A reload starts playback only if the player is idle, or active on another
				// playlist, so an ongoing track of this list isn't restarted.
				if (audioService.isIdle() ||
					(audioService.isActive() &&
						!inPlaylist)) {

					playTrack(0);
				}

				needsReload = false;
			}
		}
	}

	private void saveListPosition() {
		// Example: first visible row 5, scrolled 12 pixels past its top, gives listIndex 5 and
		// listTop -12.
		int index = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt(0);
		int top = firstChild == null ? 0 : firstChild.getTop();

		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putInt("listIndex", index);
				ed.putInt("listTop", top);
				if (playlist != null) {
					ed.putString("playerState", playlist.getPlayerState().name());
					ed.putInt("currentTrack", playlist.getCurrentIndex());
				}
				ed.commit();
			}
		}
	}

	void playTrack(int index) {
		// The adapter must already be set, because its item is checked here. The index is used
		// both as the list row and as the playlist index.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		if (getListAdapter().getItem(index) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivoro.surahalbaqara.extra.TRACK_INDEX", index);
			startService(intent);

			// Nulled so the title view is looked up again when the next broadcast sets the title.
			trackTitleView = null;

			// When not bound, the play intent doubles as the bind intent. When bound, the seek bar
			// is refreshed at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	final void setTrackTitle(String text) {
		// statusText is kept even when the view is missing, so it is saved and shown again after
		// recreation.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	final RepeatMode getRepeatMode() {
		// Reads the mode stored by setRepeatMode, OFF if none. The playlist and service fallbacks
		// apply only when the preferences can't be read. A stored name that isn't a RepeatMode
		// makes valueOf throw.
		RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getSharedPreferences("com.mivoro.surahalbaqara.AudioActivity", 0);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
													RepeatMode.OFF.name()));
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

	final PlayOrder getPlaylistMode() {
		// Same scheme as getRepeatMode: the stored PLAYLIST_MODE, defaulting to SEQUENTIAL, with
		// the playlist and service as fallbacks only without preferences.
		PlayOrder playOrder = null;
		
		SharedPreferences prefs = getSharedPreferences("com.mivoro.surahalbaqara.AudioActivity", 0);
		if (prefs != null) {
			playOrder = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE",
													PlayOrder.SEQUENTIAL.name()));
		}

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

	private String getRingtoneTypeName(int type) {
		// Only the three RingtoneManager types used by the context menu are accepted. Any other
		// value throws.
		String name;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}
	
	private void setTimeTotal(String timeTotal) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		
		if (timeTotalView != null) {
			timeTotalView.setText(timeTotal);
		}
	}

	final void setTimeCurrent(String timeCurrent) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeCurrent);
		}
	}

	/**
	 * Asks the playlist manager to expand the playlist from the track
	 * resources and save it afterwards.
	 */
	final void expandPlaylist() {
		// The manager expands from the four resource ids in the intent and saves to the playlist
		// file afterwards.
		Intent intent = new Intent("com.mivoro.surahalbaqara.Audio102051.PlaylistManager.action.EXPAND", null,
									getApplicationContext(), Audio102051_PlaylistManager.class);

		// A playlist with only id, load mode and stored modes is put in the manager's static slot
		// before the service starts.
		Playlist p = new PlaylistBuilder(this)
					.setId("Audio102051/playlist_548378_495624_102051")
					.setLoadMode(PlaylistLoadMode.AUTOMATIC)
					.setPlayOrder(getPlaylistMode())
					.setRepeatMode(getRepeatMode())
					.setOwnerClass(getClass().getName())
					.build();

		if (p != null) {
			Audio102051_PlaylistManager.setCurrentPlaylist(p);

			intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102051_track_files);
			intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102051_track_titles);
			intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102051_track_descriptions);
			intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102051_track_types);
			intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_FILENAME);
			intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			
			// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			
			refreshList(getListView());
		}
	}

	final void savePlaylist() {
		Intent intent = new Intent("com.mivoro.surahalbaqara.Audio102051.PlaylistManager.action.SAVE", null, this,
										Audio102051_PlaylistManager.class);
		intent.putExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_FILENAME);

		// The static slot is set before the service starts, so the save request finds this
		// playlist.
		Audio102051_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private Intent buildShareIntent() {
		// Uses the service's now-playing text plus the uri when the item shows it, else the shown
		// playlist's current item, and the app title when both give nothing.
		String text = "";

		if (audioService != null && audioService.hasTrack()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0
				&& !title.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, title);
			}

			AudioItem audio = audioService.getCurrentItem();
			if (audio != null) {
				if (audio.showsUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					
					text += audio.getUri();
				}
			}
		} else if (playlist != null) {
			if (playlist.getCurrentIndex() != -1) {
				AudioItem item = playlist.getCurrentItem();
				text = formatNowPlaying(item);
			}
		}

		if (text.length() == 0) {
			text = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);

		return intent;
	}

	private void showRefreshProgress() {
		// Before the menu exists, only the flag is set, and onCreateOptionsMenu shows the spinner
		// later.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}
	
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		
		refreshInProgress = false;
	}

	final void updateSeekBar() {
		// The seek bar is looked up on every call, since onStop drops the reference. It is enabled
		// only when the service plays this playlist.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getPosition();
					// -1 means unknown. Example: position 65000 shows as TimeFormatter's text for
					// it, -1 shows "0:00".
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeCurrent(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					
					int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						setTimeTotal(TimeFormatter.format(totalDuration));
					} else {
						setTimeTotal("0:00");
					}
					
					if (audioService.isPlaying()) {
						// While playing, seekUpdater is posted one second later to keep the bar
						// moving.
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is reattached on every update, so it always refers to this
				// activity.
				seekBar.setOnSeekBarChangeListener(new SecondarySeekBarListener(this));
				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	void stopBlinking() {
		// timeCurrentView must have been looked up already. The label is forced visible, because
		// stopping the blink could leave it hidden.
		if (progressTimer != null && timeCurrentView != null) {
			progressTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	void startBlinking() {
		if (progressTimer != null) {
			progressTimer.start();
		}
	}

	void updateModeIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void updateShuffleIndicator(PlayOrder playlistMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (playlistMode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}
	
	void updatePlayButtons(boolean showPause) {
		// Pause shows only while the service plays this playlist, and exactly one of the two
		// buttons is visible.
		showPause = showPause && isPlayingPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void setShuffleMode(PlayOrder order, String toastMessage) {
		// The shown playlist is reshuffled when shuffle is turned on. The service's playlist gets
		// the same order but is reshuffled only when it doesn't match the shown one. The choice is
		// then stored for getPlaylistMode.
		if (playlist != null) {
			playlist.setPlayOrder(order);
			
			if (order == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist playerPlaylist = null;
		
		if (audioService != null) {
			playerPlaylist = audioService.getPlaylist();
		}
		
		if (playerPlaylist != null) {
			playerPlaylist.setPlayOrder(order);
			
			if (order == PlayOrder.SHUFFLE) {
				if (playlist == null ||
						!playerPlaylist.matches(playlist)) {
					playerPlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(order);
	
		SharedPreferences prefs = getSharedPreferences("com.mivoro.surahalbaqara.AudioActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", order.name());
				ed.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		// The mode goes to the service and the shown playlist, then to preferences under the key
		// getRepeatMode reads.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.mivoro.surahalbaqara.AudioActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	final boolean isPlayingPlaylist() {
		// True only when a service is bound and its playlist matches the shown one. Every receiver
		// branch and control depends on this test.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private boolean hasCellularRadio() {
		// Counts as a radio when TelephonyManager is unavailable. Only PHONE_TYPE_NONE means no
		// radio.
		boolean hasRadio = true;
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasRadio = false;
			}
		}
		
		return hasRadio;
	}

	/**
	 * Example: title "T", artist "A", no album, year "1999" gives "T (A, 1999)". Title only gives
	 * "T". With no title, the uri alone is used. A non-empty result is wrapped in listening_to,
	 * and an empty one gives an empty result.
	 */
	private String formatNowPlaying(AudioItem item) {
		// The artist, album and year are joined with ", " in that order, skipping missing parts.
		String text = "";
		String title = "";

		if (item != null) {
			title = item.getTitle();
			if (title != null && title.length() > 0) {
				// Always show the program title if it exists.

				// Append the artist, album and year if present.
				String artist = item.getArtist();
				boolean hasArtist = (artist != null && artist.length() > 0);
				String album = item.getAlbum();
				boolean hasAlbum = (album != null && album.length() > 0);
				String year = item.getYear();
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					text = title + " (";
					
					if (hasArtist) {
						text += artist; 
						if (hasAlbum) {
							text += ", ";
						}
						
						if (hasAlbum) {
							text += album;
						}
						if (hasYear) {
							text += ", ";
						}
						
						if (hasYear) {
							text += year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", ";
						}
						
						if (hasYear) {
							text += year;
						}
					} else {
						if (hasYear) {
							text += year;
						}
					}
					
					text += ")";
				} else {
					text = title;
				}

				// Example: "T (A)" with a shown uri becomes "T (A) " followed by the uri.
				if (item.showsUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					
					text += item.getUri();
				}
			} else {
				title = item.getUri();
				if (title != null && title.length() > 0) {
					// If the program title doesn't exist, show the uri
					// if it exists.
					text = item.getUri();
				} else {
					// A playlist shouldn't have any entries at all with both
					// title an uri missing, but return an empty string instead
					// of that.
					text = "";
				}
			}
		}

		return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
	}

	// Fills in the track info fields from the item and the fetched stream
	// metadata.
	void setTrackInfo(AudioItem item, LoadedTrack loadedTrack) {
		// The shared empty instance is recognised by identity and treated like null.
		if (loadedTrack != null && loadedTrack != LoadedTrack.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (loadedTrack.getSongTitle().length() > 0) {
				// Example: item title "T" and song title "S" give "T", two blank lines, then "S".
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + loadedTrack.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}

			// A status other than 0 reads as online. The listener, peak, max and bitrate lines
			// follow, one per line.
			trackInfoShoutcast = new StringBuilder()
					.append(loadedTrack.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(loadedTrack.getCurrentListeners()),
							Integer.valueOf(loadedTrack.getUniqueListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(loadedTrack.getPeakListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(loadedTrack.getMaxListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(loadedTrack.getBitrate())))
					.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}

		// Artist, album and year are cleared, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	boolean isCached(String uri) {
		// True only when the cache service is bound, the uri is non-empty and the cached file
		// exists.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	// Keeps the player's playlist in step with the one shown here.
	void syncServicePlaylist(Playlist newPlaylist) {
		// When the service holds a different playlist that doesn't match the new one, it returns
		// without handing anything over. Otherwise it carries over the current track and the
		// player state, then gives the new playlist to the service.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {

				if (!audioPlaylist.equals(playlist)) {
					if (!audioPlaylist.matches(newPlaylist)) {
						return;
					}

					// Try to restore where we left off
					int trackNum = audioPlaylist.getCurrentIndex();
					// The service's index is trusted only while it still points at the playing
					// item. Otherwise the item is searched in the new playlist, first as an item,
					// then by uri.
					if (trackNum == -1 || !AudioItem.isSameTrack(audioPlaylist.getItem(trackNum), audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							trackNum = newPlaylist.indexOf(nowPlaying);
							if (trackNum == -1) {
								trackNum = newPlaylist.indexOfUri(nowPlaying.getUri());
							}
						} else {
							trackNum = -1;
						}
					}

					// An index of -1, or one beyond the new playlist, leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(trackNum)) {
						newPlaylist.setCurrentIndex(trackNum);
					}
				}

				newPlaylist.setPlayerState(audioService.getState());
			}

			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	// Started by threads, MUST NOT touch the screen or create or show dialogs.
	void postTrackInfo(AudioItem item, LoadedTrack loadedTrack) {
		// Both fields are cleared first, so a rotation after the result doesn't start the fetch
		// again.
		downloadTask = null;
		pendingItem = null;
		
		if (uiHandler != null) {
			uiHandler.post(new SecondaryShowTrackRunnable(this, item, loadedTrack));
		}
	}
	
	boolean hasNewBadHtml(String rawHtml) {
		// Example: with lastBadHtml "x", a uri "y" gives true and "x" gives false. A null uri
		// always gives false.
		boolean hasNewBadHtml = false;
		
		if (rawHtml != null) {
			if (!rawHtml.equals(lastBadHtml)) {
				hasNewBadHtml = true;
			}
		}
		
		return hasNewBadHtml;
	}
}
