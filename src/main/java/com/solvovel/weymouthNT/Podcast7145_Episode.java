/*
 * Shows one podcast episode from a Playlist, plays it through AudioService, and manages its
 * download through AudioCacheService, keeping the controls in step through three local broadcast
 * receivers. onStart takes the playlist from Podcast7145_PlaylistManager and loads the track named
 * by the TRACK_INDEX extra. It then binds both services and registers the receivers, and onStop
 * saves the cache, unbinds and unregisters. currentTrackIndex is the track on screen, while the
 * service's trackIndex and the playlist's current index are the track being played. Most checks
 * compare these to decide whether a control acts on live playback or on stored cache progress.
 * Play requests go to AudioService as intents, choosing local play, cached play, streaming, or a
 * download request.
 */
package com.solvovel.weymouthNT;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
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

import com.solvovel.weymouthNT.AudioService.PlaybackState;
import com.solvovel.weymouthNT.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast7145_Episode extends AndromoActivity
{
	/**
	 * Static, so one helper serves every instance; only isParentReachable consults it, passing
	 * this activity and the "material" key.
	 */
	private static AndromoActivity.ActivityHelper parentResolver = new AndromoActivity.ActivityHelper();
	
	/**
	 * Stays -1 until onCreate asks Analytics for this podcast's id; loadTrack passes it to
	 * Analytics.getAppName when building a screen name.
	 */
	int podcastId = -1;
	
	/**
	 * Index of the track on screen, or -1 before any track is shown. loadTrack sets it only after
	 * finding an item at that index, and onCreate restores it from the "Track" bundle key. Many
	 * checks compare it with audioService.trackIndex and playlist.getCurrentIndex().
	 */
	private int currentTrackIndex = -1;
	/**
	 * Read in onCreateOptionsMenu: true keeps the share item as an always-shown action with the
	 * share icon, false removes it from the menu.
	 */
	private boolean shareEnabled = true;
	/**
	 * Shared by all instances and not set anywhere in this class. onPrepareOptionsMenu and
	 * onCreateContextMenu test it; while it is false they leave out the download entries, and the
	 * options menu also hides cancel and delete.
	 */
	private static boolean downloadEnabled = false;
	
	/**
	 * Used by the play button and context item 15. onStart replaces the STREAM default with
	 * PodcastPreferences.getDefaultPlayMode, and playTrack only looks at it for remote files that
	 * are not cached yet.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	
	/**
	 * Created with the activity, so posted work runs on the thread that built it; it delays the
	 * status restore that follows a DELETED broadcast by 4500 ms.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set in onCreate; the receivers are registered with it in onStart and removed in onStop, so
	 * onCreate has to run first.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Tint for the play and pause icons and the header texts. applyTintColor replaces it with the
	 * toolbar theme color or the swatch tint, and keeps the current value when no theme is found.
	 */
	private int toolbarIconColor = 0xDFFFFFFF;
	/**
	 * Swatch primary color, stored by onToolbarSwatchReady and painted on the controls bar and the
	 * episode header.
	 */
	private int toolbarColor;
	
	/**
	 * Playlist whose items are shown. onServiceConnected may swap it for the service's own
	 * instance, after which this screen and AudioService share one object and its current index.
	 */
	private Playlist playlist;
	/**
	 * Cached in onCreateOptionsMenu and null until the menu exists, which is why every visibility
	 * update checks these for null.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * The views below are looked up lazily by the helpers that use them; onStop clears statusText
	 * and seekBar so the next lookup fetches them again.
	 */
	private ProgressBar downloadProgress;		
	private TextView statusText;
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;		
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	/**
	 * One instance each; updateControlButtons swaps which of the two handles taps on buttonsView.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Non-null only between onStart, which creates and registers them, and onStop, which
	 * unregisters and clears them; the null checks in onStart keep a receiver from being
	 * registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	/**
	 * Service instance taken from the binder; null before the connection arrives, after a
	 * disconnect, and after onStop.
	 */
	private AudioService audioService;
	/**
	 * Set when a bind to AudioService is requested and cleared only in onStop. While it is true,
	 * onStart does not bind again, even if the connection never delivers a live service.
	 */
	private boolean audioServiceConnecting;
	/**
	 * True only once onServiceConnected holds a live service; startAudioIntent uses it to choose
	 * between binding and refreshing the seek bar.
	 */
	private boolean audioServiceBound;
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
	    // Reconciles this screen's playlist with the service's. If this screen has a playlist,
	    // ours replaces an empty service playlist, or a different one that is not preparing,
	    // playing or paused. A matching service playlist replaces ours, and the menu is rebuilt.
	    // Without a playlist of our own, the service playlist is adopted only under the rule
	    // stated below.
	    @Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
	    	// We were bound to the service, cast the IBinder and get the service instance
	    	audioService = (AudioService)((ServiceBinder)serviceBinder).serviceReference.get();
	    	
	    	// In this case audioServiceBound stays false while audioServiceConnecting stays true,
	    	// so onStart will not bind again until onStop clears both flags.
	    	if(audioService == null)
	    	{
	    		// The service instance is already gone
	    		return;
	    	}
	    	
	    	audioServiceBound = true;
	    	// Runs before the playlists are reconciled, so it judges the current track using the
	    	// playlist this screen held before the connection.
	    	updateSeekBar();
	    	
	    	// We are bound to the service
	    	if(playlist != null)
	    	{
	    		Playlist servicePlaylist = audioService.getPlaylist();
	    		
	    	    if(servicePlaylist == null || servicePlaylist.size() == 0)
				{
	    			// The service playlist is empty
	    			// Copy our playlist to the service
					audioService.setPlaylist(playlist);
					// Player type 2 goes with every playlist this screen hands to the service, and
					// STATE_CHANGED broadcasts are acted on only when they carry the same type.
					audioService.playerType = 2;
				}
	    	    else
	    	    {
	    	    	// The service playlist is not empty
	    	    	// Do they match?
	    	    	if(playlist.isSamePlaylist(servicePlaylist))
	    	    	{
		    	    	// We found a matching playlist
	    	    		// Let's use the service one
	    	    		playlist = servicePlaylist;
	    	    	}
	    	    	else
	    	    	{
	    	    		// A different service playlist is overwritten only when it is not
	    	    		// preparing, playing or paused, so playback started elsewhere keeps
	    	    		// running; isPlaylistActive then stays false for this screen.
	    	    		if(	servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
			    			servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
			    			servicePlaylist.playbackState != AudioService.PlaybackState.Paused)
			    		{
			    			// Playlists don't match
				    		// Let's copy ours to the service
				    		audioService.setPlaylist(playlist);
				    		audioService.playerType = 2;
			    		}
	    	    	}
	    	    }
	    	    
	    	    // The menu rebuild makes onPrepareOptionsMenu recompute the go-to item against the
	    	    // playlist chosen above.
	    	    supportInvalidateOptionsMenu();

	    	    if(audioService != null)
    	    	{
		    	    // When the service is paused on exactly the item shown here, the time label
		    	    // stops blinking so the paused position stays visible.
		    	    if(playlist.getCurrentIndex() == currentTrackIndex &&
		    	    	audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
		    	    {
		    	    	AudioItem currentItem = playlist.getCurrentItem();
		    	    	
			    	    if(currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
			    	    {
			    	    	stopBlinking();
			    	    }
		    	    }
    	    	}
	    	}
	    	else
	    	{
	    		// With no playlist of our own, the service's playlist is only adopted when it is
	    		// non-empty, has player type 2, and was set from this activity class. The class
	    		// name must match exactly or contain the stored classNameFragment.
	    		Playlist servicePlaylist = audioService.getPlaylist();
	    		
    	    	if(servicePlaylist != null)
				{
    	    		if(servicePlaylist.size() > 0)
    	    		{
    			    	if(audioService.getPlayerType() == 2)
    	    			{
    			    		String ownClassName = Podcast7145_Episode.this.getClass().getName();
    			    		
    			    		if(ownClassName.equals(servicePlaylist.detailActivityClassName) ||
    			    			ownClassName.contains(servicePlaylist.classNameFragment))
	    	    			{
    			    			playlist = servicePlaylist;
    			    			// Shows the track the service is currently positioned on.
    			    			loadTrack(playlist.getCurrentIndex());
	    	    			}
    	    			}
    	    		}
				}
	    	}
	    }
		
	    // Only the bound flag and the instance are cleared; audioServiceConnecting stays set until
	    // onStop.
	    @Override
		public void onServiceDisconnected(ComponentName className)
		{
	    	audioServiceBound = false;
			audioService = null;
		}		
	};

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBindRequested;
	private boolean cacheServiceBound;
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
	    // Loads the cache data, then refreshes the status, the stored progress and the menu items
	    // for the shown track.
	    @Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
	    	// We were bound to the service, cast the IBinder and get the service instance
	    	audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceReference.get();
	    	
	    	// Set even when the reference yields null, unlike the audio connection, so onStart
	    	// then skips both rebinding and reloading the cache for this bind.
	    	cacheServiceBound = true;
	    	
	    	if(audioCacheService != null)
	    	{
	    		// We are bound to the service
	    		// Load the download cache data file
	    		audioCacheService.loadCache("audio_cache.dat");
	    		// The shared file is loaded first and the podcast-specific file is merged into it.
	    		// onStart repeats the same pair in the same order when already bound, and a LOADED
	    		// broadcast for either name refreshes the download items.
	    		audioCacheService.loadAndMerge("Podcast7145_cache.dat");
	    		
	    		if(playlist != null)
	 	    	{
	    			AudioItem item = playlist.getItem(currentTrackIndex);
	    			
	    			if(item != null)
					{
	    				updateCacheStatus(item.uri);
	    				
	    				// If the service is already on this exact track, the live position is left
	    				// alone instead of being overwritten by the stored progress.
	    				boolean isCurrentlyPlaying = false;
	    				if(audioService != null)
	    				{
	    					Playlist servicePlaylist = audioService.getPlaylist();
	    					isCurrentlyPlaying = (playlist.isSamePlaylist(servicePlaylist) && audioService.trackIndex == currentTrackIndex);
	    				}
	    				
	    				if(!isCurrentlyPlaying)
	    				{
	    					restoreCachedProgress(item.uri);
	    				}
					}

	    			// Called whether or not an item was found, so the menu reflects the cache that
	    			// has just become available.
	    			updateDownloadMenuItems();
	 	    	}
	    	}
	    }
		
	    @Override
		public void onServiceDisconnected(ComponentName className)
		{
	    	cacheServiceBound = false;
			audioCacheService = null;
		}		
	};

	/**
	 * Each run of the runnable flips timeCurrent between visible and invisible; when the runs
	 * happen is left to BlinkController's start and stop.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run()
		{
			if(timeCurrent == null)
			{
				return;
			}
			
			// blinkVisible starts false, so the first run hides the label and sets the flag true,
			// the second shows the label again, and so on.
			if(blinkVisible)
			{
				timeCurrent.setVisibility(View.VISIBLE);
			}
			else
			{
				timeCurrent.setVisibility(View.INVISIBLE);
			}
			
			blinkVisible = !blinkVisible;
		}
	});
	private boolean blinkVisible;
	
	/**
	 * Keeps the seek bar following playback. It updates the shown position and re-posts itself on
	 * seekBar every 1000 ms while the service plays, and stops re-posting once playback pauses or
	 * ends.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if(seekBar == null || audioService == null)
			{
				return;
			}
			
			// A paused service still gets one update here, but the loop ends below because
			// isPlaying is false.
			if(false == (audioService.isPlaying() || audioService.isPaused()))
			{
				return;
			}
			
			boolean isCurrentlyPlaying = false;
			// Only the track on screen moves the bar; if the service is on another track or
			// playlist, the bar is left untouched while the loop keeps running.
			if(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex)
			{
				isCurrentlyPlaying = true;
			}
			
			if(isCurrentlyPlaying)
			{
				int progress = audioService.getCurrentPosition();
				
				// A zero or negative position shows 0:00 instead of a formatted value.
				if(progress > 0)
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
			
			if(audioService.isPlaying())
			{
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};
	
    /**
     * Sets up the views and listeners that later calls rely on. playlist is still null at this
     * point, so the track itself is loaded by onStart, which prefers the restored
     * currentTrackIndex over the intent's TRACK_INDEX.
     */
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
    	// Must be obtained before onStart registers the receivers.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    	
		setToolbarTitle(R.string.Podcast7145_activity_title);
		
		/*
		 * Inflate and initialize "Music Controls" view
		 */
		
		ViewStub musicControlsViewStub = (ViewStub)findViewById(R.id.music_controls);
		// When the layout has the music_controls stub, it is filled with episode_controls.
		if(musicControlsViewStub != null)
		{
			musicControlsViewStub.setLayoutResource(R.layout.episode_controls);
        	// With NO_ID, the inflated root keeps the id written in episode_controls instead of
        	// taking an id from the stub.
        	musicControlsViewStub.setInflatedId(View.NO_ID);
        	View musicControlsView = musicControlsViewStub.inflate();
         	
			if(musicControlsView == null)
			{
				musicControlsViewStub.setVisibility(View.GONE);
			}
		}

		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if(playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			
			// Long-pressing play, pause or the whole buttons area opens the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			
			registerForContextMenu(pauseButton);
		}

		if(buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		
		if(buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		
		if(podcastId == -1)
		{
			podcastId = Analytics.getId(this, "com.solvovel.weymouthNT.Podcast7145");
		}
        	
        if(savedInstanceState != null)
		{
            // getInt gives 0 for a missing key, but onSaveInstanceState writes this key on every
            // save, so a saved -1 comes back as -1.
            currentTrackIndex   = savedInstanceState.getInt("Track");
            
            if(playlist != null) 
            {
				if(currentTrackIndex != -1)
				{
					loadTrack(currentTrackIndex);
				}
            }
		}
        
        if(playlist != null && currentTrackIndex == -1)
        {
        	Intent intent = getIntent();
        	if(intent != null)
        	{
        		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1); 

	        	playlist = Podcast7145_PlaylistManager.getCurrentPlaylist();
	        	
	    		loadTrack(trackIndex);
        	}
        }

        // The banner is requested here and again from onDelayedAdLoad.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    	
    	// The hardware volume keys adjust the music stream while this screen is in front.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	    	
    	// Passing white takes the toolbar-theme path of applyTintColor.
    	applyTintColor(Color.WHITE);
	}

    /**
     * Recolors the play and pause icons and five header texts with one color. White is treated as
     * a request for the toolbar theme color. When the theme attribute resolves to 0,
     * toolbarIconColor keeps its previous value and that value is used.
     */
    private void applyTintColor(int tintColor)
    {
    	if(tintColor == Color.WHITE)
    	{
    		// -1 means: take the color from the toolbar theme
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if(theme != 0)
			{
				tintColor = ThemeUtils.toColor(ThemeUtils.getThemeColor(this, theme));
				toolbarIconColor = tintColor;
			}
    	}
    	else
    	{
    		toolbarIconColor = tintColor;
    	}
    	
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if(playImage != null)
		{
			// SRC_IN keeps the icon's alpha mask and replaces the color of every visible pixel
			// with the tint.
			playImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if(pauseImage != null)
		{
			pauseImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		
    	TextView textView = (TextView)findViewById(R.id.time_current);
    	if(textView != null)
    	{
    		textView.setTextColor(toolbarIconColor);
    	}

    	textView = (TextView)findViewById(R.id.status_text);
    	if(textView != null)
    	{
    		textView.setTextColor(toolbarIconColor);
    	}
    	
    	textView = (TextView)findViewById(R.id.time_total);
    	if(textView != null)
    	{
    		textView.setTextColor(toolbarIconColor);
    	}
    	
    	textView = (TextView)findViewById(R.id.track_text);
    	if(textView != null)
    	{
    		textView.setTextColor(toolbarIconColor);
    	}
    	
    	textView = (TextView)findViewById(R.id.date_text);
    	if(textView != null)
    	{
    		textView.setTextColor(toolbarIconColor);
    	}
    }
    
    @Override protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast7145_activity_title);
	}

    @Override protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
    
    @Override public String[] getParentClassNamesArray()
	{
		Resources resources = getResources();
		
		return resources.getStringArray(R.array.activity_000_classes);
	}

    @Override protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
    
    @Override protected boolean isDetailActivity()
	{
		return true;
	}

    @Override protected boolean isParentReachable()
	{
		boolean parentReachable = parentResolver.isParentReachable(this, "material");
		
		return parentReachable;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * A white primary color leaves the backgrounds as they are. The tint is applied in every case,
	 * and a white tint again falls back to the toolbar theme color.
	 */
	@Override protected void onToolbarSwatchReady(int primaryColor, int tintColor)
	{
		if(primaryColor != Color.WHITE)
		{
			toolbarColor = primaryColor;
			
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls); 
			if(controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}

			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header); 
			if(episodeHeader != null)
			{
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		
		applyTintColor(tintColor);
	}

	@Override protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

    /**
     * Plays the shown track with the play mode taken from preferences.
     */
    private final class PlayClickListener implements View.OnClickListener
	{
		@Override public void onClick(View view)
		{
			playTrack(playMode);
			
			getActivityTitleForAnalytics();
		}
	}

    /**
     * Pauses only when the shown track is the one in the service; see pausePlayback.
     */
    private final class PauseClickListener implements View.OnClickListener
	{
		@Override public void onClick(View view)
		{
			pausePlayback();
		}
	}

	/**
	 * Reuses this instance for a new episode request. setIntent makes later getIntent calls see
	 * the new extras. The playlist is replaced only when the manager has one, and a missing
	 * TRACK_INDEX (-1) keeps the current track.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if(intent == null)
		{
			return;
		}
		
        setIntent(intent);
   		
       	Playlist currentPlaylist = Podcast7145_PlaylistManager.getCurrentPlaylist();
       	if(currentPlaylist != null)
       	{
       		playlist = currentPlaylist;
       	}
		
       	int trackIndex = intent.getIntExtra("TRACK_INDEX", -1); 
       	if(trackIndex != -1)
       	{
       		loadTrack(trackIndex);
       	}
	}	
	
    /**
     * Caches the items whose visibility changes later and sets up sharing; the visibility itself
     * is decided in onPrepareOptionsMenu.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if(shareEnabled)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			
			if(menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if(menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
    
    @Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
    
    /**
     * Handled actions that need no new screen return true at once; share and preferences break out
     * of the switch so that the intent they build is started at the end.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
    	Intent intent;
    	
        switch(item.getItemId())
        {
        	case R.id.goto_current_track:
        	{
				if(playlist != null)
				{
	            	int loadedTrackIndex = playlist.getCurrentIndex();
	            	if(loadedTrackIndex != -1)
	            	{
	            		loadTrack(loadedTrackIndex);
	            	}
	            	else
	            	{
	            		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	            	}
				}
				else
				{
            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
           		
        		return true;
        	}

        	case R.id.download:
        	{
				// With the cache service bound, the download is requested directly. Otherwise the
				// service is started with a DOWNLOAD intent that carries the same URL and AUTOPLAY
				// false.
				if(audioCacheService != null)
				{
					audioCacheService.downloadFile(getCurrentFileUrl(), false);
				}
				else
				{
	                intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                intent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", getCurrentFileUrl());
	                intent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY", false);
	            	startService(intent);
				}
           		
        		return true;
        	}

        	case R.id.cancel_download:
        	{
        		// Cancel current download
				if(audioCacheService != null)
				{
					// There is no intent path here: without a bound cache service the cancel does
					// nothing.
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
           		
        		return true;
        	}

        	case R.id.delete:
        	{
        		// Delete cached file
				if(audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentFileUrl());
				}
				else
				{
	                intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	                intent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", getCurrentFileUrl());
	            	startService(intent);
				}
           		
        		return true;
        	}

        	case R.id.stop:
        	{
				// Stop is sent only when the service holds this screen's playlist, whatever track
				// it is on.
				if(isPlaylistActive())
				{
					// Ask the player service to stop
		            intent = new Intent("com.solvovel.weymouthNT.audio.action.STOP", null, getApplicationContext(), AudioService.class);
		            startService(intent);
				}
           		
        		return true;
        	}

        	case R.id.rewind:
        	{
				if(isPlaylistActive())
				{
					// Seeks the service to the start and clears the stored progress of the
					// playlist's current item, which is the one playing and may differ from the
					// shown track. The bar is reset only if the shown track is the playing one.
					audioService.seekTo(0);
					
					if(audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if(currentItem != null)
						{
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					
					if(getSeekBar() != null && isCurrentlyPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
           		
        		return true;
        	}

        	case R.id.share:
        	{
        		// Builds "title (author, album, date) uri". For example, title Ep 5 with author
        		// Ann and no album or date gives "Ep 5 (Ann)" followed by a space and the URI.
        		// With only a date, the brackets hold just the formatted date. A date that
        		// DateParser cannot read is left out.
        		String description = "";
        		
				String title = this.getTitle().toString();
				
				if(playlist != null)
				{
	          		AudioItem audioItem = playlist.getItem(currentTrackIndex);
	          		
	          		if(audioItem != null)
	          		{
		          		description = audioItem.title;
		          		
		                String author = audioItem.artist;
		                String album = audioItem.album;
		                String dateText = audioItem.pubDate;
		                
		                boolean hasAuthor = (author != null && author.length() > 0);
		                boolean hasAlbum = (album != null && album.length() > 0);
		                boolean hasDate = (dateText != null && dateText.length() > 0);
		                
		                if(hasAuthor || hasAlbum || hasDate)
		                {
		                	description += " (";
		                	
		                	if(hasAuthor)
		                	{
		                		description += author;
		                		
		                		if(hasAlbum)
		                		{
		                			description += ", " + album;
		                		}
		                		
		                    	if(hasDate)
		                    	{
			                        Date date = DateParser.parse(dateText);
			                        if(date != null)
			                        {
			                        	// The date is formatted as a date only, with names
			                        	// abbreviated, using the device's settings.
			                        	description += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			                        }
		                    	}
		                	}
		                	else
		                	{
		                		if(hasAlbum)
		                		{
		                			description += album;
		                			
			                    	if(hasDate)
			                    	{
				                        Date date = DateParser.parse(dateText);
				                        if(date != null)
				                        {
				                        	description += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				                        }
			                    	}
		                		}
		                	}
		                	
		                	// The date alone, when there is neither author nor album
                        	if(hasDate && !hasAuthor && !hasAlbum)
                        	{
	                        	Date date = DateParser.parse(dateText);
	                        	if(date != null)
	                        	{
	                        		description += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	                        	}
                        	}
                        	
		                	description += ")";
		                }
		                
		                // A space always separates the text from the URI, even when nothing was
		                // added in brackets.
		                description += ' ';
	                    description += audioItem.uri;   
	          		}
	          		
	          		title = description;
				}
				
        		intent = new Intent(Intent.ACTION_SEND);
        		intent.setType("text/plain");
        		// The final title is the format argument of the listening_to string; the
        		// ACTION_SEND intent is started after the switch.
        		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
        		break;
        	}

        	case R.id.preferences:
        	{
        		intent = new Intent(this, PodcastPreferences.class);
        		break;
        	}
        	
            default:
            	return super.onOptionsItemSelected(item);
        }
        
        startActivity(intent);

        return true;
    }
    
    /**
     * Recomputes visibility each time the menu is shown. The go-to item appears only while the
     * service holds this playlist, the playlist has a current index, and that index is not the
     * track on screen. The download items also need downloadEnabled, a bound cache service and a
     * playlist.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if(gotoTrackItem != null)
		{
			if(playlist != null && audioService != null)
			{
				boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int loadedTrackIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isPlayingCurrentPlaylist && loadedTrackIndex != -1 && loadedTrackIndex != currentTrackIndex);
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}
		
		if(downloadEnabled && audioCacheService != null && playlist != null)
		{
			// Downloads
			String fileUrl = getCurrentFileUrl();

			AudioItem audioItem = playlist.getItem(currentTrackIndex);
			// streamingOnly is true for a missing item, a non-cacheable item, or a file already in
			// the cache. It hides the download and cancel actions.
			boolean streamingOnly = (audioItem == null || false == audioItem.isRemote() || audioCacheService.isFileAvailable(fileUrl));

			if(downloadItem != null)
			{
				// Download needs a remote, uncached file whose status allows a new download;
				// cancel appears for a queued or downloading file; delete appears for a remote
				// file that is already cached.
				downloadItem.setVisible(streamingOnly == false && isDownloadable(fileUrl));
			}
			
			if(cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(streamingOnly == false && isQueuedOrDownloading(fileUrl));
			}
			
			if(deleteItem != null)
			{
				deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isFileAvailable(getCurrentFileUrl()));
			}
		}
		else
		{
			if(downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			
			if(cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			
			if(deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * True when the bound service holds a playlist that isSamePlaylist matches with ours; the
     * track index is not compared.
     */
    private boolean isPlaylistActive()
	{
		if(audioService != null && playlist != null)
		{
			if(playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				return true;
			}
		}
		
		return false;
	}
     
    @Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}
	
	/**
	 * Rebuilt on every long press of the controls, with nothing beyond the header unless the cache
	 * service is bound and a playlist is loaded. A remote file not yet cached gets download,
	 * cancel, stream, pause and stop entries. A local or cached file gets play, pause and stop.
	 * Rewind and delete are added in both cases when they apply, and the numeric ids match the
	 * cases in onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if(menu == null)
		{
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if(audioCacheService != null && playlist != null)
		{
			AudioItem audioItem = playlist.getItem(currentTrackIndex);
			
			if(audioItem != null && audioItem.isRemote() && false == audioCacheService.isFileAvailable(getCurrentFileUrl()))
			{
				if(downloadEnabled && isDownloadable(getCurrentFileUrl()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				if(isQueuedOrDownloading(getCurrentFileUrl()))
				{
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				
				String fileUrl = getCurrentFileUrl();
				
				boolean canStream = false;
				
				if(audioCacheService != null)
				{
					CacheItem.CacheStatus status = audioCacheService.getStatus(fileUrl);
			
					// Stream is offered only when the file is in none of the streaming,
					// downloading, downloaded, playing or paused states, for example NONE or
					// CANCELLED.
					canStream = (status != CacheItem.CacheStatus.STREAMING) &&
								(status != CacheItem.CacheStatus.DOWNLOADING) &&
								(status != CacheItem.CacheStatus.DOWNLOADED) &&
								(status != CacheItem.CacheStatus.PLAYING) &&
								(status != CacheItem.CacheStatus.PAUSED);
				}

				if(canStream)
				{
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				
				// Pause needs the shown track to be the service's track and actually playing; stop
				// also accepts a paused one.
				if(isCurrentlyPlaying() && audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				if(isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				if(audioService == null)
				{
					if(false == (isCurrentlyPlaying() && audioService.isPlaying()))
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else
				{
					// Play is offered unless the shown track is the one playing now, so a paused
					// track or a different track can be started.
					if(false == (isCurrentlyPlaying() && audioService.isPlaying()))
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
		
					if(isCurrentlyPlaying() && audioService.isPlaying())
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if(isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			
			// Rewind appears only once the bar is past 0.
			if(seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			// Delete appears whenever the file is cached, in either branch above.
			if(audioCacheService.isFileAvailable(getCurrentFileUrl()))
			{
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
	
	/**
	 * Runs the action chosen in the context menu. Items 11, 14 and 15 break out of the switch; the
	 * rest return true from their own case.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		
		switch(item.getItemId())
		{
			case 11:
			{
				// Download file to cache & play in player
				
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(currentTrackIndex);
					
		    		if(audioItem != null)
		    		{
						// Autoplay
						int playSelectItemIntentCode = IdGenerator.nextId();
						// The pending intent, built for this playlist, track index and title with
						// a request code from IdGenerator.nextId, goes to the cache service with
						// autoplay true, either directly or as the AUTOPLAY_INTENT extra.
						PendingIntent playSelectedItemIntent = Podcast7145.createPlayPendingIntent(this, playlist, currentTrackIndex, audioItem.title, playSelectItemIntentCode);
						
						if(audioCacheService != null)
						{
							audioCacheService.downloadFileWithAutoplay(getCurrentFileUrl(), false, true, playSelectedItemIntent);
						}
						else
						{
			                intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", getCurrentFileUrl());
							intent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY", true);
							intent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY_INTENT", playSelectedItemIntent);
							startService(intent);	 
						}
						
						break;
		    		}
				}
				
				// Reached when there is no playlist or no item at the shown index; nothing is
				// requested.
				return true;
			}
			
			case 12:
			{
				// Download (to cache) file
				if(audioCacheService != null)
				{
					audioCacheService.downloadFile(getCurrentFileUrl(), false);
				}
				else
				{
	                intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                intent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", getCurrentFileUrl());
	                intent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY", false);
	            	startService(intent);
				}
				
				return true;
			}
			
			case 13:
			{
				// Cancel current download
				if(audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
				
				return true;
			}

			// Streams regardless of the playMode preference.
			case 14:
			{
				// Stream in player
				playTrack(PlayerType.STREAM);
				
				break;
			}
			
			case 15:
			{
				// Play (from cache or stream) in player (if not already playing)
				playTrack(playMode);
				
				break;
			}
			
			case 16:
			{
				// Pause (if currently playing)
				if(isCurrentlyPlaying())
				{
					pausePlayback();
				}
				
				return true;
			}
			
			case 17:
			{
				if(isPlaylistActive())
				{
					// Ask the player service to stop
					intent = new Intent("com.solvovel.weymouthNT.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				
				return true;
			}
			
			case 18:
			{
				// Rewind
				if(isPlaylistActive())
				{
					audioService.seekTo(0);
					
					if(audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if(currentItem != null)
						{
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					
					if(getSeekBar() != null && isCurrentlyPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				
				return true;
			}
			
			case 19:
			{
				// Delete from cache (Select to remove downloaded file from cache)
				if(audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentFileUrl());
				}
				else
				{
	                intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	                intent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", getCurrentFileUrl());
	            	startService(intent);
				}
				
				return true;
			}
			
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		
		getActivityTitleForAnalytics();
		
		return true;
	}
	
	/**
	 * Adds the item only when its id is not already in the menu, so each id appears at most once.
	 */
	private static void addMenuItem(ContextMenu menu, int menuItemId, int titleResourceId)
	{
		MenuItem menuItem = menu.findItem(menuItemId);
		if(menuItem == null)
		{
			menu.add(Menu.NONE, menuItemId, Menu.NONE, titleResourceId);
		}
	}
	
	/**
	 * Starts playback of the shown track. When the service is bound, it first receives this
	 * playlist with player type 2 and is made active. A local file or asset is played at once. A
	 * remote, non-live file is played from the cache when available, is otherwise streamed when
	 * mediaType is STREAM, and is otherwise requested as a download. Each play path sends the bar
	 * position as SEEK_TO and stores it as progress; for example, a bar at 95000 sends 95000.
	 */
	private void playTrack(PlayerType mediaType)
	{
		// No playlist, or an index outside it, ends the call before the service is touched.
		if(playlist == null || false == playlist.isValidIndex(currentTrackIndex))
		{
			return;
		}

		if(audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		
		AudioItem currentAudioItem = playlist.getItem(currentTrackIndex);
		
		if(currentAudioItem == null)
		{
			return;
		}
		
		// Local files and assets skip the cache checks entirely.
		if(currentAudioItem.isLocalFile() || currentAudioItem.isAsset())
		{
			// Play it directly
            Intent intent = new Intent("com.solvovel.weymouthNT.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", currentTrackIndex);
            intent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
            int progress = getSeekPosition();
            intent.putExtra("com.solvovel.weymouthNT.extra.SEEK_TO", progress);
            
            if(audioCacheService != null)
            {
            	audioCacheService.setProgress(currentAudioItem.uri, progress);
            }

            setStatusText(CacheItem.CacheStatus.PLAYING);

            startAudioIntent(intent);
		}
		else
		{
			// A live stream, or an item that is neither local, an asset nor remote, falls past
			// this test and sends no request.
			if(false == currentAudioItem.type.isLiveStream() && currentAudioItem.isRemote())
			{
				// Every remote path needs the cache service; without it, only a toast is shown.
				if(audioCacheService != null)
				{
					if(audioCacheService.isFileAvailable(currentAudioItem.uri))
					{
						Intent intent = new Intent("com.solvovel.weymouthNT.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", currentTrackIndex);
						intent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
						int progress = getSeekPosition();
						intent.putExtra("com.solvovel.weymouthNT.extra.SEEK_TO", progress);
						
						audioCacheService.setProgress(currentAudioItem.uri, progress);

						if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
			    		{
				            setStatusText(CacheItem.CacheStatus.STREAMING);
			    		}
				    	else
				    	{
							setStatusText(CacheItem.CacheStatus.PLAYING);
				    	}

			            startAudioIntent(intent);

			            return;
					}
					
					// File is not in the cache
					// Stream or download
					if(mediaType == PlayerType.STREAM)
					{
						// Stream the selected track
			            Intent intent = new Intent("com.solvovel.weymouthNT.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			            intent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", currentTrackIndex);
						intent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
			            int progress = getSeekPosition();
			            intent.putExtra("com.solvovel.weymouthNT.extra.SEEK_TO", progress);
			            
			    		audioCacheService.setProgress(currentAudioItem.uri, progress);
			    		
			    		if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
			    		{
			    			setStatusText(CacheItem.CacheStatus.PLAYING);
			    		}
			    		else
			    		{
			    			setStatusText(CacheItem.CacheStatus.STREAMING);
			    		}
			            
			            startAudioIntent(intent);
			            
			            return;
					}
					
					// Download to cache and then play
					
				    if(false == isDownloadable(currentAudioItem.uri))
				    {
				    	return;
				    }
				    
				    String fileUrl = currentAudioItem.uri;
				    
				    // An empty or missing URL requests nothing and shows no message.
				    if(fileUrl != null && fileUrl.length() > 0)
				    {
						if(NetworkPolicy.isAllowed())
						{
							// The bar position is stored before the download starts, so
							// restoreCachedProgress can bring it back when the track is shown
							// again.
							int progress = getSeekPosition();
							audioCacheService.setProgress(currentAudioItem.uri, progress);
					    	// A false result means the download did not start, which is reported
					    	// with a toast.
					    	if(false == audioCacheService.downloadFile(fileUrl, true))
					    	{
					    		Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					    	}
						}
						else
						{
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
				    }
				}
				else
				{
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
    /**
     * startService keeps the service running on its own. The same play intent is then used to bind
     * if the service is not bound yet, and onServiceConnected refreshes the bar. When the service
     * is already bound, the bar is refreshed here directly.
     */
    private void startAudioIntent(Intent intent)
	{
		// Create and start player service
		startService(intent);
		
		if(audioServiceBound == false)
		{
			audioServiceConnecting = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}
	
	/**
	 * Pauses only the track shown here, and only if the service is on it. The cache entry is
	 * marked PAUSED before the PAUSE intent is sent, so the stored status changes even before the
	 * service reacts.
	 */
	private void pausePlayback()
	{
		if(audioService != null && playlist != null)
		{
			// Is the currently selected track the one currently playing in the service?
			boolean isCurrentlyPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex);
			
			// Yes, so pause it
			if(isCurrentlyPlaying)
			{
	           	 if(audioCacheService != null)
	           	 {
	               	audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PAUSED);
	           	 }
	           	 
	             Intent intent = new Intent("com.solvovel.weymouthNT.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
	             startService(intent);
			}
		}
	}
	
	/**
	 * Lazily finds the seek bar; callers use the field afterwards only when this returns non-null.
	 */
	private SeekBar getSeekBar()
	{
		if(seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}
	
	/**
	 * Brings the bar, times and buttons in line with the service, and does nothing until the
	 * service is bound. When the service is prepared on the shown track, range and position come
	 * from the player; a duration of 185000 ms sets max to 185000, and the progress loop starts if
	 * it plays. Otherwise the stored cache progress is shown and the max set by loadTrack stays.
	 * The change listener is installed again on every call.
	 */
	private void updateSeekBar()
	{
		int duration;
		int progress;

		// Looked up on every call, unlike in getSeekBar, so a bar cleared in onStop is found
		// again.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if(seekBar != null && audioService != null)
		{
			// Are we currently loading the selected track in the service?
			boolean isCurrentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean isCurrentTrack = isCurrentPlaylist && (audioService.trackIndex == currentTrackIndex);
			
			if(audioService.isPrepared() && isCurrentTrack)
			{
				seekBar.setMax(audioService.getDuration());
				
			    progress = audioService.getCurrentPosition();
				
				if(progress > 0)
				{
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
			    duration = audioService.getDuration();
					
				String durationText = "0:00";
				if(0 < duration)
				{
					durationText = TimeFormatter.formatMillis(duration);
				}
				
				setTotalTime(durationText);
				
				if(audioService.isPlaying())
				{
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
			else
			{
				AudioItem item = null;
				
				if(playlist != null)
				{
					item = playlist.getItem(currentTrackIndex);
				}
				
				// Without a cache service or an item, the bar goes to 0 but the time text keeps
				// what it showed before.
				if(audioCacheService != null && item != null)
				{
					progress = audioCacheService.getProgress(item.uri);
					
					if(progress > 0)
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
					seekBar.setProgress(0);
				}
			}
		
			// A drag seeks the service only when it is on the shown track. Otherwise the new
			// position is just displayed and stored, and playTrack later sends it as SEEK_TO
			// through getSeekPosition.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// The user has dragged to another position in the track
					
					if(fromUser && audioService != null)
					{
						// Has the service loaded this track?
						boolean isCurrentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
						boolean isCurrentTrack = isCurrentPlaylist && (audioService.trackIndex == currentTrackIndex);
						
						if(isCurrentTrack)
						{
							// Yes, so seek to the new position
							audioService.seekTo(progress);
						}
						
						setCurrentTime(TimeFormatter.formatMillis(progress));
							
						if(audioCacheService != null)
						{
							audioCacheService.setProgress(getCurrentFileUrl(), progress);
						}
					}
				}
	
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
					// Nothing to do
				}
	
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					// Nothing to do
				}
			});
			
			// The pause button shows only while the service is playing this very track.
			updateControlButtons(audioService.isPlaying() && isCurrentTrack);
		}
	}

	/**
	 * Shows the item at trackIndex and makes it the current track; nothing changes when there is
	 * no playlist or no item at that index. It fills in the title, position, date and description,
	 * then the cache status, stored progress and total time. It then refreshes the menu items and
	 * syncs with the service's playback state.
	 */
	private void loadTrack(int trackIndex)
	{
		if(playlist == null)
		{
			return;
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		if(item == null)
		{
			return;
		}

    	currentTrackIndex = trackIndex;
   		
    	String title = item.title;
    	String description = item.description;
    	
    	String dateText = "";
        if(item.pubDate != null && item.pubDate.length() > 0)
        {
            Date date = DateParser.parse(item.pubDate);
            
            Date now = new Date();
            
            if(date != null)
            {
            	// The date is shown relative to now at minute resolution with abbreviated units; a
            	// date DateParser cannot read is shown as the raw pubDate text.
            	dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else
            {
            	dateText = item.pubDate;
            }
        }
    	
        TextView titleTextView = (TextView)findViewById(R.id.title_text);
              
        if(titleTextView != null)
        {
        	titleTextView.setText(title);
        }
		
        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if(currentTrackIndex != -1 && playlist != null)
        {
            // The index is 0-based, so the first of 12 items is formatted with 1 and 12.
            String xOfY = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
            if(trackTextView != null)
            {
            	trackTextView.setText(xOfY);
            	trackTextView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
        	if(trackTextView != null)
        	{
        		trackTextView.setVisibility(View.GONE);
        	}
        }

        TextView dateTextView = (TextView)findViewById(R.id.date_text); 
        
        if(dateText != null && dateText.length() > 0)
        {
        	if(dateTextView != null)
        	{
        		dateTextView.setText(dateText);
        		dateTextView.setVisibility(View.VISIBLE);
        	}
        }
        else
        {
        	if(dateTextView != null)
        	{
        		dateTextView.setVisibility(View.GONE);
        	}
        }
        
        TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
        if(descriptionTextView != null)
        {
        	// A null description shows the no_description text; an empty one is shown as it is.
        	descriptionTextView.setText((description == null) ? getString(R.string.no_description) : description);
        }
        
        TextView artistHeadingTextView = (TextView)findViewById(R.id.artist_heading);        
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView)findViewById(R.id.artist_text);
        String artist = "";
        
        if(artist.length() > 0)
        {
        	if(artistHeadingTextView != null)
        	{
        		artistHeadingTextView.setVisibility(View.VISIBLE);
        	}
        	
        	if(artistLineView != null)
        	{
        		artistLineView.setVisibility(View.VISIBLE);
        	}

	        if(artistTextView != null)
	        {
	        	artistTextView.setText(artist);
	        	artistTextView.setVisibility(View.VISIBLE);
	        }
        }
        else
        {
        	if(artistHeadingTextView != null)
        	{
        		artistHeadingTextView.setVisibility(View.GONE);
        	}
        	
        	if(artistLineView != null)
        	{
        		artistLineView.setVisibility(View.GONE);
        	}

        	if(artistTextView != null)
	        {
        		artistTextView.setVisibility(View.GONE);
	        }
        }
        
        updateCacheStatus(item.uri);
        
        CacheStatus status = getCacheStatus(item.uri);
        // The download bar is hidden unless this file is downloading now, so a bar left over from
        // the previous track does not remain.
        if(status != CacheItem.CacheStatus.DOWNLOADING)
        {
        	hideDownloadProgress();
        }

    	// Applied before the maximum below is set, and only when a positive progress is stored.
    	restoreCachedProgress(item.uri);

    	// item.duration is in seconds; zero or less leaves the total-time text and the bar maximum
    	// unchanged.
    	if(item.duration > 0)
    	{
    		String durationText = TimeFormatter.formatSeconds(item.duration);
    		
    		setTotalTime(durationText);
    		
	    	if(getSeekBar() != null)
			{
				// The bar maximum is duration * 1000. For example, 125 s gives a maximum of
				// 125000.
				seekBar.setMax(item.duration * 1000);
			}
    	}
    	
    	updateGotoMenuItem();
    	updateDownloadMenuItems();
    	
    	// Returns early while unbound; once bound, it sets the buttons and status from the
    	// service's state.
    	syncPlaybackState();
    	
		getActivityTitleForAnalytics();
		String screen = "Podcast (" + Analytics.getAppName(this, podcastId) + ")";
	}

    /**
     * Shows pause while the shown track plays and play otherwise, and points taps on the whole
     * buttons area at the matching listener.
     */
    private void updateControlButtons(boolean isCurrentTrackPlaying)
	{
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if(buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		
		if(buttonsView != null)
		{
			buttonsView.setOnClickListener(isCurrentTrackPlaying ? pauseClickListener : playClickListener);
		}
		
		if(playButton != null)
		{
			playButton.setVisibility(isCurrentTrackPlaying ? View.GONE : View.VISIBLE);
		}
		
		if(pauseButton != null)
		{
			pauseButton.setVisibility(isCurrentTrackPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Changes nothing without a bound cache service.
	 */
	private void updateCacheStatus(String fileUrl)
	{
		if(audioCacheService != null)
		{
			setStatusText(audioCacheService.getStatus(fileUrl));
		}
	}
	
	private void stopBlinking()
	{
		if(blinkController != null)
		{
			blinkController.stop();
		}
	}
	
	/**
	 * Needs timeCurrent, which only setCurrentTime looks up, so no blinking starts before the
	 * first time text is set. The label is made visible when blinking starts.
	 */
	private void startBlinking()
	{
		if(blinkController != null && timeCurrent != null)
		{
			blinkController.start();
			
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Exact string comparison with the shown track's URL. Null or empty input never matches, and
	 * no non-empty input matches when no track is shown.
	 */
	private boolean isCurrentFile(String fileUrl)
	{
		if(fileUrl == null || 0 >= fileUrl.length())
		{
			return false;
		}
		
		String currentFileUrl = getCurrentFileUrl();
		if(fileUrl.equals(currentFileUrl))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Compares only with the playlist's current index; the service is not consulted.
	 */
	private boolean isCurrentTrack()
	{
		if(playlist == null)
		{
			return false;
		}

		return (playlist.getCurrentIndex() == currentTrackIndex);
	}

	/**
	 * Also true while the service is paused or stopped on this track, since only the playlist and
	 * the index are compared.
	 */
	private boolean isCurrentlyPlaying()
	{
		if(false == (audioService != null && playlist != null))
		{
			return false;
		}
		
		return (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex);
	}
	
	private boolean isQueuedOrDownloading(String fileUrl)
	{
		if(audioCacheService == null)
		{
			return false;
		}
		
		CacheStatus status = audioCacheService.getStatus(fileUrl);
		return (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
	}
	
	/**
	 * Any status other than queued, downloading, downloaded or playing allows a download, for
	 * example NONE, CANCELLED or ERROR.
	 */
	private boolean isDownloadable(String fileUrl)
	{
		if(audioCacheService == null)
		{
			return false;
		}

		CacheStatus status = audioCacheService.getStatus(fileUrl);
		return (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING);
	}

	/**
	 * Unlike isQueuedOrDownloading, a queued file does not count here.
	 */
	private boolean isDownloading(String fileUrl)
	{
		if(audioCacheService == null)
		{
			return false;
		}

		CacheStatus status = audioCacheService.getStatus(fileUrl);
		return (status == CacheStatus.DOWNLOADING);
	}

	/**
	 * An empty string when there is no playlist or no item at the index; otherwise the item's uri
	 * as it is.
	 */
	private String getCurrentFileUrl()
	{
		String url = "";
		
		if(playlist != null)
		{
	        AudioItem audioItem = playlist.getItem(currentTrackIndex);            
	        
	        if(audioItem != null)
	        {
	        	url = audioItem.uri;
	        }
		}                    
		
		return url;
	}

	/**
	 * Bar position in milliseconds, or 0 when there is no bar.
	 */
	private int getSeekPosition()
	{
		int progress = 0;
		
		if(getSeekBar() != null)
		{
			progress = seekBar.getProgress();
		}
		
		return progress;
	}
	
	/**
	 * STOPPED and READY clear the text; every other status shows its label.
	 */
	private void setStatusText(CacheItem.CacheStatus status)
	{
		if(statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		
		if(statusText != null)
		{
			if(status == CacheStatus.STOPPED ||
				status == CacheStatus.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(status.getLabel(this));
			}
		}
	}
	
	/**
	 * Shows free text in the status line until a later setStatusText replaces it.
	 */
	private void showStatusMessage(String message)
    {
    	if(statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		
		if(statusText != null)
		{
			statusText.setText(message);
		}
    }
	
	/**
	 * The bar is visible only while progress is below max; for example, 512 of 2048 shows it and
	 * 2048 of 2048 hides it.
	 */
	private void updateDownloadProgress(int progress, int max)
	{
		if(downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		
		if(downloadProgress != null)
		{
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
		}
	}
	
	private void hideDownloadProgress()
    {
    	if(downloadProgress == null)
    	{
    		downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
    	}
    	
    	if(downloadProgress != null)
    	{
        	downloadProgress.setVisibility(View.GONE);
    	}
    }

    /**
     * NONE when the cache service is not bound.
     */
    private CacheItem.CacheStatus getCacheStatus(String fileUrl)
	{
		if(audioCacheService != null)
		{
			return audioCacheService.getStatus(fileUrl);
		}
		else
		{
			return CacheItem.CacheStatus.NONE;
		}
	}
    
    // Cached status of the file, or the given default when the cache has none
    private CacheItem.CacheStatus getStatusOrDefault(String fileUrl, CacheItem.CacheStatus defaultStatus)
	{
    	CacheItem.CacheStatus status;
    	
		if(audioCacheService != null)
		{
			status = audioCacheService.getStatus(fileUrl);
		}
		else
		{
			status = CacheItem.CacheStatus.NONE;
		}
		
		// For example, with PLAYING as the default, NONE from the cache gives PLAYING, while
		// DOWNLOADED stays DOWNLOADED.
		if(status != CacheItem.CacheStatus.NONE)
		{
			return status;
		}
		
		return defaultStatus;
	}
	
	/**
	 * Only a positive stored progress is applied; zero leaves the bar and the time text as they
	 * were.
	 */
	private void restoreCachedProgress(String fileUrl)
	{
		int progress;
		
		if(audioCacheService != null)
		{
			progress = audioCacheService.getProgress(fileUrl);
			
			if(progress > 0)
			{
				if(getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}
	
	/**
	 * Stores a new status for fileUrl. When the service is on the shown track, its position is
	 * stored along with the status; otherwise only the status changes. A null URL, no cache
	 * service, or no playlist stores nothing.
	 */
	private void updateCacheFileStatus(String fileUrl, CacheItem.CacheStatus status)
	{
		if(fileUrl == null)
		{
			return;
		}

		if(audioCacheService == null || playlist == null)
		{
			return;
		}
		
		int progress = -1;
		
		if(isCurrentlyPlaying())
		{
			progress = audioService.getCurrentPosition();
		}
		   
		if(progress != -1)
	    {
			audioCacheService.setProgressWithStatus(fileUrl, progress, status);
	    }
	    else
	    {
	    	audioCacheService.setStatus(fileUrl, status);
	    }
	}
	
	/**
	 * Brings the download, cancel and delete items in line with the cache. An item changes only
	 * when its visibility differs, and one menu rebuild is requested if any changed. Without a
	 * cache service or playlist, all three are hidden. Here the cancel item follows isDownloading
	 * alone.
	 */
	private void updateDownloadMenuItems()
	{
		if(audioCacheService == null || playlist == null)
		{
			boolean refresh = false;
			
			if(downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				refresh = true;
			}
			
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				refresh = true;
			}
					
			if(deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				refresh = true;
			}
			
			if(refresh)
			{
				supportInvalidateOptionsMenu();
			}
			
			return;
		}
		
		String fileUrl = getCurrentFileUrl();
		
		boolean refresh = false;

		AudioItem audioItem = playlist.getItem(currentTrackIndex);
		boolean streamingOnly = (audioItem == null || false == audioItem.isRemote() || audioCacheService.isFileAvailable(fileUrl));

		if(downloadItem != null)
		{
			boolean visible = downloadItem.isVisible();
			
			if(false == streamingOnly && isDownloadable(fileUrl))
			{
				if(visible == false)
				{
					downloadItem.setVisible(true);
					refresh = true;
				}
			}
			else
			{
				if(visible)
				{
					downloadItem.setVisible(false);
					refresh = true;
				}
			}
		}
		
		if(cancelDownloadItem != null)
		{
			boolean visible = cancelDownloadItem.isVisible();
			
			if(false == streamingOnly && isDownloading(fileUrl))
			{
				if(visible == false)
				{
					cancelDownloadItem.setVisible(true);
					refresh = true;
				}
			}
			else
			{
				if(visible)
				{
					cancelDownloadItem.setVisible(false);
					refresh = true;
				}
			}
		}
		
		if(deleteItem != null)
		{
			boolean visible = deleteItem.isVisible();
			
			if(audioItem != null && audioItem.isRemote() && audioCacheService.isFileAvailable(getCurrentFileUrl()))
			{
				if(visible == false)
				{
					deleteItem.setVisible(true);
					refresh = true;
				}
			}
			else
			{
				if(visible)
				{
					deleteItem.setVisible(false);
					refresh = true;
				}
			}
		}
		
		if(refresh)
		{
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Shows the go-to item while the service plays this playlist on a track other than the one on
	 * screen, and requests a menu rebuild only when the visibility changes.
	 */
	private void updateGotoMenuItem()
	{
		if(gotoTrackItem == null)
		{
			return;
		}
			
		boolean visible = gotoTrackItem.isVisible();
		boolean show = (audioService != null && currentTrackIndex != -1 && isPlaylistActive() && false == isCurrentTrack());

		if(visible != show)
		{
			gotoTrackItem.setVisible(show);
			supportInvalidateOptionsMenu();
		}
	}
    
    private void setCurrentTime(String currentTime)
    {
    	if(timeCurrent == null)
		{
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		
		if(timeCurrent != null)
		{
			timeCurrent.setText(currentTime);
		}
    }

    private void setTotalTime(String totalTime)
    {
    	if(timeTotal == null)
		{
			timeTotal = (TextView)findViewById(R.id.time_total);
		}
		
		if(timeTotal != null)
		{
			timeTotal.setText(totalTime);
		}
    }

    /**
     * Maps a broadcast player state to the buttons, blinking and status text. Playing refreshes
     * the bar, paused stops blinking, and stopped resets the bar to 0 and blinks; in the playing
     * and stopped cases a known cache status wins over the default. Preparing shows the buffering
     * text for a remote file not yet cached and leaves the status alone otherwise. Other states
     * change nothing beyond the buttons.
     */
    private void onPlaybackStateChanged(PlaybackState playbackState)
    {
    	updateControlButtons(playbackState == PlaybackState.Playing);
    	
    	CacheItem.CacheStatus status;
    	if(playbackState == PlaybackState.Playing)
    	{
    		this.updateSeekBar();
   	        this.startBlinking();
   	        
   	        status = getStatusOrDefault(this.getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING);
    	}
    	else if(playbackState == PlaybackState.Paused)
    	{
   	        this.stopBlinking();

   	        status = CacheItem.CacheStatus.PAUSED;
    	}
    	else if(playbackState == PlaybackState.Stopped)
   		{
	   		this.resetProgress();
	        this.startBlinking();
	        
	        status = getStatusOrDefault(this.getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED);
    	}
    	else if(playbackState == PlaybackState.Preparing)
    	{
    		this.startBlinking();
    		
    		if(playlist != null)
    		{
	  			AudioItem item = playlist.getItem(currentTrackIndex);
	  			
	  			// Download required, but not begun
		    	if(item != null && item.isRemote() && (audioCacheService == null || false == audioCacheService.isFileAvailable(item.uri)))
		    	{
		    		showStatusMessage(getString(R.string.buffering));
		    	}
    		}

    		return;
    	}
    	else
    	{
    		return;
    	}

    	setStatusText(status);
    }
    
    /**
     * Same mapping as onPlaybackStateChanged, but the state is read from the bound service and the
     * buttons follow isPlaying; loadTrack calls it so a newly shown track picks up the current
     * state.
     */
    private void syncPlaybackState()
    {
    	if(audioService == null)
    	{
    		return;
    	}
    	
    	updateControlButtons(audioService.isPlaying());
    	
    	PlaybackState playbackState = audioService.getPlaybackState();
    	
    	CacheItem.CacheStatus status;
    	if(playbackState == PlaybackState.Playing)
    	{
    		this.updateSeekBar();
   	        this.startBlinking();
   	        
   	        status = getStatusOrDefault(this.getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING);
    	}
    	else if(playbackState == PlaybackState.Paused)
    	{
   	        this.stopBlinking();

   	        status = CacheItem.CacheStatus.PAUSED;
    	}
    	else if(playbackState == PlaybackState.Stopped)
   		{
	   		this.resetProgress();
	        this.startBlinking();
	        
	        status = getStatusOrDefault(this.getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED);
    	}
    	else if(playbackState == PlaybackState.Preparing)
    	{
    		this.startBlinking();
    		
    		if(playlist != null)
    		{
	  			AudioItem item = playlist.getItem(currentTrackIndex);
	  			
	  			// Download required, but not begun
		    	if(item != null && item.isRemote() && (audioCacheService == null || false == audioCacheService.isFileAvailable(item.uri)))
		    	{
		    		showStatusMessage(getString(R.string.buffering));
		    	}
    		}

    		return;
    	}
    	else
    	{
    		return;
    	}

    	setStatusText(status);
    }
    
    /**
     * Uses the field first and looks the bar up only when it is null.
     */
    private void resetProgress()
    {
    	if(seekBar == null)
    	{
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	
    	if(seekBar != null)
    	{
    		seekBar.setProgress(0);
    	}
    	
    	this.setCurrentTime("0:00");
    }

    /**
     * Only the shown index is saved; onStart fetches the playlist again from
     * Podcast7145_PlaylistManager.
     */
    @Override public void onSaveInstanceState(Bundle outState)
	{
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		
		super.onSaveInstanceState(outState);
		
		outState.putInt("Track", currentTrackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Restore UI state from the savedInstanceState.
		// This bundle has also been passed to onCreate.
		
		super.onRestoreInstanceState(savedInstanceState);	
	}

    @Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
    @Override
	public void onPause()
	{
		super.onPause();
	}
	
    @Override
	public void onResume()
	{
		super.onResume();
	}
	
    /**
     * Loads the track and connects everything for the visible period. The shown index is kept if
     * set, and otherwise taken from the intent's TRACK_INDEX. The audio service is bound without
     * being started; the cache service is started and bound, or, if still bound, its two data
     * files are loaded again. The three receivers are registered, and updateSeekBar runs last,
     * which only looks up the bar while the audio service is unbound.
     */
    @Override
	public void onStart()
	{
		super.onStart();
		
		if(playlist == null)
		{
			playlist = Podcast7145_PlaylistManager.getCurrentPlaylist();
		}
    	
    	if(playlist != null)
		{
	    	int loadedTrackIndex;
	    	
	    	if(currentTrackIndex != -1)
	    	{
	    		loadedTrackIndex = currentTrackIndex;
	    	}
	    	else
	    	{
	    		loadedTrackIndex = -1;
	        	
	        	Intent intent = getIntent();
	        	if(intent != null)
	        	{
	        		loadedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	        	}
	    	}
	    	
			if(loadedTrackIndex != -1)
			{
				loadTrack(loadedTrackIndex);
			}
		}
		
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// Is the player service already bound?
		if(audioServiceBound == false && audioServiceConnecting == false)
		{
			// No, so bind it
			audioServiceConnecting = true;
			// The START action and player type 2 travel on the bind intent; BIND_AUTO_CREATE
			// creates the service if needed.
			Intent intent = new Intent("com.solvovel.weymouthNT.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Is the download service already bound?
		if(cacheServiceBound == false && cacheServiceBindRequested == false)
		{
			// No, so bind it
			cacheServiceBindRequested = true;

			Intent intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			
			// BIND_ABOVE_CLIENT ranks the cache service as more important than this activity.
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);			
		}
		else if(cacheServiceBound && audioCacheService != null)
		{
			// Load the download cache data file
    		audioCacheService.loadCache("audio_cache.dat");
    		audioCacheService.loadAndMerge("Podcast7145_cache.dat");
		}
	    		
		if(audioServiceReceiver == null)
		{
	        // Register receiver for audio broadcasts
	        IntentFilter filter = new IntentFilter("com.solvovel.weymouthNT.broadcast.STATE_CHANGED");
	        filter.addAction("com.solvovel.weymouthNT.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.solvovel.weymouthNT.broadcast.POSITION_CHANGED");
	        filter.addAction("com.solvovel.weymouthNT.broadcast.TRACK_CHANGED");
	        filter.addAction("com.solvovel.weymouthNT.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        audioServiceReceiver = new AudioServiceReceiver();
	        
	        if(audioServiceReceiver != null)
	        {
	        	broadcastManager.registerReceiver(audioServiceReceiver, filter);
	        }
		}

		if(fileDownloaderReceiver == null)
		{
			// Register receiver for downloader broadcasts
	        IntentFilter filter = new IntentFilter("com.solvovel.weymouthNT.FileDownloader.broadcast.DOWNLOADED");
	        filter.addAction("com.solvovel.weymouthNT.FileDownloader.broadcast.PROGRESS");
	        filter.addAction("com.solvovel.weymouthNT.FileDownloader.broadcast.CANCELLED");
	        filter.addAction("com.solvovel.weymouthNT.FileDownloader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        fileDownloaderReceiver = new FileDownloaderReceiver();
	        
	        if(fileDownloaderReceiver != null)
	        {
	        	broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
	        }
		}
		
		if(audioCacheServiceReceiver == null)
		{
			// Register receiver for audio cache broadcasts
	        IntentFilter filter = new IntentFilter("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADED");
	        filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.LOADED");
	        filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADING");
	        filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.STATUS_CHANGE");
	        filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.ALREADY_IN_CACHE");
	        filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.DELETED");
	        filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.CANCELLED");
	        filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        audioCacheServiceReceiver = new AudioCacheServiceReceiver();
	        
	        if(audioCacheServiceReceiver != null)
	        {
	        	broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
	        }
		}
		
		updateSeekBar();
	}

    /**
     * Requests a cache save, then tears down what onStart set up: both service connections, all
     * three receivers, and the cached status and seek bar views.
     */
    @Override
	public void onStop()
	{
		super.onStop();
		
		// Passes the current field, which is null whenever the cache service is not bound.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		
		// Clearing both bound and connecting flags lets the next onStart bind again. The cache
		// service's bind-requested flag is cleared for the same reason.
		if(audioServiceBound || audioServiceConnecting)
		{
			// Detach our existing connection
			unbindService(audioServiceConnection);
			
			audioServiceBound = false;
			audioServiceConnecting = false;
			audioService = null;
		}
		
		if(cacheServiceBound || cacheServiceBindRequested)
		{
			// Detach our existing connection
			unbindService(cacheServiceConnection);
			
			cacheServiceBound = false;
			cacheServiceBindRequested = false;
			audioCacheService = null;
		}
		
		if(audioServiceReceiver != null)
		{
	        broadcastManager.unregisterReceiver(audioServiceReceiver);
	        
	        audioServiceReceiver = null;
		}
        
		if(fileDownloaderReceiver != null)
		{
	        broadcastManager.unregisterReceiver(fileDownloaderReceiver);
	        
	        fileDownloaderReceiver = null;
		}
        
		if(audioCacheServiceReceiver != null)
		{
	        broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
	        
	        audioCacheServiceReceiver = null;
		}
        
        // Cleared so the lazy lookups find the views again after the next start.
        statusText = null;
        seekBar = null;
	}
	
	/**
	 * Reacts to cache service broadcasts. LOADED is matched by data file name; every other action
	 * is ignored unless its file URL equals the shown track's URL.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
	    @Override
		public void onReceive(Context context, Intent intent)
	    {
	        String action = intent.getAction();
	        
	        if("com.solvovel.weymouthNT.AudioCache.broadcast.LOADED".equals(action))
	        {
	            String fileName = intent.getStringExtra("com.solvovel.weymouthNT.extra.FILENAME");

	            if(fileName != null)
	            {
	            	// Either of the two files loaded on connect and in onStart.
	            	if(fileName.equals("audio_cache.dat") || fileName.equals("Podcast7145_cache.dat"))
	            	{
	            		// Cache data file load completed.
	            		// Update menu items.
	            		updateDownloadMenuItems();
	            	}
	            }
	        }
	        else if("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADING".equals(action))
	        {
	            // The requested file is being downloaded
	            String fromUri = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");

	            if(fromUri != null && fromUri.length() > 0)
	            {
	                if(fromUri.equals(getCurrentFileUrl()))
	                {
	                	// Update menu items
	                	updateDownloadMenuItems();
	                }
	            }
	        }
	        else if("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADED".equals(action) ||
	        		"com.solvovel.weymouthNT.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
	        {
	            // The requested file has been downloaded or was already in the cache
	            String fromURI = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");

	            if(fromURI != null && fromURI.length() > 0)
	            {
	                // Hides the progress bar, refreshes the menu items, and shows DOWNLOADED and
	                // stores it, together with the live position when the shown track is in the
	                // service.
	                if(fromURI.equals(getCurrentFileUrl()))
	                {
	                    // Remove download progress display
	                    hideDownloadProgress();
	                    
	                    // Update menu
	                    updateDownloadMenuItems();
	                    
	                    setStatusText(CacheItem.CacheStatus.DOWNLOADED);
	                    updateCacheFileStatus(fromURI, CacheItem.CacheStatus.DOWNLOADED);
	                }
	            }
	        }
	        else if("com.solvovel.weymouthNT.AudioCache.broadcast.DELETED".equals(action))
	        {
	            String fromURI = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
	            if(fromURI != null && fromURI.length() > 0)
	            {
	                if(fromURI.equals(getCurrentFileUrl()))
	                {
	                	// Update the download status for the currently selected URI
	                	showStatusMessage(context.getString(R.string.status_deleted));
	                	
	                	// Restore the status text after 4.5 seconds
	                	if(handler != null)
	                	{
	                		// After 4500 ms, the status follows the service: playing or paused
	                		// when it is, otherwise the cache status of whatever track is shown at
	                		// that moment, since getCurrentFileUrl is read when the runnable runs.
	                		handler.postDelayed(new Runnable()
	                		{
								@Override
								public void run()
								{
		                			if(audioService != null)
		                			{
		                				if(audioService.isPlaying())
		                				{
		            			        	setStatusText(CacheItem.CacheStatus.PLAYING);
		                				}
		                				else if(audioService.isPaused())
		                				{
		            			        	setStatusText(CacheItem.CacheStatus.PAUSED);
		                				}
		                				else if(audioCacheService != null)
		            					{
			                				setStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
		            					}
		                			}
		                			else
		                			{
		            					if(audioCacheService != null)
		            					{
			                				setStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
		            					}
		                			}
		                			
		            				updateDownloadMenuItems();
									
								}
	                		}, 4500);
	                	}
	                	
	                	// Show toast
	                	Toast.makeText(Podcast7145_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
	               	}
	            }
	        }
	        else if("com.solvovel.weymouthNT.AudioCache.broadcast.CANCELLED".equals(action))
	        {
	            String fromURI = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
	            if(fromURI != null && fromURI.length() > 0)
	            {
	                if(fromURI.equals(getCurrentFileUrl()))
	                {
	                	// Update the download status for the currently selected URI
	                	setStatusText(CacheItem.CacheStatus.CANCELLED);
	                	
	                	// Update download menu items
	                	updateDownloadMenuItems();
	               	}
	            }
	        }
	        else if("com.solvovel.weymouthNT.AudioCache.broadcast.ERROR".equals(action))
	        {
	            String fromURI = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
	            if(fromURI != null && fromURI.length() > 0)
	            {
	                if(fromURI.equals(getCurrentFileUrl()))
	                {
	                	// Update the download status for the currently selected URI
	                    String errorMessage = intent.getStringExtra("com.solvovel.weymouthNT.extra.ERROR_MESSAGE");
	                    if(errorMessage != null && errorMessage.length() > 0)
	                    {
	                   		showStatusMessage(context.getString(R.string.error_message, errorMessage));
	                    }
	                    else
	                    {
	                    	setStatusText(CacheItem.CacheStatus.ERROR);
	                    }
	                    
	                	// Update download menu items
	                	updateDownloadMenuItems();
	                }
	            }
	        }
	        else if("com.solvovel.weymouthNT.AudioCache.broadcast.STATUS_CHANGE".equals(action))
	        {
	            String file = intent.getStringExtra("com.solvovel.weymouthNT.extra.FILE");
	            if(file != null && file.length() > 0)
	            {
	                if(file.equals(getCurrentFileUrl()))
	                {
	                	String statusString = intent.getStringExtra("com.solvovel.weymouthNT.extra.STATUS");
		                if(statusString != null)
		                {
		                	// Enum valueOf throws IllegalArgumentException for a name that is not
		                	// a CacheStatus constant.
		                	CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);

		                    // Update the download status for the currently selected URI

		                	setStatusText(status);

		                	updateDownloadMenuItems();
		                }
	                }
	            }
	        }
	    }
    }
    
    /**
     * Reacts to player broadcasts. STATE_CHANGED drives the controls, POSITION_CHANGED moves the
     * bar, TRACK_CHANGED follows the service to another track, ERROR marks the status, and
     * NOW_PLAYING_TEXT_CHANGED is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
	    @Override
		public void onReceive(Context context, Intent intent)
	    {
	        String action = intent.getAction();
	        
	        if("com.solvovel.weymouthNT.broadcast.STATE_CHANGED".equals(action))
	        {
	            // The broadcast contains the new player state
	            
	        	String stateString = intent.getStringExtra("com.solvovel.weymouthNT.extra.STATE");
	            // 0 when the extra is missing, which never passes the type 2 test below.
	            int type = intent.getIntExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 0);
	            	            
	            // Find out if this state change is about the item we have loaded
	            AudioItem audioItem = intent.getParcelableExtra("com.solvovel.weymouthNT.extra.CURRENT_ITEM");
	            
	            // The state applies only to player type 2, when the shown track is the playlist's
	            // current one and the broadcast item is the same as that item. Any other broadcast
	            // resets the bar, shows play and starts blinking.
	            if(type == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == currentTrackIndex && audioItem.isSameAs(playlist.getCurrentItem()))
	            {
		            // valueOf throws on a null name or on one that is not a PlaybackState
		            // constant.
		            PlaybackState playbackState = PlaybackState.valueOf(stateString);
		            
		            onPlaybackStateChanged(playbackState);
		            
		            // Change menu
		            if(playbackState == PlaybackState.Playing)
		            {
		            	updateGotoMenuItem();
		            }
	            }
	            else
	            {
	            	resetProgress();
	            	
	            	updateControlButtons(false);
	            	
	            	startBlinking();
	            }
	        }
	        else if("com.solvovel.weymouthNT.broadcast.POSITION_CHANGED".equals(action))
	        {
	         	// Set the seekbar value to match the player's current playback position in the currently loaded track
	         	String fileUrl = intent.getStringExtra("com.solvovel.weymouthNT.extra.FILE");
	        	
	            // Matched by file URL, so position updates for other files are ignored; the
	            // position is also stored in the cache for a later restore.
	            if(isCurrentFile(fileUrl))
	            {
	            	int progress = intent.getIntExtra("com.solvovel.weymouthNT.extra.SEEK_POSITION", 0);
	            	
	            	if(getSeekBar() != null)
	            	{
	            		seekBar.setProgress(progress);
	            		setCurrentTime(TimeFormatter.formatMillis(progress));
	            	}
	            	
	            	if(audioCacheService != null)
	            	{
	            		audioCacheService.setProgress(fileUrl, progress);
	            	}
	            }
	        }
	        else if("com.solvovel.weymouthNT.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	        {
	        	// Ignored
	        }
		    else if("com.solvovel.weymouthNT.broadcast.TRACK_CHANGED".equals(action))
	        {
	        	// Find out which track has been loaded
	        	int loadedTrackIndex = intent.getIntExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", -1);

	        	// Is this track different from the one we last loaded?
	        	
	        	if(loadedTrackIndex != currentTrackIndex && isPlaylistActive())
	        	{
	        		// Follows the service only when it holds this playlist and reports a track
	        		// other than the shown one.
	        		loadTrack(loadedTrackIndex);
	        	}
	        }
	        else if("com.solvovel.weymouthNT.broadcast.ERROR".equals(action))
	        {
	            // The error is shown only while the audio service is bound.
	            if(audioService != null)
	            {
	            	setStatusText(CacheItem.CacheStatus.ERROR);
	            }
	            
				return;
	        }   		    	
	    }
    }

	/**
	 * Reacts to downloader broadcasts about the shown file: progress text and bar, cancellation,
	 * and errors.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
    {
	    @Override
		public void onReceive(Context context, Intent intent)
	    {
	        String action = intent.getAction();
	        
	        if("com.solvovel.weymouthNT.FileDownloader.broadcast.PROGRESS".equals(action))
	        {
	            // The requested file is being downloaded. The broadcast contains the file URI
	        	// and the downloaded and total byte counts.
	            String fromUri = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");

	            if(fromUri != null && fromUri.length() > 0)
	            {
	                if(fromUri.equals(getCurrentFileUrl()))
	                {
	                	// Update download progress information for the current download
	                	long progress = intent.getLongExtra("com.solvovel.weymouthNT.extra.PROGRESS_BYTES", 0);
	                	long total = intent.getLongExtra("com.solvovel.weymouthNT.extra.TOTAL_BYTES", 0);
	                	
	                	// With a known total, both the text and the bar are updated, using values
	                	// from TimeFormatter.toProgressValue. With total 0, only the byte count is
	                	// shown and the bar is left as it was.
	                	if(total > 0)
	                	{
	                		showStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
	                		updateDownloadProgress(TimeFormatter.toProgressValue(progress), TimeFormatter.toProgressValue(total));
	                	}
	                	else
	                	{
	                		// Unknown total size
	                		showStatusMessage(TimeFormatter.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
	                	}
	                	
	                	// Update menu items
	                	updateDownloadMenuItems();
	                }
	            }
	        }
	        else if("com.solvovel.weymouthNT.FileDownloader.broadcast.CANCELLED".equals(action))
	        {
	            // The download has been cancelled
	            String fromURI = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
	            
	            if(fromURI != null && fromURI.length() > 0)
	            {
	                if(fromURI.equals(getCurrentFileUrl()))
	                {
	                	setStatusText(CacheItem.CacheStatus.CANCELLED);
	                    
	                	// Cancelled and failed downloads both hide the bar and refresh the menu
	                	// items.
	                	hideDownloadProgress();

	                	updateDownloadMenuItems();
	                }
	            }
	        }
	        else if("com.solvovel.weymouthNT.FileDownloader.broadcast.ERROR".equals(action))
	        {
	        	// The download failed. The broadcast contains the URI of the requested
		        // resource and an optional error description.
	            String fromURI = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
	            
	            if(fromURI != null && fromURI.length() > 0)
	            {
	            	if(fromURI.equals(getCurrentFileUrl()))
	            	{
	                    String errorMessage = intent.getStringExtra("com.solvovel.weymouthNT.extra.ERROR_MESSAGE");
	                    // A non-empty message is shown inside the error_message text; otherwise
	                    // the ERROR label is shown.
	                    if(errorMessage != null && errorMessage.length() > 0)
	                    {
	                   		showStatusMessage(context.getString(R.string.error_message, errorMessage));
	                    }
	                    else
	                    {
	                    	setStatusText(CacheItem.CacheStatus.ERROR);
	                    }
	                    
	                    // Remove download progress display
	                    hideDownloadProgress();
	                    
	                	updateDownloadMenuItems();
	                }
	            }
	        }
	    }
    }
}
