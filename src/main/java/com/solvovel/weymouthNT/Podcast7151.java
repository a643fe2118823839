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
import android.graphics.Color;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Implements View.OnClickListener for the transport buttons and the two PlaylistAdapter listener
 * interfaces; updateAdapter passes this activity into the adapter as context, click listener and
 * context-menu listener, and the adapter calls back into openEpisode and populateContextMenu.
 */
public class Podcast7151 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Static, so every instance shares it; populateContextMenu offers the Download and
     * Download-and-play actions only while it is true.
     */
    private static boolean downloadEnabled = true;
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: 3 is the spinner
     * whose preparation starts the metadata lookup, and 2 is the result dialog that the lookup's
     * completion opens.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_TRACK_INFO = 3;
    /**
     * Static helper shared by all instances; isParentReachable delegates to it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * True from the moment the result dialog is shown until it is confirmed or cancelled; saved in
     * onSaveInstanceState and restored in onCreate, where it also selects a maximum age of 0 for
     * the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Created on first use by setRepeatMode and then reused, with only its text swapped before
     * each show.
     */
    private Toast toast = null;
    private Playlist playlist;
    private PlaylistSource playlistSource;
    /**
     * Set only in the ServiceConnection callbacks and cleared in onStop and onDestroy, so they can
     * be null before a connection completes or after the activity stops.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * A bind call is in flight; together with cacheBound it keeps onStart from binding twice, and
     * onStop unbinds when either is set.
     */
    private boolean cacheBindRequested;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The single current reconciliation task; startCacheSync cancels it before replacing it and
     * onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    private SeekBar progressSeekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private View trackInfoView;
    /**
     * audioBound is set in onServiceConnected and cleared on disconnect or in onStop;
     * audioBindRequested marks that bindService has been called, so playTrack and onStart do not
     * bind again while a connection is pending.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * -1 means not yet read; onCreate fills it from Analytics.getThemeColor, and the share
     * fallbacks pass it to Analytics.getAppName.
     */
    int themeColor = -1;
    /**
     * Feature switches: the three sound flags gate the ringtone, notification and alarm actions in
     * onContextItemSelected, shareEnabled adds Share to each row's context menu, and
     * shareMenuVisible keeps the toolbar share item pinned.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean retainedInstance;
    /**
     * playlistExpandable records whether the resource arrays describe a list that goes through the
     * manager's load and expand path; needRefreshAction then keeps the refresh menu item. Both are
     * saved and restored through StateKeys.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Set by expandRefresh when the refresh menu item does not exist yet, so onCreateOptionsMenu
     * can start the action view once it does; saved across recreation.
     */
    private boolean startRefreshWhenReady;
    /**
     * Replaced in onStart by the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Request codes 1 to 3 are passed to requestPermissions for storage access and come back
     * through onRequestPermissionsResult, which maps each to a RingtoneManager type; 50 is the
     * startActivityForResult code for the write-settings screen.
     */
    private static final int RINGTONE_SELECT_PERMISSION = 1;
    private static final int NOTIFICATION_SOUND_SELECT_PERMISSION = 2;
    private static final int ALARM_SOUND_SELECT_PERMISSION = 3;
    private static final int ACTIVITY_REQUEST_WRITE_SETTINGS = 50;
    /**
     * Row index from the launching intent, -1 for none; it is consumed once, by onServiceConnected
     * or updateAdapter, whichever first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * A ringtone request held across the permission dialogs: set on entry to the request flow and
     * reset to -1 on every exit path, whether granted, refused or cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    private int unsetFlagsA = -536870913;
    private int unsetFlagsB = -536870913;

    /**
     * Menu group ids used in populateContextMenu and switched on in onContextItemSelected; the
     * menu item id carries the row position, so the group alone picks the action.
     */
    private static final int RINGTONE_CONTEXT_MENU_GROUP_ID = 1;
    private static final int NOTIFICATION_CONTEXT_MENU_GROUP_ID = 2;
    private static final int ALARM_CONTEXT_MENU_GROUP_ID = 3;
    private static final int SHARE_CONTEXT_MENU_GROUP_ID = 4;
    private static final int DETAILS_CONTEXT_MENU_GROUP_ID = 6;
    private static final int DOWNLOAD_AND_PLAY_CONTEXT_MENU_GROUP_ID = 11;
    private static final int DOWNLOAD_CONTEXT_MENU_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP_ID = 13;
    private static final int STREAM_CONTEXT_MENU_GROUP_ID = 14;
    private static final int PLAY_CONTEXT_MENU_GROUP_ID = 15;
    private static final int PAUSE_CONTEXT_MENU_GROUP_ID = 16;
    private static final int STOP_CONTEXT_MENU_GROUP_ID = 17;
    private static final int REWIND_CONTEXT_MENU_GROUP_ID = 18;
    private static final int DELETE_CONTEXT_MENU_GROUP_ID = 19;

    private static final String ACTION_PLAY = "com.solvovel.weymouthNT.audio.action.PLAY";

    /**
     * Extra keys for intents sent to AudioService; EXTRA_TRACK_INDEX and EXTRA_PLAYER_TYPE are
     * also used by playTrack, onClick and onStart.
     */
    private static final String EXTRA_TRACK_INDEX = "com.solvovel.weymouthNT.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.solvovel.weymouthNT.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.solvovel.weymouthNT.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.solvovel.weymouthNT.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.solvovel.weymouthNT.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.solvovel.weymouthNT.extra.PLAYLIST_LOAD_INTENT";

    /**
     * Wraps the play intent in a service PendingIntent that the download-and-play action hands to
     * AudioCacheService. The caller supplies a fresh request code, because PendingIntents whose
     * intents differ only in extras, such as the track index, would otherwise resolve to the same
     * one. FLAG_IMMUTABLE stops the holder from filling in or changing the intent.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index,
                                                 String title, int requestCode) {
        return PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, index, title),
                PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Builds the play intent for one row: action PLAY, the track index, player type 2, the
     * playlist id when a playlist is given, the manager's action prefix, an optional non-empty
     * title, and a nested PendingIntent that asks Podcast7151_PlaylistManager to load
     * PLAYLIST_FILE.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist,
                                           int index, String title) {
        Intent intent = new Intent(ACTION_PLAY,
                null, context,
                AudioService.class);
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        intent.putExtra(EXTRA_PLAYER_TYPE, 2);
        if (playlist != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                Podcast7151_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra(EXTRA_TITLE, title);
        }
        // The nested load request gets its own request code from IdGenerator for the same reason
        // as the outer one: load intents for the same file would otherwise share a single
        // PendingIntent.
        Intent loadIntent = Podcast7151_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE);
        intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(
                context, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
        return intent;
    }

    /**
     * PLAYLIST_FILE names the playlist for load, expand and save requests; CACHE_FILE is merged
     * into the shared audio_cache.dat by the cache service, and AudioCacheServiceReceiver compares
     * LOADED filenames against both.
     */
    private static final String PLAYLIST_FILE = "Podcast7151_playlist.json";
    private static final String CACHE_FILE = "Podcast7151_cache.dat";

    private String statusText;

    /**
     * Keys in the activity's own preferences from getPreferences, written by saveListState; only
     * PREF_LIST_INDEX is read back, by restoreScrollPosition.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";

    /**
     * Builds the share text for one item. It takes the title, then whichever of artist, album and
     * formatted date are non-empty in parentheses, then the uri. Example: title "Talk", album
     * "Series", no artist or date gives "Talk (Series) " followed by the uri. With no title only
     * the uri is used, and with neither the description is empty. A non-empty result is wrapped in
     * the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String dateCreated = item.pubDate;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveDate = dateCreated != null && dateCreated.length() > 0;
                if (haveArtist || haveAlbum || haveDate) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveDate) {
                            Date dateTime = DateParser.parse(dateCreated);
                            title += ", " + DateUtils.formatDateTime(this,
                                    dateTime.getTime(),
                                    (DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }
                    else {
                        if (haveAlbum) {
                            title += album;
                            if (haveDate) {
                                Date dateTime = DateParser.parse(dateCreated);
                                title += ", " + DateUtils.formatDateTime(this,
                                        dateTime.getTime(),
                                        (DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL));
                            }
                        }
                        else if (haveDate) {
                            Date dateTime = DateParser.parse(dateCreated);
                            title += DateUtils.formatDateTime(this,
                                    dateTime.getTime(),
                                    (DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
                description = title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // The share actions send this text; they treat an empty result as nothing to describe and
        // substitute a line naming the app.
        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }

    /**
     * Second step of the ringtone flow, reached once write-settings access is known. Without
     * storage permission it records the request and asks the system, first showing a rationale
     * dialog when the platform says one is due; the request code equals requestType so
     * onRequestPermissionsResult can map it back. With permission it calls setRingtone at once.
     * Example: alarm on row 4 with permission granted calls setRingtone(4, TYPE_ALARM) and then
     * resets both pending values to -1.
     */
    private void handleRingtoneRequest(int requestType, int itemId) {
        pendingRequestCode = requestType;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The negative button and a dismissal both clear the pending request, so a later
                // unrelated permission result cannot act on a stale row.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast7151.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            switch (requestType) {
                case RINGTONE_SELECT_PERMISSION:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_SELECT_PERMISSION:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_SELECT_PERMISSION:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Loads the playlist from playlist file.
     */
    private void loadPlaylist(long maxAge) {
        // Sends the request and returns; the outcome reaches PlaylistManagerReceiver, which
        // listens for PLAYLIST_LOADED and PLAYLIST_NOT_LOADED. onCreate passes one day or 0 as the
        // maximum age, and onRestart passes one day.
        Intent intent = new Intent(
                "com.solvovel.weymouthNT.Podcast7151.PlaylistManager.action.LOAD",
                null, this,
                Podcast7151_PlaylistManager.class);
        intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Track-info dialog state, kept in fields rather than in the dialog so onPrepareDialog can
     * rebuild the view and onSaveInstanceState can carry it across recreation. pendingTrackItem is
     * non-null only while a lookup is wanted or running, and trackInfoTask is the running lookup
     * that the cancel paths stop.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * A live-stream URL equal to this value is not fetched again; its dialog opens at once with
     * empty statistics. The value is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Completion path for live-stream lookups, called from the Downloader callback or directly
     * with empty statistics. It clears the lookup state at once and posts the UI work to the
     * main-thread handler, where the spinner dialog is discarded before the result fields are
     * filled, the scroll offset reset and the result dialog shown.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                    applyTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. With statistics, the title gains the current song
     * after a blank line and the statistics become five text lines. Example: title "Morning Show"
     * and song "Track A" give "Morning Show", two line separators, then "Track A"; an empty song
     * title keeps just "Morning Show".
     */
    private void applyTrackInfo(AudioItem item, ListenerStats stats) {
        String shoutcast;
        // ListenerStats.empty() is compared by reference, so besides null only that exact instance
        // takes the no-statistics branch.
        if (stats != null && stats != ListenerStats.empty()) {
            String eol = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + eol + eol + stats.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // Five lines joined by the platform line separator: online or offline status, current
            // and unique listeners, peak, maximum, and bitrate.
            StringBuilder s = new StringBuilder();
            s.append(getString(stats.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline));
            s.append(eol);
            s.append(getString(R.string.metadata_current_listeners,
                    stats.currentListeners,
                    stats.uniqueListeners));
            s.append(eol);
            s.append(getString(R.string.metadata_peak_listeners,
                    stats.peakListeners));
            s.append(eol);
            s.append(getString(R.string.metadata_max_listeners,
                    stats.maxListeners));
            s.append(eol);
            s.append(getString(R.string.metadata_bitrate,
                    stats.bitrate));
            shoutcast = s.toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked so onPrepareDialog hides those sections instead of
        // showing values left from an earlier track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode in three places so they agree: the bound service if any, the local
     * playlist, and REPEAT_MODE in a named preferences file separate from the getPreferences file
     * used for list state; commit writes synchronously. A null or empty message skips the toast,
     * which is how the options-menu repeat items call it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences p = getSharedPreferences("com.solvovel.weymouthNT.SoundBoardActivity", MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private static boolean controlsVisible() {
        return false;
    }

    /**
     * False when the cache service is unbound or the file name is empty. The file name is resolved
     * through the cache service before the file is checked.
     */
    private boolean isCachedFilePresent(AudioCacheService audioCacheService, String fileName) {
        // The null and empty checks short-circuit before getFilePath is called, so a missing
        // service or file name never reaches it.
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null URL other than lastBadHtml; onPrepareDialog uses it to skip the
     * network fetch for a stream URL already stored there.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Takes a position in milliseconds, as reported by the service and the position broadcasts;
     * formatting is delegated to TimeFormatter.
     */
    private static String formatTime(int position) {
        return TimeFormatter.formatMillis(position);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or anything else); dismissing with back or an outside touch goes to the
     * cancel listener instead.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * First step when the app may not modify system settings: after an explanation it opens the
     * system's manage-write-settings screen for this package with request code 50. The user's
     * choice returns in onActivityResult, which re-checks canWriteSettings and, if access was
     * given, re-enters handleRingtoneRequest with the saved pending values.
     */
    private void requestWriteSettings(int requestType, int itemId) {
        pendingRequestCode = requestType;
        pendingItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.solvovel.weymouthNT"));
                                startActivityForResult(intent, ACTIVITY_REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                }
        );
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds a list equal to the activity's, the index
                // transfer is skipped and only the playback state is copied.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    // A different playlist in the service is left alone: returning here skips
                    // setPlaylist, so the service keeps its own list.
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the item the
                    // service is playing; otherwise that item is looked up in the new list, first
                    // as an object and then by URI. Example: the service's list reports index -1
                    // while an episode is loaded; if that episode's URI is at row 2 of the new
                    // list, row 2 becomes current.
                    int currentSelection = audioServicePlaylist.getCurrentIndex();
                    if (currentSelection == -1 || !AudioItem.areSame(
                            audioServicePlaylist.getItem(currentSelection),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentSelection = newPlaylist.indexOf(item);
                            if (currentSelection == -1) {
                                currentSelection = newPlaylist.indexOf(item.uri);
                            }
                        }
                        else {
                            currentSelection = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentSelection)) {
                        newPlaylist.setCurrentIndex(currentSelection);
                    }
                }
                // populateContextMenu reads playlist.playbackState, so copying the service's state
                // here keeps the Play, Pause and Stop choices in step with real playback.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist or a matching one; the new list then
            // replaces it in the service.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Created during construction, so it is tied to the main thread's looper; the track-info
     * callbacks post through it to touch dialogs and fields on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Stores the text for onSaveInstanceState and shows it in the track_title view, looking the
     * view up again when the cached reference was cleared by playTrack or onStop.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    private static boolean nowPlayingTextEnabled() {
        return false;
    }

    /**
     * Plays one row by handing the activity's playlist to the service and sending its play action
     * with the row index. The item comes from the adapter, so nothing plays before updateAdapter
     * has installed one or while the service is not connected, although the playlist's index still
     * moves. A saved position of 0 or more from the cache service is sent as SEEK_TO; a negative
     * value means none. When not bound, it also binds with the same intent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                if (audioCacheService != null) {
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress >= 0) {  // resume from the saved position
                        playIntent.putExtra("com.solvovel.weymouthNT.extra.SEEK_TO", progress);
                    }
                }
                startService(playIntent);
                titleView = null;  // so we'll look it up again when we need it
                if (!audioBound) {
                    audioBindRequested = true;
                    bindService(playIntent,
                            audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Validates in a fixed order and stops with a toast at the first failure: external storage
     * mounted, playlist present, index valid, item not a live stream, and, for the ringtone type
     * only, a device with telephony. Example: on a device whose phone type is NONE a notification
     * sound passes while a ringtone is refused. On success SetRingtoneService receives the item,
     * the playlist folder and the type.
     */
    private void setRingtone(int indexToSet, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(indexToSet)) {
                    item = playlist.getItem(indexToSet);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isCellularPhone() &&
                            (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.solvovel.weymouthNT.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.solvovel.weymouthNT.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.solvovel.weymouthNT.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeName = ringtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Its value is what onServiceConnected passes to setActive when it hands the service a
     * playlist.
     */
    private static boolean keepServiceAlive() {
        return true;
    }

    /**
     * Both playlist receivers reset each newly loaded or expanded playlist to this mode, whatever
     * REPEAT_MODE setRepeatMode stored.
     */
    private static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for
     * anything else; setRingtone's callers pass only those three.
     */
    private String ringtoneTypeName(int type) {
        String s;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return s;
    }

    private static boolean autoPlayOnLoad() {
        return false;
    }

    private static final String ANALYTICS_TYPE = "Podcast";  // what kind of events we're logging

    /**
     * Lower-cases the type and appends a suffix: "Podcast" becomes "podcast_event".
     */
    private static String analyticsEventName() {
        return ANALYTICS_TYPE.toLowerCase() + "_event";  // event we're logging
    }

    /**
     * Rebuilds the list from the four resource arrays through the manager's EXPAND action, asking
     * it to save the result to PLAYLIST_FILE afterwards. The expander's build result is stored as
     * the manager's current playlist before the request starts, and PlaylistManagerReceiver reads
     * the manager's current playlist back on PLAYLIST_EXPANDED. expandRefresh then expands the
     * refresh item, which the EXPANDED or ERROR_EXPANDING broadcast collapses.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent(
                "com.solvovel.weymouthNT.Podcast7151.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Podcast7151_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id as the resource-built playlist in onCreate.
        expander.id = "Podcast7151/podcast_playlist_7";
        expander.advanceType = Playlist.AdvanceType.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.solvovel.weymouthNT.Podcast7151_Episode";
        Podcast7151_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistIntent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast7151_track_files);
        playlistIntent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast7151_track_titles);
        playlistIntent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast7151_track_descriptions);
        playlistIntent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast7151_track_types);
        playlistIntent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        playlistIntent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        expandRefresh();
    }

    /**
     * Bound in onStart and, when not yet bound, in playTrack; unbound in onStop.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // The binder exposes the service through serviceReference; it is read once here and
            // kept in audioService.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            audioBound = true;
            controlsVisible();
            if (playlist != null && audioService != null) {
                // Always prefer a matching playlist that's already in use by the
                // service. Otherwise, we may not be able to discern the actual
                // playback state.
                Playlist p = audioService.getPlaylist();
                // Three cases: a non-empty service list that is the same playlist is adopted, with
                // the adapter switched to that instance; an empty or missing service list is
                // replaced by the activity's; a different non-empty list is left untouched.
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.playerType = 2;
                        audioService.setActive(keepServiceAlive());
                        keepServiceAlive();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(keepServiceAlive());
                }
                keepServiceAlive();
                // The cache reconciliation compares against the service's current track, so it is
                // restarted once the audio side is ready.
                startCacheSync();
                // One-shot auto-play: an explicit track from the launch intent first, otherwise
                // row 0 when autoPlayPending is set; both are cleared so updateAdapter will not
                // start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Outside the playlist check, so the goto-current-track item is re-evaluated after
            // every connection.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            // The shared cache file is loaded before this podcast's own file is merged into it;
            // AudioCacheServiceReceiver restarts the sync when a LOADED broadcast names either
            // file.
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.loadAndMerge(CACHE_FILE);
            keepServiceAlive();
            // If the service already holds this playlist it is marked active again.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }
            // Rows read download status and progress from the cache service, so the adapter gets
            // it as soon as it is connected and loses it on disconnect and in onStop.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistSource = null;
            keepServiceAlive();
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    /**
     * Refresh period for progressUpdater: while the service reports playing, the runnable re-posts
     * itself every 1000 ms, once a second, and it stops rescheduling as soon as playback is no
     * longer reported.
     */
    private static final int TIME_UPDATE_DELTA = 1000;  // in milliseconds
    /**
     * Each run sets the current-time view to blinkVisible and then flips it; blinkVisible starts
     * false, so the first run hides the view and the next shows it.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Returns without rescheduling when the service or the seek bar reference is missing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (progressSeekBar == null) {
                controlsVisible();
                return;
            }
            int position = audioService.getCurrentPosition();
            // A position of -1 is still written to the bar, but the label shows "0:00" instead of
            // a formatted time.
            if (position != -1) {
                progressSeekBar.setProgress(position);
                setCurrentTimeText(formatTime(position));
            }
            else {
                progressSeekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                progressSeekBar.postDelayed(progressUpdater, TIME_UPDATE_DELTA);
            }
        }
    };

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Only the newest task's result is used: the previous task is cancelled with interruption, its
     * loop exits at the next isCancelled check, and its onPostExecute skips the redraw.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this,
                "material");
    }

    /**
     * Keeps the swatch's primary color for the toolbar unless it is pure white, in which case the
     * previous toolbarColor stays.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != Color.WHITE) {
            toolbarColor = primaryColor;
        }
    }

    private int toolbarColor;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast7151_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_TYPE;
    }

    /**
     * Only request code 50 is handled here, and every code still reaches super afterwards. On
     * return from the write-settings screen access is re-checked with canWriteSettings rather than
     * read from resultCode, and the ringtone flow resumes only if both pending values are still
     * set.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode, Intent data) {
        switch (requestCode) {
            case ACTIVITY_REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemId != -1) {
                        handleRingtoneRequest(pendingRequestCode, pendingItemId);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // This local shadows the field: the field is restored from the bundle below and the local
        // copies it for the playlist-age decision, while a fresh start leaves both false.
        boolean showingTrackInfo = false;
        setToolbarTitle(R.string.Podcast7151_activity_title);
        // The recycler is looked up right after super.onCreate, so the audio_main layout from
        // setContentView() must already be in place.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = Analytics.getThemeColor(this);
        }
        boolean retainedTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo =
                    savedInstanceState.getBoolean(StateKeys.SHOWING_TRACK_INFO);
            showingTrackInfo = this.showingTrackInfo;
            lastBadHtml =
                    savedInstanceState.getString(StateKeys.LAST_BAD_HTML);
            pendingTrackItem =
                    savedInstanceState.getParcelable(StateKeys.GETTING_TRACK_INFO);
            // A parcelled pending item means a lookup was running when the instance state was
            // saved; it counts like an open dialog when choosing the playlist's maximum age.
            retainedTrackInfo = pendingTrackItem != null;
            trackInfoTitle =
                    savedInstanceState.getString(StateKeys.TRACK_INFO_TITLE);
            trackInfoAlbum =
                    savedInstanceState.getString(StateKeys.TRACK_INFO_ALBUM);
            trackInfoArtist =
                    savedInstanceState.getString(StateKeys.TRACK_INFO_ARTIST);
            trackInfoYear =
                    savedInstanceState.getString(StateKeys.TRACK_INFO_YEAR);
            trackInfoShoutcast =
                    savedInstanceState.getString(StateKeys.TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                    savedInstanceState.getString(StateKeys.TRACK_INFO_DESCRIPTION);
            trackInfoScrollY =
                    savedInstanceState.getInt(StateKeys.TRACK_INFO_SCROLL_Y, 0);
            statusText =
                    savedInstanceState.getString(StateKeys.STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            startRefreshWhenReady =
                    savedInstanceState.getBoolean(StateKeys.START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction =
                    savedInstanceState.getBoolean(StateKeys.NEED_REFRESH_ACTION);
            playlistExpandable =
                    savedInstanceState.getBoolean(StateKeys.PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Row to play once both the playlist and the service are ready, or -1 when the extra
            // is absent.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;
        // Only one load or expansion runs at a time: if the manager is already busy, such as after
        // recreation during a refresh, no new request is sent and the activity waits for its
        // broadcast.
        if (!Podcast7151_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast7151_track_types,
                    R.array.Podcast7151_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is one day: DateUtils.DAY_IN_MILLIS = 86,400,000 ms. While the
                // track-info dialog is open or a lookup is pending, 0 is passed instead.
                loadPlaylist((showingTrackInfo || retainedTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // A non-expandable list is built synchronously from the resource arrays, so the
                // adapter is installed at once without any manager broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast7151/podcast_playlist_7";
                expander = expander.fromResources(this, R.array.Podcast7151_track_files,
                        R.array.Podcast7151_track_titles,
                        R.array.Podcast7151_track_descriptions,
                        R.array.Podcast7151_track_types);
                expander.advanceType = Playlist.AdvanceType.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityClassName = "com.solvovel.weymouthNT.Podcast7151_Episode";
                playlist = expander.build();
                updateAdapter();
            }
        }
        else {
            // On recreation the restored flags are kept; on a fresh start they are recomputed from
            // the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast7151_track_types,
                        R.array.Podcast7151_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already in progress gets its refresh action view back; expandRefresh
            // defers that until the menu exists.
            if (Podcast7151_PlaylistManager.isExpanding(this)) {
                expandRefresh();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout parentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, parentLayout);
        // Records the display rotation at creation; it stays -1 when no default display is
        // returned.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
    }

    private int displayRotation = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Launch-intent extra carrying the row to auto-play, read once in onCreate.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * The concatenation yields the key "LastBad7Html".
     */
    private static final String BUNDLE_KEY_LAST_BAD_HTML = "LastBad" + 7 + "Html";

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; renaming one side only loses that
     * value across recreation, since the getters then return null, false or the given default.
     */
    private static final class StateKeys {
        static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
        static final String LAST_BAD_HTML = BUNDLE_KEY_LAST_BAD_HTML;
        static final String TRACK_INFO_TITLE = "TrackInfoTitle";
        static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
        static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
        static final String TRACK_INFO_YEAR = "TrackInfoYear";
        static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
        static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
        static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
        static final String GETTING_TRACK_INFO = "GettingTrackInfo";
        private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
        private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
        private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
        private static final String STATUS_TEXT = "StatusText";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when non-null, which is how onCreate tells a running
        // lookup from none.
        if (pendingTrackItem != null) {
            outState.putParcelable(StateKeys.GETTING_TRACK_INFO,
                    pendingTrackItem);
        }
        outState.putString(StateKeys.LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(StateKeys.SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is shown;
        // otherwise the key is not written and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt(StateKeys.TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(StateKeys.TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(StateKeys.TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(StateKeys.TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(StateKeys.TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(StateKeys.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(StateKeys.TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(StateKeys.START_PROGRESS_WHEN_ACTION_READY, startRefreshWhenReady);
        outState.putBoolean(StateKeys.NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(StateKeys.PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(StateKeys.STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Creates each managed dialog once; its content is filled in onPrepareDialog, which runs
     * before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_PROGRESS_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner while a lookup is running cancels the task, clears the
                // pending item and discards the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the result dialog it copies the track-info fields into the view; for the spinner it
     * starts the metadata lookup, so each showDialog of the spinner, triggered by the Details
     * context action, begins one request.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is true; after recreation the fields it reads
                // have been restored from the bundle.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        {
                            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                            if (titleView != null) {
                                String title = trackInfoTitle;
                                // A null or empty title is shown as the track_has_no_title string.
                                if (title == null || title.length() == 0) {
                                    title = getString(R.string.track_has_no_title);
                                }
                                titleView.setText(title);
                            }
                        }
                        {
                            // Each optional section follows one rule: heading, divider line and
                            // text are VISIBLE together when the value is non-empty and GONE
                            // together otherwise, so no heading appears without content.
                            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                            TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                                if (artistHeadingView != null) {
                                    artistHeadingView.setVisibility(View.VISIBLE);
                                }
                                if (artistLineView != null) {
                                    artistLineView.setVisibility(View.VISIBLE);
                                }
                                if (artistView != null) {
                                    artistView.setText(trackInfoArtist);
                                    artistView.setVisibility(View.VISIBLE);
                                }
                            }
                            else {
                                if (artistHeadingView != null) {
                                    artistHeadingView.setVisibility(View.GONE);
                                }
                                if (artistLineView != null) {
                                    artistLineView.setVisibility(View.GONE);
                                }
                                if (artistView != null) {
                                    artistView.setVisibility(View.GONE);
                                }
                            }
                        }
                        {
                            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                            View albumLineView = trackInfoView.findViewById(R.id.album_line);
                            TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                                if (albumHeadingView != null) {
                                    albumHeadingView.setVisibility(View.VISIBLE);
                                }
                                if (albumLineView != null) {
                                    albumLineView.setVisibility(View.VISIBLE);
                                }
                                if (albumView != null) {
                                    albumView.setText(trackInfoAlbum);
                                    albumView.setVisibility(View.VISIBLE);
                                }
                            }
                            else {
                                if (albumHeadingView != null) {
                                    albumHeadingView.setVisibility(View.GONE);
                                }
                                if (albumLineView != null) {
                                    albumLineView.setVisibility(View.GONE);
                                }
                                if (albumView != null) {
                                    albumView.setVisibility(View.GONE);
                                }
                            }
                        }
                        {
                            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                            View yearLineView = trackInfoView.findViewById(R.id.year_line);
                            TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                                if (yearHeadingView != null) {
                                    yearHeadingView.setVisibility(View.VISIBLE);
                                }
                                if (yearLineView != null) {
                                    yearLineView.setVisibility(View.VISIBLE);
                                }
                                if (yearView != null) {
                                    yearView.setText(trackInfoYear);
                                    yearView.setVisibility(View.VISIBLE);
                                }
                            }
                            else {
                                if (yearHeadingView != null) {
                                    yearHeadingView.setVisibility(View.GONE);
                                }
                                if (yearLineView != null) {
                                    yearLineView.setVisibility(View.GONE);
                                }
                                if (yearView != null) {
                                    yearView.setVisibility(View.GONE);
                                }
                            }
                        }
                        {
                            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                            TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                                if (shoutcastHeadingView != null) {
                                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                                }
                                if (shoutcastLineView != null) {
                                    shoutcastLineView.setVisibility(View.VISIBLE);
                                }
                                if (shoutcastView != null) {
                                    shoutcastView.setText(trackInfoShoutcast);
                                    shoutcastView.setVisibility(View.VISIBLE);
                                }
                            }
                            else {
                                if (shoutcastHeadingView != null) {
                                    shoutcastHeadingView.setVisibility(View.GONE);
                                }
                                if (shoutcastLineView != null) {
                                    shoutcastLineView.setVisibility(View.GONE);
                                }
                                if (shoutcastView != null) {
                                    shoutcastView.setVisibility(View.GONE);
                                }
                            }
                        }
                        {
                            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                            TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                                if (descriptionHeadingView != null) {
                                    descriptionHeadingView.setVisibility(View.VISIBLE);
                                }
                                if (descriptionLineView != null) {
                                    descriptionLineView.setVisibility(View.VISIBLE);
                                }
                                if (descriptionView != null) {
                                    descriptionView.setText(trackInfoDescription);
                                    descriptionView.setVisibility(View.VISIBLE);
                                    // The restore scroll is posted so it runs after the current
                                    // pass, once the new text has been set; it is applied only
                                    // when a description is present.
                                    final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                    if (sv != null) {
                                        sv.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                sv.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                                    }
                                }
                            }
                            else {
                                if (descriptionHeadingView != null) {
                                    descriptionHeadingView.setVisibility(View.GONE);
                                }
                                if (descriptionLineView != null) {
                                    descriptionLineView.setVisibility(View.GONE);
                                }
                                if (descriptionView != null) {
                                    descriptionView.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
                break;
            case DIALOG_PROGRESS_TRACK_INFO:
                // The pending item is set by the Details action or restored from the bundle.
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    // Live streams take the listener-statistics path unless their URL equals
                    // lastBadHtml, in which case the dialog opens at once with empty statistics.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            this.pendingTrackItem = item;
                            Downloader.Listener callback = new Downloader.Listener() {
                                @Override
                                public void onDownloaded(ListenerStats stats) {
                                    showTrackInfo(item, stats);
                                }
                            };
                            Downloader task = new Downloader(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    }
                    else {
                        // Other items are probed for tag metadata: assets through an
                        // AssetFileDescriptor, anything else by URI. Both report to one callback,
                        // which posts to the main thread, drops the spinner and fills title,
                        // album, artist and year from the result, or with a null result uses the
                        // item's title and leaves the rest blank.
                        this.pendingTrackItem = item;
                        final MetadataCallback callback = new MetadataCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                                            pendingTrackItem = null;
                                            trackInfoTask = null;
                                            if (trackInfo != null) {
                                                trackInfoTitle = trackInfo.title;
                                                trackInfoAlbum = trackInfo.album;
                                                trackInfoArtist = trackInfo.artist;
                                                trackInfoYear = trackInfo.year;
                                            }
                                            else {
                                                trackInfoTitle = item.title;
                                                trackInfoAlbum = "";
                                                trackInfoArtist = "";
                                                trackInfoYear = "";
                                            }
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                // Asset paths are folder-relative: with folder "audio" and uri
                                // "intro.mp3" the opened name is "audio/intro.mp3"; a null or
                                // empty folder leaves the uri as is.
                                String name = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    name = folder + "/" + name;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(name);
                                task.execute(afd);
                            }
                            catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            ShoutcastTrackInfoTask task = new ShoutcastTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no pending item there is nothing to look up, and the spinner is removed
                    // on a later turn of the main thread.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The preference value replaces the field's default on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            // The audio service is bound, not started, with the START action; the connection
            // callback completes setup, and the bind-requested flag blocks a second bind until
            // onStop clears it.
            Intent intent = new Intent("com.solvovel.weymouthNT.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 2);
            bindService(intent,
                    audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started before it is bound, so the unbind in onStop does not by
            // itself end it.
            startService(intent);
            int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
            bindService(intent, cacheConnection, flags);
        }
        else {
            // Already bound: the cache files are reloaded and merged again, in the same order as
            // on first connection.
            if (cacheBound && audioCacheService != null) {
                audioCacheService.loadCache("audio_cache.dat");
                audioCacheService.loadAndMerge(CACHE_FILE);
            }
        }
        // Each receiver is registered only while its field is null, and onStop unregisters and
        // nulls it, so every start and stop cycle registers each receiver once.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.DELETED");
            filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.LOADED");
            filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioCacheServiceReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.solvovel.weymouthNT.broadcast.STATE_CHANGED");
            filter.addAction("com.solvovel.weymouthNT.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solvovel.weymouthNT.broadcast.POSITION_CHANGED");
            filter.addAction("com.solvovel.weymouthNT.broadcast.TRACK_CHANGED");
            filter.addAction("com.solvovel.weymouthNT.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.solvovel.weymouthNT.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solvovel.weymouthNT.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.solvovel.weymouthNT.Podcast7151.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solvovel.weymouthNT.Podcast7151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solvovel.weymouthNT.Podcast7151.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solvovel.weymouthNT.Podcast7151.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solvovel.weymouthNT.Podcast7151.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            keepServiceAlive();
            String action = intent.getAction();
            // A status change is not tied to a row here, so every row is redrawn.
            if ("com.solvovel.weymouthNT.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.solvovel.weymouthNT.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOf(uri);
                }
            }
            else if ("com.solvovel.weymouthNT.AudioCache.broadcast.DELETED".equals(action)) {
                String from = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (playlist != null) {
                        // Only deletions of files from this playlist produce a toast; URIs from
                        // other lists are ignored.
                        int indexToUpdate = playlist.indexOf(from);
                        if (indexToUpdate != -1) {
                            Toast.makeText(Podcast7151.this,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
            }
            else if ("com.solvovel.weymouthNT.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.solvovel.weymouthNT.extra.FILENAME");
                if (filename != null) {
                    // Either cache file finishing its load can change row states, so the sync is
                    // restarted and the list redrawn.
                    if (filename.equals("audio_cache.dat") || filename.equals(CACHE_FILE)) {
                        startCacheSync();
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
                String message = intent.getStringExtra("com.solvovel.weymouthNT.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast7151.this,
                            message, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    /**
     * Background reconciliation of cache entries for every playlist item: first file presence,
     * then queued downloads and playback status. It reads the activity's fields from a worker
     * thread and returns whether any entry changed, and onPostExecute redraws the list only in
     * that case.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean anyChanged = false;
            // Snapshot of the service: onStop nulls the field, and the local keeps the reference
            // for the rest of the loop.
            final AudioCacheService audioCacheService = Podcast7151.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                // The policy value is read once per run, so a change made during a run only
                // takes effect on the next one.
                boolean allowDownloads = NetworkPolicy.isAllowed();
                if (audioService != null) {
                    // Active-track updates apply only when the service is on this playlist;
                    // otherwise currentAudioItem is AudioItem.empty(), which the loop passes to
                    // isSameAs.
                    boolean sameActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentAudioItem = sameActivePlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked before each item, so startCacheSync and onStop can
                    // end a long pass between items.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean sameActiveTrack =
                                    audioItem.isSameAs(currentAudioItem);
                            if (audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // Retention rule: an entry stays retained only while its file
                                // still exists. A downloaded
                                // entry that is not yet retained becomes retained under the same
                                // test; otherwise it falls back to NONE.
                                if (cacheItem.downloaded) {
                                    if (!isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setDownloaded(uri, false);
                                        anyChanged = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    anyChanged = true;
                                }
                                // After the file checks: a QUEUED item is sent to download when
                                // the policy allows and it is a remote, non-live file; PLAYING or
                                // STREAMING on any row other than the service's current track
                                // becomes STOPPED.
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (allowDownloads && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.downloadFile(audioItem.uri,
                                                false);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) &&
                                        !(sameActivePlaylist && sameActiveTrack)) {
                                    audioCacheService.setStatus(uri,
                                            CacheItem.CacheStatus.STOPPED);
                                    anyChanged = true;
                                }
                            }
                            // The service's current track gets its live state: STREAMING or
                            // PLAYING while playing, PAUSED when paused. These writes set
                            // anyChanged on every pass while a track is playing or paused, so each
                            // such run ends with a redraw.
                            if (sameActivePlaylist && sameActiveTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri,
                                                CacheItem.CacheStatus.STREAMING);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri,
                                                CacheItem.CacheStatus.PLAYING);
                                    }
                                    anyChanged = true;
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri,
                                            CacheItem.CacheStatus.PAUSED);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file-presence checks run, and no playback
                    // status is touched.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setDownloaded(uri, false);
                                        anyChanged = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return anyChanged;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws only when something changed and the task was not cancelled; the adapter is read
         * from the recycler at that moment.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled()) {
                if (result) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this,
                            audioService.getClass());
                    // With no playlist the index falls back to 0.
                    playIntent.putExtra(EXTRA_TRACK_INDEX,
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 2);
                    startService(playIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this,
                            audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                // Previous and next go to the service only while it holds this playlist; otherwise
                // they move the local selection and redraw without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(),
                            null, this,
                            audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this,
                            audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                // step; a missing playlist counts as OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Opens the episode screen for a row. The intent carries only the index, so the playlist
     * itself is passed through the manager's static current-playlist slot; CLEAR_TOP brings an
     * existing episode screen forward and closes those above it. The launch goes through
     * AdLoader.runAfterAd.
     */
    @Override
    public void openEpisode(int index) {
        if (index >= 0) {
            Intent intent = new Intent(this,
                    Podcast7151_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast7151_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.runAfterAd(this, new ActivityLauncher(this, intent));
        }
    }

    /**
     * Builds the row menu from the item's cache status and playback state; invalid positions get
     * no menu. Example: a remote, uncached item with status NONE that is not current and has a
     * saved position of 5000 ms gets Download and play, Download, Stream, Rewind and Share.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // True when the service holds this playlist and this row is its current index; it
                // implies audioService is non-null, which the later isPlaying and
                // getCurrentPosition calls rely on.
                boolean isCurrent = audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);
                // First branch: a remote file not yet available in the cache, offered download,
                // cancel and stream actions; the other branch covers local files and cached remote
                // ones.
                if (item != null && item.isRemote() && !item.isLocalFile() &&
                        !audioCacheService.isFileAvailable(item.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheStatus downloadStatus;
                        // Download is offered unless the row is queued, downloading, downloaded or
                        // playing; Download-and-play additionally needs it not to be streaming.
                        boolean canDownload = audioCacheService != null &&
                                (downloadStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED &&
                                downloadStatus != CacheItem.CacheStatus.DOWNLOADING &&
                                downloadStatus != CacheItem.CacheStatus.DOWNLOADED &&
                                downloadStatus != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(DOWNLOAD_AND_PLAY_CONTEXT_MENU_GROUP_ID,
                                        position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(DOWNLOAD_CONTEXT_MENU_GROUP_ID, position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService != null &&
                            audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP_ID,
                                position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus cacheStatus;
                    // Stream is offered unless the row is streaming, downloading, downloaded or
                    // playing.
                    boolean canStream = audioCacheService != null &&
                            (cacheStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING &&
                            cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                            cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                            cacheStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(STREAM_CONTEXT_MENU_GROUP_ID,
                                position, 0,
                                R.string.audio_context_menu_stream);
                    }
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(PAUSE_CONTEXT_MENU_GROUP_ID, position, 0,
                                R.string.audio_context_menu_pause);
                    }
                    // Stop needs the current row playing or paused, and Rewind then needs a
                    // position above 0; a row that is not current offers Rewind only when the
                    // cache holds a saved position above 0.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(STOP_CONTEXT_MENU_GROUP_ID, position, 0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(REWIND_CONTEXT_MENU_GROUP_ID, position,
                                    0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(REWIND_CONTEXT_MENU_GROUP_ID, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // The state comes from the playlist rather than from the service.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Example: the current row in state Paused gets Play and Stop, since Pause
                    // needs Playing or Preparing, plus Rewind when the position is above 0.
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(PLAY_CONTEXT_MENU_GROUP_ID,
                                position,
                                0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing) {
                            menu.add(PAUSE_CONTEXT_MENU_GROUP_ID,
                                    position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(STOP_CONTEXT_MENU_GROUP_ID, position, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(REWIND_CONTEXT_MENU_GROUP_ID, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(REWIND_CONTEXT_MENU_GROUP_ID, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                    if (item != null && audioCacheService.isFileAvailable(item.uri)) {
                        menu.add(DELETE_CONTEXT_MENU_GROUP_ID, position, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for every valid row, even while the cache service is unbound.
            if (shareEnabled) {
                menu.add(SHARE_CONTEXT_MENU_GROUP_ID,
                        position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The goto-current-track item is visible only when the service holds this playlist and a
        // row is selected; supportInvalidateOptionsMenu in the connection and playlist callbacks
        // makes it re-evaluate.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackPosition = playlist.getCurrentIndex();
                if (samePlaylist && trackPosition != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        // When shown, the share item is pinned to the toolbar with its icon; otherwise it is
        // removed from the inflated menu.
        if (shareMenuVisible) {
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
        // The refresh item exists only when needRefreshAction is set; if a refresh began before
        // the menu was built, startRefreshWhenReady is set and the action view is expanded now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startRefreshWhenReady) {
                expandRefresh();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Expands the refresh item's action view. When the item does not exist yet the request is
     * remembered in startRefreshWhenReady for onCreateOptionsMenu; after a successful expand the
     * flag is cleared.
     */
    private void expandRefresh() {
        boolean collapsed = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            collapsed = false;
        }
        startRefreshWhenReady = collapsed;
    }

    /**
     * Collapses the action view if the item exists and always drops any deferred request.
     */
    private void collapseRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startRefreshWhenReady = false;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position and playback summary each time the activity leaves the foreground,
     * so restoreScrollPosition has a value when the adapter is next installed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity hands over a retained object during a configuration change and
        // cleared again in onPause.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // Cancels any running lookup and drops the pending item and the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written back only when the manager is neither saving nor
        // expanding.
        if (playlistExpandable) {
            if (!Podcast7151_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding runs when either flag is set, so a bind that never completed is also released.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }
        // Called while audioCacheService still holds the service, before the unbind below clears
        // it.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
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
        // Cached views are dropped so setStatusText and setCurrentTimeText look them up again on
        // the next start.
        titleView = null;
        progressSeekBar = null;
        collapseRefresh();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this activity's playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.solvovel.weymouthNT.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.solvovel.weymouthNT.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.solvovel.weymouthNT.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressSeekBar != null) {
                    // Position in milliseconds, default 0, drives the seek bar and the time label
                    // together.
                    int position = intent.getIntExtra("com.solvovel.weymouthNT.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
                else {
                    controlsVisible();
                }
            }
            else if ("com.solvovel.weymouthNT.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                nowPlayingTextEnabled();
            }
            else if ("com.solvovel.weymouthNT.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.solvovel.weymouthNT.broadcast.ERROR".equals(action)) {
                String message =
                        intent.getStringExtra("com.solvovel.weymouthNT.extra.ERROR_MESSAGE");
                // An error message replaces the status text, which is also saved across
                // recreation.
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solvovel.weymouthNT.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.solvovel.weymouthNT.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solvovel.weymouthNT.Podcast7151.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field changes: true when the service has no
                // playlist or one the same as the old list. Example: an idle service with no
                // playlist gives true, so the new list is pushed; a service holding a different
                // list gives false and keeps it.
                boolean bound = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Podcast7151_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // The manager's current playlist becomes the activity's, with repeat reset to
                    // defaultRepeatMode and shuffle from getShuffleMode, before the service and
                    // adapter are updated.
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateAdapter();

                    // Only the loaded path saves here; expandPlaylist already sets
                    // SAVE_AFTER_EXPANDING on its request.
                    savePlaylist();
                    if (bound) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    autoPlayOnLoad();
                    controlsVisible();
                    keepServiceAlive();
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.solvovel.weymouthNT.Podcast7151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved playlist could not be loaded, it is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.solvovel.weymouthNT.Podcast7151.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean bound = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Podcast7151_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateAdapter();

                    if (bound) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    keepServiceAlive();
                    supportInvalidateOptionsMenu();
                }
                // The action view is collapsed even when no playlist came back.
                collapseRefresh();
            }
            else if ("com.solvovel.weymouthNT.Podcast7151.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.solvovel.weymouthNT.Podcast7151.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.solvovel.weymouthNT.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws IllegalArgumentException for a name the enum does not
                    // contain; only ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefresh();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Installs the adapter once and afterwards only swaps its playlist and cache source, then
     * restores the saved scroll row and applies a pending auto-play request. Requires
     * recyclerView; returns early without it.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, // context
                    this, // clickListener
                    this, // contextMenuListener
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast7151));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only if the service is stopped, or paused on a different
                // playlist, since && binds tighter than ||. Example: paused on this same list
                // gives false and the pause is kept.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when the condition blocks playback, so it
                // is not retried.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean isSamePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            else {
                // Without any auto-play request nothing more happens; autoPlayPending is already
                // false here.
                return;
            }
            autoPlayPending = false;
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            int selectedPosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, returned when no row is fully visible, is stored as 0.
            if (selectedPosition == RecyclerView.NO_POSITION) {
                selectedPosition = 0;
            }
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt(PREF_LIST_INDEX, selectedPosition);
                    if (playlist != null) {
                        e.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        e.putInt(PREF_CURRENT_TRACK, currentTrack);
                    }
                    e.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            // Missing preference means row 0.
            int value = p.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(value);
            }
        }
    }

    /**
     * False when either side is missing; otherwise whether the service's playlist is the same as
     * this one, whether or not it is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;
        if (audioService != null) {
            if (playlist != null) {
                playing =
                        playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }
        return playing;
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // From API 23 the system grants this separately and canWrite reports it; earlier versions
        // are treated as always allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE counts as
     * non-cellular.
     */
    private boolean isCellularPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();  // position
        // The item id is the row position set in populateContextMenu; -1 goes straight to super.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            // Details is handled before the switch: it stores the row and shows the spinner
            // dialog, whose onPrepareDialog starts the lookup.
            if (groupId == DETAILS_CONTEXT_MENU_GROUP_ID) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_PROGRESS_TRACK_INFO);
                    }
                }
                return true;
            }
            switch (groupId) {
                case RINGTONE_CONTEXT_MENU_GROUP_ID:
                    // Each sound action runs only when its feature flag is set. Write-settings
                    // access is checked first; without it the system screen is requested and the
                    // flow resumes in onActivityResult, otherwise storage permission is handled
                    // next.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(RINGTONE_SELECT_PERMISSION, itemId);
                        }
                        else {
                            requestWriteSettings(RINGTONE_SELECT_PERMISSION, itemId);
                        }
                    }
                    break;
                case NOTIFICATION_CONTEXT_MENU_GROUP_ID:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(NOTIFICATION_SOUND_SELECT_PERMISSION, itemId);
                        }
                        else {
                            requestWriteSettings(NOTIFICATION_SOUND_SELECT_PERMISSION, itemId);
                        }
                    }
                    break;
                case ALARM_CONTEXT_MENU_GROUP_ID:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(ALARM_SOUND_SELECT_PERMISSION, itemId);
                        }
                        else {
                            requestWriteSettings(ALARM_SOUND_SELECT_PERMISSION, itemId);
                        }
                    }
                    break;
                case SHARE_CONTEXT_MENU_GROUP_ID:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String story = describeTrack(audioItem);
                                // An item that yields no description still shares a line naming
                                // the app.
                                if (story.length() == 0) {
                                    story = getString(R.string.listening_to,
                                            Analytics.getAppName(this, themeColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, story);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case DOWNLOAD_AND_PLAY_CONTEXT_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // A fresh request id per tap keeps each download-and-play
                            // PendingIntent separate, with its own track index.
                            int requestId = IdGenerator.nextId();
                            PendingIntent intent = createPlayPendingIntent(this, playlist,
                                    itemId, audioItem.title, requestId);
                            if (intent != null) {
                                // Bound: the cache service is called directly with autoplay on.
                                // Unbound: the same request goes as a DOWNLOAD intent carrying the
                                // AUTOPLAY and AUTOPLAY_INTENT extras.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFileWithAutoplay(audioItem.uri, false,
                                    true, intent);
                                }
                                else {
                                    Intent downloadIntent = new Intent(
                                            "com.solvovel.weymouthNT.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY_INTENT", intent);
                                    startService(downloadIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case DOWNLOAD_CONTEXT_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Without a bound cache service the download is requested through an
                            // intent, so the action still works before the connection completes.
                            if (audioCacheService == null) {
                                Intent intent = new Intent(
                                        "com.solvovel.weymouthNT.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                audioCacheService.downloadFile(audioItem.uri, false);
                            }
                        }
                    }
                    break;
                case CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP_ID:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case STREAM_CONTEXT_MENU_GROUP_ID:
                // Stream and Play both call playTrack with the row index.
                case PLAY_CONTEXT_MENU_GROUP_ID:
                    playTrack(itemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PAUSE_CONTEXT_MENU_GROUP_ID:
                    // Pause acts only on the service's current row of this playlist; for any other
                    // row it does nothing. Stop below follows the same rule.
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case STOP_CONTEXT_MENU_GROUP_ID:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // On the current row of this playlist the service seeks to 0 and the saved
                // progress is reset; on any other row only the saved progress is reset. Either way
                // the rows are redrawn.
                case REWIND_CONTEXT_MENU_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            rewound = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case DELETE_CONTEXT_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            // Without a bound cache service the deletion is requested through a
                            // DELETE intent for the row's URI.
                            if (audioCacheService == null) {
                                Intent intent = new Intent(
                                        "com.solvovel.weymouthNT.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                            else {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            }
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                processed = true;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.share: {
                String s = "";
                // While the service has a prepared track, the text is its now-playing text,
                // skipped when it equals no_track, followed by the current item's URI. Example:
                // now-playing "Episode 3" gives the listening_to text for it, a space, then the
                // URI. Otherwise the selected row is described by describeTrack.
                if (audioService != null && audioService.isPrepared()) {
                    String streamDescription = audioService.getNowPlayingText();
                    if (streamDescription != null && streamDescription.length() > 0 &&
                            !streamDescription.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, streamDescription);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += currentItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        s = describeTrack(item2);
                    }
                }
                if (s.length() == 0) {
                    s = getString(R.string.listening_to,
                            Analytics.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(intent);
                processed = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                // Marked processed even without a service, so the item never falls through to
                // super.
                processed = true;
                break;
            case R.id.goto_current_track: {
                boolean opened = false;
                // Same visibility test as onPrepareOptionsMenu; here the episode screen is started
                // directly, without the ad step used by openEpisode, and a toast covers the case
                // where the test fails.
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (samePlaylist && currentTrack != -1) {
                        Intent intent = new Intent(this, Podcast7151_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast7151_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        opened = true;
                    }
                }
                if (!opened) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                processed = true;
                break;
            }
            case R.id.refresh:
                // The list position is saved before expanding, because updateAdapter restores the
                // scroll from the saved index when the expanded list arrives.
                saveListState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
        }
        // Unhandled ids, and repeat items chosen while no playlist exists, go to super.
        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast7151_PlaylistManager.readStatus(this);
            // For an expandable list after a restart: a last status of EXPANDED expands again,
            // SAVED reloads with a one-day maximum age, and any other status leaves the list as it
            // is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The platform returns only the request code, so the row comes from pendingItemId. Unknown
        // codes go to super, and in every case the pending values are reset afterwards, so each
        // request is answered at most once.
        switch (requestCode) {
            case RINGTONE_SELECT_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_SELECT_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_SELECT_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * The intent carries only the file name, so the playlist is passed through the manager's
     * static current-playlist slot, which is set just before the SAVE request starts.
     */
    private void savePlaylist() {
        Intent playlistIntent =
                new Intent("com.solvovel.weymouthNT.Podcast7151.PlaylistManager.action.SAVE",
                        null, this,
                        Podcast7151_PlaylistManager.class);
        playlistIntent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Podcast7151_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

}
