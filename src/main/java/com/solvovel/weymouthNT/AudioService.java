/*
 * Plays a playlist one track at a time with a new MediaPlayer for each track. load picks the data
 * source: an asset, the cached copy from the bound AudioCacheService, or the URI. prepareAsync
 * then leads to onPrepared and start, or to onError and fail. Each state change is mirrored into
 * the playlist and broadcast locally. Positions and statuses are written to the cache under the
 * track's uri. A PLAY request for a playlist the service does not hold is parked until a manager
 * reports, through the static onPlaylistLoaded, that the playlist has loaded.
 */
package com.solvovel.weymouthNT;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer: the downloaded copy when AudioCacheService holds one, else the URL
 * streamed. Screens bind it, call its members, start it with the PLAY / PAUSE / STOP / NEXT / PREV actions and
 * follow its local broadcasts. While a track plays it runs in the foreground with a notification that reopens
 * the playlist screen.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Preparing lasts from prepareAsync until onPrepared or an error. Only Playing and Paused
     * count as prepared.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.solvovel.weymouthNT.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.solvovel.weymouthNT.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.solvovel.weymouthNT.audio.action.STOP";
    private static final String ACTION_NEXT = "com.solvovel.weymouthNT.audio.action.NEXT";
    private static final String ACTION_PREV = "com.solvovel.weymouthNT.audio.action.PREV";

    private static final String EXTRA_TRACK_INDEX = "com.solvovel.weymouthNT.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.solvovel.weymouthNT.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = "com.solvovel.weymouthNT.extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = "com.solvovel.weymouthNT.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.solvovel.weymouthNT.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.solvovel.weymouthNT.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "com.solvovel.weymouthNT.extra.CURRENT_ITEM";
    private static final String EXTRA_FILE = "com.solvovel.weymouthNT.extra.FILE";
    private static final String EXTRA_SEEK_POSITION = "com.solvovel.weymouthNT.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.solvovel.weymouthNT.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.solvovel.weymouthNT.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.solvovel.weymouthNT.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.solvovel.weymouthNT.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.solvovel.weymouthNT.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = "com.solvovel.weymouthNT.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running instance, for the playlist managers' static calls (made on their worker threads).
     */
    private static volatile AudioService runningService;

    /**
     * The screens set 2; sent back in STATE_CHANGED.
     */
    public int playerType;
    /**
     * Index in the playlist of the current track; -1 before the first one.
     */
    public int trackIndex = -1;

    /**
     * setState copies every state into this playlist's playbackState, and the repeat and shuffle
     * modes are read from it.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private boolean active;
    /**
     * Both flags are set again by each load: a remote item with a cached file plays from the
     * cache, and any other remote item streams. Assets and local files leave both flags false.
     */
    private boolean fromCache;
    private boolean streaming;
    /**
     * This is the position onPrepared seeks to. Only values above 0 seek, so -1 and 0 both start
     * at the beginning.
     */
    private int startPosition;
    /**
     * A PLAY request for a playlist this service does not hold waits here until the manager has loaded it.
     */
    private String waitingPlaylistId;
    /**
     * These two fields matter only while waitingPlaylistId is non-null. A newer parked request
     * overwrites them, so only the latest one is kept.
     */
    private int waitingIndex;
    private int waitingSeekTo;
    /**
     * This stays null until the asynchronous bind connects. Every use checks for null, so a track
     * loaded before then streams and records no cache status.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * onPlaylistLoaded posts to this main-thread handler, so a parked request is taken over and
     * played on the main thread even when the manager calls from a worker thread.
     */
    private Handler handler;

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cache service instance is taken from the binder's serviceReference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Once the service is disconnected, later loads stream instead of using the cache.
            audioCacheService = null;
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set here so the static onPlaylistLoaded can reach this instance; onDestroy clears it.
        runningService = this;
        handler = new Handler(Looper.getMainLooper());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        // BIND_AUTO_CREATE creates the cache service if it is not running and keeps it alive while
        // this service is bound to it.
        bindService(new Intent("com.solvovel.weymouthNT.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy()
    {
        // The player is released before unbinding, so that no playback remains once the service is
        // gone.
        if (player != null) {
            player.release();
            player = null;
        }
        unbindService(cacheConnection);
        runningService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new binder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // When the extra is missing, the previous playerType is kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // Here -1 means "current track" for the index and "no seek" for the position, as play
            // interprets them.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A missing playlist id, or one equal to the held playlist's id, plays at once. For
            // example, while playlist "A" is held, a PLAY request for "B" is parked until "B" is
            // loaded.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // From a PendingIntent of another playlist's screen: its manager loads that playlist first.
                waitingPlaylistId = playlistId;
                waitingIndex = index;
                waitingSeekTo = seekTo;
                // Sending the PendingIntent asks that playlist's manager to load it. If the
                // PendingIntent was cancelled, the parked request is dropped, so a later
                // onPlaylistLoaded for that id does nothing.
                try {
                    ((PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT)).send();
                } catch (PendingIntent.CanceledException e) {
                    waitingPlaylistId = null;
                }
            } else {
                play(index, seekTo);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // The next track is played only when next() reports a move. Its index is read from the
            // playlist after it advances.
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL))
                play(playlist.getCurrentIndex(), -1);
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.previous())
                play(playlist.getCurrentIndex(), -1);
        }
        // With START_NOT_STICKY the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    /**
     * A playlist manager has loaded a playlist. A PLAY request waiting for it takes it and plays.
     */
    public static void onPlaylistLoaded(final Playlist loaded)
    {
        final AudioService service = runningService;
        if (service != null && loaded != null) {
            service.handler.post(() -> {
                // The ids must match, so a load of any other playlist, or one that arrives after
                // the request was dropped, is ignored.
                if (loaded.id != null && loaded.id.equals(service.waitingPlaylistId)) {
                    service.waitingPlaylistId = null;
                    // setPlaylist runs before play so that trackIndex is recomputed against the
                    // new playlist first.
                    service.setPlaylist(loaded);
                    service.play(service.waitingIndex, service.waitingSeekTo);
                }
            });
        }
    }

    /**
     * A playlist manager has expanded the given (unexpanded) playlist. Nothing to do here: the screens hand the
     * expanded playlist over with setPlaylist, which keeps the current track.
     */
    public static void onPlaylistExpanded(Playlist source)
    {
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * The current track, if any, goes on playing; trackIndex follows it into the new playlist.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // The index is recomputed by looking up the current item. For example, if the playing item
        // moved from index 2 to 0 in the new list, trackIndex becomes 0.
        trackIndex = (playlist != null && currentItem != null) ? playlist.indexOf(currentItem) : -1;
    }

    public AudioItem getCurrentItem()
    {
        // When there is no current item, the empty item is returned instead of null, and its null
        // uri never matches in isSameAs.
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public int getPlayerType()
    {
        return playerType;
    }

    public PlaybackState getPlaybackState()
    {
        return playbackState;
    }

    public boolean isPlaying()
    {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * A track is prepared (playing or paused): its position, duration and title are valid.
     */
    public boolean isPrepared()
    {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    public boolean isStreaming()
    {
        // The streaming flag keeps its value after a stop, so it is checked together with the
        // state.
        return streaming && playbackState != PlaybackState.Stopped;
    }

    public boolean isPlayingFromCache()
    {
        return fromCache && playbackState != PlaybackState.Stopped;
    }

    /**
     * In milliseconds; -1 unless a track is prepared.
     */
    public int getCurrentPosition()
    {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds; -1 unless a track is prepared.
     */
    public int getDuration()
    {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position)
    {
        if (isPrepared()) {
            player.seekTo(position);
            // The requested position is broadcast at once, without waiting for the seek to finish.
            broadcastPosition(position);
        }
    }

    public String getNowPlayingText()
    {
        return (currentItem != null && playbackState != PlaybackState.Stopped) ? currentItem.title
                : getString(R.string.no_track);
    }

    /**
     * True while a screen has its playlist played here: at the end of a track the service then moves on by
     * itself (repeat and shuffle modes apply). Otherwise it stops after the track.
     */
    public void setActive(boolean active)
    {
        this.active = active;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPrevAction()
    {
        return ACTION_PREV;
    }

    /**
     * index -1 resumes the prepared track, or plays the playlist's current one. The prepared track at index goes
     * on (from seekTo when given); any other track is loaded and starts at seekTo (when given).
     */
    private void play(int index, int seekTo)
    {
        // Example: with track 3 prepared, index -1 becomes 3 and playback resumes. With nothing
        // prepared, it becomes the playlist's current index.
        if (index == -1)
            index = isPrepared() ? trackIndex : (playlist != null ? playlist.getCurrentIndex() : -1);
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        // The index and the item must both match. After setPlaylist has swapped lists, the same
        // index can hold another item, which is then loaded fresh.
        if (isPrepared() && index == trackIndex && playlist.getItem(index).isSameAs(currentItem)) {
            // A seek happens only for seekTo >= 0; -1 resumes where playback paused.
            if (seekTo >= 0)
                player.seekTo(seekTo);
            start();
        } else {
            load(index, seekTo);
        }
    }

    private void load(int index, int seekTo)
    {
        // leaveTrack runs before currentItem is replaced, so the old track's position and status
        // are saved under the old uri.
        leaveTrack();
        trackIndex = index;
        // This keeps the playlist's current index in step with the track being loaded, which
        // next() and previous() start from.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        startPosition = seekTo;
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcast(trackChanged);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));

        String uri = currentItem.uri;
        // Only remote items are looked up in the cache; assets and local files never play from it.
        fromCache = audioCacheService != null && currentItem.isRemote() && audioCacheService.isFileAvailable(uri);
        streaming = currentItem.isRemote() && !fromCache;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The partial wake lock keeps the CPU running while audio plays with the screen off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // The asset path is relative to the playlist's folder. For example, folder
                // "podcasts" and uri "a.mp3" give "podcasts/a.mp3".
                String path = (playlist.folder == null || playlist.folder.isEmpty()) ? uri : playlist.folder + "/" + uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer does not need the descriptor after setDataSource returns, so it is
                // closed right away.
                fd.close();
            } else if (fromCache) {
                player.setDataSource(audioCacheService.getFilePath(audioCacheService.getCacheItem(uri).fileName));
            } else {
                player.setDataSource(uri);
            }
            // Preparing is broadcast before prepareAsync; onPrepared or onError follows later.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // An asset that cannot be opened or a bad data source ends in the same error path as a
            // playback error.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        if (startPosition > 0)
            mp.seekTo(startPosition);
        start();
    }

    private void start()
    {
        player.start();
        setState(PlaybackState.Playing);
        // The cache records whether this uri is being streamed or played from a local source.
        setCacheStatus(streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
        // On Android Q and later, the foreground service type for media playback is declared. Each
        // start posts the notification again, so its title follows the current track.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(R.id.audio_playback_notification, buildNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else
            startForeground(R.id.audio_playback_notification, buildNotification());
    }

    private void pause()
    {
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
            // The paused position is stored in the cache with status PAUSED.
            saveProgress(player.getCurrentPosition(), CacheItem.CacheStatus.PAUSED);
            // The notification stays; the service leaves the foreground.
            stopForeground(false);
        }
    }

    private void stop()
    {
        leaveTrack();
        setState(PlaybackState.Stopped);
        // Passing true removes the notification. stopSelf ends the service unless screens are
        // still bound to it.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Releases the player; a prepared track's position is saved with status STOPPED.
     */
    private void leaveTrack()
    {
        if (player != null) {
            // A prepared track saves its position. A track that is still preparing has no valid
            // position, so only its status is set.
            if (isPrepared())
                saveProgress(player.getCurrentPosition(), CacheItem.CacheStatus.STOPPED);
            else
                setCacheStatus(CacheItem.CacheStatus.STOPPED);
            player.release();
            player = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        player.release();
        player = null;
        // A finished track's position is reset to 0, so it starts from the beginning next time.
        saveProgress(0, CacheItem.CacheStatus.STOPPED);
        // Only when a screen has set active, and next() with AUTOMATIC (which applies the repeat
        // and shuffle modes) moves, does playback continue. The foreground notification stays up
        // until the next track starts.
        if (active && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            load(playlist.getCurrentIndex(), -1);
        } else {
            setState(PlaybackState.Stopped);
            stopForeground(true);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail()
    {
        player.release();
        player = null;
        // Only the status is saved; a failed track keeps its earlier position in the cache.
        setCacheStatus(CacheItem.CacheStatus.STOPPED);
        setState(PlaybackState.Stopped);
        stopForeground(true);
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, currentItem.title));
        broadcast(error);
    }

    private void setState(PlaybackState state)
    {
        playbackState = state;
        if (playlist != null)
            playlist.playbackState = state;
        Intent stateChanged = new Intent(BROADCAST_STATE_CHANGED);
        stateChanged.putExtra(EXTRA_STATE, state.name());
        stateChanged.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // Before the first track this extra is null.
        stateChanged.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcast(stateChanged);
    }

    private void setCacheStatus(CacheItem.CacheStatus status)
    {
        if (audioCacheService != null)
            audioCacheService.setStatus(currentItem.uri, status);
    }

    private void saveProgress(int position, CacheItem.CacheStatus status)
    {
        if (audioCacheService != null)
            audioCacheService.setProgressWithStatus(currentItem.uri, position, status);
        broadcastPosition(position);
    }

    private void broadcastPosition(int position)
    {
        Intent positionChanged = new Intent(BROADCAST_POSITION_CHANGED);
        // The uri is also the key used in the cache, so receivers can match the position to a
        // cache entry.
        positionChanged.putExtra(EXTRA_FILE, currentItem.uri);
        positionChanged.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(positionChanged);
    }

    private void broadcast(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Its content intent opens the playlist screen, the class of the playlist's detail (episode) screen
     * without "_Episode".
     */
    private Notification buildNotification()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(R.string.app_name))
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist.detailActivityClassName != null) {
            // For example, a detail class "X_Episode" opens "X". CLEAR_TOP together with
            // SINGLE_TOP brings an existing instance forward instead of creating a new one.
            Intent open = new Intent().setClassName(this, playlist.detailActivityClassName.replace("_Episode", ""));
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Android S and later require the mutability flag. With request code 0,
            // FLAG_UPDATE_CURRENT updates any earlier PendingIntent for the same intent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        return builder.build();
    }
}
