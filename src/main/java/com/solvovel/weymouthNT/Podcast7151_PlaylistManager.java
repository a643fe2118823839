package com.solvovel.weymouthNT;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles the playlist actions (load, expand, save, cancel).
 */

public class Podcast7151_PlaylistManager extends IntentService {


    // actions the IntentService can perform
    private static final String ACTION_LOAD_PLAYLIST =
            "com.solvovel.weymouthNT.Podcast7151.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST =
            "com.solvovel.weymouthNT.Podcast7151.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST =
            "com.solvovel.weymouthNT.Podcast7151.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST =
            "com.solvovel.weymouthNT.Podcast7151.PlaylistManager.action.CANCEL";
    // extra fields for intent parameters
    private static final String EXTRA_SAVE =
            "com.solvovel.weymouthNT.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES =
            "com.solvovel.weymouthNT.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES =
            "com.solvovel.weymouthNT.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS =
            "com.solvovel.weymouthNT.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES =
            "com.solvovel.weymouthNT.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME =
            "com.solvovel.weymouthNT.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE =
            "com.solvovel.weymouthNT.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.solvovel.weymouthNT.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.solvovel.weymouthNT.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Broadcast actions are this prefix plus a suffix, e.g.
     * "com.solvovel.weymouthNT.Podcast7151.PlaylistManager.broadcast.ERROR"; receivers must
     * register the full string.
     */
    private static String ACTION_PREFIX =
            "com.solvovel.weymouthNT.Podcast7151.PlaylistManager.";
    // playlist loader or expander (volatile for synch. reasons)
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by onStartCommand and read by the worker thread in onHandleIntent, so
     * it is volatile; once true it stays true for this service instance.
     */
    private volatile boolean cancelled;

    /**
     * current media playlist (may be incomplete if in the process of expansion)
     */
    private static Playlist currentPlaylist = null;
    /**
     * Name of the shared preferences file holding the status; putStatus and readStatus must use
     * the same name so other components can read the status without binding to the service.
     */
    private static final String PREFS_NAME =
            "com.solvovel.weymouthNT.Podcast7151.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * The name labels the IntentService worker thread that runs onHandleIntent.
     */
    public Podcast7151_PlaylistManager() {

        super("Podcast7151_PlaylistManager");
    }

