/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * by local broadcast. onHandleIntent dispatches on the intent action: load reads a saved file
 * through PlaylistLoader and checks its age, expand builds a new playlist from four string-array
 * resources on top of the static loadedPlaylist and can save it afterwards, and save writes
 * loadedPlaylist. Each step records a PlaylistStatus in the volatile field and in
 * SharedPreferences, so other components can query progress through readStatus and the is…
 * helpers. Cancel is handled in onStartCommand on the main thread, so it can reach a loader or
 * expander that the worker is still running.
 */
package com.solvovel.weymouthNT;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.solvovel.weymouthNT.Playlist.PlaylistExpander;
import com.solvovel.weymouthNT.Playlist.PlaylistLoader;
import com.solvovel.weymouthNT.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast7148_PlaylistManager extends IntentService 
{
	/**
	 * Written on the main thread by onStartCommand and read by the worker thread in
	 * onHandleIntent, so it is volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value written to preferences; broadcasts copy it into EXTRA_STATUS, and
	 * onDestroy reads it to leave a save running.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and expander are replaced for each job and kept in fields so cancel and onDestroy
	 * can reach them from the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * Shared by every instance and by getCurrentPlaylist and setCurrentPlaylist; it is the input
	 * to expand and save and is replaced when a load or expand result is broadcast.
	 */
	private static Playlist loadedPlaylist;
	
	public Podcast7148_PlaylistManager() 
	{
		super("Podcast7148_PlaylistManager");
		
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// stop unfinished work, unless a save is in progress
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so cancel takes effect while
	 * onHandleIntent is busy with an earlier job. The cancel intent is still passed to super and
	 * queued, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null) loader.state = LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// stopSelf() with no start id stops the service even if intents are queued, which
				// leads to onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit; createLoadIntent passes 0, which loads
				// regardless of age.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (fileName != null && !"".equals(fileName))
				{
		            final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
		            // Cancellation is checked before the result, so a playlist that finished
		            // loading is dropped if cancel arrived meanwhile.
		            if (cancelled 
		            		|| (loader != null && loader.isCancelled()) 
		            		|| (expander != null && expander.isCancelled()))
		            {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(fileName, null);
		            }
		            else if (playlist != null)
		            {
	    	    		//broadcast playlist
			            broadcastPlaylist(PLAYLIST_LOADED, fileName, playlist);
		            }
					else
					{
			    		// Reached when the load returned nothing without a cancel. The status is
			    		// whatever loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING,
			    		// so receivers can tell a stale file from a missing one.
			    		Intent broadcastIntent = new Intent();
			    		broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
			    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			    		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a concurrent setCurrentPlaylist cannot swap the
				// playlist partway through the expand.
				final Playlist playlist = loadedPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				// loadedPlaylist may have been cleared through setCurrentPlaylist()
				if (playlist != null)
				{
					playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty name is excluded here; a null name still passes, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		            // A cancel that arrived before expansion starts skips all resource work.
		            if (cancelled)
		            {
		            	expandedPlaylist = null;
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlist.id);
		            	return;
		            }
		            else if (playlist != null)
					{
		        		Resources resources = getResources();
		        		if (resources != null) 
		        		{
							expander = new PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								final String[] filesArray = resources.getStringArray(filesResId);
								final String[] titlesArray = resources.getStringArray(titlesResId);
								final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
			            		// The source playlist's playback settings are copied so the
			            		// expanded playlist keeps them.
			            		expander.advanceType = playlist.advanceType;
			            		expander.shuffleMode = playlist.shuffleMode;
			            		expander.repeatMode = playlist.repeatMode;
			            		expander.detailActivityClassName = playlist.detailActivityClassName;
			            		expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
		        		}
					}
					// A cancel during expansion wins over any result the expander produced.
					if (expander != null && expander.isCancelled())
        			{
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlist.id);
        			}
        			else if (expandedPlaylist != null)
					{
			        	setStatus(PlaylistStatus.EXPANDED);
			        	// AudioService is given the source playlist, while the broadcast carries
			        	// the expanded one.
			        	AudioService.onPlaylistExpanded(playlist);
			            if (expandedPlaylist != null) broadcastPlaylist(PLAYLIST_EXPANDED, null, expandedPlaylist);
			        	
		        		// The save runs after the broadcast, so status moves EXPANDED, then
		        		// SAVING, then SAVED or ERROR_SAVING.
		        		if (saveAfterExpanding) savePlaylist(expandedPlaylist, fileName);
					}
					else
					{
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, playlist.id);
					}
				}
				else
				{
	            	// Reached when there was no current playlist, so playlistId is still null and
	            	// the error broadcast carries no id.
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever loadedPlaylist holds now; a null playlist ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand()
			}
		}
	}

	/**
	 * Builds the intent to pass to startService for a load, with the age check turned off.
	 */
	static Intent createLoadIntent(final Context packageContext, final String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, packageContext, Podcast7148_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// zero disables the age check
		return intent;
	}
	
    /**
     * Returns null unless the file loads and passes the age check. If the loader is cancelled or
     * fails without throwing, status stays LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long playlistMaxAgeMillisecs)
    {
    	Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null)
        {
	        try 
	        {
	    		// The time is taken before loading, so load time does not count toward the age.
	    		final long now = System.currentTimeMillis();
	    		loader.load(this, fileName);
	    		if (!loader.isCancelled() && !loader.hasFailed())
	    		{
		    		// Example with the default limit: a file saved 25 hours ago gives 90,000,000
		    		// ms, above 86,400,000, so status becomes STALE and null is returned. A
		    		// negative age, from a saved time in the future, is treated as stale too.
		    		long playlistAgeMillisecs = now - loader.savedTimeMillis;
		    		// a saved playlist that is too old is reported as stale
		    		if (playlistMaxAgeMillisecs > 0 
		    				&& (playlistAgeMillisecs < 0 
		    						|| playlistAgeMillisecs > playlistMaxAgeMillisecs))
		    		{
		            	setStatus(PlaylistStatus.STALE);
		    		}
		    		else
		    		{
			            playlist = loader.getPlaylist(this);
		            	setStatus(PlaylistStatus.FRESH);
		            	AudioService.onPlaylistLoaded(playlist);
		    		}
	    		}
	        }
	        catch (FileNotFoundException e) 
	        { 
	        	setStatus(PlaylistStatus.NOT_FOUND); 
	        } 
	        catch (IOException e) 
	        { 
	        	e.printStackTrace(); 
	        	setStatus(PlaylistStatus.ERROR_LOADING); 
	        }
        }
    	return playlist;
    }

    // called after expanding, or for the save action
    private void savePlaylist(final Playlist playlist, final String fileName)
    {
    	// A null playlist or a null or empty name skips to ERROR_SAVING and an error broadcast.
    	if (playlist != null && fileName != null && !"".equals(fileName))
    	{
    		setStatus(PlaylistStatus.SAVING);
	        // Replaces the loader field, so while status is SAVING, onDestroy leaves this loader
	        // alone.
	        loader = new PlaylistLoader(playlist);
	        if (loader == null) return;
	        try
			{
				loader.save(this, fileName);
				
	        	setStatus(PlaylistStatus.SAVED);
	        	broadcastPlaylistSaved(fileName);
	        	// Returning here skips the error reporting at the end.
	        	return;
			}
			catch (IOException e) 
			{ 
				e.printStackTrace(); 
			}
    	}
       setStatus(PlaylistStatus.ERROR_SAVING);
       broadcastError(fileName, null);
    }

    
    /**
     * Reads the persisted status, so it works from any component holding a context, even while the
     * service is not running; without a stored value it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS))
        {
        	String statusText = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
        	status = PlaylistStatus.valueOf(statusText);
        }
        return status;
    } 
    
    private void setStatus(final PlaylistStatus status)
    {
    	this.status = status;
    	// commit() writes synchronously, so a readStatus right after sees the new value.
    	saveStatus(STATUS, status);
    }
    
    private void saveStatus(final String key, PlaylistStatus status)
    {
        SharedPreferences preferences = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (preferences != null) 
        {
        	SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) 
            {
	            editor.putString(key, status.name());
	            editor.commit();
        	}
        }
    }
    
    /**
     * The status extra comes from the field at send time, so callers set the status first.
     */
    private void broadcastError(String fileName, String playlistId)
    {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylist(String action, String fileName, Playlist playlist)
    {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaced before receivers are notified, so a receiver calling getCurrentPlaylist gets
        // this playlist.
        Podcast7148_PlaylistManager.loadedPlaylist = playlist;
        if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
        // The playlist itself is not put in the intent; receivers fetch it through
        // getCurrentPlaylist.
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fileName)
    {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() 
    { 
    	return loadedPlaylist; 
    }
    
    static void setCurrentPlaylist(Playlist playlist) 
    { 
    	Podcast7148_PlaylistManager.loadedPlaylist = playlist; 
    }
    
    /**
     * Both helpers read the persisted status rather than the instance field, so they need no
     * service instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) 
    { 
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) 
    { 
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
    }

    static boolean isExpanding(final ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }
    
    private static final String ACTION_LOAD = "com.solvovel.weymouthNT.Podcast7148.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.solvovel.weymouthNT.Podcast7148.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.solvovel.weymouthNT.Podcast7148.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.solvovel.weymouthNT.Podcast7148.PlaylistManager.action.CANCEL";

    private static final String PLAYLIST_LOADED = "com.solvovel.weymouthNT.Podcast7148.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.solvovel.weymouthNT.Podcast7148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.solvovel.weymouthNT.Podcast7148.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "com.solvovel.weymouthNT.Podcast7148.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "com.solvovel.weymouthNT.Podcast7148.PlaylistManager.broadcast.ERROR";
    
    private static final String EXTRA_PLAYLIST_ID = "com.solvovel.weymouthNT.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.solvovel.weymouthNT.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.solvovel.weymouthNT.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.solvovel.weymouthNT.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.solvovel.weymouthNT.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solvovel.weymouthNT.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solvovel.weymouthNT.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solvovel.weymouthNT.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.solvovel.weymouthNT.PlaylistManager.extra.STATUS";

    /**
     * TAG names the preferences file and STATUS is the key that holds the status name.
     */
    static final String STATUS = "STATUS";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 24L*60L*60L*1000L;	// 1 day
    static final String TAG = "com.solvovel.weymouthNT.Podcast7148.PlaylistManager";

    /**
     * The action and broadcast names above start with this prefix; the extra keys do not.
     */
    public static String getActionPrefix() { return "com.solvovel.weymouthNT.Podcast7148.PlaylistManager."; }
}
