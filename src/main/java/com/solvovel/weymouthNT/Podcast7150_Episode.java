/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, cancel or delete it. onStart binds two services and onStop unbinds both. The audio
 * service plays the playlist. The audio cache service stores downloads, saved positions and a
 * cache status per file. Three local broadcast receivers, registered in onStart and removed in
 * onStop, carry playback state, positions, download progress and cache status back into the seek
 * bar, time labels, status line, play/pause buttons and menus. Most checks compare this screen's
 * playlist and trackIndex with the service's, so updates about another episode leave this screen
 * idle.
 */
package com.solvovel.weymouthNT;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Extends AndromoActivity and overrides its hooks near the end of the class: setContentView, the
 * toolbar colour callback, the detail and parent flags, and the analytics title and type getters.
 */
public class Podcast7150_Episode extends AndromoActivity {
	// Detail screen for a single episode: its description plus transport
	// controls and a seek bar.

	int analyticsId = -1;
	/**
	 * Static, so every instance shares it. It gates all download entries of the options menu and
	 * the two download entries of the context menu.
	 */
	private static boolean showDownloadOption = true;
	/**
	 * Holds NO_TRACK until showTrack or the saved instance state sets it. Every lookup goes
	 * through playlist.getItem(trackIndex), which yields null for an index with no item.
	 */
	private int trackIndex = NO_TRACK;  // which item to display (by index into playlist)
	/**
	 * Comes from Podcast7150_PlaylistManager. Once the audio service connects, it can be replaced
	 * by the service's own instance when isSamePlaylist holds, so current index and playback state
	 * read here match the service.
	 */
	private Playlist playlist = null;
	private boolean showShareItem = true;
	private static ActivityHelper themeHelper = new ActivityHelper();
	/**
	 * Re-read from preferences on every onStart. The Play button and context item 15 use it, while
	 * context item 14 always passes STREAM.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	// Audio service
	private boolean serviceBound = false;
	/**
	 * Set before bindService so that a second onStart does not bind again while the connection is
	 * still pending. onStop unbinds when either this flag or serviceBound is set.
	 */
	private boolean serviceBindRequested = false;
	private AudioService audioService = null;

	// Cache service
	private boolean cacheServiceBound = false;
	/**
	 * Same role as serviceBindRequested, but for the cache service connection.
	 */
	private boolean cacheBindRequested = false;
	private AudioCacheService audioCacheService = null;

	// Broadcast receivers
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and onStop
	 * sets the field back to null after unregistering. As a result, each receiver is registered at
	 * most once per start.
	 */
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Assigned in onCreate, which runs before onStart registers the receivers through it.
	 */
	private LocalBroadcastManager localBroadcastManager = null;

	// UI: buttons and seek bar (populated when the episode_controls stub
	// is inflated on the detail screen)
	private MenuItem gotoCurrentItem;
	/**
	 * These menu item references stay null until onCreateOptionsMenu runs, so every use of them
	 * checks for null first.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;

	/**
	 * Changed only when the toolbar swatch supplies a background other than opaque white.
	 */
	private int toolbarColor = 0;
	/**
	 * Flipped on each tick of the blink runnable, which alternates the current-time label between
	 * visible and invisible.
	 */
	private boolean timeVisible = false;

	/**
	 * Created together with the activity, so it posts to the thread that built it. It is used for
	 * the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * applyToolbarColor replaces this value. It then tints the play and pause icons and the time,
	 * status, track and date labels.
	 */
	private int tintColor = 0xdfffffff;

