/*
 * Shows a podcast's episode list in a RecyclerView and drives playback, downloads, sharing and
 * ringtone requests through started and bound services. onStart binds AudioService and
 * AudioCacheService and registers four local broadcast receivers. The connection callbacks hand
 * the playlist to the player, attach the cache to the PlaylistAdapter and run CacheSyncTask to
 * reconcile cache status. The playlist is either built straight from resource arrays or requested
 * from Podcast7149_PlaylistManager, which loads or expands it and answers by broadcast; playlists
 * pass between them through that manager's static setCurrentPlaylist slot. Track-info, refresh and
 * status state is saved in the instance Bundle and read back in onCreate, while onStop saves,
 * unbinds and unregisters.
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
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

/**
 * The activity serves as the adapter's click and context-menu listener itself, so setupAdapter
 * passes this twice and the adapter calls openEpisode and populateContextMenu back on it.
 */
public class Podcast7149 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Request codes 1 to 3 are also the runtime-permission request codes sent by
     * setRingtoneWithPermission and the switch keys in onRequestPermissionsResult, so they must
     * stay distinct from each other and from REQUEST_WRITE_SETTINGS, which goes to
     * startActivityForResult instead.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    //----------------------------------------------------------------------------------------------
    // Constants
    //----------------------------------------------------------------------------------------------

    private static final int TYPE_RINGTONE = 1;
    /**
     * TYPE values, with TYPE_RINGTONE as 1, pick the sound slot sent to SetRingtoneService and the
     * label from getRingtoneTypeName; they differ from the REQUEST codes, e.g.
     * REQUEST_SET_ALARM_SOUND 3 maps to TYPE_ALARM 4 in setRingtoneWithPermission.
     */
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog:
     * DLG_GETTING_TRACK_INFO is the progress dialog whose prepare step starts the metadata fetch,
     * DLG_TRACK_INFO shows the fetched result.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;

    /**
     * These values are used as the group id of context-menu entries while the item id carries the
     * playlist index, and onContextItemSelected switches on the group id, so every value in this
     * list must stay unique.
     */
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Static, so one flag is shared by every instance of this activity; when false,
     * populateContextMenu offers no download entries at all.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * One helper instance is shared by all instances of the activity and answers
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper navigationChecker =
            new AndromoActivity.ActivityHelper();

    //----------------------------------------------------------------------------------------------
    // Instance variables that need to be persisted
    //----------------------------------------------------------------------------------------------

    int themeColor = -1;

    /**
     * -1 in both fields means no ringtone request is waiting; they hold the request code and track
     * index between a permission prompt and its answer in onActivityResult or
     * onRequestPermissionsResult, and every exit from those flows sets them back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by setRepeatMode, so rapid taps on the repeat indicator replace the text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    private int pendingSeekPosition = -536870913;
    private int pendingSeekDuration = -536870913;

    /**
     * audioServiceBound is set by the connection callback, while audioServiceBindRequested is set
     * before bindService, so onStart never binds twice while a connection is pending and onStop
     * still unbinds when the callback has not arrived yet.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBindRequested = false;

    /**
     * All three start false, so the ringtone, notification and alarm branches of
     * onContextItemSelected do nothing while they keep that value.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;

    /**
     * shareEnabled gates the context-menu Share entry and its handler; shareMenuEnabled decides in
     * onCreateOptionsMenu whether the toolbar share action stays in the menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blink runnable applies on its next run; it is inverted after each run.
     */
    private boolean blinkVisible = false;

    /**
     * Created along with the activity, so runnables posted to it run on the thread that built the
     * activity; showTrackInfoDialog and the asset-error path post dialog work here from fetch
     * callbacks.
     */
    private final Handler handler = new Handler();

    //----------------------------------------------------------------------------------------------
    // Members that don't need to be persisted
    //----------------------------------------------------------------------------------------------

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop;
     * the null test in onStart is what keeps each registered at most once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Holds the most recent sync task; each service connection or cache LOADED broadcast starts a
     * new one in its place, and onStop cancels whichever is held.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The same bound and requested pair as for the audio service, applied to AudioCacheService.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Set in the connection callbacks and cleared in onStop (cache) or onDestroy (audio), so every
     * use below tests them for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * The inflated track-info layout, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo values are what DLG_TRACK_INFO shows; onSaveInstanceState writes them and
     * onCreate reads them back, so a recreated dialog shows the same data and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Non-null while a metadata fetch is in flight; it is saved as a Parcelable so onCreate treats
     * track info as still pending after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose stats download returned null; onPrepareDialog does not
     * fetch that uri again. volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be loaded or expanded through
     * the playlist manager; it also turns on saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayPending asks for track 0 once the service is connected, while autoPlayTrack names a
     * specific track from the launch intent and takes precedence; both are consumed by the
     * connection callback or setupAdapter.
     */
    private boolean autoPlayPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfiguration;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem exists only after onCreateOptionsMenu; refreshProgressPending records a
     * progress request made before then, and needRefreshAction decides whether the refresh item is
     * kept in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgressPending;
    private boolean needRefreshAction;

    /**
     * True while DLG_TRACK_INFO is on screen; its OK button and cancel clear it, and it is saved
     * across recreation.
     */
    boolean showingTrackInfo;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;
    private int autoPlayTrack = -1;
    /**
     * The playlist on screen. It may be replaced by the service's instance, by the manager's
     * loaded or expanded one, or by one built from resources, so code must re-read this field
     * rather than keep its own copy.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistSource playlistSource;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Primary toolbar colour; onToolbarSwatchReady ignores -1 and keeps the previous value.
     */
    private int toolbarSwatch;
    /**
     * Last status message, saved and restored so the title view shows it again after recreation.
     */
    private String statusText;

    /** Defines callbacks for service binding */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Reconciles the service's playlist with this one on connect: an empty service receives
        // ours, a matching one replaces ours so its current index and state show, and a different
        // playlist is left playing untouched. A cache sync and any waiting auto-play follow.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;
            // The playlist work runs only when the reference taken from the binder is non-null and
            // a playlist is already loaded; otherwise only the bound flag and the menu change.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If no saved playlist in the audioService then just set the current one
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the same value every play intent in this class carries.
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) { // if it's the same then use the service version
                    // Taking the service's own instance means this list and the service work on
                    // one object, and the adapter is pointed at it too.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Started after the playlist choice above, so the sync sees the final playlist and
                // service.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // autoPlayTrack wins over autoPlayPending, and both are cleared after one use so a
                // later reconnect does not start playback again.
                if (Podcast7149.this.autoPlayTrack >= 0) {
                    playTrackAt(Podcast7149.this.autoPlayTrack);
                    Podcast7149.this.autoPlayTrack = -1;
                    Podcast7149.this.autoPlayPending = false;
                } else if (Podcast7149.this.autoPlayPending) {
                    playTrackAt(0);
                    Podcast7149.this.autoPlayPending = false;
                }
            }
            // goto_current_track's visibility depends on the service, so the menu is rebuilt now
            // that it is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioServiceBound = false;
        }
    };

    /** Defines callbacks for service binding */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Loads the shared cache file and then merges this screen's own file, attaches the cache
        // to the adapter and starts a sync; the audio service is marked active again when it
        // already holds this playlist.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // loadCache followed by loadAndMerge is the same pair and order onStart uses when the
            // cache service is already bound.
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast7149_cache.dat");
            if ((audioService != null) && (playlist != null)) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }
            // Attaching the cache lets rows show download status from this service.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        // Detaches the cache from the adapter so rows stop reading from a service that has gone,
        // and drops playlistSource with it.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            playlistSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    /** Toggles the visibility of the current time view on each run. */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Updates the seek bar and time text once a second while playing. */
    private Runnable seekBarUpdater = new Runnable() {
        // Chains itself through seekBar.postDelayed; once isPlaying turns false no new post is
        // made, so the chain ends after that final update. Nothing is updated while the service or
        // the seek bar is null.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 from the service means no position: the bar receives -1 and the text
                    // reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };


    //----------------------------------------------------------------------------------------------
    // Static methods
    //----------------------------------------------------------------------------------------------

    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
                                                        int fromIndex, String title, int requestCode){
        // Used by onContextItemSelected with a fresh IdGenerator id as requestCode, because
        // PendingIntents whose intents match and share a request code resolve to one instance that
        // keeps the earlier extras. FLAG_IMMUTABLE stops the holder from changing the wrapped
        // intent.
        Intent i = createPlayIntent(context, playlist, fromIndex, title);
        PendingIntent pi = PendingIntent.getService(context, requestCode, i, PendingIntent.FLAG_IMMUTABLE);
        return pi;
    }

    private static Intent createPlayIntent(Context context, Playlist playlist, int fromIndex,
                                                   String title) {
        // The intent carries what the service needs to play without this activity: track index,
        // player type 2, playlist id, the manager's action prefix, an optional title, and a
        // PendingIntent asking the manager to load the playlist from its JSON file.
        Intent result = new Intent("com.solvovel.weymouthNT.audio.action.PLAY", null, context,
                AudioService.class);
        result.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", fromIndex);
        result.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            result.putExtra("com.solvovel.weymouthNT.extra.PLAYLIST_ID", playlist.id);
        }
        String prefix = Podcast7149_PlaylistManager.getActionPrefix();
        result.putExtra("com.solvovel.weymouthNT.extra.PLAYLIST_MANAGER_PREFIX", prefix);
        // Null or empty titles are left out instead of being sent as an empty extra.
        if ((title != null) && (title.isEmpty() == false)) {
            result.putExtra("com.solvovel.weymouthNT.extra.TITLE", title);
        }
        Intent loadIntent = Podcast7149_PlaylistManager.createLoadIntent(context,
                "Podcast7149_playlist.json");
        // A new request code per call keeps this load PendingIntent from resolving to one created
        // by an earlier call.
        int requestCode = IdGenerator.nextId();
        PendingIntent loadPi = PendingIntent.getService(context, requestCode, loadIntent, PendingIntent.FLAG_IMMUTABLE);
        result.putExtra("com.solvovel.weymouthNT.extra.PLAYLIST_LOAD_INTENT", loadPi);
        return result;
    }

    private static String getEventName() {
        // Lower-casing the constant gives "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }


    //----------------------------------------------------------------------------------------------
    // Private methods
    //----------------------------------------------------------------------------------------------

    private String describeTrack(AudioItem item){
        // Builds the share text wrapped in R.string.listening_to. With title "T", artist "A" and
        // album "B" the inner text is "T (A, B) uri", and a year adds ", <formatted date>" inside
        // the brackets. An item with no title gives just its uri. A null item gives an empty
        // text.
        String info = "";
        // Example of the branch without an artist: album "B" and a year give "T (B, <date>) uri".
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                info = title;
                String artistStr = item.artist;
                String albumStr = item.album;
                String yearStr = item.pubDate;
                boolean hasArtist = (artistStr != null) && (artistStr.length() > 0);
                boolean hasAlbum = (albumStr != null) && (albumStr.length() > 0);
                boolean hasYear = (yearStr != null) && (yearStr.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    info += " (";
                    if (hasArtist) {
                        info += artistStr;
                        if (hasAlbum) {
                            info += ", " + albumStr;
                        }
                        if (hasYear) {
                            Date date = DateParser.parse(yearStr);
                            long time = date.getTime();
                            info += ", " + DateUtils.formatDateTime(this, time, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasAlbum) {
                        info += albumStr;
                        if (hasYear) {
                            Date date = DateParser.parse(yearStr);
                            long time = date.getTime();
                            info += ", " + DateUtils.formatDateTime(this, time, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasYear) {
                        Date date = DateParser.parse(yearStr);
                        long time = date.getTime();
                        info += DateUtils.formatDateTime(this, time, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    info += ")";
                }
                if (info.length() > 0) {
                    info += " ";
                }
                info += item.uri;
            }
            else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    info = item.uri;
            }
        }
        // The non-empty text is passed as the argument of the listening_to string resource; an
        // empty result is returned unwrapped so callers can detect it and substitute the app name.
        return info.length() > 0 ? getString(R.string.listening_to, info) : info;
    }

    /**
     * Applies the repeat mode to the service and the playlist, stores its enum name under
     * REPEAT_MODE in the named preferences file, then shows msg when non-empty; the options menu
     * passes null to skip the toast, the repeat indicator passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg){
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences(
                "com.solvovel.weymouthNT.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously on this thread and returns once the write is done.
                edit.commit();
            }
        }
        if (msg != null) {
            if (msg.length() > 0) {
                if (msg != null) {
                    if (msg.length() > 0) {
                        // The first call creates the shared toast with empty text; later calls
                        // only change the text and show it again.
                        if (toast == null) {
                            toast = Toast.makeText(Podcast7149.this, "", Toast.LENGTH_SHORT);
                        }
                        if (toast != null) {
                            toast.setText(msg);
                            toast.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * True for a non-null uri that differs from the stored failure; a null uri gives false.
     * Example: lastBadHtml "u1" and url "u2" give true, url "u1" gives false.
     */
    private boolean isDifferentFromLastBadHtml(String url){
        return ((url != null) && (url.equals(lastBadHtml) == false));
    }

    /**
     * A null service, a null or empty name, or a missing file all count as not present, which the
     * sync treats like a deleted download.
     */
    private boolean cachedFileExists(AudioCacheService audioCacheService, String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Stores the text so onSaveInstanceState can keep it, and looks the view up lazily because
     * playTrackAt and onStop clear the cached reference.
     */
    private void setStatusText(String msg) {
        statusText = msg;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(msg);
        }
    }

    /**
     * Looks the view up on first use; when the layout has no such view the text is simply not set.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Both buttons share one listener that tells them apart by its which argument; dismissing the
     * dialog without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Remembers the request, explains it, and on OK opens the system screen that grants this app
     * write-settings access; onActivityResult with REQUEST_WRITE_SETTINGS picks the request up
     * again. Cancel or dismiss clears the pending values.
     */
    private void requestWriteSettingsPermission(int type, int item){
        pendingPermissionType = type;
        pendingPermissionItem = item;
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens the settings screen on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.solvovel.weymouthNT"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });

    }

    /**
     * Creates the adapter on the first call with the current playlist and cache, or later swaps
     * them into the existing adapter, then restores the saved scroll position and runs any waiting
     * auto-play.
     */
    private void setupAdapter(){
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(Podcast7149.this,
                        this, this, playlist, audioCacheService,
                        R.layout.podcast_list_row_podcast7149);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCacheSource(audioCacheService);
                    }
                }
            }
            restoreScrollPosition();
            if ((playlist != null) && (audioService != null)) {
                // Auto-play starts only when the service is stopped, or paused on some other
                // playlist, so a track already playing or paused here is not restarted; the flags
                // are cleared either way. Example: service paused on this playlist plays nothing
                // and resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && (isSamePlaylist == false))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && (isSamePlaylist == false))) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Supplies the shuffle mode that onCreate, expandPlaylist and the playlist-manager receiver
     * give to new playlists, and that the shuffle indicator in onClick reads.
     */
    private Playlist.ShuffleMode getShuffleMode(){
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Marks the track current, then, when the adapter has an item at that index and the service is
     * connected, hands the playlist to the service and starts it with a play intent. If either is
     * missing, only the playlist index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                // Resumes from the cache's saved position: a progress of 0 or more goes in as
                // SEEK_TO, a negative value means none is stored and no seek is requested.
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0) {
                    playIntent.putExtra("com.solvovel.weymouthNT.extra.SEEK_TO", progress);
                }
            }
            startService(playIntent);
            trackTitleView = null; // force the title view to be looked up again
            // Binding with the same play intent covers a bind that onStop undid or onStart never
            // made; BIND_AUTO_CREATE creates the service if needed and keeps it while bound.
            if (audioServiceBound == false) {
                audioServiceBindRequested = true;
                int flags = BIND_AUTO_CREATE;
                bindService(playIntent, audioServiceConnection, flags);
            }
        }
    }


    /**
     * Checks in a fixed order and stops at the first failure with a toast: external storage
     * mounted, a playlist loaded, a valid index, not a live stream, and for the ringtone type a
     * device with a phone radio. When all pass, SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setRingtoneFromItem(int item, int ringtoneType) {
        if (isExternalStorageMounted() == false) {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(item) ? playlist.getItem(item) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String msg = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                } else if ((isPhoneDevice() == false) && (ringtoneType == TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent serviceIntent = new Intent(Podcast7149.this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.solvovel.weymouthNT.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    serviceIntent.putExtra("com.solvovel.weymouthNT.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    serviceIntent.putExtra("com.solvovel.weymouthNT.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(serviceIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a TYPE value into its display name for error toasts; any value other than 1, 2 or 4
     * throws IllegalArgumentException, so callers must pass TYPE constants, not REQUEST codes.
     */
    private String getRingtoneTypeName(int ringtoneType){
        int typeResId;
        switch (ringtoneType) {
            case TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeResId);
    }

    /**
     * Keeps the request in the pending fields, then either asks for the storage permission or,
     * when it is already granted, sets the sound at once and clears the pending fields. The
     * permission request uses type as its request code, which onRequestPermissionsResult maps back
     * to a TYPE.
     */
    private void setRingtoneWithPermission(int type, int item){
        pendingPermissionType = type;
        pendingPermissionItem = item;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the explanation dialog comes
            // first and requests the permission only on OK; otherwise the system prompt appears
            // directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast7149.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Example: an alarm request on track 3 arrives as type 3 and calls
            // setRingtoneFromItem(3, TYPE_ALARM), where TYPE_ALARM is 4. Unknown types do nothing
            // but still clear the pending fields.
            switch(type) {
                case REQUEST_SET_RINGTONE:
                    setRingtoneFromItem(item, TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtoneFromItem(item, TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setRingtoneFromItem(item, TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * The playlist travels through the manager's static current-playlist slot rather than the
     * intent, so that slot is filled before startService.
     */
    private void savePlaylist(){
        Intent saveIntent = new Intent("com.solvovel.weymouthNT.Podcast7149.PlaylistManager.action.SAVE",
                null, this, Podcast7149_PlaylistManager.class);
        String fileName = "Podcast7149_playlist.json";
        saveIntent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.FILENAME", fileName);
        Podcast7149_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist no older than the given age; the
     * answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithin(long milliSecs){
        Intent loadIntent = new Intent("com.solvovel.weymouthNT.Podcast7149.PlaylistManager.action.LOAD",
                null, this, Podcast7149_PlaylistManager.class);
        String fileName = "Podcast7149_playlist.json";
        loadIntent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.FILENAME", fileName);
        loadIntent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.MAX_AGE_MILLISECS",
                milliSecs);
        startService(loadIntent);
    }

    /**
     * Stores the first fully visible row, with -1 (no fully visible row) saved as 0, plus the
     * playlist's playback state name and current index, in this activity's private preferences.
     */
    private void saveListState(){
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", pos);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Reads listIndex back with 0 as default, so a first run starts at the top of the list.
     */
    private void restoreScrollPosition(){
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Starts a refresh: an empty playlist with this screen's id and modes goes into the manager's
     * static slot, and the manager fills it from the four resource arrays and saves it to the JSON
     * file. The refresh progress stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * hides it.
     */
    private void expandPlaylist(){
        Intent expandIntent = new Intent("com.solvovel.weymouthNT.Podcast7149.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast7149_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The id and detail activity match those of the resource-built playlist in onCreate.
        builder.id = "Podcast7149/podcast_playlist_5";
        builder.advanceType = Playlist.AdvanceType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.solvovel.weymouthNT.Podcast7149_Episode";
        Podcast7149_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast7149_track_files);
        expandIntent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast7149_track_titles);
        expandIntent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast7149_track_descriptions);
        expandIntent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast7149_track_types);
        String filename = "Podcast7149_playlist.json";
        expandIntent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.FILENAME", filename);
        expandIntent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Clears the in-flight task and item, then posts to the activity's handler to replace the
     * progress dialog with DLG_TRACK_INFO. With real live-stream stats, the current song goes
     * under the item title and the online status, listener counts, peak, maximum and bitrate form
     * the stats text.
     */
    private void showTrackInfoDialog(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    String shoutcastStr = "";
                    // A stats object equal to ListenerStats.empty() is handled like no stats: only
                    // the item title is shown and the stats section stays empty.
                    if ((stats != null) && (stats != ListenerStats.empty())) {
                        String ln = System.getProperty("line.separator");
                        trackInfoTitle = stats.getSongTitle().length() > 0 ? (item.title + ln + ln +
                                stats.getSongTitle()) : item.title;
                        // status 0 reads as offline; any other value reads as online.
                        String onlineStr = stats.status == 0 ?
                                getString(R.string.metadata_status_offline) :
                                getString(R.string.metadata_status_online);
                        shoutcastStr =
                                onlineStr + ln +
                                        getString(R.string.metadata_current_listeners,
                                                stats.currentListeners,
                                                stats.uniqueListeners) + ln +
                                        getString(R.string.metadata_peak_listeners,
                                                stats.peakListeners) + ln +
                                        getString(R.string.metadata_max_listeners,
                                                stats.maxListeners) + ln +
                                        getString(R.string.metadata_bitrate,
                                                stats.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcastStr = "";
                    }
                    trackInfoShoutcast = shoutcastStr;

                    // Artist, album and year are blanked because live-stream stats carry none,
                    // which hides those sections in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);

                    isDifferentFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /** Makes the given playlist the audio service's playlist, carrying over the current track. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service plays something that neither matches the current playlist nor isSamePlaylist
        // the new one, the method returns and leaves that playback alone. Otherwise the new
        // playlist takes over the service's playback state and, when it can be found, the current
        // track.
        if ((audioService != null) && (newPlaylist != null)) {
            // When the service holds no playlist, the new one is handed over with its own index
            // and state unchanged.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist.isEqualTo(playlist) == false) {
                    if (servicePlaylist.isSamePlaylist(newPlaylist) == false) {
                        return;
                    }
                    // The service's own index is trusted only when the item there matches the
                    // service's current item; otherwise the current item is looked up in the new
                    // playlist, first as an item and then by uri. Example: service index 2 but the
                    // playing item sits at index 5 of the new list gives 5; an item found nowhere
                    // gives -1, which the validity check ignores.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem()) == false)) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Also runs when the service plays this same playlist, so the list shows the
                // service's real playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Below API level M the permission needs no runtime grant, so the result is true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
               Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE means no phone
     * radio, which blocks setting a ringtone.
     */
    private boolean isPhoneDevice(){
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only, removed or unmounted storage gives false.
     */
    private static boolean isExternalStorageMounted(){
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    private void showRefreshProgress(){
        // If the refresh item exists, progress is shown on it right away. Otherwise the request is
        // remembered in refreshProgressPending, and onCreateOptionsMenu calls this again once the item
        // exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        }
        else {
            refreshProgressPending = true;
        }
    }

    /**
     * Clears the pending flag even when no menu item exists, so a later onCreateOptionsMenu does
     * not start progress again.
     */
    private void hideRefreshProgress(){
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /**
     * True when the service is connected, a playlist is loaded and the service holds the same
     * playlist; next, prev and the audio receiver use it to choose between acting on the service
     * and acting on the local list.
     */
    private boolean isPlayingThisPlaylist(){
        return ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    //----------------------------------------------------------------------------------------------
    // Adapter callbacks
    //----------------------------------------------------------------------------------------------

    @Override
    public final void openEpisode(int index) {
        // A negative index does nothing. The playlist is published through the manager's static
        // slot for the episode screen, FLAG_ACTIVITY_CLEAR_TOP closes screens above an episode
        // screen already on the stack, and the launch is handed to AdLoader.runAfterAd.
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast7149_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast7149_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.runAfterAd(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the long-press menu for one row. Each entry uses its action constant as group id and
     * the row index as item id, which onContextItemSelected decodes; without a bound cache service
     * only Share can appear.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean isCurrent = true;
                // Remote items that are neither local files nor already cached get download and
                // stream choices; every other item gets playback choices based on the playlist's
                // state.
                if ((item != null) && item.isRemote() && !item.isLocalFile()
                        && !audioCacheService.isFileAvailable(item.uri)) {
                    if (downloadMenuEnabled) {
                        boolean canDownload = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                            // Example: status NONE allows download and, since it is not STREAMING,
                            // also download-and-play; STREAMING still allows plain download but
                            // not download-and-play; QUEUED, DOWNLOADING, DOWNLOADED and PLAYING
                            // allow neither.
                            canDownload = (status != CacheItem.CacheStatus.QUEUED)
                                    && (status != CacheItem.CacheStatus.DOWNLOADING)
                                    && (status != CacheItem.CacheStatus.DOWNLOADED)
                                    && (status != CacheItem.CacheStatus.PLAYING);
                        }
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(MENU_DOWNLOAD_AND_PLAY, index, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean downloading = (audioCacheService != null)
                            && (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING);
                    if (downloading) {
                        menu.add(MENU_CANCEL_DOWNLOAD, index, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    boolean canStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        canStream = (status != CacheItem.CacheStatus.STREAMING)
                                && (status != CacheItem.CacheStatus.DOWNLOADING)
                                && (status != CacheItem.CacheStatus.DOWNLOADED)
                                && (status != CacheItem.CacheStatus.PLAYING);
                    }
                    if (canStream) {
                        menu.add(MENU_STREAM, index, 0, R.string.audio_context_menu_stream);
                    }
                    // isCurrent stays true only when the service holds this playlist and this row
                    // is its current index, so audioService is non-null in the calls that test
                    // isCurrent below.
                    if (!((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(index)) {
                        isCurrent = false;
                    }
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop is paired with Rewind only when the position is past 0; a row that is
                    // not current gets Rewind when the cache stored progress for it, letting the
                    // next play start from the beginning.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_STOP, index, 0, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                            menu.add(MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(index)) {
                        isCurrent = false;
                    }
                    // Here playback state comes from playlist.playbackState. Example: the current
                    // row in Preparing gets Play, Pause and Stop; a non-current row always gets
                    // Play.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!isCurrent || (state != AudioService.PlaybackState.Playing)) {
                        menu.add(MENU_PLAY, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if ((state == AudioService.PlaybackState.Playing)
                                || (state == AudioService.PlaybackState.Preparing)) {
                            menu.add(MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_STOP, index, 0, R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                            menu.add(MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for items whose file the cache reports available.
                    if ((item != null) && audioCacheService.isFileAvailable(item.uri)) {
                        menu.add(MENU_DELETE, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Protected methods
    //----------------------------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast7149_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics(){
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array resource.
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable(){
        return navigationChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled(){
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor){
        // -1 means no colour was found, so the last usable swatch is kept.
        if (primaryColor != -1) {
            toolbarSwatch = primaryColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //----------------------------------------------------------------------------------------------
    // Lifecycle methods
    //----------------------------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: if access is now granted and a request is
        // waiting, it is replayed through setRingtoneWithPermission, which then checks the storage
        // permission; if access is still missing the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionItem != -1)) {
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionItem);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent = null;
            final int id = v.getId();
            if (id ==  R.id.next) {
                // When the service is not playing this playlist, next and prev only move the local
                // playlist's current index and redraw; otherwise the service's own next or
                // previous action is sent.
                if (isPlayingThisPlaylist() == false) {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast7149.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist() == false) {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast7149.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.play) {
                // Play hands this playlist to the service and starts its current index, or track 0
                // when no playlist is loaded.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    if (playlist != null) {
                        int trackIndex = playlist.getCurrentIndex();
                        playIntent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", trackIndex);
                    } else {
                        playIntent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", 0);
                    }
                    playIntent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    String eventName = Podcast7149.getEventName();
                    String eventData = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.indicator_shuffle) {
                String msg;
                Playlist.ShuffleMode shuffleMode;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step applied,
                // saved and toasted by setRepeatMode; with no playlist the cycle starts from OFF,
                // so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        String msg = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, msg);
                        break;
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        msg = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, msg);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, msg);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index and the group id the action, as populateContextMenu set
        // them; -1 or an unknown group goes to the superclass, and every handled group returns
        // true.
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch(groupId) {
                case MENU_SET_RINGTONE:
                    // Setting a sound needs write-settings access first; without it the user goes
                    // through requestWriteSettingsPermission and the request resumes in
                    // onActivityResult.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_SET_RINGTONE, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemId);
                        }
                    }
                    break;

                case MENU_SET_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    break;

                case MENU_SET_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_SET_ALARM_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, itemId);
                        }
                    }
                    break;

                case MENU_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        int msgId = 0;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // An empty description falls back to listening_to with the app
                                // name, so the share text is never empty.
                                String msg = describeTrack(audioItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to,
                                            Analytics.getAppName(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else {
                                msgId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            msgId = R.string.error_no_playlist;
                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        boolean isDownloadable = (audioItem != null) && audioItem.isRemote() &&
                                (audioItem.type.isLiveStream() == false);
                        // Live streams and local items are never downloaded. The PendingIntent
                        // lets the cache service start playback of this exact track once the
                        // download finishes; a bound cache service is called directly, otherwise
                        // the same request goes out as a DOWNLOAD intent with AUTOPLAY true.
                        if (isDownloadable) {
                            int requestCode = IdGenerator.nextId();
                            PendingIntent pi = createPlayPendingIntent(this,
                                    playlist, itemId, audioItem.title, requestCode);
                            if (pi != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFileWithAutoplay(
                                            audioItem.uri, false, true, pi);
                                } else {
                                    Intent serviceIntent = new Intent(
                                            "com.solvovel.weymouthNT.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI",
                                            audioItem.uri);
                                    serviceIntent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY_INTENT",
                                            pi);
                                    startService(serviceIntent);
                                }
                                String eventName = Podcast7149.getEventName();
                                String eventData = getActivityTitleForAnalytics();
                            }
                            else {
                                int msgId = R.string.error_unable_to_start_audio_service;
                                Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Same eligibility test as download-and-play, but without auto-play.
                        if ((audioItem != null) && audioItem.isRemote() &&
                                (audioItem.type.isLiveStream() == false)) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.solvovel.weymouthNT.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI",
                                        audioItem.uri);
                                serviceIntent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                case MENU_CANCEL_DOWNLOAD:
                    // Cancel needs the bound cache service; without it the menu choice does
                    // nothing.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case MENU_STREAM:
                case MENU_PLAY:
                    // Stream and Play share one path; playTrackAt resumes from any stored
                    // progress.
                    playTrackAt(itemId);
                    String eventName = Podcast7149.getEventName();
                    String eventData = getActivityTitleForAnalytics();
                    break;

                case MENU_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.solvovel.weymouthNT.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI",
                                        audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                case MENU_PAUSE:
                    if ((audioService != null) && (playlist != null)) {
                        // Pause and Stop act only on the row the service is playing from this
                        // playlist; on any other row they do nothing. Before sending, the service
                        // is marked active with player type 2.
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                (playlist.isCurrentIndex(itemId));
                        if (isCurrent) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case MENU_STOP:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                (playlist.isCurrentIndex(itemId));
                        if (isCurrent) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case MENU_REWIND:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                (playlist.isCurrentIndex(itemId));
                        // For the current row the service seeks to 0 and the stored progress is
                        // reset; for other rows only the stored progress becomes 0, so their next
                        // play starts at the beginning. The list redraws when either happened.
                        boolean restarted = false;
                        if (isCurrent) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            restarted = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            restarted = true;
                        }
                        if (restarted) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The item is stored before showDialog because onPrepareDialog for
                            // DLG_GETTING_TRACK_INFO reads it to start the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores saved dialog and refresh state, reads the auto-play track from
     * the launch intent, then gets a playlist. Expandable playlists are requested from the
     * playlist manager unless it is already busy and arrive later through PlaylistManagerReceiver;
     * fixed playlists are built from resources and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast7149_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the colour has not been read yet, so it is fetched once.
        if (themeColor == -1) {
            themeColor = Analytics.getThemeColor(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved fetch item counts as track info pending even though the dialog itself was
            // not yet shown.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent has no AutoPlayTrack extra, which means no specific track is
            // requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is already loading or expanding, no new request is sent; its result
        // will arrive through the receiver registered in onStart.
        if ((Podcast7149_PlaylistManager.isLoadingOrExpanding(this) == false)) {
            int typesResId = R.array.Podcast7149_track_types;
            int filesResId = R.array.Podcast7149_track_files;
            playlistExpandable = Playlist.isExpandable(this, typesResId, filesResId);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With track info showing or pending the maximum age is 0; otherwise it is
                // 86400000 ms, which is 24 hours.
                long maxAge = (showingTrackInfo || trackInfoPending) ?
                        0L : 86400000L;
                loadPlaylistWithin(maxAge);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays, so the
                // adapter can be set up right away.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Podcast7149/podcast_playlist_5";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Podcast7149_track_files,
                        R.array.Podcast7149_track_titles,
                        R.array.Podcast7149_track_descriptions,
                        R.array.Podcast7149_track_types);
                resourceBuilder.advanceType = Playlist.AdvanceType.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivityClassName = "com.solvovel.weymouthNT.Podcast7149_Episode";
                playlist = resourceBuilder.build();
                setupAdapter();
            }
        } else {
            // On a fresh start the flags are derived from the resource arrays; after recreation
            // they were already restored from the Bundle above.
            if (savedInstanceState == null) {
                int typesResId = R.array.Podcast7149_track_types;
                int filesResId = R.array.Podcast7149_track_files;
                boolean isExpandable = Playlist.isExpandable(this, typesResId, filesResId);
                playlistExpandable = isExpandable;
                needRefreshAction = isExpandable;
            }
            if (Podcast7149_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs. Cancelling the progress dialog cancels the running fetch,
     * forgets the item and removes the dialog so the next showDialog builds a new instance.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DLG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            case DLG_TRACK_INFO:
                // A fresh layout is inflated each time the dialog is built, replacing
                // trackInfoView, and onPrepareDialog fills it. Both OK and cancel clear
                // showingTrackInfo so the dialog is not brought back after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // When shareMenuEnabled the share item is forced into the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction; its reference lets
        // showRefreshProgress expand it, and a progress request made before the menu existed is
        // applied here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad(){
        // Loads the banner into the same container onCreate used once the delayed ad load fires.
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch and dropping the pending item keep a late result from showing
        // dialogs on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch(item.getItemId()){
            case R.id.share:
                // Share text: with a prepared service, listening_to around the now-playing text
                // unless it equals the no_track string, then the current item's uri; otherwise
                // describeTrack of the playlist's current item; if still empty, listening_to with
                // the app name. Example: now playing "Ep 4" with uri u gives listening_to("Ep 4")
                // followed by " u".
                String msg = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            title.equals(getString(R.string.no_track)) == false) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    msg = describeTrack(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, Analytics.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                break;

            case R.id.shuffle_mode_on:
                break;

            case R.id.repeat_mode_all:
                // The repeat menu entries apply their mode without a toast and count as handled
                // only when a playlist is loaded.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // Opens the episode screen for the service's current track of this playlist; the
                // break inside the if leaves the switch before the toast, so the toast appears
                // only when no such track exists.
                if ((playlist != null) && (audioService != null)) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (isSamePlaylist && (index != -1)) {
                        intent = new Intent(this, Podcast7149_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast7149_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so setupAdapter can restore it when the
                // expanded playlist arrives.
                saveListState();
                expandPlaylist();
                String eventName = Podcast7149.getEventName();
                String eventData = getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        // Unhandled items, including the shuffle entries, go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saving here keeps the list position even if the activity is killed after pausing.
        super.onPause();
        saveListState();
        retainingConfiguration = false;
    }

    /**
     * For DLG_TRACK_INFO fills the layout from the trackInfo fields and hides the heading, divider
     * and text of each empty section. For DLG_GETTING_TRACK_INFO starts the fetch for
     * pendingTrackInfoItem, or posts removal of the progress dialog when there is no item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DLG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title shows the track_has_no_title string.
                        String str = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(str);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(
                            R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the
                                // description has its height and the saved offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DLG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams fetch listener stats with Downloader unless this uri failed last
                // time; a null result stores the uri in lastBadHtml and shows empty stats. A uri
                // that already failed skips the download and shows the dialog with empty stats at
                // once.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        Downloader.Listener statsListener = new Downloader.Listener() {
                            @Override
                            public void onDownloaded(ListenerStats stats) {
                                if (stats == null) {
                                    lastBadHtml = item.uri;
                                    stats = ListenerStats.empty();
                                }
                                showTrackInfoDialog(item, stats);
                            }
                        };
                        Downloader downloader =
                                new Downloader(statsListener);
                        // Stored as trackInfoTask so cancelling the progress dialog or destroying
                        // the activity can cancel it.
                        trackInfoTask = downloader;
                        downloader.execute(item.uri);
                    } else {
                        showTrackInfoDialog(item, ListenerStats.empty());
                    }
                } else {
                    // Other items read tags: asset files through AssetTrackInfoTask on an asset
                    // file descriptor, everything else through ShoutcastTrackInfoTask on the uri;
                    // both report to the same callback.
                    pendingTrackInfoItem = item;
                    MetadataCallback tsiTaskListener = new MetadataCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo result) {
                            // Title fallback order: metadata title, then item title, then
                            // track_has_no_title. An unreadable file (a null result) gives no tags.
                            // A null description becomes "".
                            removeDialog(DLG_GETTING_TRACK_INFO);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            TrackInfo trackInfo = TrackInfo.empty();
                            if (result != null) {
                                trackInfo = result;
                            }
                            trackInfoTitle = trackInfo.title;
                            if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                                trackInfoTitle = item.title;
                                if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                                    trackInfoTitle = getString(R.string.track_has_no_title);
                                }
                            }
                            trackInfoArtist = trackInfo.artist;
                            trackInfoAlbum = trackInfo.album;
                            trackInfoYear = trackInfo.year;
                            // Tag-based info has no stream stats, so that section is emptied and
                            // hidden.
                            trackInfoShoutcast = "";
                            String desc = item.description;
                            if (desc == null) {
                                desc = "";
                            }
                            trackInfoDescription = desc;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DLG_TRACK_INFO);
                        }
                    };
                    boolean loadFromAssets = item.isAsset();
                    if (loadFromAssets) {
                        AssetTrackInfoTask tsiLoader = new AssetTrackInfoTask(
                                tsiTaskListener);
                        trackInfoTask = tsiLoader;
                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // Asset paths are relative to the playlist folder when it is set:
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            if ((folder != null) && ("".equals(folder) == false)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(uri);
                            tsiLoader.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            Runnable errorLoading = new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DLG_GETTING_TRACK_INFO);
                                    Toast.makeText(Podcast7149.this,
                                            R.string.error_loading_track_info,
                                            Toast.LENGTH_SHORT).show();
                                }
                            };
                            if (handler != null) {
                                handler.post(errorLoading);
                            }
                        }
                    }
                    else {
                        ShoutcastTrackInfoTask shoutcastTsiTask = new ShoutcastTrackInfoTask(
                                tsiTaskListener);
                        trackInfoTask = shoutcastTsiTask;
                        shoutcastTsiTask.execute(item.uri);
                    }
                }
            }
            else if (handler != null) {
                // With no item to fetch, removal is posted so it runs after this prepare call has
                // returned.
                handler.post(new Runnable(){
                    @Override
                    public void run(){
                        removeDialog(DLG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only when the service holds this playlist and it has a
        // current index, the same test onOptionsItemSelected applies.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean visible = false;
            if ((playlist != null) && (audioService != null)) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (isSamePlaylist && (index != -1)) {
                    visible = true;
                }
            }
            gotoItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the REQUEST values setRingtoneWithPermission sent; on a grant
        // the sound is set for the remembered track, on denial nothing happens. The pending values
        // are cleared afterwards on every path, including the superclass one.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPermissionItem, TYPE_RINGTONE);
                }
            } break;
            case REQUEST_SET_NOTIFICATION_SOUND: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPermissionItem, TYPE_NOTIFICATION);
                }
            } break;
            case REQUEST_SET_ALARM_SOUND: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPermissionItem, TYPE_ALARM);
                }
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an EXPANDED status starts a new
        // expansion and SAVED a reload no older than 24 hours; other statuses change nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast7149_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithin(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause clears the flag again.
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track-info, refresh and status state that onCreate reads back. The scroll offset
     * is taken from the live view only while the dialog is showing; otherwise it is not written,
     * and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Refreshes the player type preference, binds the audio service once, starts and binds the
     * cache service once, and registers the four local receivers that onStop removes; the bound
     * and requested flags keep repeated starts from binding twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if ((audioServiceBound == false) && (audioServiceBindRequested == false)) {
            audioServiceBindRequested = true;
            Intent playIntent = new Intent("com.solvovel.weymouthNT.audio.action.START", null,
                    this, AudioService.class);
            playIntent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if ((cacheBound == false) && (cacheBindRequested == false)) {
            cacheBindRequested = true;
            Intent cacheStartIntent = new Intent("com.solvovel.weymouthNT.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Starting the cache service before binding keeps it running after onStop unbinds;
            // BIND_IMPORTANT raises its priority while bound.
            startService(cacheStartIntent);
            int flags = Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE;
            bindService(cacheStartIntent, cacheServiceConnection, flags);
        }
        else {
            // When the cache service is already bound, its files are read again in the same order
            // as on connect.
            if ((cacheBound) && (audioCacheService != null)) {
                audioCacheService.loadCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast7149_cache.dat");
            }
        }
        if (audioCacheReceiver == null) {
            IntentFilter iFilter = new IntentFilter(
                    "com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADED");
            iFilter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.STATUS_CHANGE");
            iFilter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.ALREADY_IN_CACHE");
            iFilter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.DELETED");
            iFilter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.LOADED");
            iFilter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.CANCELLED");
            iFilter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to every filter, so broadcasts sent to these receivers
            // must match it.
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, iFilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter(
                    "com.solvovel.weymouthNT.broadcast.STATE_CHANGED");
            iFilter.addAction("com.solvovel.weymouthNT.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.solvovel.weymouthNT.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.solvovel.weymouthNT.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.solvovel.weymouthNT.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter(
                    "com.solvovel.weymouthNT.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.solvovel.weymouthNT.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, iFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter iFilter = new IntentFilter(
                    "com.solvovel.weymouthNT.Podcast7149.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.solvovel.weymouthNT.Podcast7149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.solvovel.weymouthNT.Podcast7149.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.solvovel.weymouthNT.Podcast7149.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.solvovel.weymouthNT.Podcast7149.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the playlist unless the manager is already saving or expanding, then cancels the
        // sync, unbinds both services and unregisters the receivers.
        if (playlistExpandable && (Podcast7149_PlaylistManager.isSavingOrExpanding(this) == false)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound || audioServiceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }
        // The adapter loses its cache source and the cache is asked to save before
        // audioCacheService is set to null, so neither step works on a dropped reference.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next lookup finds the current layout; the refresh
        // progress is hidden and its pending flag cleared.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    //----------------------------------------------------------------------------------------------
    // Inner classes
    //----------------------------------------------------------------------------------------------

    /** Broadcast receiver interface for the audio cache service. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to cache broadcasts: status changes redraw the list, deletion of a playlist item
         * shows a toast, reloading either cache file starts a new sync and redraws, and errors
         * with a message are shown as a toast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solvovel.weymouthNT.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.solvovel.weymouthNT.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (playlist != null) {
                        int found = playlist.indexOf(fromUri);
                    }
                }
            }
            else if ("com.solvovel.weymouthNT.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (playlist != null) {
                        int found = playlist.indexOf(fromUri);
                        if (found != -1) {
                            Toast.makeText(Podcast7149.this,
                                    R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.solvovel.weymouthNT.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.solvovel.weymouthNT.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache files this screen loads trigger a sync; any other file
                    // name is ignored.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast7149_cache.dat")) {
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.solvovel.weymouthNT.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.solvovel.weymouthNT.AudioCache.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.solvovel.weymouthNT.extra.ERROR_MESSAGE");
                // An error with a null or empty message shows nothing.
                if ((msg != null) && (msg.length() > 0)) {
                    Toast.makeText(Podcast7149.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /** Broadcast receiver interface for the audio service. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service is playing this playlist, so playback from
         * another screen does not move this seek bar or status.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist() == false) {
                return;
            }
            if ("com.solvovel.weymouthNT.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.solvovel.weymouthNT.extra.STATE");
                int playerTypeOrdinal =
                        intent.getIntExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 0);
                // A state change redraws the list so row icons follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solvovel.weymouthNT.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates set the seek bar and time text; without a seek bar nothing
                    // changes.
                    int seekPosition = intent.getIntExtra("com.solvovel.weymouthNT.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        String seekPositionStr = TimeFormatter.formatMillis(seekPosition);
                        currentTimeView.setText(seekPositionStr);
                    }
                }
            } else if ("com.solvovel.weymouthNT.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.solvovel.weymouthNT.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.solvovel.weymouthNT.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title text through setStatusText,
                // which also saves it.
                String msg = intent.getStringExtra("com.solvovel.weymouthNT.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setStatusText(msg);
                }
            }
        }
    }

    /** Brings the cache status of the playlist items in line with the player and the stored files. */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask(){
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * This runs on a background thread and works on copies of the activity's fields taken when
         * it starts. Retained
         * entries whose file is missing stop being retained. DOWNLOADED entries become retained if
         * their file exists, otherwise their status is reset to NONE.
         */
        @Override
        protected Object doInBackground(Object[] arg0) {
            // The three fields are copied into locals once, so a replacement made elsewhere during
            // the loop does not switch objects halfway through.
            Playlist playlist = Podcast7149.this.playlist;
            AudioService audioService = Podcast7149.this.audioService;
            AudioCacheService audioCacheService = Podcast7149.this.audioCacheService;
            boolean updated = false;
            if ((playlist != null) && (audioCacheService != null)) {
                // NetworkPolicy is asked once per run whether QUEUED items may start downloading.
                boolean autoDownloadEnabled = NetworkPolicy.isAllowed();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, so no row counts as current.
                    AudioItem currentAudioItem = isCurrentPlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it after
                    // the current item.
                    for (int i = 0; (i < playlistSize) && (isCancelled() == false); i++) {
                        AudioItem playlistAudio = playlist.getItem(i);
                        if (playlistAudio != null) {
                            String fromUri = playlistAudio.uri;
                            boolean isCurrentAudio =
                                    playlistAudio.isSameAs(currentAudioItem);
                            if (audioCacheService.hasEntry(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                                // Example: an entry marked downloaded whose file was deleted is
                                // marked not downloaded; an entry in DOWNLOADED status with its
                                // file present is marked downloaded, and without the file its
                                // status becomes NONE.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = cachedFileExists(audioCacheService, cacheItem.fileName);
                                    if (fileExists == false) {
                                        audioCacheService.setDownloaded(fromUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = cachedFileExists(audioCacheService, cacheItem.fileName);
                                    if (fileExists) {
                                        audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // QUEUED entries start downloading when policy allows, except
                                // local items and live streams. PLAYING or STREAMING entries that
                                // are not the service's current item become STOPPED.
                                if (autoDownloadEnabled &&
                                        (cacheStatus == CacheItem.CacheStatus.QUEUED)) {
                                    boolean okToDownload = playlistAudio.isRemote() &&
                                            (playlistAudio.type.isLiveStream() == false);
                                    if (okToDownload) {
                                        audioCacheService.downloadFile(playlistAudio.uri,
                                                false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING) ||
                                        (cacheStatus == CacheItem.CacheStatus.STREAMING)) {
                                    if (isCurrentPlaylist == false || (isCurrentAudio == false)) {
                                        audioCacheService.setStatus(fromUri,
                                                CacheItem.CacheStatus.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The service's current item then gets STREAMING or PLAYING while
                            // playing and PAUSED when paused; a stopped current item keeps its
                            // status.
                            if (isCurrentPlaylist && isCurrentAudio) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(fromUri,
                                                CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(fromUri,
                                                CacheItem.CacheStatus.PLAYING);
                                    }
                                    updated = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(fromUri,
                                            CacheItem.CacheStatus.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected service only file existence is checked; no playback
                    // status changes and nothing starts downloading.
                    int playlistSize = playlist.size();
                    for (int i = 0; (i < playlistSize) && (isCancelled() == false); i++) {
                        AudioItem playlistAudio = playlist.getItem(i);
                        if (playlistAudio != null) {
                            String fromUri = playlistAudio.uri;
                            if (audioCacheService.hasEntry(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = cachedFileExists(audioCacheService, cacheItem.fileName);
                                    if (fileExists == false) {
                                        audioCacheService.setDownloaded(fromUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = cachedFileExists(audioCacheService, cacheItem.fileName);
                                    if (fileExists) {
                                        audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean returned above; a cancelled task never redraws, and a run
            // redraws only when it changed something.
            boolean updated = ((Boolean) result).booleanValue();
            if (isCancelled() == false) {
                if (updated && (recyclerView != null)) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Applies playlists produced by the playlist manager. LOADED and EXPANDED both take the
     * manager's current playlist, reset repeat to OFF, set the shuffle mode, sync it with the
     * service and show it; LOADED also saves it back, and NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solvovel.weymouthNT.Podcast7149.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // playlist; a connected service with no playlist also counts as current.
                boolean isCurrentPlaylist = (audioService != null) && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Podcast7149_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    // Saving right after loading stores the playlist with the service's index and
                    // state that syncServicePlaylist copied in.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.solvovel.weymouthNT.Podcast7149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.solvovel.weymouthNT.Podcast7149.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as for LOADED, taken before the expanded playlist replaces the old
                // one.
                boolean isCurrentPlaylist = (audioService != null) && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Podcast7149_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Progress is hidden whether or not the manager returned a playlist.
                hideRefreshProgress();
            }
            else if ("com.solvovel.weymouthNT.Podcast7149.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.solvovel.weymouthNT.Podcast7149.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra(
                        "com.solvovel.weymouthNT.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING has an effect here, stopping
                    // the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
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

    /** Broadcast receiver interface for the set ringtone service. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both ringtone broadcasts are matched but cause no action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solvovel.weymouthNT.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.solvovel.weymouthNT.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

}
