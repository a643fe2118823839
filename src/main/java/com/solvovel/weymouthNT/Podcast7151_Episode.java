/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services: AudioService plays the audio and AudioCacheService tracks downloads,
 * saved positions and per-file status. onStart takes the playlist from
 * Podcast7151_PlaylistManager, loads the track named by the TRACK_INDEX extra, binds both services
 * and registers three local broadcast receivers; onStop saves the cache, unbinds and unregisters
 * all of them. The connection callbacks decide whose playlist the audio service keeps, and the
 * receivers turn service events into seek bar, status text, progress bar and menu updates. The
 * fields playlist, trackIndex, audioService and audioCacheService are shared by every callback,
 * and each service reference may be null until its connection arrives. Anything that reads cache
 * status or saved progress does nothing until the cache service is connected, which is why that
 * connection callback repeats the status and progress steps.
 */
package com.solvovel.weymouthNT;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

public class Podcast7151_Episode extends AndromoActivity {
	/**
	 * Static, so one value serves every instance; when false, onPrepareOptionsMenu hides the
	 * download, cancel and delete items and the context menu leaves out its two download entries.
	 */
	private static boolean downloadEnabled = true;
	
	/**
	 * Static helper whose only use is isParentReachable, which passes it this activity and the
	 * string "material".
	 */
	private static AndromoActivity.ActivityHelper parentPolicy = new AndromoActivity.ActivityHelper();
	
	/**
	 * Position in playlist of the episode on screen, or -1 before any track is loaded. onCreate
	 * and onStart read the TRACK_INDEX extra only while it is still -1, and onSaveInstanceState
	 * stores it under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * cacheBound becomes true in the connection callback. cacheBindRequested is set before
	 * bindService so that a second onStart does not bind again while the first connection is still
	 * pending; onStop unbinds when either flag is set and clears both.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Same pair for the audio service: audioBindRequested blocks a second bind from onStart while
	 * the connection is pending, and startAndBindAudio checks audioBound to choose between binding
	 * and refreshing the seek bar directly.
	 */
	private boolean audioBound;
	private boolean audioBindRequested;
	/**
	 * Toggled by the blink runnable on each call, so the current time text shows and hides in
	 * turn.
	 */
	private boolean blinkVisible;
	/**
	 * Stays -1 until onCreate asks Analytics for the id of this feed; loadTrack passes it to
	 * Analytics.getAppName.
	 */
	int analyticsId = -1;

	private TextView currentTimeText;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView timeTotalText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Read only in onCreateOptionsMenu: true keeps the share item as an always-shown action, false
	 * removes it.
	 */
	private boolean showShareItem = true;
	private Playlist playlist;
	/**
	 * Play mode for the play button and the Play context item. onStart replaces this STREAM
	 * default with the user's stored preference; only the Stream context item forces STREAM
	 * regardless.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Used to restore the normal status text 4500 ms after the deleted message appears.
	 */
	private final Handler uiHandler = new Handler();
	private int toolbarColor;
	/**
	 * Tint kept when applyToolbarTint is asked to derive a colour and the theme has no toolbar
	 * theme.
	 */
	private int tintColor = -536870913;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();
	
