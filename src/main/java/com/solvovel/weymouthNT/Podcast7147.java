/*
 * Runs a podcast screen that lists one playlist's tracks in a RecyclerView and drives playing and
 * downloading through two bound services: AudioService plays and AudioCacheService manages cached
 * files. The playlist is built straight from resource arrays, or, when those arrays call for
 * expansion, it comes from Podcast7147_PlaylistManager, whose LOAD, EXPAND and SAVE requests
 * answer through local broadcasts. onStart binds both services and registers four local receivers,
 * and onStop saves the playlist, releases both bindings and unregisters the receivers, so service
 * references are usable only between those two calls. Per-track context menus, the options menu
 * and the transport buttons turn choices into service intents, while CacheSyncTask reconciles
 * cache statuses with files and playback.
 */
package com.solvovel.weymouthNT;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click, item-click and context-menu listener; refreshList passes this
 * three times when it builds the PlaylistAdapter, so adapter rows call straight back into
 * openEpisode and populateContextMenu here.
 */
public class Podcast7147 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	// enables downloading
	private static boolean downloadEnabled = true;

	/**
	 * Static helper shared by all instances; isParentReachable asks it with the "material"
	 * argument.
	 */
	private static AndromoActivity.ActivityHelper parentChecker =
			new AndromoActivity.ActivityHelper();

	// theme colour from Analytics.getThemeColor, -1 until read in onCreate
	int themeColor = -1;

	/**
	 * Obtained in onCreate, so it exists before onStart registers the receivers through it and
	 * before onStop unregisters them.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each of these four receivers is null while unregistered: onStart registers one only when its
	 * field is null, and onStop unregisters it and nulls the field, so a receiver is never
	 * registered twice in one start.
	 */
	private AudioCacheServiceReceiver audioCacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Holds the most recently started sync task so onStop can cancel it; startCacheSync replaces
	 * the reference each time it runs.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Looked up lazily by setTimeCurrentText; the blink runnable does nothing until this lookup
	 * has happened.
	 */
	private TextView timeCurrentView;
	/**
	 * Looked up lazily by setStatusText; onStop and playTrack set it to null so the next status
	 * message fetches the view again.
	 */
	private TextView trackTitleView;
	/**
	 * Content of the track info dialog (id 2), inflated in onCreateDialog; onPrepareDialog fills
	 * its children and onSaveInstanceState reads the scroll offset from it.
	 */
	private View trackInfoView;
    /**
     * Rotation of the default display, recorded at the end of onCreate; stays -1 when no display
     * is returned.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; refreshList
     * or the player connection consumes it and resets it to -1, so it starts playback at most
     * once.
     */
    private int autoPlayTrack = -1;
    /**
     * Last status message; kept even when the title view is missing, so onSaveInstanceState can
     * store it and onCreate can show it again.
     */
    private String statusText;
    /**
     * The playlist shown and controlled here; null until onCreate builds it from resources, the
     * playlist manager delivers one, or the player connection swaps in the service's copy, which
     * is why most callers check it for null.
     */
    private Playlist playlist;
    private PlaylistSource listSource;
	/**
	 * audioServiceBinding is set when bindService is called and audioServiceBound when
	 * onServiceConnected runs; onStart binds only if both are false, and onStop unbinds if either
	 * is true, so a bind still in progress is released too.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
    /**
     * Same pairing as the audio service flags, for the cache service connection.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
	/**
	 * These three flags gate context menu groups 1, 2 and 3 (ringtone, notification, alarm) in
	 * onContextItemSelected; a false flag makes the group do nothing.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
    /**
     * True while the track info dialog should be shown; its OK button and cancel both clear it, it
     * survives recreation through saved state, and when set at creation the playlist load is asked
     * for with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expansion; then the
     * list arrives through the playlist manager, onStop saves it, and onRestart checks the
     * manager's status.
     */
    private boolean playlistExpandable;
    private boolean playFromStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in every onPause.
     */
    private boolean retainingInstance;
    /**
     * Gates the share entry (group 4) when building the context menu and again when it is chosen.
     */
    private boolean shareEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
	 */
	private boolean shareMenuVisible = true;
	/**
	 * Visibility the next blink tick applies to the current time view; each tick flips it, so the
	 * view alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean refreshActionNeeded;
	/**
	 * Records that progress was requested before the refresh item existed; onCreateOptionsMenu
	 * replays setProgressVisible when it finds this set.
	 */
	private boolean progressWhenReady;
	/**
	 * The refresh menu item, or null when the menu is not built yet or the item was removed;
	 * setProgressVisible and hideProgress expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;
    /**
     * Taken from the cache service's binder in cacheConnection; null before connection and again
     * after onStop unbinds.
     */
    private AudioCacheService audioCache;
    /**
     * Taken from the audio service's binder in playerConnection; null before connection and after
     * onDestroy, so every use checks it first.
     */
    private AudioService audioService;
	/**
	 * Read by progressUpdater and by position broadcasts, both of which skip their update while
	 * this is null; onStop sets it to null.
	 */
	private SeekBar seekBar;
	/**
	 * Toolbar colour from onToolbarSwatchReady, updated only when the swatch is not -1.
	 */
	private int toolbarColor;
    /**
     * Scroll offset of the track info dialog; onSaveInstanceState stores the live value,
     * onPrepareDialog scrolls back to it, and showTrackInfo resets it to 0 for new info.
     */
    int trackInfoScrollY;
	/**
	 * These six strings fill the track info dialog; a null or empty value hides that section's
	 * heading, rule line and text together.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched; stored in saved state as a Parcelable, and a non-null
	 * value at creation counts as showing track info when choosing the playlist load age.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Background fetch for dialog 3; cancelled and cleared in onDestroy or when the progress
	 * dialog is cancelled.
	 */
	TrackInfoTask infoTask;
	/**
	 * isNewHtml compares a live stream URI against this value, and a match skips the metadata
	 * download; volatile because the value is shared across threads, and it is saved under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Refreshed from PodcastPreferences at each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	protected RecyclerView recyclerView;
	/**
	 * Created in onCreate; saveListPosition and restoreScrollPosition use it to keep the list's
	 * scroll place across pauses and reloads.
	 */
	protected LinearLayoutManager layoutManager;

    // Anything which touches vital data structures or Views not owned
    // by this Activity should be done in this Handler
    private final Handler handler = new Handler();

	// for setting ringtone, notification, alarm sounds
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, carries a ringtone request across the write-settings
	 * screen and the permission prompt; both are -1 when nothing is pending and are always cleared
	 * together.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * One Toast reused by setRepeatMode, so a new repeat message replaces the one on screen
	 * instead of queueing behind it.
	 */
	private Toast toast = null;

	// toggles the visibility of the current time view
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		// Each run flips the current time view between VISIBLE and INVISIBLE; nothing happens
		// until timeCurrentView has been looked up.
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// updates the seek bar and the current time while playing
	private Runnable progressUpdater = new Runnable() {
		// Re-posts itself on the seek bar every 1000 ms only while the service reports playing, so
		// the loop ends by itself once playback stops or pauses.
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();
				// A position of -1 from the service is shown as "0:00" rather than formatted.
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeCurrentText(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(position);
					setTimeCurrentText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(Podcast7147.this.progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Type name handed to the base activity for analytics.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast7147_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Delegates to the shared helper, passing "material" as the second argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A swatch of -1 leaves toolbarColor at its earlier value.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
		if (rgb != -1) {
			toolbarColor = rgb;
		}
	}

	/**
	 * After the base class handles the delayed load, a banner is loaded into contentAdLayout.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    /**
     * Negative indexes are ignored. The episode screen gets only the index in its intent, so the
     * current playlist is first published through Podcast7147_PlaylistManager for it to read; the
     * launch runs after any ad through AdLoader.runAfterAd.
     */
    @Override
    public void openEpisode(final int index) {
	    if (index < 0) {
		    return;
	    }
	    // CLEAR_TOP reuses an episode screen already in the back stack instead of stacking another
	    // one.
	    Intent intent = new Intent(this, Podcast7147_Episode.class);
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    intent.putExtra("TRACK_INDEX", index);
	    Podcast7147_PlaylistManager.setCurrentPlaylist(playlist);
	    AdLoader.runAfterAd(this, new ActivityLauncher(this, intent));
    }

    /**
     * Dispatches the transport and indicator buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
	    if (v == null) {
		    return;
	    }
	    switch (v.getId()) {
		    // Hands the current playlist to the service before sending the play action, so the
		    // track index extra refers to this list; with no playlist the index sent is 0.
		    case R.id.play:
			    if (audioService != null) {
				    audioService.setPlaylist(playlist);
				    audioService.playerType = 2;
				    Intent intent = new Intent(audioService.getPlayAction(),
						    null, this, audioService.getClass());
				    // start playing at the current track
				    intent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX",
						    playlist != null ? playlist.getCurrentIndex() : 0);
				    // set player type
				    intent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
				    startService(intent);
				    eventName();
				    getActivityTitleForAnalytics();
			    }
			    break;
		    case R.id.pause:
			    if (audioService != null) {
				    Intent intent = new Intent(audioService.getPauseAction(),
						    null, this, audioService.getClass());
				    startService(intent);
			    }
			    break;
		    case R.id.stop:
			    if (audioService != null) {
				    Intent intent = new Intent(audioService.getStopAction(),
						    null, this, audioService.getClass());
				    startService(intent);
			    }
			    break;
		    // When the service plays this playlist, the service itself moves to the previous
		    // track; otherwise only the local cursor moves and the list redraws, without starting
		    // playback.
		    case R.id.prev:
			    if (isPlayingThisPlaylist()) {
				    Intent intent = new Intent(audioService.getPrevAction(),
						    null, this, audioService.getClass());
				    startService(intent);
			    } else if (playlist != null) {
				    playlist.previous();
				    RecyclerView.Adapter adapter = recyclerView.getAdapter();
				    if (adapter != null) {
					    adapter.notifyDataSetChanged();
				    }
			    } else {
				    Toast.makeText(this,
						    R.string.error_no_playlist,
						    Toast.LENGTH_LONG).show();
			    }
			    break;
		    case R.id.next:
			    if (isPlayingThisPlaylist()) {
				    Intent intent = new Intent(audioService.getNextAction(),
						    null, this, audioService.getClass());
				    startService(intent);
			    } else if (playlist != null) {
				    playlist.next(Playlist.AdvanceType.MANUAL);
				    RecyclerView.Adapter adapter = recyclerView.getAdapter();
				    if (adapter != null) {
					    adapter.notifyDataSetChanged();
				    }
			    } else {
				    Toast.makeText(this,
						    R.string.error_no_playlist,
						    Toast.LENGTH_LONG).show();
			    }
			    break;
		    case R.id.indicator_shuffle:
			    Playlist.ShuffleMode shuffleMode = currentShuffleMode();
			    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				    getString(R.string.audio_shuffle_is_on);
			    } else {
				    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				    getString(R.string.audio_shuffle_is_off);
			    }
		        break;
		    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; with no playlist the
		    // mode counts as OFF, so the first press gives ONE_TRACK with its toast.
		    case R.id.indicator_repeat:
			    Playlist.RepeatMode repeatMode = playlist != null ?
					    playlist.repeatMode : Playlist.RepeatMode.OFF;
			    switch (repeatMode) {
				    case OFF:
					    repeatMode = Playlist.RepeatMode.ONE_TRACK;
					    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					    break;
				    case ONE_TRACK:
					    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					    break;
				    case ALL_TRACKS:
					    repeatMode = Playlist.RepeatMode.OFF;
					    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					    break;
			    }
	    }
    }

	/**
	 * Request code 50 is the one requestWriteSettings uses when opening the system settings
	 * screen; the super call runs for every request code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// result of request to show the write settings screen
			if (canWriteSettings()) {
				// Once settings are writable, the remembered ringtone request continues to the
				// storage permission check; if the user did not grant it, the pending request is
				// dropped.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					checkStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
    public void onBackPressed() {
		super.onBackPressed();
    }

	/**
	 * Restores saved state, builds or requests the playlist, and records the display rotation;
	 * service binding waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Becomes true when saved state holds an item whose info was still being fetched; it then
		// forces the same 0 maximum age as an open info dialog.
		boolean showingTrackInfoRestored = false;
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// set toolbar title
		setToolbarTitle(R.string.Podcast7147_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Reads the theme colour only while it is still -1, so a value already set is kept.
		if (themeColor == -1) {
			themeColor = Analytics.getThemeColor(this);
		}

		// load saved instance state
		if (savedInstanceState != null) {
			// These keys mirror the ones written in onSaveInstanceState; renaming a key in one
			// place without the other loses that value on recreation.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				showingTrackInfoRestored = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			// Restores the deferred-progress and refresh-item flags before the options menu is
			// built, so onCreateOptionsMenu can act on them.
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// initialize from intent
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track should start automatically.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Cleared on every creation, so a start from track 0 happens only if something later sets
		// it.
		playFromStart = false;

		// start from saved playlist, if available, otherwise expand
		if (! Podcast7147_PlaylistManager.isLoadingOrExpanding(this)) {
			// When the manager is idle, the resource arrays decide the source: a plain list is
			// built synchronously here, while an expandable one is requested from the manager and
			// arrives later by broadcast.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast7147_track_types,
					R.array.Podcast7147_track_files);
			// Builds the playlist directly from the four resource arrays and shows it at once; no
			// manager round trip or progress indicator is involved.
			if (! playlistExpandable) {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// Same id string as expandPlaylist uses, so both ways of building this list carry
				// one id.
				builder.id = "Podcast7147/podcast_playlist_3";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
						R.array.Podcast7147_track_files,
						R.array.Podcast7147_track_titles,
						R.array.Podcast7147_track_descriptions,
						R.array.Podcast7147_track_types);
				// New lists start with manual advance and repeat off; the receiver and
				// expandPlaylist apply the same defaults.
				resourceBuilder.advanceType = Playlist.AdvanceType.MANUAL;
				resourceBuilder.shuffleMode = currentShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.detailActivityClassName = "com.solvovel.weymouthNT.Podcast7147_Episode";
				playlist = resourceBuilder.build();
				refreshList();
			} else {
				// Expandable lists keep the refresh item so the user can expand again.
				refreshActionNeeded = true;
				// 86400000 ms is 24 hours; 0 is passed instead while track info is shown or being
				// fetched.
				long maxAgeMs = (showingTrackInfo || showingTrackInfoRestored) ?
						0L : 86400000L;
				startPlaylistLoad(maxAgeMs);
			}
		} else {
			// The manager is already busy, so no new request is made; on a fresh start
			// expandability is recomputed, otherwise the restored value stands.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast7147_track_types,
						R.array.Podcast7147_track_files);
				refreshActionNeeded = playlistExpandable;
			}
			// Shows progress for an expansion already running; its PLAYLIST_EXPANDED or ERROR
			// broadcast hides it again.
			if (Podcast7147_PlaylistManager.isExpanding(this)) {
				setProgressVisible();
			}
		}

		// make media volume controls be used when activity is active
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The banner is loaded here as well as in onDelayedAdLoad.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The display may be null, in which case lastRotation stays -1.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).
				getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * Writes every value onCreate reads back, under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is written only when present, so a restored null means no fetch was
		// running.
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Cancels any running info fetch and drops the service reference; the service bindings were
	 * already released in onStop.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Only expandable lists are checked: if the manager reports EXPANDED the list is expanded
	 * again, if SAVED the saved file is loaded with a 24-hour maximum age, and any other status
	 * leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			// check playlist status
			AdLoader.reset();
			// Reads the status the manager stored, after AdLoader.reset().
			PlaylistStatus status = Podcast7147_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// expand the playlist
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// get the saved playlist
				startPlaylistLoad(86400000L);
			}
		}
    }

    @Override
    public void onResume() {
	    super.onResume();
    }

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Marks that the instance is being retained across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance(){
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Shapes the inflated menu from the current flags before the base class adds its own items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// The share item is pinned as an always-shown action with its share icon, or removed when
		// sharing is hidden.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for lists that can be refreshed; otherwise the item is
		// removed and refreshMenuItem is nulled, so later progress calls defer instead of touching
		// a missing item.
		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Progress requested before the menu existed is shown now that the refresh item is
			// available.
			if (progressWhenReady) {
				setProgressVisible();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Shows "go to current track" only when the service plays this playlist and a current index is
	 * set, the same test onOptionsItemSelected applies before opening the episode.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean enabled = false;
			// Without a playlist or a bound service the item stays hidden.
			if (playlist != null && audioService != null) {
				// current track is defined if this playlist is playing
				// in the service and the current track index is set
				boolean filePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if (filePlaying && index != -1) {
					enabled = true;
				}
			}
			item.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for every case it handles; anything else falls through to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Opens the episode screen for the track the service is playing; when none is defined a
		// toast explains it and the item still counts as handled.
		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				// current track is defined if this playlist is playing
				// in the service and the current track index is set
				boolean filePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if (filePlaying && index != -1) {
					Intent intent = new Intent(this, Podcast7147_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", index);
					Podcast7147_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					handled = true;
				}
			}
			// Marking the item handled here keeps the base class from also acting on it.
			if (! handled) {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
		// The list position is saved first, so restoreScrollPosition brings the list back to the
		// same place after expansion.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			eventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		// Prefers what the service is playing: its now-playing text, unless it is the no_track
		// placeholder, formatted with listening_to, then a space and the item's URI. Failing that,
		// it describes the playlist's current item, and with nothing at all it shares listening_to
		// with the app name.
		case R.id.share: {
			String share = "";
			// The service is used only when it reports prepared; otherwise the playlist's current
			// index decides.
			if (audioService != null && audioService.isPrepared()) {
				// share what we are currently playing
				String stationInfo = audioService.getNowPlayingText();
				// An empty text or the no_track placeholder adds nothing, leaving the URI alone as
				// the share text.
				if (stationInfo != null && stationInfo.length() > 0 &&
						! stationInfo.equals(getString(R.string.no_track))) {
					share = getString(R.string.listening_to, stationInfo);
				}
				AudioItem nowPlaying = audioService.getCurrentItem();
				if (nowPlaying != null) {
					if (share.length() > 0) {
						share += " ";
					}
					share += nowPlaying.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// describeItem returns an empty string when the item has neither title nor URI,
				// which sends the message to the app-name fallback below.
				AudioItem currentItem = playlist.getCurrentItem();
				share = describeItem(currentItem);
			}
			String message;
			// An empty share text falls back to the app name, so the share intent always carries
			// text.
			if (share.length() != 0) {
				message = share;
			} else {
				message = getString(R.string.listening_to,
						Analytics.getAppName(this, themeColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			handled = true;
			break;
		}
		// These three menu choices set the mode without a message, so no toast appears, and they
		// count as handled only when a playlist exists.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			break;
		}
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			break;
		}
		// Opens the podcast preferences screen, whose default play mode onStart reads back.
		case R.id.preferences: {
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			handled = true;
			break;
		}
		}
		// Unhandled items, and the unhandled cases above, go to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Dialog 2 shows track info from an inflated view, and dialog 3 is the indeterminate progress
	 * shown while info is fetched; other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    switch (id) {
	    // Both the OK button and cancelling clear showingTrackInfo, so the dialog is not shown
	    // again after recreation.
	    case 2:
		    LayoutInflater inflater = LayoutInflater.from(this);
		    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
		    Dialog trackInfoDialog = new AlertDialog.Builder(this)
				    .setCancelable(true)
				    .setView(trackInfoView)
				    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
						    // OK clicked
						    showingTrackInfo = false;
					    }
				    })
				    .setOnCancelListener(new DialogInterface.OnCancelListener() {
					    @Override
					    public void onCancel(DialogInterface dialog) {
						    // back key or touched outside dialog area
						    showingTrackInfo = false;
					    }
				    })
				    .create();
			return trackInfoDialog;
	    // Cancelling the progress dialog cancels the running fetch and removes the dialog, so the
	    // next showDialog(3) builds a fresh one; with no task running, the dialog stays
	    // registered.
	    case 3:
		    ProgressDialog progressDialog = new ProgressDialog(this);
		    progressDialog.setMessage(getString(R.string.getting_track_info));
		    progressDialog.setIndeterminate(true);
		    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    @Override
			    public void onCancel(DialogInterface dialog) {
				    // task may not be finished; cancel now
				    if (infoTask != null) {
					    infoTask.cancel(true);
					    infoTask = null;
					    pendingInfoItem = null;
					    removeDialog(3);
				    }
			    }
		    });
		    return progressDialog;

	    default:
		    return super.onCreateDialog(id);
	    }
    }

	/**
	 * For dialog 2 it copies the track fields into the view; for dialog 3 it starts the background
	 * fetch, so showDialog(3) doubles as the call that begins fetching info.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section below follows one rule: a non-empty value shows heading, rule line and
		// text; a null or empty value hides all three.
		if (id == 2) {
			// Nothing is filled unless the info is meant to be showing and the dialog view exists.
			if (! showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView titleView = (TextView) trackInfoView.
					findViewById(R.id.title_text);
			// An empty or missing title shows the track_has_no_title string instead.
			if (titleView != null) {
				titleView.setText(
						trackTitle != null &&
								trackTitle.length() > 0 ?
								trackTitle :
								getString(R.string.track_has_no_title));
			}
			// Artist
			View artistHeadingView = trackInfoView.
					findViewById(R.id.artist_heading);
			View artistLineView = trackInfoView.
					findViewById(R.id.artist_line);
			TextView contentView = (TextView) trackInfoView.
					findViewById(R.id.artist_text);
			// Example: trackArtist "" hides artist_heading, artist_line and artist_text, while "X"
			// shows all three with the text "X".
			if (trackArtist != null && trackArtist.length() > 0) {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.VISIBLE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.VISIBLE);
				}
				if (contentView != null) {
					contentView.setText(trackArtist);
					contentView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.GONE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.GONE);
				}
				if (contentView != null) {
					contentView.setVisibility(View.GONE);
				}
			}
			// Album
			View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
			View albumLineView = trackInfoView.findViewById(R.id.album_line);
			contentView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackAlbum != null && trackAlbum.length() > 0) {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.VISIBLE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.VISIBLE);
				}
				if (contentView != null) {
					contentView.setText(trackAlbum);
					contentView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.GONE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.GONE);
				}
				if (contentView != null) {
					contentView.setVisibility(View.GONE);
				}
			}
			// Year
			View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
			View yearLineView = trackInfoView.findViewById(R.id.year_line);
			contentView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackYear != null && trackYear.length() > 0) {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.VISIBLE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.VISIBLE);
				}
				if (contentView != null) {
					contentView.setText(trackYear);
					contentView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.GONE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.GONE);
				}
				if (contentView != null) {
					contentView.setVisibility(View.GONE);
				}
			}
			// Shoutcast data
			View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
			contentView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackShoutcast != null && trackShoutcast.length() > 0) {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.VISIBLE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.VISIBLE);
				}
				if (contentView != null) {
					contentView.setText(trackShoutcast);
					contentView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.GONE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.GONE);
				}
				if (contentView != null) {
					contentView.setVisibility(View.GONE);
				}
			}
			// Description
			View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
			contentView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackDescription != null && trackDescription.length() > 0) {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.VISIBLE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.VISIBLE);
				}
				if (contentView != null) {
					contentView.setText(trackDescription);
					contentView.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView.
							findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Scrolling is posted to the scroll view instead of applied directly, so
						// it runs after this prepare pass; it restores the offset saved with the
						// instance or reset by showTrackInfo.
						scrollView.post(new Runnable(){
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.GONE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.GONE);
				}
				if (contentView != null) {
					contentView.setVisibility(View.GONE);
				}
			}

		} else if (id == 3) {
			// save a reference to the item, in case we have to cancel
			final AudioItem item = pendingInfoItem;
			// With nothing to fetch, the progress dialog is removed through a posted runnable
			// rather than inside this prepare call.
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				return;
			}
			// Live streams fetch listener statistics unless their URI matches lastBadHtml, in
			// which case the dialog opens at once with empty statistics.
			if (item.type.isLiveStream()) {
				// The item is captured in a final local, so the callback still has it after
				// pendingInfoItem is cleared.
				if (isNewHtml(item.uri)) {
					// get the stream metadata
					pendingInfoItem = item;
					Downloader.Listener callback = new Downloader.Listener() {
						@Override
						public void onDownloaded(ListenerStats stats) {
							showTrackInfo(item, stats);
						}
					};
					// start the background process
					Downloader downloader = new Downloader(callback);
					infoTask = downloader;
					downloader.execute(new String[]{item.uri});
				} else {
					showTrackInfo(item, ListenerStats.empty());
				}
			} else {
				// Other tracks read their metadata through Podcast7147TrackInfoMetadataCallback,
				// from a packaged asset or from the remote URI.
				pendingInfoItem = item;
				MetadataCallback callback = new Podcast7147TrackInfoMetadataCallback(this, item);
				// Assets are opened as file descriptors, prefixed by the playlist folder when it
				// is set; for example folder "audio" and URI "ep.mp3" give "audio/ep.mp3".
				if (item.isAsset()) {
					// start the background process
					AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
					infoTask = task;
					try {
						String trackUri = item.uri;
						String folder = playlist.folder;
						// An empty or null folder leaves the URI unprefixed.
						if (folder != null && ! "".equals(folder)) {
							trackUri = folder + "/" + trackUri;
						}
					    task.execute(new AssetFileDescriptor[]{getAssets().openFd(trackUri)});
					} catch (IOException ioe) {
						// If the asset cannot be opened, the request state is cleared and the
						// progress dialog removed, so the screen does not wait on a task that
						// never started.
						ioe.printStackTrace();
						infoTask = null;
						pendingInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
								}
							});
						}
					}
				}
				else {
					// Non-asset tracks hand their URI to ShoutcastTrackInfoTask, which reports
					// through the same callback.
					ShoutcastTrackInfoTask task = new ShoutcastTrackInfoTask(callback);
					infoTask = task;
					String trackUri = item.uri;
					task.execute(new String[]{trackUri});
				}
			}
		}
	}

	/**
	 * Every entry's item id is the list position, which onContextItemSelected reads back as the
	 * track index, and its group id names the action. Invalid positions or no playlist give no
	 * menu at all.
	 */
	@Override
	public void populateContextMenu(ContextMenu menu, int position) {
		// Without a playlist or with an invalid position, even the share entry is not added.
		if (playlist == null || ! playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// All play and download entries depend on the cache service; without it only the share
		// entry can appear.
		if (audioCache != null) {
			// busyWithThis means the service plays this playlist and this row is its current
			// track, so pause, stop and rewind act on live playback.
			boolean busyWithThis = audioService != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position);
			// Remote tracks not yet cached locally get download and stream choices. Example:
			// status NONE, not the current track, saved progress 0 gives download-and-play (11),
			// download (12) and stream (14); saved progress 5000 would add rewind (18).
			if (item != null && item.isRemote() && ! item.isLocalFile() &&
					! audioCache.isFileAvailable(item.uri)) {
				// can be downloaded
				if (downloadEnabled) {
					CacheItem.CacheStatus status = audioCache.getStatus(item.uri);
					// Download is offered only when the file is not already queued, downloading,
					// downloaded or playing.
					boolean canDownload = status != CacheItem.CacheStatus.QUEUED &&
							status != CacheItem.CacheStatus.DOWNLOADING &&
							status != CacheItem.CacheStatus.DOWNLOADED &&
							status != CacheItem.CacheStatus.PLAYING;
					if (canDownload) {
						if (audioCache.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
							menu.add(11, position, 0,
									R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, position, 0,
								R.string.audio_context_menu_download);
					}
				}
				// An active download can be cancelled.
				if (audioCache.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
					menu.add(13, position, 0,
							R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheStatus streamStatus = audioCache.getStatus(item.uri);
				// Streaming is offered unless the track is already streaming, downloading,
				// downloaded or playing.
				boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING &&
						streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
						streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
						streamStatus != CacheItem.CacheStatus.PLAYING;
				if (canStream) {
					// this is an alternative to downloading
					menu.add(14, position, 0,
							R.string.audio_context_menu_stream);
				}
				// Pause only appears while the service is actually playing this row.
				if (busyWithThis && audioService.isPlaying()) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				// While this row plays or is paused it can be stopped, and rewound once its
				// position is past 0; otherwise rewind is offered only when the cache holds saved
				// progress.
				if (busyWithThis && (audioService.isPlaying() || audioService.isPaused())) {
					// can stop playing
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
					// can rewind
					if (this.audioService != null && audioService.getCurrentPosition() > 0) {
						menu.add(18, position, 0,
								R.string.audio_context_menu_rewind);
					}
				} else if (audioCache.getProgress(item.uri) > 0) {
					// can rewind the downloaded file
					menu.add(18, position, 0,
							R.string.audio_context_menu_rewind);
				}
			} else {
				// Local or already cached tracks use the playlist's playback state: play unless
				// this row is playing, pause while playing or preparing, stop unless stopped.
				AudioService.PlaybackState state = playlist.playbackState;
				// add play or pause
				if (! busyWithThis || state != AudioService.PlaybackState.Playing) {
					// can start playing
					menu.add(15, position, 0,
							R.string.audio_context_menu_play);
				}
				if (busyWithThis) {
					if (state == AudioService.PlaybackState.Playing ||
							state == AudioService.PlaybackState.Preparing) {
						// can pause
						menu.add(16, position, 0,
								R.string.audio_context_menu_pause);
					}
					if (state != AudioService.PlaybackState.Stopped) {
						// not stopped, can stop
						menu.add(17, position, 0,
								R.string.audio_context_menu_stop);
					}
					if (this.audioService != null && audioService.getCurrentPosition() > 0) {
						// can rewind
						menu.add(18, position, 0,
								R.string.audio_context_menu_rewind);
					}
				} else if (audioCache.getProgress(item.uri) > 0) {
					// can rewind the downloaded file
					menu.add(18, position, 0,
							R.string.audio_context_menu_rewind);
				}
				// Delete is offered only when a cached file exists, and it runs at once when
				// chosen.
				if (item != null && audioCache.isFileAvailable(item.uri)) {
					// can delete - does not wait for confirmation
					menu.add(19, position, 0,
							R.string.audio_context_menu_delete);
				}
			}
		}
		// Share is added regardless of the cache service.
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The group id picks the action; every recognised group returns true even when its conditions
	 * stop it from doing anything.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id is the list position set in populateContextMenu. -1 means the item
		// was not built there.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent = null;
		// Groups 11, 12 and 19 work whether or not the cache service is bound, falling back to a
		// service intent; groups 13 and 16 to 18 need a live binding.
		switch (item.getGroupId()) {
		// Ringtone, notification and alarm share one path: with writable settings go straight to
		// the storage permission check, otherwise ask for write-settings access first, carrying
		// the request code and index along.
		case 1:
			// set as ringtone
			if (canSetRingtone) {
				if (canWriteSettings()) {
					checkStoragePermission(1, index);
				} else {
					requestWriteSettings(1, index);
				}
			}
			break;
		case 2:
			// set as notification
			if (canSetNotification) {
				if (canWriteSettings()) {
					checkStoragePermission(2, index);
				} else {
					requestWriteSettings(2, index);
				}
			}
			break;
		case 3:
			// set as alarm
			if (canSetAlarm) {
				if (canWriteSettings()) {
					checkStoragePermission(3, index);
				} else {
					requestWriteSettings(3, index);
				}
			}
			break;
		// Builds the share text with describeItem, falling back to listening_to with the app name
		// when the item has neither title nor URI.
		case 4:
			// share
			if (shareEnabled) {
				if (playlist != null) {
					AudioItem fileItem = playlist.getItem(index);
					if (fileItem != null) {
						String message = describeItem(fileItem);
						// An empty description means neither title nor URI was available.
						if (message.length() == 0) {
							message = getString(R.string.listening_to,
									Analytics.getAppName(this, themeColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// Storing the item before showDialog(3) matters: onPrepareDialog reads pendingInfoItem to
		// decide what to fetch.
		case 6:
			// fetch track info
			if (playlist != null) {
				final AudioItem item2 = playlist.getItem(index);
				if (item2 != null) {
					pendingInfoItem = item2;
					showDialog(3);
				}
			}
			break;
		// Live streams and local items are skipped, since only remote files can be downloaded.
		case 11: {
			// download and play
			if (playlist != null) {
				AudioItem fileItem = playlist.getItem(index);
				if (fileItem != null && fileItem.isRemote() &&
						! fileItem.type.isLiveStream()) {
					// A fresh request code from IdGenerator keeps this PendingIntent from being
					// merged with ones made for other tracks.
					int requestCode = IdGenerator.nextId();
					PendingIntent autoPlayIntent =
							pendingPlayIntent(this, playlist, index,
									fileItem.title, requestCode);
					if (autoPlayIntent != null) {
						// start the download now
						if (audioCache != null) {
							// With the cache bound the download starts directly, carrying the
							// intent the cache fires to start playback.
							audioCache.downloadFileWithAutoplay(fileItem.uri, false,
									true, autoPlayIntent);
						} else {
							// wait for the service to start
							intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							// Unbound, the same request goes to the cache service as a DOWNLOAD
							// intent, which starts the service.
							intent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", fileItem.uri);
							intent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY", true);
							intent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY_INTENT",
									autoPlayIntent);
							startService(intent);
						}
						eventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}
		// Same as group 11 without the autoplay intent; the AUTOPLAY extra is false.
		case 12: {
			// download
			if (playlist != null) {
				AudioItem fileItem = playlist.getItem(index);
				if (fileItem != null && fileItem.isRemote() &&
						! fileItem.type.isLiveStream()) {
					// just start the download now
					if (audioCache != null) {
						audioCache.downloadFile(fileItem.uri, false);
					} else {
						// wait for the service to start
						intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI",
								fileItem.uri);
						intent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		}
		// Cancelling needs a bound cache; when unbound the choice is quietly ignored.
		case 13: {
			// cancel download
			if (playlist != null && audioCache != null) {
				AudioItem fileItem = playlist.getItem(index);
				if (fileItem != null) {
					audioCache.cancelDownload(fileItem.uri);
				}
			}
			break;
		}
		// Streaming and playing fall through to the same call; playTrack passes any cached
		// progress as the starting point.
		case 14:
			// stream
		case 15:
			// play
			playTrack(index);
			eventName();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop act only when this row is the service's current track in this playlist;
		// the service is marked active before the intent is sent.
		case 16:
			// pause
			if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.playerType = 2;
				audioService.setActive(true);
				intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 17:
			// stop
			if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.playerType = 2;
				audioService.setActive(true);
				intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			break;
		// Rewinding the playing track seeks the service to 0 and resets its cached progress; for
		// any other track only the cached progress is reset, so playTrack's SEEK_TO extra later
		// starts at 0.
		case 18: {
			// rewind
			if (audioService != null && playlist != null) {
				boolean viewChanged = false;
				// The same current-track test as pause and stop decides between live seeking and
				// resetting the cache only.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (audioCache != null) {
						audioCache.setProgress(playlist.getUri(index), 0);
					}
					viewChanged = true;
				} else if (audioCache != null) {
					// Works without a service match as long as the cache is bound; the list
					// redraws to show the cleared progress.
					audioCache.setProgress(playlist.getUri(index), 0);
					viewChanged = true;
				}
				if (viewChanged) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		// Deletes at once, either directly through the bound cache or by starting the cache
		// service with a DELETE intent.
		case 19: {
			// delete
			if (playlist != null) {
				AudioItem fileItem = playlist.getItem(index);
				if (fileItem != null) {
					if (audioCache != null) {
						audioCache.deleteCachedFile(fileItem.uri);
					} else {
						// wait for the service to start
						intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI",
								fileItem.uri);
						startService(intent);
					}
				}
			}
			break;
		}
		default:
			// not handled
			return super.onContextItemSelected(item);
		}
		// Reached by every handled group, including those whose checks made them do nothing.
		return true;
	}

    /**
     * The list position is saved at every pause, not only when a refresh is chosen.
     */
    @Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
    }

	/**
	 * Binds both services and registers the receivers; onStop undoes each step, so the two must
	 * stay paired.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// get preferences
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// bind the audio service
		if (! audioServiceBound && ! audioServiceBinding) {
			// The START intent carries player type 2 and binds with BIND_AUTO_CREATE, which
			// creates the service if it is not running.
			audioServiceBinding = true;
			Intent intent = new Intent("com.solvovel.weymouthNT.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// bind the audio cache service
		if (! audioCacheBound && ! audioCacheBinding) {
			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds; BIND_IMPORTANT is added to the bind flags.
			audioCacheBinding = true;
			Intent intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// startService comes before bindService, using the same intent.
			startService(intent);
			bindService(intent, cacheConnection,
					BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (audioCacheBound && audioCache != null) {
			// When already bound, both cache files are reloaded instead of binding again; the
			// per-podcast file is merged into the shared one.
			audioCache.loadCache("audio_cache.dat");
			audioCache.loadAndMerge("Podcast7147_cache.dat");
		}
		// register local receivers
		if (audioCacheReceiver == null) {
			// Covers every cache broadcast AudioCacheServiceReceiver tells apart.
			final IntentFilter filter = new IntentFilter(
					"com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.DELETED");
			filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.LOADED");
			filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}
		// Covers the five playback broadcasts AudioServiceReceiver handles.
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.solvovel.weymouthNT.broadcast.STATE_CHANGED");
			filter.addAction("com.solvovel.weymouthNT.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.solvovel.weymouthNT.broadcast.POSITION_CHANGED");
			filter.addAction("com.solvovel.weymouthNT.broadcast.TRACK_CHANGED");
			filter.addAction("com.solvovel.weymouthNT.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		// Listens for the set-ringtone result and error broadcasts.
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.solvovel.weymouthNT.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.solvovel.weymouthNT.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		// playlistReceiver uses the playlist manager dedicated to
		// the current activity
		if (playlistReceiver == null) {
			// The actions carry this podcast's prefix, so only broadcasts from its own playlist
			// manager arrive here.
			final IntentFilter filter = new IntentFilter(
					"com.solvovel.weymouthNT.Podcast7147.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.solvovel.weymouthNT.Podcast7147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.solvovel.weymouthNT.Podcast7147.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.solvovel.weymouthNT.Podcast7147.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.solvovel.weymouthNT.Podcast7147.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

    /**
     * Releases everything onStart acquired, after first saving the playlist.
     */
    @Override
    public void onStop() {
	    super.onStop();

	    // Saves only expandable lists, and only when the manager is not already saving or
	    // expanding, so two writes of the same file do not overlap.
	    if (playlistExpandable &&
			    ! Podcast7147_PlaylistManager.isSavingOrExpanding(this)) {
		    // save the playlist
		    savePlaylist();
	    }

	    // cacheSyncTask is not bound or registered, but can run for a long time
	    if (cacheSyncTask != null) {
		    // The task is neither bound nor registered, so it would keep running after the screen
		    // stops unless cancelled here.
		    cacheSyncTask.cancel(true);
		    cacheSyncTask = null;
	    }
	    // unbind the audio service
	    if (audioServiceBound || audioServiceBinding) {
		    // Unbinds even while still binding, because bindService already succeeded once binding
		    // was flagged.
		    unbindService(playerConnection);
		    audioServiceBound = false;
		    audioServiceBinding = false;
	    }
	    // reset the adapter's cache, in case it is
	    // replaced before the next start
	    PlaylistAdapter adapter = (PlaylistAdapter)
			    recyclerView.getAdapter();
	    // The adapter drops the cache before the binding goes away, so rows do not read from a
	    // service this screen no longer holds.
	    if (adapter != null) {
		    adapter.setCacheSource(null);
	    }
	    // save the cache and unbind
	    AudioCacheService.requestSaveCache(this, audioCache);
	    // The save request above still needs the cache reference, so the field is cleared only
	    // after it and after unbinding.
	    if (audioCacheBound || audioCacheBinding) {
		    unbindService(cacheConnection);
		    audioCacheBound = false;
		    audioCacheBinding = false;
		    audioCache = null;
	    }
	    // unregister receivers
	    if (audioCacheReceiver != null) {
		    // Every receiver is unregistered and nulled, so the next onStart registers a new one.
		    localBroadcastManager.unregisterReceiver(audioCacheReceiver);
		    audioCacheReceiver = null;
	    }
	    if (audioServiceReceiver != null) {
		    localBroadcastManager.unregisterReceiver(audioServiceReceiver);
		    audioServiceReceiver = null;
	    }
	    if (ringtoneReceiver != null) {
		    localBroadcastManager.unregisterReceiver(ringtoneReceiver);
		    ringtoneReceiver = null;
	    }
	    if (playlistReceiver != null) {
		    localBroadcastManager.unregisterReceiver(playlistReceiver);
		    playlistReceiver = null;
	    }
	    // Views are forgotten so the next lookups fetch them again, and progress is hidden since
	    // no manager broadcast can reach this screen until it starts again.
	    trackTitleView = null;
	    seekBar = null;
	    hideProgress();
    }

	/**
	 * Asks the manager to load the saved playlist file; the answer arrives as PLAYLIST_LOADED, or
	 * as PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver turns into an expansion.
	 */
	private void startPlaylistLoad(long maxAgeInMilliseconds) {
		Intent intent = new Intent(
				"com.solvovel.weymouthNT.Podcast7147.PlaylistManager.action.LOAD", null, this,
				Podcast7147_PlaylistManager.class);
		intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.FILENAME",
				"Podcast7147_playlist.json");
		intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeInMilliseconds);
		startService(intent);
	}

	// Shows the track info dialog on the UI thread
	private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		// Called from fetch callbacks, which may run off the UI thread; the request state is
		// cleared at once and the view work is posted to the handler.
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
                    // A null stats object, or one that is ListenerStats.empty() by reference,
                    // gives a title-only dialog with an empty listener section.
                    if (stats != null && stats != ListenerStats.empty()) {
	                    String sep = System.getProperty("line.separator");
	                    // Example: item title T and song title S give T, two line separators, then
	                    // S; with an empty song title only T is shown.
	                    if (stats.getSongTitle().length() > 0) {
		                    trackTitle = item.title + sep + sep + stats.getSongTitle();
	                    } else {
		                    trackTitle = item.title;
	                    }
	                    // add shoutcast data
	                    trackShoutcast =
	                    		getString(stats.status != 0 ?
	                    				R.string.metadata_status_online :
	                    				R.string.metadata_status_offline) + sep +
	                    		getString(R.string.metadata_current_listeners,
	                    				stats.currentListeners, stats.uniqueListeners) + sep +
	                    		getString(R.string.metadata_peak_listeners, stats.peakListeners) + sep +
	                    		getString(R.string.metadata_max_listeners, stats.maxListeners) + sep +
	                    		getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
	                    // Without statistics the listener section is empty and so stays hidden.
	                    trackTitle = item.title;
	                    trackShoutcast = "";
                    }
                    // Artist, album and year are emptied, so those sections are hidden even if an
                    // earlier track filled them.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    // show the dialog
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
				}
		    });
		}
	}

	// Steps of Podcast7147TrackInfoMetadataCallback and Podcast7147TrackInfoRunnable around filling the track
	// info fields: clearTrackInfoRequest drops the finished request, resetTrackInfoScroll starts the dialog at the top
	static void clearTrackInfoRequest(Podcast7147 podcast) {
		podcast.infoTask = null;
		podcast.pendingInfoItem = null;
	}

	static void resetTrackInfoScroll(Podcast7147 podcast) {
		podcast.trackInfoScrollY = 0;
	}

	// onPrepareDialog(2) fills the dialog from the fields when showDialog(2) runs
	static void refreshTrackInfoDialog(Podcast7147 podcast) {
	}

	// Starts playing the desired track
	private void playTrack(int position) {
		// The current index is set before the service gets the playlist, so both agree on the
		// track.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem fileItem = null;
		// The track comes from the adapter at the same position, so it must show this playlist for
		// the index to match.
		PlaylistAdapter adapter = (PlaylistAdapter)
				recyclerView.getAdapter();
		if (adapter != null) {
			fileItem = (AudioItem) adapter.getItem(position);
		}
		// Without an adapter item or a bound service nothing plays.
		if (fileItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", position);
			// start at cached position, if available
			if (audioCache != null) {
				// A progress of 0 or more becomes SEEK_TO, so playback resumes where the cache
				// recorded it; a negative value starts normally.
				int seekTo = audioCache.getProgress(fileItem.uri);
				if (seekTo >= 0) {
					intent.putExtra("com.solvovel.weymouthNT.extra.SEEK_TO", seekTo);
				}
			}
			startService(intent);
			// The title view is forgotten so the next status message looks it up again.
			trackTitleView = null;
			// If the service was not bound, the play intent itself is used to bind, and
			// playerConnection then syncs the playlist.
			if (! audioServiceBound) {
				audioServiceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * True only when the service is bound, a playlist exists and the service plays the same list;
	 * used to gate playback broadcasts and transport buttons.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * A null URI is never new, and a URI equal to lastBadHtml is not either.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && ! uri.equals(lastBadHtml);
	}

	/**
	 * Null or empty names count as missing; otherwise the cache service supplies the full path
	 * that is checked on disk.
	 */
	private boolean cachedFileExists(AudioCacheService audioCache, String fileName) {
		return audioCache != null && fileName != null && fileName.length() > 0 &&
				new File(audioCache.getFilePath(fileName)).exists();
	}

    // displays message as the status text
    private void setStatusText(String msg) {
        // The text is stored even if the view is missing, so it survives in saved state.
        statusText = msg;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(msg);
        }
    }

	/**
	 * The same listener handles both buttons and tells them apart by the button value it receives.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void checkStoragePermission(int requestCode, int position) {
	    // The permission request is made with requestCode, so
	    // onRequestPermissionsResult's cases 1 to 3 map back to ringtone, notification and alarm.
	    pendingRequestCode = requestCode;
	    pendingTrackIndex = position;
        // Three outcomes: show the rationale dialog and request only if the user agrees, request
        // directly, or, if already granted, apply the sound now and clear the pending request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	            // The request sent from this dialog uses pendingRequestCode as it stands when OK
	            // is pressed.
	            showConfirmDialog(getString(R.string.file_save_permission_request),
			            new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
					            switch (which) {
						            case DialogInterface.BUTTON_POSITIVE:
	                                    ActivityCompat.requestPermissions(Podcast7147.this,
				                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                            pendingRequestCode);
							            break;

						            case DialogInterface.BUTTON_NEGATIVE:
						            default:
							            pendingRequestCode = -1;
							            pendingTrackIndex = -1;
							            break;
					            }
				            }
			            },
			            new DialogInterface.OnCancelListener() {
				            @Override
				            public void onCancel(DialogInterface dialog) {
					            pendingRequestCode = -1;
					            pendingTrackIndex = -1;
				            }
			            });

            } else {
                // No explanation needed: request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                requestCode);
            }
        } else {
	        // android.permission.WRITE_EXTERNAL_STORAGE has already been granted
	        switch (requestCode) {
		        // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code applies
		        // nothing but still clears the pending request.
		        case 1:
			        setRingtone(position, RingtoneManager.TYPE_RINGTONE);
			        break;
		        case 2:
			        setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			        break;
		        case 3:
			        setRingtone(position, RingtoneManager.TYPE_ALARM);
			        break;
	        }
            // Cleared here because no permission callback will follow in this path.
            pendingRequestCode = -1;
	        pendingTrackIndex = -1;
        }
    }

    /**
     * Before Android M there is no write-settings permission, so this is always true there.
     */
    private boolean canWriteSettings() {
        // return whether Settings.System.canWrite() is true
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Opens the system screen for allowing this package to change settings; the answer comes back
     * to onActivityResult with code 50.
     */
    private void requestWriteSettings(int requestCode, int position) {
        // ask the user explicitly to allow changes to system settings
	    pendingRequestCode = requestCode;
	    pendingTrackIndex = position;
	    showConfirmDialog(getString(R.string.write_settings_permission_request),
			    new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
					    switch (which) {
						    case DialogInterface.BUTTON_POSITIVE:
			                    // Pressing OK leaves the pending fields set so onActivityResult
			                    // can continue the request.
			                    Intent intent = new Intent(Settings.
				                                               ACTION_MANAGE_WRITE_SETTINGS);
			                    intent.setData(Uri.parse("package:com.solvovel.weymouthNT"));
			                    startActivityForResult(intent, 50);
							    break;

						    case DialogInterface.BUTTON_NEGATIVE:
						    default:
							    pendingRequestCode = -1;
							    pendingTrackIndex = -1;
							    break;
					    }
				    }
			    },
			    new DialogInterface.OnCancelListener() {
				    @Override
				    public void onCancel(DialogInterface dialog) {
					    pendingRequestCode = -1;
					    pendingTrackIndex = -1;
				    }
			    });
	}

	/**
	 * A cancelled request gives empty results, which count as denied.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Cases 1 to 3 apply their sound only when the first result is granted.
        switch (requestCode) {
	        case 1:
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		            setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
	            break;
	        case 2:
		        if (grantResults.length > 0
				        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
		        }
		        break;
	        case 3:
		        if (grantResults.length > 0
				        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
		        }
		        break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not.
        pendingRequestCode = -1;
	    pendingTrackIndex = -1;
	}

	// Set the ringtone for the indicated item
	private void setRingtone(int position, int ringtoneType) {
		// A missing external storage stops the request with a toast naming the sound type.
		if (! isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
        // The index is checked before the item is fetched; a missing item or playlist ends with a
        // toast.
        if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
			if (item != null) {
				// Live streams cannot be used as sounds, and ringtones need a device with
				// telephony.
				if (item.type.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				} else if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					// Only the ringtone type is blocked on devices without telephony; notification
					// and alarm still go ahead.
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					// The item, its playlist folder and the type go to SetRingtoneService, which
					// does the actual work.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.solvovel.weymouthNT.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.solvovel.weymouthNT.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.solvovel.weymouthNT.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					// start the service
					startService(intent);
				}
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names for the error toasts.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		// Any other type throws; setRingtone is only called with the three handled constants.
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as having telephony, so such devices are not blocked
		// from setting ringtones.
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only the MEDIA_MOUNTED state counts; read-only or absent storage returns false.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// The SetRingtoneReceiver receives events related to the
	// SetRingtoneService
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String act = intent.getAction();
			if (! "com.solvovel.weymouthNT.SetRingtoneService.RINGTONE_SET".equals(act)) {
				"com.solvovel.weymouthNT.SetRingtoneService.ERROR".equals(act);
			}
		}
	}

	// ===============================================================================
	// PlaylistManagerReceiver
	// ===============================================================================

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles the manager's answers: loaded and expanded lists replace the current one, a
			// failed load triggers expansion, and an expansion error hides progress.
			String act = intent.getAction();
			if ("com.solvovel.weymouthNT.Podcast7147.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(act)) {
				// Decided before the playlist is replaced: the service gets the new list only if
				// it had none or was playing the old one.
				boolean playChanges = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				// Loaded lists get repeat OFF and the current shuffle mode, whatever the file
				// held.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Podcast7147_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					// The loaded list is saved back through the manager.
					savePlaylist();
					// The service keeps any other playlist it is playing, untouched.
					if (playChanges) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.solvovel.weymouthNT.Podcast7147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(act)) {
				// A missing or too old saved list falls back to expanding from the resources.
				expandPlaylist();
			} else if ("com.solvovel.weymouthNT.Podcast7147.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(act)) {
				// Same handover as for a loaded list, without the save, since expandPlaylist asked
				// the manager to save after expanding.
				boolean playChanges = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Podcast7147_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					if (playChanges) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// Progress is hidden even when no new playlist arrived.
				hideProgress();
			} else if (! "com.solvovel.weymouthNT.Podcast7147.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(act)
					&& "com.solvovel.weymouthNT.Podcast7147.PlaylistManager.broadcast.ERROR".equals(act)) {
				// The status extra holds a PlaylistStatus name; Enum.valueOf throws on a name it
				// does not know.
				String statusString = intent.getStringExtra("com.solvovel.weymouthNT.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Only ERROR_EXPANDING has a visible effect, hiding the progress indicator.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// ===============================================================================
	// AudioCacheServiceReceiver
	// ===============================================================================

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		// this is a local broadcast
		@Override
		public void onReceive(Context context, Intent intent) {
			// Keeps the list in step with the cache service: status changes redraw it, deletes of
			// tracks in this list raise a toast, cache loads start a sync, and errors show their
			// message.
			String act = intent.getAction();
			// A status change redraws every row, since any row may show download state.
			if ("com.solvovel.weymouthNT.AudioCache.broadcast.STATUS_CHANGE".equals(act)) {
                // redraw media list
	            RecyclerView.Adapter adapter =
			            recyclerView.getAdapter();
	            if (adapter != null) {
		            adapter.notifyDataSetChanged();
	            }
            } else if ("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADED".equals(act) ||
					"com.solvovel.weymouthNT.AudioCache.broadcast.ALREADY_IN_CACHE".equals(act)) {
				String trackUri = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
				if (trackUri != null && trackUri.length() > 0) {
					if (playlist != null) {
						playlist.indexOf(trackUri);
					}
				}
			} else if ("com.solvovel.weymouthNT.AudioCache.broadcast.DELETED".equals(act)) {
				String trackUri = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
				// The toast appears only when the deleted URI belongs to this playlist.
				if (trackUri != null && trackUri.length() > 0) {
					if (playlist != null) {
						if (playlist.indexOf(trackUri) != -1) {
							Toast.makeText(Podcast7147.this, R.string.downloaded_file_deleted,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.solvovel.weymouthNT.AudioCache.broadcast.LOADED".equals(act)) {
				// Only loads of the shared cache file or this podcast's own cache file start a
				// sync and redraw.
				String filename = intent.getStringExtra("com.solvovel.weymouthNT.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat") ||
							filename.equals("Podcast7147_cache.dat")) {
						// sync cache status and download progress
						startCacheSync();
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if (! "com.solvovel.weymouthNT.AudioCache.broadcast.CANCELLED".equals(act)
					&& "com.solvovel.weymouthNT.AudioCache.broadcast.ERROR".equals(act)) {
				// Empty or missing error messages are not shown.
				String errorMessage = intent.getStringExtra(
						"com.solvovel.weymouthNT.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast7147.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	// ===============================================================================
	// AudioServiceReceiver
	// ===============================================================================

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
            // Everything is dropped unless the service plays this playlist, so another screen's
            // playback cannot change this list.
            String act = intent.getAction();
            // This check comes first, so even errors from another playlist are ignored.
            if (! isPlayingThisPlaylist()) {
                return;
            }
            if ("com.solvovel.weymouthNT.broadcast.STATE_CHANGED".equals(act)) {
                intent.getStringExtra("com.solvovel.weymouthNT.extra.STATE");
                intent.getIntExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 0);
	            RecyclerView.Adapter adapter =
			            recyclerView.getAdapter();
	            if (adapter != null) {
		            adapter.notifyDataSetChanged();
	            }
            } else if ("com.solvovel.weymouthNT.broadcast.POSITION_CHANGED".equals(act)) {
                // Position updates move the seek bar and time text only when a seek bar exists.
                if (seekBar != null) {
                    int progress = intent.
                            getIntExtra("com.solvovel.weymouthNT.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
	                setTimeCurrentText(TimeFormatter.formatMillis(progress));
                }
            } else if ("com.solvovel.weymouthNT.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(act)) {
	            // nothing to do
            } else if (! "com.solvovel.weymouthNT.broadcast.TRACK_CHANGED".equals(act)
		            && "com.solvovel.weymouthNT.broadcast.ERROR".equals(act)) {
				// Errors replace the status text, which is also saved with the instance.
				String msg = intent.
						getStringExtra("com.solvovel.weymouthNT.extra.ERROR_MESSAGE");
				if (msg != null) {
					setStatusText(msg);
				}
            }
        }
    }

	// ===============================================================================
	// ServiceConnection
	// ===============================================================================

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// The binder carries a reference to the service; if get() returns null, the playlist
			// sync below is skipped.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			audioServiceBound = true;
            // If the service already holds a non-empty list that is the same as this one, its copy
            // replaces ours so both share one current track and state; a different list is left
            // playing; no list or an empty one gets ours.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // Only the adapter's playlist is swapped and the rows redrawn, without
                    // interrupting playback.
                    if (playlist.isSamePlaylist(serviceList)) {
                        // use the copy from the audioService
                        playlist = serviceList;
                        audioService.playerType = 2;
	                    audioService.setActive(true);
                        // just redraw the view
                        PlaylistAdapter adapter = (PlaylistAdapter)
                                recyclerView.getAdapter();
	                    if (adapter != null) {
		                    adapter.setPlaylist(serviceList);
	                    }
                    }
                } else {
                    // The service receives this playlist only because it had nothing to play.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // A sync runs after each connection so cache statuses match what the service now
                // plays.
                startCacheSync();
	            // A pending auto-play track takes precedence over playFromStart. Both are
	            // cleared, so the connection starts at most one track.
	            if (autoPlayTrack >= 0) {
		            // A pending auto-play track wins over playFromStart, and both are cleared, so
		            // the connection starts at most one track.
		            playTrack(autoPlayTrack);
		            autoPlayTrack = -1;
		            playFromStart = false;
	            } else if (playFromStart) {
		            playTrack(0);
		            playFromStart = false;
	            }
            }
			// The options menu is rebuilt so "go to current track" reflects the connected service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService still points at the old service.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// After connecting, both cache files are loaded, the service is marked active if it
			// plays this list, the adapter gets the cache, and a sync runs.
			ServiceBinder binder = (ServiceBinder) service;
			audioCache = (AudioCacheService) binder.serviceReference.get();
			audioCacheBound = true;
			// The shared cache file is loaded first and this podcast's file is then merged into
			// it.
			audioCache.loadCache("audio_cache.dat");
			audioCache.loadAndMerge("Podcast7147_cache.dat");
	        // The service is marked active only when it plays this playlist.
	        if (audioService != null && playlist != null &&
			        playlist.isSamePlaylist(audioService.getPlaylist())) {
		        audioService.setActive(true);
	        }
			// give it to the adapter
			PlaylistAdapter adapter = (PlaylistAdapter)
					recyclerView.getAdapter();
			// The adapter may not exist yet; refreshList passes the cache to it later.
			if (adapter != null) {
				adapter.setCacheSource(audioCache);
			}
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The adapter stops reading the cache at once, though the audioCache field keeps its
			// reference.
			audioCacheBound = false;
			listSource = null;
			// take it from the adapter
			PlaylistAdapter adapter = (PlaylistAdapter)
					recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(null);
			}
		}
	};

	// takes over the service's current track and state when it plays the same list
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// Hands a newly loaded or expanded list to the service, carrying over the track it is
		// playing when it plays the same list.
		if (audioService != null && newPlaylist != null) {
			// With no list in the service there is nothing to carry over, and the new list is
			// simply handed over.
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// Compared against the playlist field, which callers have already set to the new
				// list; an equal list keeps its index and takes only the playback state.
				if (! serviceList.isEqualTo(playlist)) {
					// If the service plays a different list, it keeps it and nothing is handed
					// over.
					if (! serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only when its item matches the service's
					// current item.
					int index = serviceList.getCurrentIndex();
					// Otherwise the current item is searched in the new list, first as an item,
					// then by URI.
					if (index == -1 || ! AudioItem.areSame(serviceList.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Example: the service plays an episode at index 3, and a refresh adds
							// one new episode at the top; if indexOf finds it at 4, the new list's
							// current index becomes 4.
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so the rows can show playing or paused correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Even when the service had no list, it receives this one with player type 2.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Shows the playlist, restores the saved scroll position, and may start an auto-play or
	 * start-from-beginning track.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// The first adapter gets the current cache, which may still be null; cacheConnection
			// supplies it later.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCache,
					R.layout.podcast_list_row_podcast7147));
		} else {
			// Later calls swap in the new playlist and, when bound, the cache.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCache != null) {
					adapter.setCacheSource(audioCache);
				}
			}
		}
		// The scroll position comes back from the preferences saveListPosition wrote.
		restoreScrollPosition();
		// Auto-start needs both a playlist and a bound service; otherwise playerConnection handles
		// it when the service connects.
		if (playlist != null && audioService != null) {
			// autoPlayTrack is cleared after one try, whether or not the track started.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Reads as stopped OR (paused AND a different list), so a paused track of this
				// same list is not replaced.
				if (audioService.isStopped() || audioService.isPaused() && ! samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no auto-play and no playFromStart there is nothing more to do.
				if (! playFromStart) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && ! samePlaylist) {
					playTrack(0);
				}
			}
			// Reached only after an auto-play or start-from-beginning attempt.
			playFromStart = false;
		}
	}

	/**
	 * Starts a new sync and keeps its reference for onStop to cancel.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	/**
	 * Stores the first fully visible row, the playback state name and the current track index in
	 * this activity's preferences.
	 */
	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}

		// -1 means no row is fully visible, as in an empty list, and is saved as 0.
		int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listPosition == -1) {
			listPosition = 0;
		}
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", listPosition);
				if (playlist != null) {
					// Saved only when a playlist exists, under "playerState" and "currentTrack".
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously before the method returns.
				editor.commit();
			}
		}
	}

	/**
	 * With nothing saved, the list scrolls to row 0.
	 */
	private void restoreScrollPosition() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listPosition = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listPosition);
			}
		}
	}

	/**
	 * Applies the mode to both the service and the playlist, stores its name as REPEAT_MODE in a
	 * separate preferences file, and shows the message when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
	    if (audioService != null) {
	        audioService.setRepeatMode(repeatMode);
	    }
	    if (playlist != null) {
		    playlist.repeatMode = repeatMode;
	    }
        // This preferences file is shared under its own name, apart from the activity's own
        // preferences.
        SharedPreferences mediaStatus = getSharedPreferences(
		        "com.solvovel.weymouthNT.SoundBoardActivity",
		        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (mediaStatus != null) {
	        editor = mediaStatus.edit();
	        if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            // show toast message
            if (msg != null && msg.length() > 0) {
	            // The Toast is created once and then reused with new text.
	            if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	            }
	            if (toast != null) {
		            toast.setText(msg);
		            toast.show();
	            }
            }
        }
    }

	// ===============================================================================
	// Services
	// ===============================================================================

	// needed to sync running services with cache
	final class CacheSyncTask extends
			AsyncTask<Void, Void, Boolean> {

		public CacheSyncTask() {
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Reconciles every track's cache entry with the disk and with what the service plays;
		 * returns true when anything changed, so onPostExecute redraws.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			// after reboot, PLAYING and STREAMING states may have stuck
			boolean result = false;
			// onStop may clear the field while this runs, so one reference is used throughout
			final AudioCacheService audioCache = Podcast7147.this.audioCache;
			// Without a playlist or bound cache nothing is checked and nothing redraws.
			if (playlist == null || audioCache == null) {
				return result;
			}
			// Queued downloads are restarted only when this returns true.
			boolean autoDownload = NetworkPolicy.isAllowed();
			if (audioService != null) {
				// When the service plays another list, no track counts as current below, so
				// playing and streaming marks in this list are all reset to stopped.
				final boolean playingThisList = playlist.isSamePlaylist(
						audioService.getPlaylist());
				// AudioItem.empty() is compared with each item when the service plays another
				// list.
				AudioItem currentItem =
						playingThisList ? audioService.getCurrentItem() :
								AudioItem.empty();
				final int count = playlist.size();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String trackUri = item.uri;
					// The current track is the one the service is playing in this list.
					boolean isCurrentTrack = item.isSameAs(currentItem);
					// get current download progress
					if (audioCache.hasEntry(trackUri)) {
						// Each entry is fixed in both directions: a downloaded flag whose file has
						// gone is cleared, and a DOWNLOADED status without the flag gets the flag
						// if the file exists or drops to NONE if not.
						CacheItem cacheItem = audioCache.getCacheItem(trackUri);
						// Example: an entry marked downloaded whose file was removed outside the
						// app is set to not downloaded, and the row redraws.
						if (cacheItem.downloaded) {
							boolean fileExists =
									cachedFileExists(audioCache, cacheItem.fileName);
							if (! fileExists) {
								audioCache.setDownloaded(trackUri, false);
								result = true;
							}
						} else if (cacheItem.status ==
								CacheItem.CacheStatus.DOWNLOADED) {
							// A DOWNLOADED status always sets result, whichever way the file check
							// goes.
							boolean fileExists =
									cachedFileExists(audioCache, cacheItem.fileName);
							if (fileExists) {
								audioCache.setDownloaded(trackUri, true);
							} else {
								audioCache.setStatus(trackUri,
										CacheItem.CacheStatus.NONE);
							}
							result = true;
						}
						// verify that a queued item is still downloading
						final CacheItem.CacheStatus status = cacheItem.status;
						// Queued remote files that are not live streams are downloaded again when
						// the network policy allows.
						if (autoDownload &&
								status == CacheItem.CacheStatus.QUEUED) {
							if (item.isRemote() &&
									! item.type.isLiveStream()) {
								audioCache.downloadFile(item.uri, false);
							}
						} else if (status == CacheItem.CacheStatus.PLAYING ||
								status == CacheItem.CacheStatus.STREAMING) {
							// Playing or streaming marks left on tracks that are not playing now
							// are set to STOPPED.
							if (! playingThisList || ! isCurrentTrack) {
								// not really playing now
								audioCache.setStatus(trackUri,
										CacheItem.CacheStatus.STOPPED);
								result = true;
							}
						}
					}
					// The current track takes the service's live state: STREAMING or PLAYING while
					// playing, PAUSED while paused; other states leave it unchanged.
					if (playingThisList && isCurrentTrack) {
						if (audioService.isPlaying()) {
							if (audioService.isStreaming()) {
								audioCache.setStatus(trackUri,
										CacheItem.CacheStatus.STREAMING);
							} else {
								audioCache.setStatus(trackUri,
										CacheItem.CacheStatus.PLAYING);
							}
							result = true;
						} else if (audioService.isPaused()) {
							audioCache.setStatus(trackUri,
									CacheItem.CacheStatus.PAUSED);
							result = true;
						}
					}
				}
			} else {
				// Without a service only the file checks run; playing and queued statuses are left
				// alone.
				final int count = playlist.size();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String trackUri = item.uri;
					// get current download progress
					if (audioCache.hasEntry(trackUri)) {
						CacheItem cacheItem = audioCache.getCacheItem(trackUri);
						if (cacheItem.downloaded) {
							boolean fileExists =
									cachedFileExists(audioCache, cacheItem.fileName);
							if (! fileExists) {
								audioCache.setDownloaded(trackUri, false);
								result = true;
							}
						} else if (cacheItem.status ==
								CacheItem.CacheStatus.DOWNLOADED) {
							boolean fileExists =
									cachedFileExists(audioCache, cacheItem.fileName);
							if (fileExists) {
								audioCache.setDownloaded(trackUri, true);
							} else {
								audioCache.setStatus(trackUri,
										CacheItem.CacheStatus.NONE);
							}
							result = true;
						}
					}
				}
			}
			// True only when some entry was changed.
			return result;
		}

		/**
		 * Runs on the UI thread; cancelled tasks and runs with no changes skip the redraw.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (isCancelled() || ! result) {
				return;
			}
			if (recyclerView != null) {
				// redraw media list
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// ===============================================================================
	// Utility methods
	// ===============================================================================

	// builds the "listening to" text for an item
	private String describeItem(AudioItem item) {
		// Builds title, then album, artist and date in brackets where present, then a space and
		// the URI, all wrapped in listening_to. Example: title T, artist A, no album or date gives
		// "T (A) " followed by the URI.
		String message = "";
		// A null item gives an empty string, which is returned unwrapped.
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String dateString = item.pubDate;
				boolean hasAlbum = album != null &&
						album.length() > 0;
				boolean hasArtist = artist != null &&
						artist.length() > 0;
				boolean hasDate = dateString != null &&
						dateString.length() > 0;
				// Without album, artist or date no brackets are added at all.
				if (hasAlbum || hasArtist || hasDate) {
					title += " (";
					Date d;
					// Parts are joined with ", " in the order album, artist, date.
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasDate) {
							// Dates are parsed by DateParser and shown as an abbreviated date.
							d = DateParser.parse(dateString);
							int flags = DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_ABBREV_ALL;
							title += ", " + DateUtils.formatDateTime(this, d.getTime(), flags);
						}
					} else if (hasArtist) {
						title += artist;
						if (hasDate) {
							d = DateParser.parse(dateString);
							int flags = DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_ABBREV_ALL;
							title += ", " + DateUtils.formatDateTime(this, d.getTime(), flags);
						}
					} else if (hasDate) {
						d = DateParser.parse(dateString);
						int flags = DateUtils.FORMAT_SHOW_DATE |
								DateUtils.FORMAT_ABBREV_ALL;
						title += DateUtils.formatDateTime(this, d.getTime(), flags);
					}
					title += ")";
				}
				// The URI is always appended after the title.
				message = (title.length() > 0 ? title + " " : title) + item.uri;
			} else {
				// An item without a title is described by its URI alone, or by nothing when that
				// is empty too.
				String trackUri = item.uri;
				if (trackUri != null && trackUri.length() > 0) {
					message = item.uri;
				}
			}
		}
		// Only a non-empty description is wrapped in listening_to, so callers can test for the
		// empty string.
		return message.length() > 0 ? getString(R.string.listening_to, message) : message;
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards;
	 * the result arrives as PLAYLIST_EXPANDED or ERROR, and progress shows meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.solvovel.weymouthNT.Podcast7147.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast7147_PlaylistManager.class);
		// The expander settings match those onCreate uses for plain lists: same id, manual
		// advance, repeat off.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Podcast7147/podcast_playlist_3";
		builder.advanceType = Playlist.AdvanceType.MANUAL;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.solvovel.weymouthNT.Podcast7147_Episode";
		// save a reference in the playlist manager
		Podcast7147_PlaylistManager.setCurrentPlaylist(builder.build());
		// The manager gets resource ids, not data; it reads files, titles, descriptions and types
		// itself.
		intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast7147_track_files);
		intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast7147_track_titles);
		intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast7147_track_descriptions);
		intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast7147_track_types);
		intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.FILENAME",
				"Podcast7147_playlist.json");
		// SAVE_AFTER_EXPANDING is set to true, which is why the expanded broadcast path does not
		// save again.
		intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// Progress is shown right after the request, and the manager's answer hides it.
		startService(intent);
		setProgressVisible();
	}

	/**
	 * The manager reads the playlist from its current-playlist reference, so that reference is set
	 * before the SAVE request is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.solvovel.weymouthNT.Podcast7147.PlaylistManager.action.SAVE",
				null, this, Podcast7147_PlaylistManager.class);
		intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.FILENAME",
				"Podcast7147_playlist.json");
		// save a reference in the playlist manager
		Podcast7147_PlaylistManager.setCurrentPlaylist(playlist);
		// The save writes to the same file name that LOAD reads.
		startService(intent);
	}

	/**
	 * With the refresh item present its action view expands now; otherwise progressWhenReady is
	 * set, and onCreateOptionsMenu shows progress once the item exists.
	 */
	private void setProgressVisible() {
		boolean progressDeferred = false;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		else progressDeferred = true;
		// Set to false when progress could be shown at once, so it is not shown a second time
		// later.
		progressWhenReady = progressDeferred;
	}

	/**
	 * Collapses the action view if present and clears any deferred request, so a later menu build
	 * does not bring progress back.
	 */
	private void hideProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode result =
				Playlist.ShuffleMode.SEQUENTIAL;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * The view is looked up once and cached in timeCurrentView.
	 */
	private void setTimeCurrentText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Wraps a play intent in a service PendingIntent for the cache service to fire when a download
	 * finishes; the caller's request code keeps intents for different tracks apart.
	 */
	static PendingIntent pendingPlayIntent(Context context,
	                        Playlist playlist, int position, String title, int requestCode) {
		Intent intent = buildPlayIntent(context, playlist, position, title);
		// FLAG_IMMUTABLE means the receiver cannot change the intent's extras.
		return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Always returns "podcast_event".
	 */
	private static String eventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Builds a PLAY intent for AudioService with track index, player type 2, playlist id if any,
	 * the manager's action prefix, and the title when one is given.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int position,
	                                      String title) {
		Intent intent = new Intent("com.solvovel.weymouthNT.audio.action.PLAY", null, context,
				AudioService.class);
		// start at beginning of the new track
		intent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", position);
		// set player type
		intent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
		// Without a playlist the id extra is left out.
		if (playlist != null) {
			intent.putExtra("com.solvovel.weymouthNT.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.solvovel.weymouthNT.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast7147_PlaylistManager.getActionPrefix());
		// extras
		if (title != null && ! title.isEmpty()) {
			intent.putExtra("com.solvovel.weymouthNT.extra.TITLE", title);
		}
		// set the pending intent to load the playlist, if needed
		Intent loadIntent = Podcast7147_PlaylistManager.createLoadIntent(
				context, "Podcast7147_playlist.json");
		// The load intent gets its own request code from IdGenerator, separate from the one for
		// the play intent.
		PendingIntent pendingIntent = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
		intent.putExtra("com.solvovel.weymouthNT.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
		return intent;
	}
}
