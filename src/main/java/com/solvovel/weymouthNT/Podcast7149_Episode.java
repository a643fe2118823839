/*
 * Shows one podcast episode from the playlist held by Podcast7149_PlaylistManager, and drives its
 * playback, seeking and download through AudioService and AudioCacheService. onStart loads the
 * track, binds both services and registers three local broadcast receivers; onStop saves the
 * cache, unbinds and unregisters them. The two ServiceConnections reconcile this screen's playlist
 * with the one the audio service holds. The receivers turn playback, cache and downloader
 * broadcasts about the shown track's uri into status text, seek bar, play/pause and menu changes.
 * The playlist, trackIndex and the two service references are the state these handlers share, and
 * most views are looked up lazily and then cached in fields.
 */
package com.solvovel.weymouthNT;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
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

public class Podcast7149_Episode extends AndromoActivity
{
  /**
   * Static, so it is shared by every instance of this screen; onPrepareOptionsMenu and
   * onCreateContextMenu offer download entries only while it is true.
   */
  private static boolean canDownload = true;
  /**
   * Static helper used by isParentReachable, which passes it this activity and the string
   * "material".
   */
  private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
  /**
   * -1 means the analytics id has not been looked up yet; onCreate fetches it once for the
   * Podcast7149 name.
   */
  int analyticsId = -1;
  /**
   * audioServiceBound becomes true in onServiceConnected, while audioServiceBindRequested is set
   * when bindService is called; onStop unbinds if either is set, so a bind that is still pending
   * is released too.
   */
  private boolean audioServiceBound;
  private boolean audioServiceBindRequested;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * The same bound/requested pair as for the audio service, here for the cache service connection.
   */
  private boolean cacheServiceBound;
  private boolean cacheServiceBindRequested;
  private AudioCacheService audioCacheService;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private FileDownloaderReceiver fileDownloaderReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private Playlist playlist;
  /**
   * Index of the shown item in playlist; -1 means no track is loaded. It is saved under "Track" in
   * onSaveInstanceState.
   */
  private int trackIndex = -1;
  private boolean shareEnabled = true;
  /**
   * Read from PodcastPreferences in each onStart and passed by the play button to playEpisode,
   * where STREAM means play without downloading first.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private TextView statusTextView;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private SeekBar seekBar;
  private MenuItem gotoCurrentTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  private ProgressBar downloadProgress;
  /**
   * Flipped on every blink tick, so the current-time view alternates between visible and
   * invisible.
   */
  private boolean blinkVisible;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  private int toolbarColor;
  /**
   * Colour for the control icons and header texts; applyTint replaces it with the toolbar theme
   * colour or with the title colour from the toolbar swatch.
   */
  private int tintColor = 0xdfffffff;
  /**
   * Used to restore the status line a few seconds after the "deleted" message is shown in
   * AudioCacheServiceReceiver.
   */
  private final Handler handler = new Handler();
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();
  /**
   * On connect, decides whether the service should take this screen's playlist, or whether this
   * screen should adopt the service's.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      // The binder carries a reference to the service; if it has already been cleared, the
      // connection is ignored and the screen stays unbound.
      audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
      if (audioService == null)
      {
        return;
      }
      audioServiceBound = true;
      // Called before the playlists are reconciled, so the seek bar first reflects whatever the
      // service is doing; later calls to setupSeekBar refresh it once playlist and trackIndex are
      // settled.
      setupSeekBar();
      if (playlist != null)
      {
        Playlist svcPlaylist = audioService.getPlaylist();
        if ((svcPlaylist == null) || (svcPlaylist.size() == 0))
        {
          // The service has no tracks yet, so it takes this playlist. Player type 2 is the code
          // this screen uses in every request to the audio service, and the code that
          // STATE_CHANGED broadcasts must carry before they are applied here.
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }
        else if (playlist.isSamePlaylist(svcPlaylist))
        {
          // Same playlist: adopt the service's instance, so its current index and playback state
          // are the ones that isCurrentTrack and onPrepareOptionsMenu read.
          playlist = svcPlaylist;
        }
        else if ((svcPlaylist.playbackState != AudioService.PlaybackState.Preparing) && (svcPlaylist.playbackState != AudioService.PlaybackState.Playing) && (svcPlaylist.playbackState != AudioService.PlaybackState.Paused))
        {
          // A different playlist replaces the service's only when that one is not preparing,
          // playing or paused, so playback started from another screen is not cut off.
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }
        // Forces onPrepareOptionsMenu to run again, so the goto-current-track item follows the
        // playlist that was just chosen.
        supportInvalidateOptionsMenu();
        // When the service is paused on the very item shown here, the time display gets the same
        // treatment as the Paused case in applyPlaybackState, which calls stopBlink.
        if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
        {
          AudioItem trkItem = playlist.getCurrentItem();
          if ((trkItem != null) && (trkItem.isSameAs(audioService.getCurrentItem())))
          {
            stopBlink();
          }
        }
      }
      else
      {
        // With no playlist of its own, the screen takes over the service's playlist only when that
        // list names this activity as owner, by exact class name or by classNameFragment. Playlists started
        // from other screens are left alone.
        Playlist svcPlaylist = audioService.getPlaylist();
        // Only a non-empty playlist that the service is playing with player type 2 is a candidate
        // for adoption.
        if ((svcPlaylist != null) && (svcPlaylist.size() > 0) && (audioService.getPlayerType() == 2))
        {
          String activityQualifiedName = getClass().getName();
          if ((activityQualifiedName.equals(svcPlaylist.detailActivityClassName)) || (activityQualifiedName.contains(svcPlaylist.classNameFragment)))
          {
            playlist = svcPlaylist;
            // Shows the track the service is positioned on, which also sets trackIndex.
            loadTrack(playlist.getCurrentIndex());
          }
        }
      }
    }

    public final void onServiceDisconnected(ComponentName name)
    {
      // audioServiceBindRequested stays set, so onStart does not bind a second time; onStop still
      // unbinds the connection.
      audioServiceBound = false;
      audioService = null;
    }
  };
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      // Unlike the audio connection, this one marks itself bound even when the reference it gets
      // back is null; the cache work below is skipped in that case.
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
      cacheServiceBound = true;
      if (audioCacheService != null)
      {
        // Loads the shared audio cache first and then merges this podcast's own cache file into
        // it; a LOADED broadcast naming either file makes AudioCacheServiceReceiver refresh the
        // menu items.
        audioCacheService.loadCache("audio_cache.dat");
        audioCacheService.loadAndMerge("Podcast7149_cache.dat");
        if (playlist != null)
        {
          AudioItem trkItem = playlist.getItem(trackIndex);
          if (trkItem != null)
          {
            updateStatus(trkItem.uri);
            // If the audio service is already on this track, setupSeekBar shows the live position,
            // and restoring the stored position would overwrite it; in every other case the last
            // saved position is shown.
            boolean serviceOnShownTrack = (audioService != null) && ((playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex) ? true : false);
            if (!serviceOnShownTrack)
            {
              restoreProgress(trkItem.uri);
            }
          }
          updateMenuItems();
        }
      }
    }

    public final void onServiceDisconnected(ComponentName name)
    {
      cacheServiceBound = false;
      audioCacheService = null;
    }
  };
  /**
   * Each run toggles the current-time view; BlinkController decides when and how often this
   * runnable runs.
   */
  private BlinkController blinkController = new BlinkController(new Runnable()
  {
    public final void run()
    {
      if (timeCurrentView != null)
      {
        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = (!blinkVisible);
      }
    }
  });
  /**
   * Refreshes the seek bar once a second. It reschedules itself only while the service is playing,
   * so pausing, stopping or losing the service ends the loop until setupSeekBar posts it again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    public final void run()
    {
      if ((seekBar != null) && (audioService != null) && ((audioService.isPlaying()) || (audioService.isPaused())))
      {
        // Progress belongs on this seek bar only when the service holds this playlist and sits on
        // the shown index; otherwise the loop keeps running while playing but leaves the bar
        // alone.
        boolean showProgress = (playlist != null) && ((playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex) ? true : false);
        if (showProgress)
        {
          int progress = audioService.getCurrentPosition();
          // Non-positive positions are shown as 0 and "0:00" instead of being formatted.
          if (progress > 0)
          {
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.formatMillis(progress));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        if (audioService.isPlaying())
        {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Finds the seek bar on first use; onStop clears the field, so the next call after a restart
   * looks it up again.
   */
  private SeekBar getSeekBar()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  /**
   * Returns the cache status of fileName unless it is NONE or the cache service is unbound, in
   * which case defaultStatus is returned. For example, a playing track the cache knows nothing
   * about yields PLAYING, whereas one with status DOWNLOADING keeps DOWNLOADING.
   */
  private CacheItem.CacheStatus getStatusOrDefault(String fileName, CacheItem.CacheStatus defaultStatus)
  {
    CacheItem.CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(fileName) :  CacheItem.CacheStatus.NONE;
    return status != CacheItem.CacheStatus.NONE ? status : defaultStatus;
  }

