/*
 * Drives the detail screen for one episode of a podcast playlist. It shows the episode's title, "x
 * of y" position, relative date and description, plus play/pause controls, a seek bar and a status
 * line, and it lets the user stream, download, cancel or delete the episode's audio. In onStart it
 * binds to an audio playback service and an audio cache service and registers three local
 * broadcast receivers; onStop undoes all of it. Data flows from the playlist, which comes from the
 * playlist manager or is adopted from the service, through loadTrack into the views. User actions
 * reach the services through direct calls or started intents, and the services' broadcasts return
 * through the receivers to update status text, progress bar, seek bar and menu items. trackIndex
 * is the shared key: most checks compare it with the service's track index or the playlist's
 * current index before touching the UI.
 */
package com.solvovel.weymouthNT;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Anything that depends on a service is guarded by a null check on audioService or cacheService.
 * Both are set only between their onServiceConnected callback and onStop, and they arrive
 * asynchronously after bindService. View fields are looked up lazily and tolerate a null result,
 * so the screen keeps working when the layout lacks a view.
 */
public class Podcast7146_Episode extends AndromoActivity
{
    /**
     * -1 means not yet resolved; onCreate fills it once from Analytics.getId, and loadTrack reads
     * it for the app name.
     */
    int analyticsId = -1;

    // UI elements
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Static, so the flag is shared by every instance of this activity. It gates the download
     * entries in both the context menu and the options menu.
     */
    private static boolean canDownload = true;

    /**
     * Static helper shared across instances; in this class it is used by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    // services and receivers
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True only after onServiceConnected received a non-null service; onServiceDisconnected and
     * onStop clear it.
     */
    private boolean audioBound;
    /**
     * Set before bindService is called, so onStart and startAndBind don't issue a second bind
     * while the first connection is still pending. onStop unbinds when either this flag or
     * audioBound is set.
     */
    private boolean audioBindRequested;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Set in onServiceConnected before the reference is checked, so it can be true while
     * cacheService is null.
     */
    private boolean cacheBound;
    /**
     * Same role as audioBindRequested, for the cache service binding made in onStart.
     */
    private boolean cacheBindRequested;

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * May be swapped for the service's own Playlist object when both describe the same playlist,
     * so getCurrentIndex reads here see the service's live index.
     */
    private Playlist playlist;
    /**
     * Default only; onStart overwrites it with the preferred play mode, which decides whether play
     * streams or downloads a remote episode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * -1 means no track has been loaded yet. onSaveInstanceState stores it under "Track" and
     * loadTrack changes it.
     */
    private int trackIndex = -1;

    /**
     * Flipped on each blink tick, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    private final Handler handler = new Handler();
    /**
     * Fallback icon and text tint (ARGB); applyColors replaces it when a theme color or swatch
     * text color is known.
     */
    private int iconColor = 0xDFFFFFFF;

    private boolean showShare = true;
    /**
     * Only assigned when the toolbar swatch is not white; otherwise it keeps the int default of 0.
     */
    private int toolbarColor;

    private TextView statusTextView;

