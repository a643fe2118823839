/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, stream, download or
 * delete its audio. In onStart the screen binds to AudioService for playback and to
 * AudioCacheService for cached files and saved positions, and it registers three local broadcast
 * receivers. Those receivers feed playback state, position, track changes, download progress and
 * cache events back into the views. onStop saves the cache, unbinds both services and unregisters
 * the receivers. The displayed episode is identified by playlist plus trackIndex, and most
 * decisions compare that pair with the service's playlist and trackIndex to tell whether this
 * episode is the one playing.
 */
package com.solvovel.weymouthNT;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

import com.solvovel.weymouthNT.AudioService.PlaybackState;
import com.solvovel.weymouthNT.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Either service reference may be null at any moment: before its connection callback runs, after a
 * disconnect, or after onStop. Nearly every helper checks for that first and then falls back to a
 * default status, a hidden menu item or an intent sent to the service.
 */
public class Podcast7147_Episode extends AndromoActivity {
	/**
	 * Gates the download entries in both the context menu and onPrepareOptionsMenu. Because it is
	 * static, one value is shared by every instance of this screen.
	 */
	private static boolean canDownload = true;
	/**
	 * Shared by every instance; isParentReachable delegates to it with the "material" style name.
	 */
	private static AndromoActivity.ActivityHelper reachabilityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * -1 means the analytics id has not been looked up yet. onCreate fetches it once and showTrack
	 * passes it to Analytics.getAppName.
	 */
	int analyticsId = -1;

	/**
	 * Holds the toolbar swatch background, which onToolbarSwatchReady copies onto the controls
	 * area and the episode header.
	 */
	private int headerColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View controlsView;

	private Playlist playlist;
	/**
	 * -1 means no episode is shown. showTrack sets it only after finding an item at the new index,
	 * and onSaveInstanceState stores it under "Track" so onCreate can read it back.
	 */
	private int trackIndex = -1;
	/**
	 * Set by audioConnection and cleared on disconnect or in onStop; code here also writes its
	 * playerType and trackIndex fields are read to match tracks.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheConnection; supplies per-URL CacheStatus, saved positions in milliseconds and
	 * file availability for downloaded episodes.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Each receiver field is non-null only between registration in onStart and unregistration in
	 * onStop, which keeps every receiver from being registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;

	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem gotoTrackItem;
	private MenuItem deleteItem;

	private ProgressBar downloadProgress;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private SeekBar seekBar;
	private TextView statusText;

	private boolean shareEnabled = true;
	/**
	 * audioBound becomes true only once the connection callback gets a live service. audioBinding
	 * is true from bindService until onStop, so onStart does not bind again while a bind is
	 * pending. onStop unbinds when either flag is set.
	 */
	private boolean audioBound;
	private boolean cacheBound;
	private boolean audioBinding;
	private boolean cacheBinding;

	/**
	 * Replaced in onStart by the user's default play mode. In playTrack it decides whether a
	 * remote episode that is not cached is streamed (STREAM) or downloaded first.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Used only to restore the status label 4500 ms after a cached file is reported deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Flipped on every blink tick, so consecutive ticks alternate the current-time text between
	 * VISIBLE and INVISIBLE.
	 */
	private boolean blinkVisible;
	/**
	 * Starts as a translucent white default and is replaced in applyColors by the theme or swatch
	 * accent. It tints the play and pause icons and colours the time, status, track and date
	 * texts.
	 */
	private int highlightColor = 0xDFFFFFFF;

	/**
	 * Looks the view up lazily and caches it. onStop clears the cache, so the first call after a
	 * restart looks it up again. Callers that get a non-null result then use the seekBar field
	 * directly.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);

		return seekBar;
	}

	/**
	 * The cache's own status wins unless it is NONE. For example, if the cache reports DOWNLOADED
	 * while the service plays, the label reads DOWNLOADED rather than PLAYING. With no cache
	 * service the status counts as NONE, so the fallback is used.
	 */
	private CacheStatus resolveStatus(String url, CacheStatus fallback)
	{
		CacheStatus status = (audioCacheService != null) ? audioCacheService.getStatus(url)
				: CacheStatus.NONE;
		return status != CacheStatus.NONE ? status : fallback;
	}

