/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread. It reports
 * progress as a status saved in SharedPreferences and reports results as local broadcasts.
 * onHandleIntent picks a path by action: load runs loadPlaylist then handlePlaylistLoaded; expand
 * builds a PlaylistExpander from string-array resources and may chain into savePlaylist; save
 * writes currentPlaylist. The static currentPlaylist is shared with callers, and the service
 * replaces it only after a successful load or expand. Cancel is handled in onStartCommand on the
 * main thread, so it can flag the loader or expander while the worker is still busy, which is why
 * those fields are volatile.
 */
package com.solvovel.weymouthNT;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast7146_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance for as long as the process lives; expand and
	 * save both read it, so a load must succeed first or they end in ERROR_EXPANDING or
	 * ERROR_SAVING.
	 */
	private static Playlist currentPlaylist = null;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
    /**
     * Written on the worker thread and cancelled from the main thread; load and save each put a
     * new loader here, so it always refers to the latest one.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirrors the last value passed to setStatus; sendErrorBroadcast and the not-loaded broadcast
	 * send its name, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by ACTION_CANCEL and not reset anywhere in this class, so every later load or expand
	 * handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Podcast7146_PlaylistManager() {
		super("Podcast7146_PlaylistManager");
	}

	/**
	 * Creates an intent for this service that loads the given playlist file
	 * without any age limit.
	 */
	static Intent createLoadIntent(Context context, String listFilename) {
		Intent intent = new Intent(ACTION_LOAD, 
				null,context, Podcast7146_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, listFilename);
		// A max age of 0 turns off the staleness check, because loadPlaylist compares file age
		// only when the limit is above 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * If the playlist is loading or expanding it will be stopped.
	 */
	@Override
	public void onDestroy() {
		if (status!=PlaylistStatus.SAVING) { // a save is never cancelled
			if (playlistStorage!=null && 
					(playlistStorage.isPending() || playlistStorage.isRunning())) {
				playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Unlike the loader, the expander is cancelled whatever the status is.
		if (playlistExpander!=null && 
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before super queues the intent, so a cancel reaches a loader or expander that
		// is already running; the cancel intent is still queued and does nothing in
		// onHandleIntent.
		if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStorage!=null) {
				playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander!=null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent==null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Intents from createLoadIntent always carry 0, so this default applies only to
			// intents built elsewhere.
			final long maxAgeMilliSecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS); // 24 hours
			if (filename==null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null); // bad filename
			} else {
				final Playlist pl =
						loadPlaylist(filename, maxAgeMilliSecs);
				// Checked only after loadPlaylist returns, so a cancelled load replaces whatever
				// status it set; playlistExpander may be left over from an earlier expand, so its
				// cancelled state also counts here.
				if (cancelled || 
						(playlistStorage!=null && playlistStorage.isCancelled()) ||
						(playlistExpander!=null && playlistExpander.isCancelled())
						) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null); // cancelled
				} else {
					if (pl!=null) {
						handlePlaylistLoaded(pl, filename);
					} else { // couldn't load for some reason
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING if the loader was cancelled or failed
						// without an exception. It is sent so that receivers can tell why the load
						// failed.
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
						return;
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// loads the expansion data from the resource id's provided
			setStatus(PlaylistStatus.EXPANDING);
			// Takes a local copy of the shared playlist so the rest of the branch works on a
			// single instance.
			Playlist pl = currentPlaylist;
			if (pl==null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING); // not loaded
				sendErrorBroadcast(null, null); // not loaded
				return;
			}
			// Kept apart from the expanded result so that the error and cancel broadcasts can
			// still name the playlist.
			String expandedPlaylistId = pl.id; // in case of cancelled or error
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = 
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			String filenameAfterExpanding = intent.getStringExtra(EXTRA_FILENAME);
			// if expand then save, filename of playlist specified in extra
			boolean saveAfterExpanding = 
					!"".equals(filenameAfterExpanding) &&
            		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expanded = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING); // already cancelled
                sendErrorBroadcast(null, pl.id); // cancelled
				return;
			} else {
				if (pl==null) {
					expanded = null; // no playlist to expand
				} else {
					Resources res = getResources();
	        		if (res==null) {
	        			expanded = null;
	        		} else {
	            		// Stored in the field, not a local, so that onStartCommand and onDestroy
	            		// can cancel it while expand runs.
	            		playlistExpander = new Playlist.PlaylistExpander(
	            				pl.id, pl.title);
	            		if (playlistExpander==null) {
	            			expanded = null;
	            		} else {
	            			String[] tracks = res.getStringArray(filesResId);
	            			String[] titles = res.getStringArray(titlesResId);
	            			String[] descriptions = 
	            					res.getStringArray(descriptionsResId);
	            			String[] trackTypes = 
	            					res.getStringArray(trackTypesResId);
	            			// The expander takes the advance type, modes and detail screen from the
	            			// loaded playlist so the expanded playlist keeps them.
	            			final Playlist.PlaylistExpander expander = this.playlistExpander;
	            			expander.advanceType = pl.advanceType;
	            			expander.shuffleMode = pl.shuffleMode;
	        				expander.repeatMode = pl.repeatMode;
	        				expander.detailActivityClassName = pl.detailActivityClassName;
	            			// The arrays go to expand in the order files, titles, descriptions,
	            			// track types.
	            			expanded = expander.
	            					expand(tracks, titles, descriptions, trackTypes).build();
	            		}
	        		}
				}
			}
    		// Checked after expand returns, so a cancel during expansion discards the result and
    		// currentPlaylist keeps the unexpanded playlist.
    		if (playlistExpander!=null && playlistExpander.isCancelled()) {
    			// cancelled during processing
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, expandedPlaylistId); // cancelled
        		return;
    		}
        	if (expanded!=null) { // broadcast and optionally save
        		setStatus(PlaylistStatus.EXPANDED);
        		// AudioService receives the playlist that was expanded, before
        		// handlePlaylistExpanded replaces currentPlaylist with the expanded one.
        		AudioService.onPlaylistExpanded(pl);
        		handlePlaylistExpanded(expanded, filenameAfterExpanding, saveAfterExpanding);
        	} else { // couldn't expand
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, expandedPlaylistId);
        		return;
        	}
		} // ACTION_EXPAND
		else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again after its argument checks, or ERROR_SAVING if they
			// fail.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves the shared playlist; if nothing has been loaded it is null, and savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} // ACTION_SAVE
		else if (ACTION_CANCEL.equals(action)) {
			// The cancel work already ran in onStartCommand.
			; // nothing to do
		}
	} // onHandleIntent

	/**
	 * Keeps the field and the saved value in step so that readStatus in other components sees what
	 * the service last set.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusToPrefs(STATUS_KEY, status);
	}

	private static final String STATUS_KEY = "STATUS";
	private void saveStatusToPrefs(String key, PlaylistStatus status) {
		// The preferences name must match the one in readStatus, or readers would see UNKNOWN.
		final SharedPreferences prefs = getSharedPreferences(
				"com.solvovel.weymouthNT.Podcast7146.PlaylistManager",
				MODE_PRIVATE);
		if (prefs!=null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.solvovel.weymouthNT.Podcast7146.PlaylistManager",
				MODE_PRIVATE);
		// Stays UNKNOWN when setStatus has never stored a value.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (prefs!=null && prefs.contains(STATUS_KEY)) {
			final String sStatus = prefs.getString(STATUS_KEY, 
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(sStatus);
		}
		return status;
	}

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage==null) {
            return null;
        }
        Playlist playlist = null;
        try {
        	// Taken before loading, so the age is measured from the start of the load.
        	final long now = System.currentTimeMillis();
        	playlistStorage.load(this, filename);
        	if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
        		final long fileAge = now-playlistStorage.savedTimeMillis;
        		// Example: with the 86,400,000 ms default and a file saved 30 hours ago, fileAge
        		// is 108,000,000, which is over the limit, so the load gives STALE and null. A
        		// saved time in the future makes fileAge negative and is also stale.
        		if (maxAgeMilliSecs>0 && (fileAge<0 || fileAge>maxAgeMilliSecs)) {
        			setStatus(PlaylistStatus.STALE);
        			return null;
        		}
        		playlist = playlistStorage.getPlaylist(this);
        		setStatus(PlaylistStatus.FRESH);
        		// AudioService is told before handlePlaylistLoaded makes this the current
        		// playlist.
        		AudioService.onPlaylistLoaded(playlist);
        	}
        } catch (FileNotFoundException e) {
        	setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            // something went wrong reading the file
        	e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

	/**
	 * Used by ACTION_SAVE and after an expand. Because the status is SAVING while it runs,
	 * onDestroy leaves this loader alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist==null ||
    			filename==null || 
    			"".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		sendErrorBroadcast(filename, null);
    		return;
    	}
        setStatus(PlaylistStatus.SAVING);
		// Replaces any loader left from a load, so a later cancel acts on this save loader
		// instead.
		playlistStorage = new Playlist.PlaylistLoader(playlist);
		if (playlistStorage==null) {
			return;
		}
		try {
			playlistStorage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Sent only once save returns without an IOException.
			sendSavedBroadcast(filename);
		} catch (IOException e) {
            e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
    }
    
	private void sendSavedBroadcast(String filename) {
		Intent broadcast;
		broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

    
	/**
	 * Filename and playlist id are added only when non-null, so receivers must allow either one to
	 * be missing.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcast;
		broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId!=null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

    /**
     * Reads the saved status rather than the field, so it works from any component without a
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	final PlaylistStatus status = readStatus(contextWrapper);
        return status==PlaylistStatus.LOADING ||
        		status==PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	final PlaylistStatus status = readStatus(contextWrapper);
        return status==PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	final PlaylistStatus status = readStatus(contextWrapper);
        return status==PlaylistStatus.SAVING ||
        		status==PlaylistStatus.EXPANDING;
    }
    
	private void handlePlaylistLoaded(Playlist playlist, String filename) {
		if (playlist!=null) {
			Intent broadcast;
			broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so receivers that call getCurrentPlaylist see the new playlist.
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	/**
	 * currentPlaylist is replaced before the expanded broadcast, and the optional save runs after
	 * it, so receivers see EXPANDED and then a SAVED or error broadcast.
	 */
	private void handlePlaylistExpanded(Playlist expanded, String filename, boolean andSave) {
        if (expanded!=null) {
            Intent broadcast;
            broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expanded;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            broadcastManager.sendBroadcast(broadcast);
        }
        if (andSave) {
        	savePlaylist(expanded, filename);
        }
	}


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    
    /**
     * Actions and broadcasts use this prefix; the extras use their own literal prefix.
     */
    public static String getActionPrefix() {
    	return "com.solvovel.weymouthNT.Podcast7146.PlaylistManager.";
    }
    
    // actions
    public static final String ACTION_LOAD = 
        getActionPrefix()+"action.LOAD";
    public static final String ACTION_SAVE = 
        getActionPrefix()+"action.SAVE";
    public static final String ACTION_EXPAND =
    		getActionPrefix()+"action.EXPAND";
    public static final String ACTION_CANCEL =
    		getActionPrefix()+"action.CANCEL";
    
    // broadcasts
    public static final String BROADCAST_ERROR =
    		getActionPrefix()+"broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = 
        getActionPrefix()+"broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
            getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = 
            getActionPrefix()+"broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
            getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";

    // extras
    public static final String EXTRA_FILENAME = 
        "com.solvovel.weymouthNT.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.solvovel.weymouthNT.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = 
		"com.solvovel.weymouthNT.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = 
    	"com.solvovel.weymouthNT.PlaylistManager.extra.STATUS";
    
    // playlist expanding only (extras)
    public static final String EXTRA_FILES_RES_ID =
    		"com.solvovel.weymouthNT.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
    		"com.solvovel.weymouthNT.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
    		"com.solvovel.weymouthNT.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
    		"com.solvovel.weymouthNT.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
    		"com.solvovel.weymouthNT.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // defaults (1 day)
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24*3600*1000l;

}