	/**
	 * Each time the controller runs this, the current time text is set from blinkVisible and the
	 * flag is flipped, so calls alternate visible and invisible. It does nothing until
	 * setCurrentTime or applyToolbarTint has looked up currentTimeText.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}});
	
	/**
	 * Decides which playlist the audio service keeps once it is bound. The activity's playlist is
	 * handed over only when the service has no playlist or its own playlist is not preparing,
	 * playing or paused; otherwise the service's playlist is left alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service; if it yields null, the method returns
			// with audioBound still false.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null)
				return;
			
			audioBound = true;
			
			// Runs before the playlist is reconciled, so the seek bar reflects whatever the
			// service is playing at bind time.
			refreshSeekBar();
			
			if (playlist != null)
			{
				// Preferred playlist
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is replaced with ours and tagged with
				// player type 2, the value the STATE_CHANGED receiver and the no-playlist branch
				// below test for.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(audioServicePlaylist))
				{
					// Same playlist: the service's instance is adopted so getCurrentIndex and
					// playbackState read here are the ones the service updates.
					playlist = audioServicePlaylist;
				}
				else
				{
					// Is the other playlist playing?
					if (audioServicePlaylist.playbackState == AudioService.PlaybackState.Preparing || 
							audioServicePlaylist.playbackState == AudioService.PlaybackState.Playing || 
							audioServicePlaylist.playbackState == AudioService.PlaybackState.Paused)
					{
						// Do not override/replace current playlist
					}
					else // Not playing
					{
						// Override
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				
				// Update menu
				supportInvalidateOptionsMenu();
			    
				// Check if the currently loaded playlist is the current one in audio service and if the current track is paused
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					AudioItem ourTrack = playlist.getCurrentItem();
					if (ourTrack != null)
					{
						if (ourTrack.isSameAs(audioService.getCurrentItem()))
							stopBlinking();
					}
				}
				
			}
			else // No preferred playlist
			{
				// Use audio service playlist
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// With no playlist of its own, the activity adopts the service's playlist only if
				// it carries player type 2 and records this class as its creator, either by full
				// class name or by a name fragment the class name contains, then loads the
				// service's current track.
				if (audioServicePlaylist != null && audioServicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					// Check if the playlist is created by this activity
					String ourClassName = Podcast7151_Episode.this.getClass().getName();
					if (ourClassName.equals(audioServicePlaylist.detailActivityClassName) || ourClassName.contains(audioServicePlaylist.classNameFragment))
					{
						playlist = audioServicePlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			audioBound = false;
			audioService = null;
		}

	};
	
	/**
	 * Loads the shared cache file, then merges this feed's cache file into it, before anything
	 * reads status or progress; the order matters because the status and progress read just below
	 * come from the merged data.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			// Set before the null check, so cacheBound can be true while audioCacheService is
			// null; onStop unbinds in either case.
			cacheBound = true;
			if (audioCacheService != null)
			{
				audioCacheService.loadCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast7151_cache.dat");
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						refreshStatus(item.uri);
						Playlist audioServicePlaylist = null;
						if (audioService != null)
							audioServicePlaylist = audioService.getPlaylist();
						// True only when the audio service is bound, holds the same playlist and
						// is on this track. In that case the saved position is skipped because the
						// service's live position wins; otherwise the cached position is restored
						// to the seek bar.
						boolean ourPlaying = !(audioService==null || !playlist.isSamePlaylist(audioServicePlaylist) || audioService.trackIndex != trackIndex);
						if (!ourPlaying)
						{
							restoreProgress(item.uri);
						}
					}
					updateDownloadMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			audioCacheService = null;
		}

	};
	
	/**
	 * Click handler for the play button, and for the buttons container while not playing; it plays
	 * using the preferred playerMode.
	 */
	final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v){
			playEpisode(playerMode);
			getActivityTitleForAnalytics();
		}
    }
	
	/**
	 * Click handler for the pause button, and for the buttons container while playing; it
	 * delegates to pausePlayback, which acts only when the service is on this track.
	 */
	final class PauseClickListener implements View.OnClickListener {

    	@Override
    	public void onClick(View v){
    		pausePlayback();
    	}
    }
	
	/**
	 * Seek bar updater that reschedules itself every 1000 ms only while the service is playing, so
	 * a pause or stop ends the loop after one more pass. refreshSeekBar posts it when playback is
	 * running.
	 */
	private Runnable progressUpdater = new Runnable() {
		
		public void run()
		{
    	 	if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
    	 	{
	   			// Position is copied only when the service is on this playlist and track; for any
	   			// other track the bar is left alone but the loop still continues while playing.
	   			boolean ourPlaying = (!(playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.trackIndex != trackIndex));
    	 		if (ourPlaying)
    	 		{
	    	 		// If the current position is > 0 ms the track has been loaded and playback has started
	   	     		int pos = audioService.getCurrentPosition();
	   	     		// A position of 0 ms means playback has not really begun, so the bar and text
	   	     		// are reset to 0:00 instead of copied.
	   	     		if (pos > 0)
	   	     		{
	   	     			seekBar.setProgress(pos);
	   	     	        setCurrentTime(TimeFormatter.formatMillis(pos));
	   	     		}
	   	     		else
	   	     		{
	   	     			seekBar.setProgress(0);
	   	     			setCurrentTime("0:00");
	   	     		}
    	 		}

 	     		if (audioService.isPlaying())
 	     			seekBar.postDelayed(progressUpdater, 1000);
   	     	}
 		}};

	 /**
	  * Receives playback broadcasts from the audio service and applies each to this page only when
	  * it concerns the episode shown.
	  */
	 public class AudioServiceReceiver extends BroadcastReceiver {

 		@Override
 		public void onReceive(Context context, Intent intent)
 		{
 			String action = intent.getAction();
 		
 			// Update main status text field
 			if ("com.solvovel.weymouthNT.broadcast.STATE_CHANGED".equals(action))
 			{
 				String state = intent.getStringExtra("com.solvovel.weymouthNT.extra.STATE");
 				int playerTypeInt = intent.getIntExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 0);
 				
 				AudioItem currentItem = intent.getParcelableExtra("com.solvovel.weymouthNT.extra.CURRENT_ITEM");

 				// The UI follows the broadcast only when the player type is 2, our playlist's
 				// current index is the shown track and the broadcast item matches that current
 				// item. Example: the service starts track 3 while this page shows track 1, so
 				// updateUI is false and the page shows a reset bar, a play button and blinking
 				// time.
 				boolean updateUI = (playerTypeInt == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()));

 				if (updateUI)
 				{
 					// The STATE extra must be the exact name of a PlaybackState constant;
 					// Enum.valueOf throws on any other string and on null.
 					handlePlaybackState(AudioService.PlaybackState.valueOf(state));
 					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
 					{
 						// Once playing, the goto-track item may need to change because the
 						// playlist's current index may now differ from the track shown.
 						updateGotoTrackItem();
 					}
 				}
 				else
 				{
	 				resetSeekBar();
	 				updatePlayControls(false);
	 				startBlinking();
 				}
 				return;
 			}
 			else if ("com.solvovel.weymouthNT.broadcast.POSITION_CHANGED".equals(action))
 			{
 				String file = intent.getStringExtra("com.solvovel.weymouthNT.extra.FILE");
 				// Position updates are applied only for the shown file; the value is also written
 				// to the cache so restoreProgress can bring it back after the page is reopened.
 				if (isCurrentFile(file))
 				{
	 				int seekPosition = intent.getIntExtra("com.solvovel.weymouthNT.extra.SEEK_POSITION", 0);
	 				if (getSeekBar() != null)
	 				{
	 					seekBar.setProgress(seekPosition);
	 					setCurrentTime(TimeFormatter.formatMillis(seekPosition));
	 				}
	 				// Save last position to file cache
	 				if (audioCacheService != null)
	 					audioCacheService.setProgress(file, seekPosition);
 				}
 				return;
 			}
 			else if ("com.solvovel.weymouthNT.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
 			{
 				return;
 			}
 			else if ("com.solvovel.weymouthNT.broadcast.TRACK_CHANGED".equals(action))
 			{
 				int newTrackIndex = intent.getIntExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", -1);
 				// Follows the service to a new track only when the service is using this page's
 				// playlist and the index really changed.
 				if (newTrackIndex != trackIndex && isPlaylistActive())
 					loadTrack(newTrackIndex);
				return;
 			}
 			else if ("com.solvovel.weymouthNT.broadcast.ERROR".equals(action))
 			{
 				// The error label is shown only while the audio service is bound.
 				if (audioService != null)
 					setStatusText(CacheItem.CacheStatus.ERROR);
				return;
 			}
 		}
 	}

	 /**
	  * Receives download-cache broadcasts; every branch except LOADED acts only when the URI in
	  * the broadcast equals the shown episode's URI.
	  */
	 public class AudioCacheServiceReceiver extends BroadcastReceiver {

	 		@Override
	 		public void onReceive(Context context, Intent intent)
	 		{
	 			String action = intent.getAction();
	 			if ("com.solvovel.weymouthNT.AudioCache.broadcast.LOADED".equals(action))
	 			{
	 				String filename = intent.getStringExtra("com.solvovel.weymouthNT.extra.FILENAME");
	 				// LOADED concerns only the two cache files this activity loads; any other file
	 				// name is ignored.
	 				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast7151_cache.dat")))
	 				{
		 				updateDownloadMenuItems();
	 				}
	 				return;
	 			}
	 			else if ("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADING".equals(action))
	 			{
	 				String fromUrl = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
	 				if (fromUrl != null && fromUrl.length() > 0)
	 				{
	 					if (fromUrl.equals(getCurrentFileUrl()))
	 						updateDownloadMenuItems();
	 				}
	 				return;
	 			}
	 			else if ("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.solvovel.weymouthNT.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
	 			{
	 				String fromUrl = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
	 				if (fromUrl != null && fromUrl.length() > 0)
	 				{
	 					if (fromUrl.equals(getCurrentFileUrl()))
	 					{
	 						hideDownloadProgress();
	 						updateDownloadMenuItems();
	 						setStatusText(CacheItem.CacheStatus.DOWNLOADED);

	 						if (fromUrl != null && audioCacheService != null && playlist != null)
	 						{
		 						// -1 stands for "no audio service on this episode". Then only the status is stored
		 						// and any saved position is kept.
		 						int currentPosition = -1;
		 						// isPlayingCurrent checks that the service is bound and on this
		 						// track, so the getCurrentPosition call below is reached only with
		 						// a bound service.
		 						if (isPlayingCurrent())
		 							currentPosition = audioService.getCurrentPosition();
		
		 						if (currentPosition != -1)
		 						{
			 						audioCacheService.setProgressWithStatus(fromUrl, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
		 						}
		 						else
		 						{
		 							audioCacheService.setStatus(fromUrl, CacheItem.CacheStatus.DOWNLOADED);
		 						}
	 						}
	 					}
	 				}
	 				return;
	 			}
	 			else if ("com.solvovel.weymouthNT.AudioCache.broadcast.DELETED".equals(action))
	 			{
	 				String fromUrl = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
	 				if (fromUrl != null && fromUrl.length() > 0)
	 				{
	 					if (fromUrl.equals(getCurrentFileUrl()))
	 					{
	 						// The deleted message is shown first and replaced 4500 ms later by
	 						// playing, paused or the cache status; the menu is refreshed at that
	 						// point too.
	 						setStatusMessage(context.getString(R.string.status_deleted));

	 						if (uiHandler != null)
	 						{
	 							uiHandler.postDelayed(new Runnable() {
		    				 		public void run() {
		    				 			if (audioService != null)
		    				 			{
		    				 				if (audioService.isPlaying())
		    				 					setStatusText(CacheItem.CacheStatus.PLAYING);
		    				 				else if (audioService.isPaused())
		    				 					setStatusText(CacheItem.CacheStatus.PAUSED);
		    				 				else if (audioCacheService != null)
		    				 					setStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
		    				 			}
		    				 			else if (audioCacheService != null)
		       				 				setStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
		    				 			
		    				 			updateDownloadMenuItems();
		    				 		}
	 							}, 4500);
	 						}
	 						
	 						Toast.makeText(Podcast7151_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
	 					}
	 				}
	 				return;
	 			}
	 			else if ("com.solvovel.weymouthNT.AudioCache.broadcast.CANCELLED".equals(action))
	 			{
	 				String fromUrl = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
	 				if (fromUrl != null && fromUrl.length() > 0)
	 				{
	 					if (fromUrl.equals(getCurrentFileUrl()))
	 					{
			 				setStatusText(CacheItem.CacheStatus.CANCELLED);
	 						updateDownloadMenuItems();
	 					}
	 				}
	 				return;
	 			}
	 			else if ("com.solvovel.weymouthNT.AudioCache.broadcast.ERROR".equals(action))
	 			{
	 				String fromUrl = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
	 				if (fromUrl != null && fromUrl.length() > 0)
	 				{
	 					if (fromUrl.equals(getCurrentFileUrl()))
	 					{
		 					String errorMessage = intent.getStringExtra("com.solvovel.weymouthNT.extra.ERROR_MESSAGE");
		 					if (errorMessage != null && errorMessage.length() > 0)
		 					{
		 						setStatusMessage(context.getString(R.string.error_message, errorMessage));
		 					}
		 					else
		 					{
				 				setStatusText(CacheItem.CacheStatus.ERROR);
		 					}
	 						updateDownloadMenuItems();
	 					}
	 				}
	 				return;
	 			}
	 			else if ("com.solvovel.weymouthNT.AudioCache.broadcast.STATUS_CHANGE".equals(action))
	 			{
	 				String file = intent.getStringExtra("com.solvovel.weymouthNT.extra.FILE");
	 				if (file != null && file.length() > 0)
	 				{
	 					if (file.equals(getCurrentFileUrl()))
	 					{
	 						String newStatusString = intent.getStringExtra("com.solvovel.weymouthNT.extra.STATUS");
	 						if (newStatusString != null)
	 						{
					 			// Like the state in the audio receiver, the STATUS extra must be
					 			// the name of a CacheStatus constant for valueOf to succeed.
					 			CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.valueOf(newStatusString);
					 			setStatusText(newStatus);
		 						updateDownloadMenuItems();
	 						}
	 					}
	 				}
	 				return;
	 			}
	 		}
	 	}
	 
	 /**
	  * Receives byte-level progress from the file downloader for the shown episode and drives the
	  * download progress bar and status message.
	  */
	 public class FileDownloaderReceiver extends BroadcastReceiver {

	 		@Override
	 		public void onReceive(Context context, Intent intent)
	 		{
	 			String action = intent.getAction();
	 			if ("com.solvovel.weymouthNT.FileDownloader.broadcast.PROGRESS".equals(action))
	 			{
	 				String fromUrl = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
	 				if (fromUrl != null && fromUrl.length() > 0)
	 				{
	 					if (fromUrl.equals(getCurrentFileUrl()))
	 					{
	 						long progress = intent.getLongExtra("com.solvovel.weymouthNT.extra.PROGRESS_BYTES", 0);
	 						long totalSize = intent.getLongExtra("com.solvovel.weymouthNT.extra.TOTAL_BYTES", 0);
	 						// With a known total the message is "x of y" and the bar is shown;
	 						// with a total of 0 or less only the bytes received so far are
	 						// written.
	 						if (totalSize > 0)
	 						{
	 							setStatusMessage(TimeFormatter.formatProgress(context,
	 									progress,
	 									totalSize,
	 									context.getString(R.string.downloading_x_of_y_bytesize)));
	 							
	 							// Update download progress bar
	 							final int value = TimeFormatter.toProgressValue(progress);
	 							// Both byte counts pass through the same conversion before setMax
	 							// and setProgress. The bar is hidden once value reaches maxValue,
	 							// so a finished download leaves no bar behind.
	 							final int maxValue = TimeFormatter.toProgressValue(totalSize);
	 							if (downloadProgress == null)
	 							{
	 								// The bar is looked up lazily because it may not have been
	 								// looked up yet when the first progress broadcast arrives.
	 								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
	 							}
	 							if (downloadProgress != null)
	 							{
	 								downloadProgress.setMax(maxValue);
	 								downloadProgress.setProgress(value);
	 								downloadProgress.setVisibility(value < maxValue ? View.VISIBLE : View.GONE);
	 							}
	 						}
	 						else
	 						{
					 			setStatusMessage(TimeFormatter.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
	 						}
	 						updateDownloadMenuItems();
	 					}
	 				}
	 				return;
	 			}
	 			else if ("com.solvovel.weymouthNT.FileDownloader.broadcast.CANCELLED".equals(action))
	 			{
	 				String fromUrl = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
	 				if (fromUrl != null && fromUrl.length() > 0)
	 				{
	 					if (fromUrl.equals(getCurrentFileUrl()))
	 					{
			 				setStatusText(CacheItem.CacheStatus.CANCELLED);
	 						hideDownloadProgress();
	 						updateDownloadMenuItems();
	 					}
	 				}
	 				return;
	 			}
	 			else if ("com.solvovel.weymouthNT.FileDownloader.broadcast.ERROR".equals(action))
	 			{
	 				String fromUrl = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
	 				if (fromUrl != null && fromUrl.length() > 0)
	 				{
	 					if (fromUrl.equals(getCurrentFileUrl()))
	 					{
		 					String errorMessage = intent.getStringExtra("com.solvovel.weymouthNT.extra.ERROR_MESSAGE");
		 					if (errorMessage != null && errorMessage.length() > 0)
		 					{
		 						setStatusMessage(context.getString(R.string.error_message, errorMessage));
		 					}
		 					else
		 					{
				 				setStatusText(CacheItem.CacheStatus.ERROR);
		 					}
	 						// A cancelled or failed download also hides the bar, since no further
	 						// progress broadcasts will hide it.
	 						hideDownloadProgress();
	 						updateDownloadMenuItems();
	 					}
	 				}
	 				return;
	 			}
	 		}
	 	}
	 
	@Override
	protected void setContentView()
	{
        setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
    @Override
    protected boolean isDetailActivity()
    {
    	return true;
    }
    
    @Override
	protected boolean isParentReachable()
    {
		// Parent reachability is decided by the shared helper using the "material" key.
		return parentPolicy.isParentReachable(this, "material");
	}
    
    @Override
	public String[] getParentClassNamesArray()
    {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    /**
     * Lazy lookup; onStop clears seekBar, so the next call after a restart finds the view again.
     */
    private SeekBar getSeekBar()
    {
    	if (seekBar == null)
    		seekBar = (SeekBar) findViewById(R.id.seekbar);
    	return seekBar;
	}

    /**
     * Shows the item at index and syncs the rest of the page with it. An index with no item
     * changes nothing, not even trackIndex, so callers can pass -1 safely.
     */
    private void loadTrack(int index)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				trackIndex = index;

				String title = item.title;
				String description = item.description;
				String pubDate = "";
				// A date that DateParser can read is shown as a relative span at minute resolution
				// with abbreviated units and month; an unreadable date is shown as the raw string,
				// and a missing one hides the date view.
				if (item.pubDate != null && item.pubDate.length() > 0)
				{
					Date curDate = DateParser.parse(item.pubDate);
					Date now = new Date();
					if (curDate != null)
					{
					    CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(curDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
					    pubDate = relativeDate.toString();
					}
					else
					{
						pubDate = item.pubDate;
					}
				}

				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null)
					titleView.setText(title);

				TextView trackView = (TextView) findViewById(R.id.track_text);
				String trackIndexText = null;
		    	if (trackIndex != -1 && playlist != null)
		    	{
			    	// Display is 1-based: trackIndex 0 in a playlist of 5 passes 1 and 5 to the
			    	// x_of_y string.
			    	trackIndexText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
		    	}
		    	if (trackIndexText != null)
		    	{
					if (trackView != null)
					{
						trackView.setText(trackIndexText);
						trackView.setVisibility(View.VISIBLE);
					}
		    	}
		    	else
		    	{
		    		if (trackView != null)
		    		{
		    			trackView.setVisibility(View.GONE);
		    		}
		    	}

				TextView dateView = (TextView) findViewById(R.id.date_text);
		    	if (pubDate != null && pubDate.length() > 0)
		    	{
		    		if (dateView != null)
		    		{
		    			dateView.setText(pubDate);
		    			dateView.setVisibility(View.VISIBLE);
		    		}
		    	}
		    	else
		    	{
		    		if (dateView != null)
		    			dateView.setVisibility(View.GONE);
		    	}

		    	TextView descriptionView = (TextView) findViewById(R.id.description_text);
		    	if (descriptionView != null)
		    	{
		    		if (description == null)
		    			description = getString(R.string.no_description);
		    		descriptionView.setText(description);
		    	}

		    	// Author view
		    	TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
		    	View artistLineView = findViewById(R.id.artist_line);
		    	TextView artistView = (TextView) findViewById(R.id.artist_text);
		    	String artist = "";

		    	if (artist != null && artist.length() > 0)
		    	{
		    		if (artistHeadingView != null)
		    			artistHeadingView.setVisibility(View.VISIBLE); 
		    		if (artistLineView != null)
		    			artistLineView.setVisibility(View.VISIBLE);
		    		if (artistView != null)
		    		{
		    			artistView.setText(artist);
		    			artistView.setVisibility(View.VISIBLE);
		    		}
		    	}
		    	else
		    	{
		    		if (artistHeadingView != null)
		    			artistHeadingView.setVisibility(View.GONE);
		    		if (artistLineView != null)
		    			artistLineView.setVisibility(View.GONE);
		    		if (artistView != null)
		    			artistView.setVisibility(View.GONE);
		    	}

		    	// Refresh cache status
		    	refreshStatus(item.uri);
				// Any leftover progress bar is hidden unless the cache says this file is
				// downloading right now.
				if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING)
				{
					hideDownloadProgress();
				}
				
	        	// Restore progress position from cache
				restoreProgress(item.uri);
				
	        	// Set total time text
        		if (item.duration > 0)
        		{
        			// The item duration is in seconds; it is formatted for the total time text and
        			// multiplied by 1000 for the seek bar, because positions everywhere else are
        			// milliseconds. Example: 1800 s gives a maximum of 1,800,000. A duration of 0
        			// leaves both unchanged.
        			setTotalTime(TimeFormatter.formatSeconds(item.duration));
        			// Set seekbar max value
    				if (getSeekBar() != null)
    				{
        				int maxValue = item.duration * 1000;
    					seekBar.setMax(maxValue); 
    				}
        		}

    			// Goto-track and download items depend on trackIndex, which changed above.
    			updateGotoTrackItem();
    			
    			updateDownloadMenuItems();

    			// Sync playback state
				syncPlaybackState();

				getActivityTitleForAnalytics();
				StringBuilder titleBuilder = new StringBuilder();
				titleBuilder.append("Podcast (");
				titleBuilder.append(Analytics.getAppName(this, analyticsId));
				titleBuilder.append(")");
			}
		}
	}

	/**
	 * Only a positive saved position is applied; 0, or no cache service, leaves the seek bar as it
	 * was.
	 */
	private void restoreProgress(String file)
	{
		if (audioCacheService != null)
		{
			int progress = audioCacheService.getProgress(file);
			if (progress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(progress); 
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}

	/**
	 * Maps a broadcast playback state to controls, blinking and status text. Playing and Stopped
	 * prefer the cache's own status and fall back to PLAYING or STOPPED only when the cache
	 * reports NONE; Paused always shows PAUSED; Preparing keeps newStatus at NONE and may show the
	 * buffering message instead.
	 */
	private void handlePlaybackState(AudioService.PlaybackState state)
	{
		updatePlayControls(state == AudioService.PlaybackState.Playing);

		CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.NONE;

		if (state == AudioService.PlaybackState.Playing)
		{
			refreshSeekBar();
			startBlinking();
			newStatus = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING);
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			stopBlinking();
			newStatus = CacheItem.CacheStatus.PAUSED;
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			resetSeekBar();
			startBlinking();
			newStatus = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED);
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			startBlinking();

			if (playlist != null)
			{
	   			AudioItem item = playlist.getItem(trackIndex);
	   			if (item != null)
	   			{
					if (item.isRemote())
					{
						// Show buffering only if the track is not available in cache
						if (audioCacheService == null || !audioCacheService.isFileAvailable(item.uri))
							setStatusMessage(getString(R.string.buffering));
					}
	   			}
			}
		}

		if (newStatus != CacheItem.CacheStatus.NONE)
		{
			setStatusText(newStatus);
		}
	}

	/**
	 * Same state mapping as handlePlaybackState, but the state is read from the bound service
	 * instead of a broadcast; it does nothing while unbound. The play/pause buttons follow
	 * isPlaying, not the state value.
	 */
	private void syncPlaybackState()
	{
		if (audioService != null)
		{
			updatePlayControls(audioService.isPlaying());
			
			AudioService.PlaybackState state = audioService.getPlaybackState();
			CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.NONE;

			if (state == AudioService.PlaybackState.Playing)
			{
				refreshSeekBar();
				startBlinking();
				newStatus = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING);
			}
			else if (state == AudioService.PlaybackState.Paused)
			{
				stopBlinking();
				newStatus = CacheItem.CacheStatus.PAUSED;
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				resetSeekBar();
				startBlinking();
				newStatus = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED);
			}
			else if (state == AudioService.PlaybackState.Preparing)
			{
				startBlinking();

				if (playlist != null)
				{
		   			AudioItem item = playlist.getItem(trackIndex);
		   			if (item != null)
		   			{
 						if (item.isRemote())
 						{
			 				// Show buffering only if the track is not available in cache
 							if (audioCacheService == null || !audioCacheService.isFileAvailable(item.uri))
 								setStatusMessage(getString(R.string.buffering));
 						}
		   			}
				}
			}

			if (newStatus != CacheItem.CacheStatus.NONE)
			{
				setStatusText(newStatus);
			}
		}
	}

	/**
	 * Puts the bar and current time back to 0:00, as for a stopped track or a track owned by
	 * another page.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	/**
	 * Always looks the seek bar up again and, with a bound service, rebuilds its state. When the
	 * service is prepared and on this track, maximum, position and total time come from the
	 * service and the once-a-second updater starts if playing; otherwise the saved cache position
	 * is shown. It then installs the seek listener and sets the play/pause buttons.
	 */
	private void refreshSeekBar()
	{
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekBar != null && audioService != null)
        {
    		boolean ourPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
    		boolean isPlayerReady = audioService.isPrepared() && ourPlaying;
        	if (isPlayerReady)
        	{
        		// getDuration is in milliseconds here, so the bar maximum matches the positions
        		// passed to seekTo.
        		int maxValue = audioService.getDuration();
        		seekBar.setMax(maxValue); 
        		int pos = audioService.getCurrentPosition();
     	        if (pos > 0)
     	        {
     	        	seekBar.setProgress(pos); 
         	        setCurrentTime(TimeFormatter.formatMillis(pos));
     	        }
     	        else
     	        {
     	        	seekBar.setProgress(0);
     	        	setCurrentTime("0:00");
     	        }
     	        
    	        int duration = audioService.getDuration();
    	        if (duration > 0)
    	        	setTotalTime(TimeFormatter.formatMillis(duration));
    	        else
    	        	setTotalTime("0:00");
    	        
    	        if (audioService.isPlaying())
    	        {
     		        seekBar.postDelayed(progressUpdater, 1000);
    	        }
        	}
        	else
        	{
       			// Not our track or not prepared: the saved cache position stands in for the live
       			// one.
       			AudioItem item = null;
    			if (playlist != null)
    			{
           			item = playlist.getItem(trackIndex);
    			}
       			if (audioCacheService != null && item != null)
       			{
           			int progress = audioCacheService.getProgress(item.uri);
   	     			if (progress > 0)
   	     			{
   	     				seekBar.setProgress(progress);
   	         	        setCurrentTime(TimeFormatter.formatMillis(progress));
   	     			}
   	     			else
   	     			{
   	     				seekBar.setProgress(0);
   	         	        setCurrentTime("0:00");
   	     			}
       			}
       			else
       			{
       				// Without a cache service or item only the bar is reset; the time text keeps
       				// whatever it showed.
       				seekBar.setProgress(0);
       			}
        	}
 
        	// Handle seeks
        	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

        		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        		{
        			// fromUser excludes the setProgress calls made elsewhere in this class, so
        			// only real drags seek or save.
        			if (fromUser && audioService != null)
        			{
        	    		boolean ourPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
        				if (ourPlaying)
        				{
        					// When another track is playing, a drag only stores the new position;
        					// playEpisode later reads it through getSeekPosition as the start
        					// point.
        					audioService.seekTo(progress);
        				}
        				// Always update the current time text
        		        setCurrentTime(TimeFormatter.formatMillis(progress));
                        
        		        // Save last position to cache
        				if (audioCacheService != null)
         					audioCacheService.setProgress(getCurrentFileUrl(), progress);
        			}
        		}

        		public void onStartTrackingTouch(SeekBar seekBar)
        		{
        		}

        		public void onStopTrackingTouch(SeekBar seekBar)
        		{
        		}
        	});
 
        	// Update play button
        	boolean isPlayerPlaying = audioService.isPlaying() && ourPlaying;
    		updatePlayControls(isPlayerPlaying);
        }
	}
    
	private void setTotalTime(String totalTimeString)
	{
	    if (timeTotalText == null)
	       	timeTotalText = (TextView) findViewById(R.id.time_total);
	    if (timeTotalText != null)
	       	timeTotalText.setText(totalTimeString);
	}
    
	/**
	 * Writes free text such as buffering or download progress; setStatusText writes a status label
	 * instead, and both share the lazily found statusText view.
	 */
	private void setStatusMessage(String message)
	{
		if (statusText == null)
	    	statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
		{
			statusText.setText(message);
		}
	}
    
    /**
     * No-op until the cache service is connected; the cache connection callback calls it again for
     * that reason.
     */
    private void refreshStatus(String file)
	{
    	if (audioCacheService != null)
    	{
	    	CacheItem.CacheStatus status = audioCacheService.getStatus(file);
			setStatusText(status);
    	}
	}
    
	/**
	 * The cache status wins unless it is NONE or the cache service is unbound. Example: a
	 * downloaded file that starts playing shows the DOWNLOADED label, not PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String fileUrl, CacheItem.CacheStatus defaultStatus)
	{
        CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null)
        {
	   		newStatus = audioCacheService.getStatus(fileUrl);
        }
        if (newStatus == CacheItem.CacheStatus.NONE)
        {
        	newStatus = defaultStatus;
        }
		return newStatus;
	}
    
    private void setCurrentTime(String currentTime)
    {
       if (currentTimeText == null)
           currentTimeText = (TextView) findViewById(R.id.time_current);
       if (currentTimeText != null)
    	     currentTimeText.setText(currentTime);
    }

    /**
     * Shows exactly one of play or pause, and gives the buttons container the listener that
     * matches: pause while playing, play otherwise.
     */
    private void updatePlayControls(boolean isPlaying)
    {
		if (playButton == null)
	    	playButton = (ImageButton) findViewById(R.id.play);
    	if (pauseButton == null)
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
    	
        if (buttonsView != null)
        	buttonsView.setOnClickListener(isPlaying ? this.pauseListener : this.playListener);
        if (playButton != null)
        	playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
        	pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

	/**
	 * Starts or requests playback of the shown track, doing nothing unless trackIndex is valid in
	 * the playlist. Local files and assets play directly; remote non-live items play from the
	 * cache when stored, stream when the mode is STREAM, and otherwise get a download request if
	 * downloadable; live streams get only the playlist handover.
	 */
	private void playEpisode(PlayerType playerType)
	{
       	if (playlist != null && playlist.isValidIndex(trackIndex))
    	{
        	// Hand our playlist over to the audio service
        	if (audioService != null)
        	{
	        	// The handover happens before any branch, so the service's playlist and player
	        	// type change even when the item below turns out not to be playable here.
	        	audioService.setPlaylist(playlist);
	        	audioService.playerType = 2;
	  			audioService.setActive(true);
        	}
        	
        	AudioItem item = playlist.getItem(trackIndex);
        	if (item == null)
        		return;
        	
			if (item.isLocalFile() || item.isAsset())
			{
   	    		// Local item, play it directly
           		Intent i = new Intent("com.solvovel.weymouthNT.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
           		i.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", trackIndex);
           		i.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
           		// The start point comes from the seek bar and is also saved as the file's
           		// progress, so a restored position and the actual start agree.
           		int seekTo = getSeekPosition();
           		i.putExtra("com.solvovel.weymouthNT.extra.SEEK_TO", seekTo);
           		if (audioCacheService != null)
           			audioCacheService.setProgress(item.uri, seekTo);
           		setStatusText(CacheItem.CacheStatus.PLAYING);
           		startAndBindAudio(i);
			}
			else if (!item.type.isLiveStream() && item.isRemote())
     		{
          		// Remote item
        	    if (audioCacheService != null)
        	    {
     	    		boolean isAvailableInCache = audioCacheService.isFileAvailable(item.uri);
            		if (isAvailableInCache)
	        	    {
	            		// Play from disk
	        		    Intent i = new Intent("com.solvovel.weymouthNT.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	        		    i.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", trackIndex);
	        	    	i.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
		                int seekTo = getSeekPosition();
		        	    i.putExtra("com.solvovel.weymouthNT.extra.SEEK_TO", seekTo);
		        	    
		                // Just save current progress
			    		audioCacheService.setProgress(item.uri, seekTo);
		                
			    		// Update status text
		        	    CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.NONE;
		        	    // Status for cached playback: STREAMING when the service is already on
		        	    // this file and playing from the cache, PLAYING otherwise.
		        	    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
		        	    {
		        	    	newStatus = CacheItem.CacheStatus.STREAMING;
		        	    }
		        	    else
		        	    {
		        	    	newStatus = CacheItem.CacheStatus.PLAYING;
		        	    }
			    		setStatusText(newStatus);

			    		// Start service
		        	    startAndBindAudio(i);
		        	    return; // Done
	        	    }
            		else if (playerType == PlayerType.STREAM)
            		{
            			// We do not have the file but want to play using STREAMING mode
            	  		Intent i = new Intent("com.solvovel.weymouthNT.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
    	        	    i.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", trackIndex);
    	        	    i.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
            	        int seekTo = getSeekPosition();
            	    	i.putExtra("com.solvovel.weymouthNT.extra.SEEK_TO", seekTo);
            	    	
                		// Just save current progress
    		    		audioCacheService.setProgress(item.uri, seekTo);
    		    		
        	    		// Update status text
    		    		CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.NONE;
        	    	    // Status for streaming: PLAYING when the service is already streaming this
        	    	    // file, STREAMING otherwise.
        	    	    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
        	    	    {
        	    	    	newStatus = CacheItem.CacheStatus.PLAYING;
        	    	    }
        	    	    else
        	    	    {
        	    	    	newStatus = CacheItem.CacheStatus.STREAMING;
        	    	    }
        	    		setStatusText(newStatus);
        	    		
        	    		// Start service
        	    	    startAndBindAudio(i);
            		}
            		else if (isDownloadable(item.uri))
            		{
     	    			String fromUri = item.uri;
     	    			if (fromUri != null && fromUri.length() > 0)
     	    			{
     	    		   		// When NetworkPolicy does not allow the download, only a toast is
     	    		   		// shown and nothing is saved.
     	    		   		if (NetworkPolicy.isAllowed())
     	    		   		{
     	                		// Just save current progress
	     	    		    	audioCacheService.setProgress(item.uri, getSeekPosition());
	     	                
     	    					// Just fire a download request
     	    					boolean succ = audioCacheService.downloadFile(fromUri, true);
     	    					if (!succ)
     	    					{
     	    						// Request was rejected
     	    						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
     	    					}
     	    		   		}
     	    		   		else 
     	    		   		{
     	    					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
     	    		   		}
     	    			}
            		}
        	    }
        	    else
        	    {
     	    		// Remote items cannot be played, streamed or queued until the cache service is
     	    		// connected.
     	    		Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        	    }
     		}
		}
	}
	
    /**
     * Always starts the service with the play intent. It binds only when not yet bound, and
     * otherwise refreshes the seek bar at once because onServiceConnected will not run again.
     */
    private void startAndBindAudio(Intent intent)
    {
        startService(intent);
        if (!audioBound)
        {
        	audioBindRequested = true;
           	bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
        	refreshSeekBar();
        }
    }
	
    /**
     * STOPPED and READY clear the status line; every other status shows its label.
     */
    private void setStatusText(CacheItem.CacheStatus cacheStatus)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			if (cacheStatus == CacheItem.CacheStatus.STOPPED || cacheStatus == CacheItem.CacheStatus.READY)
			{
				statusText.setText("");
			}
			else
			{
		    	String text = cacheStatus.getLabel(this);
		    	statusText.setText(text);
			}
		}
	}

    private void hideDownloadProgress()
    {
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
    }
    
    /**
     * The goto item is visible when the service is bound, a track is loaded, our playlist is the
     * service's and the playlist's current index is a different track; the menu is invalidated
     * only when visibility actually changes.
     */
    private void updateGotoTrackItem()
    {
		if (gotoTrackItem != null)
		{
			boolean oldVisible = gotoTrackItem.isVisible();
			boolean newVisible = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());
			if (oldVisible != newVisible)
			{
				gotoTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
    }
    
    /**
     * Applies the download-item rules between menu rebuilds and invalidates only when some
     * visibility flips, so frequent progress broadcasts don't force redraws. Here cancel depends
     * on DOWNLOADING alone, while onPrepareOptionsMenu also counts QUEUED on the next rebuild.
     */
    private void updateDownloadMenuItems()
    {
		if (audioCacheService == null || playlist == null)
		{
			boolean updateMenu = false;
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				updateMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				updateMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				updateMenu = true;
			}
			if (updateMenu)
			{
				supportInvalidateOptionsMenu();
			}
		}
		else
		{
			boolean updateMenu = false;
	
			String fromUrl = getCurrentFileUrl();
	
	    	// If the current file is NOT even in cache
	    	boolean isDownloadable = false;
	    	AudioItem item = playlist.getItem(trackIndex);
			// Only a remote item that is not yet in the cache counts as downloadable; local files
			// never show download or delete.
			if (item != null && item.isRemote())
			{
				isDownloadable = !audioCacheService.isFileAvailable(fromUrl);
			}
			if (downloadItem != null)
			{
				boolean oldVisible = downloadItem.isVisible();
				boolean newVisible = isDownloadable && isDownloadable(fromUrl);
		    	if (oldVisible != newVisible)
		    	{
		    		downloadItem.setVisible(newVisible);
		    		updateMenu = true;
		    	}
			}
			if (cancelDownloadItem != null)
			{
				boolean oldVisible = cancelDownloadItem.isVisible();
				boolean newVisible = isDownloadable && isDownloading(fromUrl);
		    	if (oldVisible != newVisible)
		    	{
		    		cancelDownloadItem.setVisible(newVisible);
		    		updateMenu = true;
		    	}
			}
			if (deleteItem != null)
			{
				boolean oldVisible = deleteItem.isVisible();
				// Delete is offered for remote items whose file is in the cache.
				boolean newVisible = item != null && item.isRemote() && audioCacheService.isFileAvailable(getCurrentFileUrl());
		    	if (oldVisible != newVisible)
		    	{
		    		deleteItem.setVisible(newVisible);
		    		updateMenu = true;
		    	}
			}
			if (updateMenu)
			{
				supportInvalidateOptionsMenu();
			}
		}
    	
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

    	// References to the items are kept so the update methods can change their visibility
    	// without inflating the menu again.
    	gotoTrackItem = menu.findItem(R.id.goto_current_track);
    
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (showShareItem)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				// Always show the share action
		    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		    	// Replace icon
		    	if (item != null)
		    	{
			    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    	
			    	item.setIcon(R.drawable.ic_share_black_24dp);
		    	}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
        return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * Recomputes goto-track and download visibility from scratch on each menu preparation, using
	 * the same rules as the incremental updaters.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean ourPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				// Example: our playlist is in the service with current index 2 and this page shows
				// track 0, so goto is visible; an index of -1 or 0 hides it.
				gotoTrackItem.setVisible(ourPlaylistPlaying && (currentIndex != -1) && (currentIndex != trackIndex));
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}
		
		// Downloads disabled, no cache service or no playlist: the three download items are
		// hidden.
		if (!downloadEnabled || audioCacheService == null || playlist == null)
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}
		else
		{
			String fromUrl = getCurrentFileUrl();
	
	    	// If media is downloadable
	    	boolean isDownloadable = false;
	    	AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote())
			{
				isDownloadable = !audioCacheService.isFileAvailable(fromUrl);
			}
			if (downloadItem != null)
			{
				downloadItem.setVisible(isDownloadable && isDownloadable(fromUrl));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fromUrl));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isFileAvailable(getCurrentFileUrl()));
			}
		}
        return super.onPrepareOptionsMenu(menu);
	}

	private CacheItem.CacheStatus getCacheStatus(String fileUrl)
	{
        CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null)
        {
        	cacheStatus = audioCacheService.getStatus(fileUrl);
        }
        return cacheStatus;
	}

	/**
	 * A file can be downloaded unless its status is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING;
	 * NONE and every other status count as downloadable. Without a cache service nothing is.
	 */
	private boolean isDownloadable(String fromUrl)
	{
		if (audioCacheService == null)
			return false;
		
		CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fromUrl); 
		CacheItem.CacheStatus[] catchedStatuses =  {
				CacheItem.CacheStatus.QUEUED,
				CacheItem.CacheStatus.DOWNLOADING,
				CacheItem.CacheStatus.DOWNLOADED,
				CacheItem.CacheStatus.PLAYING,
				};
		for (CacheItem.CacheStatus catchedStatus : catchedStatuses)
		{
			if (cacheStatus == catchedStatus)
				return false;
		}
		return true;
	}

	private boolean isQueuedOrDownloading(String fromUrl)
	{
		if (audioCacheService == null)
			return false;
	
		CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fromUrl); 
		if (cacheStatus == CacheItem.CacheStatus.QUEUED ||
				cacheStatus == CacheItem.CacheStatus.DOWNLOADING)
		{
			return true;
		}
		return false;
	}

	private boolean isDownloading(String fromUrl)
	{
		if (audioCacheService == null)
			return false;

		return (audioCacheService.getStatus(fromUrl) == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * True when the service holds the same playlist, whatever track it is on.
	 */
	private boolean isPlaylistActive()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Compares the playlist's current index, not the service's, with the track shown.
	 */
	private boolean isCurrentTrack()
	{
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * Stricter than isPlaylistActive: the service must also be on the shown track.
	 */
	private boolean isPlayingCurrent()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // Handle item selection
		int id = item.getItemId();
	    switch (id)
	    {
	    
	    // Jumps the page to the playlist's current track; with no playlist or no current track a
	    // toast explains why nothing changed.
	    case R.id.goto_current_track:
	    {
			int messageId;
	    	if (playlist != null)
	    	{
	    		int currentIndex = playlist.getCurrentIndex();
	    		if (currentIndex != -1)
	    		{
	    			loadTrack(currentIndex);
	    			return true;
	    		}
	    		else
	    		{
	    			messageId = R.string.no_current_track;
	    		}
	    	}
	    	else
	    	{
	    		messageId = R.string.error_no_playlist;
	    	}
	    	Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
	    	return true;
	    }

	    case R.id.rewind:
	    {
	    	if (isPlaylistActive())
	    	{
	    		// Seeks the service to 0 and clears the saved position of the playlist's current
	    		// item, which may differ from the track shown; the seek bar is reset only when the
	    		// service plays the shown track.
	    		audioService.seekTo(0);
	    		if (audioCacheService != null && playlist != null)
	    		{
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
					{
			    		audioCacheService.setProgress(currentItem.uri, 0);
					}
	    		}
	    		if (getSeekBar() != null)
	    		{
	    	    	if (isPlayingCurrent())
	    	    	{
	    	    		seekBar.setProgress(0);
	    	    		setCurrentTime("0:00");
	    	    	}
	    		}
	    	}
	    	return true;
	    }

	    case R.id.stop:
	    {
	    	if (isPlaylistActive())
	    	{
	    		// STOP is sent only when our playlist is the service's, so another page's playback
	    		// is left alone.
	    		Intent i = new Intent("com.solvovel.weymouthNT.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	    		startService(i);
	    	}
	    	return true;
	    }

	    case R.id.download:
	    {
	    	// With the cache service bound the download is requested directly; otherwise the
	    	// service is started with a DOWNLOAD intent carrying the URI and AUTOPLAY false.
	    	if (audioCacheService != null)
	    	{
	       		// Just start server download
	   			audioCacheService.downloadFile(getCurrentFileUrl(), false);
	    	}
	    	else
	    	{
	        	// Service has not yet started?
	    		Intent dwIntent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    		dwIntent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", getCurrentFileUrl());
	    		dwIntent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY", false);
	    		startService(dwIntent);
	    	}
	    	return true;
	    }

	    case R.id.cancel_download:
	    {
	    	if (audioCacheService != null)
	    	{
	    		audioCacheService.cancelDownload(getCurrentFileUrl());
	    	}
	    	return true;
	    }

	    case R.id.delete:
	    {
	    	// Same pattern as download: direct call when bound, otherwise a DELETE intent to the
	    	// cache service.
	    	if (audioCacheService != null)
	    	{
	    		audioCacheService.deleteCachedFile(getCurrentFileUrl());
	    	}
	    	else
	    	{
		    	Intent reqIntent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		    	reqIntent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", getCurrentFileUrl());
		    	startService(reqIntent);
	    	}
	    	return true;
	    }

	    case R.id.share:
	    {
	    	// Falls back to the activity title when there is no playlist; with a playlist but no
	    	// item the text becomes empty.
	    	String textToSend = "";
	    	String shareText = getTitle().toString();
	    	
	    	if (playlist != null)
	    	{
		    	AudioItem shareItem = playlist.getItem(trackIndex);
		    	if (shareItem != null)
		    	{
		        	String title = shareItem.title;
		        	String author = shareItem.artist;
		    		String subtitle = shareItem.album;
		    		String date = shareItem.pubDate;
		    		
			    	boolean hasAuthor = (author != null && author.length() > 0);
			    	boolean hasSubtitle = (subtitle != null && subtitle.length() > 0);
			    	boolean hasDate = (date != null && date.length() > 0);
			    	// Builds "title (details)" from author, subtitle and parsed date. Example:
			    	// author "Host" and subtitle "Series" with no date give "Ep 5 (Host, Series)".
			    	// A date that does not parse is left out, and with neither author nor subtitle
			    	// this can leave "()".
			    	if (hasAuthor || hasSubtitle || hasDate)
		    		{
		    			String prefix = "";
		
		    			prefix += title + " (";
		    			if (hasAuthor)
		    			{
		    				prefix += author;
		    				if (hasSubtitle)
		    				{
		    					prefix += ", " + subtitle;
		    				}
		    				if (hasDate)
		    				{
		    				    Date curDate = DateParser.parse(date);
		    				    if (curDate != null)
		    				        prefix += ", " + DateUtils.formatDateTime(this, curDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		    				}
		    			}
		    			else if (hasSubtitle)
		    			{
		    				prefix += subtitle;
		    				if (hasDate)
		    				{
		    				    Date curDate = DateParser.parse(date);
		    				    if (curDate != null)
		    				        prefix += ", " + DateUtils.formatDateTime(this, curDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		    				}
		    			}
		    			else if (hasDate)
		    			{
		    			    Date curDate = DateParser.parse(date);
		    			    if (curDate != null)
		    			        prefix += DateUtils.formatDateTime(this, curDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		    			}
		    			prefix += ")";
		
		    			title = prefix;
		    		}
			    	// The shared text is the title, a space and the episode URI, then wrapped by
			    	// the listening_to string.
			    	textToSend = (title + " "); 

			    	String url = shareItem.uri;
			    	textToSend += url;
		    	}
		    	shareText = textToSend;
	    	}
	        // Create intent
	        Intent intent = new Intent(Intent.ACTION_SEND);
	        // Add data to the intent, the receiving app will decide what to do with it.
	        intent.setType("text/plain");
	        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
	        startActivity(intent);
	    	return true;
	    }

	    case R.id.preferences:
	    	Intent i = new Intent(this, PodcastPreferences.class);
	        startActivity(i);
	        return true;

    	default:
	    	return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Acts only when the service plays the shown track. The cache is marked PAUSED before the
	 * PAUSE intent is sent, so the status broadcast and the stored status agree.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
    	{
        	if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
    		{
                if (audioCacheService != null)
        	    {
        	    	audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PAUSED);
        	    }
		   		Intent pauseIntent = new Intent("com.solvovel.weymouthNT.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		   		startService(pauseIntent);
    		}
    	}
	}

	/**
	 * Null or empty names never match, so broadcasts without a file are ignored even when no track
	 * is loaded.
	 */
	private boolean isCurrentFile(String file)
	{
		return (file != null && file.length() > 0 && file.equals(getCurrentFileUrl()));
	}

	/**
	 * Returns the shown item's URI, or an empty string when there is no playlist or item; most
	 * cache calls here are keyed by this value.
	 */
	private String getCurrentFileUrl()
	{
		String fileUrl = "";
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				fileUrl = item.uri;
			}
		}
		return fileUrl;
	}

    /**
     * Reads the seek bar position in milliseconds, or 0 when the bar is not found.
     */
    private int getSeekPosition()
	{
    	int seekTo = 0;
    	if (getSeekBar() != null)
    	{
    		seekTo = seekBar.getProgress();
    	}
    	return seekTo;
	}

    @Override 
    protected String getActivityTitleForAnalytics()
    {
    	return getString(R.string.Podcast7151_activity_title);
    }
   
    @Override
    protected String getActivityTypeForAnalytics()
    {
    	return "Podcast Episode";
    }
    
    /**
     * Builds the long-press menu for the play controls with ids 11 to 19, which
     * onContextItemSelected handles. Local or cached items get play, pause and stop; uncached
     * remote items get download entries, cancel, stream, pause and stop. Rewind appears when the
     * bar is past 0 and delete when the file is cached.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo)
    {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	if (menu == null)
    		return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

    	if (audioCacheService != null && playlist != null)
    	{
        	AudioItem item = playlist.getItem(trackIndex);
        	if (item == null || !item.isRemote() || audioCacheService.isFileAvailable(getCurrentFileUrl()))
        	{
        		if (audioService == null)
        		{
        	        if (!isPlayingCurrent() || !audioService.isPlaying())
        	        	addMenuItem(menu, 15, R.string.audio_context_menu_play);
        		}
        		else
        		{
		    		if (!isPlayingCurrent() || !audioService.isPlaying())
		    			addMenuItem(menu, 15, R.string.audio_context_menu_play);
    		        if (isPlayingCurrent() && audioService.isPlaying())
    		        	addMenuItem(menu, 16, R.string.audio_context_menu_pause);
    		        if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused()))
    		        	addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        		}
        	}
        	else
        	{
				if (downloadEnabled && isDownloadable(getCurrentFileUrl()))
				{
		    		addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
		    		addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				
				if (isQueuedOrDownloading(getCurrentFileUrl()))
	    		{
		    		addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
	    		}

				CacheItem.CacheStatus status = getCacheStatus(getCurrentFileUrl());
				// Streaming is offered unless the file is already streaming, downloading,
				// downloaded, playing or paused.
				boolean isStreamable = !(status == CacheItem.CacheStatus.STREAMING || status == CacheItem.CacheStatus.DOWNLOADING || status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.PAUSED);
				if (isStreamable)
				{
		    		addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				
		    	if (isPlayingCurrent() && audioService.isPlaying())
			        	addMenuItem(menu, 16, R.string.audio_context_menu_pause);

		    	if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused()))
		        	addMenuItem(menu, 17, R.string.audio_context_menu_stop);

        	}
      		// Rewind uses the seek bar field as last looked up; a null bar after onStop leaves it
      		// out.
      		if (seekBar != null && seekBar.getProgress() > 0)
      		{
      			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
      		}

      		if (audioCacheService.isFileAvailable(getCurrentFileUrl()))
        	{
        		addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        	}
    	}
    }

    /**
     * Adds an item only if that id is not already in the menu, so entries reached from two
     * branches appear once.
     */
    private static void addMenuItem(ContextMenu menu, int id, int labelResId)
	{
		if (menu.findItem(id) == null)
		{
    		menu.add(0, id, 0, labelResId);
		}
	}

	/* Handles the context menu selections */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        	// Download with autoplay: a fresh request code keeps this pending intent distinct from
        	// earlier ones, and it is either given to the bound cache service or sent with the
        	// DOWNLOAD intent. The break leads to the code after the switch.
        	case 11: // Download and play
        		if (playlist != null)
        		{
        			AudioItem ourItem = playlist.getItem(trackIndex);
        			if (ourItem != null)
        			{
		    			int requestCode = IdGenerator.nextId();
		    			PendingIntent intent = Podcast7151.createPlayPendingIntent(this, playlist, trackIndex, ourItem.title, requestCode);
		    			if (audioCacheService != null)
		    			{
		    				audioCacheService.downloadFileWithAutoplay(getCurrentFileUrl(), false, true, intent);
		    			}
		    			else
		    			{
			    			Intent dwIntent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    	    		dwIntent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", getCurrentFileUrl());
		    	    		dwIntent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY", true);
		    	    		dwIntent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY_INTENT", intent);
		    	    		startService(dwIntent);
		    			}
		    			break;
        			}
        		}
        		return true;
        	case 12: // Download
        	{
        		if (audioCacheService != null)
        		{
	    			audioCacheService.downloadFile(getCurrentFileUrl(), false);
        		}
        		else
        		{
	    			Intent dwIntent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    	    		dwIntent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", getCurrentFileUrl());
    	    		dwIntent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY", false);
    	    		startService(dwIntent);
        		}
        		return true;
        	}
        	case 13: // Cancel download
        		if (audioCacheService != null)
        		{
        			audioCacheService.cancelDownload(getCurrentFileUrl());
        		}
        		return true;
        	case 14: // Stream
        		// Stream forces STREAM mode whatever the stored preference, unlike Play which uses
        		// playerMode.
        		playEpisode(PlayerType.STREAM);
    	    	break;
        	case 15: // Play
        		playEpisode(playerMode);
        		break;
        	case 16: // Pause
        		// Pause is sent only when the service plays the shown track.
        		if (isPlayingCurrent())
        		{
                	pausePlayback();
        		}
        		return true;
        	case 17: // Stop
        		if (isPlaylistActive())
            	{
               		Intent i = new Intent("com.solvovel.weymouthNT.audio.action.STOP", null, getApplicationContext(), AudioService.class);
       	    		startService(i);
            	}
	        	return true;
        	case 18: // Rewind
        		if (isPlaylistActive())
                {
                	audioService.seekTo(0);
    	    		if (audioCacheService != null && playlist != null)
    	    		{
    					AudioItem currentItem = playlist.getCurrentItem();
    					if (currentItem != null)
    					{
    			    		audioCacheService.setProgress(currentItem.uri, 0);
    					}
    	    		}
        	    	if (getSeekBar() != null)
        	    	{
	        	    	if (isPlayingCurrent())
	        	    	{
	        	    		seekBar.setProgress(0);
	        	    		setCurrentTime("0:00");
	        	    	}
        	    	}
                }
        		return true;
        	case 19: // Delete
        	{
        		if (audioCacheService != null)
        		{
	        		audioCacheService.deleteCachedFile(getCurrentFileUrl());
        		}
        		else
        		{
	            	Intent reqIntent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	    	    	reqIntent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", getCurrentFileUrl());
	    	    	startService(reqIntent);
        		}
                return true;
        	}
        	default:
                return super.onContextItemSelected(item);
        }
        // Reached only from the break in cases 11, 14 and 15; every other case returns directly.
        getActivityTitleForAnalytics();
    	return true;
    }

	/**
	 * A non-white swatch colours the controls and the episode header; the text tint is applied in
	 * every case.
	 */
	@Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int toolBarTextColor)
    {
		// Color.WHITE means no swatch color; the control backgrounds keep their layout color.
		if (backgroundColor != Color.WHITE)
		{
			toolbarColor = backgroundColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
			{
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null)
			{
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTint(toolBarTextColor);
    }

	/**
	 * Colours the play and pause icons and the time, status, track and date texts with one tint.
	 * WHITE asks for a tint derived from the toolbar theme, and any other value is used as given.
	 */
	private void applyToolbarTint(int toolBarTextColor)
	{
		// Color.WHITE means derive the tint from the toolbar theme. With no theme, the current
		// tintColor is kept.
		if (toolBarTextColor == Color.WHITE)
		{
			// Derive the tint from the toolbar theme
			int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			// A resource id of 0 means the theme defines no toolbar_theme attribute, so tintColor
			// keeps its previous value.
			if (toolbarThemeId != 0)
			{
				toolBarTextColor = ThemeUtils.toColor(ThemeUtils.getThemeColor(this, toolbarThemeId));
				tintColor = toolBarTextColor;
			}
		}
		else
		{
			tintColor = toolBarTextColor;
		}
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
		if (timeCurrentText != null)
			timeCurrentText.setTextColor(tintColor);
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setTextColor(tintColor);
		TextView timeTotalText = (TextView) findViewById(R.id.time_total);
		if (timeTotalText != null)
			timeTotalText.setTextColor(tintColor);
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null)
			trackText.setTextColor(tintColor);
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null)
			dateText.setTextColor(tintColor);
	}

	private void stopBlinking()
    {
		if (blinkController != null)
		{
			blinkController.stop();
		}
    }
    
	/**
	 * Does nothing until currentTimeText has been looked up; the text is forced visible so
	 * blinking starts from a shown state.
	 */
	private void startBlinking()
    {
    	if (blinkController != null && currentTimeText != null)
    	{
    		blinkController.start();
			currentTimeText.setVisibility(View.VISIBLE);
    	}
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the banner into the content ad layout after the base class's delayed ad step.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast7151_activity_title);

		// The controls layout is inflated into the stub. With an inflated id of View.NO_ID the
		// inflated view keeps the id from its own layout, which later lookups rely on.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
				stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				// Something went wrong
				stub.setVisibility(View.GONE);
			}
		}
	
    	// Both buttons and their container get click handling and are registered for the context
    	// menu, so a long press opens onCreateContextMenu.
    	if (playButton == null)
    		playButton = (ImageButton) findViewById(R.id.play);
    	if (playButton != null)
    	{
            playButton.setOnClickListener(playListener);
    		registerForContextMenu(playButton);
    	}
    	
    	if (pauseButton == null)
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	if (pauseButton != null)
    	{
            pauseButton.setOnClickListener(pauseListener);
    		registerForContextMenu(pauseButton);
    	}
    	
    	if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
        {
        	registerForContextMenu(buttonsView);
        }
        
        if (analyticsId == -1)
		{
			analyticsId = Analytics.getId(this, "com.solvovel.weymouthNT.Podcast7151");
		}
	   	
		// A saved "Track" value restores the shown episode; it is loaded here only if a playlist
		// is already present.
		if (savedInstanceState != null)
		{
		   	trackIndex = savedInstanceState.getInt("Track");
		   	if (playlist != null && trackIndex != -1)
		   	{
		   		loadTrack(trackIndex);
		   	}
		}
		if (playlist != null && trackIndex == -1)
		{
		   	Intent intent;
		   	// This local shadows the field; loadTrack sets the field itself when the index is
		   	// valid.
		   	int trackIndex = -1;
		   	intent = getIntent();
		   	if (intent != null)
		   	{
		   		trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		   		playlist = Podcast7151_PlaylistManager.getCurrentPlaylist(); 
		   		loadTrack(trackIndex);
		   	}
		}

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Music controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// WHITE asks applyToolbarTint to derive the tint from the toolbar theme before any swatch
		// arrives.
		applyToolbarTint(Color.WHITE);
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		// The playlist comes from the manager only when none is held yet, so a playlist adopted
		// from the service survives a restart.
		if (playlist == null)
		{
			playlist = Podcast7151_PlaylistManager.getCurrentPlaylist();
		}

	   	if (playlist != null)
	   	{
	   		// Local copy shadows the field; an existing trackIndex is reloaded, otherwise the
	   		// intent extra is tried.
	   		int trackIndex;
	   		if (this.trackIndex == -1)
	   		{
			   	Intent intent;
			   	trackIndex = -1;
			   	intent = getIntent();
			   	if (intent != null)
			   	{
			   		trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			   		if (trackIndex != -1)
			   	   		loadTrack(trackIndex);
			   	}
	   		}
	   		else
	   		{
		   		trackIndex = this.trackIndex;
		   		loadTrack(trackIndex);
	   		}
	   	}

	   	// Get preferences
    	playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !audioBindRequested)
    	{
        	audioBindRequested = true;
          	// The audio service is bound with a START intent but not started here; playEpisode
          	// starts it explicitly when playback begins.
          	Intent i = new Intent("com.solvovel.weymouthNT.audio.action.START", null, getApplicationContext(), AudioService.class);
          	i.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
        	bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
    	}
        
        // Prepare download service proxy
    	if (!cacheBound && !cacheBindRequested)
   	   	{
    		cacheBindRequested = true;
        	Intent cacheIntent = new Intent("com.solvovel.weymouthNT.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        	// Make sure it runs even when we're unbound
        	startService(cacheIntent);
        	bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
   	   	}
    	else if (cacheBound && audioCacheService != null)
    	{
    		audioCacheService.loadCache("audio_cache.dat");
    		audioCacheService.loadAndMerge("Podcast7151_cache.dat");
    	}

    	// Each receiver is created and registered once per start; onStop unregisters it and nulls
    	// the field so the next start registers again.
    	if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.solvovel.weymouthNT.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.solvovel.weymouthNT.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.solvovel.weymouthNT.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.solvovel.weymouthNT.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.solvovel.weymouthNT.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{ 
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
		    }
		}
		
    	if (downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.solvovel.weymouthNT.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.solvovel.weymouthNT.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.solvovel.weymouthNT.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.solvovel.weymouthNT.FileDownloader.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{ 
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		    }
		}

    	if (cacheReceiver== null)
		{
			IntentFilter intentFilter = new IntentFilter("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
		        localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
		    }
		}

		// Rebuilds the seek bar from the bound service, or from the saved position if unbound,
		// after the views were cleared in onStop.
		refreshSeekBar();
	}


	/**
	 * The manager's playlist replaces ours only when it has one; a TRACK_INDEX of -1 keeps the
	 * current track.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);
	
			Playlist newPlaylist = Podcast7151_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
				this.playlist = newPlaylist;
	
		   	int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		   	if (trackIndex != -1)
		   		loadTrack(trackIndex);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The cache is saved before the service reference is dropped below.
		AudioCacheService.requestSaveCache(this, audioCacheService);

    	// Unbinds when a bind was requested even if the connection never arrived, then clears both
    	// flags so onStart binds afresh.
    	if (audioBound || audioBindRequested)
    	{
        	unbindService(audioServiceConnection);
        	audioBound = false;
        	audioBindRequested = false;
        	audioService = null;
    	}
        
    	if (cacheBound || cacheBindRequested)
    	{
        	unbindService(cacheServiceConnection);
        	cacheBound = false;
        	cacheBindRequested = false;
        	audioCacheService = null;
    	}
		
    	if (audioReceiver != null)
    	{
    		localBroadcastManager.unregisterReceiver(audioReceiver);
    		audioReceiver = null;
    	}
        
    	if (downloaderReceiver != null)
    	{
    		localBroadcastManager.unregisterReceiver(downloaderReceiver);
    		downloaderReceiver = null;
    	}
        
    	if (cacheReceiver != null)
    	{
    		localBroadcastManager.unregisterReceiver(cacheReceiver);
    		cacheReceiver = null;
    	}
		
    	// Cleanup Views
		statusText = null;
		seekBar = null;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onBackPressed()
	{
		// finish is called before the default back handling.
		finish();
		super.onBackPressed();
	}
}