    /**
     * Creates the intent that starts this service to perform action Load with the given filename.
     */
    static Intent createLoadIntent(Context context, String filename) {

        // create intent
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null,
                context, Podcast7151_PlaylistManager.class);
        // put filename into Intent
        intent.putExtra(EXTRA_FILENAME, filename);
        // no max age for loading
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /** load the playlist in the worker thread
     */
    private Playlist loadPlaylist(final String filename, final long max_age) {

        // it must be initialized here to retain the reference
        store = new Playlist.PlaylistLoader();
        // Returns null on cancel, failed load, stale data or an I/O error; only a complete load
        // builds a playlist, sets FRESH and notifies AudioService.
        Playlist playlist = null;

        try {
            if (store != null) {


                // get the current time
                final long time = System.currentTimeMillis();
                // load the file
                store.load(this, filename);
                // loading cancelled or failed
                if ( store.isCancelled() || store.hasFailed() ) {
                    return null;
                }
                // time since the last update
                final long age = time - store.savedTimeMillis;
                // if the file has not been (successfully)
                // updated in the last max_age milliseconds...
                if (max_age > 0 && (age < 0 || age > max_age)) {
                    // UPDATED FILE IS TOO OLD...
                    setStatus(PlaylistStatus.STALE);
                    // Reached when the age check fails: with max_age 86,400,000 ms (one day) and a
                    // timestamp 25 hours old, age is 90,000,000, so the data is STALE. A negative
                    // age (timestamp in the future) is stale too, and max_age 0 skips the check.
                    return null;
                }
                // if everything is successfully loaded...
                playlist = store.getPlaylist(this);
                // FRESH is committed before AudioService is told, so a readStatus call made from
                // that callback no longer sees LOADING.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);

            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must stay first or
            // the code does not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }


    /** the expansion or loading status of the local player
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing is stored yet. valueOf throws IllegalArgumentException
        // if the stored string is not a PlaylistStatus name, so renaming a constant breaks
        // previously stored values.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // load the status from the shared preferences file
        final SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // read as a string, find the corresponding status
            status = PlaylistStatus.valueOf( prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name() ));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename or null playlist gives ERROR_SAVING plus an error broadcast;
     * success gives SAVED plus a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if(playlist == null || filename == null || "".equals(filename) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // update status to saving
        setStatus(PlaylistStatus.SAVING);

        // save the expanded playlist
        store = new Playlist.PlaylistLoader(playlist);

        if (store == null) {
            return;
        }

        try {
            // store now holds the saving loader, and onDestroy leaves it running because the
            // status is SAVING.
            store.save(this, filename);
            // after saving is complete and successful...
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Keeps the field and the preferences file in step: broadcasts read the field, while other
     * components read the file through readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() +
                BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }



    /** writes the status into the shared preferences
     */
    private void putStatus(final String key, PlaylistStatus status) {
        // load(create) the file in SHARED_PREF dir.
        final SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        // get editor, put a String for the status, and save
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name() );
        // commit writes synchronously, so the new status is visible to readStatus as soon as this
        // returns.
        editor.commit();
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers must call setStatus before
     * broadcasting.
     */
    private void broadcastError(String filename, String playlist_id) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() +
                BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,
                status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /** returns the current local playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** returns true if the loading status of the local player = EXPANDING
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /** returns true if the loading status of the local player = LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /** returns true if the loading status of the local player = SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "broadcast.ERROR";
    private static final String CATEGORY_DEFAULT = Intent.CATEGORY_DEFAULT;

    @Override
    public void onCreate() {
        super.onCreate();
        // create broadcast manager
       broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // make sure to 'cancel' the ongoing load/expand operations;
        // a running save (status == SAVING) is left to complete
        if (status != PlaylistStatus.SAVING && store != null &&
                (store.isPending() || store.isRunning()) ) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Loads, expands or saves the playlist according to the action of the
     * {@link Intent}
     * and broadcasts the result.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        // first check if the action will be LOAD, EXPAND or SAVE
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            // update status to loading
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without EXTRA_MAX_AGE the limit is one day (DateUtils.DAY_IN_MILLIS = 86,400,000 ms);
            // createLoadIntent puts 0, which disables the age check.
            final long max_age = intent.getLongExtra(
                    EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
            // first validate the filename
            if (filename == null || "".equals(filename) ) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, max_age);
            // Any cancel seen after loading replaces the result with CANCELLED_LOADING and an
            // error broadcast.
            if ( !cancelled && (store == null || !store.isCancelled())
                    && ( expander == null || !expander.isCancelled() ) )  {
                // any failed load message?
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent i = new Intent();
                        i.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                }
                else {
                    final Intent i = new Intent();
                    i.setAction(getActionPrefix() +
                            BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left behind, e.g. STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
            }
            // operation cancelled
            else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            return;
        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            // update status to expanding
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on the playlist already loaded; with none loaded it fails with
            // ERROR_EXPANDING.
            final Playlist unexpanded_playlist = currentPlaylist;
            if (unexpanded_playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlist_id = unexpanded_playlist.id;
            // A missing resource-id extra gives 0, which getStringArray rejects with
            // Resources.NotFoundException.
            final int files_res_id
                    = intent.getIntExtra(EXTRA_FILES, 0);
            final int titles_res_id
                    = intent.getIntExtra(EXTRA_TITLES, 0);
            final int descriptions_res_id
                    = intent.getIntExtra(EXTRA_DESCRIPTIONS, 0);
            final int track_types_res_id
                    = intent.getIntExtra(EXTRA_TRACK_TYPES, 0);
            final String filename
                    = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs both EXTRA_SAVE true and a non-empty filename; a null filename passes
            // here, but savePlaylist then reports ERROR_SAVING.
            final boolean save_after =
                    !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE, false);

            Playlist expanded_playlist = null;
            Resources resources = null;
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpanded_playlist.id);
                return;
            } else if (unexpanded_playlist != null) {
                resources = getResources();
                if (resources != null) {

                    // expander must be initialized to retain the reference
                    expander = new Playlist.PlaylistExpander(
                            unexpanded_playlist.id, unexpanded_playlist.title);
                    if (expander != null) {
                        // read the item field arrays
                        String[] files = resources.
                                getStringArray(files_res_id);
                        String[] titles = resources.
                                getStringArray(titles_res_id);
                        String[] descriptions = resources.
                                getStringArray(descriptions_res_id);
                        String[] track_types = resources.
                                getStringArray(track_types_res_id);

                        expander.advanceType = unexpanded_playlist.advanceType;
                        expander.shuffleMode = unexpanded_playlist.shuffleMode;
                        expander.repeatMode = unexpanded_playlist.repeatMode;
                        expander.detailActivityClassName = unexpanded_playlist.detailActivityClassName;
                        expanded_playlist = expander.expand(files,
                                titles, descriptions, track_types).
                                build();
                    }
                }
            }
            // if operation cancelled...

            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist_id);
                return;
            }
            // if successfully expanded...
            if (expanded_playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(unexpanded_playlist);
                if (expanded_playlist != null) {
                    final Intent i = new Intent();
                    i.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(CATEGORY_DEFAULT);
                    // Replaced before broadcasting, so receivers read the expanded playlist.
                    currentPlaylist = expanded_playlist;
                    i.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
                    broadcastManager.sendBroadcast(i);
                }
                // save after expansion
                if (save_after) {
                    // Runs after the EXPANDED broadcast, so the status moves on to SAVING and then
                    // SAVED or ERROR_SAVING.
                    savePlaylist(expanded_playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlist_id);
            }
            return ;

        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            // update status to saving
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(currentPlaylist, filename);

            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread instead of being queued, so it reaches the
            // operation running in onHandleIntent.
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still queued; onHandleIntent matches no branch for
        // CANCEL and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