	/**
	 * Both listeners are shared: setPlayPauseVisible points the buttons area at one or the other
	 * depending on whether playback is running.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	// Sentinel values for an empty seek position and for "no track selected"
	private static final int NO_POSITION = 0;
	/**
	 * Serves both as the default for TRACK_INDEX intent extras and as the state meaning no episode
	 * is shown.
	 */
	private static final int NO_TRACK = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast7150_activity_title);

		// Inflates episode_controls into the music_controls stub when the stub is present. NO_ID
		// lets the inflated root keep the id from its own layout, and a null result hides the
		// stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		// The buttons are looked up after inflation because they belong to the inflated controls.
		// Each is registered for the context menu, so a long press opens the playback menu built
		// in onCreateContextMenu.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// The -1 sentinel means the analytics id is fetched once per instance. showTrack later
		// passes it to Analytics.getAppName.
		if (analyticsId == -1) {
			analyticsId = Analytics.getId(this, "com.solvovel.weymouthNT.Podcast7150");
		}

		// Restores the index written by onSaveInstanceState. showTrack runs here only if a
		// playlist is already held; otherwise onStart shows the restored index after it fetches
		// the playlist.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != NO_TRACK) {
				showTrack(trackIndex);
			}
		}

		// Falls back to the launching intent's TRACK_INDEX when a playlist is held but no index is
		// set. onStart repeats this fallback for the case where the playlist was still null here.
		if (playlist != null && trackIndex == NO_TRACK) {
			Intent i = getIntent();
			if (i != null) {
				int index = i.getIntExtra("TRACK_INDEX", NO_TRACK);
				playlist = Podcast7150_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Makes the hardware volume keys adjust the music stream while this screen has focus.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Opaque white is the signal for applyToolbarColor to take the tint from the theme's
		// toolbar attribute instead.
		applyToolbarColor(0xffffffff);
	}

	/**
	 * Looks the seek bar up lazily. onStop clears the field, so the view is found again after a
	 * restart.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	//region Lifecycle ---------------------------------------------------------

	@Override
	public void onStart() {
		super.onStart();

		// Fall back to the playlist held by the playlist manager.
		if (playlist == null) {
			playlist = Podcast7150_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A trackIndex already set, whether restored from state or left from an earlier start,
			// takes precedence over the intent's TRACK_INDEX. With neither one set, nothing is
			// shown.
			int idx;
			if (trackIndex != NO_TRACK) {
				idx = trackIndex;
				showTrack(idx);
			} else {
				Intent i = this.getIntent();
				if (i != null) {
					idx = i.getIntExtra("TRACK_INDEX", NO_TRACK);
					if (idx != NO_TRACK) {
						showTrack(idx);
					}
				}
			}
		}

		// Reloaded on every start so that a change made on the preferences screen applies when the
		// user returns.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// BIND_AUTO_CREATE creates the audio service if it is not running. startService is called
		// for it only when the user plays, pauses or stops.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startServiceIntent = new Intent("com.solvovel.weymouthNT.audio.action.START", null, getApplicationContext(), AudioService.class);
			startServiceIntent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
			bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started before it is bound, so it keeps running after onStop
		// unbinds. BIND_IMPORTANT raises its priority while this screen is bound to it.
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent startCacheServiceIntent = new Intent("com.solvovel.weymouthNT.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startCacheServiceIntent);
			bindService(startCacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
			audioCacheService.loadCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast7150_cache.dat");
		}

		// Subscribes to the five playback broadcasts that AudioServiceReceiver dispatches on. The
		// default category is added to the filter.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solvovel.weymouthNT.broadcast.STATE_CHANGED");
			filter.addAction("com.solvovel.weymouthNT.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.solvovel.weymouthNT.broadcast.POSITION_CHANGED");
			filter.addAction("com.solvovel.weymouthNT.broadcast.TRACK_CHANGED");
			filter.addAction("com.solvovel.weymouthNT.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Subscribes to the downloader's progress, completion, cancel and error broadcasts.
		// FileDownloaderReceiver handles every action except DOWNLOADED.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solvovel.weymouthNT.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.solvovel.weymouthNT.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.solvovel.weymouthNT.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.solvovel.weymouthNT.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		// Subscribes to all eight cache-service broadcasts handled by AudioCacheServiceReceiver.
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.LOADED");
			filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.DELETED");
			filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		// Returns early while the audio service is not yet bound. onServiceConnected calls
		// updateSeekBar again once the binding arrives.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The save is requested before audioCacheService is cleared further down, so the
		// still-bound service reference is what gets passed.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// Unbinds whether the bind completed or was only requested. Resetting both flags lets the
		// next onStart bind again.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}

		// Same teardown as for the audio service. The cache service keeps running because onStart
		// also started it.
		if (cacheServiceBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Clearing these cached views makes setStatusMessage, setCacheStatusText and getSeekBar
		// look them up again after a restart.
		statusText = null;
		seekBar = null;
	}

	//endregion

	//region Service connections ----------------------------------------------

	private ServiceConnection audioConnection = new ServiceConnection() {

		// Takes the service from the binder's reference and reconciles the two playlists. An empty
		// service playlist receives this screen's playlist. An equal one replaces this screen's
		// playlist, so both share one object. A different one is replaced only when the service is
		// not preparing, playing or paused, so another feed's playback is not cut off. With no
		// local playlist, the screen adopts the service's playlist when it was set for this
		// activity.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			// If the reference is already cleared, the connection is left unmarked, so
			// serviceBound stays false and seek updates stay off.
			if (audioService == null) {
				return;
			}

			serviceBound = true;
			updateSeekBar();

			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// 2 is the same player-type code that this screen puts in every START and PLAY
					// intent and that STATE_CHANGED handling requires.
					audioService.playerType = 2;
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					} else {
						if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
								&& servicePlaylist.playbackState != AudioService.PlaybackState.Playing
								&& servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {

							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				// Rebuilds the options menu so the goto and download items are recomputed against
				// the newly bound service.
				Podcast7150_Episode.this.supportInvalidateOptionsMenu();

				// If the service is paused on the shown track, the time label starts blinking,
				// just as a Paused broadcast would make it do.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
						startBlink();
					}
				}
			} else {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Adoption needs a non-empty service playlist that was loaded with player type 2.
				if (servicePlaylist != null && servicePlaylist.size() > 0
						&& audioService.getPlayerType() == 2) {
					String name = Podcast7150_Episode.this.getClass().getName();
					// The activity's class name must equal detailActivityClassName or contain
					// classNameFragment. Only then does the screen take the playlist over and show
					// its current index.
					if (name.equals(servicePlaylist.detailActivityClassName)
							|| name.contains(servicePlaylist.classNameFragment)) {

						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// With both fields cleared, every check that tests for a bound service treats playback as
		// idle until the next connect.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		// On connect, loads the shared cache and merges this feed's cache, then shows the cached
		// status of the displayed file. It restores the saved seek position unless the audio
		// service is on this very track, in which case the live position from updateSeekBar owns
		// the bar. Finally it refreshes the download menu items.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;

			if (audioCacheService != null) {
				audioCacheService.loadCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast7150_cache.dat");
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						updateStatus(currentItem.uri);

						// The track counts as current only when the service holds an equal
						// playlist and the same trackIndex. A matching index on a different
						// playlist does not count.
						boolean isCurrentItem = (audioService != null
								&& (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex));
						if (!isCurrentItem) {
							restoreProgress(currentItem.uri);
						}
					}
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	//endregion

	//region Broadcast receivers -----------------------------------------------

	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * STATE_CHANGED and TRACK_CHANGED drive the buttons and which episode is shown.
		 * POSITION_CHANGED moves the seek bar and stores the position. ERROR only updates the
		 * status line.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solvovel.weymouthNT.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.solvovel.weymouthNT.extra.STATE");
				int playerTypeCode = intent.getIntExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.solvovel.weymouthNT.extra.CURRENT_ITEM");

				// The state applies only when the broadcast carries player type 2, the playlist's
				// current index equals trackIndex and the broadcast item matches the playlist's
				// current item. Otherwise the screen shows idle. For example, with track 4 playing
				// while track 2 is shown, the seek bar resets to 0:00, Play appears and blinking
				// stops.
				if (playerTypeCode == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
					AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
					syncStateDisplay(newState);

					AudioService.PlaybackState stateEnum = AudioService.PlaybackState.valueOf(state);
					if (stateEnum == AudioService.PlaybackState.Playing) {
						// A Playing state can come with a move to another track, so the goto
						// item's visibility is re-evaluated.
						updateGotoMenuItem();
					}
				} else {
					resetProgress();
					setPlayPauseVisible(false);
					stopBlink();
				}
			} else if ("com.solvovel.weymouthNT.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.solvovel.weymouthNT.extra.FILE");
				// isCurrentFile drops positions for other episodes. Saving each position through
				// setProgress is what restoreProgress reads when the episode is reopened.
				if (isCurrentFile(file)) {
					// Positions share units with the seek bar's max. showTrack sets that max to
					// duration * 1000, so these are milliseconds: a 1800-second episode
					// gives a max of 1,800,000.
					int position = intent.getIntExtra("com.solvovel.weymouthNT.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(file, position);
					}
				}
			} else if ("com.solvovel.weymouthNT.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update on this screen
			} else if ("com.solvovel.weymouthNT.broadcast.TRACK_CHANGED".equals(action)) {
				int index = intent.getIntExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", NO_TRACK);
				// Follows the service to its new track only while the service holds this screen's
				// playlist. A broadcast for the already shown index is ignored.
				if (index != trackIndex && isPlaylistPlaying()) {
					showTrack(index);
				}
			} else if ("com.solvovel.weymouthNT.broadcast.ERROR".equals(action)) {
				// The generic error status appears only while the audio service is bound.
				if (audioService != null) {
					setCacheStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {

		/**
		 * Every branch first compares FROM_URI with this screen's file, so download events for
		 * other episodes change nothing here.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.solvovel.weymouthNT.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						long progress = intent.getLongExtra("com.solvovel.weymouthNT.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.solvovel.weymouthNT.extra.TOTAL_BYTES", 0);
						// With a known total, the status line shows progress against the total and
						// the bar is scaled through TimeFormatter.toProgressValue. The bar hides
						// itself once progress reaches the total, for example on a final update
						// where both byte counts are equal. With no total, only the byte count is
						// shown and the bar is not touched.
						if (total > 0) {
							String statusStr = context.getString(R.string.downloading_x_of_y_bytesize);
							setStatusMessage(TimeFormatter.formatProgress(context, progress, total, statusStr));
							int progressScaled = TimeFormatter.toProgressValue(progress);
							int totalScaled = TimeFormatter.toProgressValue(total);
							if (downloadProgress == null)
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							if (downloadProgress != null) {
								downloadProgress.setMax(totalScaled);
								downloadProgress.setProgress(progressScaled);
								downloadProgress.setVisibility(progressScaled < totalScaled ? View.VISIBLE : View.GONE);
							}
						} else {
							String statusStr = context.getString(R.string.downloading_x_bytesize);
							setStatusMessage(TimeFormatter.formatSize(context, progress, statusStr));
						}
						// The download and cancel items depend on the cache status, so they are
						// recomputed on every progress event.
						updateDownloadMenuItems();
					}
				}
			} else if ("com.solvovel.weymouthNT.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						setCacheStatusText(CacheItem.CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
			} else if ("com.solvovel.weymouthNT.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
					if (fromUri.equals(getCurrentFileUri())) {
						String errorMessage = intent.getStringExtra("com.solvovel.weymouthNT.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setCacheStatusText(CacheItem.CacheStatus.ERROR);
						}
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only the two cache files this screen loads trigger a menu refresh. LOADED broadcasts
			// for other feeds' caches are ignored.
			if ("com.solvovel.weymouthNT.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.solvovel.weymouthNT.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast7150_cache.dat"))) {
					updateDownloadMenuItems();
				}
			} else if ("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						updateDownloadMenuItems();
					}
				}
			} else if ("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.solvovel.weymouthNT.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						hideDownloadProgress();
						updateDownloadMenuItems();
						setCacheStatusText(CacheItem.CacheStatus.DOWNLOADED);
						if (audioCacheService != null && playlist != null) {
							// -1 stands for no audio service active on this episode. In that case only the
							// DOWNLOADED status is stored, with no position.
							int currentPosition = isCurrentPlaying() ? audioService.getCurrentPosition() : -1;
							if (currentPosition != -1) {
								// Storing the position together with DOWNLOADED keeps the running
								// playback position for this file alongside the new status.
								audioCacheService.setProgressWithStatus(fromUri, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
							} else {
								audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.solvovel.weymouthNT.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						// Shows a deleted message, then after 4500 ms replaces it with the current
						// state. The state is PLAYING or PAUSED from the audio service, or else
						// the file's cache status, so the deletion notice does not stay on screen.
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setCacheStatusText(CacheItem.CacheStatus.PLAYING);
										} else if (audioService.isPaused()) {
											setCacheStatusText(CacheItem.CacheStatus.PAUSED);
										} else if (audioCacheService != null) {
											CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentFileUri());
											setCacheStatusText(status);
										}
									} else if (audioCacheService != null) {
										CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentFileUri());
										setCacheStatusText(status);
									}
									updateDownloadMenuItems();
								}
							}, 4500);
						}
						// The toast is shown at once, independently of the delayed status restore
						// posted above.
						Toast.makeText(Podcast7150_Episode.this,  context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.solvovel.weymouthNT.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						setCacheStatusText(CacheItem.CacheStatus.CANCELLED);
						updateDownloadMenuItems();
					}
				}
			} else if ("com.solvovel.weymouthNT.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						String errorMessage = intent.getStringExtra("com.solvovel.weymouthNT.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setCacheStatusText(CacheItem.CacheStatus.ERROR);
						}
						updateDownloadMenuItems();
					}
				}
			} else if ("com.solvovel.weymouthNT.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Unlike the other cache broadcasts, this one names the file in the FILE extra.
				// The STATUS string is turned back into a CacheStatus through valueOf.
				String fileUri = intent.getStringExtra("com.solvovel.weymouthNT.extra.FILE");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFileUri())) {
						String statusString = intent.getStringExtra("com.solvovel.weymouthNT.extra.STATUS");
						if (statusString != null) {
							CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
							setCacheStatusText(status);
							updateDownloadMenuItems();
						}
					}
				}
			}
		}
	}

	//endregion

	//region Playback control --------------------------------------------------

	final class PlayClickListener implements View.OnClickListener {
		/**
		 * Starts playback in the mode read from preferences in onStart.
		 */
		@Override
		public void onClick(View v) {
			startPlayback(playerMode);
			Podcast7150_Episode.this.getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Acts only when the service is on this screen's playlist and trackIndex. The cache status is
	 * set to PAUSED first, and then the PAUSE action is delivered through startService.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFileUri(),CacheItem.CacheStatus.PAUSED);
			}
			Intent intent = new Intent("com.solvovel.weymouthNT.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Chooses how to play the shown item. Local files and assets play directly. A remote, non-live
	 * item plays from the cache when the cache holds it, streams when the mode is STREAM, and
	 * otherwise is queued for download. Every play path sends the seek bar's position as SEEK_TO.
	 * An invalid index or a missing playlist does nothing.
	 */
	private void startPlayback(PlayerType playerType) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		// The service is given this screen's playlist even if it was playing another one, and is
		// marked active before the PLAY intent arrives.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		AudioItem currentItem = playlist.getItem(trackIndex);
		if (currentItem == null) {return;}

		if (currentItem.isLocalFile() || currentItem.isAsset()) {
			Intent intent = new Intent("com.solvovel.weymouthNT.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);

			// The seek bar holds either the live or the restored position, so playback resumes
			// there. The position is also written to the cache so it survives if playback never
			// starts.
			int seekPosition = getSeekPosition();
			intent.putExtra("com.solvovel.weymouthNT.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null) {
				audioCacheService.setProgress(currentItem.uri, seekPosition);
			}
			setCacheStatusText(CacheItem.CacheStatus.PLAYING);
			startAndBindAudio(intent);
		} else if (!currentItem.type.isLiveStream() && currentItem.isRemote()) {
			// Every remote path needs the cache service, either to check for the file or to
			// download it. Without it, the user sees a toast and nothing else happens.
			if (audioCacheService == null) {
				Toast.makeText(Podcast7150_Episode.this,  R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}
			if (audioCacheService.isFileAvailable(currentItem.uri)) {
				Intent intent = new Intent("com.solvovel.weymouthNT.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				intent.putExtra("com.solvovel.weymouthNT.extra.SEEK_TO", seekPosition);
				audioCacheService.setProgress(currentItem.uri, seekPosition);
				// The status reads STREAMING only when the service is already streaming this same
				// file; otherwise it reads PLAYING.
				final CacheItem.CacheStatus status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
						? CacheItem.CacheStatus.STREAMING
						: CacheItem.CacheStatus.PLAYING;
				setCacheStatusText(status);
				startAndBindAudio(intent);
				return;
			}
			if (playerType == PlayerType.STREAM) {
				Intent intent = new Intent("com.solvovel.weymouthNT.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				intent.putExtra("com.solvovel.weymouthNT.extra.SEEK_TO", seekPosition);
				audioCacheService.setProgress(currentItem.uri, seekPosition);
				// The inverse of the cached case: the status reads PLAYING only if the service is
				// playing this file from the cache; otherwise it reads STREAMING.
				final CacheItem.CacheStatus status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()
						? CacheItem.CacheStatus.PLAYING
						: CacheItem.CacheStatus.STREAMING;
				setCacheStatusText(status);
				startAndBindAudio(intent);
				return;
			}

			// Reached for a remote item that is not cached when the mode is not STREAM.
			// canDownload stops a second request for a file that is queued, downloading,
			// downloaded or playing.
			if (!canDownload(currentItem.uri)) {return;}
			if (currentItem.uri == null || currentItem.uri.length() <= 0) {return;}
			// The position is saved before the download is queued. downloadFile is called with
			// true here, while the plain Download menu item passes false.
			if (NetworkPolicy.isAllowed()) {
				audioCacheService.setProgress(currentItem.uri, getSeekPosition());
				boolean ok = audioCacheService.downloadFile(currentItem.uri, true);
				if (!ok) { Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show(); }
			} else {
				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * startService comes first so the service runs independently of this binding. When the service
	 * is already bound, onServiceConnected will not fire again, so the seek bar is refreshed
	 * directly.
	 */
	private void startAndBindAudio(Intent startIntent) {
		startService(startIntent);
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	//endregion

	//region UI / menu ---------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The item references are kept so that onPrepareOptionsMenu, updateGotoMenuItem and
		// updateDownloadMenuItems can toggle visibility later.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// When sharing is enabled, the share item is forced into the toolbar with its icon.
		// Otherwise the share item is removed from the menu.
		if (showShareItem) {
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
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The goto item is visible only when the service holds an equal playlist whose current
		// index is set and differs from the shown track.
		if (gotoCurrentItem != null) {
			boolean isVisible = false;
			if (playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentServiceIndex = playlist.getCurrentIndex();
				isVisible = isSamePlaylist && currentServiceIndex != -1 && currentServiceIndex != trackIndex;
			}
			gotoCurrentItem.setVisible(isVisible);
		}

		// Download and cancel appear only for downloadable items that are not yet in the cache.
		if (showDownloadOption && audioCacheService != null && playlist != null) {
			String currentFileUri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean showDownloadMenuItems = (item != null && item.isRemote() && !audioCacheService.isFileAvailable(currentFileUri));
			if (downloadItem != null) {
				downloadItem.setVisible(showDownloadMenuItems && canDownload(currentFileUri));
			}

			if (cancelDownloadItem != null) {
				// Cancel shows for a file that is queued or downloading. updateDownloadMenuItems
				// shows cancel only while the file is downloading.
				cancelDownloadItem.setVisible(showDownloadMenuItems && isQueuedOrDownloading(currentFileUri));
			}

			// Delete appears only for remote items whose file the cache reports as available.
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isFileAvailable(getCurrentFileUri()));
			}
		} else {
			if (downloadItem != null) {downloadItem.setVisible(false);}
			if (cancelDownloadItem != null) {cancelDownloadItem.setVisible(false);}
			if (deleteItem != null) {deleteItem.setVisible(false);}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			// Builds the text "title (artist, album, date) uri", leaving out missing parts. For
			// example, title "Ep 3" with only the album "Season 2" set gives "Ep 3 (Season 2) "
			// followed by the URI. That text is wrapped in the listening_to string. If the
			// playlist exists but the item does not, the shared title is empty.
			case R.id.share:
				String shareText = "";
				String title = this.getTitle().toString();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						String itemTitle = currentItem.title;
						String artist = currentItem.artist;
						String album = currentItem.album;
						String date = currentItem.pubDate;
						boolean artistAvailable = artist != null && artist.length() > 0;
						boolean albumAvailable = album != null && album.length() > 0;
						boolean dateAvailable = date != null && date.length() > 0;
						if (artistAvailable || albumAvailable || dateAvailable) {
							// title + (artist [, album] [, date])
							itemTitle = itemTitle + " (";
							if (artistAvailable) {
								itemTitle = itemTitle + (artist);
								if (albumAvailable) {itemTitle = itemTitle + ", " + album;}
								if (dateAvailable) {
									Date dt = DateParser.parse(date);
									if (dt != null) {itemTitle = itemTitle + ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);}
								}
							} else if (albumAvailable) {
								itemTitle = itemTitle + album;
								if (dateAvailable) {
									Date dt = DateParser.parse(date);
									if (dt != null) {itemTitle = itemTitle + ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);}
								}
							} else if (dateAvailable) {
								Date dt = DateParser.parse(date);
								if (dt != null)
									itemTitle = itemTitle + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							itemTitle = itemTitle + ")";
						}
						itemTitle = itemTitle + " ";
						shareText = itemTitle + currentItem.uri;
					}
					title = shareText;
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(intent);
				return true;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;

			// Jumps to the playlist's current index. If no current index is set or there is no
			// playlist, a toast explains why nothing changed.
			case R.id.goto_current_track: {
				int messageResId;
				if (playlist != null) {
					int currentServiceIndex = playlist.getCurrentIndex();
					if (currentServiceIndex != -1) {
						showTrack(currentServiceIndex);
						return true;
					}
					messageResId = R.string.no_current_track;
				} else {
					messageResId = R.string.error_no_playlist;
				}
				Toast t = Toast.makeText(this, messageResId, Toast.LENGTH_LONG);
				t.show();
				return true;
			}

			case R.id.stop:
				// Stop is sent whenever the service holds this playlist, even when it is playing a
				// different episode.
				if (isPlaylistPlaying()) {
					intent = new Intent("com.solvovel.weymouthNT.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			// Calls the cache service directly when it is bound. Otherwise the request goes as an
			// intent, so a download can start before binding completes.
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentFileUri(), false);
				} else {
					intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			// Cancelling requires the bound cache service. Without it, the item does nothing.
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;

			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFileUri());
				} else {
					intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;

			// Rewinds whatever track the service is playing from this playlist and stores 0 for
			// the playlist's current item. The seek bar and time label reset only when that track
			// is the one shown.
			case R.id.rewind:
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem playlistItem = playlist.getCurrentItem();
						if (playlistItem != null) {
							audioCacheService.setProgress(playlistItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			default:
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The numeric ids 11 to 19 match those added in onCreateContextMenu: 11 download and play, 12
	 * download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind and 19 delete.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case 11:
				AudioItem currentItem = null;
				if (playlist == null || (currentItem = playlist.getItem(trackIndex)) == null) {
					return true;
				}

				// A fresh request code per press keeps each autoplay PendingIntent distinct, so an
				// earlier pending one is not matched and reused.
				int requestCode = IdGenerator.nextId();
				PendingIntent autoplayIntent = Podcast7150.buildPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);

				if (audioCacheService != null) {
					// The autoplay PendingIntent built from the playlist, trackIndex and title is
					// handed to the cache service along with the download. If the service is not
					// bound, the same intent goes in the AUTOPLAY_INTENT extra.
					audioCacheService.downloadFileWithAutoplay(getCurrentFileUri(), false, true, autoplayIntent);
				} else {
					intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY", true);
					intent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY_INTENT", autoplayIntent);
					startService(intent);
				}
				getActivityTitleForAnalytics();
				return true;

			case 12:
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentFileUri(), false);
				} else {
					intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case 13:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;

			case 14: {
				// Unlike item 15 and the Play button, this item always requests STREAM, whatever
				// mode is saved in preferences.
				PlayerType playerType = PlayerType.STREAM;
				startPlayback(playerType);
				getActivityTitleForAnalytics();
				return true;
			}

			case 15: {
				startPlayback(playerMode);
				getActivityTitleForAnalytics();
				return true;
			}

			case 16:
				// pausePlayback repeats this check, so the outer test only skips the call.
				if (isCurrentPlaying()) {
					pausePlayback();
				}
				return true;

			case 17:
				if (isPlaylistPlaying()) {
					intent = new Intent("com.solvovel.weymouthNT.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case 18:
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem playlistItem = playlist.getCurrentItem();
						if (playlistItem != null) {
							audioCacheService.setProgress(playlistItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
						return true;
					}
				}
				return true;

			case 19:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFileUri());
				} else {
					intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;

			default:
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
		// The header and items are added only when the framework supplies a menu. The items
		// themselves need both the cache service and a playlist.
		super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
		if (contextMenu == null) {return;}
		contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// A remote item that is not cached gets the download, cancel and stream choices. Any
			// other item gets play, pause and stop according to the service state.
			boolean showDownloadMenuItems = (item != null && item.isRemote() && !audioCacheService.isFileAvailable(getCurrentFileUri()));
			if (showDownloadMenuItems) {
				if (showDownloadOption && canDownload(getCurrentFileUri())) {
					addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUri())) {addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);}
				String uri = getCurrentFileUri();
				boolean streamable;
				if (audioCacheService != null) {
					CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
					// Streaming is offered only while the file's cache status is none of
					// STREAMING, DOWNLOADING, DOWNLOADED, PLAYING or PAUSED.
					streamable = (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
							&& status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED);
				} else {
					streamable = false;
				}
				if (streamable) {addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);}
				if (isCurrentPlaying() && audioService.isPlaying()) {addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);}
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);}
			} else {
				// With no service bound, isCurrentPlaying is false, so the short-circuit adds Play
				// without calling audioService.
				if (audioService == null) {
					if (!isCurrentPlaying() || !audioService.isPlaying()) {addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);}
				} else {
					if (!isCurrentPlaying() || !audioService.isPlaying()) {addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);}
					if (isCurrentPlaying() && audioService.isPlaying()) {addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);}
					if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);}
				}
			}

			// Rewind is offered only when the seek bar is past zero, whether that comes from live
			// playback or a restored position.
			if (seekBar != null && seekBar.getProgress() > 0) {addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);}

			if (audioCacheService.isFileAvailable(getCurrentFileUri())) {addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);}
		}
	}

	/**
	 * Adds an item only when the menu has none with that id, so no id appears twice.
	 */
	private static void addMenuItem(ContextMenu m, int itemId, int textId) {
		MenuItem item = m.findItem(itemId);
		if (item == null) {m.add(0, itemId, 0, textId);}
	}

	//endregion

	//region State-machine helpers --------------------------------------------

	private String getCurrentFileUri() {
		// Returns an empty string when there is no playlist or no item at trackIndex. The URI
		// checks in the receivers require non-empty values, so an empty string never matches a
		// broadcast.
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {return item.uri;}
		}
		return "";
	}

	/**
	 * Tests only that the service holds an equal playlist. Playback state and track index are not
	 * checked.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Adds the check that the service's trackIndex is the shown one. Pause, rewind display and the
	 * context menu rely on this check.
	 */
	private boolean isCurrentPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
	}

	/**
	 * Compares against the playlist's own current index. When the playlist is shared with the
	 * service, that is the playing track.
	 */
	private boolean isCurrentTrack() { return playlist != null && playlist.getCurrentIndex() == trackIndex; }

	private boolean isCurrentFile(String file) { return file != null && file.length() > 0 && file.equals(getCurrentFileUri()); }

	private boolean isDownloading(String file) {
		if (audioCacheService == null) {return false;}
		CacheItem.CacheStatus status = audioCacheService.getStatus(file);
		return (status == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * Unlike isDownloading, this also counts a file waiting in the queue.
	 */
	private boolean isQueuedOrDownloading(String file) {
		if (audioCacheService == null) {return false;}
		CacheItem.CacheStatus status = audioCacheService.getStatus(file);
		return (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * Returns 0 when no seek bar exists, so playback starts from the beginning.
	 */
	private int getSeekPosition() { return getSeekBar() != null ? seekBar.getProgress() : 0; }

	/**
	 * The cache status wins whenever it is set. For example, Playing with a cached status of
	 * DOWNLOADED shows the DOWNLOADED label, while NONE falls back to the given default, here
	 * PLAYING.
	 */
	private CacheItem.CacheStatus resolveState(String file, CacheItem.CacheStatus defaultIfNoCache) {
		CacheItem.CacheStatus cacheStatus = audioCacheService != null ? audioCacheService.getStatus(file) : CacheItem.CacheStatus.NONE;
		return cacheStatus != CacheItem.CacheStatus.NONE ? cacheStatus : defaultIfNoCache;
	}

	private CacheItem.CacheStatus getCacheState(String file) { return audioCacheService != null ? audioCacheService.getStatus(file) : CacheItem.CacheStatus.NONE; }

	/**
	 * Reads the state directly from the bound service. showTrack calls it so that a freshly shown
	 * episode reflects current playback. syncStateDisplay does the same work for a state taken
	 * from a broadcast.
	 */
	private void syncWithService() {
		if (audioService == null) { return; }
		setPlayPauseVisible(audioService.isPlaying());

		AudioService.PlaybackState state = audioService.getPlaybackState();
		if (state == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			stopBlink();
			CacheItem.CacheStatus newStatus = resolveState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
			setCacheStatusText(newStatus);
		} else if (state == AudioService.PlaybackState.Paused) {
			startBlink();
			setCacheStatusText(CacheItem.CacheStatus.PAUSED);
		} else if (state ==  AudioService.PlaybackState.Stopped) {
			resetProgress();
			stopBlink();
			CacheItem.CacheStatus newStatus = resolveState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
			setCacheStatusText(newStatus);
		} else if (state ==  AudioService.PlaybackState.Preparing) {
			stopBlink();
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null && currentItem.isRemote()) {
					boolean currentFileAvailable = audioCacheService != null && audioCacheService.isFileAvailable(currentItem.uri);
					if (!currentFileAvailable) {
						// Buffering is shown only while preparing a remote item that the cache
						// does not hold.
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	private void syncStateDisplay(AudioService.PlaybackState state) {
		// The buttons follow the broadcast state here, rather than the service's isPlaying used in
		// syncWithService.
		setPlayPauseVisible(state == AudioService.PlaybackState.Playing);

		if (state == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			stopBlink();
			CacheItem.CacheStatus newStatus = resolveState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
			setCacheStatusText(newStatus);
		} else if (state == AudioService.PlaybackState.Paused) {
			startBlink();
			setCacheStatusText(CacheItem.CacheStatus.PAUSED);
		} else if (state ==  AudioService.PlaybackState.Stopped) {
			resetProgress();
			stopBlink();
			CacheItem.CacheStatus newStatus = resolveState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
			setCacheStatusText(newStatus);
		} else if (state ==  AudioService.PlaybackState.Preparing) {
			stopBlink();
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null && currentItem.isRemote()) {
					boolean currentFileAvailable = audioCacheService != null && audioCacheService.isFileAvailable(currentItem.uri);
					if (!currentFileAvailable) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	//endregion

	//region Progress / seek bar -----------------------------------------------

	private void updateSeekBar() {
		// Looks the view up again on every call instead of going through getSeekBar. It returns
		// before installing the listener if there is no view or no bound service.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {return;}
		if (audioService == null) {return;}

		boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		boolean isSameTrack = isSamePlaylist && audioService.trackIndex == trackIndex;
		boolean isReady = audioService.isPrepared();

		// When the service has this track prepared, the bar's max and the total time come from the
		// service's duration and the progress from its position. Otherwise the position saved in
		// the cache is shown.
		if (audioService != null && isReady && isSameTrack) {
			int duration = audioService.getDuration();
			seekBar.setMax(duration);

			int position = audioService.getCurrentPosition();
			// Positions of NO_POSITION or below are shown as 0:00.
			if (position > NO_POSITION) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatMillis(position));
			} else {
				seekBar.setProgress(NO_POSITION);
				setCurrentTime("0:00");
			}
			int totalDuration = audioService.getDuration();
			setTotalTime(totalDuration > 0 ? TimeFormatter.formatMillis(totalDuration) : "0:00");

			// Starts the one-second polling only while playing. progressUpdater keeps it going.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
			if (audioCacheService != null && currentItem != null) {
				int savedPosition = audioCacheService.getProgress(currentItem.uri);
				if (savedPosition > NO_POSITION) {
					seekBar.setProgress(savedPosition);
					setCurrentTime(TimeFormatter.formatMillis(savedPosition));
				} else {
					seekBar.setProgress(NO_POSITION);
					setCurrentTime("0:00");
				}
			} else {
				seekBar.setProgress(NO_POSITION);
			}
		}
		// A user drag seeks the service only when it is on this track, but the new position is
		// always stored in the cache for the shown file. That lets a later play resume from the
		// dragged position.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					boolean serviceIsSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean serviceIsSameTrack = serviceIsSamePlaylist && audioService.trackIndex == trackIndex;
					if (serviceIsSamePlaylist && serviceIsSameTrack) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.formatMillis(progress));
					if (audioCacheService != null) {
						audioCacheService.setProgress(getCurrentFileUri(), progress);
					}
				}
			}

			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		// Pause shows only when the service is playing the shown track. Any other case shows Play.
		setPlayPauseVisible(audioService.isPlaying() && isSameTrack);
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs once per second while playing. When playback pauses, it makes one last update
			// and stops rescheduling, so updateSeekBar must start it again.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean isSameTrack = isSamePlaylist && audioService.trackIndex == trackIndex;
				if (isSameTrack) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition > NO_POSITION) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatMillis(currentPosition));
					} else {
						seekBar.setProgress(NO_POSITION);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Puts the bar and the label back at zero without touching the value stored in the cache.
	 */
	private void resetProgress() {
		if (seekBar == null) { seekBar = (SeekBar) findViewById(R.id.seekbar); }
		if (seekBar != null) { seekBar.setProgress(NO_POSITION); }
		setCurrentTime("0:00");
	}

	private void setCurrentTime(String timeStr) {
		if (currentTimeText == null) { currentTimeText = (TextView) findViewById(R.id.time_current); }
		if (currentTimeText != null) { currentTimeText.setText(timeStr); }
	}

	private void setTotalTime(String timeStr) {
		if (totalTimeText == null) { totalTimeText = (TextView) findViewById(R.id.time_total); }
		if (totalTimeText != null) { totalTimeText.setText(timeStr); }
	}

	private void setStatusMessage(String message) {
		if (statusText == null) { statusText = (TextView) findViewById(R.id.status_text); }
		if (statusText != null) { statusText.setText(message); }
	}

	/**
	 * STOPPED and READY clear the line. Every other status shows its label from
	 * CacheStatus.getLabel.
	 */
	private void setCacheStatusText(CacheItem.CacheStatus status) {
		if (statusText == null) { statusText = (TextView) findViewById(R.id.status_text); }
		if (statusText == null) { return; }
		if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
			statusText.setText("");
		} else {
			statusText.setText(status.getLabel(this));
		}
	}

	/**
	 * Only positive saved positions are applied. A zero or missing position leaves the bar as it
	 * is.
	 */
	private void restoreProgress(String file) {
		if (audioCacheService != null) {
			int position = audioCacheService.getProgress(file);
			if (position > NO_POSITION && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatMillis(position));
			}
		}
	}

	//endregion

	//region Play/Pause blink animation ----------------------------------------

	private BlinkController blinkController = new BlinkController(new Runnable() {
		// Each tick swaps the label's visibility and flips timeVisible, which produces the paused
		// blink. stopBlink makes the label visible again.
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility((timeVisible ? View.VISIBLE : View.INVISIBLE));
				timeVisible = !timeVisible;
			}
		}
	});

	private void startBlink() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	private void stopBlink() {
		if (blinkController != null && currentTimeText != null) {
			blinkController.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	//endregion

	//region Play/Pause buttons visibility ------------------------------------

	private void setPlayPauseVisible(boolean isRunning) {
		// The views are fetched lazily because this can run before or after onCreate has found
		// them. For example, true hides Play, shows Pause and makes a tap on the buttons area
		// pause playback.
		if (playButton == null) {playButton = (ImageButton) findViewById(R.id.play);}
		if (pauseButton == null) {pauseButton = (ImageButton) findViewById(R.id.pause);}
		if (buttonsView == null) {buttonsView = findViewById(R.id.buttons);}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isRunning ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {playButton.setVisibility(isRunning ? View.GONE : View.VISIBLE);}
		if (pauseButton != null) {pauseButton.setVisibility(isRunning ? View.VISIBLE : View.GONE);}
	}

	//endregion

	//region Show-track (populate header fields) -------------------------------

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the shown index under "Track", the key onCreate reads back.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onResume() { super.onResume(); }

	@Override
	public void onPause() { super.onPause(); }

	@Override
	public void onNewIntent(Intent intent) {
		// Replacing the intent means later reads of TRACK_INDEX, including the onStart fallback,
		// see the new request. The playlist is refreshed from the manager before the requested
		// index is shown.
		if (intent != null) {
			this.setIntent(intent);

			Playlist cachedPlaylist = Podcast7150_PlaylistManager.getCurrentPlaylist();
			if (cachedPlaylist != null) { playlist = cachedPlaylist; }

			int index =  intent.getIntExtra("TRACK_INDEX", NO_TRACK);
			if (index != NO_TRACK) { showTrack(index); }
		}
	}

	@Override
	public void onDestroy() { super.onDestroy(); }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) { super.onRestoreInstanceState(savedInstanceState); }

	@Override
	protected void setContentView() { setContentView(R.layout.audio_episode_main); }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int tintColor) {
		// Opaque white means no swatch colour was found. In that case the background colours of
		// the controls and the header are left alone, but the tint is still applied.
		if (backgroundColor != 0xffffffff) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) { musicControls.setBackgroundColor(toolbarColor); }
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) { episodeHeader.setBackgroundColor(toolbarColor); }
		}
		applyToolbarColor(tintColor);
	}

	private void applyToolbarColor(int color) {
		// Opaque white asks for the theme's toolbar colour. If the theme attribute is missing,
		// tintColor keeps its previous value.
		if (color == 0xffffffff) {
			int t = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (t != 0) {
				int theme = ThemeUtils.getThemeColor(this, t);
				tintColor = ThemeUtils.toColor(theme);
				color = tintColor;
			}
		} else {
			tintColor = color;
		}
		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null) { img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN); }

		img = (ImageView) findViewById(R.id.pause);
		if (img != null) { img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN); }

		TextView tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) { tv.setTextColor(tintColor); }
		tv = (TextView) findViewById(R.id.status_text);
		if (tv != null) { tv.setTextColor(tintColor); }
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) { tv.setTextColor(tintColor); }
		tv = (TextView) findViewById(R.id.track_text);
		if (tv != null) { tv.setTextColor(tintColor); }
		tv = (TextView) findViewById(R.id.date_text);
		if (tv != null) { tv.setTextColor(tintColor); }
	}

	@Override
	protected boolean isDetailActivity() { return true; }

	@Override
	public String[] getParentClassNamesArray() { return this.getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean isParentReachable() { return themeHelper.isParentReachable(this, "material"); }

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast7150_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Repeats the banner load from onCreate when the base class triggers a delayed ad load.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private void showTrack(int trackIndex){
		if (playlist != null) {
			// An index with no item leaves trackIndex and the header unchanged.
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				this.trackIndex = trackIndex;
				String title = item.title;
				String description = item.description;
				String displayPublishDate = "";
				// A parseable date is shown relative to now, at minute resolution and abbreviated.
				// An unparseable one is shown as its raw string.
				if (item.pubDate != null && item.pubDate.length() > 0) {
					Date dt = DateParser.parse(item.pubDate);
					Date refDt = new Date();
					if (dt != null) {
						displayPublishDate = DateUtils.getRelativeTimeSpanString(dt.getTime(), refDt.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						displayPublishDate = item.pubDate;
					}
				}

				TextView titleTextView = (TextView)findViewById(R.id.title_text);
				if (titleTextView != null)
					titleTextView.setText(title);

				String trackDescription = "";
				TextView lblText = (TextView)findViewById(R.id.track_text);
				if (this.trackIndex != NO_TRACK && playlist != null) {
					// Counts from 1. For example, trackIndex 2 in a 10-item playlist passes 3 and
					// 10 to x_of_y.
					trackDescription = this.getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (lblText != null) {
						lblText.setText(trackDescription);
						lblText.setVisibility(View.VISIBLE);
					}
				} else {
					if (lblText != null)
						lblText.setVisibility(View.GONE);
				}

				TextView dateView = (TextView)findViewById(R.id.date_text);
				if (displayPublishDate != null && displayPublishDate.length() > 0) {
					if (dateView != null) {
						dateView.setText(displayPublishDate);
						dateView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateView != null)
						dateView.setVisibility(View.GONE);
				}

				TextView descriptionView = (TextView)findViewById(R.id.description_text);
				if (descriptionView != null)
					descriptionView.setText(description != null ? description : getString(R.string.no_description));

				// No artist is shown for podcast episodes, so the artist rows stay hidden.
				String artist = "";
				TextView lblArtist = (TextView)findViewById(R.id.artist_heading);
				View lineVw = findViewById(R.id.artist_line);
				TextView txtArtist = (TextView)findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (lblArtist != null) {
						lblArtist.setVisibility(View.VISIBLE);
					}
					if (lineVw != null) {
						lineVw.setVisibility(View.VISIBLE);
					}
					if (txtArtist != null) {
						txtArtist.setText(artist);
						txtArtist.setVisibility(View.VISIBLE);
					}
				} else {
					if (lblArtist != null) {
						lblArtist.setVisibility(View.GONE);
					}
					if (lineVw != null) {
						lineVw.setVisibility(View.GONE);
					}
					if (txtArtist != null) {
						txtArtist.setVisibility(View.GONE);
					}
				}

				updateStatus(item.uri);
				CacheItem.CacheStatus status = getCacheState(item.uri);
				// Any status other than DOWNLOADING hides the download bar, so a bar left over
				// from another episode disappears.
				if (status != CacheItem.CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
				restoreProgress(item.uri);

				int duration = item.duration;
				// A duration of 0 or less leaves the total label and the bar's max as they were.
				if (duration > 0) {
					String durationStr = TimeFormatter.formatSeconds(duration);
					setTotalTime(durationStr);
					if (getSeekBar() != null) {seekBar.setMax(duration * 1000);}
				}

				// The menu items and the playback display are refreshed last, after trackIndex has
				// changed.
				this.updateGotoMenuItem();
				this.updateDownloadMenuItems();
				syncWithService();
				String category = "Podcast";
				String label = Podcast7150_Episode.this.getActivityTitleForAnalytics();
				label = category + " (" + Analytics.getAppName(this, analyticsId) + ")";
			}
		}
	}

	private void updateStatus(String file) {
		// Does nothing until the cache service is bound. cacheConnection calls it again once the
		// service connects.
		if (audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(file);
			setCacheStatusText(status);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {downloadProgress = (ProgressBar) findViewById(R.id.download_progress);}
		if (downloadProgress != null) {downloadProgress.setVisibility(View.GONE);}
	}

	private void updateGotoMenuItem() {
		if (gotoCurrentItem != null) {
			boolean isVisible = gotoCurrentItem.isVisible();
			// The goto item should show when the service holds this playlist on a track other than
			// the shown one. The menu is invalidated only on a change, so repeated Playing
			// broadcasts do not rebuild it.
			boolean shouldShow = (audioService != null && trackIndex != NO_TRACK && isPlaylistPlaying() && !isCurrentTrack());
			boolean shouldChange = (isVisible != shouldShow);
			if (shouldChange) {
				gotoCurrentItem.setVisible(shouldShow);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Returns false without the cache service, and also while the file is queued, downloading,
	 * downloaded or playing.
	 */
	private boolean canDownload(String file) {
		if (audioCacheService == null) {return false;}
		CacheItem.CacheStatus status = audioCacheService.getStatus(file);
		return (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING);
	}

	/**
	 * Mirrors the rules of onPrepareOptionsMenu, but changes visibility and invalidates the menu
	 * only when an item actually changes. Without the cache service or a playlist, it hides all
	 * three download items.
	 */
	private void updateDownloadMenuItems() {
		if (audioCacheService != null && playlist != null) {
			String currentFileUri = getCurrentFileUri();
			boolean invalidateOptionsMenu = false;
			AudioItem item = playlist.getItem(trackIndex);
			boolean showDownloadMenuItems = (item != null && item.isRemote() && !audioCacheService.isFileAvailable(currentFileUri));
			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean shouldShow = (showDownloadMenuItems && canDownload(currentFileUri));
				boolean shouldChange = (isVisible != shouldShow);
				if (shouldChange) {
					downloadItem.setVisible(shouldShow);
					invalidateOptionsMenu = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean shouldShow = (showDownloadMenuItems && isDownloading(currentFileUri));
				boolean shouldChange = (isVisible != shouldShow);
				if (shouldChange) {
					cancelDownloadItem.setVisible(shouldShow);
					invalidateOptionsMenu = true;
				}
			}

			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean shouldShow = (item != null && item.isRemote() && audioCacheService.isFileAvailable(getCurrentFileUri()));
				boolean shouldChange = (isVisible != shouldShow);
				if (shouldChange) {
					deleteItem.setVisible(shouldShow);
					invalidateOptionsMenu = true;
				}
			}
			if (invalidateOptionsMenu) {supportInvalidateOptionsMenu();}
		} else {
			boolean invalidateOptionsMenu = false;

			if (downloadItem != null && downloadItem.isVisible()) {downloadItem.setVisible(false); invalidateOptionsMenu = true;}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {cancelDownloadItem.setVisible(false); invalidateOptionsMenu = true;}
			if (deleteItem != null && deleteItem.isVisible()) {deleteItem.setVisible(false); invalidateOptionsMenu = true;}
			if (invalidateOptionsMenu) {supportInvalidateOptionsMenu();}
		}
	}

	//endregion
}
