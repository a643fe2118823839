/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL intents. Each step records a PlaylistStatus twice: in a volatile field
 * that the broadcasts read, and in a private SharedPreferences file that readStatus and its
 * helpers read from other components. Results go out as local broadcasts. The static
 * currentPlaylist is shared state: EXPAND reads it as its source, SAVE writes it, and successful
 * load and expand broadcasts replace it. CANCEL is handled in onStartCommand on the main thread
 * before queuing, and sets flags that the worker checks after a load or expand returns.
 */
package com.solvovel.weymouthNT;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast7147_PlaylistManager extends IntentService {

	/**
	 * The trailing dot matters: readStatus and putStatusPref drop this last character to name the
	 * preferences file, so both must keep using the same expression.
	 */
	private final static String ACTION_PREFIX = "com.solvovel.weymouthNT.Podcast7147.PlaylistManager.";
	protected static final String ACTION_LOAD 				= ACTION_PREFIX + "action.LOAD";
	protected static final String ACTION_CANCEL 			= ACTION_PREFIX + "action.CANCEL";
	protected static final String ACTION_EXPAND 			= ACTION_PREFIX + "action.EXPAND";
	protected static final String ACTION_SAVE				= ACTION_PREFIX + "action.SAVE";
	protected static final String BROADCAST_PREFIX			= ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED 	= BROADCAST_PREFIX + "PLAYLIST_LOADED";	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";	
	public static final String BROADCAST_PLAYLIST_EXPANDED 	= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";	
	private static final String BROADCAST_PLAYLIST_SAVED 	= BROADCAST_PREFIX + "PLAYLIST_SAVED";	
	public static final String BROADCAST_ERROR 				= BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_PREFIX 				= "com.solvovel.weymouthNT.PlaylistManager.extra.";	
	protected static final String EXTRA_FILENAME			= EXTRA_PREFIX 		+ "FILENAME";	
	protected static final String EXTRA_MAX_AGE				= EXTRA_PREFIX 		+ "MAX_AGE_MILLISECS";
	protected static final String EXTRA_STATUS				= EXTRA_PREFIX 		+ "STATUS";	
	private static final String EXTRA_PLAYLIST_ID			= EXTRA_PREFIX 		+ "PLAYLIST_ID";	
	protected static final String EXTRA_FILES_RES_ID		= EXTRA_PREFIX 		+ "FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID		= EXTRA_PREFIX 		+ "TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX 		+ "DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX 		+ "TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING= EXTRA_PREFIX 		+ "SAVE_AFTER_EXPANDING";
	private static final String PREF_KEY_STATUS 			= "STATUS";	
	/**
	 * The loader of the latest load or save, replaced on each call; onDestroy and onStartCommand
	 * read it from the main thread while the worker writes it, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value passed to setStatus; broadcastPlaylistNotLoaded and broadcastError
	 * copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never cleared in this class, so it stays true for the rest of this
	 * service instance's life.
	 */
	private volatile boolean cancelled ;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives service instances and is shared with callers through
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Podcast7147_PlaylistManager() {
		super("Podcast7147_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a saved playlist of any age, whereas a LOAD intent
	 * without this extra falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String playlistsFileName) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast7147_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistsFileName);
        loadIntent.putExtra(EXTRA_MAX_AGE, 0L);
        return loadIntent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status rather than the field, so they work from any
	 * component, with or without a live service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), MODE_PRIVATE);
		if (prefs != null) { 
			if (prefs.contains(PREF_KEY_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus constant name; the default only applies if the key disappears
				// between contains and getString.
				result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name())); 
			}
		}
		return result;
	}
	
	private void putStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously and returns only after the write, which is
				// acceptable because setStatus runs on the worker thread.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left running so the save can finish; an active expander is
		// cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, so CANCEL can stop an intent
		// the worker is already handling.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// super.onStartCommand still queues the CANCEL intent, but onHandleIntent has no
				// branch for it, so it does nothing there.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is 86400000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				Playlist playlist;
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAge);
					// Cancellation wins even if a playlist was loaded. By this point loadPlaylist
					// may already have set FRESH and notified AudioService, but the playlist is
					// not broadcast or made current.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) { 
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(fileName, playlist);
						} else {
							// Covers STALE, NOT_FOUND and ERROR_LOADING; EXTRA_STATUS tells
							// receivers which. If the loader failed or cancelled itself without
							// throwing, the status sent is still LOADING.
							broadcastPlaylistNotLoaded(fileName);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static into a local once, so a concurrent setCurrentPlaylist cannot
				// change the source partway through.
				Playlist srcPlaylist = currentPlaylist;
				if (srcPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String srcId = srcPlaylist.id;
				Playlist destPlaylist = null;
				// Each ID defaults to 0, which getStringArray cannot resolve, so callers must
				// supply all four resource IDs.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String dstFileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this check. savePlaylist then rejects it and reports
				// ERROR_SAVING, so with the save flag set and no name the result is EXPANDED
				// followed by an error broadcast.
				boolean saveAfterExpanding = !"".equals(dstFileName)  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, srcId);
					return;
				} else if (srcPlaylist != null){
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
						if (expander != null) {
							String[] filesArray = res.getStringArray(filesResId);
							String[] titlesArray = res.getStringArray(titlesResId);
							String[] descriptionsArray = res.getStringArray(descriptionsResId);
							String[] trackTypesArray = res.getStringArray(trackTypesResId);
							// The expanded playlist takes its advance, shuffle and repeat settings
							// and its detail activity from the source playlist.
							expander.advanceType = srcPlaylist.advanceType;
							expander.shuffleMode = srcPlaylist.shuffleMode;
							expander.repeatMode = srcPlaylist.repeatMode;
							expander.detailActivityClassName = srcPlaylist.detailActivityClassName;
							destPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}
				// Cancellation during expand or build overrides a built playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, srcId);
				} else if (destPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the source playlist. The broadcast below then makes
					// destPlaylist the current one, so the save that follows writes destPlaylist.
					AudioService.onPlaylistExpanded(srcPlaylist);
					broadcastPlaylistExpanded(destPlaylist);
					if (saveAfterExpanding) {
						savePlaylist(destPlaylist, dstFileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, srcId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; a null playlist or a null or empty name ends
				// in ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			}
		}
	}
	
	/**
	 * Both copies change together: the field feeds this instance's broadcasts and the preference
	 * feeds readStatus elsewhere.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref(PREF_KEY_STATUS, status);
	}

	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		// A fresh loader per call means onDestroy and CANCEL always act on the operation in
		// progress.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				long t1 = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// Example: a playlist saved 2 hours ago gives diff 7200000, which is within
					// 86400000, so it is FRESH. A saved time later than now gives a negative diff,
					// which counts as STALE unless maxAge is 0 or less.
					long diff = t1 - playlistStore.savedTimeMillis;
					// a non-positive maxAge accepts a playlist of any age
					if (maxAge <= 0 || diff >= 0 && diff <= maxAge) {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// FRESH is set and AudioService notified here, before onHandleIntent
						// checks for cancellation.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before IOException: FileNotFoundException is a subclass and
				// would otherwise be unreachable.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist srcPlaylist, String fileName) {
		// ok stays false for a null playlist, a null or empty name, or an IOException; each of
		// these reports ERROR_SAVING with the given file name.
		boolean ok = false;
		if (srcPlaylist != null) {
			if (fileName != null && !"".equals(fileName)) {
				setStatus(PlaylistStatus.SAVING);
				// Replacing playlistStore with a saving loader, while the status is SAVING, is
				// what stops onDestroy from cancelling it.
				playlistStore = new Playlist.PlaylistLoader(srcPlaylist);
				if (playlistStore != null) {
					try {
						playlistStore.save(this, fileName);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(fileName);
						ok = true;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending, so receivers that call getCurrentPlaylist see
			// the new playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The status is always included; the file name and playlist ID are added only when non-null,
	 * so receivers must allow for either being missing.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
