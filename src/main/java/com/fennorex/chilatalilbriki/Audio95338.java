/*
 * Shows one fixed audio playlist in a RecyclerView under a control bar, and drives a bound
 * AudioService by sending it start-service intents with play, pause, stop, previous and next
 * actions. The playlist is either built inline from resource arrays or loaded and expanded by
 * Audio95338_PlaylistManager, which answers through broadcasts handled by PlaylistManagerReceiver.
 * AudioCacheService is bound alongside, and CacheSyncTask brings its per-track records in line
 * with files on disk and with the service's play state. Both bindings and all four receivers live
 * from onStart to onStop. Shuffle and repeat modes are kept in a shared preferences file and
 * copied onto both the screen's playlist and the service's playlist. Row menus set ringtones
 * through SetRingtoneService after permission checks, and open a track info dialog that background
 * tasks fill.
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
import android.text.format.DateUtils;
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

import com.fennorex.chilatalilbriki.AudioService.PlayState;
import com.fennorex.chilatalilbriki.Playlist.AdvanceReason;
import com.fennorex.chilatalilbriki.Playlist.PlaylistSource;
import com.fennorex.chilatalilbriki.Playlist.RepeatMode;
import com.fennorex.chilatalilbriki.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, row-click and row-menu listener, so the control buttons and the
 * PlaylistAdapter rows all call back into this one instance.
 */
