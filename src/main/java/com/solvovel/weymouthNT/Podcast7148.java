/*
 * Shows a podcast episode list and drives playback through a bound AudioService and download state
 * through a bound AudioCacheService. The Playlist is either built straight from resource arrays or
 * loaded and expanded by Podcast7148_PlaylistManager, which replies with local broadcasts that
 * PlaylistManagerReceiver turns into a new adapter and a hand-off to the player. onStart binds
 * both services and registers four receivers, and onStop saves list, playlist and cache state and
 * then unbinds and unregisters them. Toolbar buttons, the options menu and the row context menu
 * become play, pause, stop, rewind, download or delete requests, sent as direct service calls or
 * as startService intents. CacheSyncTask reconciles each item's cache entry with files on disk and
 * the player state off the main thread. Track info is fetched when its progress dialog is prepared
 * and copied into fields that onPrepareDialog displays and onSaveInstanceState keeps.
 */
package com.solvovel.weymouthNT;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast7148 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Static, so it is shared by every instance of this screen; populateContextMenu reads it to
     * decide whether the download entries are offered at all.
     */
    private static boolean showDownloadOptions = true;
    private static ActivityHelper navigationHelper = new ActivityHelper();

    /**
     * -1 marks the color as not fetched yet; onCreate then asks Analytics for it, and the share
     * code passes it to Analytics.getAppName.
     */
    int themeColor = -1;

    // Pending permission request
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode this records which sound request (1 ringtone, 2
     * notification, 3 alarm) and which playlist position wait for a permission answer; -1 in
     * either means nothing is pending.
     */
    private int pendingItemId = -1;
    /**
     * Given to every Playlist builder as detailActivityClassName, so a built playlist names the
     * episode screen to open for its items.
     */
    private static final String EPISODE_CLASS_NAME = "com.solvovel.weymouthNT.Podcast7148_Episode";

    // Player state
    private Playlist playlist;
    /**
     * Cleared to null when the cache service disconnects.
     */
    private PlaylistSource cacheSnapshot;
    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode in each onStart, so a preference change
     * applies after the screen comes back to the foreground.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * A single Toast reused by setRepeatMode, so repeated changes replace the message on screen
     * instead of queuing several toasts.
     */
    private Toast toast = null;

    // Flags
    private int savedFlags = -536870913;
    private int defaultFlags = -536870913;

    // Service binding
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBinding is set as soon as
     * bindService is called; onStart checks both so a bind still in progress is not started twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    /**
     * Same bound and binding pair as for the audio service; onStop unbinds when either one is set
     * and then clears both.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;

    // Features and capabilities
    private boolean ringtoneEnabled = false;
    /**
     * These three flags gate context menu groups 1, 2 and 3 in onContextItemSelected; a selection
     * in a disabled group does nothing.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates both adding the share entry (group 4) to the context menu and acting on it.
     */
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu instead of
     * forcing it to be shown.
     */
    private boolean shareMenuVisible = true;

    // Broadcast receivers
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is created and registered in onStart only while null and is unregistered and
     * set back to null in onStop, so a field is non-null exactly while its receiver is registered.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // List view
    protected RecyclerView recyclerView;
    /**
     * Kept so saveListState can read the first completely visible row and restoreListScroll can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    // Track info dialog contents and status text
    private View trackInfoView;
    /**
     * Scroll offset of the description scroll view inside the track info dialog; read from the
     * live view in onSaveInstanceState and reapplied after onPrepareDialog has laid out the
     * description.
     */
    int trackInfoScrollY;
    /**
     * These dialog strings are written by showTrackInfo, shown by onPrepareDialog and saved and
     * restored with the instance state, so the dialog can be rebuilt after recreation without
     * fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private String statusText;
    /**
     * Looked up lazily by setStatusText and set to null in playTrack and onStop, so the next
     * status update finds the view again.
     */
    private TextView trackTitleView;

    // Refresh the playlist
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner once the item is created.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the refresh action stays in the options menu; it is true while the playlist comes
     * from the expanding manager.
     */
    private boolean needRefresh;
    /**
     * True when the track arrays describe entries that Podcast7148_PlaylistManager has to expand;
     * onRestart and onStop only reload or save the playlist in that case.
     */
    private boolean playlistExpandable;
    /**
     * Asks for playback of track 0 once both the service and the playlist are ready; it is cleared
     * after use in audioConnection and updateAdapter.
     */
    private boolean playFromStart;
    /**
     * Index taken from the launching intent's AutoPlayTrack extra, -1 for none; it wins over
     * playFromStart and is reset to -1 once handled.
     */
    private int autoPlayTrack = -1;

    // Handle configuration change
    private boolean retainingInstance;

    // Other
    private int toolbarSwatch;
    /**
     * Created with the activity, so Runnables posted from the track info callbacks run on the
     * activity's thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * At most one sync task is tracked; every start cancels the previous one first, and onStop
     * cancels it and sets the field to null.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info dialog
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * True while the track info dialog should be on screen; both of its dismiss paths set it to
     * false, and onCreate uses it to choose a playlist max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The running fetch for the dialog; the cancel handler of the progress dialog and onDestroy
     * cancel it, and each completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched; it is saved as a Parcelable so a recreated activity
     * knows a fetch was running, and null means none.
     */
    AudioItem gettingTrackItem;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Uri of the last live stream whose stats download reported an error; written from the
     * Downloader listener, hence volatile, and compared by isNewBadHtml so that uri is not
     * requested again until a download succeeds.
     */
    volatile String lastBadHtml;

    // Player controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Visibility the blink Runnable applies next; it flips after each application.
     */
    private boolean blinkVisible = false;

    /**
     * Generates a PendingIntent which starts playback of a track via the AudioService.
     * @param context The Context to use.
     * @param playlist The Playlist containing the track to play.
     * @param trackIndex The index in the playlist for the track to play.
     * @param trackTitle The track title.
     * @param requestCode The id to use to generate this pending intent.  This can be an IdGenerator id.
     * @return A PendingIntent containing the specified play intent and information.
     */
    static PendingIntent getPlayPendingIntent(Context context,
                                              Playlist playlist, int trackIndex, String trackTitle,
                                              int requestCode)
    {
        // Wraps the intent from createPlayIntent so another component, such as the cache service
        // after a download, can start playback later.
        Intent intent = createPlayIntent(context, playlist, trackIndex, trackTitle);
        // PendingIntents are matched on their Intent without extras, so the requestCode is what
        // keeps two play requests for different tracks from sharing one PendingIntent; callers
        // pass a new IdGenerator id.
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
        return pendingIntent;
    }

    /**
     * Create intent to start the AudioService and play the specified track.
     * @param context The Context to use to create the Intent.
     * @param playlist The Playlist whose id is passed along, or null.
     * @param trackIndex The index of the track within the playlist.
     * @param trackTitle The name of the track to play.  This can be null or empty if not needed.
     * @return Returns an Intent to use to play the specified track.
     */
    private static Intent createPlayIntent(Context context,
                                           Playlist playlist, int trackIndex, String trackTitle)
    {
        // An explicit intent to AudioService with the PLAY action; the extras below tell it which
        // track, which player type and where the playlist comes from.
        Intent intent = new Intent("com.solvovel.weymouthNT.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
        // The playlist id is only attached when a playlist is given, so a null playlist yields an
        // intent with track index and manager prefix but no id.
        if (playlist != null) intent.putExtra("com.solvovel.weymouthNT.extra.PLAYLIST_ID", playlist.id);

        // Passes the PlaylistManager action prefix so the service can address this screen's
        // manager.
        intent.putExtra("com.solvovel.weymouthNT.extra.PLAYLIST_MANAGER_PREFIX", Podcast7148_PlaylistManager.getActionPrefix());

        // A blank title is left out instead of being sent as an empty extra.
        if (trackTitle != null && !trackTitle.isEmpty())
        {
            intent.putExtra("com.solvovel.weymouthNT.extra.TITLE", trackTitle);
        }

        // Create an intent for the PlaylistManager service used to load the Playlist.
        Intent playlistIntent = Podcast7148_PlaylistManager.createLoadIntent(
                context, "Podcast7148_playlist.json");

        // Create a PendingIntent for the PlaylistManager service load intent, and add it to the play intent.
        PendingIntent playlistPendingIntent =
                PendingIntent.getService(context, IdGenerator.nextId(), playlistIntent, PendingIntent.FLAG_IMMUTABLE);
        // The load request travels as a PendingIntent built with a fresh IdGenerator id, so each
        // play intent carries its own request to load Podcast7148_playlist.json through the
        // PlaylistManager service.
        intent.putExtra("com.solvovel.weymouthNT.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);

        return intent;
    }

    /**
     * Connection for the audio service; on connect it reconciles this screen's playlist with the
     * one the service holds and then carries out any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder exposes the service through serviceReference; the get result may be null,
            // and the playlist work below is skipped in that case.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Once we've bound, pass the playlist to the service and start playback if requested.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one gets ours; a service already playing
                // a different playlist keeps it, and neither branch runs.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // The service has no playlist, so pass ours along.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Use the existing playlist from the service if it is the same as ours.
                    playlist = servicePlaylist;
                    // Same playlist on both sides: the service's instance replaces ours so its
                    // current index and playback state drive the UI.
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    // The adapter must be switched to the service's playlist too, otherwise the
                    // rows would keep showing the replaced instance.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }

                // Start the cache sync task.
                if (cacheSyncTask != null) cacheSyncTask.cancel(true);
                // CacheSyncTask copies the service references when it is constructed, so it is
                // restarted here to see the newly bound audio service.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) cacheSyncTask.execute();

                // A pending AutoPlayTrack from the launching intent is played now that the service
                // exists; both play requests are cleared so they cannot fire again from
                // updateAdapter.
                if (Podcast7148.this.autoPlayTrack >= 0)
                {
                    playTrack(Podcast7148.this.autoPlayTrack);
                    autoPlayTrack = -1;
                    playFromStart = false;
                }
                else if (playFromStart)
                {
                    playTrack(0);
                    playFromStart = false;
                }
            }

            // The goto current track entry depends on audioService, so the options menu is rebuilt
            // after every connect.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; on connect it loads the cache files and hands the service
     * to the adapter so rows can show download status.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The shared audio_cache.dat is loaded first and this screen's own cache file is
            // merged on top of it.
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast7148_cache.dat");

            // If audio service is already playing this playlist, set flag to save status
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                // If the service is already playing this playlist it is marked active again.
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            // The adapter reads per-item cache status from this source; it gets null again on
            // disconnect and in onStop.
            if (adapter != null) adapter.setCacheSource(audioCacheService);

            // Kick off CacheSyncTask to update statuses
            if (cacheSyncTask != null) cacheSyncTask.cancel(true);
            // Restarted for the same reason as in audioConnection: the task captures
            // audioCacheService in its constructor and skips all work when it is null.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // Dropping the snapshot and the adapter's cache source keeps rows from reading a
            // service that is gone.
            cacheSnapshot = null;

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheSource(null);
        }
    };

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Whether the parent screen can be reached is left to ActivityHelper with the "material"
        // style name.
        return Podcast7148.navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Names of the parent screens come from a string array resource.
        String[] parentNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentNames;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast7148_activity_title);
    }

    private static String getEventName()
    {
        String tabTypeName = "Podcast";
        // Lower-cases the type name, so the event name built here is "podcast_event".
        String eventName = tabTypeName.toLowerCase() + "_event";
        return eventName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Kept for the whole lifetime of the activity; onStart registers and onStop unregisters
        // the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setToolbarTitle(R.string.Podcast7148_activity_title);

        // Set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes in content
        // do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // With setHasFixedSize the list size does not follow the adapter's content.
        recyclerView.setLayoutManager(layoutManager);

        // The color is fetched only when still at its -1 sentinel.
        if (themeColor == -1)
        {
            themeColor = Analytics.getThemeColor(this);
        }

        // Get restored state if provided
        boolean trackInfoPending = false;
        // Restoring runs before the playlist decision below, because the restored track info state
        // changes the max age passed to loadPlaylist.
        if (savedInstanceState != null)
        {
            // Check if we were getting track info when the activity was to be recreated
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a fetch was still running when the old instance went away;
            // onPrepareDialog restarts it if the progress dialog is shown again.
            if (gettingTrackItem != null) trackInfoPending = true;

            // Restore information needed to reshow track info if we were showing that
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 so a missing value opens the description at the top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore custom status text if it is set
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies a saved error or status message to the title view.
            if (statusText != null) setStatusText(statusText);

            // Restore refresh UI state
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // needRefresh and playlistExpandable are restored here, but the branch below may
            // overwrite them.
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check whether a track should be played automatically
        Intent intent = getIntent();
        // A launching intent may ask for a track to start playing by index; -1 means it does not.
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every creation, so a start-from-top request never survives recreation.
        playFromStart = false;

        // When the manager is neither loading nor expanding, this screen starts its own load or
        // builds the playlist; otherwise it waits for the running job's broadcast.
        if (!Podcast7148_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Check for embedded track resources defined by arrays and create the playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast7148_track_types,
                    R.array.Podcast7148_track_files);

            // An expandable playlist is loaded asynchronously through Podcast7148_PlaylistManager
            // and shows the refresh action until PLAYLIST_EXPANDED arrives.
            if (playlistExpandable)
            {
                // Show the refresh icon until the playlist has been expanded.
                needRefresh = true;

                // When the dialog was on screen or its fetch was running, the load uses a max age
                // of 0 instead of DEFAULT_MAX_AGE_MILLISECS.
                boolean haveShownOrShowingTrackInfo = (showingTrackInfo || trackInfoPending);
                long maxAgeMillis =
                        haveShownOrShowingTrackInfo ? 0L : Podcast7148_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // A non-expandable playlist is built right away from the four resource arrays:
                // files, titles, descriptions and types.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // This id is the same one expandPlaylist gives its builder.
                builder.id = "Podcast7148/podcast_playlist_4";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Podcast7148_track_files,
                        R.array.Podcast7148_track_titles,
                        R.array.Podcast7148_track_descriptions,
                        R.array.Podcast7148_track_types);
                // Manual advance and repeat off are fixed here; the shuffle mode comes from
                // getPlaybackOrder.
                resourceBuilder.advanceType = Playlist.AdvanceType.MANUAL;
                resourceBuilder.shuffleMode = getPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivityClassName = Podcast7148.EPISODE_CLASS_NAME;
                playlist = resourceBuilder.build();

                // The playlist is ready now, so the adapter can be created without waiting for a
                // broadcast.
                updateAdapter();
            }
        }
        else
        {
            // On first creation the expandable flag is computed from the arrays; after recreation
            // the restored values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast7148_track_types,
                        R.array.Podcast7148_track_files);
                needRefresh = playlistExpandable;
            }

            // If the service is expanding the playlist, show the refresh progress
            if (Podcast7148_PlaylistManager.isExpanding(this))
            {
                // If the manager is expanding, the spinner is requested now; showRefreshProgress
                // defers it until the menu item exists.
                showRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad if appropriate
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation at creation time is stored; without a Display the field stays -1.
        if (display != null) displayRotation = display.getRotation();
    }

    /**
     * Asks Podcast7148_PlaylistManager to load Podcast7148_playlist.json; the answer comes back to
     * PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Start loading the playlist via the service; the adapter is updated once the
        // playlist has been loaded.
        Intent intent = new Intent("com.solvovel.weymouthNT.Podcast7148.PlaylistManager.action.LOAD", null,
                this, Podcast7148_PlaylistManager.class);
        intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.FILENAME", "Podcast7148_playlist.json");
        // The max age is passed through unchanged; onCreate sends 0 or the manager's default,
        // onRestart the default.
        intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called to set up the activity dialogs.
     * @param dialogId The id of a dialog to set up.
     * @return Dialog The dialog requested by the system to be shown.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog = null;
        ProgressDialog progressDialog = null;

        switch (dialogId)
        {
            // The inflated view is kept in trackInfoView because onPrepareDialog and
            // onSaveInstanceState look up the text and scroll views inside it.
            case DIALOG_TRACK_INFO:
                // Create the dialog layout
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Both the OK button and a cancel clear showingTrackInfo, so the
                                // dialog is not shown again after recreation.
                                showingTrackInfo = false;
                            }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }})
                        .create();
                break;

            // An indeterminate progress dialog shown while track info is fetched; the fetch itself
            // is started in onPrepareDialog.
            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel the task and dismiss the dialog
                        if (trackInfoTask != null)
                        {
                            // Cancelling the dialog cancels the task and drops the pending item;
                            // removeDialog discards the cached dialog so the next showDialog
                            // builds a new one.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                // Other ids go to the superclass, which may return null.
                dialog = super.onCreateDialog(dialogId);
        }

        return dialog;
    }


    /**
     * Implementation of OnClickListener method for button and other click event handling.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Each button maps to one service action; without a bound service the play, pause and
            // stop buttons do nothing.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Pass the current playlist to the service before playing.
                    audioService.setPlaylist(playlist);
                    // The playlist and the player type value 2 are set on the service before the
                    // play intent is sent.
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Playback starts from the playlist's current index, or 0 without a playlist.
                    intent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // If we are playing this list then send a previous to the service.
                // Otherwise, handle it here.
                if (isPlayingThisPlaylist())
                {
                    // While the service plays this playlist it does the stepping; otherwise only
                    // the local current index moves and the rows are redrawn.
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // If we are playing this list then send a next to the service.
                // Otherwise, handle it here.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Local stepping uses manual advance, the same type the builders set.
                    playlist.next(Playlist.AdvanceType.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                String message;
                Playlist.ShuffleMode mode = getPlaybackOrder();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF; for example OFF becomes ONE_TRACK and shows the repeating_current_song
                // text. Without a playlist the cycle starts from OFF.
                Playlist.RepeatMode mode = playlist != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode)
                {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when both the service and a playlist exist and the service holds the same
        // playlist by isSamePlaylist; the prev and next buttons and AudioServiceReceiver use it.
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Set the specified repeat mode.
     * @param mode The identifier for the repeat mode to set.
     * @param message An explanation of the mode to show the user in a toast, or null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The mode is applied to the service, then to the local playlist, then stored, so each of
        // them agrees even if one is missing.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // The mode's enum name is stored under REPEAT_MODE in the SoundBoardActivity preferences
        // file.
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.solvovel.weymouthNT.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                String modeValue = mode.name();
                editor.putString("REPEAT_MODE", modeValue);
                // commit writes synchronously on this thread.
                editor.commit();
            }
        }

        // A null or empty message skips the toast; the options menu passes null so its repeat
        // entries change the mode silently.
        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                // The toast is made once with empty text and then reused with new text.
                if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Start the episode activity for the specified track item.
     * @param position The index of the track item.
     */
    @Override
    public void openEpisode(final int position)
    {
        // Negative positions are ignored.
        if (position < 0) return;

        Intent intent = new Intent(this, Podcast7148_Episode.class);
        // CLEAR_TOP brings an existing episode screen to the front instead of stacking another
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        // The playlist is published to the manager before the launch so the episode screen can
        // look up TRACK_INDEX in this same playlist.
        Podcast7148_PlaylistManager.setCurrentPlaylist(playlist);
        ActivityLauncher launcher = new ActivityLauncher(this, intent);
        // The episode screen is started through AdLoader.runAfterAd.
        AdLoader.runAfterAd(this, launcher);
    }

    /**
     * Set the status text shown in the track title view.
     * @param status The new text for the status view, which can be blank.
     */
    private void setStatusText(String status)
    {
        // The text is kept in statusText so onSaveInstanceState can store it even while the view
        // is not found.
        statusText = status;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(status);
    }

    /**
     * Start playing the track having the specified index.
     * @param position The track item index to start playing.
     */
    private void playTrack(int position)
    {
        // Set the current track index within the current playlist so that the service
        // knows where to start.
        if (playlist != null) playlist.setCurrentIndex(position);

        // The current index is set before the item lookup, so it moves even when no item is found
        // and nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so nothing plays before updateAdapter has set one.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null)
        {
            // Start the player service
            if (audioService != null)
            {
                // Pass the current playlist to the service before playing.
                audioService.setPlaylist(playlist);
                // Same hand-off as the play button: playlist, player type 2 and the active flag
                // are set before the intent is sent.
                audioService.playerType = 2;
                audioService.setActive(true);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", position);

                // Resume where we left off if a saved position exists.
                if (audioCacheService != null)
                {
                    // The cache service stores the last position per uri; any value of 0 or more
                    // is sent as SEEK_TO, so 0 is sent too, while a negative value sends no seek.
                    int seek_ms = audioCacheService.getProgress(item.uri);
                    if (seek_ms >= 0) intent.putExtra("com.solvovel.weymouthNT.extra.SEEK_TO", seek_ms);
                }

                startService(intent);
                // Cleared so the next setStatusText looks the title view up again.
                trackTitleView = null;

                // If the service is not bound yet the same play intent is used to bind it, and
                // serviceBinding stops onStart from binding a second time.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Launch track info task and progress dialog.
     */
    private void downloadAndShowTrackInfo(AudioItem item)
    {
        // Only the item is recorded and the progress dialog is requested; onPrepareDialog for
        // DIALOG_GETTING_TRACK_INFO starts the actual fetch.
        gettingTrackItem = item;
        showDialog(DIALOG_GETTING_TRACK_INFO);
    }

    /**
     * Builds the share text. Example: title "Talk", artist "Ann", album "Live", no year and uri
     * "talk.mp3" give "Talk (Ann, Live) talk.mp3", which is then wrapped by the listening_to
     * string. Without a title only the uri is used. Without a track the text is empty.
     */
    private String buildListeningText(AudioItem track)
    {
        String trackName = "";

        if (track != null)
        {
            // An empty or null title falls to the uri-only branch at the end.
            trackName =
                    track.title != null && track.title.length() > 0 ? track.title : "";
            if (trackName != null && trackName.length() > 0)
            {
                // Get artist, album, and year and append if we have values
                String artist = track.artist;
                String album = track.album;
                String pubDate = track.pubDate;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveDate = pubDate != null && pubDate.length() > 0;

                // Parentheses are added only if at least one detail exists; with only artist
                // "Ann", title "Talk" and uri "talk.mp3" the text becomes "Talk (Ann) talk.mp3".
                if (haveArtist || haveAlbum || haveDate)
                {
                    trackName += " (";
                    Date date = null;
                    if (haveArtist)
                    {
                        trackName += artist;
                        // Album and date follow the artist, each after a comma, in that order.
                        if (haveAlbum)
                        {
                            trackName += ", " + album;
                        }
                        if (haveDate)
                        {
                            // The publication date is parsed by DateParser and formatted with
                            // abbreviated month names, in the device's locale, by DateUtils.
                            date = DateParser.parse(pubDate);
                            trackName += ", " +
                                    DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else
                    {
                        // Without an artist the album opens the parentheses; without both, the
                        // date stands alone inside them.
                        if (haveAlbum)
                        {
                            trackName += album;
                            if (haveDate)
                            {
                                date = DateParser.parse(pubDate);
                                trackName += ", " +
                                        DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        else
                        {
                            if (haveDate)
                            {
                                date = DateParser.parse(pubDate);
                                trackName +=
                                        DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    trackName += ")";
                }

                // Add a space if the track name already includes information
                // and will be appended to.
                if (trackName.length() > 0) trackName += " ";

                // Append the uri
                trackName += track.uri;
            }
            else
            {
                // There is no track name attribute so just use the uri for the track.
                trackName = track.uri != null && track.uri.length() > 0 ? track.uri : "";
            }
        }

        // A non-empty result is wrapped in the listening_to string, and an empty one is returned
        // as is so the caller can share the app name instead.
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : trackName;
    }

    /**
     * Initialize text on the track info dialog.
     */
    private void showTrackInfo(final AudioItem track, final ListenerStats listenerStats)
    {
        // Dismiss the progress dialog
        trackInfoTask = null;
        // Clearing these first marks the fetch as finished, so a later onSaveInstanceState does
        // not store the item as still pending.
        gettingTrackItem = null;
        if (handler != null)
        {
            // Posted to the handler because this can be called from a task callback; removing and
            // showing dialogs happens inside the posted Runnable.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Dismiss progress dialog if showing
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // ListenerStats.empty() is compared by reference, so only the shared empty
                    // instance counts as no stats.
                    if (listenerStats != null && listenerStats != ListenerStats.empty())
                    {
                        // Fill in stats info
                        String newLine = System.getProperty("line.separator");
                        String infoTitle = listenerStats.getSongTitle();
                        String title = "";
                        // With a song title the dialog title gets two line breaks between the
                        // track and the song, for example "Morning Show", a blank line, then "Song
                        // A"; otherwise only the track title is used.
                        if (infoTitle.length() > 0)
                        {
                            title = track.title + newLine + newLine + infoTitle;
                        }
                        else
                        {
                            title = track.title;
                        }

                        // Builds five lines: online or offline from a non-zero status, current and
                        // unique listeners, peak, maximum and bitrate, joined with the platform
                        // line separator.
                        String shoutcastText =
                                getString(listenerStats.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                        getString(R.string.metadata_current_listeners,
                                        listenerStats.currentListeners, listenerStats.uniqueListeners) +
                                        newLine + getString(R.string.metadata_peak_listeners, listenerStats.peakListeners) +
                                        newLine + getString(R.string.metadata_max_listeners, listenerStats.maxListeners) +
                                        newLine + getString(R.string.metadata_bitrate, listenerStats.bitrate);

                        trackInfoTitle = title;
                        trackInfoShoutcast = shoutcastText;
                    }
                    else
                    {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are set to empty strings, so onPrepareDialog hides
                    // those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;

                    // Show the dialog
                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog, since onPrepareDialog only fills the
                    // dialog while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }});
        }
    }

    // Steps of Podcast7148TrackInfoMetadataCallback and Podcast7148TrackInfoRunnable around filling the track
    // info fields: clearTrackInfoRequest drops the finished request, resetTrackInfoScroll starts the dialog at the top
    static void clearTrackInfoRequest(Podcast7148 owner)
    {
        owner.trackInfoTask = null;
        owner.gettingTrackItem = null;
    }

    static void resetTrackInfoScroll(Podcast7148 owner)
    {
        owner.trackInfoScrollY = 0;
    }

    // onPrepareDialog fills dialog 2 from the fields when showDialog(2) runs
    static void refreshTrackInfoDialog(Podcast7148 owner)
    {
    }

    /**
     * Show a dialog to let the user make a permission request.
     * @param message The message to show
     * @param yesHandler A DialogInterface.OnClickListener used for the button clicks.
     * @param cancelHandler A DialogInterface.OnCancelListener for cancel events.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener yesHandler,
                                      DialogInterface.OnCancelListener cancelHandler)
    {
        // Both buttons use the same listener, which tells them apart by the button id in its
        // switch.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesHandler)
                .setNegativeButton(android.R.string.cancel, yesHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    private void requestWriteSettingsPermission(int requestCode, int itemId)
    {
        // The request is recorded before the dialog so onActivityResult can resume it after the
        // settings screen returns.
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int button)
                    {
                        // OK opens the system screen; Cancel, any other button and dismissing the
                        // dialog clear the pending request.
                        switch (button)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                Podcast7148.this.pendingRequestCode = -1;
                                Podcast7148.this.pendingItemId = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Open the system screen for granting write settings permission to this package
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri limits the settings screen to this app.
                                intent.setData(Uri.parse("package:com.solvovel.weymouthNT"));
                                // 50 is the request code onActivityResult checks for when the
                                // settings screen closes.
                                startActivityForResult(intent, 50);
                                break;
                            }

                            default:
                            {
                                Podcast7148.this.pendingRequestCode = -1;
                                Podcast7148.this.pendingItemId = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Podcast7148.this.pendingRequestCode = -1;
                        Podcast7148.this.pendingItemId = -1;
                    }
                });
    }

    /**
     * Called once write-settings access is confirmed; it still needs storage permission, then
     * hands off to setAsSound.
     */
    private void setSoundWithPermission(int requestCode, int itemId)
    {
        // Saving a file requires that we are able to write to external storage
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When Android advises a rationale, the dialog explains first and its OK button
            // requests the permission with the pending code; otherwise the request is made
            // directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int button)
                            {
                                switch (button)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        Podcast7148.this.pendingRequestCode = -1;
                                        Podcast7148.this.pendingItemId = -1;
                                        break;
                                    }

                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(Podcast7148.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Podcast7148.this.pendingRequestCode);
                                        break;
                                    }

                                    default:
                                    {
                                        Podcast7148.this.pendingRequestCode = -1;
                                        Podcast7148.this.pendingItemId = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Podcast7148.this.pendingRequestCode = -1;
                                Podcast7148.this.pendingItemId = -1;
                            }
                        });
            }
            else
            {
                // The requestCode (1, 2 or 3) comes back in onRequestPermissionsResult, which maps
                // it to the sound type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Already granted: the code picks the sound type, 1 ringtone, 2 notification and 3
            // alarm; other codes do nothing.
            switch (requestCode)
            {
                case 1:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
            }
            // The pending request is finished here, so it is cleared.
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    private boolean canWriteSettings()
    {
        // Before Android M no runtime check exists and true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings result is handled here; every result is also passed to the
        // superclass.
        if (requestCode == 50)
        {
            boolean isAllow = canWriteSettings();
            if (isAllow)
            {
                // With access granted the recorded request is rerun, which now goes on to the
                // storage permission check.
                if (pendingRequestCode != -1 && pendingItemId != -1)
                {
                    setSoundWithPermission(pendingRequestCode, pendingItemId);
                }
            }
            else
            {
                // Without access the request is dropped silently.
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Check if phone telephony is supported and available.  It is not supported
     * and available if running on a WiFi-only tablet for example.
     */
    private boolean isPhoneAvailable()
    {
        // Starts as true, so a device without a TelephonyManager counts as having a phone.
        boolean available = true;
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) available = false;
        }

        return available;
    }

    /**
     * Check if external storage is mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean mounted = false;
        String externalStorageState = Environment.getExternalStorageState();
        // Only the fully mounted state counts; a read-only mount is treated like no storage.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            mounted = true;
        }
        return mounted;
    }

    /**
     * Launch the service to save the item as a ringtone, notification, or alarm sound.
     */
    private void setAsSound(int itemId, int type)
    {
        // Make sure external storage is mounted.
        boolean externalStorageMounted = isExternalStorageMounted();
        // Checks run in order: storage, playlist, valid index, live stream, then telephony for
        // ringtones, and each failure shows its own toast.
        if (externalStorageMounted)
        {
            // Get the audio item.
            AudioItem item = null;
            if (playlist != null)
            {
                // An index outside the playlist leaves item null and leads to the
                // could-not-get-item toast.
                if (playlist.isValidIndex(itemId))
                {
                    item = playlist.getItem(itemId);
                }

                if (item != null)
                {
                    // If the item is a live stream, it cannot be saved as a file,
                    // so we have to disallow the action.
                    if (item.type.isLiveStream())
                    {
                        // A live stream cannot be saved as a file, so the toast names the sound
                        // type the user chose.
                        String message =
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // If we do not have a voice telephony available (i.e. the device is a tablet without
                        // phone capability) then disallow the setting as a ringtone.
                        boolean permitted = true;
                        // Only ringtones need telephony; notification and alarm sounds are still
                        // allowed on devices without a phone.
                        if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            permitted = false;
                        }

                        // Save the item and apply it as a sound.
                        if (permitted)
                        {
                            // SetRingtoneService gets the item, the playlist folder and the
                            // RingtoneManager type.
                            Intent setSoundIntent = new Intent(this, SetRingtoneService.class);
                            setSoundIntent.putExtra("com.solvovel.weymouthNT.SetRingtoneService.AUDIO_ITEM", item);
                            setSoundIntent.putExtra("com.solvovel.weymouthNT.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setSoundIntent.putExtra("com.solvovel.weymouthNT.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setSoundIntent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get the descriptive name of the specified sound type.
     */
    private String getSoundTypeName(int type)
    {
        String typeName;
        // Only the three RingtoneManager types used by this screen are accepted; any other value
        // throws IllegalArgumentException.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Whether the item can be offered for download, based on its cache status.
     */
    private boolean isDownloadOptionAvailable(String uri)
    {
        // False while the cache service is unbound; otherwise download is offered unless the file
        // is queued, downloading, downloaded or playing, so a streaming item can still be
        // downloaded.
        if (audioCacheService == null) return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Whether the item can be offered for streaming, based on its cache status.
     */
    private boolean isStreamOptionAvailable(String uri)
    {
        // Like the download check, but QUEUED still allows streaming while STREAMING does not.
        if (audioCacheService == null) return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
    }

    @Override
    public void populateContextMenu(ContextMenu menu, int position)
    {
        // An invalid position or a missing playlist leaves the menu empty, without even the share
        // entry.
        if (playlist == null || !playlist.isValidIndex(position)) return;

        // Each entry added below uses the list position as its item id, which
        // onContextItemSelected reads back as itemId.
        AudioItem selectedItem = playlist.getItem(position);
        if (selectedItem != null)
        {
            menu.setHeaderTitle(selectedItem.title);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Without a bound cache service only the share entry can be added.
        if (audioCacheService != null)
        {
            // isCurrent means the service plays this playlist and this row is its current index.
            boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position);

            // Remote items without a local file get download and stream entries; playable local or
            // cached files go to the else branch.
            if (selectedItem != null && selectedItem.isRemote() && !selectedItem.isLocalFile() &&
                    !audioCacheService.isFileAvailable(selectedItem.uri))
            {
                if (showDownloadOptions)
                {
                    if (isDownloadOptionAvailable(selectedItem.uri))
                    {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(selectedItem.uri);
                        // Download and play is left out while the item is streaming; plain
                        // download is still offered.
                        if (status != CacheItem.CacheStatus.STREAMING)
                        {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                // Cancel appears only while the status is DOWNLOADING.
                CacheItem.CacheStatus status = audioCacheService.getStatus(selectedItem.uri);
                boolean isDownloading = (status == CacheItem.CacheStatus.DOWNLOADING);
                if (isDownloading)
                {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }

                if (isStreamOptionAvailable(selectedItem.uri))
                {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }

                // For remote items the service's own playing and paused flags decide the pause,
                // stop and rewind entries.
                if (isCurrent && audioService.isPlaying())
                {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
                {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    // Rewind on the current track needs a position past 0; for another track a
                    // saved progress above 0 is enough.
                    if (audioService != null && audioService.getCurrentPosition() > 0)
                    {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(selectedItem.uri) > 0)
                {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            }
            else
            {
                // Show the appropriate menu items based on the playlist playback state
                AudioService.PlaybackState state = playlist.playbackState;
                // Play is offered unless this row is current and the playlist's recorded state is
                // Playing; for example a current row in Paused state offers play, pause is not
                // offered and stop is.
                if (!isCurrent || state != AudioService.PlaybackState.Playing)
                {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                if (isCurrent)
                {
                    // Pause is also offered while Preparing, so a starting track can be paused.
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                    {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped)
                    {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getCurrentPosition() > 0)
                    {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(selectedItem.uri) > 0)
                {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                // Delete appears only when the cache service reports a file available for the
                // item.
                if (selectedItem != null && audioCacheService.isFileAvailable(selectedItem.uri))
                {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if (shareEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the list position set in populateContextMenu; -1 is passed to the
        // superclass.
        int itemId = item.getItemId();
        if (itemId != -1)
        {
            Intent intent = null;
            // The group id selects the action: 1 to 3 set sounds, 4 shares, 6 shows details, 11 to
            // 19 control download and playback.
            switch (item.getGroupId())
            {
                // Set as ringtone
                case 1:
                    if (ringtoneEnabled)
                    {
                        // The write-settings check comes first; without it the request is parked
                        // in requestWriteSettingsPermission and resumed from onActivityResult.
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(1, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;

                // Set as notification sound
                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(2, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;

                // Set as alarm sound
                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(3, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;

                // Share
                case 4:
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        AudioItem shareItem = null;
                        String listeningText = "";

                        // 0 means no error; any other value is a string id shown in a toast after
                        // the branches below.
                        int messageId = 0;
                        if (playlist != null)
                        {
                            shareItem = playlist.getItem(itemId);
                            if (shareItem != null)
                            {
                                listeningText = buildListeningText(shareItem);
                                String text = listeningText;
                                // With no usable title or uri the shared text names the app
                                // instead.
                                if (text == null || text.length() == 0)
                                {
                                    String appName = Analytics.getAppName(this, themeColor);
                                    text = getString(R.string.listening_to, appName);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                messageId = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else
                        {
                            messageId = R.string.error_no_playlist;
                        }

                        if (messageId != 0)
                        {
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Track details
                case 6:
                {
                    AudioItem getInfoItem = null;
                    if (playlist != null)
                    {
                        // The item index comes from the menu item id; the fetch runs through the
                        // progress dialog.
                        getInfoItem = playlist.getItem(itemId);
                        if (getInfoItem != null)
                        {
                            downloadAndShowTrackInfo(getInfoItem);
                        }
                    }
                    break;
                }

                // Download and play when completed
                case 11:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        // Download and play needs a remote item that is not a live stream; other
                        // items are ignored silently.
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
                        {
                            // A new id per request keeps this play PendingIntent from being merged
                            // with an earlier one for another track.
                            int requestCode = IdGenerator.nextId();
                            PendingIntent playIntent =
                                    getPlayPendingIntent(this, playlist, itemId, selectedItem.title,
                                            requestCode);

                            if (playIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    // When bound, the cache service gets the play PendingIntent to
                                    // fire once the download finishes.
                                    audioCacheService.downloadFileWithAutoplay(selectedItem.uri, false, true, playIntent);
                                }
                                else
                                {
                                    // When not bound, the same request goes as a DOWNLOAD intent
                                    // with the autoplay flag and PendingIntent as extras.
                                    Intent downloadIntent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download
                case 12:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
                        {
                            // Unbound, the download intent is kept in intent and sent by the
                            // startService call after the switch.
                            if (audioCacheService == null)
                            {
                                intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY", false);
                            }
                            else
                            {
                                audioCacheService.downloadFile(selectedItem.uri, false);
                            }
                        }
                    }
                    break;

                // Cancel download
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null)
                        {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                // Stream or play
                case 14:
                case 15:
                    // Play the selected track
                    playTrack(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause
                case 16:
                    // Only act if this is the active list and the item is the current track.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId))
                    {
                        // Pause and stop act only on this playlist's current track; the intent is
                        // sent after the switch.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                    }
                    break;

                // Stop
                case 17:
                    // Only act if this is the active list and the item is the current track.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                    }
                    break;

                // Rewind
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        // For the current track the player is moved to 0 and the saved progress
                        // cleared; for any other track only the saved progress is cleared.
                        boolean isActive =
                                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        boolean cleared = false;
                        if (isActive)
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }

                            cleared = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            cleared = true;
                        }

                        // Rows are redrawn only when something was reset, so their progress
                        // display updates.
                        if (cleared)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Delete downloaded file
                case 19:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null)
                        {
                            if (audioCacheService == null)
                            {
                                intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", selectedItem.uri);
                            }
                            else
                            {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the superclass, which decides the return value.
                    return super.onContextItemSelected(item);
            }

            // Collects the intents the branches above leave for startService; cases that act
            // directly leave it null.
            if (intent != null)
            {
                startService(intent);
            }

            // Every handled group consumes the selection, even when its checks did nothing.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When share is visible it is forced into the toolbar as an action with the share icon.
        if (shareMenuVisible)
        {
            // Make sure "Share" menu item is always displayed
            MenuItem shareItem = menu.findItem(R.id.share);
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
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only while needRefresh is set; refreshMenuItem is null
        // otherwise, so the spinner calls skip it.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now.
            if (refreshProgressPending) showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }


        // The superclass gets the inflater and true to finish the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Asks the manager to expand the resource arrays into a new playlist, which arrives as
     * PLAYLIST_EXPANDED or as an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        // Do a fresh expand again.
        Intent intent = new Intent("com.solvovel.weymouthNT.Podcast7148.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast7148_PlaylistManager.class);

        // A builder with the same id and modes as in onCreate seeds the manager's current playlist
        // before the expand.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Podcast7148/podcast_playlist_4";
        builder.advanceType = Playlist.AdvanceType.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = Podcast7148.EPISODE_CLASS_NAME;

        Podcast7148_PlaylistManager.setCurrentPlaylist(builder.build());
        // The resource array ids travel as extras so the manager reads the same arrays onCreate
        // uses.
        intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast7148_track_files);
        intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast7148_track_titles);
        intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast7148_track_descriptions);
        intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast7148_track_types);
        intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.FILENAME", "Podcast7148_playlist.json");
        // The manager is asked to save the expanded playlist to Podcast7148_playlist.json itself.
        intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshProgress();
    }

    private void updateAdapter()
    {
        // Called before the layout is ready it returns at once.
        if (recyclerView == null) return;

        // Update adapter with loaded or updated playlist.
        if (recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter with this activity as its click and context menu
            // listener; later calls only swap the playlist and the cache source.
            PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast7148);
            recyclerView.setAdapter(newAdapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                // A null cache source is not passed here, so the adapter keeps its current one.
                if (audioCacheService != null)
                {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }

        // Scrolls to the saved row after every playlist change.
        restoreListScroll();

        // Auto-play waits for both the playlist and the service; if the service is not bound yet
        // the flags stay set for audioConnection to handle.
        if (playlist != null && audioService != null)
        {
            if (Podcast7148.this.autoPlayTrack >= 0)
            {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only if the service is stopped, or paused on a different
                // playlist. The request is dropped either way, so it never fires twice.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                {
                    playTrack(Podcast7148.this.autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // The start-from-top request follows the same rule as autoplay, playing track 0
                // only when the service is stopped or paused on another playlist.
                if (playFromStart)
                {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                    {
                        playTrack(0);
                    }
                }
            }
            // Cleared whether or not playback started, so it fires at most once.
            playFromStart = false;
        }
    }

    /**
     * Gets the playback order for the playlist.
     * @return A Playlist.ShuffleMode.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
            // Use the Playlist's value if available, otherwise the audio service's
            // setting, and if that is not available either, then use the default.
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Restore list scroll to saved index.  This assumes the playlist and adapter have been set.
     */
    private void restoreListScroll()
    {
        // Restore list scroll
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Falls back to row 0 when saveListState has stored nothing.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private boolean isNewBadHtml(String uri)
    {
        // A null uri counts as not new, and a uri equal to lastBadHtml is not fetched again;
        // onPrepareDialog then shows the dialog with empty stats instead.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Keep the loaded playlist in step with the playlist the audio service is playing, and pass
     * it to the service.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // When the service has a playlist, its current track is carried over to the new one so
            // the playing row stays marked.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A service playing a different playlist is left untouched and the method
                    // returns before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Find the track the service is playing within the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item matches the current item;
                    // otherwise the item is searched in the new playlist, first as an item and
                    // then by uri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            // For example a service at index 3 whose current item now sits at
                            // index 5 of the new playlist moves the new playlist's current index
                            // to 5.
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new playlist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so populateContextMenu reads the right
                // state from the new playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The new playlist is also handed over when the service had none.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private void setCurrentTimeText(String text)
    {
        // The view is looked up on first use and then reused.
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private final Runnable blinkRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Applies blinkVisible and then flips it, so each run alternates visible and
                // invisible.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    };

    // Blinks the current time view by toggling its visibility.
    private BlinkController blinkHelper = new BlinkController(blinkRunnable);

    // Updates the seek bar and current time from the service once a second while playing.
    private Runnable updateProgressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Does nothing without a service or seek bar, which also ends the repeating updates.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 still reaches the seek bar while the time text shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The next update is queued one second later only while the service plays, so
                    // pausing stops the loop.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(Podcast7148.this.updateProgressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reconciles cache entries with the files on disk and the player state on a worker thread;
     * onPostExecute redraws the list only if an entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
    {
        private final Playlist playlist;
        private final AudioCacheService audioCacheService;
        private final AudioService audioService;

        public CacheSyncTask()
        {
            // The references are copied when the task is made, so a task made before a bind
            // finishes works with null services.
            playlist = Podcast7148.this.playlist;
            audioCacheService = Podcast7148.this.audioCacheService;
            audioService = Podcast7148.this.audioService;
        }

        /**
         * Whether the cached file with the given name exists.
         */
        private boolean isCachedFileAvailable(String fileName)
        {
            // An item is available only if the cache service exists, the file name is not empty
            // and the file exists at the service's path.
            return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                    new File(audioCacheService.getFilePath(fileName)).exists();
        }

        /**
         * Syncs the cache entries of the playlist items with the files on disk and the playback state.
         */
        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean changed = false;

            if (playlist != null && audioCacheService != null)
            {
                // Queued downloads are started only when NetworkPolicy allows it.
                boolean autoDownloadAllowed = NetworkPolicy.isAllowed();

                // With the audio service known, playback statuses are corrected too; without it
                // only the file checks in the else branch run.
                if (audioService != null)
                {
                    // Check if the audio service is playing this playlist.
                    boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());

                    // Get the item actually playing or last playing
                    AudioItem playbackItem = isActive ? audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = playlist.size();
                    // The loop stops early on cancel, and changes made so far remain.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isThisItemPlaying = item.isSameAs(playbackItem);

                            // Items with no cache entry are skipped by the checks below, apart
                            // from the playback status update.
                            if (audioCacheService.hasEntry(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // An item stays retained only while its cached file is present.
                                // Any other case drops the retention.
                                if (cacheItem.downloaded)
                                {
                                    // A retained item whose file cannot be used is no longer retained.
                                    if (!isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    // The status says downloaded but the flag is not set: a
                                    // present file sets the flag, a missing one resets the status
                                    // to NONE.
                                    if (isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // A QUEUED item is downloaded only if remote and not a live
                                // stream.
                                if (autoDownloadAllowed && status == CacheItem.CacheStatus.QUEUED)
                                {
                                    // Skip the item if it is live streaming.
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        audioCacheService.downloadFile(item.uri, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) &&
                                        (!isActive || !isThisItemPlaying))
                                {
                                    // An item marked as playing that is not playing is set to stopped.
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    // For example an item still marked PLAYING while the service
                                    // plays another track becomes STOPPED.
                                    changed = true;
                                }
                            }

                            // If the item is playing, then set its status in the cache.
                            if (isActive && isThisItemPlaying)
                            {
                                // The current item's status follows the player: STREAMING or
                                // PLAYING while playing, PAUSED when paused, unchanged otherwise.
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the downloaded flag and the DOWNLOADED status
                    // are reconciled with the disk.
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (audioCacheService.hasEntry(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        // A retained item whose file is present needs no change
                                        // and does not count as changed.
                                        continue;
                                    }
                                    audioCacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                    {
                                        // Entries neither retained nor in DOWNLOADED status are
                                        // left alone.
                                        continue;
                                    }
                                    if (isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                // Reached only after one of the updates above, so changed is set
                                // only for entries that were written.
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Refresh the list if any cache status was changed.
         */
        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // A cancelled task or one with no change leaves the list as it is.
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // A running track info fetch is cancelled so its callbacks find no pending item.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        // The service reference is dropped here rather than in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean processed = true;
        // Intents for activities are collected and started after the switch.
        Intent intent = null;
        switch (item.getItemId())
        {
            // Opens the episode screen for the playing track, but only when the service plays this
            // playlist and an index is set.
            case R.id.goto_current_track:
                boolean activePlaylist = false;
                int trackIndex = -1;
                if (playlist != null && audioService != null)
                {
                    activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    trackIndex = playlist.getCurrentIndex();
                }

                if (activePlaylist && trackIndex != -1)
                {
                    // Start the episode activity for the current track.
                    intent = new Intent(this, Podcast7148_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackIndex);
                    Podcast7148_PlaylistManager.setCurrentPlaylist(playlist);
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            // Prefers the service's now playing text and the current item's uri; for example
            // "Episode 5" and "ep5.mp3" give the listening_to text for "Episode 5" followed by "
            // ep5.mp3".
            case R.id.share:
                String listeningText = "";

                // First see if the audio service has a track.  If it does, we use the
                // information from the service.
                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The no_track text is treated as no text, so only the uri is shared then.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        listeningText = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null)
                    {
                        if (listeningText.length() > 0) listeningText += " ";
                        listeningText += current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a prepared service the playlist's current item is described instead.
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }

                // Check if we have no track to share.  If we do not, then share a message
                // about this app.
                String text = listeningText;
                // Nothing to share falls back to the listening_to text with the app name.
                if (listeningText == null || listeningText.length() == 0)
                {
                    String appName = Analytics.getAppName(this, themeColor);
                    text = getString(R.string.listening_to, appName);
                }

                // Start the share activity
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                // The share activity is already started, so intent is cleared to keep the call
                // after the switch from starting it again.
                intent = null;
                break;

            case R.id.refresh:
                // The scroll position is stored before expanding, so the refreshed list can scroll
                // back to it.
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.preferences:
                // The preferences screen is started after the switch.
                intent = new Intent(this, PodcastPreferences.class);
                break;

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                // The shuffle entries are passed on to the superclass.
                processed = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                processed = false;
                break;
            }
            // The repeat entries set the mode without a toast; without a playlist they are passed
            // on to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                }
                else
                {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                }
                else
                {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                }
                else
                {
                    processed = false;
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default:
                processed = false;
                break;
        }

        if (intent != null)
        {
            startActivity(intent);
        }

        // Items this switch did not handle go to the superclass.
        if (!processed) processed = super.onOptionsItemSelected(item);
        return processed;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Save position in list
        saveListState();
        // Reset on each pause; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView textView = null;
        View lineView = null;
        View headingView = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The fields are written into the dialog only while showingTrackInfo is true.
                if (showingTrackInfo && trackInfoView != null)
                {
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // A blank title shows the track_has_no_title text.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    // Each section follows the same rule: heading, divider line and text are all
                    // shown when the field has text and all set to GONE when it is empty.
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Album
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Year
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Shoutcast
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Description
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new description has been
                            // laid out.
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // The fetch starts each time this dialog is prepared, and gettingTrackItem is kept
                // so it can restart after recreation.
                final AudioItem audioItem = gettingTrackItem;
                if (audioItem != null)
                {
                    // Live streams get listener stats from a Downloader; files get metadata from
                    // an asset or a Shoutcast task.
                    if (audioItem.type.isLiveStream())
                    {
                        // A uri that failed last time is not requested again, and the dialog opens
                        // straight away with empty stats.
                        if (isNewBadHtml(audioItem.uri))
                        {
                            gettingTrackItem = audioItem;

                            Downloader.Listener trackInfoTaskListener =
                                    new Downloader.Listener()
                                    {
                                        @Override
                                        public void onDownloaded(ListenerStats stats)
                                        {
                                            // Clear badHtml so that user can redo
                                            lastBadHtml = null;

                                            showTrackInfo(audioItem, stats);
                                        }

                                        // On error the uri is remembered, the request is cleared
                                        // and the progress dialog is removed, without showing
                                        // track info.
                                        public void reportError(String message)
                                        {
                                            // Mark the bad Html so we know for next time
                                            lastBadHtml = audioItem.uri;

                                            // Dismiss the progress dialog
                                            trackInfoTask = null;
                                            gettingTrackItem = null;
                                            if (handler != null)
                                            {
                                                handler.post(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                    }});
                                            }
                                        }

                                        // Cancelling only clears the request; the dialog's cancel
                                        // handler removes the dialog.
                                        public void onCancelled()
                                        {
                                            trackInfoTask = null;
                                            gettingTrackItem = null;
                                        }
                                    };
                            Downloader downloader = new Downloader(trackInfoTaskListener);
                            // trackInfoTask is set before execute so the cancel handler can reach
                            // the task at once.
                            trackInfoTask = downloader;
                            downloader.execute(audioItem.uri);
                        }
                        else
                        {
                            showTrackInfo(audioItem, ListenerStats.empty());
                        }
                    }
                    else
                    {
                        gettingTrackItem = audioItem;

                        // The non-live branches report through the same metadata callback.
                        MetadataCallback trackInfoTaskListener = new Podcast7148TrackInfoMetadataCallback(this, audioItem);

                        if (audioItem.isAsset())
                        {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoTaskListener);
                            trackInfoTask = assetTask;
                            try
                            {
                                String fileName = audioItem.uri;
                                String folder = playlist.folder;
                                AssetManager assetManager = getAssets();
                                // The playlist folder is joined in front of the uri; for example
                                // folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3", and an
                                // empty or null folder leaves the uri alone.
                                fileName = folder != null && !"".equals(folder) ?
                                        folder + '/' + fileName : fileName;
                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor; the catch below handles that.
                                AssetFileDescriptor descriptor = assetManager.openFd(fileName);
                                assetTask.execute(descriptor);
                            }
                            catch (IOException e)
                            {
                                // On failure the request is cleared and the dialog still opens,
                                // with empty stats.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(audioItem, ListenerStats.empty());
                                        }});
                                }
                            }
                        }
                        else
                        {
                            // Items that are not assets and not live streams are read by the
                            // Shoutcast task from their uri.
                            ShoutcastTrackInfoTask shoutcastTask = new ShoutcastTrackInfoTask(trackInfoTaskListener);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(audioItem.uri);
                        }
                    }
                }
                else
                {
                    // Without a pending item, for example after the fetch was cancelled, the
                    // progress dialog is removed instead of waiting forever.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }});
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackMenuItem != null)
        {
            boolean activePlaylist = false;
            int trackIndex = -1;
            if (playlist != null && audioService != null)
            {
                activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                trackIndex = playlist.getCurrentIndex();
            }

            // Uses the same test as the goto current track menu handler, so the entry is shown
            // only when it can act.
            gotoCurrentTrackMenuItem.setVisible(activePlaylist && trackIndex != -1);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on restart; a fixed playlist built in onCreate
        // stays as it is.
        if (playlistExpandable)
        {
            // Refresh ads
            AdLoader.reset();

            // The manager's saved status picks the path: EXPANDED expands again, SAVED loads the
            // stored file with the default max age, any other status does nothing.
            PlaylistStatus status = Podcast7148_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(Podcast7148_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // An empty result array means the request was interrupted and is treated like a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                // Codes other than 1 to 3 go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared in every case, so it is not retried after any answer.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A fetch still in progress is saved as its item so onCreate can show the progress dialog
        // state again.
        if (gettingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // Save status info if we were showing one
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last value is not written.
        if (this.showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // All dialog strings are saved even when the dialog is closed, and onCreate restores them
        // the same way.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save refresh UI state
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        // The refresh UI flags and the expandable flag are saved so onCreate can restore the
        // spinner and the refresh action.
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text if we were showing one
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Get stream mode from preferences
        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind the audio service if it is not already bound, indicating playlist mode.
        if (!serviceBound && !serviceBinding)
        {
            // The flag is set before bindService so a second onStart before the connection arrives
            // does not bind again.
            serviceBinding = true;
            // START binds with player type 2 without asking for playback.
            Intent intent = new Intent("com.solvovel.weymouthNT.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the cache service
        if (!cacheServiceBound && !cacheServiceBinding)
        {
            cacheServiceBinding = true;
            Intent intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it can keep running downloads
            // after onStop unbinds.
            startService(intent);
            // BIND_IMPORTANT raises the priority of the bound cache service.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null)
        {
            // Already bound: the cache files are reloaded, and the LOADED broadcasts restart the
            // sync task.
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast7148_cache.dat");
        }

        // Set up cache receiver
        if (cacheReceiver == null)
        {
            // The cache receiver listens for every cache broadcast this screen handles: downloads,
            // status changes, deletes, loads, cancels and errors.
            IntentFilter filter = new IntentFilter("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.DELETED");
            filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.LOADED");
            filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Set up broadcast receiver for audio service
        if (audioServiceReceiver == null)
        {
            // Audio service broadcasts are handled only while this playlist is active, as
            // AudioServiceReceiver checks.
            IntentFilter filter = new IntentFilter("com.solvovel.weymouthNT.broadcast.STATE_CHANGED");
            filter.addAction("com.solvovel.weymouthNT.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solvovel.weymouthNT.broadcast.POSITION_CHANGED");
            filter.addAction("com.solvovel.weymouthNT.broadcast.TRACK_CHANGED");
            filter.addAction("com.solvovel.weymouthNT.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Set up receiver for set ringtone service
        if (ringtoneReceiver == null)
        {
            // The set-ringtone service reports success or an error on these two actions.
            IntentFilter filter = new IntentFilter("com.solvovel.weymouthNT.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solvovel.weymouthNT.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Set up receiver for playlist manager service
        if (playlistReceiver == null)
        {
            // The playlist manager's load, save, expand and error results drive the list updates.
            IntentFilter filter = new IntentFilter("com.solvovel.weymouthNT.Podcast7148.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solvovel.weymouthNT.Podcast7148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solvovel.weymouthNT.Podcast7148.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solvovel.weymouthNT.Podcast7148.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solvovel.weymouthNT.Podcast7148.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Podcast7148_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Stop the load tasks if still running
        if (cacheSyncTask != null)
        {
            // The sync task is cancelled so it does not redraw a stopped screen.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Do not stop the media player, but do unbind from it
        if (serviceBound || serviceBinding)
        {
            // Unbinding leaves playback running in the service; both flags are reset so onStart
            // binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Clear out list adapter cache
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter loses its cache source before the cache service reference is dropped.
        if (adapter != null) adapter.setCacheSource(null);

        // Request cache save.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbind from the cache service
        if (cacheServiceBound || cacheServiceBinding)
        {
            // The cache save is requested before audioCacheService is set to null.
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        // Clear receivers
        if (cacheReceiver != null)
        {
            // Each receiver is unregistered and its field set to null, which lets onStart register
            // it again.
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear text view references
        trackTitleView = null;

        // Clear control references
        seekBar = null;

        // If there is a refresh menu item showing progress, hide it.
        hideRefreshProgress();
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            // Save the first visible list position
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // A list with no fully visible row is stored as row 0.
            if (index == -1) index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    // The row index is stored under listIndex, which restoreListScroll reads back.
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        // The playback state name and the current index are stored with the row.
                        AudioService.PlaybackState state = playlist.playbackState;
                        editor.putString("playerState", state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.solvovel.weymouthNT.Podcast7148.PlaylistManager.action.SAVE", null, this,
                Podcast7148_PlaylistManager.class);
        intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.FILENAME", "Podcast7148_playlist.json");
        // The manager saves whatever is set as its current playlist, so this playlist is set
        // before the SAVE intent.
        Podcast7148_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, int vibrantDark)
    {
        // A swatch value of -1 is ignored and the previous value kept.
        if (vibrant != -1) toolbarSwatch = vibrant;
    }

    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            // The action view is collapsed, and the pending flag is cleared even when no menu item
            // exists.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    private void showRefreshProgress()
    {
        // refreshProgressPending records a request made before the menu item exists. onCreateOptionsMenu
        // starts the spinner once the item is there.
        if (refreshMenuItem != null)
        {
            // The refresh item's action view is expanded to show the spinner, and the pending
            // request is then cleared.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        }
        else
        {
            // Show the progress once the menu item is available
            refreshProgressPending = true;
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Display ads on delayed basis
        super.onDelayedAdLoad();
        // The banner is loaded into the same layout as in onCreate.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service plays this screen's playlist.
            boolean isActive = isPlayingThisPlaylist();
            if (isActive)
            {
                // A state change only redraws the rows; the extras are read but not applied.
                if ("com.solvovel.weymouthNT.broadcast.STATE_CHANGED".equals(action))
                {
                    String serviceState = intent.getStringExtra("com.solvovel.weymouthNT.extra.STATE");
                    int playerType = intent.getIntExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 0);

                    // Update the adapter once the state changes
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else if ("com.solvovel.weymouthNT.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The seek bar and time text follow the position the service reports, 0
                        // when missing.
                        int seekTo = intent.getIntExtra("com.solvovel.weymouthNT.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekTo);

                        String time = TimeFormatter.formatMillis(seekTo);
                        setCurrentTimeText(time);
                    }
                }
                else if ("com.solvovel.weymouthNT.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                }
                else if ("com.solvovel.weymouthNT.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.solvovel.weymouthNT.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.solvovel.weymouthNT.extra.ERROR_MESSAGE");
                    // An error message from the service replaces the title text through
                    // setStatusText.
                    if (errorMessage != null)
                    {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.solvovel.weymouthNT.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.solvovel.weymouthNT.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A status change from the cache redraws every row.
            if ("com.solvovel.weymouthNT.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Update the adapter once the status changes
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.solvovel.weymouthNT.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // Get the track that was downloaded
                String fromUri = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                {
                    playlist.indexOf(fromUri);
                }
            }
            else if ("com.solvovel.weymouthNT.AudioCache.broadcast.DELETED".equals(action))
            {
                // A deleted file is reported only when its uri belongs to this playlist.
                String fromUri = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Check if this is a track in this Playlist
                    boolean trackDeleted = false;
                    if (playlist != null)
                    {
                        int trackIndex = playlist.indexOf(fromUri);
                        if (trackIndex != -1)
                        {
                            trackDeleted = true;
                        }
                    }

                    if (trackDeleted)
                    {
                        Toast.makeText(Podcast7148.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.solvovel.weymouthNT.AudioCache.broadcast.LOADED".equals(action))
            {
                // On load of one of our cache files, sync the cache statuses and refresh the list.
                String filename = intent.getStringExtra("com.solvovel.weymouthNT.extra.FILENAME");
                // Only this screen's two cache files restart the sync and redraw the list.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast7148_cache.dat")))
                {
                    if (cacheSyncTask != null) cacheSyncTask.cancel(true);
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) cacheSyncTask.execute();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
            else if ("com.solvovel.weymouthNT.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.solvovel.weymouthNT.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.solvovel.weymouthNT.extra.ERROR_MESSAGE");
                // Cache errors with text are shown as toasts.
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast7148.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.solvovel.weymouthNT.Podcast7148.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Check if the audio service is playing this playlist.
                boolean passToService = audioService != null ?
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)) : false;

                // Every loaded playlist starts with repeat off and the order from
                // getPlaybackOrder.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                // The manager hands over the result through getCurrentPlaylist; a null result
                // changes nothing.
                Playlist newPlaylist = Podcast7148_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    Podcast7148.this.playlist = newPlaylist;
                    Podcast7148.this.playlist.repeatMode = repeatMode;
                    Podcast7148.this.playlist.shuffleMode = shuffleMode;
                    // Sync with the service first, then update the adapter, then save, so the
                    // adapter and the saved file hold the service's current track.
                    syncPlaylistWithService(Podcast7148.this.playlist);

                    updateAdapter();
                    // A loaded playlist is saved again through the manager.
                    savePlaylist();

                    // If the service is playing this playlist, pass along the new playlist.
                    if (passToService)
                    {
                        // passToService was computed before the playlist was replaced, so it
                        // compares the service's playlist with the old one.
                        audioService.setPlaylist(Podcast7148.this.playlist);
                        audioService.playerType = 2;
                    }

                    // The options menu is rebuilt so goto current track matches the new playlist.
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.solvovel.weymouthNT.Podcast7148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load turns into a fresh expand from the resource arrays.
                expandPlaylist();
            }
            else if ("com.solvovel.weymouthNT.Podcast7148.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Check if the audio service is playing this playlist.
                boolean passToService = audioService != null ?
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)) : false;

                // Expanded playlists are handled like loaded ones but not saved here, since the
                // expand intent asked the manager to save.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist newPlaylist = Podcast7148_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    Podcast7148.this.playlist = newPlaylist;
                    Podcast7148.this.playlist.repeatMode = repeatMode;
                    Podcast7148.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(Podcast7148.this.playlist);

                    updateAdapter();

                    // If the service is playing this playlist, pass along the new playlist.
                    if (passToService)
                    {
                        audioService.setPlaylist(Podcast7148.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner is hidden even when no new playlist came back.
                hideRefreshProgress();
            }
            else if ("com.solvovel.weymouthNT.Podcast7148.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.solvovel.weymouthNT.Podcast7148.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.solvovel.weymouthNT.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        // Only an expand error hides the spinner; other statuses are ignored here.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
