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
 * The row adapter reports taps and context menu requests back through the two listener interfaces,
 * and the transport buttons of the layout call onClick.
 */
public class Podcast7145 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    // context menu groups
    private static final int SET_RINGTONE_GROUP = 1;
    private static final int SET_NOTIFICATION_GROUP = 2;
    private static final int SET_ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int GET_TRACK_INFO_GROUP = 6;
    /**
     * The groups from here down are menu groups only; onContextItemSelected switches on the group
     * while the menu item id carries the playlist index of the row.
     */
    private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int DOWNLOAD_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int STREAM_GROUP = 14;
    private static final int PLAY_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int REWIND_GROUP = 18;
    private static final int DELETE_GROUP = 19;

    /**
     * Gates the download and download-and-play entries that populateContextMenu offers for remote
     * tracks that are not yet cached.
     */
    private static boolean downloadEnabled;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * with the "material" theme name.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    /**
     * Taken from the binder in audioConnection and cleared in onDestroy; nearly every playback
     * path checks it for null because binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheConnection connects and cleared in onStop; while it is null, download and
     * delete requests are sent to the cache service as start intents instead of direct method
     * calls.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the most recently started sync so that onStop can cancel it; startCacheSync replaces
     * it on every call.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * -1 means the color has not been read yet, so onCreate fetches it once; it is passed to
     * Analytics.getAppName when share text falls back to the app name.
     */
    int themeColor = -1;

    /**
     * Together with pendingTrackIndex this records which sound type and which track wait for a
     * permission; -1 in both means nothing is pending, and every cancel, denial or completion
     * resets both.
     */
    private int pendingRequestType = -1; // used in dangerous permission request
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so repeated repeat-mode taps replace the visible
     * text instead of queueing a new toast for each tap.
     */
    private Toast toast = null;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;

    /**
     * The list shown by the adapter; it is null until onCreate builds it or a manager broadcast
     * delivers it, and audioConnection may swap in the service's own object when both describe the
     * same playlist.
     */
    private Playlist playlist;
    private PlaylistSource listSource;

    private int lastKnownSeek = -536870913;
    private int lastKnownTime = -536870913;
    /**
     * Set when the activity hands over its non-configuration instance and reset in onPause.
     */
    private boolean configChanging;
    /**
     * When true, the first track is played once both the playlist and the service are available;
     * onCreate sets it false, so only autoPlayTrack starts playback here.
     */
    private boolean needsAutoPlay;

    /**
     * The requested flag is set before bindService so a second onStart does not bind twice, while
     * the bound flag only turns true in the connection callback; onStop unbinds when either is set
     * because a bind was issued.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Same pairing as serviceBound and serviceBindRequested, for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * Each flag gates its sound-setting action in onContextItemSelected; while a flag is false the
     * selection is consumed and nothing happens.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled adds a Share entry to every row menu and lets that entry run; showShareAction
     * keeps the toolbar share item and pins it to the bar.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * True when the track arrays need expansion; the playlist then comes from the manager service,
     * is saved in onStop, reloaded in onRestart, and the flag itself survives recreation through
     * the saved instance state.
     */
    private boolean playlistExpandable;

    private boolean blinkVisible = false; // keeps track of blink state for progress display

    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread; the track-info paths use it to touch dialogs after background work.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Rotation of the default display read in onCreate; -1 means no display was available.
     */
    private int displayRotation = -1;

    /**
     * Each tick shows or hides the current time text according to blinkVisible and then flips the
     * flag, so successive ticks alternate visible and invisible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the player position into the seek bar and time text; a position of -1 is shown as
     * 0:00, and the runnable reposts itself on the seek bar after 1000 ms.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Nothing runs without a bound service, and no repost is made, so the loop ends there.
            if (audioService == null)
                return;
            
            if (seekBar != null)
            {
                int time = audioService.getCurrentPosition();

                if (time != -1)
                {
                    seekBar.setProgress(time);
                    setTimeText(TimeFormatter.formatMillis(time));
                }
                else
                {
                    seekBar.setProgress(time);
                    setTimeText("0:00");
                }

                // Rescheduling only while playing ends the loop by itself once playback pauses or
                // stops, without removing callbacks.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Reconciles the activity's playlist with the service's when the player binds, then starts a
     * cache sync and any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Called when the connection with the Service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder exposes the service through a reference whose get() may yield null; the
            // null check below then skips all playlist work.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            // Three outcomes: the service already holds a non-empty list with the same identity,
            // so the activity adopts the service's object and both share index and state; the
            // service has no list, so it receives the activity's; or it holds another playlist,
            // which is left playing untouched.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // in this case, we set this activity's playlist to the bound service playlist
                        playlist = servicePlaylist;
                        // Player type 2 is the same value every play intent of this activity sends
                        // in PLAYER_TYPE.
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // the service has no playlist yet, so it gets this activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Runs after the playlist is settled so the sync compares each row against the
                // service's current item.
                startCacheSync();
                
                // A track index from the launching intent wins over needsAutoPlay; both are
                // cleared so playback starts only once, e.g. AutoPlayTrack 3 plays index 3 and
                // resets the field to -1.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                }
                else if (needsAutoPlay)
                {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }

            // The goto-current-track item depends on the service's playlist, so
            // onPrepareOptionsMenu has to run again.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Loads the cache state when the cache service binds and connects it to the row adapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Called when the connection with the Service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;

            // The shared cache file is loaded first and this screen's own file merged on top; a
            // LOADED broadcast for either name triggers another sync in AudioCacheServiceReceiver.
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast7145_cache.dat");

            // When the cache binds after the player and both hold the same playlist, the player is
            // marked active again.
            if (audioService != null && playlist != null)
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                    audioService.setActive(true);

            // The adapter may not exist yet; refreshList then passes audioCacheService when it
            // creates the adapter, so rows still get the cache source.
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
                adapter.setCacheSource(audioCacheService);

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Passing the now null source detaches the adapter from the lost cache service so rows
            // stop querying it.
            listSource = null;

            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
                adapter.setCacheSource(listSource);
        }
    };

    /**
     * Request code 50 is the one requestSettingsPermission uses for the system write-settings
     * screen; the result code is ignored and the permission is checked again directly.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                // Still no permission means the user backed out, so the pending request is
                // dropped.
                if (!canWriteSettings())
                {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                else if (pendingRequestType != -1 && pendingTrackIndex != -1)
                {
                    // With write-settings granted the chain continues to the storage permission
                    // step for the remembered type and track.
                    setRingtoneAfterPermission(pendingRequestType, pendingTrackIndex);
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Before API 23 writing system settings needs no runtime grant, so the check passes there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * True when no telephony manager is available or the device reports a phone type; false only
     * for PHONE_TYPE_NONE, which setRingtone uses to refuse ringtones on devices without a phone
     * radio.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Stores the pending request first so onActivityResult can resume it; OK opens the system
     * write-settings screen for this package with request code 50, while Cancel, any other button
     * or dismissing the dialog clears the pair.
     */
    private void requestSettingsPermission(int requestType, int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen directly on this app's entry.
                        intent.setData(Uri.parse("package:com.solvovel.weymouthNT"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        
        showPermissionDialog(message, dialogListener, cancelListener);
    }

    /**
     * Second permission step: if storage writing is not yet granted it shows a rationale dialog
     * when the system asks for one, or requests the permission at once; if it is granted, the
     * sound is set now and the pending pair cleared.
     */
    private void setRingtoneAfterPermission(int requestType, int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The pending type doubles as the request code, so
                                // onRequestPermissionsResult can tell which sound type the grant
                                // belongs to.
                                ActivityCompat.requestPermissions(Podcast7145.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            }
                            default:
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message, dialogListener, cancelListener);
            }
            else
            {
                // Without a rationale the system prompt appears directly; the result arrives in
                // onRequestPermissionsResult under the sound type as request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else
        {
            // Maps the menu group to the RingtoneManager type; any other value sets nothing but
            // still clears the pending pair below.
            switch (requestType)
            {
                case SET_RINGTONE_GROUP:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case SET_NOTIFICATION_GROUP:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case SET_ALARM_GROUP:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order external storage, playlist, a valid index, not a live stream, and phone
     * capability for ringtones, showing a toast for the first failure; otherwise
     * SetRingtoneService does the work and reports back to SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, final int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                // An index outside the playlist yields null here and ends in the
                // could-not-get-selected-item toast instead of reaching getItem.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(Podcast7145.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Podcast7145.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.solvovel.weymouthNT.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.solvovel.weymouthNT.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        // The service receives the item itself, the playlist's asset folder and
                        // the RingtoneManager type as extras.
                        intent.putExtra("com.solvovel.weymouthNT.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(Podcast7145.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Podcast7145.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Podcast7145.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Yields "podcast_event" by lowercasing the activity type and appending a suffix.
     */
    private static String eventName()
    {
        return ("Podcast").toLowerCase() + "_event";
    }

    /**
     * Wraps the play intent in an immutable PendingIntent for the audio service; callers pass a
     * fresh request code because PendingIntents that differ only in extras would otherwise be
     * treated as the same one.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
    {
        Intent playIntent = createPlayIntent(context, playlist, trackIndex, title);

        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode,
                playIntent, PendingIntent.FLAG_IMMUTABLE);

        return pendingIntent;
    }

    /**
     * Builds a PLAY intent for AudioService with track index, player type 2, the playlist id when
     * there is a playlist, the manager's action prefix and an optional title, plus a PendingIntent
     * asking the playlist manager to load the saved playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
    {
        Intent intent = new Intent("com.solvovel.weymouthNT.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("com.solvovel.weymouthNT.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.solvovel.weymouthNT.extra.PLAYLIST_MANAGER_PREFIX", Podcast7145_PlaylistManager.getActionPrefix());
        // A null or empty title is left out rather than sent as an empty extra.
        if (title != null && !title.isEmpty())
            intent.putExtra("com.solvovel.weymouthNT.extra.TITLE", title);

        Intent loadIntent = Podcast7145_PlaylistManager.createLoadIntent(context, "Podcast7145_playlist.json");
        // IdGenerator supplies a new request code so each nested load PendingIntent stays
        // distinct.
        PendingIntent pendingLoadIntent = PendingIntent.getService(context,
                IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
        intent.putExtra("com.solvovel.weymouthNT.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

        return intent;
    }

    /**
     * Track index requested by the launching intent; -1 means none, and it is cleared once
     * playTrack has been called for it.
     */
    private int autoPlayTrack = -1;
    /**
     * Keeps the refresh item in the options menu; it is only set for expandable playlists and
     * survives recreation.
     */
    private boolean needRefreshAction;
    /**
     * Null until onCreateOptionsMenu runs, and whenever the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh started before the menu item existed so onCreateOptionsMenu can start the
     * animation later; it is saved across recreation too.
     */
    private boolean progressPending;
    /**
     * Last toolbar color reported by onToolbarSwatchReady; -1 reports are ignored.
     */
    private int toolbarColor;
    /**
     * Last error message shown in the track title view, saved and reapplied after recreation.
     */
    private String statusText;
    /**
     * True while the track-info dialog (id 2) is meant to be visible; OK and cancel reset it.
     */
    boolean showingTrackInfo;
    /**
     * Contents of the track-info dialog, filled by setTrackInfo, read by onPrepareDialog and
     * carried through the saved instance state.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * Scroll offset of the track-info text, captured in onSaveInstanceState and reapplied by a
     * posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * The view inflated for dialog 2; onPrepareDialog and onSaveInstanceState find the fields and
     * the scroll view in it.
     */
    private View trackInfoView;
    /**
     * Item whose details are being fetched while the progress dialog (id 3) shows; it is saved as
     * a Parcelable so a recreated activity can restart the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Uri of the last live stream whose statistics could not be read, so isNewHtml skips fetching
     * it again; volatile so the download listener's write is seen by other threads.
     */
    volatile String lastBadHtml;
    /**
     * The fetch in flight, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask currentInfoTask;

    /**
     * Sets up the list, restores saved dialog and refresh state, reads the auto-play request and
     * then either builds the playlist from resources or asks the manager to load or expand it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast7145_activity_title);

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Only the first call reads the color; -1 marks it as unknown.
        if (themeColor == -1)
            themeColor = Analytics.getThemeColor(this);

        boolean wasShowingTrackInfo = false;

        if (savedInstanceState != null)
        {
            // Both track-info flags start from the saved value so the combined test below can add
            // the pending fetch.
            wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch pending at save time also counts, so the load below uses a maximum age of 0
            // after such a recreation.
            wasShowingTrackInfo |= pendingTrackInfoItem != null;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the saved error text to the title view.
            if (statusText != null)
                setStatusText(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // Default -1 means the intent requests no automatic playback.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        needsAutoPlay = false;

        // if the manager is already busy, its receiver creates the playlist later
        if (!Podcast7145_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable arrays mean the list must be produced by the manager service; otherwise
            // it is built synchronously from resources below.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast7145_track_types, R.array.Podcast7145_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                boolean isOrientationChanging = showingTrackInfo || wasShowingTrackInfo;
                // With track info showing or pending the maximum age is 0; on a fresh start it is
                // Podcast7145_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS.
                long maxAgeMillisecs = isOrientationChanging ? 0L : Podcast7145_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS;

                loadPlaylistIfStale(maxAgeMillisecs);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                // expandPlaylist uses the same id, and the identity checks between activity and
                // service compare these playlists.
                builder.id = "Podcast7145/podcast_playlist_1";

                builder = builder.fromResources(this,
                          R.array.Podcast7145_track_files,
                          R.array.Podcast7145_track_titles,
                          R.array.Podcast7145_track_descriptions,
                          R.array.Podcast7145_track_types);

                // Manual advance, repeat off and the shuffle mode from getShuffleMode match what
                // expandPlaylist sets.
                builder.advanceType = Playlist.AdvanceType.MANUAL;

                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;

                builder.detailActivityClassName = "com.solvovel.weymouthNT.Podcast7145_Episode";

                playlist = builder.build();

                // Creates the adapter for the freshly built list and restores the saved scroll
                // position.
                refreshList();
            }
        }
        else
        {
            // Only a fresh start recomputes expandability; a recreation keeps the values restored
            // from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast7145_track_types, R.array.Podcast7145_track_files);
                needRefreshAction = playlistExpandable;
            }

            // While expanding, the refresh animation runs until a PLAYLIST_EXPANDED or
            // ERROR_EXPANDING broadcast stops it.
            if (Podcast7145_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Handles the transport buttons; play, pause and stop need a bound service, while previous and
     * next fall back to moving the local selection.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The activity's playlist replaces whatever the service held, and playback
                    // starts at its current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    eventName();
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
                // When the service plays this playlist it moves itself; otherwise only the
                // activity's selection moves and the list is redrawn.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(Podcast7145.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceType.MANUAL);

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(Podcast7145.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // the shuffle mode is only looked up, it is not changed
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
                // mode counts as OFF, so the first tap turns on single-track repeat.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                        String text = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, text);
                        break;
                    case ALL_TRACKS:
                        text = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, text);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, stores its enum name under REPEAT_MODE,
     * and shows the text in the shared toast when it is non-empty; the menu handlers pass null and
     * so show nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences sharedPreferences = getSharedPreferences("com.solvovel.weymouthNT.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously and returns only after the preferences file is
                // updated.
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
        {
            if (text != null && text.length() > 0)
            {
                // The toast is created once with empty text and reused, so each call replaces what
                // is shown.
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null)
                {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * Only the exact MEDIA_MOUNTED state counts, so read-only mounts and a missing card both fail.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True only when the service is bound and holds a playlist with the same identity; it gates
     * the service receiver and the previous and next buttons.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track-info dialog data, the refresh and expandability flags and the status text so
     * onCreate can rebuild the screen.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Saved only when present, so getParcelable in onCreate returns null when no fetch was
        // pending.
        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // no value is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * The share item is either pinned to the bar with its icon or removed; the refresh item is
     * kept only when needRefreshAction is set, and a deferred animation starts now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int resourceId = R.drawable.ic_share_black_24dp;
                    menuItem.setIcon(resourceId);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Expanding the refresh item's action view shows the busy state; progressPending then records
     * whether that had to wait for the menu.
     */
    private void startRefreshAnimation()
    {
        // without a menu item yet, the animation is started once the menu is created
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Clears the pending flag even without a menu item so a later onCreateOptionsMenu does not
     * restart the animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    /**
     * Runs before each showing of a managed dialog: id 2 copies the stored fields into the info
     * view, and id 3 starts the background fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            // Each section's heading, divider and text are shown only when the field is non-empty
            // and hidden with GONE otherwise, so empty sections take no space.
            case 2:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        // An empty or missing title shows the track_has_no_title text instead of a
                        // blank line.
                        tv.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    }

                    {
                        View headerView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackArtist != null && trackArtist.length() > 0)
                        {
                            if (headerView != null)
                                headerView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (tv != null)
                            {
                                tv.setText(trackArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headerView != null)
                                headerView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (tv != null)
                                tv.setVisibility(View.GONE);
                        }
                    }

                    {
                        View headerView = trackInfoView.findViewById(R.id.album_heading);
                        View lineView = trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackAlbum != null && trackAlbum.length() > 0)
                        {
                            if (headerView != null)
                                headerView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (tv != null)
                            {
                                tv.setText(trackAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headerView != null)
                                headerView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (tv != null)
                                tv.setVisibility(View.GONE);
                        }
                    }

                    {
                        View headerView = trackInfoView.findViewById(R.id.year_heading);
                        View lineView = trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackYear != null && trackYear.length() > 0)
                        {
                            if (headerView != null)
                                headerView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (tv != null)
                            {
                                tv.setText(trackYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headerView != null)
                                headerView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (tv != null)
                                tv.setVisibility(View.GONE);
                        }
                    }

                    {
                        View headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackShoutcast != null && trackShoutcast.length() > 0)
                        {
                            if (headerView != null)
                                headerView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (tv != null)
                            {
                                tv.setText(trackShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headerView != null)
                                headerView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (tv != null)
                                tv.setVisibility(View.GONE);
                        }
                    }

                    {
                        View headerView = trackInfoView.findViewById(R.id.description_heading);
                        View lineView = trackInfoView.findViewById(R.id.description_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackDescription != null && trackDescription.length() > 0)
                        {
                            if (headerView != null)
                                headerView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (tv != null)
                            {
                                tv.setText(trackDescription);
                                tv.setVisibility(View.VISIBLE);
                                // Posting the scroll waits until the new text has been laid out;
                                // scrolling before layout would have no content height to scroll
                                // within.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    scrollView.post(new Runnable() {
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
                            if (headerView != null)
                                headerView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (tv != null)
                                tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
            {
                // Reads the item from the field so a fetch restarted after recreation uses the
                // restored Parcelable.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A stream whose statistics failed last time is not fetched again; the
                        // dialog then opens straight away with empty statistics.
                        if (isNewHtml(item.uri))
                        {
                            pendingTrackInfoItem = item;
                            Downloader.Listener listener = new Downloader.Listener()
                            {
                                @Override
                                public void onDownloaded(ListenerStats stats)
                                {
                                    // a stream whose stats could not be read is not asked again
                                    lastBadHtml = stats == null ? item.uri : null;

                                    showTrackInfo(item, stats);
                                }
                            };

                            // The downloader is kept in currentInfoTask so cancelling the progress
                            // dialog can cancel it.
                            Downloader downloader = new Downloader(listener);
                            currentInfoTask = downloader;
                            downloader.execute(item.uri);
                        }
                        else
                        {
                            // Empty statistics make setTrackInfo fall back to the item's own
                            // title.
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    }
                    else // not live stream
                    {
                        pendingTrackInfoItem = item;

                        // For files the callback passes null statistics, so the dialog shows the
                        // item's title and description.
                        MetadataCallback listener = new MetadataCallback()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo)
                            {
                                showTrackInfo(item, null);
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            currentInfoTask = task;

                            try
                            {
                                // The asset path prefixes the playlist folder when there is one,
                                // e.g. folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                                String assetName = item.uri;

                                String assetFolder = playlist.folder;
                                if (assetFolder != null && !"".equals(assetFolder))
                                    assetName = assetFolder + "/" + assetName;

                                // openFd throws IOException for a missing or compressed asset,
                                // which lands in the error branch below.
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                task.execute(afd);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                currentInfoTask = null;
                                pendingTrackInfoItem = null;
                                // On failure the task and pending item are cleared and the
                                // progress dialog is removed with an error toast, posted to the
                                // main thread.
                                if (mainHandler != null)
                                    mainHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            String errorMessage = getString(R.string.error_getting_track_info, item.uri);
                                            Toast.makeText(Podcast7145.this, errorMessage, Toast.LENGTH_LONG).show();
                                        }
                                    });
                            }
                        }
                        else
                        {
                            ShoutcastTrackInfoTask task = new ShoutcastTrackInfoTask(listener);
                            currentInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // With no pending item, e.g. after the fetch was cancelled, the progress
                    // dialog is removed through a post after the current preparation returns.
                    if (mainHandler != null)
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                }
                break;
            }
        }
    }

    /**
     * False for null and for the uri remembered in lastBadHtml, so a failing stream is fetched
     * once until another result clears it.
     */
    private boolean isNewHtml(String newHtml)
    {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Creates the two managed dialogs: id 2 is an alert built around a newly inflated info view,
     * id 3 an indeterminate progress dialog whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch(id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(Podcast7145.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear the flag, so a recreation does not show
                                // the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (currentInfoTask != null)
                        {
                            // The task is cancelled with interruption, the pending item dropped,
                            // and the dialog removed so the next showDialog(3) creates a new one.
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Clears the task and pending item immediately, then on the main thread removes the progress
     * dialog, stores the fields, resets the scroll offset and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats)
    {
        currentInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null)
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(3);

                setTrackInfo(item, stats);

                // A new result always opens scrolled to the top; only a recreation restores the
                // saved offset.
                trackInfoScrollY = 0;
                showingTrackInfo = true;

                showDialog(2);

                isNewHtml(item.uri);
            }
        });
    }

    /**
     * Fills the dialog fields: with statistics, e.g. item title "Radio" and song "Song A" give
     * "Radio", a blank line and "Song A", plus a multi-line statistics block; null or the
     * ListenerStats.empty() object (compared by reference) give the plain item title.
     */
    private void setTrackInfo(AudioItem item, ListenerStats stats)
    {
        String shoutCastStats;

        if (stats != null && stats != ListenerStats.empty())
        {
            String newLine = System.getProperty("line.separator");

            trackTitle = stats.getSongTitle().length() > 0 ? item.title + newLine + newLine + stats.getSongTitle() : item.title;

            // A non-zero status selects the online text; then come current and unique listeners,
            // peak, maximum and bitrate, each on its own line.
            shoutCastStats = getString(stats.status != 0 ?
                    R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + newLine
                    + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
                    + newLine
                    + getString(R.string.metadata_peak_listeners, stats.peakListeners)
                    + newLine
                    + getString(R.string.metadata_max_listeners, stats.maxListeners)
                    + newLine
                    + getString(R.string.metadata_bitrate, stats.bitrate);
        }
        else
        {
            trackTitle = item.title;
            shoutCastStats = "";
        }

        trackShoutcast = shoutCastStats;
        // Artist, album and year are always cleared, so those sections stay hidden in dialog 2.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Reads the default play mode, binds the audio and cache services unless a bind is already
     * outstanding, and registers the four local receivers.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            Intent intent = new Intent("com.solvovel.weymouthNT.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;

            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; the intent is built on the application context.
            Intent intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            // When the cache is still bound its files are reloaded instead of binding again.
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast7145_cache.dat");
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field so the next onStart registers a new one.
        boolean registerBroadcasts = audioCacheReceiver == null;
        if (registerBroadcasts)
        {
            IntentFilter filter = new IntentFilter("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.DELETED");
            filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.LOADED");
            filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

        // register receivers
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solvovel.weymouthNT.broadcast.STATE_CHANGED");
            filter.addAction("com.solvovel.weymouthNT.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solvovel.weymouthNT.broadcast.POSITION_CHANGED");
            filter.addAction("com.solvovel.weymouthNT.broadcast.TRACK_CHANGED");
            filter.addAction("com.solvovel.weymouthNT.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.solvovel.weymouthNT.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.solvovel.weymouthNT.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.solvovel.weymouthNT.Podcast7145.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.solvovel.weymouthNT.Podcast7145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.solvovel.weymouthNT.Podcast7145.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.solvovel.weymouthNT.Podcast7145.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.solvovel.weymouthNT.Podcast7145.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age; the outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMilliseconds)
    {
        Intent intent;
        intent = new Intent("com.solvovel.weymouthNT.Podcast7145.PlaylistManager.action.LOAD", null, this, Podcast7145_PlaylistManager.class);
        intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.FILENAME", "Podcast7145_playlist.json");
        intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * For expandable playlists, an EXPANDED manager status leads to a new expand and a SAVED
     * status to a load bounded by the default age; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.reset();

            PlaylistStatus status = Podcast7145_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistIfStale(Podcast7145_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * Stores the scroll position and playback details before the screen can be left.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();

        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Order matters: the playlist is saved unless the manager is already saving or expanding, the
     * sync is cancelled, the player unbound, the adapter detached from the cache before the cache
     * save is requested and the cache unbound, then receivers are unregistered.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Podcast7145_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The adapter stops querying the cache before audioCacheService is cleared further down.
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        if (adapter != null)
            adapter.setCacheSource(null);

        AudioCacheService.requestSaveCache(Podcast7145.this, audioCacheService);

        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped and looked up again by setStatusText when needed.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any running fetch and drops the service reference before the base class tears down.
     */
    @Override
    public void onDestroy()
    {
        if (currentInfoTask != null)
        {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The goto-current-track item is visible only when the service holds this playlist and it has
     * a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);

        if (item != null)
        {
            boolean enabled = false;
            if (playlist != null && audioService != null)
            {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                if (same && currentIndex != -1)
                {
                    enabled = true;
                }
            }

            item.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items; anything left false goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retval = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Intent intent = null;
                if (playlist != null && audioService != null)
                {
                    boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();

                    if (same && currentIndex != -1)
                    {
                        // CLEAR_TOP reuses a detail screen already in the task; the playlist
                        // reaches it through the manager's shared current playlist, the index
                        // through TRACK_INDEX.
                        intent = new Intent(this, Podcast7145_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);

                        Podcast7145_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }

                if (intent != null)
                    startActivity(intent);
                else
                    Toast.makeText(Podcast7145.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it when the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
            {
                String message = "";
                // Share text prefers the service's now-playing text plus the current uri, e.g.
                // title "Ep 3" gives listening_to("Ep 3") followed by a space and the uri; the
                // no_track placeholder is skipped.
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = describeItem(playlist.getCurrentItem());
                }

                // With nothing playing and no current item the message names the app instead.
                if (message.length() == 0)
                    message = getString(R.string.listening_to, Analytics.getAppName(Podcast7145.this, themeColor));

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sharingIntent);
                break;
            }
            case R.id.preferences:
                Intent i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Shuffle items report unhandled, so they reach the base class.
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                // the shuffle mode cannot be changed here
                retval = false;
                break;
            // Menu repeat changes pass null text, so no toast appears; without a playlist the item
            // is reported unhandled.
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    retval = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    retval = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    retval = false;
                break;
            default:
                retval = false;
                break;
        }

        // Unhandled items still reach the base class, whose result is returned.
        return retval || super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper with the "material" theme name.
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        boolean toolbarEnabled = true;
        return toolbarEnabled;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int alternateColor)
    {
        // -1 reports are ignored so an earlier color is kept.
        if (color != -1)
            toolbarColor = color;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast7145_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent screens are listed in the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad()
    {                           
        super.onDelayedAdLoad();
        // The banner is loaded again into the content ad layout once the delayed load fires.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Request codes are the sound-setting groups; a grant sets the sound for the pending track, an
     * empty result array counts as denied, and the pending pair is cleared afterwards in every
     * case, including requests passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case SET_RINGTONE_GROUP:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case SET_NOTIFICATION_GROUP:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case SET_ALARM_GROUP:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Every loaded or expanded playlist starts with repeat off.
     */
    private static Playlist.RepeatMode getRepeatModeForLoad()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Gives SEQUENTIAL; the builders and the manager receiver take their shuffle mode from here.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Registers an empty playlist carrying the id, advance, shuffle, repeat and detail settings as
     * the manager's current playlist, then sends EXPAND with the four resource array ids, the file
     * name and SAVE_AFTER_EXPANDING; completion arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.solvovel.weymouthNT.Podcast7145.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast7145_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.id = "Podcast7145/podcast_playlist_1";

        builder.advanceType = Playlist.AdvanceType.MANUAL;

        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;

        builder.detailActivityClassName = "com.solvovel.weymouthNT.Podcast7145_Episode";

        // The current playlist is set before the intent is started because the manager reads it
        // from this shared static, not from the intent.
        Podcast7145_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast7145_track_files);
        intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast7145_track_titles);
        intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast7145_track_descriptions);
        intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast7145_track_types);
        intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.FILENAME", "Podcast7145_playlist.json");
        intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The animation runs until PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
        startRefreshAnimation();
    }

    /**
     * Hands the playlist over through the manager's shared current playlist and then sends SAVE
     * with the file name; the setter must run first.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.solvovel.weymouthNT.Podcast7145.PlaylistManager.action.SAVE", null, this, Podcast7145_PlaylistManager.class);
        intent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.FILENAME", "Podcast7145_playlist.json");
        Podcast7145_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The view is looked up lazily and reused; onStop does not clear this one.
     */
    private void setTimeText(String timeText)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    /**
     * Registered in onStart for the ringtone service's two result broadcasts and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.solvovel.weymouthNT.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // nothing is shown when the ringtone has been set
            }
            else if ("com.solvovel.weymouthNT.SetRingtoneService.ERROR".equals(action))
            {
                // errors are not shown either
            }
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the activity's list, a
     * failed load falls back to expanding, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.solvovel.weymouthNT.Podcast7145.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: the service takes the new list only if
                // it has none or holds the older version of this same playlist, so another
                // playlist's playback is not disturbed.
                boolean resetService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Podcast7145.this.playlist));

                Playlist.RepeatMode repeatMode = getRepeatModeForLoad();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is read from the manager's shared static.
                Playlist playlist = Podcast7145_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    Podcast7145.this.playlist = playlist;
                    Podcast7145.this.playlist.repeatMode = repeatMode;
                    Podcast7145.this.playlist.shuffleMode = shuffleMode;

                    // Runs before refreshList so the new list already carries the service's
                    // current index and state when the rows are drawn.
                    updateSelection(Podcast7145.this.playlist);

                    refreshList();
                    // The freshly loaded list is written back through the manager right away.
                    savePlaylist();

                    if (resetService)
                    {
                        audioService.setPlaylist(Podcast7145.this.playlist);

                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.solvovel.weymouthNT.Podcast7145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to a full expand from the resource arrays.
                expandPlaylist();
            }
            else if ("com.solvovel.weymouthNT.Podcast7145.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.solvovel.weymouthNT.Podcast7145.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean resetService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Podcast7145.this.playlist));

                Playlist.RepeatMode repeatMode = getRepeatModeForLoad();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Podcast7145_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    Podcast7145.this.playlist = playlist;
                    Podcast7145.this.playlist.repeatMode = repeatMode;
                    Podcast7145.this.playlist.shuffleMode = shuffleMode;

                    updateSelection(Podcast7145.this.playlist);

                    refreshList();

                    if (resetService)
                    {
                        audioService.setPlaylist(Podcast7145.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Stops the animation even when no playlist was delivered.
                stopRefreshAnimation();
            }
            else if ("com.solvovel.weymouthNT.Podcast7145.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.solvovel.weymouthNT.PlaylistManager.extra.STATUS");
                if (message != null)
                {
                    // valueOf throws IllegalArgumentException for a name the enum lacks; only
                    // ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // keeps the current track of the service selected in a newly loaded playlist
    private void updateSelection(Playlist newPlaylist)
    {
        // Needs both a service and a new list; with no service playlist only the hand-over below
        // happens.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // If the service's list equals the activity's current one nothing is moved; if the
                // service holds a different playlist the method returns without handing over.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's index is kept when its item matches the playing item, e.g.
                    // index 4 stays 4; otherwise the playing item is searched in the new list by
                    // item and then by uri, and -1 leaves the selection alone.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The copied state is what populateContextMenu reads for local rows.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The early return above skips this, so the service keeps its own playlist in that
            // case.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Keeps rows in step with cache events: status changes and loaded cache files redraw the list,
     * deletions of this playlist's files and errors show toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.solvovel.weymouthNT.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.solvovel.weymouthNT.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String uri = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null)
                    playlist.indexOf(uri);
            }
            else if ("com.solvovel.weymouthNT.AudioCache.broadcast.DELETED".equals(action))
            {
                String uri = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
                // The deletion toast appears only for uris that belong to this playlist.
                if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOf(uri) != -1)
                    Toast.makeText(Podcast7145.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }
            else if ("com.solvovel.weymouthNT.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.solvovel.weymouthNT.extra.FILENAME");
                // Only the two cache files this screen loads trigger a new sync and redraw.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast7145_cache.dat")))
                {
                    startCacheSync();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if (!"com.solvovel.weymouthNT.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.solvovel.weymouthNT.AudioCache.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.solvovel.weymouthNT.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0)
                    Toast.makeText(Podcast7145.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Mirrors player broadcasts; every broadcast is ignored unless the service is playing this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.solvovel.weymouthNT.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.solvovel.weymouthNT.extra.STATE");
                intent.getIntExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.solvovel.weymouthNT.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0 and is formatted by TimeFormatter for the
                    // time text.
                    int seekValue = intent.getIntExtra("com.solvovel.weymouthNT.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekValue);
                    setTimeText(TimeFormatter.formatMillis(seekValue));
                }
            }
            else if ("com.solvovel.weymouthNT.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if (!"com.solvovel.weymouthNT.broadcast.TRACK_CHANGED".equals(action)
                    && "com.solvovel.weymouthNT.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.solvovel.weymouthNT.extra.ERROR_MESSAGE");
                if (message != null)
                    setStatusText(message);
            }
        }
    }

    /**
     * Remembers the text for onSaveInstanceState and looks the title view up lazily.
     */
    private void setStatusText(String message)
    {
        statusText = message;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(message);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves OK and Cancel and tells them apart by the button argument;
        // cancelListener covers back and outside taps.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The menu group selects the action and the item id is the playlist index set by
     * populateContextMenu; id -1 goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) // used for native context menu
    {
        int itemId = menuItem.getItemId();

        if (itemId != -1)
        {
            switch (menuItem.getGroupId())
            {
                default:
                    return super.onContextItemSelected(menuItem);
                case SET_RINGTONE_GROUP:
                {
                    // Write-settings comes first: if it is granted the chain moves on to the
                    // storage check, otherwise the settings dialog is shown.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                            setRingtoneAfterPermission(SET_RINGTONE_GROUP, itemId);
                        else
                            requestSettingsPermission(SET_RINGTONE_GROUP, itemId);
                    }
                    break;
                }
                case SET_NOTIFICATION_GROUP:
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                            setRingtoneAfterPermission(SET_NOTIFICATION_GROUP, itemId);
                        else
                            requestSettingsPermission(SET_NOTIFICATION_GROUP, itemId);
                    }
                    break;
                }
                case SET_ALARM_GROUP:
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                            setRingtoneAfterPermission(SET_ALARM_GROUP, itemId);
                        else
                            requestSettingsPermission(SET_ALARM_GROUP, itemId);
                    }
                    break;
                }
                case SHARE_GROUP:
                {
                    Intent intent = null;

                    if (shareEnabled)
                    {
                        // Share builds text from the tapped item through describeItem, falling
                        // back to the app name; missing playlist or item give toasts and no
                        // intent.
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(itemId);

                            if (item != null)
                            {
                                String message = describeItem(item);

                                if (message.length() == 0)
                                    message = getString(R.string.listening_to, Analytics.getAppName(Podcast7145.this, themeColor));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast.makeText(Podcast7145.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Podcast7145.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                }
                case GET_TRACK_INFO_GROUP:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null)
                        {
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads it to start the fetch.
                            pendingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                case PLAY_GROUP:
                case STREAM_GROUP:
                    // Play and stream share playTrack; whether the file comes from cache or
                    // network is left to the service.
                    playTrack(itemId);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                case DOWNLOAD_GROUP:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);

                        // Only remote tracks that are not live streams are downloaded; with the
                        // cache bound the call is direct, otherwise a DOWNLOAD start intent with
                        // AUTOPLAY false goes to the cache service.
                        if (item != null && item.isRemote() && !item.type.isLiveStream())
                        {
                            if (audioCacheService == null)
                            {
                                final Intent intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", item.uri);
                                intent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.downloadFile(item.uri, false);
                            }
                        }
                    }
                    break;
                case DOWNLOAD_AND_PLAY_GROUP:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null && item.isRemote() && !item.type.isLiveStream())
                        {
                            // A fresh request code keeps this play PendingIntent separate from
                            // earlier ones for other tracks.
                            int requestCode = IdGenerator.nextId();

                            PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, itemId, item.title, requestCode);
                            if (pendingIntent != null)
                            {
                                if (audioCacheService == null)
                                {
                                    final Intent intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY", true);
                                    intent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                else
                                {
                                    // The PendingIntent rides along as the autoplay intent for the
                                    // cache service, directly or as the AUTOPLAY_INTENT extra.
                                    audioCacheService.downloadFileWithAutoplay(item.uri, false, true, pendingIntent);
                                }

                                eventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CANCEL_DOWNLOAD_GROUP:
                    // Cancelling needs the bound cache; there is no start-intent fallback.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null)
                            audioCacheService.cancelDownload(item.uri);
                    }
                    break;
                case PAUSE_GROUP:
                    // Pause and stop act only on the row that is the current track of the playlist
                    // the service is playing.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case STOP_GROUP:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case REWIND_GROUP:
                    if (audioService != null && playlist != null)
                    {
                        boolean needsRedraw = false;
                        // For the current track the player seeks to 0 and the saved progress is
                        // reset; for any other track only the saved progress is reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);

                            needsRedraw = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            needsRedraw = true;
                        }

                        if (needsRedraw)
                        {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case DELETE_GROUP:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null)
                        {
                            // Without a bound cache a DELETE start intent is sent; otherwise the
                            // cached file is deleted directly.
                            if (audioCacheService == null)
                            {
                                final Intent intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.deleteCachedFile(item.uri);
                            }
                        }
                    }
                    break;
            }
        }
        else
        {
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Selects the track, resolves the item through the adapter, hands the playlist to the service
     * and starts PLAY, adding a saved progress of 0 or more as SEEK_TO; without an adapter or
     * service nothing is played.
     */
    private void playTrack(int itemId)
    {
        if (playlist != null)
            playlist.setCurrentIndex(itemId);

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(itemId) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", itemId);

            if (audioCacheService != null)
            {
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0)
                    intent.putExtra("com.solvovel.weymouthNT.extra.SEEK_TO", progress);
            }

            startService(intent);

            // The title view is looked up again on the next status update.
            trackTitleView = null;

            // If the player is not bound yet, the play intent is used to bind as well, so
            // audioConnection runs once it connects.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and rejects any other value.
     */
    private String getSoundTypeName(int type)
    {
        int resourceId = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        String text = getString(resourceId);
        return text;
    }

    /**
     * Builds a row menu with the item title as header; remote uncached tracks get download, stream
     * and transport entries, other tracks get play, transport and delete entries, and Share is
     * added when enabled.
     */
    @Override
    public void populateContextMenu(ContextMenu contextMenu, int itemId) // used for native context menu
    {
        if (playlist != null && playlist.isValidIndex(itemId))
        {
            AudioItem item = playlist.getItem(itemId);
            if (item != null)
                contextMenu.setHeaderTitle(item.title);
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            // Without a bound cache no entries except Share are added, because both branches below
            // query the cache status.
            if (audioCacheService != null)
            {
                // This branch covers remote tracks that are not local files and whose file is not
                // yet in the cache.
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isFileAvailable(item.uri))
                {
                    if (downloadEnabled)
                    {
                        boolean enableDownloadAndPlay = false;

                        AudioCacheService service = audioCacheService;
                        if (service != null)
                        {
                            CacheItem.CacheStatus cacheStatus = service.getStatus(item.uri);
                            // Download is offered unless the file is queued, downloading,
                            // downloaded or playing; download-and-play is also withheld while
                            // streaming.
                            enableDownloadAndPlay = cacheStatus != CacheItem.CacheStatus.QUEUED
                                    && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
                                    && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
                                    && cacheStatus != CacheItem.CacheStatus.PLAYING;
                        }

                        if (enableDownloadAndPlay)
                        {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                                contextMenu.add(DOWNLOAD_AND_PLAY_GROUP, itemId, 0, R.string.audio_context_menu_download_and_play);

                            contextMenu.add(DOWNLOAD_GROUP, itemId, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only during an active download.
                    if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING)
                        contextMenu.add(CANCEL_DOWNLOAD_GROUP, itemId, 0, R.string.audio_context_menu_cancel_download);

                    if (audioCacheService != null)
                    {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                        // Stream appears only while the track is idle in the cache, i.e. not
                        // streaming, downloading, downloaded or playing.
                        if (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING)
                        {
                            contextMenu.add(STREAM_GROUP, itemId, 0, R.string.audio_context_menu_stream);
                        }
                    }

                    boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

                    if (isCurrentTrack && audioService.isPlaying())
                        contextMenu.add(PAUSE_GROUP, itemId, 0, R.string.audio_context_menu_pause);

                    // Stop appears while playing or paused, rewind when the player is past
                    // position 0, and other tracks get rewind only with saved progress above 0.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        contextMenu.add(STOP_GROUP, itemId, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0)
                            contextMenu.add(REWIND_GROUP, itemId, 0, R.string.audio_context_menu_rewind);
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0)
                    {
                        contextMenu.add(REWIND_GROUP, itemId, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    // playlist.playbackState is the state copied from the service in
                    // updateSelection.
                    AudioService.PlaybackState state = playlist.playbackState;

                    // Play is offered unless this row is the current track and the copied state is
                    // Playing.
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing)
                        contextMenu.add(PLAY_GROUP, itemId, 0, R.string.audio_context_menu_play);

                    if (isCurrentTrack)
                    {
                        // Pause is also offered while the player is still preparing.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                            contextMenu.add(PAUSE_GROUP, itemId, 0, R.string.audio_context_menu_pause);

                        if (state != AudioService.PlaybackState.Stopped)
                            contextMenu.add(STOP_GROUP, itemId, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getCurrentPosition() > 0)
                            contextMenu.add(REWIND_GROUP, itemId, 0, R.string.audio_context_menu_rewind);
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0)
                    {
                        contextMenu.add(REWIND_GROUP, itemId, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only when a cached file exists for the uri.
                    if (item != null && audioCacheService.isFileAvailable(item.uri))
                        contextMenu.add(DELETE_GROUP, itemId, 0, R.string.audio_context_menu_delete);
                }
            }

            if (shareEnabled)
                contextMenu.add(SHARE_GROUP, itemId, 0, R.string.audio_context_menu_share);
        }
    }

    // brings the cache status of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean>
    {
        /**
         * Walks the playlist once, fixing downloaded flags against the files on disk, starting
         * queued downloads and aligning playing statuses with the player; the result says whether
         * any status changed.
         */
        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean displayRefreshItem = false;
            // A local copy keeps the loop on one service object even if onStop clears the field
            // meanwhile.
            final AudioCacheService audioCacheService = Podcast7145.this.audioCacheService;

            if (playlist != null && audioCacheService != null)
            {
                // The network policy decides whether queued items may start downloading now.
                final boolean autoDownload = NetworkPolicy.isAllowed();

                if (audioService != null)
                {
                    boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, every item is compared against
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentItem = playlistsMatch ? audioService.getCurrentItem() : AudioItem.empty();
                    int max = playlist.size();
                    for (int i = 0; i < max && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);

                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (audioCacheService.hasEntry(uri))
                        {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                            if (cacheItem.downloaded)
                            {
                                // The downloaded flag is dropped when the file is gone.
                                if (!cacheFileExists(audioCacheService, cacheItem.fileName))
                                {
                                    audioCacheService.setDownloaded(uri, false);
                                    displayRefreshItem = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                            {
                                if (cacheFileExists(audioCacheService, cacheItem.fileName))
                                {
                                    audioCacheService.setDownloaded(uri, true);
                                }
                                else
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }

                                displayRefreshItem = true;
                            }

                            CacheItem.CacheStatus status = cacheItem.status;
                            // Queued remote tracks that are not live streams are downloaded when
                            // the policy allows.
                            if (autoDownload && status == CacheItem.CacheStatus.QUEUED)
                            {
                                if (item.isRemote() && !item.type.isLiveStream())
                                {
                                    audioCacheService.downloadFile(item.uri, false);
                                }
                            }
                            else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                    && (!playlistsMatch || !isCurrentItem))
                            {
                                // A playing or streaming status left on a row that is not the
                                // player's current item becomes STOPPED.
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                displayRefreshItem = true;
                            }
                        }

                        if (playlistsMatch && isCurrentItem)
                        {
                            // The current item's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                else
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                displayRefreshItem = true;
                            }
                            else if (audioService.isPaused())
                            {
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                displayRefreshItem = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the downloaded flags are checked against the files.
                    int max = playlist.size();
                    for (int i = 0; i < max && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);

                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (audioCacheService.hasEntry(uri))
                        {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                            if (cacheItem.downloaded)
                            {
                                if (cacheFileExists(audioCacheService, cacheItem.fileName))
                                    continue;

                                audioCacheService.setDownloaded(uri, false);
                                displayRefreshItem = true;
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                            {
                                if (cacheFileExists(audioCacheService, cacheItem.fileName))
                                {
                                    audioCacheService.setDownloaded(uri, true);
                                }
                                else
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }

                                displayRefreshItem = true;
                            }
                        }
                    }
                }
            }

            // True when any status changed, so onPostExecute redraws the list once.
            return displayRefreshItem;
        }

        @Override
        protected void onPostExecute(Boolean displayRefreshItem)
        {
            // A cancelled task or a missing view skips the redraw.
            if (!isCancelled() && displayRefreshItem && playlistView != null)
            {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Each call creates a new task; AsyncTask.execute queues it on the default serial executor, so
     * syncs run one after another.
     */
    private void startCacheSync()
    {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
            cacheSyncTask.execute();
    }

    /**
     * Returns false for a null or empty name and for no cache service.
     */
    private boolean cacheFileExists(AudioCacheService audioCacheService, String fileName)
    {
        // The file name is resolved to a path by the cache service before checking it exists.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Creates the adapter on first use, otherwise gives it the new playlist and cache, then
     * restores the scroll position and runs a pending auto-play.
     */
    protected void refreshList()
    {
        if (playlistView == null)
            return;

        // The activity is passed as context and as both row listeners it implements.
        if (playlistView.getAdapter() == null)
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast7145));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null)
                    adapter.setCacheSource(audioCacheService);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the player is stopped, or paused on another playlist,
                // so a session paused on this list is not restarted; either way the request is
                // cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                needsAutoPlay = false;
            }
            else if (needsAutoPlay)
            {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
                    playTrack(0);
                needsAutoPlay = false;
            }
        }
    }

    private void restoreScrollPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // Position 0 is used when no index was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, the playback state name and the current track index in
     * this activity's preferences.
     */
    private void saveListPosition()
    {
        if (layoutManager == null)
            return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0; // if nothing is completely revealed, show values in first row

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);

                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Example: title "Ep 1", album "Series", artist "Host" and a date give "Ep 1 (Series, Host,
     * <abbreviated date>) <uri>", wrapped in listening_to. Without a title only the uri is used,
     * and with neither the text is empty.
     */
    private String describeItem(AudioItem item)
    {
        String message = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                message = title;

                String album = item.album;
                String artist = item.artist;
                String dateString = item.pubDate;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = dateString != null && dateString.length() > 0;

                if (hasAlbum || hasArtist || hasDate)
                {
                    message += " (";

                    if (hasAlbum)
                    {
                        message += album;
                        if (hasArtist)
                            message += ", " + artist;

                        if (hasDate)
                        {
                            // The date string is parsed by DateParser and formatted as an
                            // abbreviated date only, in the device locale.
                            Date date = DateParser.parse(dateString);
                            message += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasArtist)
                    {
                        message += artist;

                        if (hasDate)
                        {
                            Date date = DateParser.parse(dateString);
                            message += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasDate)
                    {
                        Date date = DateParser.parse(dateString);
                        message += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }

                    message += ")";
                }

                String uri = item.uri;

                // The uri always follows the title part, separated by one space.
                if (message.length() > 0)
                    message += " ";
                message += uri;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    message = item.uri;
            }
        }

        // Only non-empty text is wrapped in listening_to, so callers can test for length 0 and
        // fall back to the app name.
        message = message.length() > 0 ? getString(R.string.listening_to, message) : message;
        return message;
    }


    /**
     * Negative ids are ignored. The detail screen gets the playlist through
     * Podcast7145_PlaylistManager.setCurrentPlaylist and is launched through
     * AdLoader.runAfterAd.
     */
    @Override
    public void openEpisode(int itemId)
    {
        if (itemId < 0)
            return;

        // CLEAR_TOP reuses a detail screen already in the task, and TRACK_INDEX tells it which
        // item to show.
        Intent intent = new Intent(this, Podcast7145_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", itemId);

        Podcast7145_PlaylistManager.setCurrentPlaylist(playlist);

        ActivityLauncher launcher = new ActivityLauncher(this, intent);
        AdLoader.runAfterAd(this, launcher);
    }
}