    /**
     * Gets (and caches) the seek bar.
     */
    private SeekBar seekBar;
    /**
     * The cached field is also reassigned in updatePlaybackUi and cleared in onStop, so after a
     * restart the next call repeats the findViewById lookup.
     */
    private SeekBar getSeekBar()
    {
        if(seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Tries to get the status of a file using the currently-bound <code>AudioCacheService</code>. If no file is found or the service is not bound, the <code>defaultStatus</code> will be returned.
     */
    private CacheItem.CacheStatus getCacheStatus(String fileUri, CacheItem.CacheStatus defaultStatus)
    {
        // A NONE status from the service is treated the same as having no service. Example: with a
        // default of PLAYING, a service answer of DOWNLOADED is returned as is, while NONE or an
        // unbound service yields PLAYING.
        CacheItem.CacheStatus status = (cacheService != null ? cacheService.getStatus(fileUri) : CacheItem.CacheStatus.NONE);
        if(status != CacheItem.CacheStatus.NONE) return status;
        return defaultStatus;
    }

    private class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Uses the play mode read from preferences in onStart, so a tap on a remote, uncached
            // episode either streams it or starts a download.
            startDownloadOrStream(playerType);

            getActivityTitleForAnalytics();
        }
    }
    /**
     * One shared instance, so updatePlayPause can swap the button area's listener between play and
     * pause without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    private class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // pausePlayback itself checks that the service is bound and on this playlist's track,
            // so a tap while something else plays does nothing.
            pausePlayback();
        }
    }
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // toggles the visibility of the current time view
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if(currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlink()
    {
        // Does nothing until currentTimeView has been found, which happens the first time
        // setCurrentTime runs.
        if(blinkController != null && currentTimeView != null)
        {
            blinkController.start();
            // Forces the view visible right away, so a blink cycle never starts from a hidden
            // state.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlink()
    {
        if(blinkController != null) blinkController.stop();
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder wraps a reference to the service; if it yields null the screen stays
            // unbound and none of the reconciliation below runs.
            audioService = (AudioService)((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) return;
            audioBound = true;
            // Runs before the playlist reconciliation below, so the seek bar first reflects the
            // service's current playlist and track.
            updatePlaybackUi();

            // When this screen already has a playlist it decides which one wins. An empty service
            // takes this one; a service already holding the same playlist keeps its object, which
            // this screen adopts; a different playlist replaces the service's only when that one
            // is not Preparing, Playing or Paused, so active playback of another playlist is left
            // alone.
            if(playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    // The service's player type is set to 2 together with the playlist;
                    // AudioServiceReceiver only acts on state broadcasts carrying that same player
                    // type.
                    audioService.playerType = 2;
                }
                else if(playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                }
                else if(servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused)
                {
                    // the service is not busy with another playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The menu is rebuilt because the go-to-current-track item depends on the
                // service's playlist, which may have just changed.
                supportInvalidateOptionsMenu();

                if(audioService != null)
                {
                    // If the service is paused on exactly the item shown here, blinking stops so
                    // the paused position stays steady on screen.
                    if(playlist.getCurrentIndex() == trackIndex && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if(audioItem != null)
                        {
                            AudioItem serviceItem = audioService.getCurrentItem();
                            if(audioItem.isSameAs(serviceItem)) stopBlink();
                        }
                    }
                }
            }
            else
            {
                // Without a playlist of its own, the screen adopts the service's playlist only
                // when it is non-empty, uses player type 2, and names this activity as its detail
                // screen, either by exact class name or by containing the fragment. The service's
                // current index is then loaded.
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
                {
                    String ownClassName = Podcast7146_Episode.this.getClass().getName();
                    String playlistClassName = servicePlaylist.detailActivityClassName;
                    if(ownClassName.equals(playlistClassName) || ownClassName.contains(servicePlaylist.classNameFragment))
                    {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes every later service call short-circuit on its null
            // check until the next connection.
            audioBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // Unlike the audio connection, cacheBound is set before the reference is checked, so
            // it reflects the binding rather than a usable service.
            cacheService = (AudioCacheService)((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            if(cacheService != null)
            {
                // The shared cache file is loaded first and the podcast-specific file is merged
                // into it afterwards. onStart repeats the same two calls when the service is
                // already bound.
                cacheService.loadCache("audio_cache.dat");
                cacheService.loadAndMerge("Podcast7146_cache.dat");

                if(playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if(currentItem != null)
                    {
                        // The status line is refreshed for the displayed item as soon as cache
                        // data is available.
                        refreshStatus(currentItem.uri);

                        // Saved progress is restored only when the service is not on this exact
                        // track. When it is, the live position from updatePlaybackUi and
                        // seekUpdater is used instead of the stored one.
                        boolean serviceOnThisTrack = audioService != null ? (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) : false;
                        if(!serviceOnThisTrack) restoreProgress(currentItem.uri);
                    }
                    // Download, cancel and delete visibility depend on cache state that was
                    // unknown until now.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * A color of -1 asks for the toolbar theme's color. If that attribute does not resolve,
     * iconColor keeps its previous value, which is the field default on the first call from
     * onCreate. Color.WHITE is also -1 as an int, so a white text color passed from
     * onToolbarSwatchReady takes the theme path too.
     */
    private void applyColors(int color)
    {
        if(color == -1)
        {
            int resolvedAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if(resolvedAttr != 0)
            {
                color = ThemeUtils.toColor(ThemeUtils.getThemeColor(this, resolvedAttr));
                iconColor = color;
            }
        }
        else iconColor = color;

        ImageView playImageView = (ImageView)findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and alpha but replaces its pixels with iconColor.
        if(playImageView != null) playImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if(pauseImageView != null) pauseImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        // Every text view in the controls and header gets the same color as the icons; missing
        // views are skipped.
        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if(currentTimeTextView != null) currentTimeTextView.setTextColor(iconColor);

        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if(statusTextView != null) statusTextView.setTextColor(iconColor);

        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if(totalTimeTextView != null) totalTimeTextView.setTextColor(iconColor);

        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if(trackTextView != null) trackTextView.setTextColor(iconColor);

        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if(dateTextView != null) dateTextView.setTextColor(iconColor);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A white swatch leaves the controls and header with their layout background, but the text
        // color below is applied in every case.
        if(color != Color.WHITE)
        {
            toolbarColor = color;
            LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
            if(controlsView != null) controlsView.setBackgroundColor(toolbarColor);
            LinearLayout headerView = (LinearLayout)findViewById(R.id.episode_header);
            if(headerView != null) headerView.setBackgroundColor(toolbarColor);
        }

        applyColors(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast7146_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates the check to the shared static helper, passing "material".
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Adds the item only when that id is not already in the menu, so an entry is never listed
     * twice.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int stringId)
    {
        MenuItem menuItem = menu.findItem(itemId);
        if(menuItem == null) menu.add(Menu.NONE, itemId, Menu.NONE, stringId);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The null check comes after the super call, so super still receives the menu whatever its
        // value.
        if(menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // File actions
        if(cacheService != null && playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if(item != null && item.isRemote() && !cacheService.isFileAvailable(getCurrentFileName()))
            {
                // Download entries require the static canDownload flag and a status that is not
                // already queued, downloading, downloaded or playing.
                if(canDownload && canStartDownload(getCurrentFileName()))
                {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if(isQueuedOrDownloading(getCurrentFileName()))
                {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String fileUri = getCurrentFileName();
                CacheItem.CacheStatus status;
                // status is assigned inside the condition, so it is read only when the service
                // exists. Streaming is offered unless the file is already streaming, downloading,
                // downloaded, playing or paused. Example: a QUEUED or ERROR status still offers
                // stream.
                boolean canStream = cacheService != null
                        && (status = cacheService.getStatus(fileUri)) != CacheItem.CacheStatus.STREAMING
                        && status != CacheItem.CacheStatus.DOWNLOADING
                        && status != CacheItem.CacheStatus.DOWNLOADED
                        && status != CacheItem.CacheStatus.PLAYING
                        && status != CacheItem.CacheStatus.PAUSED;
                if(canStream) addMenuItem(menu, 14, R.string.audio_context_menu_stream);

                // isPlayingThisTrack is true only with a bound service, so audioService cannot be
                // null when isPlaying is reached.
                if(isPlayingThisTrack() && audioService.isPlaying()) addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                if(isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
            else
            {
                // Play is offered when nothing is bound, the service is on another track, or this
                // track is not currently playing.
                if(audioService == null || !isPlayingThisTrack() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);

                if(audioService != null)
                {
                    if(isPlayingThisTrack() && audioService.isPlaying()) addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    if(isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Reads the cached seekBar field directly, so rewind appears only once the bar has
            // been looked up and sits past position 0.
            if(seekBar != null && seekBar.getProgress() > 0) addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

            // Delete is offered for any episode whose file is in the cache, whichever branch ran
            // above.
            if(cacheService.isFileAvailable(getCurrentFileName())) addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Every action except LOADED is filtered by comparing its URI extra with getCurrentFileName,
     * so broadcasts about other episodes are ignored. STATUS_CHANGE reads the FILE extra, while
     * the others read FROM_URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.solvovel.weymouthNT.AudioCache.broadcast.LOADED".equals(action))
            {
                String loadedFileName = intent.getStringExtra("com.solvovel.weymouthNT.extra.FILENAME");
                // Only the two cache files this screen loads trigger a menu refresh; other cache
                // loads are ignored.
                if(loadedFileName != null && (loadedFileName.equals("audio_cache.dat") || loadedFileName.equals("Podcast7146_cache.dat"))) updateMenuItems();
            }
            else if("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(fromUri.equals(getCurrentFileName())) updateMenuItems();
                }
            }
            else if("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.solvovel.weymouthNT.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(fromUri.equals(getCurrentFileName()))
                    {
                        // The progress bar is hidden and the menu refreshed before the null checks
                        // below, so the UI updates even when the cache service or playlist has
                        // gone.
                        hideDownloadProgress();
                        updateMenuItems();

                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                        if(cacheService == null || playlist == null) return;

                        int position = -1;
                        // If this track is playing in the service, its position is stored together
                        // with the DOWNLOADED status, so the resume point is kept; otherwise only
                        // the status changes.
                        if(isPlayingThisTrack()) position = audioService.getCurrentPosition();

                        if(position != -1) cacheService.setProgressWithStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
                        else cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                    }
                }
            }
            else if("com.solvovel.weymouthNT.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(fromUri.equals(getCurrentFileName()))
                    {
                        // The deletion message stays for 4500 ms and is then replaced by the
                        // current status. Playing takes priority over paused, and otherwise the
                        // cache service's status for the file is shown.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if(handler != null)
                        {
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if(audioService != null)
                                    {
                                        if(audioService.isPlaying())
                                        {
                                            setStatusText(CacheItem.CacheStatus.PLAYING);
                                        }
                                        else if(audioService.isPaused())
                                        {
                                            setStatusText(CacheItem.CacheStatus.PAUSED);
                                        }
                                        else if(cacheService != null)
                                        {
                                            setStatusText(cacheService.getStatus(getCurrentFileName()));
                                        }
                                    }
                                    else if(cacheService != null)
                                    {
                                        setStatusText(cacheService.getStatus(getCurrentFileName()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast confirms the deletion, independent of the status line update
                        // scheduled above.
                        Toast.makeText(Podcast7146_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if("com.solvovel.weymouthNT.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(fromUri.equals(getCurrentFileName()))
                    {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            }
            else if("com.solvovel.weymouthNT.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(fromUri.equals(getCurrentFileName()))
                    {
                        // A non-empty error message is shown inside the formatted error string;
                        // otherwise the generic ERROR label is used.
                        String error = intent.getStringExtra("com.solvovel.weymouthNT.extra.ERROR_MESSAGE");
                        if(error != null && error.length() > 0)
                        {
                            setStatusMessage(context.getString(R.string.error_message, error));
                        }
                        else
                        {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            }
            else if("com.solvovel.weymouthNT.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.solvovel.weymouthNT.extra.FILE");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(fromUri.equals(getCurrentFileName()))
                    {
                        String statusString = intent.getStringExtra("com.solvovel.weymouthNT.extra.STATUS");
                        if(statusString != null)
                        {
                            // valueOf needs an exact enum constant name; an unrecognised string
                            // throws IllegalArgumentException here.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
                            setStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles download progress, cancel and error for the displayed episode only; completion is
     * reported to this screen through AudioCacheServiceReceiver.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.solvovel.weymouthNT.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(fromUri.equals(getCurrentFileName()))
                    {
                        // Both extras default to 0, so a broadcast without a total size takes the
                        // size-only branch below.
                        long progress = intent.getLongExtra("com.solvovel.weymouthNT.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.solvovel.weymouthNT.extra.TOTAL_BYTES", 0);
                        // With a known size the text shows "x of y" and the bar is scaled through
                        // toProgressValue for both values. The bar hides once progress reaches the
                        // total. Without a size, only the byte count is shown and the bar is left
                        // as it is.
                        if(total > 0)
                        {
                            String progressString = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(progressString);
                            int progressBytes = TimeFormatter.toProgressValue(progress);
                            int totalBytes = TimeFormatter.toProgressValue(total);
                            if(downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            if(downloadProgress != null)
                            {
                                downloadProgress.setMax(totalBytes);
                                downloadProgress.setProgress(progressBytes);
                                downloadProgress.setVisibility(progressBytes < totalBytes ? View.VISIBLE : View.GONE);
                            }
                        }
                        else
                        {
                            String progressString = TimeFormatter.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(progressString);
                        }
                        // Called on every progress tick, but updateMenuItems rebuilds the menu
                        // only when a visibility actually changes.
                        updateMenuItems();
                    }
                }
            }
            else if("com.solvovel.weymouthNT.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(fromUri.equals(getCurrentFileName()))
                    {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        // The bar is hidden on cancel or error because no further progress
                        // broadcasts are expected for this file.
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
            else if("com.solvovel.weymouthNT.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(fromUri.equals(getCurrentFileName()))
                    {
                        String errorMessage = intent.getStringExtra("com.solvovel.weymouthNT.extra.ERROR_MESSAGE");
                        if(errorMessage != null && errorMessage.length() > 0)
                        {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else
                        {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Applies playback broadcasts from the audio service to this screen: state changes drive the
     * buttons, blink and status text, position changes drive the seek bar, and track changes
     * reload the shown track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.solvovel.weymouthNT.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.solvovel.weymouthNT.extra.STATE");
                int broadcastPlayerType = intent.getIntExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 0);
                AudioItem serviceItem = intent.getParcelableExtra("com.solvovel.weymouthNT.extra.CURRENT_ITEM");

                // check whether the service update is relevant to this activity
                if(broadcastPlayerType == 2 && playlist != null && serviceItem != null && playlist.getCurrentIndex() == trackIndex && serviceItem.isSameAs(playlist.getCurrentItem()))
                {
                    // Reached only when the broadcast is for player type 2 and names the
                    // playlist's current item, and that item is the one shown here.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    updatePlayPause(state == AudioService.PlaybackState.Playing);
                    // The status starts as NONE and each handled state picks a label. Preparing
                    // shows "buffering" only for a remote, uncached item and returns before
                    // setStatusText, and any other state returns without touching the status.
                    CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
                    if(state == AudioService.PlaybackState.Playing)
                    {
                        updatePlaybackUi();
                        startBlink();
                        // While playing, a status known to the cache, such as STREAMING or
                        // DOWNLOADED, wins over the plain PLAYING label.
                        status = getCacheStatus(getCurrentFileName(), CacheItem.CacheStatus.PLAYING);
                    }
                    else if(state == AudioService.PlaybackState.Paused)
                    {
                        stopBlink();
                        status = CacheItem.CacheStatus.PAUSED;
                    }
                    else if(state == AudioService.PlaybackState.Stopped)
                    {
                        resetSeekBar();
                        startBlink();
                        status = getCacheStatus(getCurrentFileName(), CacheItem.CacheStatus.STOPPED);
                    }
                    else if(state == AudioService.PlaybackState.Preparing)
                    {
                        startBlink();
                        if(playlist == null) return;
                        AudioItem item = playlist.getItem(trackIndex);
                        if(item != null && item.isRemote() && (cacheService == null || !cacheService.isFileAvailable(item.uri)))
                            setStatusMessage(getString(R.string.buffering));
                        return;
                    }
                    else return;

                    setStatusText(status);
                    // The go-to-current-track item is re-evaluated only when playback has started.
                    if(AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) updateGotoCurrentItem();
                }
                else
                {
                    // A broadcast about another track, playlist or player type makes this screen
                    // look stopped: the bar resets to 0, play is shown and the time blinks.
                    resetSeekBar();
                    updatePlayPause(false);
                    startBlink();
                }
            }
            else if("com.solvovel.weymouthNT.broadcast.POSITION_CHANGED".equals(action))
            {
                String filename = intent.getStringExtra("com.solvovel.weymouthNT.extra.FILE");
                // isCurrentFile rejects a missing or empty name, so position broadcasts without a
                // file never move this bar.
                if(isCurrentFile(filename))
                {
                    int pos = intent.getIntExtra("com.solvovel.weymouthNT.extra.SEEK_POSITION", 0);
                    SeekBar sb = getSeekBar();
                    if(sb != null)
                    {
                        // getSeekBar has just filled the field, so seekBar is the same view as sb.
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    }
                    // Each position is also written to the cache, so leaving and reopening the
                    // episode resumes near the last reported point.
                    if(cacheService != null) cacheService.setProgress(filename, pos);
                }
            }
            else if("com.solvovel.weymouthNT.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // nothing to update on this screen
            }
            else if("com.solvovel.weymouthNT.broadcast.TRACK_CHANGED".equals(action))
            {
                // This local variable shadows the field. A different index is loaded only while
                // this screen's playlist is the service's, and a missing extra gives -1.
                int trackIndex = intent.getIntExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", -1);
                if(trackIndex != Podcast7146_Episode.this.trackIndex && isPlaylistActive()) loadTrack(trackIndex);
            }
            else if("com.solvovel.weymouthNT.broadcast.ERROR".equals(action))
            {
                // Errors are shown only while bound; unbound screens ignore them.
                if(audioService == null) return;
                setStatusText(CacheItem.CacheStatus.ERROR);
            }
        }
    }

    private int getSeekPosition()
    {
        // The bar's progress is in the same unit as the seek positions sent to the service, so it
        // doubles as the resume point for the next play.
        if(getSeekBar() != null) return seekBar.getProgress();
        return 0;
    }

    private void pausePlayback()
    {
        // Pauses only when the service is bound, holds this playlist and is on the shown track.
        // The cache status is set to PAUSED before the PAUSE intent goes out.
        if(audioService != null && isPlaylistActive() && isCurrentTrackPlaying())
        {
            if(cacheService != null) cacheService.setStatus(getCurrentFileName(), CacheItem.CacheStatus.PAUSED);
            Intent intent = new Intent("com.solvovel.weymouthNT.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    // the service is on this playlist's track
    private boolean isCurrentTrackPlaying()
    {
        // The caller must ensure audioService is non-null. This compares only track indices, so
        // pausePlayback pairs it with isPlaylistActive.
        return audioService.trackIndex == trackIndex;
    }

    private void setStatusMessage(String message)
    {
        // The cached view is cleared in onStop, so the lookup repeats after a restart.
        if(statusTextView == null) statusTextView = (TextView)findViewById(R.id.status_text);
        if(statusTextView != null) statusTextView.setText(message);
    }

    private void setCurrentTime(String time)
    {
        if(currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null) currentTimeView.setText(time);
    }

    private void setTotalTime(String time)
    {
        if(totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null) totalTimeView.setText(time);
    }

    /**
     * Updates the play/pause buttons and any onclick listener for the "button area" at the same time
     * @param playing whether the pause button should be shown instead of the play button
     */
    private void updatePlayPause(boolean playing)
    {
        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if(buttonsView == null) buttonsView = findViewById(R.id.buttons);

        // set the onclick listener for the "button area"
        if(buttonsView != null) buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

        if(playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if(pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void resetSeekBar()
    {
        if(getSeekBar() != null) seekBar.setProgress(0);
        // The text is reset together with the bar so the two never disagree after a stop.
        setCurrentTime("0:00");
    }

    private boolean canStartDownload(String fileUri)
    {
        // Without a cache service nothing can be downloaded. Example: QUEUED, DOWNLOADING,
        // DOWNLOADED or PLAYING give false, while ERROR, CANCELLED or NONE give true.
        if(cacheService == null) return false;
        CacheItem.CacheStatus status = cacheService.getStatus(fileUri);
        return(status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING);
    }

    private void hideDownloadProgress()
    {
        // Lazily found, and shared with the progress handling in FileDownloaderReceiver.
        if(downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if(downloadProgress != null) downloadProgress.setVisibility(View.GONE);
    }

    private void refreshStatus(String uri)
    {
        if(cacheService != null) setStatusText(cacheService.getStatus(uri));
    }

    private void restoreProgress(String uri)
    {
        // Only a positive saved position is applied; a position of 0 leaves the bar and time text
        // as they were.
        if(cacheService != null)
        {
            int progress = cacheService.getProgress(uri);
            if(progress > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }
    }

    private boolean isDownloading(String fileUri)
    {
        // Strictly DOWNLOADING; a QUEUED file returns false here.
        if(cacheService == null) return false;
        CacheItem.CacheStatus status = cacheService.getStatus(fileUri);
        return(status == CacheItem.CacheStatus.DOWNLOADING);
    }

    private boolean isQueuedOrDownloading(String fileUri)
    {
        // Also counts QUEUED, so a pending download can be cancelled before it starts.
        if(cacheService == null) return false;
        CacheItem.CacheStatus status = cacheService.getStatus(fileUri);
        return(status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
    }

    private boolean isCurrentFile(String filename)
    {
        // A null or empty name never matches, even though getCurrentFileName returns "" when no
        // track is loaded.
        if(filename == null || filename.length() == 0) return false;
        return filename.equals(getCurrentFileName());
    }

    private boolean isPlayingThisTrack()
    {
        // Checks only that the service holds this playlist and is on the shown track, not the
        // playback state, so callers add isPlaying or isPaused as needed.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * Set in onCreateOptionsMenu and null until then, so every method that toggles them checks for
     * null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private ProgressBar downloadProgress;

    /**
     * Each of the three items is compared with its wanted visibility, and the menu is invalidated
     * only if at least one changed. This keeps frequent broadcast callbacks from rebuilding the
     * menu. Without a cache service or playlist all three are hidden.
     */
    private void updateMenuItems()
    {
        boolean changed = false;
        if(cacheService != null && playlist != null)
        {
            String fileUri = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            // Downloadable means a remote item whose file is not yet in the cache; local and
            // cached episodes never show download or cancel.
            final boolean isDownloadable = (item != null && item.isRemote() && !cacheService.isFileAvailable(fileUri));
            if(downloadItem != null)
            {
                final boolean itemShowing = downloadItem.isVisible();
                boolean toShow = isDownloadable && canStartDownload(fileUri);
                if(itemShowing != toShow)
                {
                    downloadItem.setVisible(toShow);
                    changed = true;
                }
            }
            if(cancelDownloadItem != null)
            {
                final boolean itemShowing = cancelDownloadItem.isVisible();
                boolean toShow = isDownloadable && isDownloading(fileUri);
                if(itemShowing != toShow)
                {
                    cancelDownloadItem.setVisible(toShow);
                    changed = true;
                }
            }
            if(deleteItem != null)
            {
                final boolean itemShowing = deleteItem.isVisible();
                // Delete depends only on the file being cached, not on whether the item is remote.
                boolean toShow = cacheService.isFileAvailable(getCurrentFileName());
                if(itemShowing != toShow)
                {
                    deleteItem.setVisible(toShow);
                    changed = true;
                }
            }
        }
        else
        {
            if(downloadItem != null)
            {
                final boolean itemShowing = downloadItem.isVisible();
                boolean toShow = false;
                if(itemShowing != toShow)
                {
                    downloadItem.setVisible(toShow);
                    changed = true;
                }
            }
            if(cancelDownloadItem != null)
            {
                final boolean itemShowing = cancelDownloadItem.isVisible();
                boolean toShow = false;
                if(itemShowing != toShow)
                {
                    cancelDownloadItem.setVisible(toShow);
                    changed = true;
                }
            }
            if(deleteItem != null)
            {
                final boolean itemShowing = deleteItem.isVisible();
                boolean toShow = false;
                if(itemShowing != toShow)
                {
                    deleteItem.setVisible(toShow);
                    changed = true;
                }
            }
        }

        if(changed) supportInvalidateOptionsMenu();
    }

    private void updateGotoCurrentItem()
    {
        if(gotoCurrentTrackItem != null)
        {
            final boolean itemShowing = gotoCurrentTrackItem.isVisible();
            // Shown when the service is bound, a track is loaded, the service holds this playlist,
            // and the playlist's current index differs from the shown track. Example: service on
            // index 3 while the screen shows 5 shows the item.
            boolean toShow = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if(itemShowing != toShow)
            {
                gotoCurrentTrackItem.setVisible(toShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCurrentTrack()
    {
        return(playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    private void loadTrack(int index)
    {
        // An unknown index or missing playlist returns early and leaves trackIndex and the views
        // unchanged.
        if(playlist == null) return;
        AudioItem item = playlist.getItem(index);
        if(item == null) return;

        // trackIndex is committed before any view updates, because the helpers below read it
        // through getCurrentFileName.
        this.trackIndex = index;
        String title = item.title;
        String description = item.description;
        String artist = "";
        String dateString = "";
        if(item.pubDate != null && item.pubDate.length() > 0)
        {
            // A parsed date is shown relative to now with minute resolution and abbreviated units;
            // an unparseable pubDate is shown raw.
            Date date = DateParser.parse(item.pubDate);
            Date now = new Date();
            if(date != null)
            {
                dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else dateString = item.pubDate;
        }
        TextView titleTextView = (TextView)findViewById(R.id.title_text);
        if(titleTextView != null) titleTextView.setText(title);

        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if(trackIndex != -1 && playlist != null)
        {
            // The position is one-based. Example: index 0 in a 12-item playlist formats the
            // arguments 1 and 12.
            String trackCount = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if(trackTextView != null)
            {
                trackTextView.setText(trackCount);
                trackTextView.setVisibility(View.VISIBLE);
            }
        }
        else if(trackTextView != null)
        {
            trackTextView.setVisibility(View.GONE);
        }

        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if(dateString != null && dateString.length() > 0)
        {
            if(dateTextView != null)
            {
                dateTextView.setText(dateString);
                dateTextView.setVisibility(View.VISIBLE);
            }
        }
        else if(dateTextView != null)
        {
            dateTextView.setVisibility(View.GONE);
        }

        TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
        // A null description is replaced by the placeholder string; an empty one is shown as is.
        String descriptionString = description != null ? description : getString(R.string.no_description);
        if(descriptionTextView != null) descriptionTextView.setText(descriptionString);

        // Update album artist view visibility (hide if no artist set)
        TextView albumArtistHeading = (TextView)findViewById(R.id.artist_heading);
        View albumArtistLine = findViewById(R.id.artist_line);
        TextView albumArtistTextView = (TextView)findViewById(R.id.artist_text);
        if(artist.length() > 0)
        {
            if(albumArtistHeading != null) albumArtistHeading.setVisibility(View.VISIBLE);
            if(albumArtistLine != null) albumArtistLine.setVisibility(View.VISIBLE);
            if(albumArtistTextView != null)
            {
                albumArtistTextView.setText(artist);
                albumArtistTextView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(albumArtistHeading != null) albumArtistHeading.setVisibility(View.GONE);
            if(albumArtistLine != null) albumArtistLine.setVisibility(View.GONE);
            if(albumArtistTextView != null) albumArtistTextView.setVisibility(View.GONE);
        }

        // The status is set from the cache first; syncWithService below may replace it with the
        // live playback state.
        refreshStatus(item.uri);

        // The download bar is kept only when the newly shown file is still downloading, so
        // switching episodes doesn't show another file's progress.
        if(getCacheState(item.uri) != CacheItem.CacheStatus.DOWNLOADING)
        {
            hideDownloadProgress();
        }

        restoreProgress(item.uri);

        // The duration is in seconds while the bar works in milliseconds. Example: 1800 seconds
        // gives a maximum of 1800000.
        if(item.duration > 0)
        {
            String duration = TimeFormatter.formatSeconds(item.duration);
            setTotalTime(duration);
            if(getSeekBar() != null) seekBar.setMax(item.duration * 1000);
        }

        updateGotoCurrentItem();
        updateMenuItems();

        // Runs last, so a bound service's state decides the final buttons, blink and status.
        syncWithService();

        getActivityTitleForAnalytics();
        new StringBuilder().append("Podcast (").append(Analytics.getAppName(Podcast7146_Episode.this, analyticsId)).append(")");
    }

    private String getCurrentFileName()
    {
        // Returns "" rather than null when nothing is loaded, so callers can pass the result
        // straight to the cache service and string comparisons.
        if(playlist == null) return "";

        AudioItem item = playlist.getItem(trackIndex);
        if(item != null) return item.uri;

        return "";
    }

    private CacheItem.CacheStatus getCacheState(String fileUri)
    {
        // NONE when the cache service is not bound.
        if(cacheService != null) return cacheService.getStatus(fileUri);
        return CacheItem.CacheStatus.NONE;
    }

    private void startDownloadOrStream(PlayerType playerType)
    {
        // Nothing happens without a playlist or for an index the playlist rejects.
        if(playlist == null || !playlist.isValidIndex(trackIndex)) return;
        if(audioService != null)
        {
            // The service is given this playlist and player type 2 before any play intent, so the
            // service's track index refers to this playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if(item == null) return;
        // Local files and assets always play directly; the cache and the play mode apply only to
        // remote items that are not live streams.
        if(item.isLocalFile() || item.isAsset())
        {
            Intent intent = new Intent("com.solvovel.weymouthNT.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
            // Playback starts from wherever the seek bar stands, and that point is saved to the
            // cache as well.
            int seekPos = getSeekPosition();
            intent.putExtra("com.solvovel.weymouthNT.extra.SEEK_TO", seekPos);
            if(cacheService != null) cacheService.setProgress(item.uri, seekPos);
            setStatusText(CacheItem.CacheStatus.PLAYING);

            // Update the UI immediately, then start the service
            startAndBind(intent);
        }
        else if(!item.type.isLiveStream() && item.isRemote())
        {
            if(cacheService != null)
            {
                if(cacheService.isFileAvailable(item.uri))
                {
                    // Start the playback
                    Intent intent = new Intent("com.solvovel.weymouthNT.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
                    int seekPos = getSeekPosition();
                    intent.putExtra("com.solvovel.weymouthNT.extra.SEEK_TO", seekPos);
                    cacheService.setProgress(item.uri, seekPos);

                    // Update the UI immediately, then start the service
                    CacheItem.CacheStatus status = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                    setStatusText(status);
                    startAndBind(intent);
                }
                else if(playerType == PlayerType.STREAM)
                {
                    // It has not yet been downloaded, so stream it instead.

                    // Start the playback
                    Intent intent = new Intent("com.solvovel.weymouthNT.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
                    int seekPos = getSeekPosition();
                    intent.putExtra("com.solvovel.weymouthNT.extra.SEEK_TO", seekPos);
                    cacheService.setProgress(item.uri, seekPos);

                    // Update the UI immediately, then start the service
                    CacheItem.CacheStatus status = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                    setStatusText(status);
                    startAndBind(intent);
                }
                else
                {
                    // Download the file and then play it
                    if(!canStartDownload(item.uri)) return;

                    String fileUri = item.uri;
                    if(fileUri == null || fileUri.length() <= 0) return;

                    // Check external storage status
                    if(!NetworkPolicy.isAllowed())
                    {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The current bar position is saved before downloading, so playback after the
                    // download can resume there.
                    cacheService.setProgress(item.uri, getSeekPosition());

                    // All conditions are satisfied - download the file
                    if(!cacheService.downloadFile(fileUri, true))
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        }
    }

    private void startAndBind(Intent intent)
    {
        // Starting the service before binding keeps it running after this screen unbinds in
        // onStop.
        startService(intent);
        // A first bind triggers onServiceConnected, which refreshes the UI once the service
        // arrives; when already bound the refresh happens at once.
        if(!audioBound)
        {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updatePlaybackUi();
        }
    }

    private void syncWithService()
    {
        // Applies the bound service's playback state directly, without the track relevance check
        // AudioServiceReceiver performs; the state-to-status mapping is the same.
        if(audioService != null)
        {
            updatePlayPause(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getPlaybackState();
            CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
            if(state == AudioService.PlaybackState.Playing)
            {
                updatePlaybackUi();
                startBlink();
                status = getCacheStatus(getCurrentFileName(), CacheItem.CacheStatus.PLAYING);
            }
            else if(state == AudioService.PlaybackState.Paused)
            {
                stopBlink();
                status = CacheItem.CacheStatus.PAUSED;
            }
            else if(state == AudioService.PlaybackState.Stopped)
            {
                resetSeekBar();
                startBlink();
                status = getCacheStatus(getCurrentFileName(), CacheItem.CacheStatus.STOPPED);
            }
            else if(state == AudioService.PlaybackState.Preparing)
            {
                startBlink();
                if(playlist == null)
                {
                    return;
                }
                AudioItem item = playlist.getItem(trackIndex);
                if(item != null && item.isRemote() && (cacheService == null || !cacheService.isFileAvailable(item.uri)))
                    setStatusMessage(getString(R.string.buffering));
                // Preparing returns without setting a status, so any "buffering" message stays
                // until the next state change.
                return;
            }
            else return;
            setStatusText(status);
        }
    }

    private void setStatusText(CacheItem.CacheStatus status)
    {
        if(statusTextView == null) statusTextView = (TextView)findViewById(R.id.status_text);
        if(statusTextView != null)
        {
            // STOPPED and READY show an empty line; every other status shows its label.
            if(status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
            {
                statusTextView.setText("");
            }
            else
            {
                String statusString = status.getLabel(this);
                statusTextView.setText(statusString);
            }
        }
    }

    private void updatePlaybackUi()
    {
        // The seek bar is looked up again on every call, which also refreshes the cached field
        // used by getSeekBar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar == null || audioService == null) return;
        boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        boolean isSameTrack = (isSamePlaylist && audioService.trackIndex == trackIndex);
        // If the service is not prepared or is on another track, the bar shows this episode's
        // saved cache position. Otherwise it mirrors the service's live duration and position.
        if(!audioService.isPrepared() || !isSameTrack)
        {
            AudioItem item = (playlist != null ? playlist.getItem(trackIndex) : null);

            if(cacheService != null && item != null)
            {
                int pos = cacheService.getProgress(item.uri);
                if(pos > 0)
                {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatMillis(pos));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else seekBar.setProgress(0);
        }
        else
        {
            // Here the maximum comes from the service's duration, replacing the item-duration
            // maximum set in loadTrack.
            seekBar.setMax(audioService.getDuration());
            int pos = audioService.getCurrentPosition();
            if(pos > 0)
            {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.formatMillis(pos));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            // Update the total time
            int duration = audioService.getDuration();
            setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");

            // Keep the seek bar updated while playing
            if(audioService.isPlaying()) seekBar.postDelayed(seekUpdater, 1000);
        }

        // Hook up seek bar
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
            {
                // Only user drags act. On the shown track the service seeks at once; otherwise the
                // position is only stored, and the next play starts from it through
                // getSeekPosition.
                if(fromTouch && audioService != null)
                {
                    if((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.trackIndex == trackIndex)
                    {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                    if(cacheService != null) cacheService.setProgress(getCurrentFileName(), progress);
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar)  { }
            @Override public void onStopTrackingTouch(SeekBar seekBar)   { }
        });

        // Pause is shown only when the service is playing and is on this exact track.
        updatePlayPause(audioService.isPlaying() && isSameTrack);
    }

    /**
     * Reschedules itself every 1000 ms while the service plays, and stops once it is paused,
     * stopped or unbound. The bar is moved only when the service is on the shown track.
     */
    private Runnable seekUpdater = new Runnable()
        {
            @Override
            public void run()
            {
                if(seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
                {
                    boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean isSameTrack = (isSamePlaylist && audioService.trackIndex == trackIndex);

                    if(isSameTrack)
                    {
                        int pos = audioService.getCurrentPosition();
                        if(pos > 0)
                        {
                            seekBar.setProgress(pos);
                            setCurrentTime(TimeFormatter.formatMillis(pos));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if(audioService.isPlaying()) seekBar.postDelayed(seekUpdater, 1000);
                }
            }
        };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast7146_activity_title);

        // The controls layout is inflated into the stub. NO_ID lets the inflated root keep its own
        // id, and a failed inflation hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);

            if(stub.inflate() == null) stub.setVisibility(View.GONE);
        }

        // Get the views
        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // Play, pause and the button area all open the context menu built in
            // onCreateContextMenu on a long press.
            registerForContextMenu(playButton);
        }

        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if(buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if(buttonsView != null) registerForContextMenu(buttonsView);

        if(analyticsId == -1) analyticsId = Analytics.getId(this, "com.solvovel.weymouthNT.Podcast7146");

        if(savedInstanceState != null)
        {
            // Bundle.getInt returns 0 when the key is missing, so a saved state without "Track"
            // selects index 0.
            trackIndex = savedInstanceState.getInt("Track");
            if(playlist != null && trackIndex != -1) loadTrack(trackIndex);
        }

        if(playlist != null)
        {
            if(trackIndex == -1)
            {
                Intent intent = getIntent();
                if(intent != null)
                {
                    // On a first launch the track comes from the launching intent's TRACK_INDEX
                    // extra, with the playlist fetched from the playlist manager.
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast7146_PlaylistManager.getCurrentPlaylist();
                    loadTrack(index);
                }
            }
        }

        AdLoader.loadBanner(this, (android.widget.LinearLayout)findViewById(R.id.contentAdLayout));
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        applyColors(-1); // resolve the icon color from the toolbar theme
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // References are kept so updateMenuItems, updateGotoCurrentItem and onPrepareOptionsMenu
        // can toggle visibility without searching the menu again.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing enabled the share action always shows in the toolbar with its own icon;
        // otherwise it is removed from the menu.
        if(showShare)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null)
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

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(gotoCurrentTrackItem != null)
        {
            // serviceIndex reads this screen's playlist, which is the service's own object once
            // the two match. The item shows when the playlists match and the current index is set
            // and differs from the shown track.
            if(playlist != null && audioService != null)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                int serviceIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(sameList && serviceIndex != -1 && serviceIndex != trackIndex);
            }
            else
            {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Unlike updateMenuItems, this also requires canDownload, and the cancel item covers
        // queued as well as running downloads.
        if(canDownload && cacheService != null && playlist != null)
        {
            String fileUri = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            final boolean isDownloadable = (item != null && item.isRemote() && !cacheService.isFileAvailable(fileUri));
            if(downloadItem != null) downloadItem.setVisible(isDownloadable && canStartDownload(fileUri));
            if(cancelDownloadItem != null) cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileUri));
            if(deleteItem != null) deleteItem.setVisible(cacheService.isFileAvailable(getCurrentFileName()));
        }
        else
        {
            if(downloadItem != null) downloadItem.setVisible(false);
            if(cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if(deleteItem != null) deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // These ids match the ones added in onCreateContextMenu.
        switch (item.getItemId())
        {
            case 11: // download and play
            {
                if(playlist == null) return true;
                AudioItem audioItem = playlist.getItem(trackIndex);
                if(audioItem == null) return true;

                // Each download gets a fresh request code, so its autoplay PendingIntent is not
                // merged with one created for another download.
                int requestCode = IdGenerator.nextId();
                PendingIntent pendingIntent = Podcast7146.createPlaylistPendingIntent(Podcast7146_Episode.this, playlist, trackIndex, audioItem.title, requestCode);

                // Start the download
                if(cacheService != null)
                {
                    cacheService.downloadFileWithAutoplay(getCurrentFileName(), false, true, pendingIntent);
                }
                else
                {
                    intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY", true);
                    intent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                }
                break;
            }

            case 12: // download
                // A plain download without autoplay, using a direct call or a started service just
                // like option 11.
                if(cacheService != null)
                {
                    cacheService.downloadFile(getCurrentFileName(), false);
                }
                else
                {
                    intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 13: // cancel download
                if(cacheService != null) cacheService.cancelDownload(getCurrentFileName());
                return true;

            case 14: // stream
                startDownloadOrStream(PlayerType.STREAM);
                break;

            case 15: // play
                startDownloadOrStream(playerType);
                break;

            case 16: // pause
                if(isPlayingThisTrack()) pausePlayback();
                return true;

            case 17: // stop
                if(isPlaylistActive())
                {
                    intent = new Intent("com.solvovel.weymouthNT.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18: // rewind
                // Rewind seeks the service to 0, clears the saved progress of the playlist's
                // current item, and resets the bar only if that item is the one shown.
                if(isPlaylistActive())
                {
                    audioService.seekTo(0);

                    if(cacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if(audioItem != null) cacheService.setProgress(audioItem.uri, 0);
                    }

                    if(getSeekBar() != null && isPlayingThisTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case 19: // delete
                if(cacheService != null)
                {
                    // Deletion is confirmed asynchronously by the DELETED broadcast, which updates
                    // the status and shows the toast.
                    cacheService.deleteCachedFile(getCurrentFileName());
                }
                else
                {
                    intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId())
        {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.share:
            {
                // The share text is "title (album, artist, date) uri", leaving out any part that
                // is empty. Example: title "Ep 4", album "Show", no artist, and a parseable date
                // give "Ep 4 (Show, <short date>) <uri>".
                String shareString = "";
                String titleString = getTitle().toString();
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null)
                    {
                        String title = audioItem.title;
                        String album = audioItem.album;
                        String artist = audioItem.artist;
                        String pubDate = audioItem.pubDate;
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasDate = (pubDate != null && pubDate.length() > 0);
                        if(hasAlbum || hasArtist || hasDate)
                        {
                            title = title + " (";
                            if(hasAlbum)
                            {
                                title = title + album;
                                if(hasArtist)
                                {
                                    title = title + ", " + artist;
                                }
                                if(hasDate)
                                {
                                    Date date = DateParser.parse(pubDate);
                                    if(date != null) title = title + ", " + DateUtils.formatDateTime(Podcast7146_Episode.this, date.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                }
                            }
                            else if(hasArtist)
                            {
                                title = title + artist;
                                if(hasDate)
                                {
                                    Date date = DateParser.parse(pubDate);
                                    if(date != null) title = title + ", " + DateUtils.formatDateTime(Podcast7146_Episode.this, date.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                }
                            }
                            else if(hasDate)
                            {
                                Date date = DateParser.parse(pubDate);
                                if(date != null) title = title + DateUtils.formatDateTime(Podcast7146_Episode.this, date.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                            }
                            title = title + ")";
                        }

                        shareString = title + " " + audioItem.uri;
                    }
                    titleString = shareString;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built text, or the activity title when there is no playlist, is placed
                // inside the listening_to string and offered to any app that accepts plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, titleString));
                startActivity(intent);
                return true;
            }

            case R.id.rewind:
                // Same steps as context menu option 18.
                if(isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if(cacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if(audioItem != null) cacheService.setProgress(audioItem.uri, 0);
                    }
                    if(getSeekBar() != null && isPlayingThisTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.download:
                if(cacheService != null)
                {
                    cacheService.downloadFile(getCurrentFileName(), false);
                }
                else
                {
                    Intent i = new Intent("com.solvovel.weymouthNT.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", getCurrentFileName());
                    i.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;

            case R.id.cancel_download:
                if(cacheService != null) cacheService.cancelDownload(getCurrentFileName());
                return true;

            case R.id.delete:
                if(cacheService != null) cacheService.deleteCachedFile(getCurrentFileName());
                else
                {
                    Intent i = new Intent("com.solvovel.weymouthNT.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", getCurrentFileName());
                    startService(i);
                }
                return true;

            case R.id.goto_current_track:
            {
                int messageId;
                if(playlist != null)
                {
                    // Jumps to the playlist's current index; when none is set, or there is no
                    // playlist, a toast explains why nothing changed.
                    int currentIndex = playlist.getCurrentIndex();
                    if(currentIndex != -1)
                    {
                        loadTrack(currentIndex);
                        return true;
                    }
                    messageId = R.string.no_current_track;
                }
                else
                {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            }

            case R.id.stop:
                // A STOP intent is sent only while the service holds this playlist, so stopping
                // here never ends another playlist's playback.
                if(isPlaylistActive())
                {
                    intent = new Intent("com.solvovel.weymouthNT.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can restore the shown track after recreation.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The playlist is taken from the manager only if none is held, so one adopted from the
        // service or set in onNewIntent is kept.
        if(playlist == null) playlist = Podcast7146_PlaylistManager.getCurrentPlaylist();
        if(playlist != null)
        {
            if(trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if(intent != null)
                {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if(trackIndex != -1) loadTrack(trackIndex);
                }
            }
        }

        // Read on every start, so a preference change applies when the user returns from the
        // preferences screen.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is bound with its own START intent and created through
        // BIND_AUTO_CREATE; playback intents start it later through startAndBind.
        if(!audioBound && !audioBindRequested)
        {
            audioBindRequested = true;
            Intent intent = new Intent("com.solvovel.weymouthNT.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started and bound with BIND_IMPORTANT. If it is still bound from
        // before, only its cache files are reloaded.
        if(!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            Intent intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if(cacheBound && cacheService != null)
        {
            cacheService.loadCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast7146_cache.dat");
        }

        // Each receiver is created and registered once per start; onStop unregisters it and sets
        // it back to null.
        if(audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.solvovel.weymouthNT.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.solvovel.weymouthNT.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.solvovel.weymouthNT.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.solvovel.weymouthNT.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.solvovel.weymouthNT.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if(downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.solvovel.weymouthNT.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.solvovel.weymouthNT.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.solvovel.weymouthNT.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.solvovel.weymouthNT.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if(cacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if(cacheReceiver != null) localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // On a fresh start the service is usually not connected yet, so this returns early and
        // onServiceConnected calls it again.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saves the cache before the unbind below, because the unbind sets cacheService to null.
        // Moving this call after it would pass null to requestSaveCache.
        AudioCacheService.requestSaveCache(this, cacheService);

        // Unbinding also covers a requested but still pending connection, since bindService was
        // already called.
        if(audioBound || audioBindRequested)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if(cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if(audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        statusTextView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if(intent != null)
        {
            // Replacing the stored intent means later getIntent calls in onStart see the new
            // extras.
            setIntent(intent);

            Playlist loadedPlaylist = Podcast7146_PlaylistManager.getCurrentPlaylist();
            // The current playlist is kept when the manager has none.
            if(loadedPlaylist != null) playlist = loadedPlaylist;
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if(index != -1) loadTrack(index);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the content ad layout again, the same call onCreate makes, after
        // the base class's delayed handling.
        AdLoader.loadBanner(this, (android.widget.LinearLayout)findViewById(R.id.contentAdLayout));
    }
 }