	private final ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {

			// If the binder's reference yields null, the method returns before audioBound is set.
			// audioBinding stays true, so onStart will not try another bind until onStop resets
			// it.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			if (audioService == null)
				return;
			audioBound = true;
			// Runs before the playlist reconciliation below, so the seek bar first reflects
			// whatever the service was already doing.
			updateProgressUI();
			// Prefer the service's current playlist while the Activity keeps trackIndex
			if (playlist != null) {
				// A non-empty service playlist is either adopted, when it is the same list, or
				// replaced by ours only if the service is idle. An empty or null service playlist
				// is always replaced.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// If service already has the same playlist, don't override
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Adopting the service's instance makes getCurrentIndex, getCurrentItem
						// and playbackState on this screen read the very object the service
						// advances.
						playlist = servicePlaylist;
					} else {
						// Only override if the service isn't actively Preparing/Playing/Paused
						PlaybackState st = servicePlaylist.playbackState;
						// A service that is Preparing, Playing or Paused keeps its own playlist.
						// Any other state lets this screen hand over its playlist and set the
						// service's playerType to 2, the same constant every intent here carries
						// as PLAYER_TYPE.
						if (st == PlaybackState.Preparing || st == PlaybackState.Playing || st == PlaybackState.Paused) {
							// do not override playlist
						} else {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				} else {
					// No playlist on service; assign ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Rebuilds the options menu, since the goto-current-track item depends on the
				// service's playlist.
				supportInvalidateOptionsMenu();
				if(audioService != null) {
					// When the service is paused on the track this screen shows, the blink
					// controller is stopped so the paused position stays visible.
					if(playlist.getCurrentIndex() == trackIndex && audioService.getPlaybackState() == PlaybackState.Paused) {
						// Paused playlist
						AudioItem item = playlist.getCurrentItem();
						if(item != null && item.isSameAs(audioService.getCurrentItem()))
							stopProgressUpdates();
					}
				}
			} else {
				// No current playlist; if service has one for this episode class, use it
				Playlist servicePlaylist = audioService.getPlaylist();
				// This screen has no playlist yet, so it takes the service's playlist when the
				// service runs player type 2. The playlist must also name this class, either
				// exactly through detailActivityClassName or by containing classNameFragment. The
				// episode shown is then the service's current one.
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String cls = Podcast7147_Episode.this.getClass().getName();
					if (cls.equals(servicePlaylist.detailActivityClassName) || cls.contains(servicePlaylist.classNameFragment)) {
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag and reference are cleared here; audioBinding is left for onStop,
			// so onStart does not rebind after a disconnect.
			audioBound = false;
			audioService = null;
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			// cacheBound is set before the null check, so onStart will not bind again even when
			// the reference came back null.
			cacheBound = true;
			if(audioCacheService != null) {
				// load the cache
				audioCacheService.loadCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast7147_cache.dat");
				if(playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if(item != null) {
						updateStatus(item.uri);
						// The saved position is restored only when the service is not playing this
						// exact track. When it is, updateProgressUI and the position broadcasts
						// supply the live value instead.
						boolean playingThisTrack = playlist != null &&  audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;

						if(!playingThisTrack) {
							restoreProgress(item.uri);
						}
					}
					// Download, cancel and delete visibility depends on cache status, which has
					// only just become available.
					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};


    /**
     * BlinkController drives this runnable while progress updates are started; each run toggles
     * the current-time text's visibility.
     */
    private final BlinkController blinkController = new BlinkController(new Runnable() {
        @Override public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v)
		{
			// Uses the preferred play mode read in onStart, unlike context item 14, which always
			// streams.
			playTrack(playerType);
			getActivityTitleForAnalytics();
		}

	}

	private final PlayClickListener playClickListener = new PlayClickListener();

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}

	}
	private final PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Skips ids already present. Some ids are added by more than one branch of
	 * onCreateContextMenu, and this keeps each from appearing twice.
	 */
	private static void addContextMenuItem(ContextMenu menu, int id, int titleRes)
	{
		if (menu.findItem(id) == null)
			menu.add(0, id, 0, titleRes);
	}

	/**
	 * True only when the service is bound, holds the same playlist and sits on the displayed
	 * index. Example: service on index 3 of the same playlist while this screen shows index 5
	 * gives false.
	 */
	private boolean isPlayingCurrentTrack()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}

	/**
	 * Same playlist test as isPlayingCurrentTrack, but any track counts.
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Returns the bar position in milliseconds, or 0 without a bar. Every PLAY intent sends this
	 * as its SEEK_TO resume point.
	 */
	private int getSeekPosition()
	{
		SeekBar sb = getSeekBar();
		return sb != null ? sb.getProgress() : 0;
	}

	/**
	 * Null or empty URLs never match, so broadcasts that lack a file extra are ignored.
	 */
	private boolean isCurrentFile(String url)
	{
		return url != null && url.length() > 0 && url.equals(getCurrentFile());
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex. Callers then hand "" to the
	 * cache service or compare against it.
	 */
	private String getCurrentFile()
	{
		if (playlist != null) {
			AudioItem item = this.playlist.getItem(this.trackIndex);
			return item != null ? item.uri : "";
		}
		return "";
	}

	/**
	 * Compares the playlist's own current index, the one playback advances, with the displayed
	 * index; updateGotoItem uses it.
	 */
	private boolean isCurrentTrack()
	{
		return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
	}

	private boolean isDownloading(String url)
	{
		if(audioCacheService == null)
			return false;

		CacheStatus status = audioCacheService.getStatus(url);
		return status == CacheStatus.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String url)
	{
		if(audioCacheService == null)
			return false;

		CacheStatus status = audioCacheService.getStatus(url);
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}

	/**
	 * Without a cache service nothing can be downloaded. Otherwise any status except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING allows it, for example NONE, CANCELLED or ERROR.
	 */
	private boolean canDownloadFile(String url)
	{
		if(audioCacheService == null)
			return false;

		CacheStatus status = audioCacheService.getStatus(url);
		return status != CacheStatus.QUEUED &&
				status != CacheStatus.DOWNLOADING &&
				status != CacheStatus.DOWNLOADED &&
				status != CacheStatus.PLAYING;
	}

	private CacheStatus getCacheStatus(String url)
	{
		return (audioCacheService != null) ? audioCacheService.getStatus(url) : CacheStatus.NONE;
	}

	/**
	 * Writes free text such as buffering, byte counts or error messages, bypassing the CacheStatus
	 * labels. The view is looked up lazily because onStop clears the cached reference.
	 */
	private void setStatusMessage(String s)
	{
		if(statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);

		if(statusText != null)
			statusText.setText(s);
	}

	/**
	 * STOPPED and READY blank the label; every other status shows its own localized label.
	 */
	private void setStatusText(CacheStatus status)
	{
		if(statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);

		if(statusText != null) {
			if(status == CacheStatus.STOPPED || status == CacheStatus.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}

	}

	private void updateStatus(String url)
	{
		if(audioCacheService != null)
			setStatusText(audioCacheService.getStatus(url));
	}

	/**
	 * The bar is shown again only by a PROGRESS broadcast from FileDownloaderReceiver.
	 */
	private void hideDownloadProgress()
	{
		if(downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

		if(downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * A saved position of 0 or less is ignored, so the bar keeps whatever value it had.
	 */
	private void restoreProgress(String url)
	{
		if(audioCacheService != null) {
			int progress = audioCacheService.getProgress(url);
			if(progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatMillis(progress));
			}
		}
	}

	/**
	 * Used when playback stops or when the service reports state for a different episode.
	 */
	private void resetSeekBar()
	{
		SeekBar sb = getSeekBar();
		if(sb != null)
			sb.setProgress(0);

		setCurrentTime("0:00");
	}

	private void setTotalTime(String s)
	{
		if(totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);

		if(totalTimeText != null)
			totalTimeText.setText(s);
	}

	private void setCurrentTime(String s)
	{
		if(currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		if(currentTimeText != null)
			currentTimeText.setText(s);
	}

	/**
	 * blinkController is final and set at construction. Blinking starts only once currentTimeText
	 * has been looked up, and the text is made visible at start.
	 */
	private void startProgressUpdates()
	{
		if(blinkController == null)
			return;

		if(currentTimeText != null) {
			blinkController.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void stopProgressUpdates()
	{
		if(blinkController == null)
			return;

		blinkController.stop();
	}

	/**
	 * Does nothing when there is no playlist or no item at index. trackIndex is assigned before
	 * the views and helpers run, because getCurrentFile, updateMenuItems and the playback checks
	 * all read it.
	 */
	private void showTrack(int index)
	{
		if(playlist == null)
			return;

		AudioItem item = playlist.getItem(index);
		if(item == null)
			return;

		trackIndex = index;
		String title = item.title;
		String description = item.description;
		String dateText = "";
		// A parsable date becomes an abbreviated relative span measured against now, with minute
		// resolution. A date DateParser cannot read is shown as the raw pubDate text, and no
		// pubDate hides the date view.
		if(item.pubDate != null && item.pubDate.length() > 0) {
			Date date = DateParser.parse(item.pubDate);
			Date now = new Date();
			if(date != null)
				dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				dateText = item.pubDate;
		}

		TextView titleView = (TextView)findViewById(R.id.title_text);
		if(titleView != null)
			titleView.setText(title);

		TextView trackView = (TextView)findViewById(R.id.track_text);
		if(trackIndex != -1 && playlist != null) {
			// The position is 1-based: trackIndex 0 in a 12-item playlist gives the arguments 1
			// and 12.
			String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if(trackView != null) {
				trackView.setText(trackString);
				trackView.setVisibility(View.VISIBLE);
			}
		} else if(trackView != null) {
			trackView.setVisibility(View.GONE);
		}

		TextView dateView = (TextView)findViewById(R.id.date_text);
		if(dateText != null && dateText.length() > 0) {
			if(dateView != null) {
				dateView.setText(dateText);
				dateView.setVisibility(View.VISIBLE);
			}
		} else if(dateView != null) {
			dateView.setVisibility(View.GONE);
		}

		TextView descriptionView = (TextView)findViewById(R.id.description_text);
		// A null description shows the no_description string instead.
		if(descriptionView != null)
			descriptionView.setText(description == null ? getString(R.string.no_description) : description);

		// The artist heading, divider line and text are toggled together as a group.
		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		if("".length() > 0) {
			if(artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if(artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if(artistText != null) {
				artistText.setText("");
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if(artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if(artistLine != null)
				artistLine.setVisibility(View.GONE);
			if(artistText != null)
				artistText.setVisibility(View.GONE);
		}

		updateStatus(item.uri);
		// Any progress bar left from another episode is hidden unless this episode is downloading
		// right now.
		if(getCacheStatus(item.uri) != CacheStatus.DOWNLOADING)
			hideDownloadProgress();

		// The saved position is restored before the duration is applied. item.duration is in
		// seconds and the bar works in milliseconds, so 1800 s gives a max of 1,800,000.
		restoreProgress(item.uri);
		if(item.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			if(getSeekBar() != null)
				seekBar.setMax(item.duration * 1000);
		}

		// Menu items are refreshed before the play state, so both follow the new trackIndex.
		updateGotoItem();
		updateMenuItems();
		refreshPlaybackState();
		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(Analytics.getAppName(this, analyticsId)).append(")");
	}

	/**
	 * The options menu is invalidated only when some item's visibility actually changes. Without a
	 * cache service or a playlist, all three download-related items are hidden.
	 */
	private void updateMenuItems()
	{
		boolean bInvalidate = false;

		if(audioCacheService == null || playlist == null) {
			if(downloadItem != null) {
				if(downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					bInvalidate = true;
				}
			}
			if(cancelDownloadItem != null  ) {
				if(cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					bInvalidate = true;
				}
			}
			if(deleteItem != null) {
				if(deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					bInvalidate = true;
				}
			}
		} else {
			String url = getCurrentFile();

			AudioItem item = this.playlist.getItem(this.trackIndex);
			// A remote item that is not already on disk can be downloaded or cancelled; a local or
			// cached one cannot.
			boolean canDL = item != null && item.isRemote() && !audioCacheService.isFileAvailable(url);

			if(downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean visible = canDL && canDownloadFile(url);
				if(isVisible != visible) {
					downloadItem.setVisible(visible);
					bInvalidate = true;
				}
			}

			if(cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				// Cancel is shown only while the status is DOWNLOADING.
				boolean visible = canDL && isDownloading(url);
				if(isVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					bInvalidate = true;
				}
			}

			if(deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				// Delete is offered for remote items whose file is already available in the cache.
				boolean visible = item != null && item.isRemote() && audioCacheService.isFileAvailable(getCurrentFile());

				if(isVisible != visible) {
					deleteItem.setVisible(visible);
					bInvalidate = true;
				}
			}
		}

		if(bInvalidate)
			supportInvalidateOptionsMenu();
	}

	/**
	 * The item is shown when the service plays this playlist but on another track, so the user can
	 * jump to the playing one. It is hidden when nothing is shown (trackIndex -1) or the shown
	 * track is current.
	 */
	private void updateGotoItem()
	{
		if(gotoTrackItem != null) {
			boolean isVisible = gotoTrackItem.isVisible();
			boolean visible = audioService != null &&
					trackIndex != - 1 &&
					isPlaylistActive() &&
					!isCurrentTrack();
			if(isVisible != visible) {
				gotoTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	// Update play state UI from the service state
	private void refreshPlaybackState()
	{
		// Uses the same state mapping as the STATE_CHANGED handler. Preparing shows buffering only
		// for a remote episode that is not cached, then returns without setting a status label.
		// Any state other than the four handled returns the same way.
		if(audioService == null)
			return;

		setPlayPauseVisibility(audioService.isPlaying());
		PlaybackState state = audioService.getPlaybackState();
		CacheStatus status;
		if (state == PlaybackState.Playing) {
			updateProgressUI();
			startProgressUpdates();
			// While playing, a cache status such as DOWNLOADED or STREAMING takes precedence over
			// the generic PLAYING label.
			status = resolveStatus(getCurrentFile(), CacheStatus.PLAYING);
		} else if (state == PlaybackState.Paused) {
			stopProgressUpdates();
			status = CacheStatus.PAUSED;
		} else if (state == PlaybackState.Stopped) {
			resetSeekBar();
			startProgressUpdates();
			status = resolveStatus(getCurrentFile(), CacheStatus.STOPPED);
		} else {
			if (state == PlaybackState.Preparing) {
				startProgressUpdates();
				if(playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isFileAvailable(item.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
			return;
		}
		setStatusText(status);
	}

	// Update progress UI from service state
	private void updateProgressUI()
	{
		// The view is looked up on every call rather than through getSeekBar, and the method does
		// nothing without it or without a bound service.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar == null || audioService == null)
			return;

		boolean playingThisTrack = playlist != null &&  playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
		// A prepared service on this exact track supplies the live duration and position, both in
		// milliseconds. In any other case the cache's saved position for the displayed item is
		// shown.
		if(audioService.isPrepared() && playingThisTrack) {
			seekBar.setMax(audioService.getDuration());
			int pos = audioService.getCurrentPosition();
			if (pos > 0) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.formatMillis(pos));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int dur = audioService.getDuration();
			setTotalTime(dur > 0 ? TimeFormatter.formatMillis(dur) : "0:00");
			boolean isPlaying = audioService.isPlaying();

			if( isPlaying) {
				// Starts the one-second progressUpdater loop, which keeps reposting itself while
				// the service plays.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {

			// not prepared
			AudioItem item = this.playlist != null ? this.playlist.getItem(this.trackIndex) : null;
			if(audioCacheService != null && item != null) {
				int progress = audioCacheService.getProgress(item.uri);
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}

		// Set up seek bar listener
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					boolean playingThisTrack = playlist != null &&  playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
					if(playingThisTrack)
						audioService.seekTo(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
					if(audioCacheService != null)
						audioCacheService.setProgress(getCurrentFile(), progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// No action needed
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// No action needed
			}
		});

		boolean isPlaying = audioService.isPlaying();
		// Pause is shown only when the service is playing and it is this track that plays.
		setPlayPauseVisibility(isPlaying && playingThisTrack);
	}

	/**
	 * Needs a playlist and a valid trackIndex. The playlist is pushed to the service and activated
	 * first, so the PLAY intent's TRACK_INDEX points into the right list. Local files and assets
	 * play at once, live streams and other non-remote items do nothing, and remote items need the
	 * cache service. Cached files play from disk, STREAM mode streams, and otherwise a download is
	 * started if policy and status allow.
	 */
	private void playTrack(PlayerType playerType)
	{
		if(playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		// Sync service state: internal player, playback source
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		AudioItem item = this.playlist.getItem(this.trackIndex);

		if(item == null)
			return;

		if (item.isLocalFile() || item.isAsset()) {
			Intent intent = new Intent("com.solvovel.weymouthNT.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);

			// The resume point is also written to the cache, so restoreProgress and the seek bar
			// agree if the screen is rebuilt before playback starts.
			int seekPosition = getSeekPosition();
			intent.putExtra("com.solvovel.weymouthNT.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null)
				audioCacheService.setProgress(item.uri, seekPosition);

			setStatusText(CacheStatus.PLAYING);
			startAudioService(intent);
			return;
		}

		// Reached only for items that are neither local files nor assets.
		if (item.type.isLiveStream() || !item.isRemote()) {
			return;
		}

		// downloadable
		if (audioCacheService == null) {
			// Without the cache service a remote episode cannot be checked for a local copy, so
			// playback is refused with a toast.
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}

		if(audioCacheService.isFileAvailable(item.uri) ) {
			// play using local player
			Intent intent = new Intent("com.solvovel.weymouthNT.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);

			int seekPosition = getSeekPosition();
			intent.putExtra("com.solvovel.weymouthNT.extra.SEEK_TO", seekPosition);
			audioCacheService.setProgress(item.uri, seekPosition);
			// A cached file that the service is still streaming for this URL is labelled STREAMING
			// rather than PLAYING.
			boolean streaming = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();

			setStatusText( streaming ? CacheStatus.STREAMING : CacheStatus.PLAYING);
			startAudioService(intent);
		} else {
			if(playerType == PlayerType.STREAM) {
				Intent intent = new Intent("com.solvovel.weymouthNT.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);

				int seekPosition = getSeekPosition();
				intent.putExtra("com.solvovel.weymouthNT.extra.SEEK_TO", seekPosition);
				audioCacheService.setProgress(item.uri, seekPosition);
				// The reverse case: streaming mode, but the service already plays this URL from
				// cache, so the label reads PLAYING.
				boolean playing = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache();

				setStatusText( playing ? CacheStatus.PLAYING : CacheStatus.STREAMING);
				startAudioService(intent);
			} else {
				// Download and play
				if (canDownloadFile(item.uri)) {
					String url = item.uri;
					if (url != null && url.length() > 0) {
						// When NetworkPolicy refuses, a toast is shown and nothing is queued. A
						// failed downloadFile call is also reported by toast.
						boolean bCanDownload = NetworkPolicy.isAllowed();
						if (bCanDownload) {
							int seekPosition = getSeekPosition();
							audioCacheService.setProgress(item.uri, seekPosition);
							if (!audioCacheService.downloadFile(url, true))
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						} else
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * startService comes first, so playback outlives this screen's binding. If not yet bound, the
	 * UI update is left to the connection callback, which calls updateProgressUI itself.
	 */
	private void startAudioService(Intent intent)
	{
		startService(intent);

		if(!audioBound) {
			// Bind to service if not already bound
			audioBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			return;
		}

		// Update UI state
		updateProgressUI();
	}

	/**
	 * Acts only when the service is playing this exact track. The cache entry is marked PAUSED
	 * before the PAUSE intent is sent.
	 */
	private void pausePlayback()
	{
		if(audioService == null || playlist == null)
			return;

		boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;

		if(!playingThisTrack)
			return;

		if(audioCacheService != null)
			audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);

		Intent intent = new Intent("com.solvovel.weymouthNT.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		startService(intent);

	}

	/**
	 * Exactly one of play and pause is visible. The controls container's click is routed to
	 * whichever action matches the current state.
	 */
	private void setPlayPauseVisibility(boolean playing)
	{
		// Find views if not already found
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (controlsView == null) {
			controlsView = findViewById(R.id.buttons);
		}

		// Switch the active click listener without recreating objects
		if (controlsView != null) {
			controlsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		// Toggle icons
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

    /**
     * Runs only while the service is playing or paused, and moves the bar only for this track. It
     * reposts itself every 1000 ms only while playing, so a pause ends the loop at the next tick.
     */
    private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				// keeping updating if playing this playlist/track
				boolean playingThisTrack = playlist != null &&  playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                if (playingThisTrack) {
                    int pos = audioService.getCurrentPosition();
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
			}
		}
	};

	/**
	 * This adapter is used to filter broadcast messages from the AudioService
	 *
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {
			super();
		}

		/**
		 * Registered in onStart for state, position, now-playing text, track and error broadcasts
		 * from the audio service.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.solvovel.weymouthNT.broadcast.STATE_CHANGED".equals(action)) {
				// Handle playback state change
				String stateName = intent.getStringExtra("com.solvovel.weymouthNT.extra.STATE");
				int playerType = intent.getIntExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.solvovel.weymouthNT.extra.CURRENT_ITEM");

				// State is applied only for player type 2 when the playlist's current index is the
				// displayed index and the broadcast item matches the playlist's current item. Any
				// other combination means another episode is involved, so the else branch shows
				// this one as stopped at 0:00.
				if (playerType == 2
						&& Podcast7147_Episode.this.playlist != null
						&& currentItem != null
						&& Podcast7147_Episode.this.playlist.getCurrentIndex() == Podcast7147_Episode.this.trackIndex
						&& currentItem.isSameAs(Podcast7147_Episode.this.playlist.getCurrentItem())) {
					// valueOf throws if the state extra is missing or is not the name of a
					// PlaybackState constant.
					PlaybackState state = PlaybackState.valueOf(stateName);

					setPlayPauseVisibility(state==PlaybackState.Playing );
					CacheStatus status = null;
					if (state == PlaybackState.Playing) {

						updateProgressUI();
						startProgressUpdates();
						status = resolveStatus(getCurrentFile(), CacheStatus.PLAYING);

					} else if (state == PlaybackState.Paused) {
						stopProgressUpdates();
						status = CacheStatus.PAUSED;
					} else if (state == PlaybackState.Stopped) {
						resetSeekBar();
						startProgressUpdates();
						status = resolveStatus(getCurrentFile(), CacheStatus.STOPPED);
					} else if(state == PlaybackState.Preparing) {
						startProgressUpdates();
						if(playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isFileAvailable(item.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
						// Preparing returns early, leaving the buffering text in place and
						// skipping the status label and goto refresh below.
						return;
					}

					if(status != null)
						setStatusText(status);

					// Update goto item visibility when playback state changes
					if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
						updateGotoItem();
					}
				} else {
					resetSeekBar();
					setPlayPauseVisibility(false);
					startProgressUpdates();
				}
			} else if ("com.solvovel.weymouthNT.broadcast.POSITION_CHANGED".equals(action)) {
				// Handle position change
				String url = intent.getStringExtra("com.solvovel.weymouthNT.extra.FILE");
				// A position for another file is ignored. A matching one updates the bar and is
				// saved as that URL's progress.
				if(isCurrentFile(url)) {
					int seekPosition = intent.getIntExtra("com.solvovel.weymouthNT.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
					if(audioCacheService != null) {
						audioCacheService.setProgress(url, seekPosition);
					}
				}
			} else if("com.solvovel.weymouthNT.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for now-playing text
			} else if("com.solvovel.weymouthNT.broadcast.TRACK_CHANGED".equals(action)) {
				// Handle track change
				int newTrackIndex = intent.getIntExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only when it plays this screen's playlist,
				// and only if the index actually changed.
				if (newTrackIndex != Podcast7147_Episode.this.trackIndex && isPlaylistActive()) {
					showTrack(newTrackIndex);
				}
			} else if ("com.solvovel.weymouthNT.broadcast.ERROR".equals(action) && audioService != null) {
				// Errors change the label only while the service is bound.
				setStatusText( CacheStatus.ERROR );
			}
		}
	}

	/**
	 * This adapter is used to filter broadcast messages from the AudioCacheService
	 *
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
			super();
		}

		/**
		 * Every handler except LOADED acts only when the broadcast's URL is the displayed
		 * episode's file.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.solvovel.weymouthNT.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.solvovel.weymouthNT.extra.FILENAME");

				// Only the two cache files this screen loads trigger a menu refresh.
				if(fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast7147_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
				if(url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if ("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.solvovel.weymouthNT.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String url = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
				if(url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheStatus.DOWNLOADED);
					if(audioCacheService != null && playlist != null) {
						// -1 marks "no audio service on this track". The position is stored together with
						// DOWNLOADED only when a real position exists.
						int seekPosition = isPlayingCurrentTrack() ? audioService.getCurrentPosition(): -1;
						if(seekPosition != -1)
							audioCacheService.setProgressWithStatus(url, seekPosition, CacheStatus.DOWNLOADED);
						else
							audioCacheService.setStatus(url, CacheStatus.DOWNLOADED);
					}
				}
			} else if ("com.solvovel.weymouthNT.AudioCache.broadcast.DELETED".equals(action)) {
				String url = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
				if(url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					// The deleted message stays up for 4500 ms. The delayed task then re-derives
					// the label from the service's playing or paused state, or from the cache
					// status, and refreshes the menu.
					setStatusMessage(context.getString(R.string.status_deleted));

					if(handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheStatus.PAUSED);
									} else if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentFile()));
									}
								} else if(audioCacheService != null) {
									setStatusText(audioCacheService.getStatus(getCurrentFile()));
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast7147_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.solvovel.weymouthNT.AudioCache.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
				if(url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					setStatusText(CacheStatus.CANCELLED);

					updateMenuItems();
				}
			} else if ("com.solvovel.weymouthNT.AudioCache.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
				if(url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					String error = intent.getStringExtra("com.solvovel.weymouthNT.extra.ERROR_MESSAGE");
					if(error != null && error.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, error));
					else
						setStatusText(CacheStatus.ERROR);

					updateMenuItems();
				}
			} else if ("com.solvovel.weymouthNT.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String url = intent.getStringExtra("com.solvovel.weymouthNT.extra.FILE");
				if(url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					// The extra carries a CacheStatus constant name, which valueOf turns back into
					// the enum; a name that is not a constant makes valueOf throw.
					String status = intent.getStringExtra("com.solvovel.weymouthNT.extra.STATUS");
					if(status != null) {
						CacheStatus cacheStatus = CacheStatus.valueOf(status);
						setStatusText(cacheStatus);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * This adapter is used to filter broadcast messages from the FileDownloader
	 *
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		public FileDownloaderReceiver() {
			super();
		}

		/**
		 * Handles download progress, cancellation and errors for the displayed episode's URL.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.solvovel.weymouthNT.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
				if(url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					long progressBytes = intent.getLongExtra("com.solvovel.weymouthNT.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.solvovel.weymouthNT.extra.TOTAL_BYTES", 0);

					// With a known total, the message shows bytes of total and the bar tracks
					// progress. With a total of 0 (unknown), only the bytes received so far are
					// shown and the bar is left untouched.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

						// Byte counts are longs. They go through toProgressValue before reaching the
						// int-based ProgressBar, and the bar hides itself once progress reaches
						// the total.
						int progressKb = TimeFormatter.toProgressValue(progressBytes);
						int totalKb = TimeFormatter.toProgressValue(totalBytes);

						if(downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if(downloadProgress != null) {
							downloadProgress.setMax(totalKb);
							downloadProgress.setProgress(progressKb);
							downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			} else if ("com.solvovel.weymouthNT.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
				if(url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					setStatusText(CacheStatus.CANCELLED);

					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.solvovel.weymouthNT.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
				if(url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					String error = intent.getStringExtra("com.solvovel.weymouthNT.extra.ERROR_MESSAGE");
					if(error != null && error.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, error));
					else
						setStatusText(CacheStatus.ERROR);

					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the index is saved; the playlist itself is fetched again from
		// Podcast7147_PlaylistManager in onStart.
		outState.putInt("Track",trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Nothing extra is restored here; onCreate reads the "Track" value directly.
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast7147_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the static helper with the "material" style name.
		return reachabilityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Ids 11 to 19 match the items added in onCreateContextMenu. Cases that break fall through to
	 * the analytics call at the end and return true; the rest return directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// A fresh request code from IdGenerator keeps this PendingIntent from
						// being matched to an earlier one built for another track. The cache
						// service fires it to start playback once the download ends.
						int requestCode = IdGenerator.nextId();
						PendingIntent playIntent = Podcast7147.pendingPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.downloadFileWithAutoplay(getCurrentFile(), false, true, playIntent);
							break;
						}
						// When the cache service is not bound, the same download-and-autoplay
						// request is sent as a DOWNLOAD intent to AudioCacheService.
						Intent downloadIntent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", getCurrentFile());
						downloadIntent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY_INTENT", playIntent);
						startService(downloadIntent);
						break;
					}
				}
				return true;
			case 12:
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentFile(), false);
					return true;
				}
				intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY", false);
				startService(intent);
				return true;
			case 13:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFile());
				return true;
			case 14:
				// 14 always streams; 15 uses the preferred play mode.
				playTrack(PlayerType.STREAM);
				break;
			case 15:
				playTrack(playerType);
				break;
			case 16:
				if (isPlayingCurrentTrack())
					pausePlayback();
				return true;
			case 17:
				if (isPlaylistActive()) {
					intent = new Intent("com.solvovel.weymouthNT.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 18:
				if (isPlaylistActive()) {
					// Rewinds whichever track the service plays in this playlist, and stores 0 as
					// that item's progress. The bar is reset only when that track is the one
					// displayed.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							audioCacheService.setProgress(audioItem.uri, 0);
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case 19:
				if (audioCacheService != null) {
					// Without a bound cache service the deletion is requested through a DELETE
					// intent instead.
					audioCacheService.deleteCachedFile(getCurrentFile());
					return true;
				}
				intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", getCurrentFile());
				startService(intent);
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialize broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast7147_activity_title);
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if(musicControls != null) {
			// The stub is replaced by the episode controls layout. Setting the inflated id to
			// NO_ID lets the inflated view keep its own layout id, so music_controls can still be
			// found in onToolbarSwatchReady.
			musicControls.setLayoutResource(R.layout.episode_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if(inflated == null)
				musicControls.setVisibility(View.GONE);
		}

		playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering the play and pause buttons and the button container means a long press
			// on any of them opens the audio context menu.
			registerForContextMenu(playButton);
		}
		pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) {

			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		controlsView = findViewById(R.id.buttons);
		if(controlsView != null) {
			registerForContextMenu(controlsView);
		}

		if(analyticsId == -1) {
			analyticsId = Analytics.getId(this, "com.solvovel.weymouthNT.Podcast7147");
		}

		if(savedInstanceState != null) {
            // Restores the index saved by onSaveInstanceState. The episode itself is shown again
            // in onStart once the playlist is fetched.
            trackIndex = savedInstanceState.getInt("Track");

			if(playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if(playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent!=null) {
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX",-1);
			playlist = Podcast7147_PlaylistManager.getCurrentPlaylist();
				showTrack(newTrackIndex);
			}
		}

		// Initialize ads
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// White is the value applyColors treats as "take the accent from the theme".
		applyColors(0xFFFFFFFF);
	}

	/**
	 * A white accent means the colour comes from the theme's toolbar_theme attribute; when that
	 * attribute is absent, highlightColor keeps its current value. Any other accent is used
	 * directly. The colour then tints the play and pause icons with SRC_IN and colours five text
	 * views.
	 */
	private void applyColors(int accentColor) {
		if (accentColor == 0xFFFFFFFF) {
			int toolbarThemeId = com.solvovel.weymouthNT.ThemeUtils.getAttributeResourceId(
					Podcast7147_Episode.this,
					com.solvovel.weymouthNT.R.attr.toolbar_theme
			);
			if (toolbarThemeId != 0) {
				accentColor = com.solvovel.weymouthNT.ThemeUtils.toColor(
						com.solvovel.weymouthNT.ThemeUtils.getThemeColor(Podcast7147_Episode.this, toolbarThemeId)
				);
				highlightColor = accentColor;
			}
        } else {
            highlightColor = accentColor;
        }
	  // ----Items colored from the theme---
	  // Set theme colors for the player area.
	  //   audio control buttons
	  ImageView aV = (ImageView)findViewById(R.id.play);
	  if(aV != null)
	      aV.setColorFilter(highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
	  aV = (ImageView)findViewById(R.id.pause);
	  if(aV != null)
	      aV.setColorFilter(highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);

	  //   current time
	  TextView tV = (TextView)findViewById(R.id.time_current);
	  if(tV != null)
	      tV.setTextColor(highlightColor);

	  //   status text
	  tV = (TextView) findViewById(R.id.status_text);
	  if(tV != null)
	      tV.setTextColor(highlightColor);

	  //   total time
	  tV = (TextView)findViewById(R.id.time_total);
	  if(tV != null)
	      tV.setTextColor(highlightColor);

	  //   track
	  tV = (TextView)findViewById(R.id.track_text);
	  if(tV != null)
	      tV.setTextColor(highlightColor);

	  //   date
	  tV = (TextView)findViewById(R.id.date_text);
	  if(tV != null)
	    tV.setTextColor(highlightColor);
	}

	/**
	 * Items are added only when the cache service and a playlist are present. A remote episode
	 * that is not cached gets download, cancel, stream, pause and stop items according to its
	 * status. Otherwise play, pause and stop depend on the service. Rewind appears when the bar is
	 * past 0, and delete appears when the file is cached.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !audioCacheService.isFileAvailable(getCurrentFile())) {
				if (canDownload && canDownloadFile(getCurrentFile())) {
					addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile()))
					addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

				String url = getCurrentFile();
				CacheStatus status;
				// Streaming is offered only when the status is none of STREAMING, DOWNLOADING,
				// DOWNLOADED, PLAYING and PAUSED, for example NONE or CANCELLED.
				boolean canStream = audioCacheService != null
						&& (status = audioCacheService.getStatus(url)) != CacheStatus.STREAMING
						&& status != CacheStatus.DOWNLOADING
						&& status != CacheStatus.DOWNLOADED
						&& status != CacheStatus.PLAYING
						&& status != CacheStatus.PAUSED;
				if (canStream)
					addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);
				if (isPlayingCurrentTrack() && audioService.isPlaying())
					addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
			} else if (audioService == null) {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
			} else {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
				if (isPlayingCurrentTrack() && audioService.isPlaying())
					addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			if (seekBar != null && seekBar.getProgress() > 0)
				addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			if (audioCacheService.isFileAvailable(getCurrentFile()))
				addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// These references let updateMenuItems, updateGotoItem and onPrepareOptionsMenu change
		// visibility without searching the menu again.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// With sharing enabled the share item is always shown as an action with the share icon;
		// otherwise it is removed.
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the banner into the same content layout that onCreate used.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Reuses this screen for a new episode. The manager's current playlist is adopted when it
		// exists, and a missing TRACK_INDEX (-1) leaves the displayed episode unchanged.
		if (intent != null) {
			setIntent(intent);
			Playlist currentPlaylist = Podcast7147_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
				playlist = currentPlaylist;

			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1)
				showTrack(newTrackIndex);
		}
	}

	/**
	 * Preferences and share build an intent and break to startActivity at the end; every other
	 * handled item returns true directly.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case R.id.cancel_download:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFile());
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					// The same delete and download requests as the context menu, falling back to
					// intents when the cache service is not bound.
					audioCacheService.deleteCachedFile(getCurrentFile());
				} else {
					Intent deleteIntent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", getCurrentFile());
					startService(deleteIntent);
				}
				return true;
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentFile(), false);
				} else {
					Intent downloadIntent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			case R.id.goto_current_track: {
				int messageId;
				// Jumps to the playlist's current index. A toast is shown when the index is -1 or
				// when there is no playlist.
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						showTrack(currentIndex);
						return true;
					}
					messageId = R.string.no_current_track;
				} else {
					messageId = R.string.error_no_playlist;
				}
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				return true;
			}
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							audioCacheService.setProgress(audioItem.uri, 0);
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			// The share text is "title (author, album, date) uri", leaving out parts that are
			// absent. For example, with no author, album "Show" and a parsable date, it reads
			// "title (Show, date) uri". With none of the three it is "title uri". Without a
			// playlist the screen title is shared, and a playlist with no item at trackIndex
			// shares an empty text.
			case R.id.share: {
				String text = "";
				String shareText = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String title = audioItem.title;
						String author = audioItem.artist;
						String album = audioItem.album;
						String pubDate = audioItem.pubDate;
						boolean hasAuthor = author != null && author.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = pubDate != null && pubDate.length() > 0;
						if (hasAuthor || hasAlbum || hasDate) {
							String details = title + " (";
							if (hasAuthor) {
								details = details + author;
								if (hasAlbum)
									details = details + ", " + album;
								if (hasDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null)
										details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							} else if (hasAlbum) {
								details = details + album;
								if (hasDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null)
										details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							} else if (hasDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null)
									details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							title = details + ")";
						}
						text = title + " " + audioItem.uri;
					}
					shareText = text;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The chosen text is wrapped in the listening_to string before sending.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				break;
			}
			case R.id.stop:
				// Stops the service only when it is playing this screen's playlist.
				if (isPlaylistActive())
					startService(new Intent("com.solvovel.weymouthNT.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Recomputed on every menu preparation. Goto is shown when the service holds this playlist
		// and its current index is set and differs from the displayed one. Download, cancel and
		// delete need canDownload, the cache service and a playlist, and cancel here also covers
		// queued downloads.
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		if (canDownload && audioCacheService != null && playlist != null) {
			String url = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDL = item != null && item.isRemote() && !audioCacheService.isFileAvailable(url);
			if (downloadItem != null)
				downloadItem.setVisible(canDL && canDownloadFile(url));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(canDL && isQueuedOrDownloading(url));
			if (deleteItem != null)
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isFileAvailable(getCurrentFile()));
		} else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs before any binding, so showTrack can fill the views from the shared playlist; the
		// episode is taken from the saved index, or else from the intent's TRACK_INDEX extra.
		if (playlist == null)
			playlist = Podcast7147_PlaylistManager.getCurrentPlaylist();

		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1)
						showTrack(newTrackIndex);
				}
			}
		}

		// Read on every start, so a change made on the preferences screen applies when the user
		// returns.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is bound without startService, so it runs only while bound until a
		// PLAY intent starts it explicitly.
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			Intent intent = new Intent("com.solvovel.weymouthNT.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, as an important binding. When it is already
		// bound, the two cache files are reloaded instead.
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.loadCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast7147_cache.dat");
		}

		// Each receiver is created and registered only when its field is null, so repeated starts
		// do not register duplicates.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solvovel.weymouthNT.broadcast.STATE_CHANGED");
			filter.addAction("com.solvovel.weymouthNT.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.solvovel.weymouthNT.broadcast.POSITION_CHANGED");
			filter.addAction("com.solvovel.weymouthNT.broadcast.TRACK_CHANGED");
			filter.addAction("com.solvovel.weymouthNT.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solvovel.weymouthNT.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.solvovel.weymouthNT.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.solvovel.weymouthNT.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.solvovel.weymouthNT.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.LOADED");
			filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.DELETED");
			filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Runs after binding is requested but usually before the callbacks, so with no service yet
		// it does nothing; the connection callback repeats it.
		updateProgressUI();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saving is requested before unbinding, while audioCacheService still holds the bound
		// reference, which may be null.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		// Unbinds when either bound or binding, then clears both flags so the next onStart binds
		// fresh.
		if (audioBound || audioBinding) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
			audioService = null;
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}
		// Receivers are unregistered and nulled so onStart registers new ones.
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Cached views are dropped and looked up again after a restart.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
		// -1 means no swatch background, leaving the layout colours alone; the accent is applied
		// either way.
		if (backgroundColor != -1) {
			headerColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(headerColor);
			LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
			if (header != null)
				header.setBackgroundColor(headerColor);
		}
		applyColors(accentColor);
	}

	@Override
	protected void setContentView() {
		// Loads the episode layout whose music_controls stub onCreate inflates.
		setContentView(R.layout.audio_episode_main);
	}
}
