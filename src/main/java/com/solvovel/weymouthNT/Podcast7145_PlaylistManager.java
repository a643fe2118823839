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

/**
 * Loads, expands and saves the Podcast7145 playlist on the IntentService worker thread, one intent at a time.
 * Each status change is also stored in shared preferences so the static readers work from other components,
 * and results go out as local broadcasts.
 */
public class Podcast7145_PlaylistManager extends IntentService {
    /**
     * Static so the playlist outlives this service instance; EXPAND and SAVE work on whatever playlist is
     * held here.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the
     * worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    public Podcast7145_PlaylistManager() {
        super("Podcast7145_PlaylistManager");
    }

    /**
     * An intent that loads the given playlist file whatever its age (MAX_AGE 0 turns the check off).
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast7145_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops a load or an expansion in progress; a save is never cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL acts here on the main thread: onHandleIntent would only see it after the current work.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(fileName, null);
                return;
            }
            final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
            // A cancel wins over a playlist that finished loading just before it.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(fileName, null);
            } else if (playlist != null) {
                // Set before sending, so receivers calling getCurrentPlaylist get the new playlist.
                currentPlaylist = playlist;
                Intent broadcast = new Intent(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            } else {
                // The status left by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) tells receivers why.
                Intent broadcast = new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist source = currentPlaylist;
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            // All four resource ids must be supplied; getStringArray throws Resources.NotFoundException
            // for 0.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            final boolean saveAfterExpanding = !"".equals(fileName)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expanded = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, source.id);
                return;
            }
            Resources res = getResources();
            expander = new Playlist.PlaylistExpander(source.id, source.title);
            // The expanded playlist keeps the source's advance type, modes and detail screen.
            expander.advanceType = source.advanceType;
            expander.shuffleMode = source.shuffleMode;
            expander.repeatMode = source.repeatMode;
            expander.detailActivityClassName = source.detailActivityClassName;
            expanded = expander.expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId)).build();
            // A cancel arriving during the expansion wins over its result.
            if (expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, source.id);
            } else if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the playlist that was expanded, before the expanded one replaces it.
                AudioService.onPlaylistExpanded(source);
                currentPlaylist = expanded;
                Intent broadcast = new Intent(BROADCAST_PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                broadcastManager.sendBroadcast(broadcast);
                if (saveAfterExpanding) {
                    savePlaylist(expanded, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, source.id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves the playlist held here; none gives ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        // ACTION_CANCEL: handled in onStartCommand
    }

    /**
     * Null unless the load finished without cancel or failure and the saved copy is fresh: with maxAge
     * 86,400,000 ms a file saved 25 hours ago is STALE, and so is one saved "in the future". 0 turns the check
     * off.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            // Taken before reading, so the time spent loading does not add to the age.
            final long now = System.currentTimeMillis();
            loader.load(this, fileName);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                final long age = now - loader.savedTimeMillis;
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Held in the field so onDestroy sees the save and leaves it running.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
        }
    }

    /**
     * STATUS is always there; the file name and playlist id only when not null.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Written through with commit, so readStatus sees it at once from any component.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(STATUS_KEY, status.name()).commit();
    }

    /**
     * UNKNOWN while nothing is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The prefix of the action and broadcast strings (the extras use another one).
     */
    public static String getActionPrefix() {
        return "com.solvovel.weymouthNT.Podcast7145.PlaylistManager.";
    }

    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    public static final String EXTRA_FILENAME = "com.solvovel.weymouthNT.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.solvovel.weymouthNT.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.solvovel.weymouthNT.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.solvovel.weymouthNT.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.solvovel.weymouthNT.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.solvovel.weymouthNT.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.solvovel.weymouthNT.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.solvovel.weymouthNT.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.solvovel.weymouthNT.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * One day.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000L;

    private static final String PREFS_NAME = "com.solvovel.weymouthNT.Podcast7145.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
}