  /**
   * color -1 means "use the toolbar theme's colour". If the theme attribute cannot be resolved (id
   * 0), the previous tintColor is kept. The resulting colour is then applied to both buttons and
   * to the five texts in the header and controls.
   */
  private void applyTint(int color)
  {
    if (color == -1)
    {
      int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        tintColor = ThemeUtils.toColor(ThemeUtils.getThemeColor(this, themeId));
      }
    }
    else
    {
      tintColor = color;
    }
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null)
    {
      playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null)
    {
      pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeCurrView = (TextView)findViewById(R.id.time_current);
    if (timeCurrView != null)
    {
      timeCurrView.setTextColor(tintColor);
    }
    TextView statusView = (TextView)findViewById(R.id.status_text);
    if (statusView != null)
    {
      statusView.setTextColor(tintColor);
    }
    TextView timeTotView = (TextView)findViewById(R.id.time_total);
    if (timeTotView != null)
    {
      timeTotView.setTextColor(tintColor);
    }
    TextView trackText = (TextView)findViewById(R.id.track_text);
    if (trackText != null)
    {
      trackText.setTextColor(tintColor);
    }
    TextView dateText = (TextView)findViewById(R.id.date_text);
    if (dateText != null)
    {
      dateText.setTextColor(tintColor);
    }
  }

  /**
   * startService keeps the service running after this screen unbinds. If the screen is already
   * bound, onServiceConnected will not fire again, so the seek bar is set up here directly.
   */
  private void startAndBindAudioService(Intent baseIntent)
  {
    startService(baseIntent);
    if (!audioServiceBound)
    {
      audioServiceBindRequested = true;
      bindService(baseIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    else
    {
      setupSeekBar();
    }
  }

  /**
   * Skips ids already in the menu, so the same entry is not added twice when several branches of
   * onCreateContextMenu ask for it.
   */
  private static void addMenuItem(ContextMenu menu, int id, int titleStringId)
  {
    MenuItem item = menu.findItem(id);
    if (item == null)
    {
      menu.add(0, id, 0, titleStringId);
    }
  }

  /**
   * STOPPED and READY clear the status line; every other status shows its own label. The view is
   * looked up lazily, because onStop clears the cached reference.
   */
  private void setStatusState(final CacheItem.CacheStatus status)
  {
    if (statusTextView == null)
    {
      statusTextView = (TextView)findViewById(R.id.status_text);
    }
    if (statusTextView != null)
    {
      if ((status == CacheItem.CacheStatus.STOPPED) || (status == CacheItem.CacheStatus.READY))
      {
        statusTextView.setText("");
      }
      else
      {
        statusTextView.setText(status.getLabel(this));
      }
    }
  }

  /**
   * Maps a playback state pushed by a broadcast onto the UI; refreshPlaybackState applies the same
   * mapping to the state read directly from the service. For Playing and Stopped a more specific
   * cache status, such as DOWNLOADING, wins over the default label through getStatusOrDefault.
   */
  private void applyPlaybackState(AudioService.PlaybackState s)
  {
    // The pause button shows only for Playing; Paused, Stopped and Preparing all show the play
    // button.
    setPlayPauseVisible(s == AudioService.PlaybackState.Playing ? true : false);
    if (s == AudioService.PlaybackState.Playing)
    {
      setupSeekBar();
      startBlink();
      String current = getCurrentUri();
      CacheItem.CacheStatus status = getStatusOrDefault(current, CacheItem.CacheStatus.PLAYING);
      setStatusState(status);
    }
    else if (s == AudioService.PlaybackState.Paused)
    {
      stopBlink();
      setStatusState(CacheItem.CacheStatus.PAUSED);
    }
    else if (s == AudioService.PlaybackState.Stopped)
    {
      resetSeekBar();
      startBlink();
      String current = getCurrentUri();
      CacheItem.CacheStatus status = getStatusOrDefault(current, CacheItem.CacheStatus.STOPPED);
      setStatusState(status);
    }
    else if (s == AudioService.PlaybackState.Preparing)
    {
      startBlink();
      // "Buffering" is shown while preparing only for a remote item that has not been cached; a
      // local or cached item keeps its current status text.
      if (playlist != null)
      {
        AudioItem trkItem = playlist.getItem(trackIndex);
        if ((trkItem != null) && (trkItem.isRemote()))
        {
          boolean downloaded = (audioCacheService != null) && (audioCacheService.isFileAvailable(trkItem.uri));
          if (!downloaded)
          {
            setStatusMessage(getString(R.string.buffering));
          }
        }
      }
    }
  }

  /**
   * Plays the shown track. Local files and assets, and remote items already in the cache, are sent
   * to AudioService at once; an uncached remote item is either streamed (STREAM) or downloaded
   * first. Each play request carries the seek bar's position, which is also stored as that uri's
   * saved progress.
   */
  private void playEpisode(PlayerType overridePlayerType)
  {
    // Without a playlist or a valid index nothing happens, not even the playlist hand-over below.
    if ((playlist == null) || (!playlist.isValidIndex(trackIndex)))
    {
      return;
    }
    if (audioService != null)
    {
      // The service is given this playlist before the PLAY intent arrives, so the TRACK_INDEX
      // extra refers to this playlist.
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setActive(true);
    }
    AudioItem trk = playlist.getItem(trackIndex);
    if (trk == null)
    {
      return;
    }
    if ((trk.isLocalFile()) || (trk.isAsset()))
    {
      Intent startIntent = new Intent("com.solvovel.weymouthNT.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
      startIntent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", trackIndex);
      startIntent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
      // The seek bar's value in milliseconds: its maximum is duration*1000 in loadTrack or the
      // service's duration in setupSeekBar. It is 0 when no seek bar exists.
      final int position = getSeekPosition();
      startIntent.putExtra("com.solvovel.weymouthNT.extra.SEEK_TO", position);
      if (audioCacheService != null)
      {
        audioCacheService.setProgress(trk.uri, position);
      }
      setStatusState(CacheItem.CacheStatus.PLAYING);
      startAndBindAudioService(startIntent);
    }
    else if ((!trk.type.isLiveStream()) && (trk.isRemote()))
    {
      // Every remote branch needs the bound cache service, both to tell cached from uncached files
      // and to record progress; without it only a toast is shown.
      if (audioCacheService != null)
      {
        if (audioCacheService.isFileAvailable(trk.uri))
        {
          Intent startIntent = new Intent("com.solvovel.weymouthNT.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          startIntent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", trackIndex);
          startIntent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
          final int position = getSeekPosition();
          startIntent.putExtra("com.solvovel.weymouthNT.extra.SEEK_TO", position);
          audioCacheService.setProgress(trk.uri, position);
          boolean streaming = (audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isStreaming());
          // The label reads STREAMING only when the service is already streaming this same uri;
          // otherwise PLAYING is shown until a broadcast updates it.
          setStatusState(streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
          startAndBindAudioService(startIntent);
        }
        else
        {
          // overridePlayerType comes from the context menu's stream entry (always STREAM) or from
          // the preferred play mode; any other mode falls through to downloading.
          if (overridePlayerType == PlayerType.STREAM)
          {
            Intent startIntent = new Intent("com.solvovel.weymouthNT.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", trackIndex);
            startIntent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
            final int position = getSeekPosition();
            startIntent.putExtra("com.solvovel.weymouthNT.extra.SEEK_TO", position);
            audioCacheService.setProgress(trk.uri, position);
            boolean playing = (audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isPlayingFromCache());
            // The reverse of the cached case: STREAMING is shown unless the service already
            // reports playing this uri from the cache.
            setStatusState(playing ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
            startAndBindAudioService(startIntent);
          }
          else if (isDownloadable(trk.uri))
          {
            String currFile = trk.uri;
            if (currFile != null && currFile.length() > 0)
            {
              if (NetworkPolicy.isAllowed())
              {
                // The position is saved before the download starts, so playback after the download
                // can resume where the seek bar was.
                final int position = getSeekPosition();
                audioCacheService.setProgress(trk.uri, position);
                boolean started = audioCacheService.downloadFile(currFile, true);
                if (!started)
                {
                  Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                }
              }
              else
              {
                // NetworkPolicy refused the download; the toast reports external storage as
                // unavailable.
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
              }
            }
          }
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Exactly one of play and pause is visible, and the buttons container's click goes to the
   * matching listener. For example, pauseVisible true hides play, shows pause, and makes a tap on
   * the container pause playback.
   */
  private void setPlayPauseVisible(boolean pauseVisible)
  {
    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (buttonsView == null)
    {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null)
    {
      buttonsView.setOnClickListener(pauseVisible ? pauseClickListener : playClickListener);
    }
    if (playButton != null)
    {
      playButton.setVisibility(pauseVisible ? View.GONE : View.VISIBLE);
    }
    if (pauseButton != null)
    {
      pauseButton.setVisibility(pauseVisible ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * False without a cache service, or when the uri's status is QUEUED, DOWNLOADING, DOWNLOADED or
   * PLAYING; NONE and every other status count as downloadable.
   */
  private boolean isDownloadable(String fileName)
  {
    if (audioCacheService == null)
    {
      return false;
    }
    CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
    if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING) || (status == CacheItem.CacheStatus.DOWNLOADED) || (status == CacheItem.CacheStatus.PLAYING))
    {
      return false;
    }
    return true;
  }

  /**
   * Shows playlist item index. When the playlist or the item is missing it returns before
   * trackIndex changes, so the previous track stays on screen. Otherwise it fills the header,
   * restores the saved position and then refreshes the menus and the playback UI from the bound
   * services.
   */
  private void loadTrack(final int index)
  {
    if (playlist == null)
    {
      return;
    }
    AudioItem trk = playlist.getItem(index);
    if (trk == null)
    {
      return;
    }
    trackIndex = index;
    String trackTitle = trk.title;
    String trackText = trk.description;
    String trackDate = "";
    String trackPubDate = trk.pubDate;
    // A parseable pubDate becomes an abbreviated relative time, measured against now at minute
    // resolution; a pubDate that cannot be parsed is shown as it is, and an empty one hides the
    // date view.
    if ((trackPubDate != null) && (trackPubDate.length() > 0))
    {
      Date date = DateParser.parse(trackPubDate);
      Date now = new Date();
      if (date != null)
      {
        CharSequence relativeText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
        trackDate = relativeText.toString();
      }
      else
      {
        trackDate = trackPubDate;
      }
    }
    TextView txt = (TextView)findViewById(R.id.title_text);
    if (txt != null)
    {
      txt.setText(trackTitle);
    }
    TextView countText = (TextView)findViewById(R.id.track_text);
    if ((trackIndex != -1) && (playlist != null))
    {
      // Shown 1-based: trackIndex 0 in a playlist of 12 passes 1 and 12 to the x_of_y string.
      String str = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
      if (countText != null)
      {
        countText.setText(str);
        countText.setVisibility(View.VISIBLE);
      }
    }
    else if (countText != null)
    {
      countText.setVisibility(View.GONE);
    }
    TextView dateText = (TextView)findViewById(R.id.date_text);
    if ((trackDate != null) && (trackDate.length() > 0))
    {
      if (dateText != null)
      {
        dateText.setText(trackDate);
        dateText.setVisibility(View.VISIBLE);
      }
    }
    else if (dateText != null)
    {
      dateText.setVisibility(View.GONE);
    }
    TextView descText = (TextView)findViewById(R.id.description_text);
    if (descText != null)
    {
      // A null description is replaced by the no_description string; an empty one is shown as it
      // is.
      String desc = trackText != null ? trackText : getString(R.string.no_description);
      descText.setText(desc);
    }
    TextView heading = (TextView)findViewById(R.id.artist_heading);
    View line = findViewById(R.id.artist_line);
    TextView artistLabel = (TextView)findViewById(R.id.artist_text);
    // trackArtist starts out empty here, so the else branch hides the artist heading, line and
    // label.
    String trackArtist = "";
    if (trackArtist.length() > 0)
    {
      if (heading != null)
      {
        heading.setVisibility(View.VISIBLE);
      }
      if (line != null)
      {
        line.setVisibility(View.VISIBLE);
      }
      if (artistLabel != null)
      {
        artistLabel.setText(trackArtist);
        artistLabel.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (heading != null)
      {
        heading.setVisibility(View.GONE);
      }
      if (line != null)
      {
        line.setVisibility(View.GONE);
      }
      if (artistLabel != null)
      {
        artistLabel.setVisibility(View.GONE);
      }
    }
    updateStatus(trk.uri);
    // The download bar is hidden unless this uri is downloading, so a bar left over from another
    // track does not linger.
    boolean isDownloading = getCacheState(trk.uri) == CacheItem.CacheStatus.DOWNLOADING;
    if (!isDownloading)
    {
      hideDownloadProgress();
    }
    restoreProgress(trk.uri);
    // duration is in seconds and the seek bar counts milliseconds: an item with duration 1800 sets
    // the maximum to 1,800,000. A duration of 0 or less leaves the total time and maximum
    // unchanged.
    if (trk.duration > 0)
    {
      String ts = TimeFormatter.formatSeconds(trk.duration);
      setTotalTime(ts);
      if (getSeekBar() != null)
      {
        seekBar.setMax(trk.duration * 1000);
      }
    }
    // These run after trackIndex has changed, because each of them compares the new index with the
    // service's track and the cache status of the new uri.
    updateGotoItem();
    updateMenuItems();
    refreshPlaybackState();
    getActivityTitleForAnalytics();
    StringBuilder sb = new StringBuilder();
    sb.append("Podcast (");
    sb.append(Analytics.getAppName(this, analyticsId));
    sb.append(")");
  }

  /**
   * True whenever the service holds this playlist, whatever the track or playback state.
   */
  private boolean isPlaylistPlaying()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  private boolean isDownloading(String fileName)
  {
    if (audioCacheService == null)
    {
      return false;
    }
    CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
    return status == CacheItem.CacheStatus.DOWNLOADING;
  }

  /**
   * Compares with the playlist's own current index, which is the service's position when this
   * screen shares the service's playlist instance.
   */
  private boolean isCurrentTrack()
  {
    return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
  }

  private boolean isQueuedOrDownloading(String fileName)
  {
    if (audioCacheService == null)
    {
      return false;
    }
    CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
    return (status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING);
  }

  /**
   * True when the service holds this playlist and its trackIndex equals the shown one, whether it
   * is playing, paused or stopped.
   */
  private boolean isCurrentTrackPlaying()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex);
  }

  /**
   * getCurrentUri returns "" when no track is loaded, so the empty check keeps an empty file name
   * from matching that case.
   */
  private boolean isCurrentFile(String fileName)
  {
    return (fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentUri()));
  }

  /**
   * NONE when the cache service is not bound.
   */
  private CacheItem.CacheStatus getCacheState(String fileName)
  {
    CacheItem.CacheStatus status = audioCacheService != null ? audioCacheService
            .getStatus(fileName) : CacheItem.CacheStatus.NONE;
    return status;
  }

  /**
   * Pauses only when the service is on the shown track. The cache status is set to PAUSED before
   * the PAUSE action is sent, so the status is already PAUSED when the service's STATE_CHANGED
   * broadcast arrives.
   */
  private void pausePlayback()
  {
    boolean serviceOnShownTrack = (audioService != null) && (playlist != null) && ((playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex));
    if (serviceOnShownTrack)
    {
      if (audioCacheService != null)
      {
        audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
      }
      Intent startIntent = new Intent("com.solvovel.weymouthNT.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
      startService(startIntent);
    }
  }

  private int getSeekPosition()
  {
    int pos = getSeekBar() != null ? seekBar.getProgress() : 0;
    return pos;
  }

  private void setStatusMessage(String text)
  {
    if (statusTextView == null)
    {
      statusTextView = (TextView)findViewById(R.id.status_text);
    }
    if (statusTextView != null)
    {
      statusTextView.setText(text);
    }
  }

  /**
   * "" when there is no playlist or no item at trackIndex; callers rely on this through
   * isCurrentFile and the receivers' non-empty checks.
   */
  private String getCurrentUri()
  {
    if (playlist != null)
    {
      AudioItem trk = playlist.getItem(trackIndex);
      if (trk != null)
      {
        return trk.uri;
      }
    }
    return "";
  }

  /**
   * Without a bound cache service the status line is left untouched.
   */
  private void updateStatus(String fileName)
  {
    if (audioCacheService != null)
    {
      CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
      setStatusState(status);
    }
  }

  private void hideDownloadProgress()
  {
    if (this.downloadProgress == null)
    {
      downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
    }
    if (downloadProgress != null)
    {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  /**
   * Only a positive stored position is applied; 0 or a negative value leaves the seek bar and the
   * time text as they were.
   */
  private void restoreProgress(String fileName)
  {
    if (audioCacheService != null)
    {
      int progress = audioCacheService.getProgress(fileName);
      if ((progress > 0) && (getSeekBar() != null))
      {
        seekBar.setProgress(progress);
        String currentTime = TimeFormatter.formatMillis(progress);
        setCurrentTime(currentTime);
      }
    }
  }

  /**
   * Visible when the service holds this playlist but the playlist's current item differs from the
   * shown one; the options menu is invalidated only when the visibility actually changes.
   */
  private void updateGotoItem()
  {
    if (gotoCurrentTrackItem != null)
    {
      boolean visible = gotoCurrentTrackItem.isVisible();
      boolean shouldBeVisible = (audioService != null) && (trackIndex != -1) && (isPlaylistPlaying()) && (!isCurrentTrack());
      if (visible != shouldBeVisible)
      {
        gotoCurrentTrackItem.setVisible(shouldBeVisible);
        supportInvalidateOptionsMenu();
      }
    }
  }

  private void setTotalTime(String text)
  {
    if (timeTotalView == null)
    {
      timeTotalView = (TextView)findViewById(R.id.time_total);
    }
    if (timeTotalView != null)
    {
      timeTotalView.setText(text);
    }
  }

  /**
   * Keeps download, cancel and delete in step with the cache status of the shown uri, invalidating
   * the menu once at most. An uncached remote item with status NONE shows download; one that is
   * downloading shows cancel; a cached remote item shows only delete. Without a cache service or
   * playlist all three are hidden.
   */
  private void updateMenuItems()
  {
    boolean invalidateNeeded = false;
    if ((audioCacheService != null) && (playlist != null))
    {
      String currentUri = getCurrentUri();
      AudioItem trk = playlist.getItem(trackIndex);
      // Local files and assets are never downloadable, and neither is a remote item that is
      // already cached.
      boolean canDownload = (trk != null) && (trk.isRemote()) && (!audioCacheService.isFileAvailable(currentUri));
      if (downloadItem != null)
      {
        boolean downloadVisible = downloadItem.isVisible();
        boolean shouldBeDownloadable = (canDownload) && (isDownloadable(currentUri));
        if (downloadVisible != shouldBeDownloadable)
        {
          downloadItem.setVisible(shouldBeDownloadable);
          invalidateNeeded = true;
        }
      }
      if (cancelDownloadItem != null)
      {
        boolean cancelVisible = cancelDownloadItem.isVisible();
        boolean shouldBeDownloading = (canDownload) && (isDownloading(currentUri));
        if (cancelVisible != shouldBeDownloading)
        {
          cancelDownloadItem.setVisible(shouldBeDownloading);
          invalidateNeeded = true;
        }
      }
      if (deleteItem != null)
      {
        boolean deleteVisible = deleteItem.isVisible();
        // Delete applies only to remote items whose file is available in the cache.
        boolean shouldBeDeletable = (trk != null) && (trk.isRemote()) && (audioCacheService.isFileAvailable(getCurrentUri()));
        if (deleteVisible != shouldBeDeletable)
        {
          deleteItem.setVisible(shouldBeDeletable);
          invalidateNeeded = true;
        }
      }
    }
    else
    {
      if ((downloadItem != null) && (downloadItem.isVisible()))
      {
        downloadItem.setVisible(false);
        invalidateNeeded = true;
      }
      if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible()))
      {
        cancelDownloadItem.setVisible(false);
        invalidateNeeded = true;
      }
      if ((deleteItem != null) && (deleteItem.isVisible()))
      {
        deleteItem.setVisible(false);
        invalidateNeeded = true;
      }
    }
    if (invalidateNeeded)
    {
      supportInvalidateOptionsMenu();
    }
  }

  private void setCurrentTime(String text)
  {
    if (timeCurrentView == null)
    {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentView != null)
    {
      timeCurrentView.setText(text);
    }
  }

  /**
   * Reads the live state from the service and applies the same mapping as applyPlaybackState; it
   * does nothing before the service is connected.
   */
  private void refreshPlaybackState()
  {
    if (audioService == null)
    {
      return;
    }
    boolean playing = audioService.isPlaying();
    // Unlike setupSeekBar, this shows pause whenever the service is playing, even a track other
    // than the shown one.
    setPlayPauseVisible(playing);
    AudioService.PlaybackState state = audioService.getPlaybackState();
    if (state == AudioService.PlaybackState.Playing)
    {
      setupSeekBar();
      startBlink();
      String current = getCurrentUri();
      CacheItem.CacheStatus status = getStatusOrDefault(current, CacheItem.CacheStatus.PLAYING);
      setStatusState(status);
    }
    else if (state == AudioService.PlaybackState.Paused)
    {
      stopBlink();
      setStatusState(CacheItem.CacheStatus.PAUSED);
    }
    else if (state == AudioService.PlaybackState.Stopped)
    {
      resetSeekBar();
      startBlink();
      String current = getCurrentUri();
      CacheItem.CacheStatus status = getStatusOrDefault(current, CacheItem.CacheStatus.STOPPED);
      setStatusState(status);
    }
    else if (state == AudioService.PlaybackState.Preparing)
    {
      startBlink();
      if (playlist != null)
      {
        AudioItem trkItem = playlist.getItem(trackIndex);
        if ((trkItem != null) && (trkItem.isRemote()))
        {
          boolean downloaded = (audioCacheService != null) && (this.audioCacheService.isFileAvailable(trkItem.uri));
          if (!downloaded)
          {
            setStatusMessage(getString(R.string.buffering));
          }
        }
      }
    }
  }

  /**
   * Returns the seek bar to 0 and "0:00" without touching the stored progress of the uri.
   */
  private void resetSeekBar()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Always looks the seek bar up again, then fills it either from the service, when the service is
   * prepared on the shown track, or from the cache's stored position. After that it attaches the
   * drag listener and sets play/pause. It returns early with nothing changed before the audio
   * service connects.
   */
  private void setupSeekBar()
  {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if ((seekBar == null) || (audioService == null))
    {
      return;
    }
    boolean showProgress = (playlist != null) && ((playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex));
    // When active, the bar's maximum is the service's duration in milliseconds, which replaces the
    // duration*1000 value set by loadTrack.
    boolean active = (audioService.isPrepared()) && (showProgress);
    if (active)
    {
      int trackMax = audioService.getDuration();
      seekBar.setMax(trackMax);
      int progress = audioService.getCurrentPosition();
      if (progress > 0)
      {
        seekBar.setProgress(progress);
        String currentTime = TimeFormatter.formatMillis(progress);
        setCurrentTime(currentTime);
      }
      else
      {
        seekBar.setProgress(0);
        setCurrentTime("0:00");
      }
      int totalTime = audioService.getDuration();
      if (totalTime > 0)
      {
        String s = TimeFormatter.formatMillis(totalTime);
        setTotalTime(s);
      }
      else
      {
        setTotalTime("0:00");
      }
      // Starts the once-a-second progress loop; while paused the bar is filled once and not
      // refreshed.
      if (audioService.isPlaying())
      {
        seekBar.postDelayed(progressUpdater, 1000L);
      }
    }
    else
    {
      // Not on this track: the stored position of the shown uri is shown, so the bar remembers
      // where the listener left off in each episode.
      AudioItem trk = playlist != null ? playlist
              .getItem(trackIndex) : null;
      if ((audioCacheService != null) && (trk != null))
      {
        int progress = audioCacheService.getProgress(trk.uri);
        if (progress > 0)
        {
          seekBar.setProgress(progress);
          String currentTime = TimeFormatter.formatMillis(progress);
          setCurrentTime(currentTime);
        }
        else
        {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }
      else
      {
        seekBar.setProgress(0);
      }
    }
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        // Only user drags act. The service seeks only if it is on the shown track; otherwise the
        // new position is just stored as progress, and playEpisode later sends it as SEEK_TO.
        // Either way the time text follows the drag.
        if ((fromUser) && (audioService != null))
        {
          boolean showProgress = (playlist != null) && ((playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex));
          if (showProgress)
          {
            audioService.seekTo(progress);
          }
          String currentTime = TimeFormatter.formatMillis(progress);
          setCurrentTime(currentTime);
          if (audioCacheService != null)
          {
            audioCacheService.setProgress(getCurrentUri(), progress);
          }
        }
      }

      public final void onStartTrackingTouch(SeekBar seekBar)
      {
      }

      public final void onStopTrackingTouch(SeekBar seekBar)
      {
      }
    });
    // Pause is visible only while the service is playing this playlist's shown track; any other
    // state shows play.
    boolean pauseVisible = (audioService.isPlaying()) && (showProgress);
    setPlayPauseVisible(pauseVisible);
  }

  /**
   * Starts blinkController, which runs the blink runnable that toggles the current-time view.
   */
  private void stopBlink()
  {
    if (this.blinkController != null)
    {
      blinkController.start();
    }
  }

  /**
   * Stops blinkController and leaves the current-time view visible, so the view does not stay
   * hidden after a blink. It does nothing until setCurrentTime has found the view.
   */
  private void startBlink()
  {
    if ((this.blinkController != null) && (this.timeCurrentView != null))
    {
      blinkController.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  protected String getActivityTitleForAnalytics()
  {
    String s = getString(R.string.Podcast7149_activity_title);
    return s;
  }

  protected String getActivityTypeForAnalytics()
  {
    return "Podcast Episode";
  }

  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Class names read from the activity_000_classes string array resource.
   */
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  protected boolean isDetailActivity()
  {
    return true;
  }

  protected boolean isParentReachable()
  {
    // Delegates to the shared static helper with this activity and the string "material".
    boolean reachable = parentChecker.isParentReachable(this, "material");
    return reachable;
  }

  protected boolean isToolbarEnabled()
  {
    return true;
  }

  public void onBackPressed()
  {
    finish();
    super.onBackPressed();
  }

  /**
   * Handles the ids 11 to 19 added in onCreateContextMenu. Download entries fall back to DOWNLOAD
   * or DELETE intents for AudioCacheService when it is not bound. The entries that end with break
   * (download-and-play with a track, stream, play) reach the analytics call before returning true;
   * the rest return true directly.
   */
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    switch (menuItem.getItemId())
    {
      case 11:
        if (playlist != null)
        {
          AudioItem trk = playlist.getItem(trackIndex);
          if (trk != null)
          {
            // A new id is made for each download-and-play request and handed to
            // createPlayPendingIntent together with this playlist and track, so the PendingIntent
            // can open this episode for playback once the download completes.
            int downloadId = IdGenerator.nextId();
            PendingIntent pendingIntent = Podcast7149.createPlayPendingIntent(this, playlist, trackIndex, trk.title, downloadId);
            if (audioCacheService != null)
            {
              audioCacheService.downloadFileWithAutoplay(getCurrentUri(), false, true, pendingIntent);
            }
            else
            {
              Intent startCacheIntent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              startCacheIntent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", getCurrentUri());
              startCacheIntent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY", true);
              startCacheIntent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(startCacheIntent);
            }
            break;
          }
        }
        return true;
      case 12:
        if (audioCacheService != null)
        {
          audioCacheService.downloadFile(getCurrentUri(), false);
        }
        else
        {
          Intent startCacheIntent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          startCacheIntent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", getCurrentUri());
          startCacheIntent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY", false);
          startService(startCacheIntent);
        }
        return true;
      case 13:
        if (audioCacheService != null)
        {
          audioCacheService.cancelDownload(getCurrentUri());
        }
        return true;
      case 14:
        // Stream entry: forces STREAM, whatever the preferred play mode.
        playEpisode(PlayerType.STREAM);
        break;
      case 15:
        // Play entry: uses the play mode read from preferences in onStart.
        playEpisode(playerType);
        break;
      case 16:
        if (isCurrentTrackPlaying())
        {
          pausePlayback();
        }
        return true;
      case 17:
        if (isPlaylistPlaying())
        {
          Intent stopIntent = new Intent("com.solvovel.weymouthNT.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(stopIntent);
        }
        return true;
      case 18:
        // Rewind seeks the service to 0 and clears the stored progress of the playlist's current
        // item, which can differ from the shown one; the seek bar is reset only when the service
        // is on the shown track.
        if (isPlaylistPlaying())
        {
          audioService.seekTo(0);
          if ((audioCacheService != null) && (playlist != null))
          {
            AudioItem currentTrack = playlist.getCurrentItem();
            if (currentTrack != null)
            {
              audioCacheService.setProgress(currentTrack.uri, 0);
            }
          }
          if ((getSeekBar() != null) && (isCurrentTrackPlaying()))
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;
      case 19:
        if (audioCacheService != null)
        {
          audioCacheService.deleteCachedFile(getCurrentUri());
        }
        else
        {
          Intent startCacheIntent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          startCacheIntent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", getCurrentUri());
          startService(startCacheIntent);
        }
        return true;
      default: return super.onContextItemSelected(menuItem);
    }
    getActivityTitleForAnalytics();
    return true;
  }

  /**
   * Inflates the episode controls into their stub and registers the play, pause and buttons views
   * for the context menu, so a long press opens the audio menu. Services and receivers are set up
   * later, in onStart.
   */
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast7149_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.episode_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null)
      {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }
    if (buttonsView == null)
    {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null)
    {
      registerForContextMenu(buttonsView);
    }
    if (analyticsId == -1)
    {
      analyticsId = Analytics.getId(this, "com.solvovel.weymouthNT.Podcast7149");
    }
    // The restored index is stored here; playlist is only assigned in onStart, onNewIntent or a
    // service connection, so on a new instance it is onStart that loads this track.
    if (savedInstanceState != null)
    {
      trackIndex = savedInstanceState.getInt("Track");
      if ((playlist != null) && (trackIndex != -1))
      {
        loadTrack(trackIndex);
      }
    }
    if ((playlist != null) && (trackIndex == -1))
    {
      Intent intent = getIntent();
      if (intent != null)
      {
        int currentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast7149_PlaylistManager.getCurrentPlaylist();
        loadTrack(currentTrackIndex);
      }
    }
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // Volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // -1 makes applyTint use the toolbar theme colour until onToolbarSwatchReady supplies a title
    // colour.
    applyTint(-1);
  }

  /**
   * Builds the long-press menu from the cache status and playback state of the shown track. The
   * header is always set, but no entries are added unless the cache service is bound and a
   * playlist exists. Tracks that cannot be downloaded get play, pause and stop; downloadable
   * remote ones get download, cancel, stream, pause and stop. Rewind and delete are added for
   * both.
   */
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, view, menuInfo);
    if (menu == null)
    {
      return;
    }
    menu.setHeaderTitle(R.string.audio_context_menu_title);
    if ((audioCacheService == null) || (playlist == null))
    {
      return;
    }
    AudioItem trk = playlist.getItem(trackIndex);
    boolean canDownload = (trk != null) && (trk.isRemote()) && (!audioCacheService.isFileAvailable(getCurrentUri()));
    if (!canDownload)
    {
      // With no audio service, isCurrentTrackPlaying is false, so the first test short-circuits
      // and only Play is added.
      if (audioService == null)
      {
        if ((!isCurrentTrackPlaying()) || (!audioService.isPlaying()))
        {
          addMenuItem(menu, 15, R.string.audio_context_menu_play);
        }
      }
      else
      {
        if ((!isCurrentTrackPlaying()) || (!audioService.isPlaying()))
        {
          addMenuItem(menu, 15, R.string.audio_context_menu_play);
        }
        if ((isCurrentTrackPlaying()) && (audioService.isPlaying()))
        {
          addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        }
        if ((isCurrentTrackPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused())))
        {
          addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }
      }
    }
    else
    {
      // Download and download-and-play are offered together, and only while the static canDownload
      // flag is set and the uri is not queued, downloading, downloaded or playing.
      if ((Podcast7149_Episode.canDownload) && (isDownloadable(getCurrentUri())))
      {
        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
        addMenuItem(menu, 12, R.string.audio_context_menu_download);
      }
      if (isQueuedOrDownloading(getCurrentUri()))
      {
        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
      }
      boolean canPlay = false;
      if (audioCacheService != null)
      {
        String currFile = getCurrentUri();
        CacheItem.CacheStatus status = audioCacheService.getStatus(currFile);
        // Stream is offered unless the uri is already streaming, downloading, downloaded, playing
        // or paused.
        if ((status != CacheItem.CacheStatus.STREAMING) && (status != CacheItem.CacheStatus.DOWNLOADING) && (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING) && (status != CacheItem.CacheStatus.PAUSED))
        {
          canPlay = true;
        }
      }
      if (canPlay)
      {
        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
      }
      // When the audio service is not bound, isCurrentTrackPlaying is false, so these tests
      // short-circuit before audioService is used.
      if ((isCurrentTrackPlaying()) && (audioService.isPlaying()))
      {
        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
      }
      if ((isCurrentTrackPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused())))
      {
        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
      }
    }
    // Rewind appears only when the seek bar shows a position past 0.
    if ((seekBar != null) && (seekBar.getProgress() > 0))
    {
      addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
    }
    // audioCacheService is non-null here because of the early return above.
    boolean canDelete = audioCacheService.isFileAvailable(getCurrentUri());
    if (canDelete)
    {
      addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    }
  }

  /**
   * Keeps references to the goto, download, cancel and delete items, so updateGotoItem,
   * updateMenuItems and onPrepareOptionsMenu can toggle them later. Share is pinned to the action
   * bar with its own icon, or removed when sharing is disabled.
   */
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);
    if (shareEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(com.solvovel.weymouthNT.R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The base class finishes the menu; the inflater and the flag true are passed on, and its
    // result is returned.
    boolean result = super.onCreateOptionsMenu(inflater, menu, true);
    return result;
  }

  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    // Loads the banner again once the base class signals a delayed ad load.
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  public void onDestroy()
  {
    super.onDestroy();
  }

  /**
   * A new intent reuses this screen: the playlist is refreshed from the manager when it has one,
   * and a TRACK_INDEX of -1 or a missing extra keeps the shown track.
   */
  public void onNewIntent(Intent intent)
  {
    if (intent != null)
    {
      setIntent(intent);
      Playlist p = Podcast7149_PlaylistManager.getCurrentPlaylist();
      if (p != null)
      {
        playlist = p;
      }
      int currentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (currentTrackIndex != -1)
      {
        loadTrack(currentTrackIndex);
      }
    }
  }

  /**
   * Options menu actions. Download and delete fall back to intents for AudioCacheService when it
   * is not bound; stop acts only when the service holds this playlist.
   */
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    switch (menuItem.getItemId())
    {
      case R.id.stop:
        if (isPlaylistPlaying())
        {
          Intent stopIntent = new Intent("com.solvovel.weymouthNT.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(stopIntent);
        }
        break;
      case R.id.cancel_download:
        if (audioCacheService != null)
        {
          audioCacheService.cancelDownload(getCurrentUri());
        }
        break;
      case R.id.download:
        if (audioCacheService != null)
        {
          audioCacheService.downloadFile(getCurrentUri(), false);
        }
        else
        {
          Intent startCacheIntent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          startCacheIntent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", getCurrentUri());
          startCacheIntent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY", false);
          startService(startCacheIntent);
        }
        break;
      case R.id.delete:
        if (audioCacheService != null)
        {
          audioCacheService.deleteCachedFile(getCurrentUri());
        }
        else
        {
          Intent startCacheIntent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          startCacheIntent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", getCurrentUri());
          startService(startCacheIntent);
        }
        break;
      case R.id.goto_current_track:
        if (playlist != null)
        {
          // The playlist's current index is the track the service is on when this screen shares
          // the service's playlist; -1 shows a toast.
          int playingIdx = playlist.getCurrentIndex();
          if (playingIdx != -1)
          {
            loadTrack(playingIdx);
          }
          else
          {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.rewind:
        // Same behaviour as the context menu's rewind entry.
        if (isPlaylistPlaying())
        {
          audioService.seekTo(0);
          if ((audioCacheService != null) && (playlist != null))
          {
            AudioItem currentTrack = playlist.getCurrentItem();
            if (currentTrack != null)
            {
              audioCacheService.setProgress(currentTrack.uri, 0);
            }
          }
          if ((getSeekBar() != null) && (isCurrentTrackPlaying()))
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        break;
      case R.id.preferences:
        Intent intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        break;
      // Shares "title (author, album, date) uri", with missing parts and their commas left out.
      // With no playlist the activity title is shared instead.
      case R.id.share:
        String url = "";
        String stationName = getTitle().toString();
        if (playlist != null)
        {
          AudioItem trackItem = playlist.getItem(trackIndex);
          if (trackItem != null)
          {
            String podcastName = trackItem.title;
            String author = trackItem.artist;
            String album = trackItem.album;
            String pubDate = trackItem.pubDate;
            boolean hasAuthor = (author != null) && (author.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasPubDate = (pubDate != null) && (pubDate.length() > 0);
            if ((hasAuthor) || (hasAlbum) || (hasPubDate))
            {
              StringBuilder name = new StringBuilder();
              name.append(podcastName);
              name.append(" (");
              if (hasAuthor)
              {
                name.append(author);
                if (hasAlbum)
                {
                  name.append(", ");
                  name.append(album);
                }
                if (hasPubDate)
                {
                  Date date = DateParser.parse(pubDate);
                  if (date != null)
                  {
                    name.append(", ");
                    name.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                  }
                }
              }
              else if (hasAlbum)
              {
                name.append(album);
                if (hasPubDate)
                {
                  Date date = DateParser.parse(pubDate);
                  if (date != null)
                  {
                    name.append(", ");
                    name.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                  }
                }
              }
              else if (hasPubDate)
              {
                Date date = DateParser.parse(pubDate);
                if (date != null)
                {
                  name.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                }
              }
              name.append(")");
              podcastName = name.toString();
            }
            url = podcastName + " " + trackItem.uri;
          }
          stationName = url;
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // The share text is the listening_to string with stationName filled in.
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, stationName));
        startActivity(sendIntent);
        break;
      default:
        return super.onOptionsItemSelected(menuItem);
    }
    return true;
  }

  public void onPause()
  {
    super.onPause();
  }

  /**
   * Recomputes item visibility every time the menu is prepared. Goto is shown when the service
   * holds this playlist and its current index is set and differs from the shown one. Unlike
   * updateMenuItems, cancel is shown for queued downloads as well as running ones, and the
   * download items also depend on the static canDownload flag.
   */
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    if (gotoCurrentTrackItem != null)
    {
      if ((playlist != null) && (audioService != null))
      {
        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int playingIdx = playlist.getCurrentIndex();
        boolean canGotoPlayingTrack = (playingThisPlaylist) && (playingIdx != -1) && (playingIdx != trackIndex);
        gotoCurrentTrackItem.setVisible(canGotoPlayingTrack);
      }
      else
      {
        gotoCurrentTrackItem.setVisible(false);
      }
    }
    if ((canDownload) && (audioCacheService != null) && (playlist != null))
    {
      String currentUri = getCurrentUri();
      AudioItem trk = playlist.getItem(trackIndex);
      boolean canDownload = (trk != null) && (trk.isRemote()) && (!audioCacheService.isFileAvailable(currentUri));
      if (downloadItem != null)
      {
        boolean shouldBeVisible = (canDownload) && (isDownloadable(currentUri));
        downloadItem.setVisible(shouldBeVisible);
      }
      if (cancelDownloadItem != null)
      {
        boolean shouldBeVisible = (canDownload) && (isQueuedOrDownloading(currentUri));
        cancelDownloadItem.setVisible(shouldBeVisible);
      }
      if (deleteItem != null)
      {
        boolean shouldBeVisible = (trk != null) && (trk.isRemote()) && (audioCacheService.isFileAvailable(getCurrentUri()));
        deleteItem.setVisible(shouldBeVisible);
      }
    }
    else
    {
      if (downloadItem != null)
      {
        downloadItem.setVisible(false);
      }
      if (cancelDownloadItem != null)
      {
        cancelDownloadItem.setVisible(false);
      }
      if (deleteItem != null)
      {
        deleteItem.setVisible(false);
      }
    }
    boolean result = super.onPrepareOptionsMenu(menu);
    return result;
  }

  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  public void onResume()
  {
    super.onResume();
  }

  /**
   * trackIndex is read back from "Track" in onCreate.
   */
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putInt("Track", trackIndex);
  }

  /**
   * Fetches the shared playlist, then loads the saved index or the intent's TRACK_INDEX, and binds
   * both services. The audio service is bound, not started, here; playEpisode starts it. The
   * bind-requested flags stop a second bind before onServiceConnected has run.
   */
  public void onStart()
  {
    super.onStart();
    if (playlist == null)
    {
      playlist = Podcast7149_PlaylistManager.getCurrentPlaylist();
    }
    if (playlist != null)
    {
      if (trackIndex != -1)
      {
        loadTrack(trackIndex);
      }
      else
      {
        Intent intent = getIntent();
        if (intent != null)
        {
          int currentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if (currentTrackIndex != -1)
          {
            loadTrack(currentTrackIndex);
          }
        }
      }
    }
    // The play mode is reread each time the screen becomes visible, so a change made in
    // PodcastPreferences applies on return.
    playerType = PodcastPreferences.getDefaultPlayMode(this);
    if ((!audioServiceBound) && (!audioServiceBindRequested))
    {
      audioServiceBindRequested = true;
      // The START action is used only to bind here; the service is not started until playEpisode
      // calls startAndBindAudioService.
      Intent startIntent = new Intent("com.solvovel.weymouthNT.audio.action.START", null, getApplicationContext(), AudioService.class);
      startIntent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
      bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if ((!cacheServiceBound) && (!cacheServiceBindRequested))
    {
      cacheServiceBindRequested = true;
      Intent startCacheIntent = new Intent("com.solvovel.weymouthNT.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      // The cache service is started and bound; BIND_IMPORTANT raises the priority of the bound
      // service while this screen holds the binding.
      startService(startCacheIntent);
      bindService(startCacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if ((cacheServiceBound) && (audioCacheService != null))
    {
      // Already bound from an earlier start: the caches are reloaded at once, because
      // onServiceConnected will not run again to load them.
      audioCacheService.loadCache("audio_cache.dat");
      audioCacheService.loadAndMerge("Podcast7149_cache.dat");
    }
    // The receivers are created and registered when their field is null; onStop unregisters them
    // and clears the fields, so each start registers them once.
    if (audioServiceReceiver == null)
    {
      IntentFilter iff = new IntentFilter("com.solvovel.weymouthNT.broadcast.STATE_CHANGED");
      iff.addAction("com.solvovel.weymouthNT.broadcast.NOW_PLAYING_TEXT_CHANGED");
      iff.addAction("com.solvovel.weymouthNT.broadcast.POSITION_CHANGED");
      iff.addAction("com.solvovel.weymouthNT.broadcast.TRACK_CHANGED");
      iff.addAction("com.solvovel.weymouthNT.broadcast.ERROR");
      iff.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        localBroadcastManager.registerReceiver(audioServiceReceiver, iff);
      }
    }
    if (fileDownloaderReceiver == null)
    {
      IntentFilter iff = new IntentFilter("com.solvovel.weymouthNT.FileDownloader.broadcast.DOWNLOADED");
      iff.addAction("com.solvovel.weymouthNT.FileDownloader.broadcast.PROGRESS");
      iff.addAction("com.solvovel.weymouthNT.FileDownloader.broadcast.CANCELLED");
      iff.addAction("com.solvovel.weymouthNT.FileDownloader.broadcast.ERROR");
      iff.addCategory("android.intent.category.DEFAULT");
      fileDownloaderReceiver = new FileDownloaderReceiver();
      if (fileDownloaderReceiver != null)
      {
        localBroadcastManager.registerReceiver(fileDownloaderReceiver, iff);
      }
    }
    if (audioCacheServiceReceiver == null)
    {
      IntentFilter iff = new IntentFilter("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADED");
      iff.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.STATUS_CHANGE");
      iff.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.LOADED");
      iff.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADING");
      iff.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.ALREADY_IN_CACHE");
      iff.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.DELETED");
      iff.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.CANCELLED");
      iff.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.ERROR");
      iff.addCategory("android.intent.category.DEFAULT");
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      if (audioCacheServiceReceiver != null)
      {
        localBroadcastManager.registerReceiver(audioCacheServiceReceiver, iff);
      }
    }
    // Does nothing until the audio service connects; onServiceConnected calls it again then.
    setupSeekBar();
  }

  public void onStop()
  {
    super.onStop();
    // The cache is saved before unbinding, while audioCacheService still points to the service.
    AudioCacheService.requestSaveCache(this, audioCacheService);
    if ((audioServiceBound) || (audioServiceBindRequested))
    {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      audioServiceBindRequested = false;
      audioService = null;
    }
    if ((cacheServiceBound) || (cacheServiceBindRequested))
    {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      cacheServiceBindRequested = false;
      audioCacheService = null;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (fileDownloaderReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }
    if (audioCacheServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }
    // Cached view references are dropped; getSeekBar, setStatusState and setStatusMessage look
    // them up again after a restart.
    statusTextView = null;
    seekBar = null;
  }

  /**
   * siteColor -1 leaves the backgrounds alone; any other value colours the controls and episode
   * header like the toolbar. titleColor is passed on to applyTint, where -1 selects the theme
   * colour.
   */
  protected void onToolbarSwatchReady(int siteColor, int titleColor)
  {
    if (siteColor != -1)
    {
      toolbarColor = siteColor;
      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null)
      {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
      LinearLayout episodeHeaderLayout = (LinearLayout)findViewById(R.id.episode_header);
      if (episodeHeaderLayout != null)
      {
        episodeHeaderLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyTint(titleColor);
  }

  protected void setContentView()
  {
    setContentView(R.layout.audio_episode_main);
  }

  final class PauseClickListener implements View.OnClickListener
  {
    public final void onClick(View arg0)
    {
      pausePlayback();
    }
  }

  /**
   * Plays with the preferred mode, like the context menu's play entry.
   */
  final class PlayClickListener implements View.OnClickListener
  {
    public final void onClick(View arg0)
    {
      playEpisode(playerType);
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Handles AudioService broadcasts. State changes are applied only when they concern the track
   * shown here; position changes only when they concern the shown uri; a track change reloads the
   * view only when the service holds this playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
    }

    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.solvovel.weymouthNT.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.solvovel.weymouthNT.extra.STATE");
        int playerType = intent.getIntExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 0);
        AudioItem currentTrack = intent.getParcelableExtra("com.solvovel.weymouthNT.extra.CURRENT_ITEM");
        // The state is applied only for player type 2, when the playlist's current index is the
        // shown one and the broadcast's current item matches the playlist's current item. In every
        // other case the controls are reset to an idle look.
        boolean safeToLoadTrack = (playerType == 2) && (playlist != null) && (currentTrack != null) && (playlist.getCurrentIndex() == trackIndex) && (currentTrack.isSameAs(playlist.getCurrentItem()));
        if (safeToLoadTrack)
        {
          // The STATE extra must be the name of a PlaybackState constant, since valueOf is applied
          // to it.
          applyPlaybackState(AudioService.PlaybackState.valueOf(state));
          if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
          {
            updateGotoItem();
          }
        }
        else
        {
          resetSeekBar();
          setPlayPauseVisible(false);
          startBlink();
        }
      }
      else if ("com.solvovel.weymouthNT.broadcast.POSITION_CHANGED".equals(action))
      {
        String fileName = intent.getStringExtra("com.solvovel.weymouthNT.extra.FILE");
        boolean currentFile = isCurrentFile(fileName);
        if (currentFile)
        {
          // The position is shown on the seek bar and also stored as the uri's progress, so it is
          // restored the next time the episode is opened.
          int position = intent.getIntExtra("com.solvovel.weymouthNT.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null)
          {
            seekBar.setProgress(position);
            String currentTime = TimeFormatter.formatMillis(position);
            setCurrentTime(currentTime);
          }
          if (audioCacheService != null)
          {
            audioCacheService.setProgress(fileName, position);
          }
        }
      }
      else if ("com.solvovel.weymouthNT.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // Ignored on this screen.
      }
      else if ("com.solvovel.weymouthNT.broadcast.TRACK_CHANGED".equals(action))
      {
        int newTrackIndex = intent.getIntExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", -1);
        // A change to the shown index itself needs no reload; a change in a playlist this screen
        // is not showing is ignored.
        if ((newTrackIndex != trackIndex) && (isPlaylistPlaying()))
        {
          loadTrack(newTrackIndex);
        }
      }
      else if ("com.solvovel.weymouthNT.broadcast.ERROR".equals(action))
      {
        if (audioService != null)
        {
          setStatusState(CacheItem.CacheStatus.ERROR);
        }
      }
    }
  }

  /**
   * Handles AudioCacheService broadcasts whose FROM_URI or FILE extra matches the shown uri
   * (LOADED checks the cache file name instead). DOWNLOADED and ALREADY_IN_CACHE share the last
   * branch, because the middle condition excludes both of them.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver()
    {
    }

    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.solvovel.weymouthNT.AudioCache.broadcast.LOADED".equals(action))
      {
        String cacheFileName = intent.getStringExtra("com.solvovel.weymouthNT.extra.FILENAME");
        // Only the two cache files this screen loads trigger a menu refresh.
        boolean isPodcastCache = (cacheFileName != null) && ((cacheFileName.equals("audio_cache.dat")) || (cacheFileName.equals("Podcast7149_cache.dat")));
        if (isPodcastCache)
        {
          updateMenuItems();
        }
      }
      else if ("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADING".equals(action))
      {
        String fileName = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
        boolean currentFile = (fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentUri()));
        if (currentFile)
        {
          updateMenuItems();
        }
      }
      else if ((!"com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADED".equals(action)) && (!"com.solvovel.weymouthNT.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
      {
        if ("com.solvovel.weymouthNT.AudioCache.broadcast.DELETED".equals(action))
        {
          String fileName = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
          boolean currentFile = (fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentUri()));
          if (currentFile)
          {
            // "Deleted" stays visible for 4.5 seconds; then the status is rebuilt from the player
            // state, or from the cache status when the service is idle or not bound, and the menu
            // is refreshed.
            setStatusMessage(context.getString(R.string.status_deleted));
            if (handler != null)
            {
              handler.postDelayed(new Runnable()
              {
                public final void run()
                {
                  if (audioService != null)
                  {
                    if (audioService.isPlaying())
                    {
                      setStatusState(CacheItem.CacheStatus.PLAYING);
                    }
                    else if (audioService.isPaused())
                    {
                      setStatusState(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (audioCacheService != null)
                    {
                      CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentUri());
                      setStatusState(status);
                    }
                  }
                  else if (audioCacheService != null)
                  {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentUri());
                    setStatusState(status);
                  }
                  updateMenuItems();
                }
              }, 4500L);
            }
            Toast.makeText(Podcast7149_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
          }
        }
        else if ("com.solvovel.weymouthNT.AudioCache.broadcast.CANCELLED".equals(action))
        {
          String fileName = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
          boolean currentFile = (fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentUri()));
          if (currentFile)
          {
            setStatusState(CacheItem.CacheStatus.CANCELLED);
            updateMenuItems();
          }
        }
        else if ("com.solvovel.weymouthNT.AudioCache.broadcast.ERROR".equals(action))
        {
          String fileName = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
          boolean currentFile = (fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentUri()));
          if (currentFile)
          {
            String errorMessage = intent.getStringExtra("com.solvovel.weymouthNT.extra.ERROR_MESSAGE");
            boolean hasError = (errorMessage != null) && (errorMessage.length() > 0);
            if (hasError)
            {
              setStatusMessage(context.getString(R.string.error_message, errorMessage));
            }
            else
            {
              setStatusState(CacheItem.CacheStatus.ERROR);
            }
            updateMenuItems();
          }
        }
        else if ("com.solvovel.weymouthNT.AudioCache.broadcast.STATUS_CHANGE".equals(action))
        {
          // STATUS_CHANGE names its file in the FILE extra, not in FROM_URI as the other cache
          // broadcasts do.
          String fileName = intent.getStringExtra("com.solvovel.weymouthNT.extra.FILE");
          boolean changedCurrentFile = (fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentUri()));
          if (changedCurrentFile)
          {
            String statusName = intent.getStringExtra("com.solvovel.weymouthNT.extra.STATUS");
            if (statusName != null)
            {
              // The STATUS extra must be the name of a CacheStatus constant; a missing extra is
              // ignored.
              CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
              setStatusState(status);
              updateMenuItems();
            }
          }
        }
      }
      else
      {
        String fileName = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
        boolean currentFile = (fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentUri()));
        if (currentFile)
        {
          // The file is now cached, so the progress bar is hidden and updateMenuItems swaps
          // download and cancel for delete.
          hideDownloadProgress();
          updateMenuItems();
          setStatusState(CacheItem.CacheStatus.DOWNLOADED);
          if ((audioCacheService != null) && (playlist != null))
          {
            // The service's position is saved together with the DOWNLOADED status. Unless the
            // audio service is playing or paused on this track the position is -1, and only the status is changed.
            int progress = (isCurrentTrackPlaying()) ? audioService.getCurrentPosition() : -1;
            if (progress != -1)
            {
              audioCacheService.setProgressWithStatus(fileName, progress, CacheItem.CacheStatus.DOWNLOADED);
            }
            else
            {
              audioCacheService.setStatus(fileName, CacheItem.CacheStatus.DOWNLOADED);
            }
          }
        }
      }
    }
  }

  /**
   * Handles FileDownloader broadcasts for the shown uri: progress updates the status text and the
   * download bar, while cancellation and errors hide the bar. Each handled broadcast refreshes the
   * menu items.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    public FileDownloaderReceiver()
    {
    }

    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.solvovel.weymouthNT.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String fileName = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
        boolean currentFile = (fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentUri()));
        if (currentFile)
        {
          long progressBytes = intent.getLongExtra("com.solvovel.weymouthNT.extra.PROGRESS_BYTES", 0L);
          long totalBytes = intent.getLongExtra("com.solvovel.weymouthNT.extra.TOTAL_BYTES", 0L);
          // With a known total size, the message shows progress against the total and the bar is
          // scaled by toProgressValue. Without one (totalBytes 0) only the downloaded size is
          // shown, and the bar is left as it is.
          if (totalBytes > 0L)
          {
            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
            int progressKb = TimeFormatter.toProgressValue(progressBytes);
            int totalKb = TimeFormatter.toProgressValue(totalBytes);
            if (downloadProgress == null)
            {
              downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
            }
            if (downloadProgress != null)
            {
              downloadProgress.setMax(totalKb);
              downloadProgress.setProgress(progressKb);
              // The bar hides itself once progress reaches the total; for example, equal progress
              // and total values make it GONE.
              boolean complete = progressKb >= totalKb;
              downloadProgress.setVisibility(complete ? View.GONE : View.VISIBLE);
            }
          }
          else
          {
            setStatusMessage(TimeFormatter.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
          }
          updateMenuItems();
        }
      }
      else if ("com.solvovel.weymouthNT.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String fileName = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
        boolean currentFile = (fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentUri()));
        if (currentFile)
        {
          setStatusState(CacheItem.CacheStatus.CANCELLED);
          hideDownloadProgress();
          updateMenuItems();
        }
      }
      else if ("com.solvovel.weymouthNT.FileDownloader.broadcast.ERROR".equals(action))
      {
        String fileName = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
        boolean currentFile = (fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentUri()));
        if (currentFile)
        {
          String errorMessage = intent.getStringExtra("com.solvovel.weymouthNT.extra.ERROR_MESSAGE");
          boolean hasError = (errorMessage != null) && (errorMessage.length() > 0);
          if (hasError)
          {
            setStatusMessage(context.getString(R.string.error_message, errorMessage));
          }
          else
          {
            setStatusState(CacheItem.CacheStatus.ERROR);
          }
          hideDownloadProgress();
          updateMenuItems();
        }
      }
    }
  }
}
