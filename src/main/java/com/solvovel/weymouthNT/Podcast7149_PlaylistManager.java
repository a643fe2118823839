/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * request at a time, and reports each outcome to receivers in this app through
 * LocalBroadcastManager. Progress is kept in a volatile field and also written to private
 * SharedPreferences under "STATUS", so the static helpers can read it from any ContextWrapper
 * without the service instance. The current playlist lives in a static field that callers share: a
 * load or an expand replaces it, and a save writes it to a file. A cancel request is seen in
 * onStartCommand on the main thread, so it can reach a loader or expander that onHandleIntent is
 * still running.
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

public class Podcast7149_PlaylistManager extends IntentService
{
    /**
     * Replaced by each load and by each save, and read from the main thread by onStartCommand and
     * onDestroy while the worker uses it, which is why it is volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a cancel request sets this, and nothing here clears it, so for the rest of this service
     * instance later loads and expands are reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives the service, which stops itself once its queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept in step with the stored "STATUS" value by setStatus; onDestroy checks it and the
     * broadcasts report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    
    private static final String PREFIX = "com.solvovel.weymouthNT.Podcast7149.PlaylistManager.";
    private static final String PREFERENCES = "com.solvovel.weymouthNT.Podcast7149.PlaylistManager";
    private static final String ACTION_PREFIX = PREFIX + "action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Extras use their own prefix, not PREFIX, so receivers should use these constants rather than
     * build names from getActionPrefix.
     */
    private static final String EXTRA_PREFIX = "com.solvovel.weymouthNT.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_MANAGER_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    
    /**
     * PREFIX is the common root of every action and broadcast name, e.g. BROADCAST_PLAYLIST_LOADED
     * ends in "broadcast.PLAYLIST_LOADED" after it.
     */
    public static String getActionPrefix(){
        return PREFIX;
    }
    static Intent createLoadIntent(Context context, String filename){
        final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast7149_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check, because loadPlaylist accepts any age when
        // maxAgeMillis <= 0; an intent without this extra gets the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist){
        Podcast7149_PlaylistManager.currentPlaylist = playlist;
    }
    static boolean isExpanding(ContextWrapper context){
        PlaylistStatus status =  readStatus(context);
        return status.equals(PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus status =  readStatus(context);
        return status.equals(PlaylistStatus.SAVING) 
                || status.equals(PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status =  readStatus(context);
        return status.equals(PlaylistStatus.LOADING)
                || status.equals(PlaylistStatus.EXPANDING);
    }
    /**
     * Returns UNKNOWN until setStatus has written the key at least once, and otherwise parses the
     * enum name that setStatus stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = 
                context.getSharedPreferences(PREFERENCES, 
                        android.content.Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")){
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    public Podcast7149_PlaylistManager() {
        super("Podcast7149_PlaylistManager");
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast below goes through this manager, so it must be set before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // an earlier intent is still being handled.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())){
            this.cancelled = true;
            if(this.loader != null){
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(this.expander != null){
                this.expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onDestroy() {
        // If the playlist is currently saving then don't cancel it.
        if(this.status != PlaylistStatus.SAVING 
                && this.loader != null 
                && (this.loader.isPending() || this.loader.isRunning())){
            // savePlaylist also stores its loader in this field, so without the SAVING check a
            // destroy during a save would mark the save's loader cancelled.
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(this.expander != null 
                && (this.expander.isPending() || this.expander.isRunning() )){
            this.expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; each branch leaves a final status and sends one broadcast,
        // except that a save after expanding adds a second one.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so even a bad request goes
                // through LOADING to ERROR_LOADING.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maxAgeMillis is 86400000 (i.e. 1 day).
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if(filename != null && !"".equals(filename)){
                    // loadPlaylist may change the status to FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING, or leave it at LOADING when the loader fails or is cancelled.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Report a cancellation if the service, the loader or the expander was cancelled.
                    if(this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()) ){
                        // A cancellation wins over a loaded playlist; an expander left cancelled
                        // by an earlier expand in this instance also counts here.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.sendErrorBroadcast(filename, null);
                    }else if (playlist != null) {
                        // This also makes the loaded playlist the current one.
                        sendLoadedBroadcast(playlist, filename);
                    } else {
                        final Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE for an old file,
                        // NOT_FOUND for a missing one, ERROR_LOADING for a read error, or LOADING
                        // when the loader failed.
                        localIntent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, this.status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        // Broadcasts the Intent to receivers in this app.
                        this.broadcastManager.sendBroadcast(localIntent);
                    }
                }else{
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                
                // This is set from currentPlaylist
                final Playlist srcPlaylist = Podcast7149_PlaylistManager.getCurrentPlaylist();
                // With nothing to expand, the error broadcast carries neither a filename nor a
                // playlist id.
                if(srcPlaylist == null){
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendErrorBroadcast(null, null);
                    return;
                }
                // Kept so that the cancel and error broadcasts after expanding name the source
                // playlist.
                final String playlistId = srcPlaylist.id;
                
                // Each of these must name a string array resource; a missing extra gives 0, which
                // is not a valid resource id.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename that is not empty; a null filename gets
                // through here, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(filename)? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                final Resources resources;
                Playlist localPlaylist = null;
                
                // Checked before any work, so a cancel that arrived earlier skips the expansion.
                if(this.cancelled){
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.sendErrorBroadcast(null, srcPlaylist.id);
                    return;
                }else if(srcPlaylist != null && ((resources = getResources()) != null)){
                    // Stored in the field so that a cancel from onStartCommand or onDestroy can
                    // reach it while expand runs.
                    this.expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
                    if(this.expander != null){
                        final String[] filesArray = resources.getStringArray(filesResId);
                        final String[] titlesArray = resources.getStringArray(titlesResId);
                        final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                        final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                        // The expanded playlist takes its advance type, modes and detail screen
                        // from the source playlist.
                        this.expander.advanceType = srcPlaylist.advanceType;
                        this.expander.shuffleMode = srcPlaylist.shuffleMode;
                        this.expander.repeatMode = srcPlaylist.repeatMode;
                        this.expander.detailActivityClassName = srcPlaylist.detailActivityClassName;
                        // The expander's expand result is built into the new playlist that
                        // replaces the current one below.
                        localPlaylist = this.expander.expand(
                                filesArray, 
                                titlesArray, 
                                descriptionsArray, 
                                trackTypesArray
                        ).build();                          
                    }
                }
                // Cancellation is checked before the result, so a playlist built before the cancel
                // landed is dropped.
                if(this.expander != null && this.expander.isCancelled()){
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.sendErrorBroadcast(null, playlistId);
                }else if(localPlaylist != null){
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the source playlist, and does so before the current
                    // playlist is replaced.
                    AudioService.onPlaylistExpanded(srcPlaylist);
                    
                    if (localPlaylist != null) {
                        final Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers that call getCurrentPlaylist get
                        // the expanded playlist.
                        Podcast7149_PlaylistManager.setCurrentPlaylist(localPlaylist); 
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
                        // Broadcasts the Intent to receivers in this app.
                        this.broadcastManager.sendBroadcast(localIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so status then goes on to SAVING
                    // and SAVED or ERROR_SAVING, with a second broadcast.
                    if(saveAfterExpanding){
                        this.savePlaylist(localPlaylist, filename);
                    }
                }else{
                    // Reached when getResources returned null or the expander gave no playlist.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendErrorBroadcast(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // A null current playlist makes savePlaylist report ERROR_SAVING.
                final Playlist playlist = Podcast7149_PlaylistManager.getCurrentPlaylist();
                this.savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the saved
     * copy is young enough; in every other case it returns null and the status says why.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if(this.loader != null){
            try {
                // Age is measured from this moment, before load() spends time reading.
                final long loadStartTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                // The status stays LOADING here, which onHandleIntent reports as a cancellation or
                // as NOT_LOADED.
                if(this.loader.isCancelled() || this.loader.hasFailed()){
                    // Will drop playlist and exit
                }else{
                    final long ageMillis = loadStartTime - this.loader.savedTimeMillis;
                    // E.g. a file saved two hours before the start is 7,200,000 ms old, within the
                    // 86,400,000 ms default, so it is FRESH; a saved time after the start gives a
                    // negative age and STALE unless the max age is 0 or less.
                    if(maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist before the loaded broadcast is sent.
                        AudioService.onPlaylistLoaded(playlist);
                    }else{
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Writes the playlist through a new loader built around it; on success it reports SAVED, and
     * on a null playlist, a missing filename or an IOException it reports ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)){
            this.setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field is why onDestroy leaves the loader alone while the status
            // is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if(this.loader != null){
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        }else{
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }
    /**
     * commit() writes the value before returning, so readStatus sees the new status as soon as
     * setStatus returns.
     */
    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = 
                this.getSharedPreferences(Podcast7149_PlaylistManager.PREFERENCES, 
                        android.content.Context.MODE_PRIVATE);
        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null){
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    /**
     * Every status change goes through here so the field and the stored value never disagree for
     * long.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }
    private void sendLoadedBroadcast(Playlist localPlaylist, String filename) {
        if(localPlaylist != null){
            final Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so receivers that call getCurrentPlaylist get the loaded
            // playlist.
            Podcast7149_PlaylistManager.setCurrentPlaylist(localPlaylist);                            
            localIntent.putExtra(EXTRA_FILENAME, filename);
            localIntent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
            // Broadcasts the Intent to receivers in this app.
            this.broadcastManager.sendBroadcast(localIntent);
        }
    }
    private void sendSavedBroadcast(String filename) {
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        // Broadcasts the Intent to receivers in this app.
        this.broadcastManager.sendBroadcast(localIntent);
    }
    /**
     * The status name is always sent; load and save errors add the filename, and expand errors add
     * the playlist id.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, this.status.name());
        if(filename != null) {                            
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {                            
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcasts the Intent to receivers in this app.
        this.broadcastManager.sendBroadcast(localIntent);
    }
}
