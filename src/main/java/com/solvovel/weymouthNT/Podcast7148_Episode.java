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

public class Podcast7148_Episode 
		 extends AndromoActivity 
{
	////////////////////////////////////////////////////////////////////////////
	// local declarations
	
	// activity helper
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	// allow downloads
	private static boolean downloadAllowed = true;

	// broadcast receivers
	private AudioServiceReceiver  audioServiceReceiver;
	private FileDownloaderReceiver  fileDownloaderReceiver;
	private AudioCacheServiceReceiver  audioCacheReceiver;

	// local broadcaster
	private LocalBroadcastManager  localBroadcastManager;

	// audio services
	private AudioService  audioService;
	private boolean  serviceBound;
	private boolean  serviceBinding;

	private AudioCacheService  audioCacheService;
	private boolean  audioCacheBound;
	private boolean  audioCacheBinding;
	
	// playlist data
	private Playlist  playlist;
	int  analyticsId = -1;
	private int       trackIndex = -1;

	// progress bar (shows download progress)
	private ProgressBar downloadProgress;
	
	// toolbar colors and buttons
	private int toolbarColor;
	private int toolbarTint  = 0xdfffffff;
	private boolean showShareItem = true;
	
	// time display
	private SeekBar  seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView  statusText;
	private ImageButton  playButton;
	private ImageButton  pauseButton;
	private View buttonsView;
	
	// menu item
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// optional Activity arguments
	private PlayerType playMode = PlayerType.STREAM;
	
    // Handler for delayed status updates
	private final Handler handler = new Handler();

	// blinking time_current
	private boolean blinkVisible;

	// connection to the AudioService
	private ServiceConnection  audioConnection = new ServiceConnection() 
	{
		@Override
		public final void onServiceConnected (ComponentName className, IBinder service) 
		{	            	
			// cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			// Go no further if the binder no longer yields a service. Returning before
			// serviceBound is set keeps every "bound" check false, so no later code calls into a
			// service that is not there.
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null)
				return;
			
			// keep track of binding state
			serviceBound = true;
			
			// setup the seekbar for the current handler
			setupSeekBar();
			
			// synchronize playlist
			if (playlist != null)
			{
				// The playlist built from the PlaylistManager is kept here so it can be compared
				// with the service's copy before deciding which of the two instances this activity
				// uses.
				Playlist manuallyCreatedPlaylist = playlist;
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null  &&  servicePlaylist.size() != 0)
				{
					// if the service playlist is the same as the manually
					// created one, then we adopt the service playlist
					if (manuallyCreatedPlaylist.isSamePlaylist(servicePlaylist))
					{
						// Adopt the service's instance so that getCurrentIndex() and the play
						// state read here match what the service is actually playing.
						playlist = servicePlaylist;
					}
					else
					{
						// check if we're playing, paused, or preparing
						// (in which case we keep our service playlist)
						AudioService.PlaybackState playState = servicePlaylist.playbackState;
						// A different playlist in the service replaces this one only while the
						// service is idle. If the service is preparing, playing or paused, its
						// playlist is left alone so the running episode keeps going.
						if (playState != AudioService.PlaybackState.Preparing  &&
							playState != AudioService.PlaybackState.Playing    &&
							playState != AudioService.PlaybackState.Paused)
						{
							// replace service playlist with our 
							// manually created one
							audioService.setPlaylist(playlist);
							// Player type 2 marks the service as driven by this episode screen.
							// STATE_CHANGED broadcasts are only acted on when they carry type 2,
							// and a playlist is only adopted on reconnect when
							// getPlayerType() is 2.
							audioService.playerType = 2;
						}
					}
				}
				else
				{
					// service has no playlist so use our manually
					// created one
					audioService.setPlaylist(playlist);
					// Same marker as above. The empty service now plays this playlist under the
					// episode player type.
					audioService.playerType = 2;
				}

				// update the options menu
				supportInvalidateOptionsMenu();
				
				// handle paused track
				if (audioService != null  &&  
					playlist.getCurrentIndex() == trackIndex  &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					// When the service is paused on the track being shown, the blinking time is
					// stopped so the paused position stays steadily visible.
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null  &&  currentItem.isSameAs(audioService.getCurrentItem()))
					{
						stopBlinking();
					}
				}
				// This return keeps the automatic adoption below from running whenever this
				// activity already has a playlist. That adoption is only for an activity started
				// with no playlist at all.
				return;
			}

			// adopt the playlist from AudioService, since it
			// may contain the playlist that was being played
			// before the app was closed down
			Playlist autoServicePlaylist = audioService.getPlaylist();
			// Adopt the service's leftover playlist only if it is non-empty and was last played by
			// the episode player type.
			if (autoServicePlaylist != null  &&  
				autoServicePlaylist.size() > 0  &&  
				audioService.getPlayerType() == 2)
			{
				String classname = Podcast7148_Episode.this.getClass().getName();
				// The playlist is adopted if its owner class name equals this class exactly, or if
				// this class name contains the owner name. For example, an owner name of
				// "Podcast7148" matches "com.solvovel.weymouthNT.Podcast7148_Episode".
				if (classname.equals(autoServicePlaylist.detailActivityClassName)  ||
					classname.contains(autoServicePlaylist.classNameFragment))
				{
					// assign the new playlist 
					playlist = autoServicePlaylist;
					
					// load current track of the adopted playlist
					loadTrack(playlist.getCurrentIndex());
				}
			}
		}

		@Override
		public final void onServiceDisconnected (ComponentName className) 
		{
			// Clear the binding state and the service reference. Every path that uses audioService
			// checks it for null first, so the UI stops touching the service.
			serviceBound = false;
			audioService = null;
		}
	};

	// connection to the AudioCacheService
	private ServiceConnection  audioCacheConnection = new ServiceConnection() 
	{
		@Override
		public final void onServiceConnected (ComponentName className, IBinder service) 
		{
			// - cast the IBinder and get the audioCacheService instance
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();		        		

			// - keep track of binding state
			audioCacheBound = true;

			// - ensure that cache is loaded
			if (audioCacheService != null)
			{
				// - load shared cache and the podcast's cache
				audioCacheService.loadCache("audio_cache.dat");			        				
				// The shared cache is loaded first and the podcast's own cache is merged into it.
				// The same two files are reloaded in onStart when the service is already bound.
				audioCacheService.loadAndMerge("Podcast7148_cache.dat");
				
				// - if we have a playlist, then refresh status
				if (playlist != null)
				{
					// - get current item
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						// refresh status
						refreshStatus(item.uri);
						
						// True only when the service holds this same playlist and is positioned on
						// the displayed track.
						boolean isPlayingCurrent = audioService != null  &&
									   playlist.isSamePlaylist(audioService.getPlaylist())  &&
									   audioService.trackIndex == trackIndex;
						// don't restore progress if we're actually playing the
						// current track
						if (!isPlayingCurrent)
						{
							// - restore progress
							restoreProgress(item.uri);
						}
					}
					
					// - update download items
					updateDownloadItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected (ComponentName className) 
		{
			audioCacheBound = false;
			audioCacheService = null;
		}
	};

	
	////////////////////////////////////////////////////////////////////////////
 	// onCreate
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate (Bundle savedInstanceState) 
	{
		// call superclass
		super.onCreate( savedInstanceState );
		
		// local broadcast manager instance
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
    	// set title
    	setToolbarTitle(R.string.Podcast7148_activity_title);
		
		// load music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			// episodes use the episode_controls, because they
			// contain a status message and a download progress bar
			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID, the inflated layout keeps the id from its own root view instead of
			// taking the stub's id.
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		
	    // onClick listeners for play and pause buttons
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// A long press on play, pause or the surrounding buttons area opens the context menu
			// built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			// buttonsView covers play/pause and timer
			registerForContextMenu(buttonsView);
		}
		
		// determine references to our analytics source definitions
    	if (analyticsId == -1)
    	{
    		// Looked up only once per instance. -1 means not resolved yet.
    		analyticsId = Analytics.getId(this, "com.solvovel.weymouthNT.Podcast7148");
    	}
    	
		if (savedInstanceState != null)
		{
			// This reads the key written in onSaveInstanceState. If the key is missing, getInt
			// returns 0, not -1.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null  &&  trackIndex != -1)
				loadTrack(trackIndex);
		}

		if (playlist != null  &&  trackIndex == -1)
		{
			// handle the intent 
			Intent intent = getIntent();
			if (intent != null)
			{
				// get the track to initially display
				int argTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				// get the playlist from the PlaylistManager
				playlist = Podcast7148_PlaylistManager.getCurrentPlaylist();

				// update controls for the requested track
				loadTrack(argTrackIndex);
			}
		}
	    
	    
		// load banner ad
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);

		// allow volume buttons to change media/music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// apply a default tint 
		applyToolbarColor(-1);
	}


	@Override
	public void onSaveInstanceState (Bundle outState) 
	{
		// call superclass
		super.onSaveInstanceState(outState);
		
		// Only the index is kept. The playlist itself is fetched again from the PlaylistManager in
		// onStart.
		outState.putInt("Track", trackIndex);
	}	


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		// call superclass
		super.onRestoreInstanceState(savedInstanceState);
	}	
	
	
	////////////////////////////////////////////////////////////////////////////
 	// class PlayClickListener
 	
	final class PlayClickListener
	implements View.OnClickListener
	{
		@Override
		public final void onClick (View v)
		{
			// start playing the current track
			playTrack(playMode);
			
			getActivityTitleForAnalytics();
		}
	}
	private PlayClickListener  playClickListener = new PlayClickListener();


	final class PauseClickListener
	implements View.OnClickListener
	{
		@Override
		public final void onClick (View v)
		{
			// pause the track
			pausePlayback();
		}
	}
	private PauseClickListener  pauseClickListener = new PauseClickListener();


	////////////////////////////////////////////////////////////////////////////
 	// onResume
 	
	@Override
	public void onResume()
	{
		// call superclass
		super.onResume();	
	}


	////////////////////////////////////////////////////////////////////////////
 	// onPrepareOptionsMenu
 	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		// enable/disable goto-current item (only enabled when something
		// is currently playing)
		if (gotoCurrentItem != null)
		{
			if (playlist != null  &&  audioService != null)
			{
				// True only when the service holds this playlist. The playlist's current index
				// then names the track being played.
				boolean playingActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int     playingIndex  = playlist.getCurrentIndex();
				
	    		// show only if something is currently playing and if the current
				// track is not yet being displayed
				gotoCurrentItem.setVisible( playingActive  &&  
											playingIndex != -1  &&
											playingIndex != trackIndex );
			}
			else
			{
				gotoCurrentItem.setVisible(false);
			}
		}
		
		// enable/disable download items
		if (downloadAllowed  &&  audioCacheService != null  &&  playlist != null)
		{
			// An item is downloadable only if it is remote and not yet in the cache. The download
			// and cancel items are gated by this.
			String url = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null  &&  item.isRemote()  &&
									 !audioCacheService.isFileAvailable(url);
			
			// download
			if (downloadItem != null)
			{
				downloadItem.setVisible( isDownloadable  &&
										 canDownload(url) );
			}
			
			// cancel
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible( isDownloadable  &&
											   isQueuedOrDownloading(url) );
			}
			
			// delete
			if (deleteItem != null)
			{
				deleteItem.setVisible( item != null  &&  item.isRemote()  &&
									   audioCacheService.isFileAvailable(getCurrentFile()) );
			}
		}
		else
		{
			// hide download items
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		// call superclass
		return super.onPrepareOptionsMenu(menu);
	}

	
	////////////////////////////////////////////////////////////////////////////
 	// onStart
 	
	@SuppressWarnings("deprecation")
	@Override
	public void onStart()
	{
		// call superclass
		super.onStart();
	
		// ensure that playlist instance is available
		if (playlist == null)
		{
			// This can still be null when the PlaylistManager has nothing loaded. In that case no
			// track is shown and the controls stay empty.
			playlist = Podcast7148_PlaylistManager.getCurrentPlaylist();
		}		
	
		// update controls for the requested track
		if (playlist != null)
		{
			// An index kept across recreation wins over the TRACK_INDEX intent extra, so rotating
			// the screen does not jump back to the track the activity was opened with.
			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
			else
			{
				// handle the intent 
				Intent intent = getIntent();
				if (intent != null)
				{
					// get the track to initially display
					int argTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (argTrackIndex != -1)
					{
						// update controls for the requested track
						loadTrack(argTrackIndex);
					}
				}
			}
		}


		// load play mode preference
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		
		// bind to AudioService
		if (!serviceBound  &&  !serviceBinding)
		{
			// mark that we're binding (as opposed to unbinding)
			serviceBinding = true;
			
			// serviceBinding is set before bindService so a second onStart cannot issue another
			// bind before onServiceConnected arrives. onStop clears both flags.
			Intent serviceIntent = new Intent("com.solvovel.weymouthNT.audio.action.START", null,
											  getApplicationContext(), AudioService.class);
			// The player type travels with the start intent, so a freshly created service knows
			// which kind of player bound to it.
			serviceIntent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		
		// bind to AudioCacheService
		if (!audioCacheBound  &&  !audioCacheBinding)
		{
			// - mark that we're binding (as opposed to unbinding)
			audioCacheBinding = true;
			
			Intent cacheServiceIntent = new Intent("com.solvovel.weymouthNT.AudioCache.action.START", null,
											  	   getApplicationContext(), AudioCacheService.class);
			// The cache service is started, not only bound, so it keeps running after onStop
			// unbinds. A started service is not destroyed when its last client unbinds.
			startService(cacheServiceIntent);
			// BIND_ADJUST_WITH_ACTIVITY lets the service's importance follow whether this activity
			// is visible.
			bindService(cacheServiceIntent, audioCacheConnection, 
						Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
		}
		else if (audioCacheBound  &&  audioCacheService != null)
		{
			// - make sure that cache is loaded
			audioCacheService.loadCache("audio_cache.dat");
			
			// - add Podcast#_Episode cache
			audioCacheService.loadAndMerge("Podcast7148_cache.dat");
		}
		
		
		// receive broadcasts for playback mode and track progress from AudioService
		if (audioServiceReceiver == null)
		{
			// receive broadcasts for playback state change
			IntentFilter filter = new IntentFilter("com.solvovel.weymouthNT.broadcast.STATE_CHANGED");
	        // Registered but ignored in AudioServiceReceiver. The episode screen has no
	        // now-playing text to refresh.
	        filter.addAction("com.solvovel.weymouthNT.broadcast.NOW_PLAYING_TEXT_CHANGED");

	        // receive progress broadcasts
			filter.addAction("com.solvovel.weymouthNT.broadcast.POSITION_CHANGED");
			
			// receive changed-track broadcasts
			filter.addAction("com.solvovel.weymouthNT.broadcast.TRACK_CHANGED");

			// receive error broadcasts
			filter.addAction("com.solvovel.weymouthNT.broadcast.ERROR");
			
			// default category
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// register receiver
			audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null)
	        {
				// Receivers are registered in onStart and unregistered in onStop, so broadcasts
				// are handled only while the activity is visible. A null field means the receiver
				// is not registered.
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
	        }
		}
		
		// receive broadcasts from FileDownloader
		if (fileDownloaderReceiver == null)
		{
			// receive download broadcasts
			IntentFilter filter = new IntentFilter("com.solvovel.weymouthNT.FileDownloader.broadcast.DOWNLOADED");
	        filter.addAction("com.solvovel.weymouthNT.FileDownloader.broadcast.PROGRESS");
	        filter.addAction("com.solvovel.weymouthNT.FileDownloader.broadcast.CANCELLED");
	        filter.addAction("com.solvovel.weymouthNT.FileDownloader.broadcast.ERROR");
			
			// default category
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// register receiver
			fileDownloaderReceiver = new FileDownloaderReceiver();
	        if (fileDownloaderReceiver != null)
	        {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
	        }
		}
		
		// receive broadcasts from AudioCache service
		if (audioCacheReceiver == null)
		{
			// receive broadcasts for AudioCache state change
			IntentFilter filter = new IntentFilter("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADED");
	        filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.STATUS_CHANGE");
	        filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.LOADED");
	        filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADING");
	        filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.ALREADY_IN_CACHE");
	        filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.DELETED");
	        filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.CANCELLED");
	        filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.ERROR");

			// default category
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// register receiver
			audioCacheReceiver = new AudioCacheServiceReceiver();
	        if (audioCacheReceiver != null)
	        {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
	        }
		}
		
		// update our time-based UI elements
		setupSeekBar();
	}


	////////////////////////////////////////////////////////////////////////////
 	// onCreateOptionsMenu
	 	
	@Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// get playlist goto menu item
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		
		// get download menu item
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// prepare 'share' ActionBar item
		if (showShareItem)
		{
			// get menu item
			MenuItem shareItem = menu.findItem(R.id.share);
	
			// set icon and ensure that it stays in ActionBar
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// With sharing disabled the item is removed from the menu, not just hidden, so later
			// visibility changes cannot bring it back.
			menu.removeItem(R.id.share);
		}
	
		// call superclass
		return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

	
	////////////////////////////////////////////////////////////////////////////
 	// onOptionsItemSelected
 
    @Override
    public boolean onOptionsItemSelected (MenuItem item) 
    {
		Intent intent;
		
        // - find out which menu item has been selected
        switch (item.getItemId()) 
        {
	        // keyed by resource id
	        case R.id.share:
			{
    			// - get current item
    			String shareText = "";
    			// The activity title is the fallback message, used only when there is no playlist.
    			String message = getTitle().toString();
    			if (playlist != null)
    			{
	    			AudioItem audioItem = playlist.getItem(trackIndex);
	    			if (audioItem != null)
	    			{
            			// - retrieve extra info for message
        				String title = audioItem.title;
        				String artist = audioItem.artist;
        				String album = audioItem.album;
        				String date = audioItem.pubDate;
        				boolean hasArtist = artist != null  &&  artist.length() > 0;
        				boolean hasAlbum  = album  != null  &&  album.length() > 0;
        				boolean hasDate   = date != null  &&  date.length() > 0;
        				if (hasArtist  ||  hasAlbum  ||  hasDate)
        				{
        					// Extra info goes in parentheses after the title. For example, a title
        					// "Ep 1" with artist "A", album "B" and a parsable date becomes "Ep 1
        					// (A, B, <formatted date>) <url>". A date that fails to parse is left
        					// out.
        					title += " (";
        					if (hasArtist)
        					{
        						title += artist;
        						if (hasAlbum)
        							title +=  ", " + album;
        						if (hasDate)
        						{
        		  	        		Date parsedDate = DateParser.parse(date);
        		  	        		if (parsedDate != null)
        		  	        		{
        		  	        			String s = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
        		  	        			title += ", " + s;
        		  	        		}
        						}
        					} else if (hasAlbum) 
        					{
        						title += album;
        						if (hasDate)
        						{
        		  	        		Date parsedDate = DateParser.parse(date);
        		  	        		if (parsedDate != null)
        		  	        		{
        		  	        			String s = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
        		  	        			title += ", " + s;
        		  	        		}
        						}
        					}
        	        		else if (hasDate)
        	        		{
        	        			// date only
        		        		Date parsedDate = DateParser.parse(date);
		        				if (parsedDate != null)
		        				{
		        					String s = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
		        					title += s;
		        				}
        	        		}
        					title += ")";
        				}
        				title += " ";
        				title += audioItem.uri;

        				// - create message
						shareText = title;
	    			}
	    			// With a playlist, the message is the composed text. It stays empty when the
	    			// track index has no item.
	    			message = shareText;
    			}
    			
        		// - create and fire share intent
    			intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
            	// The message is passed as a format argument of the listening_to string, not sent
            	// raw.
            	intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
				// Cases that break fall through to startActivity below. Cases that return true
				// have finished their own work and start no activity.
				break;
			}
	        
	        
	        
	        case R.id.goto_current_track: 
	        {
	        	if (playlist != null)
	        	{
	        		// load track
	        		int currentTrackIndex = playlist.getCurrentIndex();
	        		if (currentTrackIndex != -1)
	        		{
	        			loadTrack(currentTrackIndex);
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
	        	if (audioCacheService != null)
				{
					// When bound, the download is requested directly. Otherwise an intent starts
					// the cache service with the same URL and autoplay off.
					audioCacheService.downloadFile( getCurrentFile(), false );
				}
				else
				{
					intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
					intent.putExtra( "com.solvovel.weymouthNT.extra.FROM_URI", getCurrentFile() );
					intent.putExtra( "com.solvovel.weymouthNT.extra.AUTOPLAY", false );
			        startService(intent);
				}
	        	return true;
	        }

	        
	        case R.id.cancel_download: 
	        {
	        	if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFile());
				}
	        	return true;
	        }

	        
	        case R.id.delete: 
	        {
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentFile());
				}
				else
				{
					intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
					intent.putExtra( "com.solvovel.weymouthNT.extra.FROM_URI", getCurrentFile() );
			        startService(intent);
				}
	        	return true;
	        }

	        
	        case R.id.rewind: 
	        {
	        	// Rewind only acts when the service holds this playlist. seekTo(0) moves whatever
	        	// track the service is playing, which may not be the one displayed.
	        	if (isPlaylistPlaying())
	        	{
					// set audioService position to zero
					audioService.seekTo(0);
			        
					// store progress immediately
					if (audioCacheService != null  &&  playlist != null)
					{
						// Progress is stored for the playlist's current item, which is the track
						// the service is on. The stored value is what restoreProgress reads later.
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setProgress(currentItem.uri, 0);
					}
			        
					// update seekbar and time
			        if (getSeekBar() != null  &&  isPlayingCurrent())
			        {
	      				// The seekbar is only reset when the displayed track is the one that was
	      				// rewound.
	      				seekBar.setProgress(0);
	      				setCurrentTime("0:00");
			        }
	        	}
	        	return true;
	        }
	        
	        
	        case R.id.stop: 
	        {
	        	if (isPlaylistPlaying())
	        	{
					// Stop is sent as a start intent to the service, so it does not depend on the
					// activity being bound.
					Intent stopIntent = new Intent("com.solvovel.weymouthNT.audio.action.STOP", null,
						       				 	   getApplicationContext(), AudioService.class);
					startService(stopIntent);
	        	}
	        	return true;
	        }


	        case R.id.preferences: 
	        {
				intent = new Intent(this, PodcastPreferences.class);
				break;
	        }


	        default: 
	        {
	            // If we got here, the user's action was not recognized.
	            return super.onOptionsItemSelected(item);
	        }
        }
        
        // fire derived intent
       	startActivity(intent);
        
        // Reached only by share and preferences, after their intent has been started.
        return true;
    }


	////////////////////////////////////////////////////////////////////////////
	// onCreateContextMenu

	@Override 
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		// call superclass
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;
		
		// set the header title
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// configure menu items depending on the current item
		if (audioCacheService != null  &&  playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null  &&  item.isRemote()  &&
					 				 !audioCacheService.isFileAvailable(getCurrentFile());

			if (isDownloadable)
			{
				if (downloadAllowed  &&  canDownload(getCurrentFile()))
				{
					// Context item ids 11 to 19 must match the cases in onContextItemSelected.
					// Changing one without the other breaks that menu entry.
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFile()))
				{
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				// stream
				boolean canStream = false;
				String url = getCurrentFile();
				if (audioCacheService != null) 
				{
					CacheItem.CacheStatus status = audioCacheService.getStatus(url);
					// Streaming is offered only when the file is not already streaming,
					// downloading, downloaded, playing or paused.
					canStream = status != CacheItem.CacheStatus.STREAMING  &&
						 status != CacheItem.CacheStatus.DOWNLOADING  &&
						 status != CacheItem.CacheStatus.DOWNLOADED  &&
						 status != CacheItem.CacheStatus.PLAYING  &&
						 status != CacheItem.CacheStatus.PAUSED;
				}
				if (canStream)
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);

				// pause
				if (isPlayingCurrent()  &&  audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				
				// stop
				if (isPlayingCurrent()  &&  (audioService.isPlaying()  ||  audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// play
				if (audioService == null)
				{
					if (!isPlayingCurrent()  ||  !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else
				{
					if (!isPlayingCurrent()  ||  !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					// pause
					if (isPlayingCurrent()  &&  audioService.isPlaying())
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					// stop
					if (isPlayingCurrent()  &&  (audioService.isPlaying()  ||  audioService.isPaused()))
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}


			// rewind
			boolean canRewind = false;
			if (seekBar != null)
			{
				// Rewind is offered only when the seekbar shows a position past zero.
				canRewind = seekBar.getProgress() > 0;
			}
			if (canRewind)
			{
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			// delete
			if (audioCacheService.isFileAvailable(getCurrentFile()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}


	/**
	 * Adds an item only when no item with that id is in the menu yet, so calling this twice with
	 * the same id adds no duplicate.
	 */
	private static void addMenuItem (ContextMenu menu, int itemId, int textId)
	{
		// add it to the menu (if not already added)
		MenuItem info = menu.findItem(itemId);
		if (info == null)
		{
			menu.add( ContextMenu.NONE, itemId, ContextMenu.NONE, textId );
		}
	}
	

	////////////////////////////////////////////////////////////////////////////
 	// onContextItemSelected
	
	@Override 
	public boolean onContextItemSelected (MenuItem item) 
	{
		// get selected menu
		int selectedItemId = item.getItemId();
		
		Intent intent;
        switch (selectedItemId) 
        {
	        // download and play
	        case 11:
	        {
				// get current podcast
	        	if (playlist == null)
	        		break;
	        	AudioItem audioItem = playlist.getItem(trackIndex);
	        	if (audioItem == null)
	        		break; 
	        	
				// create autoplay intent
	        	int requestId = IdGenerator.nextId();
	        	// Each autoplay PendingIntent gets a fresh request id. Otherwise the system would
	        	// reuse an earlier PendingIntent with an equal intent and replace its extras.
	        	PendingIntent autoplayIntent = Podcast7148.getPlayPendingIntent( Podcast7148_Episode.this, playlist, trackIndex, audioItem.title, requestId );
				if (audioCacheService != null)
				{
					// The same request as the intent below: download with autoplay on, and start
					// playback through the PendingIntent when the download finishes.
					audioCacheService.downloadFileWithAutoplay( getCurrentFile(), false, true, autoplayIntent );
				}
				else
				{
					// send download request to AudioCacheService
					intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
					intent.putExtra( "com.solvovel.weymouthNT.extra.FROM_URI", getCurrentFile() );
					intent.putExtra( "com.solvovel.weymouthNT.extra.AUTOPLAY", true );
					intent.putExtra( "com.solvovel.weymouthNT.extra.AUTOPLAY_INTENT", autoplayIntent );
			        startService(intent);
				}
				getActivityTitleForAnalytics();
            	break;
	        }

	        
	        // download
	        case 12:
	        {
				if (audioCacheService != null)
				{
					audioCacheService.downloadFile( getCurrentFile(), false );
				}
				else
				{
					// send download request to AudioCacheService
					intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
					intent.putExtra( "com.solvovel.weymouthNT.extra.FROM_URI", getCurrentFile() );
					intent.putExtra( "com.solvovel.weymouthNT.extra.AUTOPLAY", false );
			        startService(intent);
				}
            	break;
	        }

	        
	        // cancel download
	        case 13:
	        {
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFile());
				}
	            break;
	        }
	        
	        
	        // stream
	        case 14:
	        {
	           	playTrack(PlayerType.STREAM);
            	getActivityTitleForAnalytics();
	            break;
	        }
	
	        
	        // play (custom playMode)
	        case 15:
	        {
	        	playTrack(playMode);
            	getActivityTitleForAnalytics();
	            break;
	        }

	        
	        // pause
	        case 16:
	        {
	        	if (isPlayingCurrent())
	        	{
	        		pausePlayback();
	        	}
	            break;
	        }
	        
	        
	        // stop
	        case 17:
	        {
	        	if (isPlaylistPlaying())
	        	{
					Intent stopIntent = new Intent("com.solvovel.weymouthNT.audio.action.STOP", null,
						       				 	   getApplicationContext(), AudioService.class);
					startService(stopIntent);
	        	}
	            break;
	        }
	        
	        
	        // rewind
	        case 18:
	        {
	        	if (isPlaylistPlaying())
	        	{
					// set audioService position to zero
					audioService.seekTo(0);
			        
					// store progress immediately
					if (audioCacheService != null  &&  playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setProgress(currentItem.uri, 0);
					}
			        
					// update seekbar and time
			        if (getSeekBar() != null  &&  isPlayingCurrent())
			        {
	      				seekBar.setProgress(0);
	      				setCurrentTime("0:00");
			        }
	        	}
	            break;
	        }
	        
	        
	        // delete
	        case 19:
	        {
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentFile());
				}
				else
				{
					// send delete request to AudioCacheService
					intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
					intent.putExtra( "com.solvovel.weymouthNT.extra.FROM_URI", getCurrentFile() );
			        startService(intent);
				}
            	break;
	        }
	        

	        // default
        	default:
        	return super.onContextItemSelected(item);
        }

        return true;
    }
	

	////////////////////////////////////////////////////////////////////////////
 	// onPause
 	
	@Override
	public void onPause()
	{
		// call superclass
		super.onPause();	
	}
	
	
	////////////////////////////////////////////////////////////////////////////
 	// onStop
 	
	@SuppressWarnings("deprecation")
	@Override
	public void onStop()
	{
		// call superclass
		super.onStop();

		// save the audioCache
		AudioCacheService.requestSaveCache(this, audioCacheService);
	
    	// unbind from services
		if (serviceBound  ||  serviceBinding)
		{
	        // Both binding flags are reset together, so the next onStart binds again.
	        unbindService(audioConnection);
	        serviceBound = false; 
	        serviceBinding = false;
	        audioService = null;
		}
		if (audioCacheBound  ||  audioCacheBinding)
		{
	        // Only the binding ends here. The cache service was started in onStart and keeps
	        // running until it is stopped.
	        unbindService(audioCacheConnection);
	        audioCacheBound = false;
	        audioCacheBinding = false;
		   	audioCacheService = null; 
		}
		
		// unregister broadcast receivers
		if (audioServiceReceiver != null)
		{
			// Each field goes back to null after unregistering, so onStart registers a fresh
			// receiver.
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		// clear status and seekbar views
		statusText = null;
		// Cleared views are looked up again on next use. With seekBar null, progressUpdater stops
		// rescheduling itself.
		seekBar = null;
	}
	
	
	////////////////////////////////////////////////////////////////////////////
 	// onDestroy
 	
	@Override
	public void onDestroy()
	{
		// call superclass
	    super.onDestroy();
	}


	////////////////////////////////////////////////////////////////////////////
 	// onBackPressed
	
	@Override
	public void onBackPressed()
	{
		// finish the activity
		finish();
		
		// call superclass
	    super.onBackPressed();
	}


	////////////////////////////////////////////////////////////////////////////
	// onNewIntent
	 
	@Override
	public void onNewIntent (Intent intent)
	{
		// handle new intent
		if (intent != null)
		{
			// replace current intent (getIntent() will thus return
			// this intent rather than the previous one)
			setIntent(intent);

    		// load from PlaylistManager
			Playlist currentPlaylist = Podcast7148_PlaylistManager.getCurrentPlaylist();
			// The current playlist is kept when the PlaylistManager has none loaded.
			if (currentPlaylist != null)
				playlist = currentPlaylist;
			
			// get the requested track
			int argTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// Without a TRACK_INDEX extra, the currently shown track stays on screen.
			if (argTrackIndex != -1)
			{
				// update controls for the requested track
				loadTrack(argTrackIndex);
			}
		}
    }
	
	
	////////////////////////////////////////////////////////////////////////////
	// setContentView
	 
	@Override
	protected void setContentView()
	{
		// load the episode layout
		setContentView(R.layout.audio_episode_main);
	}


	////////////////////////////////////////////////////////////////////////////
	// getParentClassNamesArray
	
	@Override
	public String[] getParentClassNamesArray()
	{
    	String[] parentArray = getResources().getStringArray(R.array.activity_000_classes);
    	return parentArray;
	}
	

	////////////////////////////////////////////////////////////////////////////
	// isToolbarEnabled
	
	@Override
	protected boolean isToolbarEnabled()
	{
		// enable toolbar
		return true;
	}

	
	////////////////////////////////////////////////////////////////////////////
	// handleCustomWindowColor
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		// Podcast activity does not colorize the status and action bar
		return false;
	}
	
	
	////////////////////////////////////////////////////////////////////////////
 	// isDetailActivity
	
	@Override
	protected boolean isDetailActivity()
	{
		// this is a detail activity
		return true;
	}
	

	////////////////////////////////////////////////////////////////////////////
 	// isParentReachable
	
	@Override
	protected boolean isParentReachable()
	{
		// depends on whether the current theme is 'material'
		return activityHelper.isParentReachable(this, "material");
	}


	////////////////////////////////////////////////////////////////////////////
 	// getActivityTypeForAnalytics
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	

	////////////////////////////////////////////////////////////////////////////
 	// getActivityTitleForAnalytics
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
	   	// get activity label
		return getString(R.string.Podcast7148_activity_title);
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	// onDelayedAdLoad
	
	@Override
	public void onDelayedAdLoad()
	{
		// call superclass
		super.onDelayedAdLoad();
    	
		// load a banner ad
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);
	}

	
	////////////////////////////////////////////////////////////////////////////
	// AudioServiceReceiver
	
	public class AudioServiceReceiver 
	extends BroadcastReceiver 
	{
		@Override
		public void onReceive (Context context, Intent intent) 
		{
			// get broadcast action
			String broadcastAction = intent.getAction();
	
			if ("com.solvovel.weymouthNT.broadcast.STATE_CHANGED".equals(broadcastAction))
		    {
				// handle AudioService playback state change
				// (get extras)
				String stateString = intent.getStringExtra("com.solvovel.weymouthNT.extra.STATE");
	    		// Missing extras default to type 0, which is never 2, so such broadcasts fall into
	    		// the reset branch below.
	    		int playerType = intent.getIntExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 0);
	    		// The event item is compared with the playlist's current item. A state change for
	    		// some other episode does not alter this display.
	    		AudioItem eventItem = intent.getParcelableExtra("com.solvovel.weymouthNT.extra.CURRENT_ITEM");
				
	    		// only handle events for the episode currently shown
	    		if (playerType == 2  &&  
	    			playlist != null  &&
	    			eventItem != null  &&
	    			playlist.getCurrentIndex() == trackIndex  &&
	    			eventItem.isSameAs(playlist.getCurrentItem()))
	    		{
				    // update play/pause buttons
	 		    	updatePlayButtons( AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing );

	                // valueOf requires stateString to be the exact name of a PlaybackState
	                // constant. A null or unknown name throws instead of returning.
	                if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing)
	                {
					    // start polling the current play progress
	                	setupSeekBar();
				        
	    	        	startBlinking();

	    	            // update cache status
	    	            setStatusText(resolveStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
	                }
	                else if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Paused)
	                {
	                	stopBlinking();

	    	            // update cache status
	    	            setStatusText(CacheItem.CacheStatus.PAUSED);
	                }
	                else if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Stopped)
	                {
	 			    	resetSeekBar();

	                	startBlinking();
	                	
	    	            // update cache status
	    	            setStatusText(resolveStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
	                }
	                else if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Preparing)
	                {
	                	// Preparing returns early, so the goto update below runs only for Playing,
	                	// Paused and Stopped.
	                	startBlinking();
	                	
	                	// show buffering
	        			if (playlist == null)
	        				return;
	                	AudioItem item = playlist.getItem(trackIndex);
	                	if (item !=  null)
	                	{
	                		String url = item.uri;
	                		// "Buffering" is shown only for remote items that are not already in
	                		// the cache. A cached file starts without buffering.
	                		if (item.isRemote()  &&
	                			(audioCacheService == null  ||  !audioCacheService.isFileAvailable(url)))
	                		{
	                			setStatusMessage( getString(R.string.buffering) );
	                		}
	                	}
	                	return;
	                }
	    			
			        // update goto item if playback now active
	    			if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing)
			        {
	    				updateGotoItem();
			        }
			    }
			    else
			    {
	 			    // Any state change not tied to the shown track makes this display look
	 			    // stopped: zeroed seekbar, play button shown, time blinking.
	 			    resetSeekBar();

				    // update play/pause buttons
	 		    	updatePlayButtons(false);

	                startBlinking();
			    }
			}
			else if ("com.solvovel.weymouthNT.broadcast.POSITION_CHANGED".equals(broadcastAction))
		    {
				// handle AudioService position change
				// (get extras)
	    		String currentFile = intent.getStringExtra( "com.solvovel.weymouthNT.extra.FILE" );
	    		
				// ignore changes to positions of non-current items
				if (!isCurrentFile(currentFile))
				{
					// nothing to do
					return;
				}
				// The position is in milliseconds, the same unit as the seekbar's max from
				// getDuration().
				int position = intent.getIntExtra("com.solvovel.weymouthNT.extra.SEEK_POSITION", 0);
				if (getSeekBar() != null)
				{
  					seekBar.setProgress(position);
  					setCurrentTime( TimeFormatter.formatMillis(position) );
				}
  		    	if (audioCacheService != null)
  		    	{
  		    		// Storing every position update lets restoreProgress and getSeekPosition
  		    		// resume from here after the activity is reopened.
  		    		audioCacheService.setProgress(currentFile, position);
  		    	}
	        }
	        else if ("com.solvovel.weymouthNT.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction))
		    {
	        	// nothing to do
	        }
	        else if ("com.solvovel.weymouthNT.broadcast.TRACK_CHANGED".equals(broadcastAction))
		    {
				// get requested track index
	    		int newTrackIndex = intent.getIntExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", -1);
	    		// -1 means the extra is missing. loadTrack ignores indexes with no item, so the
	    		// current track stays shown.
	    		if (newTrackIndex != trackIndex  &&  isPlaylistPlaying())
	    		{
	    			// load new track
	    			loadTrack(newTrackIndex);
	    		}
	        }
			else if ("com.solvovel.weymouthNT.broadcast.ERROR".equals(broadcastAction))
		    {
	            // update cache status with 'Error'
				if (audioService != null)
				{
	                // The error status is shown only while bound to the audio service.
	                setStatusText(CacheItem.CacheStatus.ERROR);					
				}
	        }
		}
	}


	////////////////////////////////////////////////////////////////////////////
	// AudioCacheServiceReceiver
		
	public class AudioCacheServiceReceiver 
	extends BroadcastReceiver 
	{
		@Override
		public void onReceive (Context context, Intent intent) 
		{
			// get broadcast action
			String action = intent.getAction();
	
			if ("com.solvovel.weymouthNT.AudioCache.broadcast.LOADED".equals(action))
		    {
				// refresh download items
				String filename = intent.getStringExtra( "com.solvovel.weymouthNT.extra.FILENAME" );
				if (filename != null  &&
					(filename.equals("audio_cache.dat")  ||
					 filename.equals("Podcast7148_cache.dat")))
				{
					updateDownloadItems();
				}
	        }
			else if ("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADING".equals(action))
		    {
				// check if item is part of currently active URI
				String fromUri = intent.getStringExtra( "com.solvovel.weymouthNT.extra.FROM_URI" );
				if (fromUri == null  ||
					fromUri.length() == 0  ||
					!fromUri.equals(getCurrentFile()))
				{
					// ignore
					return;
				}
				
				// update 'download' and 'cancel download' actions
				updateDownloadItems();
			}
			else if ("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADED".equals(action)  ||
					 "com.solvovel.weymouthNT.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
		    {
				// check if item is part of currently active URI
				String fromUri = intent.getStringExtra( "com.solvovel.weymouthNT.extra.FROM_URI" );
				// Broadcasts for any file other than the shown one are ignored. A null or empty
				// URI never matches.
				if (fromUri == null  ||
					fromUri.length() == 0  ||
					!fromUri.equals(getCurrentFile()))
				{
					// ignore
					return;
				}
				
				// hide download progress and action icons
				hideDownloadProgress();
				updateDownloadItems();

				// display 'Downloaded'
				setStatusText(CacheItem.CacheStatus.DOWNLOADED);

				if (audioCacheService != null  &&  playlist != null)
				{
	                // if we're currently playing, get play progress
	                int position = -1;
	                // -1 stands for "position unknown" unless the service is on this track. Only the
	                // status is stored then, so an earlier saved progress is not overwritten.
	                if (isPlayingCurrent())
	                	position = audioService.getCurrentPosition();

	                // store file as downloaded, but only update progress
	                // if we know the play position
	                if (position != -1)
	          		    audioCacheService.setProgressWithStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
	                else
	                	audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
				}
	        }
			else if ("com.solvovel.weymouthNT.AudioCache.broadcast.DELETED".equals(action))
		    {
				// check if item is part of currently active URI
				String fromUri = intent.getStringExtra( "com.solvovel.weymouthNT.extra.FROM_URI" );
				if (fromUri == null  ||
					fromUri.length() == 0  ||
					!fromUri.equals(getCurrentFile()))
				{
					// ignore
					return;
				}

				// display 'File deleted'
				setStatusMessage(context.getString(R.string.status_deleted));
				// The "deleted" message stays for 4500 ms, then the regular status comes back.
				if (handler != null)
				{
			    	// restore the regular status after a moment
					handler.postDelayed(
						new Runnable() 
						{
						 @Override
						 public void run() 
						 {
					 		 // The runnable reads the fields when it runs, not when it was posted,
					 		 // so it reflects the binding state at that later moment.
					 		 if (audioService != null)
					 		 {
					 			 if (audioService.isPlaying())
					  				 setStatusText(CacheItem.CacheStatus.PLAYING);    		
					 			 else if (audioService.isPaused())
					  				 setStatusText(CacheItem.CacheStatus.PAUSED);    		
					 			 else if (audioCacheService != null)
					 				 setStatusText(audioCacheService.getStatus(getCurrentFile()));
					 		 }
					 		 else if (audioCacheService != null)
					 		 {
					 			 setStatusText(audioCacheService.getStatus(getCurrentFile()));
					 		 }
	      			    	 // The download items are refreshed after the delay too, because a
	      			    	 // deleted file becomes downloadable again.
	      			    	 updateDownloadItems();
						 }
						}, 4500);
				}
				
				// show 'Deleted' message
    			Toast.makeText(Podcast7148_Episode.this, 
    						   context.getString(R.string.downloaded_file_deleted), 
    						   Toast.LENGTH_LONG).show();
			}
			else if ("com.solvovel.weymouthNT.AudioCache.broadcast.CANCELLED".equals(action))
		    {
				// check if item is part of currently active URI
				String fromUri = intent.getStringExtra( "com.solvovel.weymouthNT.extra.FROM_URI" );
				if (fromUri == null  ||
					fromUri.length() == 0  ||
					!fromUri.equals(getCurrentFile()))
				{
					// ignore
					return;
				}

                // set status to cancelled
                setStatusText(CacheItem.CacheStatus.CANCELLED);
          		updateDownloadItems();
			}
			else if ("com.solvovel.weymouthNT.AudioCache.broadcast.ERROR".equals(action))
		    {
				// check if item is part of currently active URI
				String fromUri = intent.getStringExtra( "com.solvovel.weymouthNT.extra.FROM_URI" );
				if (fromUri == null  ||
					fromUri.length() == 0  ||
					!fromUri.equals(getCurrentFile()))
				{
					// ignore
					return;
				}

				// display error message (either alternate message
				// or our generic error message)
				String errorMessage = intent.getStringExtra( "com.solvovel.weymouthNT.extra.ERROR_MESSAGE" );
				if (errorMessage != null  &&
					errorMessage.length() > 0)
				{
					setStatusMessage( context.getString(R.string.error_message, errorMessage) );
				}
				else
				{
					setStatusText(CacheItem.CacheStatus.ERROR);				
				}
          		
          		updateDownloadItems();
			}
			else if ("com.solvovel.weymouthNT.AudioCache.broadcast.STATUS_CHANGE".equals(action))
		    {
				// check if item is part of currently active URI
				String file = intent.getStringExtra( "com.solvovel.weymouthNT.extra.FILE" );
				if (file == null  ||
					file.length() == 0  ||
					!file.equals(getCurrentFile()))
				{
					// ignore
					return;
				}
				
				// refresh cache status
				String statusString = intent.getStringExtra("com.solvovel.weymouthNT.extra.STATUS");
				if (statusString != null)
				{
					// valueOf requires the extra to be an exact CacheStatus constant name. An
					// unknown name throws.
					CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
					setStatusText(status);
		          	updateDownloadItems();
				}
	        }
	    }
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	// FileDownloaderReceiver
		
	public class FileDownloaderReceiver
	extends BroadcastReceiver 
	{
		@Override
		public void onReceive (Context context, Intent intent) 
		{
			// get broadcast action
			String action = intent.getAction();

			if ("com.solvovel.weymouthNT.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// check if item is part of currently active URI
				String fromUri = intent.getStringExtra( "com.solvovel.weymouthNT.extra.FROM_URI" );
				if (fromUri == null  ||
					fromUri.length() == 0  ||
					!fromUri.equals(getCurrentFile()))
				{
					// ignore
					return;
				}

				// retrieve bytes downloaded
				long downloadedBytes = intent.getLongExtra( "com.solvovel.weymouthNT.extra.PROGRESS_BYTES", 0 );

				// retrieve total size
				long totalBytes = intent.getLongExtra( "com.solvovel.weymouthNT.extra.TOTAL_BYTES", 0 );
				// A total of zero or less means the size is unknown. Only the downloaded amount is
				// shown then, and the progress bar is left as it is.
				if (totalBytes > 0)
				{
					// show "Downloading: x of y"
					setStatusMessage(TimeFormatter.formatProgress(context, downloadedBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

					// convert bytes to kb
					int downloadedKb = TimeFormatter.toProgressValue(downloadedBytes);
					// The bar counts in kilobytes. For example, 12 KB of 50 KB gives max 50 and
					// progress 12.
					int totalKb      = TimeFormatter.toProgressValue(totalBytes);
				
					// initialize
					if (downloadProgress == null)
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					// The bar is hidden as soon as the downloaded kilobytes reach the total
					// kilobytes.
					if (downloadProgress != null)
					{
						// set total
						downloadProgress.setMax(totalKb);
						
						// set progress
						downloadProgress.setProgress(downloadedKb);
						
						// show activity until it's finished
						downloadProgress.setVisibility(downloadedKb < totalKb ? View.VISIBLE : View.GONE);
					}
				}
				else
				{
					setStatusMessage(TimeFormatter.formatSize(context, downloadedBytes, context.getString(R.string.downloading_x_bytesize)));
				}

				// update download items
				updateDownloadItems();
			}
			else if ("com.solvovel.weymouthNT.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// check if item is part of currently active URI
				String fromUri = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
				if (fromUri == null  ||
					fromUri.length() == 0  ||
					!fromUri.equals(getCurrentFile()))
				{
					// ignore
					return;
				}

                // set status to cancelled
                setStatusText(CacheItem.CacheStatus.CANCELLED);
                
				// hide progress and 'cancel download' item
				hideDownloadProgress();
          		updateDownloadItems();
			}
			else if ("com.solvovel.weymouthNT.FileDownloader.broadcast.ERROR".equals(action)) 
		    {
				// check if item is part of currently active URI
				String fromUri = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
				if (fromUri == null  ||
					fromUri.length() == 0  ||
					!fromUri.equals(getCurrentFile()))
				{
					// ignore
					return;
				}
				
				// display error message (either alternate message
				// or our generic error message)
				String errorMessage = intent.getStringExtra( "com.solvovel.weymouthNT.extra.ERROR_MESSAGE" );
				if (errorMessage != null  &&
					errorMessage.length() > 0)
				{
					setStatusMessage( context.getString(R.string.error_message, errorMessage) );
				}
				else
				{
					setStatusText(CacheItem.CacheStatus.ERROR);				
				}
          		
          		// hide progress and update action icons
          		hideDownloadProgress();
          		updateDownloadItems();
       		} 
		}
	}
	
		
	////////////////////////////////////////////////////////////////////////////
	// setupSeekBar
	
	private void setupSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// This does nothing until the audio service is bound. onServiceConnected and
		// startAudioService call it again afterwards.
		if (seekBar == null  ||  audioService == null)
		{
			// nothing to do
			return;
		}
		
		// determine if we're playing the current track
		boolean isPlayingCurrent = playlist != null  &&
						 		   playlist.isSamePlaylist(audioService.getPlaylist())  &&
						 		   audioService.trackIndex == trackIndex;

		// The live player position is used only when the service is prepared and on this exact
		// track. Otherwise the progress stored in the cache is shown.
		if (audioService.isPrepared()  &&  isPlayingCurrent)
		{
			// set the seekbar max
			seekBar.setMax( audioService.getDuration() );
			
			// show current position of the mediaplayer
			String time = "0:00";
			// Positions of zero or less are shown as 0:00.
			int position = audioService.getCurrentPosition();
			if (position > 0)
			{
  				seekBar.setProgress(position);
  				time = TimeFormatter.formatMillis(position);
			}
			else
			{
  				seekBar.setProgress(0);
			}
			setCurrentTime(time);

			// set total time (if we know it)
			time = "0:00";
			// The total time stays 0:00 while the duration is not known (zero or less).
			int duration = audioService.getDuration();
			if (duration > 0)
				time = TimeFormatter.formatMillis(duration);
			setTotalTime(time);
			
			// start polling the current play progress
        	if (audioService.isPlaying())
        	{
        		// The one-second polling starts only while playing. progressUpdater reschedules
        		// itself for as long as playback continues.
        		seekBar.postDelayed(progressUpdater, 1000);
        	}
		}
		else
		{
        	// show the progress stored in the cache
       		AudioItem item = null;
       		if (playlist != null)
       			item = playlist.getItem(trackIndex);
			// Without a cache service or an item, the seekbar drops to zero and the time text is
			// left unchanged.
			if (audioCacheService != null  &&
				item != null)
			{
				String time = "0:00";
				int position = audioCacheService.getProgress(item.uri);
				if (position > 0)
				{
	  				seekBar.setProgress(position);
	  				time = TimeFormatter.formatMillis(position);
				}
				else
				{
	  				seekBar.setProgress(0);
				}
				setCurrentTime(time);
			}
			else
			{
  				seekBar.setProgress(0);
			}
		}

    	// listen for events from the seekbar
		seekBar.setOnSeekBarChangeListener(
	    	new SeekBar.OnSeekBarChangeListener() 
		    {	
		    	@Override
			    public void onStartTrackingTouch(SeekBar seekBar)
			    {
			    }	
		    	
		    	// The listener is set again on every call to setupSeekBar, replacing the previous
		    	// one.
		    	@Override
		    	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		    	{
		    		// ignore progress events if user did not make the selection
		    		if (!fromUser  ||  audioService == null)
		    			return;
		    		
		    		// set new play progress
		    		// (but only if we're actually playing the current item)
		    		boolean isPlayingCurrent = playlist != null  &&
		    								   playlist.isSamePlaylist(audioService.getPlaylist())  &&
		    								   audioService.trackIndex == trackIndex;
		    		// Only the user's own drags reach this point, so the progressUpdater's
		    		// setProgress calls do not seek the player back into itself.
		    		if (isPlayingCurrent)
		    		{
                		audioService.seekTo(progress);
		    		}
			        
			        // update time position
			        setCurrentTime( TimeFormatter.formatMillis(progress) );
			            
			        // save new position
              		if (audioCacheService != null)
              			audioCacheService.setProgress(getCurrentFile(), progress);
		    	}
		    	
		    	@Override
			    public void onStopTrackingTouch(SeekBar seekBar)
			    {
			    }
		    });
		
		// switch UI to play state
		updatePlayButtons( (audioService.isPlaying()  &&  isPlayingCurrent) );
	}

	
	////////////////////////////////////////////////////////////////////////////
	// getSeekBar

	private SeekBar getSeekBar()
	{
        // load the seekbar if needed (depends on view being ready)
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	// isCurrentFile

	private boolean isCurrentFile (String file)
	{
		// A null or empty name never counts as the current file, so no broadcast matches while no
		// track is loaded.
		return file != null  &&
			   file.length() > 0  &&
			   file.equals(getCurrentFile());
	}

	
	////////////////////////////////////////////////////////////////////////////
	// getCurrentFile
	
	private String getCurrentFile()
	{
		// get current item
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}
		// An empty string stands for "no current file" when there is no playlist or no item at
		// trackIndex.
		return "";
	}
	

	////////////////////////////////////////////////////////////////////////////
	// isPlayingCurrent
	
	/**
	 * Returns true if the service is currently playing the current track.
	 */
	private boolean isPlayingCurrent()
	{
	    // This needs the same playlist and the displayed index. Compare isPlaylistPlaying, which
	    // ignores the index, and isCurrentTrack, which ignores the service.
	    return audioService != null  &&  
	    	   playlist != null  &&
		       playlist.isSamePlaylist(audioService.getPlaylist())  &&
		       audioService.trackIndex == trackIndex;
	}

	
	////////////////////////////////////////////////////////////////////////////
	// isCurrentTrack
	
	/**
	 * Returns true if the current user-selected track (=trackIndex) is also
	 * the playlist's current track.
	 */
	private boolean isCurrentTrack()
	{
	    // This checks only the playlist's own current index and does not ask whether the service
	    // is playing.
	    return playlist != null  &&  
	    	   playlist.getCurrentIndex() == trackIndex;
	}


	////////////////////////////////////////////////////////////////////////////
	// isPlaylistPlaying
	
	/**
	 * Returns true if the service is currently playing the current playlist.
	 */
	private boolean isPlaylistPlaying()
	{
	    // True whenever the service holds this playlist, whatever track it is on.
	    return audioService != null  &&  playlist != null  &&
		       playlist.isSamePlaylist(audioService.getPlaylist());
	}
	

	////////////////////////////////////////////////////////////////////////////
	// playTrack
	
	private void playTrack (PlayerType requestedPlayerType)
	{
		// only play if there's something to play
		if (playlist == null  ||  
			!playlist.isValidIndex(trackIndex))
		{
			return;
		}
		
		// hand our playlist to the audio service
		if (audioService != null)
		{
			// The playlist is handed over before any play intent is sent, so TRACK_INDEX in the
			// intent refers to this playlist.
			audioService.setPlaylist(playlist); 
			audioService.playerType = 2;
			// Continuous playback lets the service move on to the following tracks of this
			// playlist.
			audioService.setActive(true);
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;
    	String url = item.uri;
    	
    	// play local files regardless of preference setting
       	if (item.isLocalFile()  ||
       		item.isAsset())
       	{
    		Intent playIntent = new Intent("com.solvovel.weymouthNT.audio.action.PLAY", null,
    				 					   getApplicationContext(), AudioService.class);
    		playIntent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", trackIndex);
    		playIntent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);

    		// determine seek to position from seekBar
			int seekTo = getSeekPosition();
	    	// The seek target is taken from the seekbar, in milliseconds, so playback resumes
	    	// where the display stands. It is 0 when there is no seekbar.
	    	playIntent.putExtra("com.solvovel.weymouthNT.extra.SEEK_TO", seekTo);

			// store progress in the cache
	    	if (audioCacheService != null)
	    		audioCacheService.setProgress(url, seekTo);
			
	        // update cache status
 			setStatusText( CacheItem.CacheStatus.PLAYING );

    		startAudioService(playIntent);
    		return;
    	}
       	
    	// play from cache, stream or download (depending on cache contents)
       	if (!item.type.isLiveStream()  &&
       		item.isRemote())
       	{
   			// check if cache service is available
    		if (audioCacheService != null)
    		{
       			// check if the current url is in the cache
      		    if (audioCacheService.isFileAvailable(url))
      		    {
       		 		// play the downloaded file regardless of preference
       	    		Intent playIntent = new Intent("com.solvovel.weymouthNT.audio.action.PLAY", null,
       	    				 					   getApplicationContext(), AudioService.class);
       	    		playIntent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", trackIndex);
       	    		playIntent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
       	    		
       	    		// determine seek to position from seekBar
					int seekTo = getSeekPosition();
			    	playIntent.putExtra("com.solvovel.weymouthNT.extra.SEEK_TO", seekTo);

					// store progress in the cache
			    	audioCacheService.setProgress(item.uri, seekTo);
					
			        // update cache status
           		    boolean isStreaming = audioService != null  &&
           		    					  isCurrentFile(audioService.getCurrentItem().uri)  &&
					                      audioService.isStreaming();
           		    setStatusText( isStreaming ?
			        			   CacheItem.CacheStatus.STREAMING :
			        			   CacheItem.CacheStatus.PLAYING );

           		    // start playback
       	    		startAudioService(playIntent);
       	    		return;
      		    }

      		    // Streaming is used only in STREAM mode. Other modes fall through to the download
      		    // branch below.
      		    if (requestedPlayerType == PlayerType.STREAM)
                {
                	// start and/or continue streaming
  		    		Intent playIntent = new Intent("com.solvovel.weymouthNT.audio.action.PLAY", null,
  		    			 						   getApplicationContext(), AudioService.class);
  		    		playIntent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", trackIndex);
  		    		playIntent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
  		    		
  		    		// determine seek to position from seekBar
					int seekTo = getSeekPosition();
			    	playIntent.putExtra("com.solvovel.weymouthNT.extra.SEEK_TO", seekTo);

					// store progress in the cache
			    	audioCacheService.setProgress(item.uri, seekTo);
					
			        // update cache status
           		    boolean isPlaying = audioService != null  &&
           		    			 		isCurrentFile(audioService.getCurrentItem().uri)  &&
					               	    audioService.isPlayingFromCache();
           		    setStatusText( isPlaying ?
           		    			   CacheItem.CacheStatus.PLAYING :
					        	   CacheItem.CacheStatus.STREAMING );

  		    		// start playback
           	    	startAudioService(playIntent);
           	    	return;
                }

      		    // In non-stream mode an uncached file is downloaded with autoplay. If canDownload
      		    // refuses, nothing starts.
      		    if (canDownload(item.uri))
                {
   				    String fromUri = item.uri;
    			    if (fromUri != null  &&  fromUri.length() > 0)
   				    {
   				    	// check that external storage is available
				    	if (NetworkPolicy.isAllowed())
				    	{
                    		// download current item to cache
							audioCacheService.setProgress(item.uri, getSeekPosition());
				    	
						    // Progress is stored before the download begins, so the autoplayed
						    // file starts from the seekbar position.
						    if (!audioCacheService.downloadFile(fromUri, true))
						    {
		    		        	Toast.makeText(this, R.string.error_unable_to_start_download,
		    		        				   Toast.LENGTH_LONG).show();
						    }
				            return;
				    	}

	    		    	// show feedback that storage was not available
		    		    Toast.makeText(this, R.string.error_external_storage_not_available, 
		    		    			   Toast.LENGTH_LONG).show();
   				    }
   				    // Reached when the URL is empty or storage is unavailable. No playback starts.
   				    return;
                }
    		}
       		else
       		{
    			// cache not available
	    		Toast.makeText(this, R.string.error_unable_to_access_cache, 
	    					   Toast.LENGTH_LONG).show();
    		}
    	}
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	// pausePlayback
	
	private void pausePlayback()
	{
		// can't pause a non-active item
		boolean isPlayingCurrent = audioService != null  &&
								   playlist != null  &&
						 		   playlist.isSamePlaylist(audioService.getPlaylist())  &&
					 		       audioService.trackIndex == trackIndex;
		// Pause is sent only when the service is on the displayed track of this playlist.
		// Otherwise it could pause an unrelated episode.
		if (!isPlayingCurrent)
		{
			return;
		}
		
        // update cache status
		if (audioCacheService != null)
			audioCacheService.setStatus( getCurrentFile(), 
										 CacheItem.CacheStatus.PAUSED );

		// inform service
		Intent pauseIntent = new Intent("com.solvovel.weymouthNT.audio.action.PAUSE", null,
									    getApplicationContext(), AudioService.class);
		// The cache status is set to PAUSED before the service is told, so the status text can
		// update without waiting for a broadcast.
		startService(pauseIntent);
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	// updatePlayButtons
	
	private void updatePlayButtons (boolean playing)
	{
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		// A tap anywhere on the buttons area follows the current state: it pauses while playing
		// and plays otherwise.
		if (buttonsView != null)
			buttonsView.setOnClickListener( playing ?
											pauseClickListener :
											playClickListener );

		// change visibility of individual buttons
		if (playButton != null)
			playButton.setVisibility(playing ? ImageButton.GONE : ImageButton.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? ImageButton.VISIBLE : ImageButton.GONE);
	}


	////////////////////////////////////////////////////////////////////////////
	// setStatusText
		
    private void setStatusText (CacheItem.CacheStatus cacheStatus)
    {
    	// get status TextView if necessary
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);

		// set the status text
		if (statusText != null)
		{
			// STOPPED and READY show no status text at all.
			if (cacheStatus == CacheItem.CacheStatus.STOPPED ||
				cacheStatus == CacheItem.CacheStatus.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText( cacheStatus.getLabel(this) );
			}
		}
    }
	
    
	////////////////////////////////////////////////////////////////////////////
	// setStatusMessage
		
    private void setStatusMessage (String text)
    {
    	// get status TextView if necessary
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		
		// set the status text
		if (statusText != null)
		{
			statusText.setText( text );
		}
    }
    
    
	////////////////////////////////////////////////////////////////////////////
	// startAudioService
    
    private void startAudioService (final Intent intent)
    {
    	// Starting the service before binding keeps it running after this activity unbinds.
    	startService(intent);
        
        // not already bound to the service?
        if (!serviceBound)
        {
	        // mark that we're binding (as opposed to unbinding)
        	serviceBinding = true;

            // bind to the service
    		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    		// While a bind is pending, setupSeekBar is left to onServiceConnected.
    		return;
        }

    	// set seekbar in case not yet done
    	setupSeekBar();
    }

    
	////////////////////////////////////////////////////////////////////////////
	// getSeekPosition
    
    private int getSeekPosition()
    {
		// The position is in milliseconds, and 0 when the seekbar view is not available.
		int seekTo = 0;
      	if ((getSeekBar() != null))
    	{
	    	seekTo = seekBar.getProgress();
    	}
      	return seekTo;
    }
    
    
	////////////////////////////////////////////////////////////////////////////
	// loadTrack
    
	private void loadTrack (int loadTrackIndex)
	{
		if (playlist == null)
			return;
		AudioItem item = playlist.getItem(loadTrackIndex);
		// An index with no item changes nothing, so trackIndex always points at an existing item
		// or stays -1.
		if (item == null)
			return;
		
		// remember track index 
		trackIndex = loadTrackIndex;
		
		// get text fields from AudioItem class
		String title = item.title;
		String description = item.description;
        String dateString = "";
        if (item.pubDate != null  &&  item.pubDate.length() > 0)
        {
    		Date date = DateParser.parse(item.pubDate);
    		Date now = new Date();
	        // A parsable date is shown relative to now, at minute resolution with abbreviated
	        // units. An unparsable date is shown as the raw text.
	        if (date != null)
	        	dateString = android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 
	        																  DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
	        else
        		dateString = item.pubDate;
        }
		
		// track/title section
        TextView titleTextView = (TextView) findViewById(R.id.title_text);
        if (titleTextView != null)
        {
        	titleTextView.setText( title );
        }
		
		// track index
        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1  &&
        	playlist != null)
        {
	    	// The display is one-based. Index 0 of a 12-item playlist shows as "1" of "12".
	    	String s = getString(R.string.x_of_y, trackIndex+1, playlist.size());
	        if (trackTextView != null)
	        {
        	 	trackTextView.setText(s);
    	    	trackTextView.setVisibility(View.VISIBLE);
	        }
        }
        else
        {
            if (trackTextView != null)
            {
    	    	trackTextView.setVisibility(View.GONE);
            }
        }

		// date section
        if (dateString != null  &&  dateString.length() > 0)
        {
	        TextView dateTextView = (TextView) findViewById(R.id.date_text);
	        if (dateTextView != null)
			{
	        	dateTextView.setText( dateString );
	        	dateTextView.setVisibility(View.VISIBLE);
			}
        }
        else
        {
	        TextView dateTextView = (TextView) findViewById(R.id.date_text);
	        if (dateTextView != null)
			{
	            dateTextView.setVisibility(View.GONE);
			}
        }

        // description section
        TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
        if (descriptionTextView != null)
        {
        	descriptionTextView.setText( description == null ? getString(R.string.no_description) : description );
        }

		// artists and album
		String artistsAndAlbums = "";
		boolean showArtistInfo = artistsAndAlbums.length() > 0;
	    TextView artistsHeading = (TextView) findViewById(R.id.artist_heading);
	    View artistLine = findViewById(R.id.artist_line);
	    TextView artistsText = (TextView) findViewById(R.id.artist_text);
	    if (showArtistInfo)
	    {
	        if (artistsHeading != null)
	        {
	    		artistsHeading.setVisibility(View.VISIBLE);
	        }
	        if (artistLine != null)
	        {
	    		artistLine.setVisibility(View.VISIBLE);
	        }
	        if (artistsText != null)
	        {
	        	artistsText.setText( artistsAndAlbums );
		    	artistsText.setVisibility(View.VISIBLE);
	        }
	    }
	    else
	    {
	        if (artistsHeading != null)
	        {
	    		artistsHeading.setVisibility(View.GONE);
	        }
	        if (artistLine != null)
	        {
	    		artistLine.setVisibility(View.GONE);
	        }
	        if (artistsText != null)
	        {
	        	artistsText.setVisibility(View.GONE);
	        }
	    }
		
		// update status (also prevents a status message remaining from the last item)
		refreshStatus(item.uri);
		// Any download bar left over from the previous track is hidden unless this track is
		// downloading right now.
		if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING)
		{
			hideDownloadProgress();
		}
		
		// restore progress from cache
		restoreProgress(item.uri);

		// save duration
        if (item.duration > 0)
        {
			setTotalTime( TimeFormatter.formatSeconds(item.duration) );
        	
	        // set the seekbar maximum as well
	        if (getSeekBar() != null)
	        {
	        	// The item duration is in seconds and the seekbar works in milliseconds. For
	        	// example, 1800 s gives a max of 1800000.
	        	seekBar.setMax( item.duration * 1000 );
	        }
		}
        
        // update goto ActionBar item
        updateGotoItem();
        
        // also update download items in the ActionBar
        updateDownloadItems();
        
	    // sync activity appearance with playback state
	    syncPlaybackState();
	    
    	String name = getActivityTitleForAnalytics();
    	String label = "Podcast (" + Analytics.getAppName(this, analyticsId) + ")"; 
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	// syncPlaybackState
	
	private void syncPlaybackState()
	{
    	// The service's overall state is used here, even when it is on another track.
    	if (audioService == null)
    		return;
    	
    	// set play buttons
    	updatePlayButtons( audioService.isPlaying() );

    	// sync up controller with audioService state
    	AudioService.PlaybackState state = audioService.getPlaybackState();
        // This mirrors the STATE_CHANGED handling in AudioServiceReceiver, so a freshly loaded
        // track looks the same as one updated by a broadcast.
        if (state == AudioService.PlaybackState.Playing)
        {		
        	// ensure seekbar and total time
        	// are properly setup
        	setupSeekBar();
        	
            // set status
        	startBlinking();
        	setStatusText( resolveStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING) );
        }
        else if (state == AudioService.PlaybackState.Paused)
        {
        	stopBlinking();
        	setStatusText(CacheItem.CacheStatus.PAUSED);
        }
        else if (state == AudioService.PlaybackState.Stopped)
        {
        	resetSeekBar();
        	startBlinking();
        	setStatusText( resolveStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED) );
        }
        else if (state == AudioService.PlaybackState.Preparing)
        {
        	startBlinking();
        	
            // inform about buffering state
        	if (playlist == null)
        		return;
        	AudioItem item = playlist.getItem(trackIndex);
        	if (item !=  null)
        	{
        		String url = item.uri;
        		if (item.isRemote()  &&
        			(audioCacheService == null  ||  !audioCacheService.isFileAvailable(url)))
        		{
        			setStatusMessage( getString(R.string.buffering) );
        		}
        	}
        }
	}
	
    
	////////////////////////////////////////////////////////////////////////////
	// restoreProgress
    
	/**
     * Restores the display progress so that the seekbar is positioned
     * at the url's previous progress value. 
     * 
     * @param url
     */
    private void restoreProgress (String url)
    {
		// restore pause position
		if (audioCacheService != null)
		{
			int progress = audioCacheService.getProgress(url);
			// A stored progress of zero or less leaves the seekbar as it is.
			if (progress > 0  &&
				getSeekBar() != null)
			{
  				seekBar.setProgress( progress );
  				setCurrentTime( TimeFormatter.formatMillis(progress) );
			}
		}
    }


	////////////////////////////////////////////////////////////////////////////
	// resetSeekBar
    
    /**
     * Resets seekbar to zero position.
     */
    private void resetSeekBar()
    {
		// clear play progress and time_current
       	if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
       		seekBar.setProgress(0);
       	setCurrentTime("0:00");
    }

    
	////////////////////////////////////////////////////////////////////////////
	// updateGotoItem
    
    /**
     * Update visibility of goto ActionBar item.
     */
    private void updateGotoItem()
    {
    	// if no goto item then we don't need to do anything at all
    	if (gotoCurrentItem == null)
    		return;

    	// update goto current ActionBar item
    	boolean visible = gotoCurrentItem.isVisible();
    	// The goto item is shown when the service plays this playlist on a track other than the
    	// one displayed.
    	boolean show = audioService != null  &&  
    				   trackIndex != -1  &&  
    				   isPlaylistPlaying()  &&
    				   !isCurrentTrack();
    	// The menu is rebuilt only when the visibility actually changes, so repeated calls do not
    	// invalidate it every time.
    	if (visible != show)
    	{
    		// refresh menu
    		gotoCurrentItem.setVisible(show);
    		supportInvalidateOptionsMenu();
    	}
    }
    

	////////////////////////////////////////////////////////////////////////////
	// updateDownloadItems
    
    /**
     * Update visibility of download ActionBar items.
     */
    private void updateDownloadItems()
    {
		// needed to update action bar
		boolean invalidate = false;

		// Without a cache service or a playlist, all download items are hidden.
		if (audioCacheService == null  ||  
			playlist == null)
		{
			// hide download items
			if (downloadItem != null  &&  downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null  &&  cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null  &&  deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				invalidate = true;
			}

			// refresh the menu if anything changed
			if (invalidate)
				supportInvalidateOptionsMenu();
			return;
		}
		
		// get current item
        String url = getCurrentFile();
		AudioItem item = playlist.getItem(trackIndex);

		// ensure that track is downloadable at all
		boolean isDownloadable = item != null  &&  item.isRemote()  &&
						 		 !audioCacheService.isFileAvailable(url);

		// download
        if (downloadItem != null)
        {
        	boolean visible = downloadItem.isVisible();
        	boolean show = isDownloadable  &&  
        				   canDownload( url );
        	if (visible != show)
        	{
	        	// update menu item
        		downloadItem.setVisible(show);
        		invalidate = true;
        	}
        }
        
        
        // cancel download
        if (cancelDownloadItem != null)
        {
        	boolean visible = cancelDownloadItem.isVisible();
        	boolean show = isDownloadable  &&  
        				   isDownloading( url );
        	if (visible != show)
        	{
	        	// update menu item
    			cancelDownloadItem.setVisible(show);
	        	invalidate = true;
        	}
        }


		// delete
		if (deleteItem != null)
		{
			boolean visible = deleteItem.isVisible();
			boolean show = item != null  &&  item.isRemote()  &&  
						   audioCacheService.isFileAvailable(getCurrentFile());
			if (visible != show)
			{
	        	// update menu item
    			deleteItem.setVisible(show);
	        	invalidate = true;
			}
		}
    	
    	// optionally update menu
    	if (invalidate)
    	{
    		supportInvalidateOptionsMenu();
    	}
    }

    private boolean canDownload (String url)
	{
    	// not if we have no such service
		if (audioCacheService == null) 
			return false;
		
		// check statuses that preclude a new download
		CacheItem.CacheStatus status = audioCacheService.getStatus(url);
		// No new download while the file is queued, downloading, already downloaded or playing.
		return status != CacheItem.CacheStatus.QUEUED  &&  
			   status != CacheItem.CacheStatus.DOWNLOADING  &&
			   status != CacheItem.CacheStatus.DOWNLOADED  &&  
			   status != CacheItem.CacheStatus.PLAYING;
	}

    private boolean isQueuedOrDownloading (String url)
	{
    	// not if we have no such service
		if (audioCacheService == null) 
			return false;
		
		// check for queued or active download
		CacheItem.CacheStatus status = audioCacheService.getStatus(url);
		// Queued counts as cancellable as well as an active download.
		return status == CacheItem.CacheStatus.QUEUED  ||
			   status == CacheItem.CacheStatus.DOWNLOADING;
	}

    private boolean isDownloading (String url)
	{
    	// not if we have no such service
		if (audioCacheService == null) 
			return false;
		
		// check for active download
		CacheItem.CacheStatus status = audioCacheService.getStatus(url);
		return status == CacheItem.CacheStatus.DOWNLOADING;
	}


	////////////////////////////////////////////////////////////////////////////
	// refreshStatus
    
    private void refreshStatus (String url)
    {
		if (audioCacheService != null)
		{
		    CacheItem.CacheStatus status = audioCacheService.getStatus(url);
		    setStatusText(status);
		}
    }


	////////////////////////////////////////////////////////////////////////////
	// hideDownloadProgress
    
    private void hideDownloadProgress ()
    {
		// hide the downloadProgress control
    	if (downloadProgress == null)
    		downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
    }
    
    
	////////////////////////////////////////////////////////////////////////////
	// getCacheStatus
    
    /**
     * Returns the status of a given URL
     * 
     * @param url
     * @return status
     */
    private CacheItem.CacheStatus getCacheStatus (String url)
    {
          if (audioCacheService != null)
          {
                 return audioCacheService.getStatus(url);
          }
          else
          {
                 // NONE stands for "no known status". resolveStatus replaces it with the caller's
                 // default.
                 return CacheItem.CacheStatus.NONE;
          }
    }
    

	////////////////////////////////////////////////////////////////////////////
	// resolveStatus

    /**
     * Returns a download status for a given URL, or if no such status exists,
     * the defaultStatus.
     * 
     * @param url
     * @param defaultStatus
     * @return status
     */
    private CacheItem.CacheStatus resolveStatus (String url, CacheItem.CacheStatus defaultStatus)
    {
          // get downloaded status for current URL
          CacheItem.CacheStatus status = getCacheStatus(url);
          // For example, resolveStatus(url, PLAYING) gives DOWNLOADED for a cached file and
          // PLAYING for a file the cache does not know.
          if (status == CacheItem.CacheStatus.NONE)
                 return defaultStatus;
          else
                 return status;
    }


	////////////////////////////////////////////////////////////////////////////
	// applyToolbarColor
    
    private void applyToolbarColor (int swatchTint)
    {
		// set tint 
		if (swatchTint == -1)
		{
	        // get theme id
			int toolbarThemeId = ThemeUtils.getAttributeResourceId(Podcast7148_Episode.this, R.attr.toolbar_theme);
					
			// set toolbar tint from theme
			if (toolbarThemeId != 0)
			{
				// get toolbar style
				int themeTextColor = ThemeUtils.getThemeColor(Podcast7148_Episode.this, toolbarThemeId);
				
				// get toolbar color
				toolbarTint = ThemeUtils.toColor(themeTextColor);
			}
		}
		else
		{
			// (use swatch color)
			toolbarTint = swatchTint;
		}

		// apply tint to playback controls
		// (null checks are important, since other layouts may lack these)
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null)
		{
			image.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null)
		{
			image.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}

		// tint TextViews
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(toolbarTint);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
		{
			textView.setTextColor(toolbarTint);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(toolbarTint);
		}
		
		// & apply tint to elements in the episode_header
		textView = (TextView) findViewById(R.id.track_text);
        if (textView != null)
        	textView.setTextColor(toolbarTint);
		textView = (TextView) findViewById(R.id.date_text);
        if (textView != null)
        	textView.setTextColor(toolbarTint);
	}
    
    
	////////////////////////////////////////////////////////////////////////////
	// onToolbarSwatchReady
    
    @Override
    protected void onToolbarSwatchReady (int theWindowColor, int theFontColor)
    {
    	// changed window and toolbar color?
		if (theWindowColor != -1)
		{
	    	// remember new color
	    	toolbarColor = theWindowColor;
			
			// paint control and header backgrounds
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		
		// changed text color?
		applyToolbarColor(theFontColor);
    }
    
    
	////////////////////////////////////////////////////////////////////////////
	// setCurrentTime
    
    private void setCurrentTime (String time)
    {
      	// The TextView is looked up lazily and kept for later calls. It stays null if the layout
      	// has no such view.
      	if (timeCurrent == null)
      		timeCurrent = (TextView) findViewById(R.id.time_current);
      	if (timeCurrent != null)
      		timeCurrent.setText(time);
    }
    
    
	////////////////////////////////////////////////////////////////////////////
	// setTotalTime
    
    private void setTotalTime (String time)
    {
      	if (timeTotal == null)
      		timeTotal = (TextView) findViewById(R.id.time_total);
      	if (timeTotal != null)
      		timeTotal.setText(time);
    }
    

	////////////////////////////////////////////////////////////////////////////
	// stopBlinking
    
    private void stopBlinking()
    {
    	// Stopping does not restore visibility. A blink stopped on its hidden phase leaves the
    	// time invisible until startBlinking or the next toggle.
    	if (blinkController != null)
    	{
    		blinkController.stop();
    	}
    }

	private void startBlinking()
	{
    	// This does nothing until timeCurrent has been looked up, which happens in setCurrentTime.
    	if (blinkController != null  &&  timeCurrent != null)
    	{
    		blinkController.start();
    		timeCurrent.setVisibility(View.VISIBLE);
    	}
	}
	
	private BlinkController  blinkController = new BlinkController(
		new Runnable() {
			@Override
		    public void run() 
		    {
				// toggle current blink state
				if (timeCurrent != null)
				{
					// Each tick shows or hides the time and flips the flag for the next tick.
					timeCurrent.setVisibility(
						blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
		    }
		});
	
	
	////////////////////////////////////////////////////////////////////////////
	// Timer task

    // this is the task that updates our time progress every second
    private Runnable progressUpdater = new Runnable() 
    {
        @Override
        public void run() 
        {
        	// A null seekBar (cleared in onStop) ends the polling chain.
        	if (seekBar == null  ||  audioService == null)
        		return;
        	
        	// Neither playing nor paused means the chain stops here without touching the display.
        	if (!(audioService.isPlaying() ||
                  audioService.isPaused()))
        	{
        		// neither playing nor paused
        		return;
        	}
        	
            // make sure audioservice is actually active for current item
  		    boolean isPlayingCurrent = playlist != null  &&
                                       playlist.isSamePlaylist(audioService.getPlaylist())  &&
                                       audioService.trackIndex == trackIndex;
            // The display updates only when the service is on the shown track. The chain still
            // reschedules itself below either way.
            if (isPlayingCurrent)
            {
	            int position = audioService.getCurrentPosition();
	            // Positions of zero or less show as 0:00.
	            if (position > 0)
	            {
	            	// show position
	            	seekBar.setProgress(position);
	            	setCurrentTime( TimeFormatter.formatMillis(position) );
	            }
	            else
	            {
	            	// clear progress display
	            	seekBar.setProgress(0);
	            	setCurrentTime("0:00");
	            }
            }
            
            // and re-run after one second ...
            if (audioService.isPlaying())
            	seekBar.postDelayed(this, 1000);
        }
    };  
}
