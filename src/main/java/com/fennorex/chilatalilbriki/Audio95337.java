/*
 * Shows a playlist of audio tracks and drives playback through a bound player service, while a
 * second bound service keeps a cache of downloaded files and their status. On creation the
 * playlist is either built at once from resource arrays or requested from the playlist manager
 * service, whose broadcasts reach PlaylistManagerReceiver; that receiver swaps in the new
 * playlist, hands it to the player service and refreshes the list. onStart binds both services and
 * registers four broadcast receivers, and onStop releases all of them, so audioService,
 * cacheService and cacheStore can be null outside that window and every use checks for it. Shuffle
 * and repeat modes are kept in shared preferences and pushed into both this activity's playlist
 * and the service's playlist. CacheStatusTask walks the playlist off the main thread to bring
 * cached-file status in line with the player and redraws the list when anything changed.
 */
package com.fennorex.chilatalilbriki;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio95337 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.RowClickListener, PlaylistAdapter.RowMenuListener {
	// Constants
	private static final String PLAYLIST_LOCATION = "Audio95337/playlist_529691_550641_95337";
	/**
	 * Holds only the shuffle and repeat modes; the list index, player state and current track go
	 * to the per-activity file from getPreferences instead.
	 */
	private static final String PREFS_NAME = "com.fennorex.chilatalilbriki.AudioActivity";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Name passed to the cache service's requestCache as soon as the cache connection comes up.
	 */
	private static final String FAVORITE_CACHE_FILE = "Audio95337_cache.dat";
	/**
	 * File the playlist manager loads from, saves to, and writes after an expansion.
	 */
	private static final String PLAYLIST_FILENAME = "Audio95337_playlist.json";

	// Activity state
	int defaultTheme = -1;
	/**
	 * Null until the static build or a manager broadcast supplies one; it may be replaced by the
	 * player service's own instance when the two match, so both then share one object and its
	 * current index.
	 */
	private Playlist playlist;
	/**
	 * Set to the bound cache service on connect and cleared on disconnect; startCacheStatusTask
	 * hands it to the adapter, so rows see null while the service is unbound.
	 */
	private CacheStore cacheStore;
	/**
	 * A value of -1 in both fields means no pending request; otherwise they carry the context menu
	 * group and row across the system settings screen and the storage permission dialog.
	 */
	private int permissionRequest = -1;
	private int permissionTrack = -1;

	// User interface elements
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	InfoLoadTask infoLoadTask;
	private TextView titleView;
	private static boolean firstLaunch = true;
	private String statusText;
	private MenuItem refreshItem;
	private Toast toast = null;
	/**
	 * Overwritten by applyTheme, which runs at the end of onCreate and again when the toolbar
	 * swatch is ready.
	 */
	private int activeColor = 0xDFFFFFFF; // Default on black bg
	private int inactiveColor = 0xDFFFFFFF; // Default on black bg
	private int swatchColor;

	// Services
	private boolean cacheBound;
	/**
	 * The binder is cast to LocalBinder and the service read from its serviceReference; the cache
	 * file is then requested and the status task restarted so the rows pick up the new cache
	 * store.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			cacheBound = true;
			cacheStore = cacheService;
			cacheService.requestCache(FAVORITE_CACHE_FILE);
			startCacheStatusTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheStore = null;
		}
	};
	/**
	 * bindRequested stops a second bindService call in the gap between asking to bind and the
	 * connection arriving; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioCacheService cacheService;
	private AudioService audioService;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Context menu options
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareItem = true;

	// Event handlers
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread; task callbacks use it
	 * to remove the progress dialog.
	 */
	private final Handler handler = new Handler();
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Recorded from the default display in onCreate.
	 */
	private int rotation = -1;

	/**
	 * Connecting reconciles the two playlists: an idle service (no playlist, or an empty one)
	 * takes this activity's playlist, while a service already holding a matching playlist keeps
	 * its instance and the activity and adapter switch to it. A non-matching service playlist is
	 * left alone, so the service keeps playing the other list.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to LocalBinder and the service read from its serviceReference, as
			// for the cache connection.
			audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
			serviceBound = true;

			// While service was bound, may have missed POSITION_CHANGED or
			// TRACK_CHANGED messages
			updateSeekBar();
			// A service that is already paused when this screen binds starts the blinking time
			// display at once, since no Paused broadcast will arrive for it.
			if (audioService.getState() == AudioService.PlayState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}

			// Sync player service up with playlist
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					// The player service is idle, so set it up to play the
					// current playlist
					audioService.setPlaylist(playlist);
					// startPosition and setResume are reset here and before each later hand-over
					// in playTrack, syncServicePlaylist and the pause, stop and restart menu
					// items.
					audioService.startPosition = 0;
					audioService.setResume(false);
				} else {
					if (playlist.matches(audioServicePlaylist)) {
						// The player service is playing the current playlist
						playlist = audioServicePlaylist;
						audioService.startPosition = 0;
						audioService.setResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}

				// autoPlay is cleared once used, so a later reconnect does not start track 0
				// again.
				if (autoPlay) {
					playTrack(0);
					autoPlay = false;
				}
			}
			// Indicators are redrawn after binding because getShuffleMode and getRepeatMode fall
			// back to the service only when preferences give nothing.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the one requestWriteSettings passes when it opens the system write-settings
		// screen; the result code is not used and the permission is checked again instead.
		if (requestCode == 50) {
			// Check if user granted ACTION_MANAGE_WRITE_SETTINGS
			if (canWriteSettings()) {
				// Only a request still pending, with both group and row set, goes on to the
				// storage permission step; a refusal clears both fields.
				if (permissionRequest != -1 && permissionTrack != -1) {
					// Continue with the external storage permission request
					requestWriteStorage(permissionRequest, permissionTrack);
				}
			} else {
				permissionRequest = -1;
				permissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Builds a human-readable string describing an {@link AudioItem}
	 *
	 * @param item the item to build the string for
	 * @return the string describing the given item
	 */
	private String buildListeningText(AudioItem item) {
		// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A shareable URI is then added after a space. With an empty title only the URI
		// is used, even when it is not shareable.
		String itemText = "";
		if (item != null) {
			itemText = item.title;
			if (itemText == null || itemText.length() <= 0) {
				itemText = (item.uri != null && item.uri.length() > 0) ? item.uri : "";
			} else {
				// Construct a description of the item using the various
				// descriptive strings that are available
				String artist = item.artist;
				boolean hasArtist = (artist != null && artist.length() > 0);
				String album = item.album;
				boolean hasAlbum = (album != null && album.length() > 0);
				String year = item.year;
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					itemText += " (";
					if (hasArtist) {
						itemText += artist;
						if (hasAlbum) {
							itemText += ", " + album;
						}
						if (hasYear) {
							itemText += ", " + year;
						}
					} else if (hasAlbum) {
						itemText += album;
						if (hasYear) {
							itemText += ", " + year;
						}
					} else if (hasYear) {
						itemText += year;
					}
					itemText += ")";
				}
				if (item.hasShareableUri()) {
					if (itemText.length() > 0) {
						itemText += " ";
					}
					itemText += item.uri;
				}
			}
		}
		// itemText is formatted into the listening_to resource; a null item gives an empty
		// itemText rather than a null.
		return getString(R.string.listening_to, itemText);
	}

	/**
	 * Called when the activity is first created. This is where you should do
	 * all of your normal static set up: create views, bind data to lists, and
	 * so on. This method is passed a Bundle object containing the activity's
	 * previous state, if that state was captured. Always followed by onStart().
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio95337_activity_title);

		// Inflate just the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The control bar comes from the music_controls layout inflated into the stub's place.
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of NO_ID keeps the layout's own ids, so
			// findViewById(R.id.music_controls) later finds the inflated controls rather than the
			// stub.
			stub.setInflatedId(View.NO_ID);
			View musicControls = stub.inflate();
			// A null inflation result hides the stub so it takes no space.
			if (musicControls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play button
		if (playButton == null) {
			// Buttons are looked up only when not already cached; updatePlayPauseButtons uses the
			// same lazy lookup.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// Pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Previous button
		ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}

		// Next button
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// Shuffle indicator
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Set up recycler view and its layout manager
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list's own size does not depend on its contents, so item changes do not trigger a
		// relayout of the RecyclerView itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the theme as not yet read; the value is later used to get the app name for
		// share text.
		if (defaultTheme == -1) {
			defaultTheme = AppTheme.getDefault(this);
		}

		// See if we are resuming a dead activity with saved instance state
		boolean gettingTrackInfo = false;
		// Restores the track info dialog fields, the status line and the refresh flags. A saved
		// trackInfoItem means a track info fetch was under way; when the restored progress dialog
		// is prepared again, onPrepareDialog starts a new fetch from it.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Remember if the activity was getting detailed track info
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (trackInfoItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// setTrackTitle also stores the value back into statusText.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Load any existing saved playlist
		autoPlay = false;
		// A manager job still loading or expanding from an earlier instance will report through
		// PlaylistManagerReceiver, so no new load or build is started here.
		if (!Audio95337_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio95337_track_types,
					R.array.Audio95337_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Example: a normal start asks for a saved playlist no older than 24*60*60*1000 =
				// 86,400,000 ms, one day; while track info is shown or being fetched, 0 is sent
				// instead.
				loadPlaylist(
						showingTrackInfo || gettingTrackInfo ? 0L : 24 * 60 * 60 * 1000);
			} else {
				// Create the playlist from static resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = PLAYLIST_LOCATION;
				expander.addTracks(this,
						R.array.Audio95337_track_files,
						R.array.Audio95337_track_titles,
						R.array.Audio95337_track_descriptions,
						R.array.Audio95337_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// Without saved state the expandable flag is worked out again so the refresh item
			// appears; with saved state the restored flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio95337_track_types,
						R.array.Audio95337_track_files);
				needRefresh = playlistExpandable;
			}
			// A running expansion shows the refresh spinner, or, before the menu exists, sets
			// startProgressWhenReady so onCreateOptionsMenu shows it.
			if (Audio95337_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize ads
		AdManager.setUpAds(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// Keep track of rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Apply the default tint colors
		applyTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog alert;
		switch (id) {
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill its fields
			// and onSaveInstanceState can read its scroll position; both OK and cancel clear
			// showingTrackInfo so a restore does not reopen it.
			case DIALOG_SHOW_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				alert = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			// Cancelling stops the running info task and removes the dialog, discarding the
			// instance rather than hiding it.
			case DIALOG_GET_TRACK_INFO_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				alert = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoLoadTask != null) {
							infoLoadTask.cancel(true);
							infoLoadTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;
			}
			default:
				alert = super.onCreateDialog(id);
				break;
		}
		return alert;
	}

	/**
	 * Initialize the contents of the Activity's standard options menu.
	 *
	 * @param menu the menu to inflate the options into
	 * @return true to display the menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is pinned to the toolbar with its own icon when enabled, and removed
		// otherwise.
		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when the playlist can be refreshed; a spinner that
		// showRefreshProgress had to defer is shown now that refreshItem exists.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The running info task is cancelled and the service reference dropped; the binding itself
		// was already released in onStop.
		if (infoLoadTask != null) {
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * This hook is called whenever an item in your options menu is selected.
	 *
	 * @param item the item that was selected
	 * @return true to consume the event, else false to allow normal
	 * processing.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shuffle items leave result false so the superclass also sees them, while repeat items
		// are consumed only when a playlist exists.
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
			case R.id.goto_current_track: {
				// Scrolls only when the service plays a playlist matching this one and has a
				// current track; the index comes from the service's playlist.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
						&& audioService.hasCurrentTrack()) {
					layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				result = true;
				break;
			}
			case R.id.refresh: {
				// The list position is stored first, so the refreshList after expansion scrolls
				// back to the same row.
				savePosition();
				expandPlaylist();
				result = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					// Stop is sent as an intent with the service's stop action rather than a
					// direct call on the bound service.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			}
			case R.id.share: {
				// Create and launch sharing intent
				String listeningText = "";
				// The service's live title is preferred unless it is the no_track placeholder,
				// then a shareable URI is appended. Example: title "Song" with shareable URI "u"
				// gives listening_to("Song") followed by " u". Without a current track the
				// playlist's current item is described instead.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						listeningText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.hasShareableUri()) {
							if (listeningText.length() > 0) {
								listeningText += " ";
							}
							listeningText += currentItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningText = buildListeningText(playlist.getCurrentItem());
				}
				// With nothing to describe, the share text names the app.
				if (listeningText.length() == 0) {
					listeningText = getString(R.string.listening_to,
							AppTheme.getAppName(this, defaultTheme));
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(share);
				result = true;
				break;
			}
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		// Menu items carry the row position as their item id and the action as their group id, as
		// set in onRowMenu.
		int id = item.getItemId();
		// An id of -1 carries no row, so the superclass handles it.
		if (id != -1) {
			switch (item.getGroupId()) {
				case GROUP_SET_RINGTONE:
				case GROUP_SET_NOTIFICATION_SOUND:
				case GROUP_SET_ALARM_SOUND:
					// The group is checked again against its flag, so a hidden entry does nothing
					// even if its group arrives.
					if (showRingtoneMenu && item.getGroupId() == GROUP_SET_RINGTONE ||
							showNotificationMenu && item.getGroupId() == GROUP_SET_NOTIFICATION_SOUND ||
							showAlarmMenu && item.getGroupId() == GROUP_SET_ALARM_SOUND) {
						// On Android M and later the write-settings grant comes first, then the
						// storage permission, and only then setTrackAs.
						if (canWriteSettings()) {
							// The app has permission to write to system settings,
							// so request external storage permission next
							requestWriteStorage(item.getGroupId(), id);
						} else {
							requestWriteSettings(item.getGroupId(), id);
						}
					}
					break;
				case GROUP_SHARE_SONG: {
					// Share song
					if (showShareMenu) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								String listeningText = buildListeningText(audioItem);
								if (listeningText.length() == 0) {
									listeningText = getString(R.string.listening_to,
											AppTheme.getAppName(this, defaultTheme));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				case GROUP_TRACK_INFO: {
					// Track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							trackInfoItem = audioItem;
							// Only the item is stored here; preparing the progress dialog starts
							// the fetch.
							showDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
						}
					}
					break;
				}
				case 11: {
					// Download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// With the cache service bound the download is requested directly;
							// otherwise an intent starts the service with the URI and the autoplay
							// extra, and AudioCacheServiceReceiver plays the row when DOWNLOADED
							// or ALREADY_IN_CACHE arrives with autoplay set.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.fennorex.chilatalilbriki.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fennorex.chilatalilbriki.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.fennorex.chilatalilbriki.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				}
				case 12: {
					// Download only
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Same path as above with autoplay false, so the file is only stored.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.fennorex.chilatalilbriki.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fennorex.chilatalilbriki.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.fennorex.chilatalilbriki.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case 13: {
					// Cancel download
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case 14: {
					// Play
					playTrack(id);
					break;
				}
				case 15: {
					// Switch to
					playTrack(id);
					break;
				}
				case 16: {
					// Pause is sent only when the service plays this playlist and the row is its
					// current track.
					if (audioService != null && playlist != null &&
							playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(id)) {
						audioService.startPosition = 0;
						audioService.setResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 17: {
					// Stop follows the same rule as pause: this playlist, current row.
					if (audioService != null && playlist != null &&
							playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(id)) {
						audioService.startPosition = 0;
						audioService.setResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 18: {
					// Restart
					if (audioService != null && playlist != null) {
						boolean updated;
						// The current track is rewound in the player and its stored progress
						// reset; any other row only has its stored progress reset, which needs the
						// cache service. The list is redrawn only when one of these happened.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(id)) {
							// Restart the track
							audioService.startPosition = 0;
							audioService.setResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(id), 0);
							}
							updated = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(id), 0);
							updated = true;
						} else {
							updated = false;
						}
						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {
					// Delete
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							// Deletion goes directly to the bound cache service, or through a
							// DELETE intent when it is not bound.
							if (cacheService != null) {
								cacheService.deleteFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.fennorex.chilatalilbriki.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fennorex.chilatalilbriki.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default:
					// Unknown groups return straight away, skipping result = true below.
					return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here means the list index and current track survive even if the activity is then
		// killed.
		savePosition();
		// Cleared here and set again by onRetainCustomNonConfigurationInstance, which the system
		// calls when the activity is recreated for a configuration change.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each of the five sections (artist, album, year, stream status, description) shows its
		// heading, divider line and text only when its value is non-empty; an empty title shows
		// the track_has_no_title text instead.
		if (id == DIALOG_SHOW_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						titleText.setText(getString(R.string.track_has_no_title));
					} else {
						titleText.setText(trackInfoTitle);
					}
				}
				View artistHeadingText = trackInfoView.findViewById(R.id.artist_heading);
				View artistTextLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingText != null) {
						artistHeadingText.setVisibility(View.VISIBLE);
					}
					if (artistTextLine != null) {
						artistTextLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingText != null) {
						artistHeadingText.setVisibility(View.GONE);
					}
					if (artistTextLine != null) {
						artistTextLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeadingText = trackInfoView.findViewById(R.id.album_heading);
				View albumTextLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingText != null) {
						albumHeadingText.setVisibility(View.VISIBLE);
					}
					if (albumTextLine != null) {
						albumTextLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingText != null) {
						albumHeadingText.setVisibility(View.GONE);
					}
					if (albumTextLine != null) {
						albumTextLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeadingText = trackInfoView.findViewById(R.id.year_heading);
				View yearTextLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingText != null) {
						yearHeadingText.setVisibility(View.VISIBLE);
					}
					if (yearTextLine != null) {
						yearTextLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingText != null) {
						yearHeadingText.setVisibility(View.GONE);
					}
					if (yearTextLine != null) {
						yearTextLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeadingText = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastTextLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingText != null) {
						shoutcastHeadingText.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextLine != null) {
						shoutcastTextLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingText != null) {
						shoutcastHeadingText.setVisibility(View.GONE);
					}
					if (shoutcastTextLine != null) {
						shoutcastTextLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeadingText = trackInfoView.findViewById(R.id.description_heading);
				View descriptionTextLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingText != null) {
						descriptionHeadingText.setVisibility(View.VISIBLE);
					}
					if (descriptionTextLine != null) {
						descriptionTextLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out the
							// new text; trackInfoScrollY is 0 for a fresh dialog and the saved
							// value after a restore.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingText != null) {
						descriptionHeadingText.setVisibility(View.GONE);
					}
					if (descriptionTextLine != null) {
						descriptionTextLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO_PROGRESS) {
			// The fetch path depends on the item: a live stream asks the stream for metadata, an
			// asset is read through its file descriptor, and anything else is read from its URI.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A URI equal to lastBadHtml skips the network and shows the dialog with empty
					// stream metadata.
					if (!differsFromLastHtml(item.uri)) {
						// Same URI as the last bad response
						showTrackInfo(item, ShoutcastMetadata.empty());
					} else {
						RemoteTrackInfoTask.Listener responseListener =
								new RemoteTrackInfoTask.Listener() {
									@Override
									public void onMetadata(ShoutcastMetadata metadata) {
										showTrackInfo(item, metadata);
									}

									@Override
									public void onError(String message, int code) {
										// A failed connection (-1) or a body that does not parse (-3)
										// is remembered, so the next request for it skips the fetch.
										if (code == -1 || code == -3) {
											lastBadHtml = message;
										}
										infoLoadTask = null;
										trackInfoItem = null;
										// Removal is posted to the main-thread handler, so it runs
										// there whatever thread delivers the callback.
										if (handler != null) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
												}
											});
										}
									}
								};
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(responseListener);
						infoLoadTask = task;
						task.execute(item.uri);
					}
				} else {
					FileTrackInfoTask.ResponseListener responseListener =
							new FileTrackInfoTask.ResponseListener() {
								@Override
								public void onGotMetadata(Metadata metadata) {
									// File metadata has no stream status, so that section is
									// blanked; the description comes from the playlist item, not
									// from the file.
									removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
									trackInfoTitle = metadata.title;
									trackInfoAlbum = metadata.album;
									trackInfoArtist = metadata.artist;
									trackInfoYear = metadata.year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									trackInfoItem = null;
									showingTrackInfo = true;
									infoLoadTask = null;
									showDialog(DIALOG_SHOW_TRACK_INFO);
								}

								@Override
								public void onGotMetadataError() {
									trackInfoItem = null;
									infoLoadTask = null;
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
											}
										});
									}
								}
							};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(responseListener);
						infoLoadTask = task;
						try {
							String assetPath = item.uri;
							// The asset path is joined with the playlist folder when one is set.
							// For example, folder "music" and URI "a.mp3" give "music/a.mp3". A dialog
							// restored before the playlist is loaded takes the folder this screen's
							// playlist has, its location.
							String assetDir = playlist != null ? playlist.folder : PLAYLIST_LOCATION;
							if (assetDir != null && !"".equals(assetDir)) {
								assetPath = assetDir + "/" + assetPath;
							}
							// openFd throws IOException for a missing asset or one stored
							// compressed; the catch clears the fetch state and removes the dialog.
							AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
							task.execute(descriptor);
						} catch (IOException e) {
							e.printStackTrace();
							infoLoadTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
									}
								});
							}
						}
					} else {
						FileTrackInfoTask task = new FileTrackInfoTask(responseListener);
						infoLoadTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// With no item to fetch, as when the dialog is restored after the fetch finished,
				// the progress dialog is removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
						}
					});
				}
			}
		}
	}

	/**
	 * This hook is called whenever the options menu is being shown. It checks
	 * the submenu items that match the current shuffle and repeat modes.
	 *
	 * @param menu the menu that is about to be displayed
	 * @return true to display the menu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
			if (shuffleSubmenu != null) {
				// Marks the shuffle submenu entry matching the stored mode, so the radio group
				// opens on the right choice.
				MenuItem shuffleSubmenuItem = shuffleSubmenu.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (shuffleSubmenuItem != null) {
					shuffleSubmenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubmenu = repeatItem.getSubMenu();
			if (repeatSubmenu != null) {
				int repeatSubmenuItemId;
				// Any mode other than the three known ones checks the off entry.
				switch (getRepeatMode()) {
					case OFF:
						repeatSubmenuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatSubmenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatSubmenuItemId = R.id.repeat_mode_all;
						break;
					default:
						repeatSubmenuItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatSubmenuItem = repeatSubmenu.findItem(repeatSubmenuItemId);
				if (repeatSubmenuItem != null) {
					repeatSubmenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are checked; the manager's stored status decides whether to
		// expand again or reload the saved file with the one-day limit.
		if (playlistExpandable) {
			AdManager.refreshAds();
			PlaylistStatus status = Audio95337_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save the state of the Activity to a Bundle.
	 *
	 * @param state the Bundle containing the Activity state details.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// The item is saved only while a fetch is running; onCreate treats its presence as a fetch
		// to restart.
		if (trackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live view only while the dialog is showing;
		// otherwise the key is absent and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefresh);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Get PodcastPreferences shared preference
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio player service
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent intent = new Intent("com.fennorex.chilatalilbriki.audio.action.START",
						null, this, AudioService.class);
				intent.putExtra("com.fennorex.chilatalilbriki.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Each receiver is registered only while its field is null, and onStop nulls it after
		// unregistering, so every start registers a fresh one.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter =
					new IntentFilter("com.fennorex.chilatalilbriki.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction(
					"com.fennorex.chilatalilbriki.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.fennorex.chilatalilbriki.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.fennorex.chilatalilbriki.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.fennorex.chilatalilbriki.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter =
					new IntentFilter("com.fennorex.chilatalilbriki.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.fennorex.chilatalilbriki.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter =
					new IntentFilter("com.fennorex.chilatalilbriki.Audio95337.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.fennorex.chilatalilbriki.Audio95337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.fennorex.chilatalilbriki.Audio95337.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.fennorex.chilatalilbriki.Audio95337.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.fennorex.chilatalilbriki.Audio95337.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// The cache service is started before binding, so it keeps running after onStop unbinds.
		if (!cacheBound) {
			startService(new Intent("com.fennorex.chilatalilbriki.AudioCache.action.START", null, this, AudioCacheService.class));
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter();
			// Nine actions share one prefix; for example "DELETED" becomes
			// "com.fennorex.chilatalilbriki.AudioCache.broadcast.DELETED".
			for (String cacheAction : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
					"DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR"}) {
				cacheFilter.addAction("com.fennorex.chilatalilbriki.AudioCache.broadcast." + cacheAction);
			}
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, cacheFilter);
		}

		// Rebuild UI when returning from background
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only when it can be refreshed and no manager job is already saving
		// or expanding.
		if (playlistExpandable && !Audio95337_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		// The bound flags are reset together so the next onStart binds again.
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
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Scrap UI references
		titleView = null;
		// With seekBar null, progressUpdater stops rescheduling itself, and the next updateSeekBar
		// looks the views up again.
		seekBar = null;

		// This also clears startProgressWhenReady, so a spinner is not shown on the next menu
		// creation.
		hideRefreshProgress();
	}

	/**
	 * Applies the toolbar swatch colors to the music controls.
	 *
	 * @param toolbarBackground the toolbar background color, or -1
	 * @param primaryText       the primary text color, or -1
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarBackground, int primaryText) {
		// -1 means no swatch colour; the control bar then keeps its current background.
		if (toolbarBackground != -1) {
			swatchColor = toolbarBackground;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(swatchColor);
			}
		}

		// Apply the current theme to text views for good contrast
		applyTheme(primaryText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The AudioCacheServiceReceiver class defines a broadcast receiver for
	 * messages posted by the AudioCacheService class.
	 *
	 * @see AudioCacheService
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every cache broadcast restarts the status task and redraws the list, whatever its
			// action.
			String action = intent.getAction();
			// A finished download that was asked for with autoplay plays its row.
			if (intent.getBooleanExtra("com.fennorex.chilatalilbriki.extra.AUTOPLAY", false) && playlist != null &&
					("com.fennorex.chilatalilbriki.AudioCache.broadcast.DOWNLOADED".equals(action) ||
							"com.fennorex.chilatalilbriki.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
				// The row is found by the URI carried in FROM_URI.
				playTrack(playlist.indexOf(intent.getStringExtra("com.fennorex.chilatalilbriki.extra.FROM_URI")));
			}
			startCacheStatusTask();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The AudioServiceReceiver class defines a broadcast receiver that
	 * receives status broadcast messages posted by the {@link AudioService}
	 * class.
	 *
	 * @see AudioService
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Process messages sent to the broadcast receiver.
		 *
		 * @param context the context the receiver is running in
		 * @param intent  the intent passed to the receiver
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Player broadcasts are ignored unless the service is playing a playlist matching this
			// activity's.
			if (isPlayingPlaylist()) {
				if ("com.fennorex.chilatalilbriki.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.fennorex.chilatalilbriki.extra.STATE");
					AudioService.PlayState playState =
							AudioService.PlayState.valueOf(stateString);
					switch (playState) {
						// Stopped resets the seek bar and time, shows the play button, stops
						// blinking and clears the title unless it is already the no_track
						// placeholder.
						case Stopped: {
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinkController != null) {
								if (currentTimeView != null) {
									blinkController.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (statusText != null &&
									!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						}
						// Preparing shows the new track title and the pause button at time 0:00
						// before any position broadcast arrives.
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}
							updatePlayPauseButtons(true);
							if (blinkController != null) {
								if (currentTimeView != null) {
									blinkController.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						}
						case Playing: {
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkController != null) {
								if (currentTimeView != null) {
									blinkController.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						}
						// Paused starts the blinking time display; Playing and Stopped stop it and
						// leave the time visible.
						case Paused: {
							updatePlayPauseButtons(false);
							if (blinkController != null) {
								blinkController.start();
							}
							break;
						}
						default:
							break;
					}

					startCacheStatusTask();
					// Redraw the list so the row states match the player
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.fennorex.chilatalilbriki.broadcast.POSITION_CHANGED".equals(action)) {
					// Position broadcasts are skipped while no seek bar is cached, as after
					// onStop.
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.fennorex.chilatalilbriki.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if ("com.fennorex.chilatalilbriki.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra(
							"com.fennorex.chilatalilbriki.extra.NOW_PLAYING_TEXT");
					// An empty text shows the no_track placeholder; a non-empty text while stopped
					// blanks the title unless it is the placeholder, matching the Stopped
					// handling.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							if (audioService.getState() == AudioService.PlayState.Stopped) {
								if (statusText != null &&
										!statusText.equals(getString(R.string.no_track))) {
									nowPlayingText = "";
								}
							}
						}
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.fennorex.chilatalilbriki.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do
				} else if ("com.fennorex.chilatalilbriki.broadcast.ERROR".equals(action)) {
					// Process player service error message
					String message = intent.getStringExtra("com.fennorex.chilatalilbriki.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * The SetRingtoneReceiver class defines a broadcast receiver that
	 * receives status broadcast messages posted by the
	 * {@link SetRingtoneService} class.
	 *
	 * @see SetRingtoneService
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Process messages sent to the broadcast receiver.
		 *
		 * @param context the context the receiver is running in
		 * @param intent  the intent passed to the receiver
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fennorex.chilatalilbriki.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// The type defaults to TYPE_RINGTONE; ringtoneTypeName throws for any type other
				// than ringtone, notification or alarm.
				Toast.makeText(Audio95337.this, getString(R.string.sound_set, ringtoneTypeName(intent.getIntExtra(
						"com.fennorex.chilatalilbriki.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE))), Toast.LENGTH_LONG).show();
			} else if ("com.fennorex.chilatalilbriki.SetRingtoneService.ERROR".equals(action)) {
				Toast.makeText(Audio95337.this, intent.getStringExtra("com.fennorex.chilatalilbriki.SetRingtoneService.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * The PlaylistManagerReceiver class defines a broadcast receiver that
	 * receives status broadcast messages posted by the
	 * {@link Audio95337_PlaylistManager} class.
	 *
	 * @see Audio95337_PlaylistManager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Process messages sent to the broadcast receiver.
		 *
		 * @param context the context the receiver is running in
		 * @param intent  the intent passed to the receiver
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean restartPlayer;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist newPlaylist;
			PlaylistStatus status;
			if ("com.fennorex.chilatalilbriki.Audio95337.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Process playlist loaded message
				restartPlayer = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(playlist));
				// The new playlist takes the modes stored in preferences, not the ones it was
				// saved with.
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				newPlaylist = Audio95337_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is written back through the manager with its new modes.
					savePlaylist();
					if (restartPlayer) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlayState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if ("com.fennorex.chilatalilbriki.Audio95337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Process playlist not loaded message
				expandPlaylist();
			} else if ("com.fennorex.chilatalilbriki.Audio95337.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Process playlist expanded message
				restartPlayer = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				newPlaylist = Audio95337_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (restartPlayer) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshProgress();
			} else if ("com.fennorex.chilatalilbriki.Audio95337.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Process playlist saved message
			} else if ("com.fennorex.chilatalilbriki.Audio95337.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Process playlist manager error message
				String statusName = intent.getStringExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf needs the STATUS extra to be an exact PlaylistStatus name; only
					// ERROR_EXPANDING has an effect.
					status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Hands a newly loaded playlist to the player service, keeping the
	 * service's current track selected in it when possible.
	 *
	 * @param newPlaylist the playlist to hand to the player service
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// A service playlist that differs from this activity's and does not match the new one is
		// left alone and the method returns. Otherwise the service's current track is looked for:
		// its playlist index is kept if that entry still equals the service's current item, else
		// the new playlist is searched by item and then by URI. Example: index 3 holding the
		// current item stays 3; if index 3 no longer holds it, a match found at 5 gives 5, and no
		// match leaves the index unset.
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.checkState();
				if (!audioServicePlaylist.isSameAs(playlist)) {
					if (!audioServicePlaylist.matches(newPlaylist)) {
						return;
					}
					int currentTrack = audioServicePlaylist.getCurrentIndex();
					if (currentTrack == -1 ||
							!AudioItem.areSame(audioServicePlaylist.getItem(currentTrack),
									audioService.getCurrentItem())) {
						AudioItem currentServiceAudioItem = audioService.getCurrentItem();
						if (currentServiceAudioItem != null) {
							currentTrack = newPlaylist.indexOf(currentServiceAudioItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOf(currentServiceAudioItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The new playlist takes the service's play state before it is handed over.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Called when a list item is clicked.
	 *
	 * @param position the position of the row that was clicked
	 */
	@Override
	public void onRowClick(int position) {
		// Negative positions, such as a row no longer bound to the adapter, are ignored.
		if (position >= 0) {
			playTrack(position);
		}
	}

	/**
	 * Used to initialize a context menu.
	 *
	 * @param menu a ContextMenu object to be populated
	 * @param id   the position of the row
	 */
	@Override
	public void onRowMenu(ContextMenu menu, int id) {
		// Every entry carries the row position as its item id; the ringtone entry also needs a
		// phone radio, since setTrackAs refuses ringtones without one.
		if (playlist != null && playlist.isValidIndex(id)) {
			AudioItem item = playlist.getItem(id);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item.
				menu.add(GROUP_TRACK_INFO, id, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneMenu && isCellular()) {
				menu.add(GROUP_SET_RINGTONE, id, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(GROUP_SET_NOTIFICATION_SOUND, id, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(GROUP_SET_ALARM_SOUND, id, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(GROUP_SHARE_SONG, id, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Applies tint colors to the music controls.
	 *
	 * @param color the active tint color, or -1 to derive it from the toolbar theme
	 */
	private void applyTheme(int color) {
		// Active view tint
		if (color == -1) {
			// -1 derives the active colour as a contrast to the toolbar theme's background;
			// without a toolbar theme the previous active colour is kept.
			int headerTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (headerTheme != 0) {
				activeColor = ThemeUtils.contrastColor(
						ThemeUtils.getThemeBackground(this, headerTheme));
			}
		} else {
			activeColor = color;
		}

		// Inactive view tint, derived from the active view tint
		inactiveColor = activeColor;

		// The inactive colour is muted from the toolbar background and the active colour; without
		// a toolbar theme it equals the active colour.
		int headerTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (headerTheme != 0) {
			inactiveColor = ThemeUtils.mutedColor(
					ThemeUtils.getThemeBackground(this, headerTheme), activeColor);
		}

		// Update active views with active view tint
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator switch them to the active tint for enabled modes.
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Handles clicks on the music control buttons.
	 *
	 * @param view the view clicked
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands this playlist to the service and plays its current index, or
					// index 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.fennorex.chilatalilbriki.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fennorex.chilatalilbriki.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// While the service plays this playlist it moves to the previous track; otherwise
				// only the selection moves in the local list and nothing plays.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggle shuffle mode and save new state
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycle through repeat modes and save new state
				switch (getRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Sets the status text for the activity related to the player service.
	 *
	 * @param status the status message to display
	 */
	private void setTrackTitle(String status) {
		// statusText is kept so it can be saved, restored and compared with the no_track
		// placeholder.
		statusText = status;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(status);
		}
	}

	/**
	 * Sets the text for the total track time.
	 *
	 * @param time the time to set
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Starts playing the track at the specified list position.
	 *
	 * @param position the position in the playlist to play
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			// The index is set even when nothing else happens below.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Nothing is played unless the adapter holds an item at that position and the service is
		// bound.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fennorex.chilatalilbriki.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing titleView makes the next updateSeekBar set the title from the service
			// again.
			titleView = null;
			// When not bound yet, the same play intent is used to bind, and the connection
			// callback brings the UI up to date.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Sets the text for the current track time.
	 *
	 * @param time the time to set
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Returns the display name of a ringtone type.
	 *
	 * @param type the ringtone type
	 * @return the name to insert into messages to the user
	 */
	private String ringtoneTypeName(int type) {
		String typeName;
		switch (type) {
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
				// Types other than ringtone, notification and alarm throw
				// IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Sets the selected track as a ringtone, notification or alarm sound
	 * through the SetRingtoneService.
	 *
	 * @param id    the track selected
	 * @param type the ringtone type
	 */
	private void setTrackAs(int id, int type) {
		// The checks run in order: storage mounted, a playlist, a valid row, not a live stream,
		// and a phone radio for ringtones; each failure shows its own toast and stops.
		if (!Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			AudioItem item = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(
							R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
				} else if (!isCellular() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.fennorex.chilatalilbriki.SetRingtoneService.AUDIO_ITEM", item);
					// The playlist folder goes along so the service can find asset tracks.
					ringtoneIntent.putExtra("com.fennorex.chilatalilbriki.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.fennorex.chilatalilbriki.SetRingtoneService.RINGTONE_TYPE", type);
					startService(ringtoneIntent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	// Lifecycle controllers
	private boolean autoPlay;
	private boolean retainingInstance;

	// Dialog and context menu identifiers
	private final static int DIALOG_GET_TRACK_INFO_PROGRESS = 3;
	private final static int DIALOG_SHOW_TRACK_INFO = 2;
	private final static int GROUP_SET_RINGTONE = 1;
	private final static int GROUP_SET_NOTIFICATION_SOUND = 2;
	private final static int GROUP_SET_ALARM_SOUND = 3;
	private final static int GROUP_SHARE_SONG = 4;
	private final static int GROUP_TRACK_INFO = 6;

	// Structures
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself every 1000 ms while the service is playing, and stops once
			// playback stops or the seek bar or service is gone.
			if (audioService != null && seekBar != null) {
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				} else {
					// A position of -1 is passed to the seek bar, which clamps it to 0, while the
					// time shows 0:00.
					seekBar.setProgress(seekPosition);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheStatusTask cacheStatusTask;
	private AudioCacheServiceReceiver cacheReceiver;

	// Track info
	private boolean playlistExpandable;
	boolean showingTrackInfo;
	private volatile String lastBadHtml;
	/**
	 * Each run flips the current time view's visibility; Paused starts the controller and other
	 * states stop it.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Set when the spinner is wanted before refreshItem exists; saved with the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefresh;

	/**
	 * Loads the current playlist into the list and scrolls to the saved list
	 * position.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			// The adapter is created once; later calls only swap its playlist.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new PlaylistAdapter(this, this, this, playlist,
								R.layout.audio_list_row_audio95337));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			startCacheStatusTask();
			// The list index comes from the per-activity preferences written by savePosition.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Start playing automatically if requested and not already playing
			if (autoPlay && playlist != null && audioService != null) {
				boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
				// Autoplay starts track 0 only when the service is stopped, or paused on another
				// playlist.
				if (audioService.isStopped() ||
						audioService.isPaused() && !playingPlaylist) {
					playTrack(0);
				}
				autoPlay = false;
			}
		}
	}

	/**
	 * Gets the saved repeat mode from the preferences file.
	 *
	 * @return the repeat mode
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// The preference has the default OFF, so a value is normally found; the fallbacks apply
		// only if no preferences object is returned. valueOf needs the stored text to be an exact
		// RepeatMode name.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Gets the saved shuffle mode from the preferences file.
	 *
	 * @return the shuffle mode
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Same lookup as getRepeatMode, with SEQUENTIAL as the default.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the list position, player state and current track to the
	 * activity's preferences.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			// The first fully visible row is stored; -1, when no row is fully visible, becomes 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, listIndex);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.state.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					// commit writes synchronously before onPause or the refresh goes on.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Checks if the player service is playing this activity's playlist.
	 *
	 * @return true if the playlist is playing
	 */
	private boolean isPlayingPlaylist() {
		// Matching rather than identity is used, so an equal playlist in the service counts as
		// this one.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Checks to see if the app already has permission to modify system settings.
	 */
	private boolean canWriteSettings() {
		// Before Android M there is no write-settings grant, so it counts as granted.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				Settings.System.canWrite(this);
	}

	/**
	 * Determines if the device has a phone radio.
	 *
	 * @return true unless the device reports no phone type
	 */
	private boolean isCellular() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having a phone radio.
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the current playlist when user selects the Refresh option.
	 */
	private void expandPlaylist() {

		Intent expandIntent = new Intent("com.fennorex.chilatalilbriki.Audio95337.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio95337_PlaylistManager.class);

		// Build the initial playlist
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = PLAYLIST_LOCATION;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio95337_PlaylistManager.setCurrentPlaylist(expander.build());

		// Track resources to expand
		expandIntent.putExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95337_track_files);
		expandIntent.putExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95337_track_titles);
		expandIntent.putExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95337_track_descriptions);
		expandIntent.putExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95337_track_types);

		// Save the playlist to a file after expanding it
		expandIntent.putExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
		showRefreshProgress();
	}

	/**
	 * Sets the shuffle mode.
	 *
	 * @param message message to display when new mode is set, or null
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		Playlist audioServicePlaylist = null;
		// The local playlist is shuffled first; the service's playlist is shuffled only when its
		// order differs, so a shared instance is not shuffled twice.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// The mode is stored last, so getShuffleMode returns it from then on.
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the repeat mode.
	 *
	 * @param message message to display when new mode is set, or null
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service, the local playlist, the indicator and preferences all receive the mode.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Updates the shuffle mode indicator to show the current shuffle mode.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			// SHUFFLE keeps the current icon and only changes the tint to the active colour.
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Updates the repeat mode indicator to show the current repeat mode.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			// ONE_TRACK uses its own icon; OFF and ALL_TRACKS share one icon and differ only by
			// tint.
			switch (mode) {
				case OFF:
					view.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(activeColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(activeColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Checks whether the given URI differs from the last one that returned bad HTML.
	 *
	 * @param uri the URI to test
	 * @return true if the URI is new
	 */
	private boolean differsFromLastHtml(String uri) {
		// A null URI returns false, so it is treated like the last bad one and no fetch is made.
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Fills in the track info fields from the stream metadata and shows the
	 * track info dialog.
	 *
	 * @param item     the track
	 * @param metadata the stream metadata
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		// Fetch state is cleared at once, while the dialog text is built on the main thread.
		infoLoadTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
					String shoutcast = "";
					// The empty metadata is recognised by identity, so only the shared empty()
					// instance counts as empty.
					if (metadata != null && metadata != ShoutcastMetadata.empty()) {
						String endLine = System.getProperty("line.separator");
						// Example: item "Radio" with song "Tune" gives "Radio", a blank line, then
						// "Tune".
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + endLine + endLine + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Any non-zero stream status shows as online, followed by one line each
						// for listeners, peak, maximum and bitrate.
						shoutcast = metadata.streamStatus != 0
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline);
						shoutcast += endLine;
						shoutcast += getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners);
						shoutcast += endLine;
						shoutcast += getString(R.string.metadata_peak_listeners,
								metadata.peakListeners);
						shoutcast += endLine;
						shoutcast += getString(R.string.metadata_max_listeners,
								metadata.maxListeners);
						shoutcast += endLine;
						shoutcast += getString(R.string.metadata_bitrate,
								metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Shows a permission rationale dialog.
	 *
	 * @param message        the message to show
	 * @param clickListener  the listener for the dialog buttons
	 * @param cancelListener the listener for cancelling the dialog
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Asks the user to let the app modify system settings.
	 *
	 * @param group the context menu group of the request
	 * @param id    the track selected
	 */
	private void requestWriteSettings(int group, int id) {
		// The pending request is stored before the dialog; OK opens the system screen for this
		// package with code 50, and onActivityResult picks it up from there.
		permissionRequest = group;
		permissionTrack = id;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								permissionRequest = -1;
								permissionTrack = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.fennorex.chilatalilbriki"));
								startActivityForResult(intent, 50);
								break;
							}
							default: {
								permissionRequest = -1;
								permissionTrack = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						permissionRequest = -1;
						permissionTrack = -1;
					}
				});
	}

	/**
	 * Requests permission to write to external storage, or sets the track as
	 * a ringtone, notification or alarm sound if it is already granted.
	 *
	 * @param group the context menu group of the request
	 * @param id    the track selected
	 */
	private void requestWriteStorage(final int group, final int id) {
		// The group doubles as the permission request code, so onRequestPermissionsResult can map
		// it back to a sound type.
		permissionRequest = group;
		permissionTrack = id;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog is shown only when the system says one is needed; otherwise the
			// permission is requested at once.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE: {
										permissionRequest = -1;
										permissionTrack = -1;
										break;
									}
									case DialogInterface.BUTTON_POSITIVE: {
										// The user agreed to allow the app to write files
										ActivityCompat.requestPermissions(Audio95337.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequest);
										break;
									}
									default: {
										permissionRequest = -1;
										permissionTrack = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								permissionRequest = -1;
								permissionTrack = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
			}
		} else {
			// With the permission already granted the sound is set at once and the pending request
			// cleared.
			switch (group) {
				case GROUP_SET_RINGTONE:
					setTrackAs(id, RingtoneManager.TYPE_RINGTONE);
					break;
				case GROUP_SET_NOTIFICATION_SOUND:
					setTrackAs(id, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case GROUP_SET_ALARM_SOUND:
					setTrackAs(id, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionRequest = -1;
			permissionTrack = -1;
		}
	}

	/**
	 * Process results from permissions request.
	 *
	 * @param requestCode  the code passed to the permissions request method
	 * @param permissions  the requested permissions
	 * @param grantResults the user's permission choice
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// permissionTrack still holds the row stored before the request; both fields are cleared
		// afterwards in every case.
		switch (requestCode) {
			case GROUP_SET_RINGTONE: {
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					setTrackAs(permissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case GROUP_SET_NOTIFICATION_SOUND: {
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					setTrackAs(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case GROUP_SET_ALARM_SOUND: {
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					setTrackAs(permissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		permissionRequest = -1;
		permissionTrack = -1;
	}

	/**
	 * Updates the seekbar position, times and play/pause buttons from the
	 * player service.
	 */
	private void updateSeekBar() {
		// The seek bar is looked up again on every call, since onStop clears the cached one.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is disabled unless the service is playing this activity's playlist.
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is set only when no title view is cached, as after playTrack or
					// onStop.
					if (titleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int playerMax = audioService.getDuration();
					if (playerMax != -1) {
						setTotalTime(TimeFormatter.format(playerMax));
					} else {
						setTotalTime("0:00");
					}
					// The progress loop is started only while playing; pausing lets it end on its
					// next run.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only when the service plays this playlist; the time
				// label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar,
														  int progress, boolean fromUser) {
								if (fromUser && audioService != null) {
									if (isPlayingPlaylist()) {
										audioService.seekTo(progress);
									}
									setCurrentTime(TimeFormatter.format(progress));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}
						});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Loads the currently saved playlist, if any, from internal storage.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
		// an expansion.
		Intent loadIntent = new Intent("com.fennorex.chilatalilbriki.Audio95337.PlaylistManager.action.LOAD",
				null, this, Audio95337_PlaylistManager.class);
		loadIntent.putExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadIntent);
	}

	/**
	 * Saves the current playlist.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.fennorex.chilatalilbriki.Audio95337.PlaylistManager.action.SAVE",
				null, this, Audio95337_PlaylistManager.class);
		saveIntent.putExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist is set as the manager's current one before the save starts, so the service
		// writes this list.
		Audio95337_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Shows the indeterminate action bar progress bar, or defers it until
	 * {@link #onCreateOptionsMenu(Menu)}.
	 */
	private void showRefreshProgress() {
		// Without refreshItem the request is remembered in startProgressWhenReady for
		// onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem,
					R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Hides the indeterminate action bar progress bar.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Shows either the play or the pause button.
	 *
	 * @param playing true if the player is playing
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only when playing and the service plays this playlist, so another list
		// playing leaves the play button visible.
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Displays a toast pop-up message.
	 *
	 * @param message the message to display
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One toast is reused, so quick toggles replace its text instead of queueing more
			// toasts.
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
	 * Hands the cache to the rows and checks the cached items again in the background.
	 */
	private void startCacheStatusTask() {
		// Any previous task is cancelled before a new one starts, so only the latest result
		// redraws the list.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheStore(cacheStore);
		}
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
		}
		cacheStatusTask = new CacheStatusTask();
		cacheStatusTask.audio = this;
		cacheStatusTask.execute();
	}

	/**
	 * Checks to see if status of the cached items has changed.
	 */
	final class CacheStatusTask extends AsyncTask {
		/**
		 * Must be set before execute, since doInBackground reads the playlist and services through
		 * it.
		 */
		Audio95337 audio;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated = false;

			// Nothing is checked without both a playlist and the bound cache service.
			if (audio.playlist != null && audio.cacheService != null) {
				boolean isAvailable = ConnectivityChecker.isAvailable();
				boolean isWiFi = ConnectivityChecker.isWifi();
				if (audio.audioService != null) {
					boolean playingPlaylist = audio.playlist.matches(audio.audioService.getPlaylist());
					// When the service plays another list, items are compared with
					// AudioItem.empty(), so no row counts as current.
					AudioItem currentItem = playingPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = audio.playlist.size();

					// Update caching status of all items
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem playlistItem = audio.playlist.getItem(i);
						if (playlistItem != null) {
							String fileUri = playlistItem.uri;
							boolean playlistEntryEqualsCurrent = playlistItem.sameAs(currentItem);
							if (audio.cacheService.contains(fileUri)) {
								CacheItem cacheItem = audio.cacheService.getItem(fileUri);
								// A downloaded entry is marked not downloaded when no connection
								// is available or its file is gone. Example: with no connection,
								// every downloaded entry is marked, even if its file exists.
								if (cacheItem.downloaded) {
									// Mark the item as not downloaded if its file
									// is no longer available
									if (!isAvailable || (fileUri == null || fileUri.length() <= 0 ||
											!new File(audio.cacheService.getFilePath(fileUri)).exists())) {
										audio.cacheService.setDownloaded(fileUri, false);
										updated = true;
									}
								}
								CacheItem.CacheStatus cacheStatus = cacheItem.status;
								// On Wi-Fi a queued downloadable, non-live entry has its download
								// requested again.
								if (isWiFi && cacheStatus == CacheItem.CacheStatus.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
										// Resume downloads
										audio.cacheService.download(playlistItem.uri, false, false);
									}
								} else if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
										cacheStatus == CacheItem.CacheStatus.STREAMING) &&
										(!playingPlaylist || !playlistEntryEqualsCurrent)) {
									// Stop a cached file that no longer matches
									// the currently playing item
									audio.cacheService.setStatus(fileUri, CacheItem.CacheStatus.STOPPED);
									updated = true;
								}
							}
							// The current row's status is set on every pass while playing or
							// paused, so updated is true and the list is redrawn each time.
							if (playingPlaylist && playlistEntryEqualsCurrent) {
								if (audio.audioService.isPlaying()) {
									if (audio.audioService.isStreaming()) {
										audio.cacheService.setStatus(fileUri, CacheItem.CacheStatus.STREAMING);
										updated = true;
									} else {
										audio.cacheService.setStatus(fileUri, CacheItem.CacheStatus.PLAYING);
										updated = true;
									}
								} else if (audio.audioService.isPaused()) {
									audio.cacheService.setStatus(fileUri, CacheItem.CacheStatus.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without the player service only the downloaded flags are checked.
					int itemCount = audio.playlist.size();

					// Mark items whose files are no longer available as not
					// downloaded
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem playlistItem = audio.playlist.getItem(i);
						if (playlistItem != null) {
							String fileUri = playlistItem.uri;
							if (audio.cacheService.contains(fileUri)) {
								CacheItem cacheItem = audio.cacheService.getItem(fileUri);
								if (cacheItem.downloaded) {
									if (!isAvailable || (fileUri == null || fileUri.length() <= 0 ||
											!new File(audio.cacheService.getFilePath(fileUri)).exists())) {
										audio.cacheService.setDownloaded(fileUri, false);
										updated = true;
									}
								}
							}
						}
					}
				}
			}

			// Report whether the caching status has changed
			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread; a cancelled task leaves the list alone.
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated) {
				if (audio.recyclerView != null) {
					RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
