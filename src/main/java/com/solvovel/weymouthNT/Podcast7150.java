/*
 * Shows a podcast playlist in a RecyclerView and drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService. The playlist is either built at once from resource
 * arrays or requested from Podcast7150_PlaylistManager with LOAD or EXPAND intents, whose results
 * come back as local broadcasts to PlaylistManagerReceiver. onStart binds both services and
 * registers four receivers, and onStop saves state, unbinds and unregisters them, so every service
 * reference may be null between those calls. CacheSyncTask reconciles cache entries with files on
 * disk and with the service's playback state after each connection or cache load. Context-menu
 * group ids chosen in populateContextMenu are acted on in onContextItemSelected, and dialogs 3
 * (progress) and 2 (result) fetch and show track details.
 */
package com.solvovel.weymouthNT;

import android.Manifest;
import android.app.Activity;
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

/**
 * Passes itself to PlaylistAdapter as item click listener, context-menu populator and click
 * handler, and also handles the transport buttons through onClick, so all list and button events
 * arrive in this one activity.
 */
public class Podcast7150 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, View.OnClickListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list being shown; null until it is built from resources or loaded by the manager. It is
     * replaced by the loaded or expanded playlist in PlaylistManagerReceiver and by the service's
     * own object in onServiceConnected when both share the same id.
     */
    private Playlist playlist;

    /**
     * -1 means not yet read; onCreate fills it from Analytics.getThemeColor, and the share paths
     * pass it to Analytics.getAppName.
     */
    int themeColor = -1;

    /**
     * Kind of sound waiting on a permission: 1 ringtone, 2 notification, 3 alarm, matching the
     * context-menu groups; -1 means nothing is pending.
     */
    private int pendingPermissionGroup = -1;
    /**
     * Playlist index that goes with pendingPermissionGroup. Both are kept while the rationale
     * dialog, the system permission dialog or the write-settings screen is in front, and are reset
     * to -1 after every answer or cancel.
     */
    private int pendingItemId = -1;

    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last error text put into the track title view; saved under "StatusText" so onCreate can show
     * it again after recreation.
     */
    private String statusText;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Overwritten in onStart with PodcastPreferences.getDefaultPlayMode on each start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;

    /**
     * When true, refreshAdapter or onServiceConnected plays track 0 once both the playlist and the
     * service exist; onCreate clears it, and each path clears it again after use.
     */
    private boolean startPlayOnLoad;
    private boolean configChanging;
    /**
     * True when the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it later. Saved under "StartProgressWhenActionReady".
     */
    private boolean refreshProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True when the playlist's track types allow it to be expanded by the manager; then it is
     * saved on stop and reloaded or re-expanded on restart.
     */
    private boolean playlistExpandable;
    /**
     * True while dialog 2 is up; the dialog's OK and cancel handlers reset it. When it survives
     * recreation, onCreate loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    private int unsetSeekFlag = -536870913;
    private int unsetSeekFlagAlt = -536870913;

    /**
     * serviceBound becomes true on connection; serviceBindRequested becomes true as soon as
     * bindService is called. onStop unbinds when either is set, so a bind that has not connected
     * yet is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Same pair of flags for the AudioCacheService connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * Gates for context groups 1, 2 and 3; while false, selecting those groups does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * shareEnabled adds the per-track share entry; shareMenuVisible keeps the share item in the
     * options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Taken from the binder in onServiceConnected; null before connection and after onDestroy.
     * Most methods check it before use.
     */
    private AudioService audioService;
    /**
     * Built when the activity is constructed, so posts run on the main thread; dialog work from
     * fetch callbacks is posted through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Visibility phase for the blinking time text; flipped on each blinker run.
     */
    private boolean blinkOn = false;

    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Texts shown in dialog 2, filled by showTrackInfo or the metadata callback and read in
     * onPrepareDialog; each is saved and restored through the instance state so the dialog can be
     * rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView, captured in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Track whose details dialog 3 is fetching; saved under "GettingTrackInfo", so a fetch that
     * was running survives recreation and makes onCreate ask for a fresh playlist.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch; cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose stats download failed, so hasNewHtml skips it on the next
     * request. volatile so a write from another thread is seen by readers.
     */
    volatile String lastBadHtml;

    /**
     * The refresh menu item; null before the menu exists or when the item was removed, in which
     * case the spinner is deferred.
     */
    private MenuItem refreshItem;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static gate for the download entries in the context menu; shared by all instances.
     */
    private static boolean downloadAllowed = true;

    /**
     * Bound cache service; null until connected and again after onStop unbinds it.
     */
    private AudioCacheService cacheService;
    private PlaylistSource playlistData;
    /**
     * Current reconciliation run; cancelled in onStop.
     */
    private CacheSyncTask syncTask;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Static helper shared by all instances, used only for the parent-reachable check.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Progress bar updated from POSITION_CHANGED broadcasts and by progressTicker; both skip when
     * it is null, and onStop clears it.
     */
    private SeekBar seekBar;
    private int toolbarSwatch;
    /**
     * Display rotation at creation, read in onCreate; -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is reset
     * after its first use so a restart does not play it again.
     */
    private int autoPlayTrack = -1;

    /**
     * Registered in onStart for seven AudioCache actions through LocalBroadcastManager and
     * unregistered in onStop, so it only runs while the activity is started.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.solvovel.weymouthNT.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(fromUri);
                    }
                }
            } else if ("com.solvovel.weymouthNT.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Any cache status change redraws every row so per-track download and play states
                // follow the cache.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solvovel.weymouthNT.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
                // The toast appears only when the deleted file's URI is in this playlist; indexOf
                // returns -1 for files of other playlists.
                if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOf(fromUri) != -1) {
                    Toast.makeText(Podcast7150.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.solvovel.weymouthNT.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.solvovel.weymouthNT.extra.FILENAME");
                // Reacts only to the two cache files this activity loads in onStart and on cache
                // connection; once they are loaded, the entries are reconciled against disk and
                // playback in the background and the list is redrawn.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast7150_cache.dat"))) {
                    syncTask = new CacheSyncTask();
                    if (syncTask != null) {
                        syncTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.solvovel.weymouthNT.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.solvovel.weymouthNT.AudioCache.broadcast.ERROR".equals(action)) {
                // Error text from the cache service is shown only when it is non-empty.
                String message = intent.getStringExtra("com.solvovel.weymouthNT.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast7150.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Registered in onStart for five AudioService actions; every broadcast is ignored unless the
     * service is playing this very playlist, checked through isPlayingPlaylist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) { return; }

            if ("com.solvovel.weymouthNT.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.solvovel.weymouthNT.extra.STATE");
                int typeId = intent.getIntExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 0);

                // Any state change redraws all rows so the play, pause and stop indicators match
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solvovel.weymouthNT.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same value sets the bar and, through TimeFormatter.formatMillis, the
                    // elapsed-time text; the view is looked up once and kept. Nothing is updated
                    // while seekBar is null.
                    int seekPosition = intent.getIntExtra("com.solvovel.weymouthNT.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    // Update the fields containing the elapsed time for the media.
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                    }
                }
            } else if ("com.solvovel.weymouthNT.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.solvovel.weymouthNT.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.solvovel.weymouthNT.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.solvovel.weymouthNT.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Errors replace the track title text through showStatusText, which also keeps
                    // the text for the instance state.
                    showStatusText(message);
                }
            }
        }
    }

    /**
     * Receives the manager's load, expand, save and error results for this activity's action
     * prefix, between onStart and onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solvovel.weymouthNT.Podcast7150.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no playlist or
                // holds one with the same id as the current field. The comparison has to use the
                // old object, so this line must stay above the assignment below.
                boolean playingPlaylist =
                        (audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
                                        );
                // Modes are read before replacement and put on the loaded list; getRepeatMode
                // always gives OFF and getShuffleMode gives SEQUENTIAL.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast7150_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Moves the service's current index and playback state onto the new list and
                    // gives it to the service when the ids match.
                    syncWithServicePlaylist(playlist);

                    refreshAdapter();

                    // A freshly loaded list is written back through savePlaylist, which also
                    // publishes it as the manager's current playlist.
                    savePlaylist();

                    //Update the playlist in the service
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    //Recreate the menu if required
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.solvovel.weymouthNT.Podcast7150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                //Tell the playlist manager to expand and save the new playlist
                expandPlaylist();
            } else if ("com.solvovel.weymouthNT.Podcast7150.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for PLAYLIST_LOADED, without savePlaylist, because the EXPAND
                // request already asks the manager to save after expanding.
                boolean playingPlaylist =
                        (audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
                                        );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast7150_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshAdapter();

                    //Update the playlist in the service
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    //Recreate the menu if required
                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.solvovel.weymouthNT.Podcast7150.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.solvovel.weymouthNT.Podcast7150.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.solvovel.weymouthNT.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws IllegalArgumentException for a string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only expansion errors stop the spinner; other statuses leave the screen
                        // as it is.
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }

                }
            }
        }
    }

    /**
     * Registered for the SetRingtoneService success and error actions; neither one changes
     * activity state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solvovel.weymouthNT.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.solvovel.weymouthNT.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Builds the text "title (album, artist, date) uri" inside R.string.listening_to. Example:
     * title "Ep 1", album "Show", no artist and a year parsed to a date gives "Ep 1 (Show,
     * <abbreviated date>) <uri>". Without a title only the URI is used. A null item gives an
     * empty text.
     */
    private String describeTrack(AudioItem trackItem) {
        String trackDesc = "";
        if (trackItem != null) {
            String trackTitle = trackItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = trackItem.album;
                String trackArtist = trackItem.artist;
                String trackYear = trackItem.pubDate;
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);

                // The brackets appear only if at least one of album, artist or date exists, and ",
                // " is put only between parts; for example artist "Ann" and a date give "Title
                // (Ann, <date>)".
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += trackAlbum;
                        if (hasArtist) {
                            trackTitle += ", " + trackArtist;
                        }
                        if (hasYear) {
                            Date trackYearDate = DateParser.parse(trackYear);
                            trackTitle += ", " + DateUtils.formatDateTime(this, trackYearDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else {
                        if (hasArtist) {
                            trackTitle += trackArtist;
                            if (hasYear) {
                                Date trackYearDate = DateParser.parse(trackYear);
                                trackTitle += ", " + DateUtils.formatDateTime(this, trackYearDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        } else {
                            if (hasYear) {
                                Date trackYearDate = DateParser.parse(trackYear);
                                trackTitle += DateUtils.formatDateTime(this, trackYearDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                    }
                    trackTitle += ")";
                }

                if (trackTitle.length() > 0) {
                    // The title part is followed by one space and then the URI.
                    trackDesc = trackTitle + " ";
                }
                trackDesc += trackItem.uri;
            } else {
                String trackFullPath = trackItem.uri;
                if (trackFullPath != null && trackFullPath.length() > 0) {
                    trackDesc = trackItem.uri;
                }
            }
        }

        // Wraps the text in R.string.listening_to; an empty result stays empty so the share code
        // can fall back to the app name.
        return trackDesc.length() > 0 ? getString(R.string.listening_to, trackDesc) : trackDesc;
    }

    @Override
    public void onDestroy() {
        // Stops a running fetch with interruption so its callback does not reach a destroyed
        // activity, then drops the pending item.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Only the reference is dropped here; the binding itself is released in onStop.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Wraps the play intent for the cache service's autoplay after download. uniqueId is the
     * request code, so PendingIntents for different tracks are kept apart instead of matched to
     * one existing entry, since extras are not compared when matching.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int itemId, String title, int uniqueId) {
        Intent intent = buildPlayIntent(context, playlist, itemId, title);
        return PendingIntent.getService(context, uniqueId, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private static Intent buildPlayIntent(Context context, Playlist playlist, int itemId, String title) {
        // Builds the AudioService PLAY command for one track with player type 2, the same value
        // the activity writes into the service everywhere else.
        Intent intent = new Intent("com.solvovel.weymouthNT.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", itemId);
        intent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            // The playlist id and the manager's action prefix are added so the receiving service
            // knows which list and manager the index refers to.
            intent.putExtra("com.solvovel.weymouthNT.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.solvovel.weymouthNT.extra.PLAYLIST_MANAGER_PREFIX", Podcast7150_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.solvovel.weymouthNT.extra.TITLE", title);
        }
        // Includes a PendingIntent that starts the manager's load of "Podcast7150_playlist.json",
        // with its own id from IdGenerator so it is not matched to another PendingIntent.
        Intent loadIntent = Podcast7150_PlaylistManager.createLoadIntent(context, "Podcast7150_playlist.json");
        intent.putExtra("com.solvovel.weymouthNT.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
        return intent;
    }

    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        // An invalid position adds no entries at all, not even share. Each entry's item id is the
        // playlist position, and its group id is the action number that onContextItemSelected
        // switches on.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Every playback and cache entry needs the bound cache service; without it only the
            // share entry can be added.
            if (cacheService != null) {
                // isCurrent: the service holds this playlist and its cursor is at this position.
                boolean isCurrent = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

                // Remote tracks that are not local files and not available from the cache get
                // download, cancel and stream entries; every other track goes to the play-control
                // branch below.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !cacheService.isFileAvailable(audioItem.uri)) {
                    if (downloadAllowed) {
                        CacheItem.CacheStatus status = cacheService.getStatus(audioItem.uri);
                        // Download is offered unless the file is queued, downloading, downloaded
                        // or playing. For STREAMING, download is offered but "download and play"
                        // is hidden because it is already playing.
                        boolean downloadable = status != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (downloadable) {
                            if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel is offered only while a download runs.
                    if (cacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus = cacheService.getStatus(audioItem.uri);
                    // Stream is offered unless the track is streaming, downloading, downloaded or
                    // playing.
                    boolean streamable = streamStatus != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (streamable) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // Here pause and stop follow the live service state, while the local branch
                    // below uses the playlist's playbackState.
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // For a track that is not current, rewind appears only when the cache
                        // holds a saved position above 0.
                        if (cacheService.getProgress(audioItem.uri) > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // Local, asset or cached tracks: play, pause, stop and rewind follow
                    // playlist.playbackState.
                    AudioService.PlaybackState trackState = playlist.playbackState;
                    // Play is offered unless this track is current and already Playing.
                    if (!isCurrent || trackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (trackState == AudioService.PlaybackState.Playing
                                || trackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (trackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (cacheService.getProgress(audioItem.uri) > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only when a cached copy exists for this URI.
                    if (audioItem != null && cacheService.isFileAvailable(audioItem.uri)) {
                        //Allow deleting
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                // Share uses group 4 and Menu.NONE order; the item id is still the position, so
                // the share handler can look the track up.
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * permissionType is both the sound kind and the request code for requestPermissions, so
     * onRequestPermissionsResult can map codes 1, 2 and 3 back to a RingtoneManager type. Without
     * storage write permission it shows a rationale or asks directly; with it, it sets the sound
     * now and clears the pending pair.
     */
    private void applyRingtoneWithPermission(int permissionType, int itemId) {

        //Remember what we're asking permission for in case we get interrupted (e.g. by the rationale dialog and then the permission dialog)
        pendingPermissionGroup = permissionType;
        // Stored before any dialog so the answer, which comes back later in a separate callback,
        // still knows the item.
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system says an explanation should be
            // shown, usually after an earlier refusal.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                //Clear our memory of which item the user tried to change
                                pendingPermissionGroup = -1;
                                pendingItemId = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingPermissionGroup is used as the request code; it equals
                                // permissionType unless another request overwrote it while the
                                // dialog was open.
                                ActivityCompat.requestPermissions(Podcast7150.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionGroup);
                                break;
                            }

                            default: {
                                //Clear our memory of which item the user tried to change
                                pendingPermissionGroup = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        //Clear our memory of which item the user tried to change
                        pendingPermissionGroup = -1;
                        pendingItemId = -1;
                    }
                } );
            } else {
                // No explanation needed, we can request the permission.  The result will be received in onRequestPermissionResult()
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionType);
            }
        } else {
            switch (permissionType) {

                // Kinds 1, 2 and 3 map to the RingtoneManager types RINGTONE, NOTIFICATION and
                // ALARM; any other value does nothing but still clears the pending pair.
                case 1: {
                    setRingtoneForItem(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setRingtoneForItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setRingtoneForItem(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }

            //Clear our memory of which item the user tried to change
            pendingPermissionGroup = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the manager to load "Podcast7150_playlist.json" if its copy is younger than
     * maxAgeMilliSecs; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers
     * pass 86400000 ms (24 × 60 × 60 × 1000, one day) or 0.
     */
    private void requestPlaylistLoad(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.solvovel.weymouthNT.Podcast7150.PlaylistManager.action.LOAD", null, this, Podcast7150_PlaylistManager.class);
        String filename = "Podcast7150_playlist.json";
        intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        startService(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Code 50 is the write-settings screen started by requestWriteSettingsPermission. The
            // decision rests on canWriteSettings rather than resultCode, and on success the
            // storage permission step runs next through applyRingtoneWithPermission.
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionGroup != -1 && pendingItemId != -1) {
                        //Attempt to set the ringtone now that we have permission
                        applyRingtoneWithPermission(pendingPermissionGroup, pendingItemId);
                    }
                } else {
                    //Clear our memory of which item the user tried to change
                    pendingPermissionGroup = -1;
                    pendingItemId = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        // The service gets this playlist first so that TRACK_INDEX, the current index or 0 without
        // a playlist, refers to it.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0) );
                intent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // If the service is playing this list the service moves; otherwise only the local
            // cursor moves and the rows are redrawn, without any playback.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceType.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the playlist's mode
            // or OFF without a playlist; for example a playlist at ONE_TRACK moves to ALL_TRACKS,
            // and setRepeatMode stores it and shows the "repeating all" toast.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
            switch(repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in populateContextMenu; -1 means a menu item
        // not added there.
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 opens track info: the item is remembered and dialog 3 is shown, whose
        // onPrepareDialog starts the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null) {
                    pendingTrackInfoItem = trackItem;
                    showDialog(3);
                }
            }

            return true;
        }

        // Set only when the cache service is not bound, so the request reaches it through
        // startService after the switch.
        Intent intent = null;
        boolean logEvent = false;
        switch (groupId) {
            case 1: {
                // Groups 1 to 3 set a sound. If the app may write system settings it goes on to
                // the storage permission step; otherwise it first asks for write-settings access,
                // which comes back in onActivityResult with code 50.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }

                break;
            }

            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }

                break;
            }

            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }

                break;
            }

            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String trackDesc = describeTrack(audioItem);
                            // describeTrack returns "" when the item has neither title nor URI;
                            // the shared text then names the app instead.
                            if (trackDesc.length() == 0) {
                                //We know nothing about the track, just show the app name.
                                String appName = Analytics.getAppName(this, themeColor);
                                trackDesc = getString(R.string.listening_to, appName);
                            }

                            Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                            shareIntent = sendIntent;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            }

            // Download and play: the cache service receives a PendingIntent for the PLAY command
            // and fires it once the file is ready. Live streams and local tracks are skipped.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int uniqueId = IdGenerator.nextId();
                        PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, itemId, audioItem.title, uniqueId);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadFileWithAutoplay(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Without a bound cache service the same request goes as a
                                // DOWNLOAD intent with AUTOPLAY true and the PendingIntent
                                // attached.
                                intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY", true);
                                intent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY_INTENT", pendingIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            case 12: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    // Plain download, with the same filter on remote, non-live tracks and no
                    // autoplay.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri, false);
                        } else {
                            intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY", false);
                        }
                    }
                }

                break;
            }

            case 13: {
                // Cancel needs the bound service; there is no intent path for it.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }

            // Stream and play share one path: playTrackAt sets the cursor, hands over the list and
            // passes any saved position as SEEK_TO.
            case 14:
            case 15: {
                playTrackAt(itemId);
                logEvent = true;

                break;
            }

            case 16: {
                // Pause and stop act only on the track the service is at in this playlist; the
                // service is marked active before the command so it keeps this activity's list.
                boolean isCurrent = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist() ) && playlist.isCurrentIndex(itemId));
                if (isCurrent) {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                break;
            }

            case 17: {
                boolean isCurrent = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist() ) && playlist.isCurrentIndex(itemId));
                if (isCurrent) {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                break;
            }

            // Rewind: for the current track it seeks to 0 and resets the saved position; for
            // another track it only resets the saved position. isCurrent then means "something
            // changed" and triggers a redraw.
            case 18: {
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean isCurrent = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist() ) && playlist.isCurrentIndex(itemId));

                if (isCurrent) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                    }
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUri(itemId), 0);
                    isCurrent = true;
                }

                if (isCurrent) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Delete goes to the bound service or, without one, as a DELETE intent started below.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", audioItem.uri);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // intent is non-null only in the unbound cache cases above.
        if (intent != null) {
            startService(intent);
        }

        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    @Override
    public void openEpisode(int itemId) {
        // Negative positions are ignored. The playlist is put in the manager's static slot before
        // launching, and the episode screen starts only after AdLoader.runAfterAd.
        if (itemId < 0) {
            return;
        }

        Intent epIntent = new Intent(this, Podcast7150_Episode.class);
        epIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        epIntent.putExtra("TRACK_INDEX", itemId);

        Podcast7150_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.runAfterAd(this, new ActivityLauncher(this, epIntent));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for registering and unregistering the four receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast7150_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending = false;
        if (themeColor == -1) {
            themeColor = Analytics.getThemeColor(this);
        }

        // Values saved by onSaveInstanceState come back under the same keys; a pending fetch item
        // marks the track info as in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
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
                // A saved error text is shown again in the track title.
                showStatusText(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Launch extras: a track to play once the service connects, and whether the activity
            // came from a notification.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", fromNotification);
        }

        startPlayOnLoad = false;

        // While the manager is loading or expanding, no new request is sent; its result arrives as
        // a broadcast once onStart registers the receiver.
        boolean isLoadingOrExpanding = Podcast7150_PlaylistManager.isLoadingOrExpanding(this);

        if (!isLoadingOrExpanding) {
            // Expandable lists are loaded from the saved file with a one-day max age, or with 0
            // when a track info dialog was showing or being fetched.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast7150_track_types, R.array.Podcast7150_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = 86400000L;
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0L;
                }

                requestPlaylistLoad( maxAge );
            } else {
                // Fixed lists are built at once from the four resource arrays with id
                // "Podcast7150/podcast_playlist_6", manual advance and repeat OFF, and shown
                // straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast7150/podcast_playlist_6";

                expander = expander.fromResources(this, R.array.Podcast7150_track_files, R.array.Podcast7150_track_titles, R.array.Podcast7150_track_descriptions, R.array.Podcast7150_track_types);
                expander.advanceType = Playlist.AdvanceType.MANUAL;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                expander.shuffleMode = shuffleMode;

                expander.repeatMode = Playlist.RepeatMode.OFF;

                expander.detailActivityClassName = "com.solvovel.weymouthNT.Podcast7150_Episode";

                playlist = expander.build();

                refreshAdapter();
            }
        } else {
            // On a fresh start during a manager run, only the flags are set; after recreation the
            // restored values are kept.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast7150_track_types, R.array.Podcast7150_track_files);
            }

            // The spinner is shown if the manager is expanding; it stops on PLAYLIST_EXPANDED or
            // an ERROR_EXPANDING status.
            if (Podcast7150_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner( this, adLayout );

        // Records the display rotation for this instance.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the analytics event name "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist with the fixed id and modes but no tracks as the manager's current
     * list, then sends EXPAND with the resource ids of the track arrays and SAVE_AFTER_EXPANDING.
     * The manager answers with PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.solvovel.weymouthNT.Podcast7150.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast7150_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast7150/podcast_playlist_6";
        expander.advanceType = Playlist.AdvanceType.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.solvovel.weymouthNT.Podcast7150_Episode";
        Podcast7150_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast7150_track_files);
        intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast7150_track_titles);
        intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast7150_track_descriptions);
        intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast7150_track_types);
        intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.FILENAME", "Podcast7150_playlist.json");
        intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter, passing this activity as its three listeners and the
     * current cache service; later calls only swap the playlist and, when bound, the cache source.
     */
    protected void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast7150));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheSource(cacheService);
                }
            }
        }

        // The list scrolls back to the first completely visible row saved by saveListState.
        restoreListScroll();

        // Autoplay runs only when both the playlist and the service exist. A launch track plays if
        // the service is stopped, or paused on another playlist; for example with autoPlayTrack 3
        // and the service paused on this list nothing plays, but the value is still cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt( autoPlayTrack );
                }
                autoPlayTrack = -1;
            } else if (startPlayOnLoad ) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt( 0 );
                }
            } else {
                // Nothing was requested, so startPlayOnLoad is left as it is.
                return;
            }

            startPlayOnLoad = false;
        }
    }

    // Brings the service's playback position and state over to a newly loaded playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign the field to the new list before calling, so this compares the
                // service's list with the new one; when isEqualTo holds, only the playback state
                // is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A playlist with a different id stays in the service untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is used if it still points at the service's current
                    // item; otherwise the item is searched in the new list, first as an item, then
                    // by URI, and -1 when nothing is found.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index outside the new list leaves its cursor where it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, which gives it the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Repeat mode for new and loaded lists; always OFF.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The local starts as SEQUENTIAL, so the null branch is not taken and every call returns
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Applies the mode to the service and the playlist, stores its name under "REPEAT_MODE" with a
     * synchronous commit, and shows the message; the options-menu callers pass null and get no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences activityPrefs = getSharedPreferences("com.solvovel.weymouthNT.SoundBoardActivity", Context.MODE_PRIVATE );
        if (activityPrefs != null) {
            SharedPreferences.Editor editor = activityPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Called by Podcast7150TrackInfoMetadataCallback, the tag callback of dialog 3, before and after it fills the
     * trackInfo fields. Dialog 2 reads those fields in onPrepareDialog, so the last step has
     * nothing to do.
     */
    void clearTrackInfoState() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
    }

    /**
     * Listener for the live-stream stats download started by dialog 3. Both outcomes end in
     * showTrackInfo, on failure without stats.
     */
    public class DownloaderCallback implements Downloader.Listener {
        AudioItem audioItem;
        Activity coreActivity;

        public DownloaderCallback( Activity coreActivity, AudioItem audioItem ) {
            this.coreActivity = coreActivity;
            this.audioItem = audioItem;
        }

        public void onDownloaded(ListenerStats stats) {
            showTrackInfo( audioItem, stats);
        }
        public void fail( String errorMessage ) {
            // Remember the failing page so it is not requested again
            lastBadHtml = audioItem.uri;
            showTrackInfo( audioItem, ListenerStats.empty() );
        }
    }

    /**
     * Clears the fetch state at once, then posts the dialog work through mainHandler so it runs on
     * the main thread whatever thread calls this.
     */
    private void showTrackInfo( final AudioItem audioItem, final ListenerStats stats ) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the progress dialog before dialog 2 opens.
                    removeDialog(3);

                    String title;
                    String shoutcastInfo = "";

                    if (stats != null && (stats != ListenerStats.empty()) ) {
                        String nl = System.getProperty("line.separator");
                        String publicStatus;
                        // With stats, the song title goes two line breaks under the track title,
                        // for example "Radio" and song "Tune" give "Radio", a blank line, then
                        // "Tune"; a non-zero status reads as online.
                        if (stats.getSongTitle().length() > 0) {
                            title = audioItem.title + nl + nl + stats.getSongTitle();
                        } else {
                            title = audioItem.title;
                        }

                        if (stats.status != 0) {
                            publicStatus = getString(R.string.metadata_status_online);
                        } else {
                            publicStatus = getString(R.string.metadata_status_offline);
                        }

                        // The stats block lists status, current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        shoutcastInfo = publicStatus
                                + nl
                                + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
                                + nl
                                + getString(R.string.metadata_peak_listeners, stats.peakListeners)
                                + nl
                                + getString(R.string.metadata_max_listeners, stats.maxListeners)
                                + nl
                                + getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        title = audioItem.title;
                    }

                    trackInfoTitle = title;
                    // Artist, album and year are set empty so dialog 2 hides those rows; the
                    // scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    //Mark the dialog as showing
                    showingTrackInfo = true;
                    // onPrepareDialog for dialog 2 reads the fields set just above.
                    showDialog( 2 );

                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that is not the last failed one; a null URI gives false.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Reuses one Toast and only changes its text; empty or null messages are dropped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                Toast newToast = toast;
                newToast.show();
            }
        }
    }

    /**
     * Stores the text for the instance state and looks up the title view only once, since
     * playTrackAt and onStop clear it.
     */
    private void showStatusText(String statusString) {
        statusText = statusString;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(statusString);
        }
    }

    /**
     * Shows why the app needs to write settings; OK opens the system write-settings screen for
     * this package with request code 50, and cancel or back clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int settingType, final int itemId) {
        //Remember what we're asking permission for in case we get interrupted (e.g. by the rationale dialog and then the permission dialog)
        pendingPermissionGroup = settingType;
        pendingItemId = itemId;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        //Clear our memory of which item the user tried to change
                        pendingPermissionGroup = -1;
                        pendingItemId = -1;
                        break;
                    }

                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.solvovel.weymouthNT"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    default: {
                        //Clear our memory of which item the user tried to change
                        pendingPermissionGroup = -1;
                        pendingItemId = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                //Clear our memory of which item the user tried to change
                pendingPermissionGroup = -1;
                pendingItemId = -1;
            }
        } );
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;

        // Dialog 2 is an alert with the inflated track info view, kept in trackInfoView so
        // onPrepareDialog can fill it each time; both OK and cancel clear showingTrackInfo.
        switch(id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();

            // Dialog 3 is an indeterminate progress dialog; cancelling it stops the running fetch
            // and removes the dialog.
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch(dialogId) {
            case 2: {
                // The view is filled only while the dialog should be showing and has been
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                }

                View labelLine;

                // Each section has a heading, a divider line and a text; all three are shown
                // together when the value is non-empty and hidden together otherwise, and the same
                // pattern repeats for album, year, stats and description.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                labelLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                labelLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                labelLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                labelLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                labelLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll is applied after layout through post, because the new
                        // text has no height yet at this point.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }

                }
                break;
            }

            case 3: {
                // Each time dialog 3 is prepared, a fetch for the pending item starts.
                final AudioItem trackItem = pendingTrackInfoItem;
                // Without an item the removal and error toast are posted, so the dialog is not
                // removed while it is still being prepared.
                if (trackItem == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);

                                showToast(getString(R.string.getting_track_info_error));
                            }
                        });
                    }

                    return;
                }

                // Live streams fetch listener stats through Downloader unless that URI failed
                // before, in which case the info is shown without stats.
                if (trackItem.type.isLiveStream()) {
                    boolean hasNewHtml = hasNewHtml(trackItem.uri);
                    if (hasNewHtml) {
                        pendingTrackInfoItem = trackItem;
                        Downloader.Listener callback = new DownloaderCallback( this, trackItem );
                        Downloader statsTask = new Downloader(callback);
                        trackInfoTask = statsTask;
                        statsTask.execute(trackItem.uri);
                    } else {
                        showTrackInfo( trackItem, ListenerStats.empty() );
                    }
                } else {
                    pendingTrackInfoItem = trackItem;
                    MetadataCallback callback = new Podcast7150TrackInfoMetadataCallback( this, trackItem );

                    // Asset tracks open a file descriptor from the app's assets, prefixed with the
                    // playlist folder when it has one: folder "audio" and URI "ep1.mp3" give
                    // "audio/ep1.mp3".
                    if (trackItem.isAsset() ) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask( callback );
                        trackInfoTask = assetTask;
                        try {
                            String fullFilename = trackItem.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                fullFilename = folder + "/" + fullFilename;
                            }

                            assetTask.execute( getAssets().openFd(fullFilename) );

                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared and the
                            // failure toast is posted.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new AssetFailureRunnable( this, trackItem ));
                            }
                        }
                    } else {
                        // Other tracks are read by ShoutcastTrackInfoTask from their URI.
                        ShoutcastTrackInfoTask task = new ShoutcastTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute( trackItem.uri );
                    }
                }

                break;
            }
        }
    }

    /**
     * Posted after an asset open failure: closes the progress dialog and shows a toast naming the
     * track's URI.
     */
    class AssetFailureRunnable implements Runnable {
        AudioItem audioItem;
        Activity coreActivity;

        private AssetFailureRunnable( Activity coreActivity, AudioItem audioItem ) {
            this.coreActivity = coreActivity;
            this.audioItem = audioItem;
        }

        @Override
        public void run() {
            removeDialog(3);

            String message = coreActivity.getString(R.string.getting_track_info_asset_file_error, audioItem.uri);
            showToast(message);
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button constant; back or
     * outside taps go to the cancel listener.
     */
    private void showPermissionDialog(String message, final DialogInterface.OnClickListener actionListener, final DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, actionListener)
                .setNegativeButton(android.R.string.cancel, actionListener)
                .setOnCancelListener(cancelListener);
        final android.support.v7.app.AlertDialog permissionDialog = alertBuilder.create();
        permissionDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share item is always shown as an action with the share icon, or removed when
        // shareMenuVisible is false.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshNeeded; a spinner asked for before the menu
        // existed starts now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner( this, adLayout );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Shuffle menu items are passed to the base class.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                return super.onOptionsItemSelected(item);
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                return super.onOptionsItemSelected(item);
            }

            // Repeat choices are applied only with a playlist and return true; without one the
            // base class handles the item.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                return super.onOptionsItemSelected(item);
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                return super.onOptionsItemSelected(item);
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                return super.onOptionsItemSelected(item);
            }

            case R.id.refresh: {
                // The scroll position is saved before expansion replaces the list.
                saveListState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.share: {
                String trackDesc = "";

                // With a prepared service the share text is its now-playing text plus the URI; the
                // "no track" text is left out. For example "Tune" with URI u gives
                // listening_to("Tune") + " " + u.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        trackDesc = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (trackDesc.length() > 0) {
                            trackDesc += " ";
                        }
                        trackDesc += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    trackDesc = describeTrack(currentItem);
                }

                if (trackDesc.length() == 0) {
                    String appName = Analytics.getAppName(this, themeColor);
                    trackDesc = getString(R.string.listening_to, appName);
                }

                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                startActivity(sendIntent);
                break;
            }

            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    // Opens the episode screen only when the service is on this playlist and the
                    // cursor is set, without the ad step used by openEpisode; otherwise a toast
                    // says there is no current track.
                    boolean isCurrentPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                    int itemId = playlist.getCurrentIndex();
                    if (isCurrentPlaylist && itemId != -1) {
                        Intent epIntent = new Intent(this, Podcast7150_Episode.class);
                        epIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        epIntent.putExtra("TRACK_INDEX", itemId);

                        Podcast7150_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(epIntent);
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    private void startRefreshAnimation() {
        // If the refresh menu item does not exist yet, refreshProgressPending stays true and
        // onCreateOptionsMenu starts the animation when it creates the item. If the item exists,
        // the animation starts now and the flag goes back to false.
        boolean deferred = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            deferred = false;
        }

        refreshProgressPending = deferred;
    }

    /**
     * Collapses the spinner if the item exists and always drops a deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshProgressPending = false;
    }

    /**
     * Moves the cursor first, then looks the item up through the adapter, so nothing plays before
     * the adapter exists or while the service is unbound.
     */
    private void playTrackAt(int itemId) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemId);
        }
        PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (recyclerAdapter != null) {
            audioItem = (AudioItem) recyclerAdapter.getItem(itemId);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", itemId);

            // A saved cache position of 0 or more is passed as SEEK_TO so the track resumes there;
            // for example 0 starts at the beginning, and a negative value adds nothing.
            if (cacheService != null) {
                int seekPosition = cacheService.getProgress(audioItem.uri);
                if (seekPosition >= 0) {
                    intent.putExtra("com.solvovel.weymouthNT.extra.SEEK_TO", seekPosition);
                }
            }

            startService(intent);

            // Cleared so the next status text looks the view up again.
            trackTitleView = null;
            // If the player is not bound, the same play intent is used to bind it again.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, track not a live
     * stream, and for ringtones only, that the device has telephony. Each failure shows its own
     * toast; on success SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtoneForItem(int itemId, int type) {
        if (!isExternalStorageMounted()) {
            String toneType = getRingtoneTypeName(type);
            String explanation = getString(R.string.unable_to_set_no_external_storage, toneType);
            Toast.makeText(this, explanation, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(itemId)) {
            audioItem = playlist.getItem(itemId);
        }
        if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
                String toneType = getRingtoneTypeName(type);
                String explanation = getString(R.string.unable_to_set_live_stream, toneType);
                Toast.makeText(this, explanation, Toast.LENGTH_LONG).show();
                return;
            }

            if ( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE ) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.solvovel.weymouthNT.SetRingtoneService.AUDIO_ITEM", audioItem );
            intent.putExtra("com.solvovel.weymouthNT.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.solvovel.weymouthNT.SetRingtoneService.RINGTONE_TYPE", type);

            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(stringId);
    }

    /**
     * True only when the service holds a playlist with the same id as the one shown.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist( audioService.getPlaylist() ));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position and current track each time the activity leaves the
        // foreground.
        saveListState();

        configChanging = false;
    }

    /**
     * Reads "listIndex", 0 by default, from this activity's private preferences.
     */
    private void restoreListScroll() {
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            int viewIndex = sharedPrefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(viewIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager == null) return;

        // -1 means no row is fully visible, which is stored as 0.
        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItem == -1) {
            firstVisibleItem = 0;
        }

        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", firstVisibleItem);

                // The current playback state name and cursor are stored next to the scroll
                // position.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists the manager's saved status decides the refresh: EXPANDED expands
        // again, SAVED loads the file with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Podcast7150_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys here must match the ones read in onCreate.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read from the live view only while dialog 2 is showing; otherwise no value
        // is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets configChanging when the activity is kept across a configuration change; onPause sets it
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast7150_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isParentReachable() {
        String classDetails = "material";
        return activityHelper.isParentReachable(this, classDetails);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] stringArray = getResources().getStringArray(R.array.activity_000_classes);
        return stringArray;
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int scene) {
        // -1 keeps the earlier swatch.
        if (swatch != -1) {
            this.toolbarSwatch = swatch;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Before Android M (API 23) no runtime grant exists for writing settings, so it returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ( !Settings.System.canWrite(this) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Without a TelephonyManager the device counts as a phone; PHONE_TYPE_NONE counts as no
     * telephony, which blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }

        int phoneType = tm.getPhoneType();
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from applyRingtoneWithPermission; on grant the remembered item gets
        // the matching sound type.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        //Clear our memory of which item the user tried to change
        pendingPermissionGroup = -1;
        pendingItemId = -1;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The default play mode is read from preferences on each start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The player is bound with a START intent, at most once until onStop resets the flags.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.solvovel.weymouthNT.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound so it keeps running after unbinding;
        // BIND_WAIVE_PRIORITY keeps the binding from raising its priority. When it is already
        // bound, both cache files are loaded again.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent i = new Intent("com.solvovel.weymouthNT.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(i);
            bindService(i, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
        } else if (cacheBound && cacheService != null) {
            cacheService.loadCache("audio_cache.dat");

            cacheService.loadAndMerge("Podcast7150_cache.dat");
        }

        // Each receiver is created and registered only when null; onStop unregisters and nulls it,
        // so a start registers it once.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.DELETED");
            filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.LOADED");
            filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solvovel.weymouthNT.broadcast.STATE_CHANGED");
            filter.addAction("com.solvovel.weymouthNT.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solvovel.weymouthNT.broadcast.POSITION_CHANGED");
            filter.addAction("com.solvovel.weymouthNT.broadcast.TRACK_CHANGED");
            filter.addAction("com.solvovel.weymouthNT.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solvovel.weymouthNT.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solvovel.weymouthNT.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            SetRingtoneReceiver receiver = new SetRingtoneReceiver();
            ringtoneReceiver = receiver;
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solvovel.weymouthNT.Podcast7150.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solvovel.weymouthNT.Podcast7150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solvovel.weymouthNT.Podcast7150.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solvovel.weymouthNT.Podcast7150.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solvovel.weymouthNT.Podcast7150.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable lists are saved on stop, unless the manager is already saving or expanding.
        if (playlistExpandable) {
            //Save the latest playlist, if it is expandable
            if (!Podcast7150_PlaylistManager.isSavingOrExpanding(this) ) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds whenever a bind was made, connected or not, then resets both flags.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The adapter drops the cache source before the service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }

        // The cache save is requested while the service reference is still set.
        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself is passed by setting it as
     * the manager's current playlist first.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.solvovel.weymouthNT.Podcast7150.PlaylistManager.action.SAVE", null, this, Podcast7150_PlaylistManager.class);
        String filename = "Podcast7150_playlist.json";
        intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.FILENAME", filename);

        Podcast7150_PlaylistManager.setCurrentPlaylist( playlist );

        startService(intent);
    }

    /**
     * Reconciles cache entries with files on disk and the service's playback state off the main
     * thread, and returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean cacheChanged = false;
            // Copied to a local so onStop setting the field to null does not affect the loop.
            AudioCacheService cacheService = Podcast7150.this.cacheService;

            if (playlist == null || cacheService == null) {
                return cacheChanged;
            }

            // Queued downloads start only when NetworkPolicy allows it.
            boolean autoDownload = NetworkPolicy.isAllowed();
            String uri = null;

            if (audioService != null) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                AudioItem currentTrack;
                if (isPlayingPlaylist) {
                    currentTrack = audioService.getCurrentItem();
                } else {
                    currentTrack = AudioItem.empty();
                }

                int n = playlist.size();
                for (int index = 0; index < n; ++index) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = playlist.getItem(index);
                    if (item == null) {
                        continue;
                    }

                    uri = item.uri;
                    boolean currentIsMatch = item.isSameAs(currentTrack);
                    // An entry marked downloaded whose file is missing is unmarked; an entry with
                    // status DOWNLOADED but not marked is marked if the file exists, or reset to
                    // NONE otherwise.
                    if (cacheService.hasEntry(uri)) {
                        CacheItem cacheItem = cacheService.getCacheItem(uri);

                        //Check the file still exists, if not, update the table
                        if (cacheItem.downloaded) {
                            // fileExists is false when the cached file is missing on disk, and
                            // then the entry is marked not downloaded.
                            boolean fileExists = cacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && ( new File(cacheService.getFilePath(cacheItem.fileName))).exists();
                            if (!fileExists) {
                                cacheService.setDownloaded(uri, false);
                                cacheChanged = true;
                            }
                        } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                            boolean fileExists = cacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && ( new File(cacheService.getFilePath(cacheItem.fileName))).exists();
                            if (fileExists) {
                                cacheService.setDownloaded(uri, true);
                            } else {
                                cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                            }
                            cacheChanged = true;
                        }

                        CacheItem.CacheStatus cacheStatus = cacheItem.status;
                        // Queued remote, non-live items start downloading; a PLAYING or STREAMING
                        // entry that is not the service's current track becomes STOPPED.
                        if (autoDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                            if (item.isRemote() && !item.type.isLiveStream()) {
                                cacheService.downloadFile(item.uri, false);
                            }
                        } else if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING ) {
                            if (( !isPlayingPlaylist || !currentIsMatch)) {
                                cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                cacheChanged = true;
                            }
                        }
                    }

                    //Make sure the current play status is correct
                    if (isPlayingPlaylist && currentIsMatch) {
                        CacheItem.CacheStatus newStatus = null;
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                newStatus = CacheItem.CacheStatus.STREAMING;
                            } else {
                                newStatus = CacheItem.CacheStatus.PLAYING;
                            }
                        } else if (audioService.isPaused()) {
                            newStatus = CacheItem.CacheStatus.PAUSED;
                        } else {
                            continue;
                        }

                        cacheService.setStatus(uri, newStatus);
                        cacheChanged = true;
                    }
                }
            } else {
                // Without a service only the file checks run.
                int n = playlist.size();
                for (int index = 0; index < n; ++index) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = playlist.getItem(index);
                    if (item == null) {
                        continue;
                    }

                    uri = item.uri;
                    if (cacheService.hasEntry(uri)) {
                        CacheItem cacheItem = cacheService.getCacheItem(uri);

                        //Check the file still exists, if not, update the table
                        if (cacheItem.downloaded) {
                            boolean fileExists = cacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && ( new File(cacheService.getFilePath(cacheItem.fileName))).exists();
                            if (!fileExists) {
                                cacheService.setDownloaded(uri, false);
                                cacheChanged = true;
                            }
                        } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                            boolean fileExists = cacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && ( new File(cacheService.getFilePath(cacheItem.fileName))).exists();
                            if (fileExists) {
                                cacheService.setDownloaded(uri, true);
                            } else {
                                cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                            }
                            cacheChanged = true;
                        }
                    }
                }
            }

            return Boolean.valueOf(cacheChanged);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object object) {
            Boolean changed = (Boolean) object;
            // The list is redrawn only for a run that was not cancelled and changed something.
            if (isCancelled() || !changed.booleanValue()) {
                return;
            }

            //Only if it changed
            if (recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connection the service gets this playlist if it has none or an empty one; if it already
     * holds one with the same id, the activity and adapter adopt the service's object so both
     * share one cursor and state.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binderWrapper = (ServiceBinder) serviceBinder;

            audioService = (AudioService) binderWrapper.serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist( servicePlaylist )) {
                    // The service already holds this playlist, so use its copy
                    playlist = servicePlaylist;

                    audioService.playerType = 2;
                    audioService.setActive(true);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Cache states are reconciled, then a launch track or the first track plays once.
                syncTask = new CacheSyncTask();
                if (syncTask != null) {
                    syncTask.execute();
                }

                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);

                    //Don't do it again simply because the activity gets restarted
                    autoPlayTrack = -1;

                    startPlayOnLoad = false;
                } else if (startPlayOnLoad) {
                    playTrackAt(0);
                    startPlayOnLoad = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On connection the shared cache file is loaded first and this activity's file merged into it;
     * the service is activated if it plays this list, the adapter gets the cache, and states are
     * reconciled.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.loadCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast7150_cache.dat");

            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist( audioService.getPlaylist() )) {
                    audioService.setActive(true);
                }
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(cacheService);
            }

            syncTask = new CacheSyncTask();
            if (syncTask != null) {
                syncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            playlistData = null;

            // After disconnection the adapter stops reading cache state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    /*
     * Makes the current time text blink
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Copies the service position into the bar and time text, showing "0:00" when the position is
     * -1, and repeats every 1000 ms through seekBar.postDelayed while the service is playing; it
     * stops when the service is gone, the bar is null or playback ends.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);

                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(currentPosition));
                    }
                } else {
                    seekBar.setProgress(currentPosition);

                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000);
                }
            }
        }
    };
}
