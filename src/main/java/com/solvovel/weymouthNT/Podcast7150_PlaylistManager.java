/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting progress as a
 * status kept in private SharedPreferences and as local broadcasts. onHandleIntent picks a branch
 * by action: LOAD reads a file through PlaylistLoader and checks how old the saved copy is, EXPAND
 * builds a new playlist from four string-array resources around the current one, and SAVE writes
 * the current playlist to a file. The static currentPlaylist carries a loaded or expanded playlist
 * into later EXPAND and SAVE requests, so one of those must run first. ACTION_CANCEL is caught in
 * onStartCommand on the main thread, so it can flag the loader and expander while a queued request
 * is still running.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast7150_PlaylistManager extends IntentService {

	public Podcast7150_PlaylistManager() {
		super("Podcast7150_PlaylistManager");
	}

	/**
	 * Builds a LOAD request whose max age of 0 turns off the freshness check in loadPlaylist; a
	 * LOAD intent without this extra gets 86400000 ms instead.
	 */
	static Intent createLoadIntent(Context ctxt, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, ctxt, Podcast7150_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the saved copy is
	 * fresh enough, recording FRESH, STALE, NOT_FOUND or ERROR_LOADING; a failed or cancelled load
	 * returns null and leaves the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so the time spent reading does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long savedTimeMillis = loader.savedTimeMillis;
					long ageMillis = now-savedTimeMillis;
					// With maxAgeMillis 3600000, a copy saved 1000 ms in the future gives an age
					// of -1000 and is treated as STALE; a maxAgeMillis of 0 or less accepts any
					// age.
					if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent makes it
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}	
		}
		return playlist;
	}

	/**
	 * Static so any component can check progress without a service instance; the stored enum name
	 * written by saveStatus is turned back into a constant, and a missing key gives UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxtWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxtWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_NAME_STATUS)) { 
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	/**
	 * Returns PREFS_NAME with a trailing dot, the prefix of the action and broadcast strings. It is
	 * not the exact name that saveStatus and readStatus open.
	 */
	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}

	/**
	 * Kept in a static field so it outlives each short-lived service instance and reaches the next
	 * EXPAND or SAVE request.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * On success sets SAVED and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty
	 * filename, or an IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					ok = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the in-memory status, which broadcastError and onDestroy read, in step with the stored
	 * copy that readStatus reads.
	 */
	private void setStatus (PlaylistStatus newStatus) {
		status = newStatus; 
		saveStatus(PREF_NAME_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so the stored status is already updated when setStatus returns.
	 */
	private void saveStatus(String name, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) { 
				edit.putString(name, newStatus.name());
				edit.commit();
			}
		}
	}

	/**
	 * The status name tells receivers which failure happened; the filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the stored status rather than an instance field, so they work from other
	 * components and when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper ctxtWrapper) {
		return readStatus(ctxtWrapper) == PlaylistStatus.EXPANDING; 
	}	

	static boolean isLoadingOrExpanding(ContextWrapper ctxtWrapper) {
		PlaylistStatus storedStatus = readStatus(ctxtWrapper);
		return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxtWrapper) {
		PlaylistStatus storedStatus = readStatus(ctxtWrapper); 
		return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
	}

	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads and writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	/**
	 * Set only by ACTION_CANCEL and never cleared in this class, so any later request handled by
	 * the same instance also sees it.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set here, before any onHandleIntent call sends a broadcast.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to run; a pending or running load and expansion are
		// cancelled.
		if (status!=PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because intents wait in a queue behind the current one; reaching CANCEL
			// in onHandleIntent would only happen after the work it targets had ended.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so isLoadingOrExpanding reports true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel during the load throws away any playlist read and reports
					// CANCELLED_LOADING; an expander from an earlier request left cancelled also
					// counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							Intent bIntent = new Intent();
							bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Made current before the broadcast, so receivers can fetch it with
							// getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							bIntent.putExtra(EXTRA_FILENAME, filename);
							bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);			
							broadcaster.sendBroadcast(bIntent);
						} else {
							Intent bIntent = new Intent();
							bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status explains the miss: STALE, NOT_FOUND, ERROR_LOADING, or
							// still LOADING when the loader failed or was cancelled.
							bIntent.putExtra(EXTRA_STATUS, status.name());
							bIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(bIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on the playlist left by an earlier LOAD or EXPAND; if there is none, the
				// result is ERROR_EXPANDING with no playlist id.
				final Playlist plInput = getCurrentPlaylist();
				Playlist plOutput = null;
				String plId = null;
				if (plInput != null)  {
					plId = plInput.id;
					// Each of the four resource ids defaults to 0 when its extra is missing; the
					// arrays they name are passed together to expand.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving; a null filename with the flag set still
					// gives true, and savePlaylist then ends in ERROR_SAVING.
					final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plInput.id); 
						return;
					} else if (plInput != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(plInput.id, plInput.title);
							if (expander != null) {
								String[] tracksArr = resources.getStringArray(filesResId);
								String[] titlesArr = resources.getStringArray(titlesResId);
								String[] descriptionsArr = resources.getStringArray(descriptionsResId);
								String[] trackTypesArr = resources.getStringArray(trackTypesResId);
								// The expanded playlist takes over the input playlist's playback
								// settings.
								expander.advanceType = plInput.advanceType;
								expander.shuffleMode = plInput.shuffleMode;
								expander.repeatMode = plInput.repeatMode;
								expander.detailActivityClassName = plInput.detailActivityClassName;
								plOutput = expander. 
										expand(tracksArr, titlesArr, descriptionsArr, trackTypesArr).
										build();
							}
						}
					} 
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId); 
					} else if (plOutput != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the input playlist, before currentPlaylist is replaced
						// by the output.
						AudioService.onPlaylistExpanded(plInput);
						if (plOutput != null) {
							Intent bIntent = new Intent();
							bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(plOutput);
							bIntent.putExtra(EXTRA_PLAYLIST_ID, plOutput.id);			
							broadcaster.sendBroadcast(bIntent);				
						}
						if (saveAfter) {
							savePlaylist(plOutput, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its arguments pass its checks;
				// otherwise it records ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist plInput = Podcast7150_PlaylistManager.getCurrentPlaylist();
				savePlaylist(plInput, filename);			
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	static final String ACTION_LOAD = "com.solvovel.weymouthNT.Podcast7150.PlaylistManager.action.LOAD";	
	static final String ACTION_SAVE = "com.solvovel.weymouthNT.Podcast7150.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.solvovel.weymouthNT.Podcast7150.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.solvovel.weymouthNT.Podcast7150.PlaylistManager.action.CANCEL";

	static final String EXTRA_FILENAME = "com.solvovel.weymouthNT.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.solvovel.weymouthNT.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solvovel.weymouthNT.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID = "com.solvovel.weymouthNT.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.solvovel.weymouthNT.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solvovel.weymouthNT.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.solvovel.weymouthNT.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.solvovel.weymouthNT.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.solvovel.weymouthNT.PlaylistManager.extra.STATUS";

	static final String BROADCAST_PLAYLIST_LOADED = "com.solvovel.weymouthNT.Podcast7150.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solvovel.weymouthNT.Podcast7150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.solvovel.weymouthNT.Podcast7150.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.solvovel.weymouthNT.Podcast7150.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.solvovel.weymouthNT.Podcast7150.PlaylistManager.broadcast.ERROR";

	private static final String PREFS_NAME = "com.solvovel.weymouthNT.Podcast7150.PlaylistManager";
	private static final String PREF_NAME_STATUS = "STATUS";
}