public class Audio95338 
extends AndromoActivity 
implements 
View.OnClickListener, 
PlaylistAdapter.RowClickListener, 
PlaylistAdapter.RowMenuListener {

	// ===========================================================
	// Constants
	// ===========================================================

	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the showDialog API. DIALOG_DOWNLOADING is shown first, its onPrepareDialog starts
	 * the info task, and showTrackInfo later replaces it with DIALOG_TRACK_INFO.
	 */
	static final int DIALOG_DOWNLOADING = 3;
	
	private static boolean sEnabled = true;

	/**
	 * Request code for the system write-settings screen. It is kept apart from the values 1 to 3,
	 * because those ringtone types are also used as permission request codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Static, so every instance shares one checker. isParentReachable passes it this activity and
	 * the "material" key.
	 */
	private static ParentChecker sParentChecker = new ParentChecker();
	

	// ===========================================================
	// Fields
	// ===========================================================
	
	int appTheme = -1;

	// For animating the Playlist refresh
	private MenuItem mRefreshItem;
	/**
	 * Set when startRefreshAnimation runs before the options menu exists. onCreateOptionsMenu
	 * starts the animation once mRefreshItem has been found. Kept across rotation through the
	 * saved state.
	 */
	private boolean mStartProgressWhenReady;
	/**
	 * True only for an expandable playlist. It decides whether onCreateOptionsMenu keeps or
	 * removes the refresh item.
	 */
	private boolean mNeedRefreshAction;
	
	/**
	 * Taken from the binder on connect and cleared only in onDestroy, so it stays set after an
	 * unbind. Most uses either null-check it or follow isCurrentPlaylistPlaying, which checks it.
	 */
	private AudioService mAudioService;
	/**
	 * mBindRequested stops onStart from binding a second time while a bind is still pending.
	 * onStop clears both flags together.
	 */
	private boolean mServiceBound = false;
	private boolean mBindRequested = false;

	// Items related to caching audio
	private AudioCacheService mCacheService;
	/**
	 * At most one sync runs at a time: startCacheSyncTask cancels the previous task before it
	 * starts a new one, and onStop cancels the current one.
	 */
	private CacheSyncTask mCacheSyncTask;
	private boolean mCacheBound;
	/**
	 * Holds the same object as mCacheService while the cache is bound, and is passed to the
	 * adapter as its CacheStore. It becomes null on disconnect, so rows then draw without cache
	 * data.
	 */
	private CacheStore mCacheStore;

	// Receivers registered while the activity is started
	private AudioServiceReceiver mAudioServiceReceiver;
	/**
	 * Each receiver field is non-null only while that receiver is registered. onStart registers a
	 * receiver only when its field is null, and onStop unregisters it and sets the field back to
	 * null, so a receiver is never registered twice.
	 */
	private SetRingtoneReceiver mSetRingtoneReceiver;
	private PlaylistManagerReceiver mPlaylistManagerReceiver;
	private AudioCacheServiceReceiver mAudioCacheServiceReceiver;

	// Ringtone type and row waiting for a permission answer
	private int mPendingRingtoneType = -1;
	/**
	 * -1 means no request is pending. Both pending fields go back to -1 after a grant, a denial, a
	 * negative button or a cancel.
	 */
	private int mPendingItemId = -1;
	/**
	 * Read again from PodcastPreferences in each onStart.
	 */
	private PlayerType mPlayerType = PlayerType.STREAM;
	/**
	 * The playlist this screen shows. onServiceConnected may replace it with the service's own
	 * instance when the two match, so both sides then share one object, including its index and
	 * its modes.
	 */
	private Playlist mPlaylist;
	/**
	 * Decides two things: whether onStop asks the manager to save the list, and whether onRestart
	 * reloads or re-expands it.
	 */
	private boolean mPlaylistIsExpandable;
    /**
     * One toast is reused, so quick repeated taps replace its text instead of queueing several
     * toasts.
     */
    private Toast mToast = null;

    // Preserve the background color of the toolbar
    private int mToolbarColor;
    // Text color based on the theme's toolbar_theme attribute
    private int mTextColor = 0xDFFFFFFF;
    // Text color used for indicators which are not "active"
    private int mInactiveTextColor = mTextColor;
	
	/**
	 * Used at most once: updateAdapter or onServiceConnected plays track 0 and then clears it.
	 * onCreate always sets it to false.
	 */
	private boolean mPendingAutoPlay;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in each onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int mLastRotation = -1;
	
	// ===========================================================
	// UI fields
	// ===========================================================
	
	protected RecyclerView recyclerView;
	/**
	 * Restores the scroll position from the "listIndex" preference in updateAdapter, and supplies
	 * the first fully visible row to savePosition.
	 */
	protected LinearLayoutManager layoutManager;

	// References to buttons that show/hide according to state
	private ImageButton playButton;
	/**
	 * Only one of the two buttons is visible at a time. updatePlayButtons looks them up lazily if
	 * they are still null.
	 */
	private ImageButton pauseButton;

	// These are re-fetched each time the service notifies this activity that
	// the track has changed.
	private SeekBar seekBar;
	/**
	 * These views are fetched on first use by their setters. onStop sets trackTitleView and
	 * seekBar to null, so the next start fetches fresh references.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	// For tracking the show/hide status of ringtone context menu items
	private boolean ringtoneEnabled = true;
	/**
	 * Gates the matching context menu entries in onRowMenu and their actions in
	 * onContextItemSelected. All four start out true.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	// Set this to true to show the Share icon in the action bar
	private boolean showShareAction = true;

	// For onscreen textual status
	private String statusText; 
	
	// Used for blinking the current time indicator when the music is paused
	private boolean blinkVisible = false;

	/**
	 * Created while the activity is being built, so posted runnables run on that thread. Task
	 * callbacks use it to swap the dialogs.
	 */
	private final Handler handler = new Handler();
	
	// Used when the track info dialog is rotated
    View trackInfoView;
    /**
     * Saved in onSaveInstanceState, read back in onCreate, and applied to the dialog's ScrollView
     * through a post, so the scroll happens after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

	// Used while track info is being obtained
	AudioItem mGettingTrackInfoItem;
	/**
	 * Cancelled when the progress dialog is cancelled or the activity is destroyed, and set to
	 * null by showTrackInfo when a result arrives.
	 */
	InfoLoadTask mInfoLoadTask;
	
	// Set this so the track info doesn't get tossed on resume
	boolean mShowingTrackInfo;
	
	// Remote track info is only fetched for a URL that differs from this one
	volatile String mLastBad7Html;
    
    /**
     * BlinkController runs this runnable while it is started. Each run shows or hides the
     * current-time view, then flips blinkVisible, so the next run does the opposite and a paused
     * time flashes.
     */
    private BlinkController blinkController = 
		new BlinkController(
			new Runnable() {
				@Override
				public final void run() {
					if (currentTimeView != null) {
						if (blinkVisible) {
							currentTimeView.setVisibility(View.VISIBLE);
						} else {
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						blinkVisible = ! blinkVisible;
					}
				}
			}
		);
	
	
	// ===========================================================
	// Utility methods
	// ===========================================================
	
	private String buildTrackLabel(AudioItem track) {
		// Builds "title (artist, album, year)", leaving out the missing parts. For example, title
		// "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A shareable uri is
		// added after a space. With no title, only the uri is used. Either result is wrapped in
		// the listening_to string.
		String text = "";
		if (track != null) { 
			if (track.title != null && track.title.length() > 0) {
				text = track.title;
				String artistName = track.artist;
				String albumTitle = track.album;
				String year = track.year;
				boolean hasArtist = (artistName != null && artistName.length() > 0);
				boolean hasAlbum = (albumTitle != null && albumTitle.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artistName;
						if (hasAlbum) {
							text += ", " + albumTitle;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += albumTitle;
						if (hasYear) {
							text += ", " + year;
						}
						
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (track.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += track.uri;
				}
			} else {
				if (track.uri != null && track.uri.length() > 0) {
					text = track.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}
	
	/**
	 * type 1, 2 or 3 stands for ringtone, notification sound or alarm sound. The pending fields
	 * are stored first so that the dialog callbacks and onRequestPermissionsResult can read them
	 * later.
	 */
	private void setWithStoragePermission(int type, int itemId) {
		int permission;
		
		mPendingRingtoneType = type;
		mPendingItemId = itemId;
		permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// A rationale is shown only after an earlier denial. OK requests the permission, and
			// Cancel or back clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The user has requested the permission before and denied it,
				// so show a rationale for the permission.				
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// Result handled in onRequestPermissionsResult
								ActivityCompat.requestPermissions(
									Audio95338.this, 
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									mPendingRingtoneType);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								mPendingRingtoneType = -1;
								mPendingItemId = -1;
								break;
							}
						}
					}, 
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							mPendingRingtoneType = -1;
							mPendingItemId = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(
					Audio95338.this, 
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);
			}
		} else {
			// The permission is already held, so the sound is set at once and the pending fields
			// are cleared. A type outside 1 to 3 does nothing.
			switch (type) {
			case 1:
				setSound(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setSound(itemId, RingtoneManager.TYPE_ALARM);
				break;
			}
			mPendingRingtoneType = -1;
			mPendingItemId = -1;
		}
	}
	
	
	/**
	 * The first call creates the adapter, with this activity as context and as both listeners.
	 * Later calls only swap in the current playlist. Either way, the cache sync restarts and the
	 * saved scroll row is restored. Does nothing until recyclerView exists.
	 */
	private void updateAdapter() {
		
        if (recyclerView != null) {
    		if (recyclerView.getAdapter() == null) {
    			recyclerView.setAdapter(
					new PlaylistAdapter(
						this,
						this,
						this,
						mPlaylist, 
						R.layout.audio_list_row_audio95338));
    		} else {
    			PlaylistAdapter playlistAdapter = ((PlaylistAdapter) recyclerView.getAdapter());
    			if (playlistAdapter != null) {
    				playlistAdapter.setPlaylist(mPlaylist);
    			}
    		}
    		// A new playlist needs its cache states checked again and the cache store passed to
    		// the adapter again.
    		startCacheSyncTask();
    		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
    		if (settings != null) {
    			int listIndex = settings.getInt("listIndex", 0);
    			if (layoutManager != null) {
    				layoutManager.scrollToPosition(listIndex);
    			}
    		}
    		// See if we need to autoplay the first track in the current playlist
    		if (mPendingAutoPlay && mPlaylist != null && mAudioService != null) {
    			boolean playlistsMatch = mPlaylist.matches(mAudioService.getPlaylist());
    			// Autoplay happens only if the service is stopped, or if it is paused on a
    			// different playlist. mPendingAutoPlay is cleared either way, so this is tried
    			// only once.
    			if (mAudioService.isStopped() || (mAudioService.isPaused() && ! playlistsMatch)) {
        			playTrack(0);
    			}
    			mPendingAutoPlay = false;
    		}
        }
	}

	/**
	 * The mode is stored by its enum name, and the default is OFF's name, so valueOf returns a
	 * value and the fallback chain runs only if prefs is null. An unknown stored name would make
	 * valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
	    Playlist.RepeatMode repeatMode = null;
	    SharedPreferences prefs = getSharedPreferences("com.fennorex.chilatalilbriki.AudioActivity", Context.MODE_PRIVATE);
	    if (prefs != null) {
	        repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	    }
	    if (repeatMode == null) {
	        if (mPlaylist != null) {
	            repeatMode = mPlaylist.repeatMode;
	        } else if (mAudioService != null) {
	            repeatMode = mAudioService.getRepeatMode();
	        } else {
	            repeatMode = RepeatMode.OFF;
	        }
	    }
	    return repeatMode;
	}
	
	/**
	 * OFF uses the plain icon in the muted color. ONE_TRACK uses the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the full text color, so the color shows whether repeat is
	 * on.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(mInactiveTextColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(mTextColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(mTextColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(mInactiveTextColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
	}
	
	/**
	 * Applies the mode to the service and to the screen's playlist, updates the icon, and saves
	 * the mode name under REPEAT_MODE. commit writes at once, so getRepeatMode reads the new value
	 * right away. A null or empty toastText shows no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText) {
	    if (mAudioService != null) {
	        mAudioService.setRepeatMode(repeatMode);
	    }
	    if (mPlaylist != null) {
	        mPlaylist.repeatMode = repeatMode;
	    }
	    updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.fennorex.chilatalilbriki.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
	}
	
    /**
     * Works like getRepeatMode, using the PLAYLIST_MODE key and SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.fennorex.chilatalilbriki.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (mPlaylist != null) {
                shuffleMode = mPlaylist.shuffleMode;
            } else if (mAudioService != null) {
                shuffleMode = mAudioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * SHUFFLE keeps the current icon and only recolors it to the full text color. SEQUENTIAL and
     * any other mode reset the icon and mute it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(mInactiveTextColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(mTextColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(mInactiveTextColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Reads both modes from preferences, so the icons follow the saved values rather than any
     * playlist field.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
	
    /**
     * Turning shuffle on reshuffles the screen's playlist. Turning it off only changes the mode,
     * so the current order stays.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (mAudioService != null) {
            audioServicePlaylist = mAudioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when there is no screen playlist, or when
            // hasSameOrder reports that its order differs from the screen playlist's order.
            if (shuffleMode == ShuffleMode.SHUFFLE &&
                (mPlaylist != null ? ! audioServicePlaylist.hasSameOrder(mPlaylist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.fennorex.chilatalilbriki.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

	/**
	 * Both buttons share one click listener, which must switch on `which`. Back or a touch outside
	 * the dialog goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String messageToConfirm, 
								   DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener onCancelListener
	) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(messageToConfirm)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * The pause button shows only when `playing` is true and the service holds this screen's
	 * playlist. For example, while the service plays another playlist, this screen still shows the
	 * play button.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean isCurrentPlaylistPlaying = playing && isCurrentPlaylistPlaying(); 
		
		// See if these views need to be refetched
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrentPlaylistPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrentPlaylistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Null or empty text is ignored. Otherwise the single toast is created once and its text
	 * replaced.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (mToast == null) {
				mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (mToast != null) {
				mToast.setText(text);
				mToast.show();
			}
		}
	}
	
	/**
	 * -1 means no color was supplied, so the text color is the contrast of the toolbar theme's
	 * background. The inactive color is then a muted mix against that background. The shuffle and
	 * repeat icons get the muted color until their update methods recolor them.
	 */
	private void applyThemeColors(int toolbarTextColor) {
		
        // Determine the text color for the current theme 
        if (toolbarTextColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(Audio95338.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
            	mTextColor = ThemeUtils.contrastColor(ThemeUtils.getThemeBackground(Audio95338.this, toolbarTheme));
            }
        } else {
        	mTextColor = toolbarTextColor;
        }
        
        mInactiveTextColor = mTextColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(Audio95338.this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
        	int footerColor = ThemeUtils.getThemeBackground(Audio95338.this, toolbarTheme);
        	mInactiveTextColor = ThemeUtils.mutedColor(footerColor, mTextColor);
        }
        
        // Set the toolbar contents accordingly
        ImageView imageView;
        TextView textView;
        
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
        	imageView.setColorFilter(mTextColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
        	imageView.setColorFilter(mTextColor, PorterDuff.Mode.SRC_IN);
        }
        
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
        	textView.setTextColor(mTextColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
        	textView.setTextColor(mTextColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(mTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(mTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(mInactiveTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(mInactiveTextColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
        	textView.setTextColor(mTextColor);
        }
	}
	
	/**
	 * True when the service is bound and its playlist matches this one. The play state is not
	 * checked.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (mAudioService != null && mPlaylist != null &&
				mPlaylist.matches(mAudioService.getPlaylist()));  
	}
	
	/**
	 * Sets the playlist's index, then reads the row from the adapter, so recyclerView must already
	 * exist. Without a bound service, only the index changes. Otherwise the service gets this
	 * playlist with start position 0 and no resume, and receives a play intent carrying
	 * TRACK_INDEX.
	 */
	private void playTrack(int index) {
		if (mPlaylist != null) {
			mPlaylist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
		AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (track != null) {
	        if (mAudioService != null) {
				mAudioService.setPlaylist(mPlaylist);
	            mAudioService.startPosition = 0;
	            mAudioService.setResume(false);
	            Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
	            intent.putExtra("com.fennorex.chilatalilbriki.extra.TRACK_INDEX", index);
	            startService(intent);
	            // Fetch a new title view when playing starts
	            trackTitleView = null;
	            // If the service is not bound yet, bind now, and onServiceConnected refreshes the
	            // UI when the connection arrives.
	            if (! mServiceBound) {
	        		mBindRequested = true;
	                bindService(intent, mPlayerConnection, Context.BIND_AUTO_CREATE);
	            } else {
	            	updatePlaybackUi();
	            }
	        }
		}
	}
	
	/**
	 * The view is looked up on first use, so this works both before and after onStop clears the
	 * cached references.
	 */
	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * statusText keeps the shown text, so it can be saved with the instance state and checked
	 * against no_track when playback stops.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Accepts only the three RingtoneManager types. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		String typeName = "";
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}
	
    /**
     * From API 23 on, Settings.System.canWrite decides. Older versions grant the right at install,
     * so the method returns true for them.
     */
    private boolean canWriteSettings() {
		boolean canWrite = false;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		canWrite = Settings.System.canWrite(this);
    	} else {
    		canWrite = true;
    	}
    	return canWrite;
    }
    
	/**
	 * Checks run in order: external storage must be mounted, a playlist must exist, and the index
	 * must be valid. Live streams are refused, and so is a ringtone on a device without telephony.
	 * Otherwise SetRingtoneService gets the item, the playlist folder and the type, and reports
	 * back through SetRingtoneReceiver.
	 */
	private void setSound(int itemId, int ringtoneType) {
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	 		if (mPlaylist != null) {
	 			AudioItem track = null;
	 			if (mPlaylist.isValidIndex(itemId)) {
	 				track = mPlaylist.getItem(itemId);
 				}
 				if (track != null) {
 		    		if (track.type.isLiveStream() ) {
 	 					Toast.makeText(
 	 						Audio95338.this, 
 	 						getString(
 	 							R.string.unable_to_set_live_stream,
 	 							getTypeName(ringtoneType)),
 	 						Toast.LENGTH_LONG).show();
 		    		} else if (! hasTelephony() && 
								ringtoneType == RingtoneManager.TYPE_RINGTONE) {
		 				Toast.makeText(
		 					Audio95338.this, 
		 						R.string.unable_to_set_ringtone_on_wifi,
		 					Toast.LENGTH_LONG).show();
		    		} else {
		    			Intent intent = new Intent(this, SetRingtoneService.class);
		    			intent.putExtra(
		    					"com.fennorex.chilatalilbriki.SetRingtoneService.AUDIO_ITEM", 
		    					track);
		    			intent.putExtra(
		    					"com.fennorex.chilatalilbriki.SetRingtoneService.AUDIO_FOLDER",
		    					mPlaylist.folder);
		    			intent.putExtra(
		    					"com.fennorex.chilatalilbriki.SetRingtoneService.RINGTONE_TYPE",
		    					ringtoneType);
		    			startService(intent);
		    		}
 				} else {
					Toast.makeText(Audio95338.this, 
							R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG ).show();
				}
	 		} else {
				Toast.makeText(Audio95338.this, 
						R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
	 		}
		} else {
			Toast.makeText(
				Audio95338.this, 
				getString(
					R.string.unable_to_set_no_external_storage,
					getTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Receives the bound AudioService and reconciles it with the screen's playlist.
	 */
	private ServiceConnection mPlayerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName cls, IBinder binder) {
			mAudioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
			mServiceBound = true;
			updatePlaybackUi();
            // A paused service starts the blinking, so the paused time text flashes.
            if (mAudioService.getState() == PlayState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
            }
            // See whether the playlist loaded in the UI is the same 
            // as the service's current playlist
            if (mPlaylist != null && mAudioService != null) {
            	Playlist audioServicePlaylist = mAudioService.getPlaylist();
            	// A service with no playlist, or an empty one, adopts this screen's playlist from
            	// the start.
            	if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                	mAudioService.setPlaylist(mPlaylist);
        			mAudioService.startPosition = 0;
        			mAudioService.setResume(false);
            	} else {
            		// The playlists match, so the screen takes the service's instance. Its current
            		// index and state then show in the rows, and the adapter is repointed to it.
            		if (mPlaylist.matches(audioServicePlaylist)) {
                		mPlaylist = audioServicePlaylist;
            			mAudioService.startPosition = 0;
            			mAudioService.setResume(false);
            		    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter(); 
                		if (adapter != null) {
                			adapter.setPlaylist(audioServicePlaylist);
                		}
            		}
            	}
           		if (mPendingAutoPlay) {
           			playTrack(0);
           			mPendingAutoPlay = false;
           		}
            }
            updateModeIndicators();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName cls) {
			// Only the flag is cleared. mAudioService keeps its old reference until onDestroy.
			mServiceBound = false;
		}
    };

    /**
     * On connect, asks the service to use this screen's cache file, then starts a sync so rows
     * show the cache states.
     */
    private ServiceConnection mCacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName cls, IBinder binder) {
            mCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
			mCacheBound = true;
			mCacheStore = mCacheService;
			mCacheService.requestCache("Audio95338_cache.dat");
			startCacheSyncTask();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName cls) {
			mCacheBound = false;
			mCacheStore = null;
		}
    };

    /**
     * Updates the seek bar and time text, then reposts itself every 1000 ms while the service is
     * playing. It stops by itself once playback stops. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			
			if (mAudioService != null && seekBar != null) {
				int position = mAudioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (mAudioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Reacts only when the service holds this screen's playlist, so broadcasts about another
	 * playlist leave this screen unchanged.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isCurrentPlaylistPlaying()) {
				if ("com.fennorex.chilatalilbriki.broadcast.STATE_CHANGED".equals(action)) {
					String playState = intent.getStringExtra("com.fennorex.chilatalilbriki.extra.STATE");
					// The STATE extra holds a PlayState name. valueOf throws if it is missing or
					// unknown.
					switch (AudioService.PlayState.valueOf(playState)) {
					case Preparing:
						if (mAudioService != null) {
							setTrackTitle(mAudioService.getTrackTitle());
						}
						updatePlayButtons(true);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
			            // The seek bar may have been cleared by onStop, so it is fetched again
			            // before being reset.
			            if (seekBar == null) {
			                seekBar = (SeekBar) findViewById(R.id.seekbar);
	                    }
	                    if (seekBar != null) {
	                        seekBar.setProgress(0);
	                    }
						setCurrentTime("0:00");
						updatePlayButtons(false);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// Clears the title on stop, unless the "no track" text is already showing.
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayButtons(true);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					default:
						break;
					}
					// Any state change can alter which row is playing or streaming, so the cache
					// states are synced again and all rows redrawn.
					startCacheSyncTask();
			        RecyclerView.Adapter adapter = recyclerView.getAdapter();
			        if (adapter != null) {
			            adapter.notifyDataSetChanged();
			        }
				} else if ("com.fennorex.chilatalilbriki.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra(
							"com.fennorex.chilatalilbriki.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if ("com.fennorex.chilatalilbriki.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.fennorex.chilatalilbriki.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. While the service is stopped and a real title
					// is shown, the new text is replaced by "", so stale text does not come back
					// after a stop.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (mAudioService != null) {
						if (mAudioService.getState() == PlayState.Stopped) {
							if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
					setTrackTitle(nowPlayingText);
				} else if (! "com.fennorex.chilatalilbriki.broadcast.TRACK_CHANGED".equals(action) &&
						"com.fennorex.chilatalilbriki.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.fennorex.chilatalilbriki.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}
	
	/**
	 * The activity is passed in through the field, set before execute. doInBackground reads the
	 * activity's playlist and services from the worker thread.
	 */
	class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		
		Audio95338 activity;
		
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean reloadUI = false;
			if (activity.mPlaylist != null && activity.mCacheService != null) {
				boolean storageAvailable = ConnectivityChecker.isAvailable();
				boolean isConnectionAllowedForDownload = ConnectivityChecker.isWifi();
				if (activity.mAudioService != null) {
					// When the playlists differ, each row is compared with AudioItem.empty()
					// instead of the service's current item.
					boolean playlistsMatch = activity.mPlaylist.matches(activity.mAudioService.getPlaylist()); 
					AudioItem currentTrack = 
							playlistsMatch ?
									activity.mAudioService.getCurrentItem() :
									AudioItem.empty();
					for (int i = 0, size = activity.mPlaylist.size(); i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem track = activity.mPlaylist.getItem(i);
						if (track != null) {
							String fromUri = track.uri;
							CacheItem cacheItem;
							boolean isCurrentTrack = track.sameAs(currentTrack);
							// A record marked downloaded whose file is gone, or whose storage is
							// unavailable, is marked not downloaded again.
							if (activity.mCacheService.contains(fromUri)) {
								cacheItem = activity.mCacheService.getItem(fromUri);
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (storageAvailable &&
										activity.mCacheService != null &&
										fromUri != null &&
										fromUri.length() > 0 &&
										new File(activity.mCacheService.getFilePath(fromUri)).exists()
									) {
										fileExists = true;
									}
									if (! fileExists) {
										activity.mCacheService.setDownloaded(fromUri, false);
										reloadUI = true;
									}
								}
								// Re-queue the queued item if downloads are currently enabled
								CacheItem.CacheStatus cacheStatus = cacheItem.status;
								// Queued items are sent to download again only when
								// ConnectivityChecker.isWifi is true, and only if the track can be
								// downloaded and is not a live stream.
								if (isConnectionAllowedForDownload &&
									cacheStatus == CacheItem.CacheStatus.QUEUED) {
									if (track.isDownloadable() && ! track.type.isLiveStream()) {
										activity.mCacheService.download(track.uri, false, false);
									}
								} else if (cacheStatus == CacheItem.CacheStatus.PLAYING ||
									cacheStatus == CacheItem.CacheStatus.STREAMING) {
									if (! playlistsMatch || ! isCurrentTrack) {
										activity.mCacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
										reloadUI = true;
									}
								}
							}
							// The current row takes its mark from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (playlistsMatch && isCurrentTrack) {
								if (activity.mAudioService.isPlaying()) {
									if (activity.mAudioService.isStreaming()) {
										activity.mCacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
										reloadUI = true;
									} else {
										activity.mCacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
										reloadUI = true;
									}
								} else if (activity.mAudioService.isPaused()) {
									activity.mCacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
									reloadUI = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only the downloaded-file check runs, and play
					// marks are left as they are.
					for (int i = 0, size = activity.mPlaylist.size(); i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem track = activity.mPlaylist.getItem(i);
						if (track != null) {
							String fromUri = track.uri;
							if (activity.mCacheService.contains(fromUri)) {
								CacheItem cacheItem = activity.mCacheService.getItem(fromUri);
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (storageAvailable &&
										activity.mCacheService != null &&
										fromUri != null &&
										fromUri.length() > 0 &&
										new File(activity.mCacheService.getFilePath(fromUri)).exists()
									) {
										fileExists = true;
									}
									if (! fileExists) {
										activity.mCacheService.setDownloaded(fromUri, false);
										reloadUI = true;
									}
								}
								
							}
						}
					}
				}
			}
			return reloadUI;
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// The adapter is redrawn only when the sync changed a record. A cancelled task changes
			// nothing here.
			if (! isCancelled()) {
				boolean reloadUI = result.booleanValue();
				if (reloadUI) {
					if (activity.recyclerView != null) {
					    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				
			}
		}
		
	}

    /**
     * Each cache broadcast triggers a new sync and a full redraw of the rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A finished download that was asked for with autoplay plays its row.
			if (intent.getBooleanExtra("com.fennorex.chilatalilbriki.extra.AUTOPLAY", false) && mPlaylist != null &&
				("com.fennorex.chilatalilbriki.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.fennorex.chilatalilbriki.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
				// A download asked for with autoplay plays the row whose uri matches FROM_URI.
				playTrack(mPlaylist.indexOf(intent.getStringExtra("com.fennorex.chilatalilbriki.extra.FROM_URI")));
			}
			startCacheSyncTask();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
    }

	/**
	 * Hands the cache to the rows and brings its records in line in the background.
	 */
	private void startCacheSyncTask() {
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheStore(mCacheStore);
		}
		// cancel(true) also interrupts the worker. doInBackground checks isCancelled before each
		// row.
		if (mCacheSyncTask != null) {
			mCacheSyncTask.cancel(true);
		}
		mCacheSyncTask = new CacheSyncTask();
		mCacheSyncTask.activity = this;
		mCacheSyncTask.execute();
	}

	
	/**
	 * Shows the result that SetRingtoneService broadcasts. A missing type extra is read as a
	 * ringtone.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fennorex.chilatalilbriki.SetRingtoneService.RINGTONE_SET".equals(action)) {
				Toast.makeText(Audio95338.this, getString(R.string.sound_set, getTypeName(intent.getIntExtra(
					"com.fennorex.chilatalilbriki.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE))), Toast.LENGTH_LONG).show();
			} else if ("com.fennorex.chilatalilbriki.SetRingtoneService.ERROR".equals(action)) {
				Toast.makeText(Audio95338.this, intent.getStringExtra("com.fennorex.chilatalilbriki.SetRingtoneService.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
			}
		}
		
	}

	/**
	 * Handles the manager's answers to LOAD, EXPAND and SAVE.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fennorex.chilatalilbriki.Audio95338.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// True when the service has no playlist, or its playlist matches the old screen
				// playlist. False while the service is not bound.
				boolean wasAudioServicePlaylistCurrent = 
					mAudioService != null ?
						mAudioService.getPlaylist() == null ||
						mAudioService.getPlaylist().matches(mPlaylist) : 
						false;
				// The modes are read before the swap, so the loaded playlist keeps the modes the
				// user chose rather than those in the saved file.
				RepeatMode oldRepeatMode = getRepeatMode();
				ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio95338_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					mPlaylist = loadedPlaylist;
					mPlaylist.repeatMode = oldRepeatMode;
					mPlaylist.shuffleMode = oldShuffleMode;
				    updatePlaylistIndexFromAudioService(mPlaylist);
					updateAdapter();
					updateModeIndicators();
					// The manager is asked to save at once, so the list it holds is this instance.
					requestSavePlaylist();
					if (wasAudioServicePlaylistCurrent) {
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.startPosition = 0;
					}
					updatePlaybackUi();
					if (mAudioService != null && isCurrentPlaylistPlaying()
							&& mAudioService.getState() == PlayState.Paused) {
						if (blinkController != null) {
    						blinkController.start();
						}                        
                    }
				}
			} else if ("com.fennorex.chilatalilbriki.Audio95338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The manager found no saved list, or none recent enough, so the list is built
				// again from the resources.
				expandPlaylist();
			} else if ("com.fennorex.chilatalilbriki.Audio95338.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasAudioServicePlaylistCurrent = 
					mAudioService != null ?
						mAudioService.getPlaylist() == null ||
						mAudioService.getPlaylist().matches(mPlaylist) : 
						false;
				RepeatMode oldRepeatMode = getRepeatMode();
				ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio95338_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					mPlaylist = loadedPlaylist;
					mPlaylist.repeatMode = oldRepeatMode;
					mPlaylist.shuffleMode = oldShuffleMode;
				    updatePlaylistIndexFromAudioService(mPlaylist);
					updateAdapter();
					updateModeIndicators();
					if (wasAudioServicePlaylistCurrent) {
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.startPosition = 0;
					}
				}
				// The spinner stops whether or not a playlist came back.
				stopRefreshAnimation();
			} else if (! "com.fennorex.chilatalilbriki.Audio95338.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
					"com.fennorex.chilatalilbriki.Audio95338.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					// Only an expansion error stops the refresh spinner. Other errors are ignored.
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
				
			}
		}
	}

    /**
     * Sets the playlist's index to the audio service's current track and
     * hands the playlist to the service.
     */
    private void updatePlaylistIndexFromAudioService(Playlist playlist) {
        if (mAudioService != null && playlist != null) {
            Playlist servicePlaylist = mAudioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The index is recovered only when the service's playlist is not the same instance
                // but matches. A service playlist that does not match leaves everything unchanged.
                if (! servicePlaylist.isSameAs(mPlaylist)) {
                    if (! servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item is the service's current
                    // item. Otherwise the current item is looked up in the new list, first as an
                    // item and then by its uri. An index that is still -1 leaves the new list's
                    // index as it was.
                    if (index == -1 ||
                        ! AudioItem.areSame(servicePlaylist.getItem(index), mAudioService.getCurrentItem())) {
                        AudioItem item = mAudioService.getCurrentItem(); 
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's play state, so its rows show the right status.
                playlist.state = mAudioService.getState();
            }
            // The service always ends up holding the new list, with start position 0, including
            // when it had no playlist before.
            mAudioService.setPlaylist(playlist);
            mAudioService.startPosition = 0;
        }
    }

    /**
     * Saves the first fully visible row, using 0 when there is none, together with the playlist
     * state and current index. These go into this activity's own preferences.
     */
    private void savePosition() {
        
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit(); 
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.state.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager is first seeded with an empty playlist that carries this screen's id, source,
     * modes and class. The intent then names the four track resource arrays and the JSON file.
     * SAVE_AFTER_EXPANDING asks for the result to be written as soon as it is expanded, and the
     * answer arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        
        Intent intent = 
            new Intent(
                "com.fennorex.chilatalilbriki.Audio95338.PlaylistManager.action.EXPAND", null, 
                getApplicationContext(), 
                Audio95338_PlaylistManager.class
            );
        
    	Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    	builder.id = "Audio95338/playlist_529691_550641_95338";
    	builder.source = PlaylistSource.AUTOMATIC;
    	builder.shuffleMode = getShuffleMode();
    	builder.repeatMode = getRepeatMode();
    	builder.activityClassName = getClass().getName();
    	Audio95338_PlaylistManager.setLoadedPlaylist(builder.build());
        
        intent.putExtra(
            "com.fennorex.chilatalilbriki.PlaylistManager.extra.FILES_RES_ID", 
            R.array.Audio95338_track_files
        );
        intent.putExtra(
            "com.fennorex.chilatalilbriki.PlaylistManager.extra.TITLES_RES_ID", 
            R.array.Audio95338_track_titles
        );
        intent.putExtra(
            "com.fennorex.chilatalilbriki.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
            R.array.Audio95338_track_descriptions
        );
        intent.putExtra(
            "com.fennorex.chilatalilbriki.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
            R.array.Audio95338_track_types
        );    
        intent.putExtra(
            "com.fennorex.chilatalilbriki.PlaylistManager.extra.FILENAME", 
            "Audio95338_playlist.json"
        );    
        intent.putExtra(
        	"com.fennorex.chilatalilbriki.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
        	true
        );
        startService(intent);
        // May only mark the animation as pending, if the menu item is not there yet.
        startRefreshAnimation();
    }

    
    /**
     * howOld is the maximum accepted age of the saved JSON in milliseconds. 0 accepts any age, and
     * 86400000 is one day. The answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long howOld) {
    	
        Intent intent = 
            new Intent(
                "com.fennorex.chilatalilbriki.Audio95338.PlaylistManager.action.LOAD", null, 
                this, 
                Audio95338_PlaylistManager.class
            );
        
        intent.putExtra(
            "com.fennorex.chilatalilbriki.PlaylistManager.extra.FILENAME", 
            "Audio95338_playlist.json"
        );    
        // The manager compares this age with the saved file's age.
        intent.putExtra(
        	"com.fennorex.chilatalilbriki.PlaylistManager.extra.MAX_AGE_MILLISECS", 
        	howOld
        );
        startService(intent);
    }


	private void requestSavePlaylist() {
        
    	Intent intent = 
        	new Intent(
            	"com.fennorex.chilatalilbriki.Audio95338.PlaylistManager.action.SAVE", null, 
            	this, 
            	Audio95338_PlaylistManager.class
        	);
    	
    	intent.putExtra(
            "com.fennorex.chilatalilbriki.PlaylistManager.extra.FILENAME", 
            "Audio95338_playlist.json"
        );
    	// The manager saves the list it holds, so this playlist is handed to it before the request
    	// is sent.
    	Audio95338_PlaylistManager.setLoadedPlaylist(mPlaylist);
    	startService(intent);
	}
	
	/**
	 * The seek bar is fetched fresh on every call. It is enabled only while the service holds this
	 * playlist. Max comes from the duration, and progress from the position, with -1 shown as
	 * "0:00". While playing, the periodic updater is started.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (mAudioService != null && isCurrentPlaylistPlaying()) {
		
				seekBar.setEnabled(true);
		
                if (mAudioService.hasCurrentTrack()) {
                    seekBar.setMax(mAudioService.getDuration());
                    // The title is set only when the view was cleared, as playTrack and onStop do,
                    // so a broadcast title already shown is not overwritten.
                    if (trackTitleView == null) {
                    	setTrackTitle(mAudioService.getTrackTitle());
                    }
                    int position = mAudioService.getPosition(); 
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
						setCurrentTime("0:00");
                    }
                    int duration =  mAudioService.getDuration();	
                    if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
                    } else {
						setTotalTime("0:00");
                    }
					if (mAudioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
		        // A user drag seeks the service only if it still holds this playlist. The time
		        // text follows the drag either way.
		        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		
		            @Override
		            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		            	if (fromUser) {
		            		if (mAudioService != null) {
		            			if (isCurrentPlaylistPlaying()) {
									mAudioService.seekTo(progress);
		            			}
								setCurrentTime(TimeFormatter.format(progress));
							}
		            	}
		            }

		            @Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
		            
		            }

		            @Override
		            public final void onStopTrackingTouch(SeekBar seekBar) {
		            
		            }
		        });
		        // Reached only when mAudioService was checked to be non-null above.
		        updatePlayButtons(mAudioService.isPlaying());
			} else {
				// Another playlist, or no service: the seek bar is disabled and its progress left
				// as it is.
				seekBar.setEnabled(false);
			}
		}
	}
	
	// ===========================================================
	// Listeners
	// ===========================================================

	@Override
	public void onClick(View view) {

		// Every button sends the service an intent through startService. Before the service is
		// bound, play, pause and stop do nothing.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
 				if (mAudioService != null) {
 					mAudioService.setPlaylist(mPlaylist);
		            mAudioService.startPosition = 0;
		            Intent intent = new Intent(mAudioService.getPlayAction(), null, Audio95338.this, mAudioService.getClass());
 					// Plays the screen's current index, and index 0 when there is no playlist.
 					int itemId = mPlaylist != null ? mPlaylist.getCurrentIndex() : 0;
		            intent.putExtra("com.fennorex.chilatalilbriki.extra.TRACK_INDEX", itemId);
		            intent.putExtra("com.fennorex.chilatalilbriki.extra.PLAYER_TYPE", 0);
		            startService(intent);
 				}
			}  else if (id == R.id.pause) {
 				if (mAudioService != null) {
		            Intent intent = new Intent(mAudioService.getPauseAction(), null, Audio95338.this, mAudioService.getClass());
		            startService(intent);
 				}
			} else if (id == R.id.stop) {
 				if (mAudioService != null) {
		            Intent intent = new Intent(mAudioService.getStopAction(), null, Audio95338.this, mAudioService.getClass());
		            startService(intent);
 				}
			} else if (id == R.id.prev) {
				// Go to the previous item while in the main UI 
				// if the current mPlaylist isn't playing
				if (isCurrentPlaylistPlaying()) {
		            Intent intent = new Intent(mAudioService.getPreviousAction(), null, Audio95338.this, mAudioService.getClass());
		            startService(intent);
				} else {
					if (mPlaylist != null) {
						mPlaylist.previous();
					    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
					} else {
						Toast.makeText(Audio95338.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Go to the next item while in the main UI 
				// if the current mPlaylist isn't playing
				if (isCurrentPlaylistPlaying()) {
		            Intent intent = new Intent(mAudioService.getNextAction(), null, Audio95338.this, mAudioService.getClass());
		            startService(intent);
				} else {
					if (mPlaylist != null) {
						mPlaylist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
					} else {
						Toast.makeText(Audio95338.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
			    // Switches between the two shuffle modes, starting from the value saved in
			    // preferences.
			    if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
			        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			    } else {
			        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			    }
			} else if (id == R.id.indicator_repeat) {
			    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast
			    // for each step.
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
	
	@Override
	public final void onRowClick(int position) {
		// RecyclerView reports -1 for a row without a position, so negative values are ignored.
		if (position >= 0) {
			playTrack(position);
		}
	}

	@Override
	public final void onRowMenu(ContextMenu menu, int itemId) {
		// The menu group id selects the action and the item id holds the row index, which
		// onContextItemSelected reads back. Group 6 is track info, 1 ringtone (shown only with
		// telephony), 2 notification, 3 alarm, and 4 share.
		if (mPlaylist != null && mPlaylist.isValidIndex(itemId)) {
			AudioItem track = mPlaylist.getItem(itemId);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(
					6, 
					itemId, 
					0, 
					R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, itemId, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		
		// Use the row that got pressed, not the current playing track
		int itemId = item.getItemId();
		// The item id is the row index of the pressed row, not the playing track. Groups 11 to 19
		// handle the cache and playback actions for that row.
		if (itemId != -1) {
			switch (item.getGroupId()) {
			case 1:  // Set as ringtone
				if (ringtoneEnabled) {
					// Without the write-settings right, the user is first sent to the system
					// settings screen, and onActivityResult continues the request.
					if (canWriteSettings()) {
						setWithStoragePermission(1, itemId);
					} else {
						requestWriteSettingsAndSet(1, itemId);
					}
				}
				handled = true;
				break;
			case 2:  // Set as notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setWithStoragePermission(2, itemId);
					} else {
						requestWriteSettingsAndSet(2, itemId);
					}
				}
				handled = true;
				break;
			case 3:  // Set as alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setWithStoragePermission(3, itemId);
					} else {
						requestWriteSettingsAndSet(3, itemId);
					}
				}
				handled = true;
				break;
			case 4:  // Share
				if (shareEnabled) {
					Intent intent = null;
					if (mPlaylist != null) {
						AudioItem track = mPlaylist.getItem(itemId);
						if (track != null) {
							// The label always includes the listening_to text, so it is not empty
							// and the app-name fallback is not reached.
							String shareTitle = buildTrackLabel(track);
							if (shareTitle.length() == 0) {
								shareTitle = getString(
									R.string.listening_to,
									AppTheme.getAppName(Audio95338.this, appTheme));
							}
			               intent = new Intent(Intent.ACTION_SEND);
	                       intent.setType("text/plain");
			               intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
						} else {
							Toast.makeText(Audio95338.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
							intent = null;
						}
					} else {
						Toast.makeText(Audio95338.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null) {
		               startActivity(intent);
					}
				}
				handled = true;
				break;
			case 6:  // Track info
				if (mPlaylist != null) {
					AudioItem track = mPlaylist.getItem(itemId);
					if (track != null) {
						// Only the progress dialog is shown here. Its onPrepareDialog starts the
						// task that loads the info.
						mGettingTrackInfoItem = track;
						showDialog(DIALOG_DOWNLOADING);
					}
				}
				handled = true;
				break;
			case 11: // Start cache with player
				if (mPlaylist != null) {
                    AudioItem track = mPlaylist.getItem(itemId);
                    if (track != null && track.isDownloadable() &&
                    	! track.type.isLiveStream()
                    ) {
		                // The bound service is called directly. Otherwise a DOWNLOAD intent with
		                // AUTOPLAY true is sent, and AudioCacheServiceReceiver plays the row when
		                // DOWNLOADED or ALREADY_IN_CACHE arrives. Case 12 sends the same request
		                // with autoplay off.
		                if (mCacheService != null) {
		                	mCacheService.download(track.uri, false, true);
		                } else {
		                    Intent intent = new Intent(
		                		"com.fennorex.chilatalilbriki.AudioCache.action.DOWNLOAD", 
		                		null,
		                		getApplicationContext(),
		                		AudioCacheService.class);
		                    intent.putExtra("com.fennorex.chilatalilbriki.extra.FROM_URI", track.uri);
		                    intent.putExtra("com.fennorex.chilatalilbriki.extra.AUTOPLAY", true);
		                    startService(intent);
		                }
                    }
                }
				handled = true;
				break;
			case 12: // Start cache
				if (mPlaylist != null) {
                    AudioItem track = mPlaylist.getItem(itemId);
                    if (track != null && track.isDownloadable() &&
                        ! track.type.isLiveStream()
                    ) {
		                if (mCacheService != null) {
		                	mCacheService.download(track.uri, false, false);
		                } else {
		                    Intent intent = new Intent(
		                		"com.fennorex.chilatalilbriki.AudioCache.action.DOWNLOAD", 
		                		null,
		                		getApplicationContext(),
		                		AudioCacheService.class);
		                    intent.putExtra("com.fennorex.chilatalilbriki.extra.FROM_URI", track.uri);
		                    intent.putExtra("com.fennorex.chilatalilbriki.extra.AUTOPLAY", false);
		                    startService(intent);
		                }
                    }
                }
				handled = true;
				break;
			case 13: // Stop cache
				if (mPlaylist != null && mCacheService != null) {
                    AudioItem track = mPlaylist.getItem(itemId);
                    if (track != null) {
	                	mCacheService.cancelDownload(track.uri);
                    }
                }
				handled = true;
				break;
			case 14: // Play
				playTrack(itemId);
				handled = true;
				break;
			case 15: // Stream
				playTrack(itemId);
				handled = true;
				break;
			case 16: // Pause at item
				if (mAudioService != null && mPlaylist != null) {
					// Pause, stop and restart act only when the service holds this playlist and
					// the row is its current track.
					boolean canPause = mPlaylist.matches(mAudioService.getPlaylist()) && mPlaylist.isCurrent(itemId); 
	 				if (canPause) {
	 					mAudioService.startPosition = 0;
	 					mAudioService.setResume(false);
	 			        Intent intent = 
	 			        	new Intent(
	 			        		mAudioService.getPauseAction(), null,
	 			        		this,
	 			        		mAudioService.getClass()
	 			        	);
			            startService(intent);
		            }
                }
				handled = true;
				break;
			case 17: // Stop at item
				if (mAudioService != null && mPlaylist != null) {
					boolean canStop = mPlaylist.matches(mAudioService.getPlaylist()) && mPlaylist.isCurrent(itemId); 
	 				if (canStop) {
	 					mAudioService.startPosition = 0;
	 					mAudioService.setResume(false);
	 			        Intent intent = 
	 			        	new Intent(
	 			        		mAudioService.getStopAction(), null,
	 			        		this,
	 			        		mAudioService.getClass()
	 			        	);
			            startService(intent);
		            }
                }
				handled = true;
				break;
			case 18: // Restart
				if (mAudioService != null && mPlaylist != null) {
					boolean needUpdate = false;
					boolean canRestart = mPlaylist.matches(mAudioService.getPlaylist()) && mPlaylist.isCurrent(itemId); 
	 				// For the current row, the service seeks to 0 and the row's cache progress is
	 				// reset. For any other row, only the cache progress is reset, if the cache is
	 				// bound.
	 				if (canRestart) {
	 					mAudioService.startPosition = 0;
	 					mAudioService.setResume(false);
			            mAudioService.seekTo(0);
			            if (mCacheService != null) {
				            mCacheService.setProgress(mPlaylist.getUri(itemId), 0);
			            }
						needUpdate = true;
				    } else if (mCacheService != null) {
				        mCacheService.setProgress(mPlaylist.getUri(itemId), 0);
				        needUpdate = true;
				    }
					if (needUpdate) {
	                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
				            adapter.notifyDataSetChanged();
						}
					}
                }
				handled = true;
				break;
			case 19: // Delete
				if (mPlaylist != null) {
                    AudioItem track = mPlaylist.getItem(itemId);
                    if (track != null) {
		                // The file is deleted through the bound cache, or through a DELETE intent
		                // to the cache service when it is not bound.
		                if (mCacheService != null) {
		                	mCacheService.deleteFile(track.uri);
		                } else {
		                    Intent intent = new Intent(
		                		"com.fennorex.chilatalilbriki.AudioCache.action.DELETE", 
		                		null,
		                		getApplicationContext(),
		                		AudioCacheService.class);
		                    intent.putExtra("com.fennorex.chilatalilbriki.extra.FROM_URI", track.uri);
		                    startService(intent);
		                }
                    }
                }
				handled = true;
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// The share item is pinned to the action bar or removed. The refresh item exists only for
		// expandable lists, and a spinner that was left pending starts now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share); 
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (mNeedRefreshAction) {
			mRefreshItem = menu.findItem(R.id.refresh);
    		if (mStartProgressWhenReady) {
		    	startRefreshAnimation();
			}			
		} else {
			mRefreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Ticks the submenu entries that match the saved shuffle and repeat modes each time the
		// menu opens.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(
					getShuffleMode() == ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int checkedId;
				switch (getRepeatMode()) {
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
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Repeat entries change the mode only when a playlist exists. Shuffle entries apply their
		// mode but leave handled false, so the super call still receives them.
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
			    if (mPlaylist != null) {
			        setRepeatMode(RepeatMode.OFF, null);
			    } else {
			        handled = false;
			    }
				break;
			case R.id.repeat_mode_single:
			    if (mPlaylist != null) {
			        setRepeatMode(RepeatMode.ONE_TRACK, null);
			    } else {
			        handled = false;
			    }
				break;
			case R.id.repeat_mode_all:
			    if (mPlaylist != null) {
			        setRepeatMode(RepeatMode.ALL_TRACKS, null);
			    } else {
			        handled = false;
			    }
				break;
			case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
				break;
			case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
				break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                break;
			case R.id.goto_current_track:
				// Scrolls to the service's current index, only when the service holds this
				// playlist and has a track.
				if (isCurrentPlaylistPlaying() && mAudioService.hasCurrentTrack()) {
					layoutManager.scrollToPosition(mAudioService.getPlaylist().getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.stop:
				if (mAudioService != null) {
					Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
			        startService(intent);
				}
				break;
			case R.id.share:
                // The share text is built from the service's current title and shareable uri.
                // Without a current track, it falls back to the label of the screen's current
                // item. If the text is still empty, the app name is used.
                String shareText = "";
			    if (mAudioService != null && mAudioService.hasCurrentTrack()) {
                    String trackTitle = mAudioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            ! trackTitle.equals(getString(R.string.no_track))
                    ) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = mAudioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
			    } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                    shareText = buildTrackLabel(mPlaylist.getCurrentItem());
			    }
                if (shareText.length() == 0) {
	                shareText = 
	                    getString(
	                    	R.string.listening_to, 
	                    	AppTheme.getAppName(Audio95338.this, appTheme)
	               );
                }
		        Intent intent = new Intent(Intent.ACTION_SEND);
		        intent.setType("text/plain");
		        intent.putExtra(Intent.EXTRA_TEXT, shareText);
		        startActivity(intent);
                break;
			default:
				handled = false;
				break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}


	// ===========================================================
	// Dialogs
	// ===========================================================


	@Override
	protected Dialog onCreateDialog(int id) {
		
		// Dialogs are created once and then reused. onPrepareDialog fills them each time they are
		// shown.
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept, so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(Audio95338.this).inflate(R.layout.audio_track_info, null);
				dialog =
					new android.support.v7.app.AlertDialog.Builder(Audio95338.this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int which) {
										mShowingTrackInfo = false;
									}
							  })
						.setOnCancelListener(new DialogInterface.OnCancelListener() { 
									@Override
									public final void onCancel(DialogInterface dialog) {
										mShowingTrackInfo = false;
									}
							  })
						.create();
				break;
			case DIALOG_DOWNLOADING:
				{
					// Cancelling stops the info task and removes the dialog, so the next
					// showDialog builds it again. With no task running, a cancel leaves the fields
					// as they are.
					ProgressDialog downloadingDialog = new ProgressDialog(Audio95338.this);
					dialog = downloadingDialog;
					
					downloadingDialog.setMessage(getString(R.string.getting_track_info));
					downloadingDialog.setIndeterminate(true);
					downloadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								if (mInfoLoadTask != null) {
									mInfoLoadTask.cancel(true);
									mInfoLoadTask = null;
									mGettingTrackInfoItem = null;
									removeDialog(DIALOG_DOWNLOADING);
								}
							}
						});
					break;
				}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			// Filled only while mShowingTrackInfo is set. Each section, with its heading, divider
			// line and text, is hidden when its value is empty.
			if (mShowingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						 titleTextView.setText(trackInfoTitle);
					} else {
						 titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				// Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				
				// Album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				
				// Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				
				// Shoutcast
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				
				// Description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// This way of doing it requires a final var
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(
								new Runnable() { 
									@Override
									public void run() { 
										scrollView.scrollTo(0, trackInfoScrollY); 
									} 
								}
							);
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_DOWNLOADING) {
			
			// Chooses the loader by track type: remote stream metadata, an asset file descriptor,
			// or a plain file uri. Each loader reports back through a callback that ends in
			// showTrackInfo.
			final AudioItem track = mGettingTrackInfoItem;
			if (track != null) {
				if (track.type.isLiveStream()) {
					// Stream metadata is fetched only for a uri other than mLastBad7Html. The same
					// uri goes straight to showTrackInfo with empty metadata.
					if (isNewUrl(track.uri)) {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(
								new Audio95338ShoutcastListener(this, track));
						mInfoLoadTask = remoteTask;
						remoteTask.execute(track.uri);
					} else {
						showTrackInfo(track, ShoutcastMetadata.empty());
					}
				} else {
					FileTrackInfoTask.ResponseListener callback = new Audio95338TrackInfoCallback(this, track);
					if (track.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						mInfoLoadTask = assetTask;
						try {
				    		String fromUri = track.uri;
				    		// A dialog restored before the playlist is loaded takes the folder this
				    		// screen's playlist has, its id.
				    		String assetFolder = mPlaylist != null ? mPlaylist.folder : "Audio95338/playlist_529691_550641_95338";
				    		// The path is the folder, a slash and the uri, or the uri alone when
				    		// the folder is null or empty.
				    		String path = 
				    			assetFolder != null && ! "".equals(assetFolder) ?
				    				assetFolder + "/" + fromUri :
				    				fromUri;
							assetTask.execute(getAssets().openFd(path));
						} catch (IOException e) {
							e.printStackTrace();
							mInfoLoadTask = null;
							mGettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(
									new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_DOWNLOADING);
											showTrackInfo(track, ShoutcastMetadata.empty());
										}
									}
								);
							}
						}
					} else {
						FileTrackInfoTask fileTask = new FileTrackInfoTask(callback);
						mInfoLoadTask = fileTask;
						fileTask.execute(track.uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(
						new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_DOWNLOADING);
							}
						}
					);
				}
			}
		}
	}
	
	/**
	 * Clears the task fields at once, then on the handler's thread removes the progress dialog,
	 * fills the info fields and shows DIALOG_TRACK_INFO. With metadata, a song title "X" makes the
	 * title "Track", a blank line, then "X". A streamStatus of 0 gives the offline text, followed
	 * by the listener and bitrate lines.
	 */
	void showTrackInfo(final AudioItem track, final ShoutcastMetadata shoutcastMetadata) {
		
		mInfoLoadTask = null;
		mGettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(
				new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_DOWNLOADING);
						
						if (shoutcastMetadata == null || shoutcastMetadata == ShoutcastMetadata.empty()) {
							trackInfoTitle = track.title;
							trackInfoShoutcast = "";
						} else {
							String delim = System.getProperty("line.separator");
							String title = shoutcastMetadata.getSongTitle();
							if (title.length() > 0) {
								trackInfoTitle = track.title + delim + delim + title; 
							} else {
								trackInfoTitle = track.title;
							}
							trackInfoShoutcast =
								(shoutcastMetadata.streamStatus != 0 ?
										getString(R.string.metadata_status_online) :
										getString(R.string.metadata_status_offline)) +
										delim +
								getString(
									R.string.metadata_current_listeners,
									Integer.valueOf(shoutcastMetadata.currentListeners),
									Integer.valueOf(shoutcastMetadata.uniqueListeners)) +
									delim +
								getString(
									R.string.metadata_peak_listeners,
									Integer.valueOf(shoutcastMetadata.peakListeners)) +
									delim +
								getString(
									R.string.metadata_max_listeners,
									Integer.valueOf(shoutcastMetadata.maxListeners)) +
									delim +
								getString(
									R.string.metadata_bitrate,
									Integer.valueOf(shoutcastMetadata.bitrate));
						}
						// This path never fills artist, album or year, so their sections are
						// hidden.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = track.description;
						trackInfoScrollY = 0;
						mShowingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				}
			);
		}
	}

	/**
	 * A null url is never new.
	 */
	private boolean isNewUrl(String url) {
		return url != null && ! url.equals(mLastBad7Html);
	}
	
	/**
	 * Stores the pending request, then on OK opens this package's page in the write-settings
	 * screen. onActivityResult with REQUEST_WRITE_SETTINGS picks the request up again.
	 */
	private void requestWriteSettingsAndSet(int type, int itemId) {
		mPendingRingtoneType = type;
		mPendingItemId = itemId;
		showConfirmDialog(getString(R.string.write_settings_permission_request), 
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fennorex.chilatalilbriki"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						mPendingRingtoneType = -1;
						mPendingItemId = -1;
						break;
					}
				}
			}, 
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					mPendingRingtoneType = -1;
					mPendingItemId = -1;
				}
			}
		);
	}

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE makes this
     * false.
     */
    private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
    /**
     * Before the menu exists, only the pending flag is set, and onCreateOptionsMenu starts the
     * animation later.
     */
    private void startRefreshAnimation() {
		if (mRefreshItem != null) {
			MenuItemCompat.setActionView(mRefreshItem,	R.layout.actionbar_indeterminate_progress);
			mStartProgressWhenReady = false;
		} else {
			mStartProgressWhenReady = true;
		}
	}
	
	/**
	 * Also drops a pending start, so a spinner asked for earlier is not shown later.
	 */
	private void stopRefreshAnimation() {
		if (mRefreshItem != null) {
			MenuItemCompat.setActionView(mRefreshItem, (View) null);
		}
		mStartProgressWhenReady = false;
	}
	
	// ===========================================================
	// Activity callbacks
	// ===========================================================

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

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
    	super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio95338_activity_title);
        
		// Puts the control bar layout into the stub. NO_ID keeps the stub's own id on the inflated
		// view, which onToolbarSwatchReady later looks up as music_controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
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
        
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
        	imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
        	imageButton.setOnClickListener(this);
        }
        
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // recyclerView must exist before any playlist is applied, because updateAdapter, playTrack
        // and the receivers all read its adapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

    	if (appTheme == -1) {
    	    appTheme = AppTheme.getDefault(Audio95338.this);
    	}
        
		boolean isAlreadyShowingTrackInfo = false;
		// Restores the dialog fields, the status text and the refresh and expandable flags saved
		// in onSaveInstanceState.
		if (savedInstanceState != null) {
	    	mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    	isAlreadyShowingTrackInfo = mShowingTrackInfo;
	    	mLastBad7Html = savedInstanceState.getString("LastBad7Html");
	    	mGettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
		    // A pending item means the progress dialog is being restored, so this counts as info
		    // already showing.
		    if (mGettingTrackInfoItem != null) {
		        isAlreadyShowingTrackInfo = true;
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
			    setTrackTitle(statusText);
			}
			mStartProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		mPendingAutoPlay = false;

		// Only build or load the playlist when the playlist manager isn't already busy with it
		if (! Audio95338_PlaylistManager.isLoadingOrExpanding(this)) {
			
            // Expandable lists go through the manager, and its broadcast later sets mPlaylist. Any
            // other list is built right here from the four resource arrays.
            mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Audio95338_track_types, R.array.Audio95338_track_files);
			if (mPlaylistIsExpandable) {
				mNeedRefreshAction = true;
				// With info already showing, 0 accepts a saved list of any age, so nothing is expanded.
				// Otherwise a saved list up to one day old is accepted.
				loadPlaylist(isAlreadyShowingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
	    		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
	    		builder.id = "Audio95338/playlist_529691_550641_95338";
	    		builder.addTracks(this, R.array.Audio95338_track_files, 
								   R.array.Audio95338_track_titles,
								   R.array.Audio95338_track_descriptions,
								   R.array.Audio95338_track_types
					);
	    		builder.source = PlaylistSource.AUTOMATIC;
	    		builder.shuffleMode = getShuffleMode();
	    		builder.repeatMode = getRepeatMode();
	    		builder.activityClassName = getClass().getName();
	    		// The list is built synchronously, so the adapter gets it right away, before any
	    		// service connection.
	    		mPlaylist = builder.build();
				updateAdapter();
			}
		} else {
			// The manager is busy, so its broadcast will deliver the list. A fresh start must
			// still work out whether the list can expand, while a restore already has the flags.
			if (savedInstanceState == null) {
				mNeedRefreshAction = mPlaylistIsExpandable =
					Playlist.isExpandable(this, R.array.Audio95338_track_types, R.array.Audio95338_track_files);
			}
			// Restores the spinner if an expansion was already running.
			if (Audio95338_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}  
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the ad
 		AdManager.setUpAds(
             this, 
             (LinearLayout) findViewById(R.id.contentAdLayout)
        );

        Display display = 
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
 		if (display != null) mLastRotation = display.getRotation();

 		// -1 makes applyThemeColors take the text color from the theme until a toolbar swatch
 		// arrives.
 		applyThemeColors(-1);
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
		// Asks the shared checker whether the parent screen can be reached.
		return sParentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
	    // Saves the scroll row and play state whenever the screen leaves the foreground.
	    savePosition();
		retainingInstance = false;	
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		
		super.onSaveInstanceState(savedInstanceState);

		// Keeps the pending info item, the last remote url and the dialog fields, so a rotated
		// dialog is shown again with the same content and scroll position.
		if (mGettingTrackInfoItem != null) {
        	savedInstanceState.putParcelable("GettingTrackInfo", mGettingTrackInfoItem);
		}
		
        savedInstanceState.putString("LastBad7Html", mLastBad7Html);
		
		savedInstanceState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
		if (mShowingTrackInfo && trackInfoView != null) {
	        // Get the dialog's scroll position
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll is read live from the dialog. Otherwise the value from the last
				// restore is kept.
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		
		savedInstanceState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
		
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {

	    super.onStart();

		// Binds the audio service, registers the four receivers and starts and binds the cache
		// service. onStop undoes each of these.
		mPlayerType = PodcastPreferences.getPlayerType(this);
		
		// Binding only, so the service is created if needed. Playback itself is started later by
		// play intents.
		if (! mServiceBound && ! mBindRequested) {
    		mBindRequested = true;
			Intent intent = new Intent("com.fennorex.chilatalilbriki.audio.action.START", null, Audio95338.this, AudioService.class);
	        intent.putExtra("com.fennorex.chilatalilbriki.extra.PLAYER_TYPE", 0);
	        bindService(intent,	mPlayerConnection,	Context.BIND_AUTO_CREATE);
    	}

		if (mAudioServiceReceiver == null) {
			IntentFilter audioServiceFilter =
				new IntentFilter("com.fennorex.chilatalilbriki.broadcast.STATE_CHANGED");
		    audioServiceFilter.addAction("com.fennorex.chilatalilbriki.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    audioServiceFilter.addAction("com.fennorex.chilatalilbriki.broadcast.POSITION_CHANGED");
		    audioServiceFilter.addAction("com.fennorex.chilatalilbriki.broadcast.TRACK_CHANGED");
		    audioServiceFilter.addAction("com.fennorex.chilatalilbriki.broadcast.ERROR");
		    audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    mAudioServiceReceiver = new AudioServiceReceiver();
		    if (mAudioServiceReceiver != null) {
				registerReceiver(mAudioServiceReceiver, audioServiceFilter);
		    }
		}
		
		if (mSetRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter =
				new IntentFilter("com.fennorex.chilatalilbriki.SetRingtoneService.RINGTONE_SET");
		    setRingtoneFilter.addAction("com.fennorex.chilatalilbriki.SetRingtoneService.ERROR");
		    setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    mSetRingtoneReceiver = new SetRingtoneReceiver();
		    if (mSetRingtoneReceiver != null) {
				registerReceiver(mSetRingtoneReceiver, setRingtoneFilter);
		    }
		}
		
		if (mPlaylistManagerReceiver == null) {
			IntentFilter playlistManagerFilter =
				new IntentFilter("com.fennorex.chilatalilbriki.Audio95338.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    playlistManagerFilter.addAction("com.fennorex.chilatalilbriki.Audio95338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    playlistManagerFilter.addAction("com.fennorex.chilatalilbriki.Audio95338.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    playlistManagerFilter.addAction("com.fennorex.chilatalilbriki.Audio95338.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    playlistManagerFilter.addAction("com.fennorex.chilatalilbriki.Audio95338.PlaylistManager.broadcast.ERROR");
		    playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    mPlaylistManagerReceiver = new PlaylistManagerReceiver();
		    if (mPlaylistManagerReceiver != null) {
				registerReceiver(mPlaylistManagerReceiver, playlistManagerFilter);
		    }
		}

		// startService keeps the cache service running after onStop unbinds, and the bind gives
		// direct access to it.
		if (! mCacheBound) {
			startService(new Intent("com.fennorex.chilatalilbriki.AudioCache.action.START", null, this, AudioCacheService.class));
			bindService(new Intent(this, AudioCacheService.class), mCacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (mAudioCacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter();
			// The cache actions share one prefix, so each name is added with the
			// "AudioCache.broadcast." prefix.
			for (String cacheAction : new String[] { "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
					"DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR" }) {
				cacheFilter.addAction("com.fennorex.chilatalilbriki.AudioCache.broadcast." + cacheAction);
			}
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mAudioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(mAudioCacheServiceReceiver, cacheFilter);
		}

        // Configure the play and pause buttons according to the player
        updatePlaybackUi();
	}

	@Override
	protected void onStop() {

		super.onStop();

		// Saves the list unless the manager is already saving or expanding it, so two writes never
		// run at once.
		if (mPlaylistIsExpandable && ! Audio95338_PlaylistManager.isSavingOrExpanding(this)) {
		    requestSavePlaylist();
		}
		
		// Stops the sync so it no longer reads fields of a stopped activity.
		if (mCacheSyncTask != null) {
			mCacheSyncTask.cancel(true);
			mCacheSyncTask = null;
		}
		
		// A bind still in flight is released too, so the next start binds again.
		if (mServiceBound || mBindRequested) {
			unbindService(mPlayerConnection);
			mServiceBound = false;
			mBindRequested = false;
		}
		
		if (mAudioServiceReceiver != null) {
			unregisterReceiver(mAudioServiceReceiver);
			mAudioServiceReceiver = null;
		}
		
		if (mSetRingtoneReceiver != null) {
			unregisterReceiver(mSetRingtoneReceiver);
			mSetRingtoneReceiver = null;
		}

		if (mPlaylistManagerReceiver != null) {
			unregisterReceiver(mPlaylistManagerReceiver);
			mPlaylistManagerReceiver = null;
		}

		if (mAudioCacheServiceReceiver != null) {
			unregisterReceiver(mAudioCacheServiceReceiver);
			mAudioCacheServiceReceiver = null;
		}

		if (mCacheBound) {
			unbindService(mCacheConnection);
			mCacheBound = false;
		}
		
		// Both views are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	@Override
	protected void onDestroy() {
        
		super.onDestroy();
	    
		// Stops any info loader still running and drops the service reference.
		if (mInfoLoadTask != null) {
			mInfoLoadTask.cancel(true);
			mInfoLoadTask = null;
		}
		
		mGettingTrackInfoItem = null;
        mAudioService = null;
	}

	@Override
	protected void onRestart() {

        super.onRestart();

        // Only expandable lists act here. An EXPANDED status expands the list again, and a SAVED
        // status reloads it if it is at most one day old.
        if (mPlaylistIsExpandable) {
			AdManager.refreshAds();
			PlaylistStatus status = Audio95338_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
        }
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, 
			String[] permissions, 
			int[] grantResults) {
		// Request codes 1 to 3 are the ringtone types passed by setWithStoragePermission. An empty
		// result array means the request was cancelled. The pending fields are cleared for every
		// code.
		switch (requestCode) {
		case 1:
	        // If request is cancelled, the result arrays are empty.
	        if (grantResults.length > 0 &&
	            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	setSound(mPendingItemId, RingtoneManager.TYPE_RINGTONE);
	        }
	        break;
		case 2:
	        if (grantResults.length > 0 &&
	            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	setSound(mPendingItemId, RingtoneManager.TYPE_NOTIFICATION);
	        }
	        break;
		case 3:
	        if (grantResults.length > 0 &&
	            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	setSound(mPendingItemId, RingtoneManager.TYPE_ALARM);
	        }
	        break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
        mPendingRingtoneType = -1;
		mPendingItemId = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: continue the pending request if the right is now
		// granted, otherwise drop it. Other codes go to super only.
		switch (requestCode) {
        case REQUEST_WRITE_SETTINGS:
            if (canWriteSettings()) {
            	if (mPendingRingtoneType != -1 && mPendingItemId != -1) {
            		setWithStoragePermission(mPendingRingtoneType,  mPendingItemId);
            	}
            } else {
                mPendingRingtoneType = -1;
                mPendingItemId = -1;
            }
            break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onToolbarSwatchReady(int toolbarBackground, int toolbarTextColor) {
        // A swatch color has been found and applied to the toolbar, so
        // update the music_controls background accordingly
        if (toolbarBackground != -1) {
            // Preserve the new color
            mToolbarColor = toolbarBackground;
            LinearLayout contentLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (contentLayout != null) {
            	contentLayout.setBackgroundColor(mToolbarColor);
            }
        }
        applyThemeColors(toolbarTextColor);
	}
	
}
