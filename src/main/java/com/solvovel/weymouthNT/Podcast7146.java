/*
 * Shows a podcast playlist in a RecyclerView and controls playback through a bound AudioService
 * and a bound AudioCacheService, while Podcast7146_PlaylistManager loads, expands and saves the
 * playlist as a started service. onCreate either builds the playlist at once from array resources
 * or asks the manager for a saved copy. The manager replies with a local broadcast to
 * PlaylistManagerReceiver, which swaps in the new playlist, syncs it with the audio service and
 * refreshes the list. onStart binds both services and registers four receivers, and onStop saves,
 * unbinds and unregisters them, so the two calls must stay paired. Menu and button actions become
 * intents to the audio, cache, ringtone and playlist services, and CacheSyncTask reconciles each
 * item's cache status with the files on disk.
 */
package com.solvovel.weymouthNT;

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
 * The activity is its own click listener for the player buttons and its own listener for the
 * adapter's item clicks and context menus, so PlaylistAdapter calls back into openEpisode and
 * populateContextMenu.
 */
public class Podcast7146 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	/**
	 * Negative indexes are ignored. FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen that is
	 * already on the back stack instead of stacking a second one. The launch goes through
	 * AdLoader.runAfterAd rather than a direct startActivity.
	 */
	@Override
	public void openEpisode(int trackIndex) {

		// Open the selected episode with Podcast7146_Episode

		if (trackIndex >= 0) {
			Intent intent = new Intent(this, Podcast7146_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", trackIndex);
			// The intent carries only TRACK_INDEX, so the playlist must be placed in the manager's
			// static slot before the episode screen starts and looks the index up there.
			Podcast7146_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.runAfterAd(this, new ActivityLauncher(this, intent));
		}
	}

	/**
	 * Static, so one helper is shared by every instance of this activity; here it is used only by
	 * isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when a refresh animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item is found. It is saved across recreation under
	 * "StartProgressWhenActionReady".
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether the refresh menu item is kept. It is set only when the playlist has tracks
	 * that need expansion, and it is saved across recreation.
	 */
	private boolean needRefreshAction;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast7146_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Each recognised item sets handled. Anything left unhandled, including repeat items chosen
	 * while there is no playlist, is passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		// Handle item selection
		switch (item.getItemId()) {

		case R.id.preferences: {

			// Start settings dialog

			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			handled = true;
			break;
		}

		case R.id.refresh: {

			// Start refresh animation and expand playlist
			saveListPosition();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}

		case R.id.goto_current_track: {

			// Jumping to the current track needs both conditions: the service must be playing this
			// same playlist, and the playlist must have a current index. Otherwise a toast is
			// shown. This path calls startActivity directly, without the ad step that openEpisode
			// uses.
			boolean samePlaylist = false;
			int trackIndex = -1;

			if (playlist != null && audioService != null) {
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				trackIndex = playlist.getCurrentIndex();
			}

			if (samePlaylist && trackIndex != -1) {

				// Open the current episode with Podcast7146_Episode

				Intent intent = new Intent(this, Podcast7146_Episode.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", trackIndex);
				Podcast7146_PlaylistManager.setCurrentPlaylist(playlist);
				startActivity(intent);
			}
			else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}

			handled = true;
			break;
		}

		case R.id.share: {

			// Start ACTION_SEND intent chooser

			String whatToShare = ""; // Start with empty string so we can tell if it's changed
			if (audioService != null && audioService.isPrepared()) {
				String nowPlayingText = audioService.getNowPlayingText();
				// The no_track placeholder is skipped, so the shared text never claims the user is
				// listening to the placeholder.
				if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
					whatToShare = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem currentTrack = audioService.getCurrentItem();
				if (currentTrack != null) {
					if (whatToShare.length() > 0) {
						whatToShare += " ";
					}
					whatToShare += currentTrack.uri;
				}
			}
			else if (playlist != null) {
				int trackIndex = playlist.getCurrentIndex();
				if (trackIndex != -1) {
					whatToShare = getTrackDescription(playlist.getCurrentItem());
				}
			}
			// Reached when the service has neither usable text nor a current item, or when the
			// playlist has no current index.
			if (whatToShare.length() == 0) {
				whatToShare = getString(R.string.listening_to, Analytics.getAppName(this, themeColor));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, whatToShare);

			startActivity(sendIntent);
			handled = true;
			break;
		}

		case R.id.stop: {
			// Stop audio service
			if (audioService != null) {
				// The stop intent uses the service's own stop action and targets the service's
				// runtime class.
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}

		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			break;
		}

		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			break;
		}

		// Each repeat entry needs a playlist; setRepeatMode gets a null message, so choosing from
		// the menu shows no toast.
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		}

		case R.id.repeat_mode_single: {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		}

		case R.id.repeat_mode_all: {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		}

		default:
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is shown as an icon action when showShareAction is set and removed
		// otherwise. The refresh item is kept only when needRefreshAction is set; its reference is
		// stored so the animation can be started and stopped later.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareAction) {
			MenuItem menuAction = menu.findItem(R.id.share);
			if (menuAction != null) {
				menuAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuAction != null) {
					menuAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {

			refreshMenuItem = menu.findItem(R.id.refresh);
			// Starts an animation that was requested before this menu existed, for example while
			// restoring state during an expansion.
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		}
		else {
			// With the reference cleared, later calls to startRefreshAnimation only record the
			// request and never touch a removed item.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Only show the "Current Track" menu item if a track of this playlist is current
		MenuItem item;
		item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean samePlaylist = false;
			int trackIndex = -1;
			if (playlist != null && audioService != null) {
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				trackIndex = playlist.getCurrentIndex();
			}
			item.setVisible(samePlaylist && trackIndex != -1);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private MenuItem refreshMenuItem;

	/**
	 * When the menu item exists, this expands its action view and clears the pending flag.
	 * Otherwise it sets the flag, which onCreateOptionsMenu honours later. This matters because
	 * onCreate can call it before any menu has been built.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else {
			// Start the animation once the menu item exists
			refreshAnimating = true;
		}
	}

	/**
	 * The flag is cleared whether or not the item exists, so a state saved later does not restart
	 * the animation.
	 */
	private void stopRefreshAnimation() {

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	private static String getEventName() {
		// Always yields "podcast_event".
		String eventName = "Podcast".toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * The inflated body of the track info dialog. onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text the info dialog shows. The fetch callbacks write them
	 * before showDialog(TRACK_INFO_DIALOG), and they are saved and restored across recreation.
	 * trackInfoScrollY is reset to 0 whenever new content arrives.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is set before the progress dialog is shown and
	 * cleared when the fetch finishes, fails or is cancelled. It is saved as a parcelable so that
	 * onCreate can tell a fetch was in progress.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch. Both cancelling the progress dialog and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The uri of the last item whose info fetch failed. A live stream with this uri skips the
	 * network request and shows basic info only. The field is volatile, so a write on one thread
	 * is visible to reads on others.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog is meant to be on screen; the dialog's OK button and its cancel
	 * listener clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * True when at least one track needs expansion. It gates the save in onStop and the reload in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track plays once both the service and the playlist are ready; updateList
	 * and onServiceConnected clear it after use.
	 */
	private boolean playFirstOnConnect;
	/**
	 * Static switch that gates the download entries of the context menu.
	 */
	private static boolean downloadEnabled = true;

	private boolean isNewBadHtml(String url) {
		// A null uri returns false, so a live stream without a uri goes to the basic-info path and
		// starts no download.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * This builds "title (artist, album, date) uri", leaving out empty parts: "Ep (A, B, date) u",
	 * "Ep (B, date) u", "Ep (date) u", or "Ep u". An empty title gives just the uri, and a null
	 * item gives an empty string.
	 */
	private String getTrackDescription(AudioItem item) {

		String whatToShare = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String dateString = item.pubDate;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = dateString != null && dateString.length() > 0;
				String description = title;
				if (hasArtist || hasAlbum || hasDate) {
					description = title + " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum) {
							description += ", " + album;
						}
						if (hasDate) {
							Date date = DateParser.parse(dateString);
							// The date appears with FORMAT_SHOW_DATE and FORMAT_ABBREV_ALL, so
							// only an abbreviated date is shown, without the time.
							description += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else {
						if (hasAlbum) {
							description += album;
							if (hasDate) {
								Date date = DateParser.parse(dateString);
								description += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else {
							if (hasDate) {
								Date date = DateParser.parse(dateString);
								description += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					}
					description += ")";
				}
				whatToShare = description;
				if (whatToShare.length() > 0) {
					whatToShare += " ";
				}
				whatToShare += item.uri;
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					whatToShare = item.uri;
				}
			}
		}

		// The text is wrapped in listening_to only when it is not empty. Callers test for length 0
		// to pick their own fallback.
		return whatToShare.length() > 0 ? getString(R.string.listening_to, whatToShare) : whatToShare;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the two managed dialogs. TRACK_INFO_DIALOG is an alert around the
		// audio_track_info layout. GETTING_TRACK_INFO_DIALOG is an indeterminate progress dialog.
		// Any other id goes to the superclass.
		Dialog dialog = null;

		switch (id) {

		case TRACK_INFO_DIALOG: {
			LayoutInflater factory = LayoutInflater.from(this);
			// The view is kept because a managed dialog is created once and reused;
			// onPrepareDialog refills this same view each time the dialog is shown.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					showingTrackInfo = false;
				}
			})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		}
		case GETTING_TRACK_INFO_DIALOG: {
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(this.getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog stops the fetch and removes the dialog. The next
			// showDialog then builds a new one, and onPrepareDialog starts a new fetch for
			// whatever item is pending.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			});
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or null title shows the track_has_no_title string instead of a
					// blank line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section has a heading, a divider line and a text view, and all
				// three are toggled together. GONE removes the space of an empty section rather
				// than leaving a gap.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted rather than run directly, so it happens after
							// the current setup has finished and the new text has been set.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == GETTING_TRACK_INFO_DIALOG) {
			// There are three routes. A live stream downloads listener stats unless its uri
			// already failed. An asset reads its tags through an AssetFileDescriptor. Any other
			// item goes to ShoutcastTrackInfoTask with its uri. With no pending item, the progress
			// dialog simply removes itself.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						Downloader.Listener callback = new Downloader.Listener() {
							@Override
							public void onDownloaded(ListenerStats stats) {
								// Null stats, or stats that are the same object as
								// ListenerStats.empty(), mark the stream as bad. The next request
								// for this uri then skips the download.
								if (stats == null || stats == ListenerStats.empty()) {
									lastBadHtml = item.uri;
								}
								showTrackInfoDialog(item, stats);
							}
						};
						Downloader task = new Downloader(callback);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
					else {
						// This stream has already failed, show the basic info only
						showTrackInfoDialog(item, ListenerStats.empty());
					}
				}
				else {
					pendingTrackInfoItem = item;
					MetadataCallback callback = new MetadataCallback() {
						@Override
						public void onTrackInfo(final TrackInfo trackInfo) {
							// The update is posted to the handler, which belongs to the thread
							// that created this activity. The dialog and field changes therefore
							// run there, whatever thread delivers the callback.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(GETTING_TRACK_INFO_DIALOG);
										trackInfoTask = null;
										pendingTrackInfoItem = null;

										// A null result counts as a failure. The title falls back
										// to the item's own title, the other fields are blanked,
										// and the uri is remembered in lastBadHtml. The shoutcast
										// section is always empty on this route.
										if (trackInfo == null) {
											lastBadHtml = item.uri;
											trackInfoTitle = item.title;
											trackInfoAlbum = "";
											trackInfoArtist = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
										}
										else {
											trackInfoTitle = trackInfo.title;
											trackInfoAlbum = trackInfo.album;
											trackInfoArtist = trackInfo.artist;
											trackInfoYear = trackInfo.year;
											trackInfoShoutcast = "";
										}
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG);
									}
								});
							}
						}
					};

					if (item.isAsset()) {

						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;
						try {
							String filename = item.uri;
							// Asset items live under the playlist folder when one is set. For
							// example, folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3"; with
							// a null or empty folder the uri is opened as it is.
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// Give up
										lastBadHtml = item.uri;
										showTrackInfoDialog(item, ListenerStats.empty());
									}
								});
							}
						}
					}
					else {
						ShoutcastTrackInfoTask task = new ShoutcastTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}

			}
			else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Nothing to fetch
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					});
				}
			}
		}
	}

	/**
	 * The fetch fields are cleared at once, and the rest is posted to the handler: remove the
	 * progress dialog, fill the fields, show the info dialog. With real stats, the title gains two
	 * line separators and the stream's song title, and the shoutcast text becomes five lines:
	 * status, listeners, peak, max and bitrate.
	 */
	private void showTrackInfoDialog(final AudioItem finalItem, final ListenerStats stats) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					String title = "";
					String shoutcast = "";
					if (stats == null || stats == ListenerStats.empty()) {
						title = finalItem.title;
					}
					else { // We have listener stats
						String newline = System.getProperty("line.separator");
						if (stats.getSongTitle().length() > 0) {
							title = finalItem.title + newline + newline + stats.getSongTitle();
						}
						else {
							title = finalItem.title;
						}
						// A status of 0 reads as offline; any other value reads as online.
						String status = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String listeners = getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
						String peak = getString(R.string.metadata_peak_listeners, stats.peakListeners);
						String max = getString(R.string.metadata_max_listeners, stats.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, stats.bitrate);
						shoutcast = status + newline + listeners + newline + peak + newline + max + newline + bitrate;
					}
					trackInfoTitle = title;
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = finalItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewBadHtml(finalItem.uri);
				}
			});
		}
	}

	/**
	 * The last message shown in the track title view. It is saved across recreation and applied
	 * again in onCreate, and it carries error messages from the audio service.
	 */
	private String statusText;

	/**
	 * The view is looked up lazily and cached. playItemAt and onStop clear the cache, so the next
	 * call repeats the lookup.
	 */
	private void setStatusText(String status) {
		statusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	/**
	 * -1 means the colour has not been read yet; onCreate fetches it from Analytics only in that
	 * case.
	 */
	int themeColor = -1;

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast7146_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = Analytics.getThemeColor(this);
		}

		// True when restoring a state that was showing or fetching track info
		final boolean trackInfoPending;
		if (icicle != null) {
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			lastBadHtml = icicle.getString("LastBad7Html");
			pendingTrackInfoItem = icicle.getParcelable("GettingTrackInfo");
			// When saved state shows an open or in-progress track info dialog, the playlist load
			// below is asked with a max age of 0 instead of the default.
			trackInfoPending = showingTrackInfo || pendingTrackInfoItem != null;
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			statusText = icicle.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			// Restoring this flag lets onCreateOptionsMenu resume the refresh animation after
			// recreation.
			refreshAnimating = icicle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		final Intent intent = getIntent();
		if (intent != null) {
			// -1 means no auto-play was requested. updateList or onServiceConnected consumes the
			// value once a playlist and a service are both available.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstOnConnect = false;

		if (!Podcast7146_PlaylistManager.isLoadingOrExpanding(this)) {
			// Playlist manager is not loading or expanding a playlist...

			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast7146_track_types, R.array.Podcast7146_track_files);
			if (playlistExpandable) {
				// At least one of the tracks needs expansion. Load the saved playlist.
				needRefreshAction = true;
				// The max age goes to the manager as MAX_AGE_MILLISECS. The default is used only
				// when no track info dialog or fetch is being restored.
				long maxAgeMillis = (!showingTrackInfo && !trackInfoPending) ? Podcast7146_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS : 0L;
				loadPlaylist(maxAgeMillis);
			}
			else {
				// No tracks need expansion. Build the playlist from the array resources.

				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				// Uses the same id string as expandPlaylist, so both routes produce playlists
				// under one id.
				playlistExpander.id = "Podcast7146/podcast_playlist_2";
				playlistExpander = playlistExpander.fromResources(this, R.array.Podcast7146_track_files, R.array.Podcast7146_track_titles, R.array.Podcast7146_track_descriptions, R.array.Podcast7146_track_types);
				playlistExpander.advanceType = Playlist.AdvanceType.MANUAL;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				playlistExpander.shuffleMode = shuffleMode;
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.detailActivityClassName = "com.solvovel.weymouthNT.Podcast7146_Episode";
				playlist = playlistExpander.build();

				// The playlist is already complete here, so it can be shown before any broadcast
				// arrives.
				updateList();
			}
		}
		else {
			// Playlist Manager is already busy loading or expanding a playlist

			if (icicle == null) {
				needRefreshAction = Playlist.isExpandable(this, R.array.Podcast7146_track_types, R.array.Podcast7146_track_files);
				playlistExpandable = needRefreshAction;
			}

			// Restart refresh animation
			if (Podcast7146_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The current screen rotation is recorded in displayRotation.
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The playlist shown in the list. Manager broadcasts replace it, and onServiceConnected
	 * replaces it with the service's own instance when the two are the same playlist.
	 */
	private Playlist playlist;
	private PlaylistSource itemSource;
	private CacheSyncTask cacheSyncTask;

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The adapter is created on the first call; later calls swap in the current playlist and cache
	 * source. Then the scroll position is restored, and a pending auto-play or play-first request
	 * may start playback. Playback starts only if the service is stopped, or paused on another
	 * playlist, so a track that is already playing is not interrupted. If the playlist or the
	 * service is null, both requests stay pending for onServiceConnected.
	 */
	private void updateList() {

		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast7146));
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
				if (cacheService != null) {
					playlistAdapter.setCacheSource(cacheService);
				}
			}
		}

		restoreScrollPosition();

		// Start a pending auto-play track, or the first track if requested
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playItemAt(autoPlayTrack);
				}
				// The auto-play index is used once even when playback was not started, so a later
				// refresh does not replay it.
				autoPlayTrack = -1;
			}
			else if (playFirstOnConnect) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playItemAt(0);
				}
			}
			else {
				// With no request pending there is nothing to clear.
				return;
			}
			playFirstOnConnect = false;
		}
	}

	/**
	 * Group ids tell onContextItemSelected which action was chosen, so each must be distinct; the
	 * item id of every entry is the track position. The three SET_ groups (1, 2, 3) also serve as
	 * permission request codes, which onRequestPermissionsResult switches on.
	 */
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION = 2;
	private static final int MENU_GROUP_SET_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_STREAM = 14;
	private static final int MENU_GROUP_QUEUE_FOR_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DELETE = 19;

	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private int toolbarColor;

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 * Dismissing the dialog goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Puts a playlist shell with the same id and modes into the manager's static slot, then sends
	 * EXPAND with the resource ids of the four track arrays, the file name, and a flag asking the
	 * manager to save afterwards. The track arrays travel as ids rather than contents. The result
	 * comes back as a PLAYLIST_EXPANDED broadcast, and the animation runs until then.
	 */
	private void expandPlaylist() {

		final Intent fullIntent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Podcast7146_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Podcast7146/podcast_playlist_2";
		playlistExpander.advanceType = Playlist.AdvanceType.MANUAL;
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		playlistExpander.shuffleMode = shuffleMode;
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.detailActivityClassName = "com.solvovel.weymouthNT.Podcast7146_Episode";

		Podcast7146_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		fullIntent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast7146_track_files);
		fullIntent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast7146_track_titles);
		fullIntent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast7146_track_descriptions);
		fullIntent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast7146_track_types);

		fullIntent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		fullIntent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(fullIntent);

		startRefreshAnimation();
	}

	/**
	 * The manager saves whatever was last passed to setCurrentPlaylist, so this set must come
	 * before startService.
	 */
	private void savePlaylist() {

		final Intent fullIntent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Podcast7146_PlaylistManager.class);
		fullIntent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Podcast7146_PlaylistManager.setCurrentPlaylist(playlist);

		startService(fullIntent);
	}

	/**
	 * The action strings start with the same prefix as the PlaylistManager broadcasts that onStart
	 * registers for.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast7146_playlist.json";
	private static final String ACTION_LOAD_PLAYLIST = "com.solvovel.weymouthNT.Podcast7146.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.solvovel.weymouthNT.Podcast7146.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.solvovel.weymouthNT.Podcast7146.PlaylistManager.action.SAVE";

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver fall back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {

		// Construct intent and start it

		final Intent fullIntent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Podcast7146_PlaylistManager.class);
		fullIntent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		fullIntent.putExtra("com.solvovel.weymouthNT.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(fullIntent);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * False while either the service or the playlist is missing. It filters audio broadcasts and
	 * chooses how prev and next behave.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {

		super.onSaveInstanceState(outState);

		// Sometimes there is a pending request to get the track info
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * -1 in either field means no ringtone request is pending. Both are set before a dialog or
	 * permission prompt so the result callbacks can resume the request, and every way out of the
	 * flow sets them back to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {

		super.onPause();

		// The position is saved on every pause, so returning to the screen or recreating it starts
		// at the same row.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDestroy() {

		// The running fetch is cancelled, and the pending item and service reference are dropped
		// as the activity is torn down.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestart() {

		super.onRestart();

		// For expandable playlists, the manager's stored status is read again. EXPANDED triggers a
		// new expansion and returns before any load. SAVED reloads with the default max age. Any
		// other status leaves the current playlist in place.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast7146_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(Podcast7146_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
			}
		}
	}

	/**
	 * 50 keeps this request code apart from the permission codes 1 to 3.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * One Toast is reused so that quick repeat-mode taps replace each other's text instead of
	 * queuing.
	 */
	private Toast toast = null;
	private int lastPosition = -536870913;
	private int lastDuration = -536870913;
	/**
	 * On connect, if the service already holds a non-empty playlist that is the same playlist, the
	 * activity adopts the service's instance so both share one object. If the service holds
	 * nothing, it receives ours. A different non-empty playlist is left alone. Then a cache sync
	 * starts, and a pending auto-play or play-first request is honoured.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder iBinder) {

			// The binder holds the service through serviceReference. The result is checked for
			// null before the service is used below.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {

						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute(new Void[0]);
				}

				if (autoPlayTrack >= 0) {
					playItemAt(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				}
				else if (playFirstOnConnect) {
					playItemAt(0);
					playFirstOnConnect = false;
				}
			}

			// The menu is rebuilt so the current-track item's visibility reflects the newly bound
			// service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * The ringtone, notification and alarm flags start false and nothing here sets them, so those
	 * context actions only record handled. canShare and showShareAction start true.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean showShareAction = true;

	/**
	 * The mode is applied to the service and the playlist, then its enum name is stored under
	 * REPEAT_MODE in the "com.solvovel.weymouthNT.SoundBoardActivity" preferences. commit writes
	 * the value before returning. A toast appears only for a non-empty message: the menu passes
	 * null, the repeat button passes text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getSharedPreferences("com.solvovel.weymouthNT.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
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

	private AudioService audioService;

	/**
	 * Records the first fully visible row. -1, which means no row is fully visible, is stored as
	 * 0. The playlist's playback state and current index are stored too. getPreferences is private
	 * to this activity, and restoreScrollPosition reads "listIndex" back.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int playlistIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (playlistIndex == -1) {
				playlistIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", playlistIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void restoreScrollPosition() {

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {

			// Without a saved value the list scrolls to row 0.
			int index = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Each run toggles the current-time view. Because blinkVisible starts false, the first run
	 * hides the view and the second shows it again.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {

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
	 * Bound to the thread that creates the activity. Fetch callbacks post their dialog work
	 * through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Wraps the play intent in an immutable PendingIntent that starts the service. The request
	 * code keeps separate pending intents from matching and replacing one another.
	 */
	static PendingIntent createPlaylistPendingIntent(final Context context, Playlist playlist, int currentTrackIndex, String autoPlayTrackTitle, int pendingRequestCode) {
		return PendingIntent.getService(context, pendingRequestCode, createPlayIntent(context, playlist, currentTrackIndex, autoPlayTrackTitle), PendingIntent.FLAG_IMMUTABLE);
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {

			// Stops when the service or the seek bar is missing.
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {

				int seekPosition = audioService.getCurrentPosition();
				// A position of -1 means none is known; the bar gets -1 and the time reads "0:00".
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
					}
				}
				else {
					seekBar.setProgress(seekPosition); // -1
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText("0:00");
					}
				}
				// The runnable reschedules itself on the seek bar every 1000 ms only while the
				// service is playing, so it stops on its own once playback pauses or stops.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds a PLAY intent with the track index, player type 2, the playlist id when there is one,
	 * the manager's action prefix and an optional title. It also nests a PendingIntent around the
	 * manager's load intent, with a fresh IdGenerator request code.
	 */
	private static Intent createPlayIntent(final Context context, Playlist playlist, int currentTrackIndex, String autoPlayTrackTitle) {

		final Intent intent = new Intent("com.solvovel.weymouthNT.audio.action.PLAY", null, context, AudioService.class);

		intent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", currentTrackIndex);
		intent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.solvovel.weymouthNT.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.solvovel.weymouthNT.extra.PLAYLIST_MANAGER_PREFIX", Podcast7146_PlaylistManager.getActionPrefix());

		if (autoPlayTrackTitle != null && !autoPlayTrackTitle.isEmpty()) {
			intent.putExtra("com.solvovel.weymouthNT.extra.TITLE", autoPlayTrackTitle);
		}

		// Lets the audio service reload this playlist when needed
		Intent loadIntent = Podcast7146_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		intent.putExtra("com.solvovel.weymouthNT.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

		return intent;
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// The shared cache file is loaded first, and this playlist's own cache file is merged
			// into it.
			cacheService.loadCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast7146_cache.dat");

			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}

			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setCacheSource(cacheService);
			}

			// A sync runs once the cache is ready, so the list icons match the loaded cache
			// records.
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute(new Void[0]);
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// The adapter loses its cache source, so rows no longer read from a service that has
			// gone.
			cacheBound = false;
			itemSource = null;
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setCacheSource(null);
			}
		}
	};

	private AudioCacheService cacheService;

	private boolean cacheBound;

	private boolean canWriteSettings() {

		// Before Android M, writing settings needs no runtime grant, so the answer is true. From M
		// on, it depends on Settings.System.canWrite.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				return false;
			}
			else {
				return true;
			}
		}
		else {
			return true;
		}

	}

	private boolean isPhoneDevice() {
		// A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE, which a Wi-Fi-only
		// device reports, gives false.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts; read-only or absent storage gives false.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * This is false for no cache service or an empty path.
	 */
	private boolean isCachedFilePresent(AudioCacheService cacheService, String path) {
		// The cache entry's file name is resolved to a path by cacheService.getFilePath before the
		// existence check.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Maps the three RingtoneManager types to their display strings; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {

		final int result;

		switch (ringtoneType) {

		case RingtoneManager.TYPE_RINGTONE: {
			result = R.string.ringtone;
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			result = R.string.notification_sound;
			break;
		}
		case RingtoneManager.TYPE_ALARM: {
			result = R.string.alarm_sound;
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		}

		return getString(result);
	}

	/**
	 * This is the first gate of the ringtone flow, used when settings cannot be written. The
	 * request is stored, an explanation is shown, and OK opens the system write-settings screen
	 * for this package with REQUEST_WRITE_SETTINGS. onActivityResult resumes from there. Cancel,
	 * the negative button or dismissal clear the request.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int selectedIndex) {

		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = selectedIndex;

		String permissionMessage = getString(R.string.write_settings_permission_request);
		showPermissionDialog(permissionMessage, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.solvovel.weymouthNT"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * This is the second gate: external storage permission. Without the permission and with a
	 * rationale due, a dialog comes first and then the request. Without the permission and no
	 * rationale due, the request is made at once. With the permission, the ringtone is set now and
	 * the pending request is cleared. The request code is the group id, so
	 * onRequestPermissionsResult knows the type and takes the index from pendingTrackIndex.
	 */
	private void setRingtoneWithPermission(final int ringtoneType, final int selectedIndex) {

		// ringtoneType is the request code: 1 ringtone, 2 notification, 3 alarm
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = selectedIndex;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// The permission has not been granted.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

				String permissionMessage = getString(R.string.file_save_permission_request);

				showPermissionDialog(permissionMessage, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// pendingRingtoneType still holds the ringtoneType stored above unless
							// the request was cleared in the meantime.
							ActivityCompat.requestPermissions(Podcast7146.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRingtoneType);
							break;
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);
			}
		}
		else {
			switch (ringtoneType) {
			case MENU_GROUP_SET_RINGTONE: {
				setAsRingtoneType(selectedIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case MENU_GROUP_SET_NOTIFICATION: {
				setAsRingtoneType(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case MENU_GROUP_SET_ALARM: {
				setAsRingtoneType(selectedIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			}

			// Reset current request
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The checks run in order: external storage mounted, a playlist present, a valid index, not a
	 * live stream, and a phone device for the plain ringtone type. Only then is SetRingtoneService
	 * started with the item, the playlist folder and the type. Each failed check shows a toast and
	 * returns.
	 */
	private void setAsRingtoneType(int trackIndex, int ringtoneType) {

		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(trackIndex)) {
				audioItem = playlist.getItem(trackIndex);
			}
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				final Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.solvovel.weymouthNT.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.solvovel.weymouthNT.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.solvovel.weymouthNT.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private static final String REPEAT_MODE = "REPEAT_MODE";

	private AudioServiceReceiver audioReceiver;
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean cacheBindRequested;
	private int autoPlayTrack = -1;
	/**
	 * The ids of the two managed dialogs built in onCreateDialog.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int GETTING_TRACK_INFO_DIALOG = 3;
	private int displayRotation = -1;

	/**
	 * The playlist's current index is set first, and the item is then taken from the adapter at
	 * the same position. With both an item and a service, the service receives the playlist and a
	 * play intent for that index. Nothing is sent when the service is null, although the index has
	 * already changed.
	 */
	private void playItemAt(final int itemIndex) {

		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem trackItem = null;
		if (playlistAdapter != null) {
			trackItem = (AudioItem) playlistAdapter.getItem(itemIndex);
		}

		if (trackItem != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			final Intent intent = new Intent(audioService.getPlayAction(), null, Podcast7146.this, audioService.getClass());
			intent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", itemIndex);

			// Resume from the saved position, if any
			if (cacheService != null) {
				// A saved progress of 0 or more becomes SEEK_TO, so playback resumes where it
				// stopped. For example, 90000 starts 90 seconds in, while -1 adds no extra.
				int currentProgress = cacheService.getProgress(trackItem.uri);
				if (currentProgress >= 0) {
					intent.putExtra("com.solvovel.weymouthNT.extra.SEEK_TO", currentProgress);
				}
			}

			startService(intent);

			// Dropping the cached title view makes setStatusText look it up again.
			trackTitleView = null;

			// Binding here covers a play request made while the activity is not bound to the
			// service.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * The local is set to SEQUENTIAL before the null test, so the method returns SEQUENTIAL.
	 */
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int darkColor) {
		// -1 means no vibrant colour; the previous toolbarColor is kept in that case.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Brings the cache status of the playlist items in line with the cached files and the audio service.
	 */
	final class CacheSyncTask extends AsyncTask {

		public CacheSyncTask() {
		}

		/**
		 * Runs in the background and returns whether any cache record changed. With a service, it
		 * also syncs the playing and streaming status of the current track and starts queued
		 * downloads. Without a service, it only reconciles the downloaded flag with the files on
		 * disk.
		 */
		@Override
		protected final Object doInBackground(final Object[] params) {
			Playlist currentPlaylist = playlist;
			final AudioCacheService cacheService = Podcast7146.this.cacheService;
			boolean dataModified = false;

			if (currentPlaylist != null && cacheService != null) {
				// Queued downloads start only when NetworkPolicy allows it.
				boolean autoDownload = NetworkPolicy.isAllowed();

				if (audioService != null) {
					boolean isPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());

					// When the service is playing another playlist, items are compared with
					// AudioItem.empty(), so no item counts as the current track.
					AudioItem currentTrack = isPlaylistLoaded ? audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {

						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {

							String fromUri = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

							// Get cache record and update cache status
							if (cacheService.hasEntry(fromUri)) {

								CacheItem cacheItem = cacheService.getCacheItem(fromUri);
								if (cacheItem.downloaded) {
									// The downloaded flag survives only while the cached file
									// exists. Otherwise it is cleared.
									if (!isCachedFilePresent(cacheService, cacheItem.fileName)) {
										cacheService.setDownloaded(fromUri, false);
										dataModified = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (isCachedFilePresent(cacheService, cacheItem.fileName)) {
										cacheService.setDownloaded(fromUri, true);
									}
									else {
										cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
									}
									dataModified = true;
								}

								CacheItem.CacheStatus cacheStatus = cacheItem.status;

								if (autoDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {

									// Start the queued download
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										cacheService.downloadFile(audioItem.uri, false);
									}
								}
								else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
										&& (!isPlaylistLoaded || !isCurrentTrack)) {
									cacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
									dataModified = true;
								}
							}

							// Set the visible icon status
							if (isPlaylistLoaded && isCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
									}
									else {
										cacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
									}
									dataModified = true;
								}
								else if (audioService.isPaused()) {
									cacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
									dataModified = true;
								}
							}
						}
					}
				}
				else {

					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {

						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String fromUri = audioItem.uri;

							// Get cache record and update cache status
							if (cacheService.hasEntry(fromUri)) {

								CacheItem cacheItem = cacheService.getCacheItem(fromUri);
								if (cacheItem.downloaded) {
									if (!isCachedFilePresent(cacheService, cacheItem.fileName)) {
										cacheService.setDownloaded(fromUri, false);
										dataModified = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (isCachedFilePresent(cacheService, cacheItem.fileName)) {
										cacheService.setDownloaded(fromUri, true);
									}
									else {
										cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
									}
									dataModified = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null) {
				AudioCacheService service = cacheService;
			}

			return dataModified;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list is refreshed only when the task finished uncancelled and reported a change.
			Boolean dataModified = (Boolean) result;

			if (!isCancelled() && dataModified && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * There are two layouts. A remote, non-local item whose file is not available gets download,
	 * cancel, stream, pause, stop and rewind entries. Any other item gets play, pause, stop,
	 * rewind and delete entries. Every entry's item id is the position, and its group id is the
	 * action. Without a cache service, only the header and share appear.
	 */
	@Override
	public void populateContextMenu(ContextMenu menu, int position) {

		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				String title = audioItem.title;
				menu.setHeaderTitle(title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (cacheService != null) {
				boolean isCurrentTrack = true;

				if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !cacheService.isFileAvailable(audioItem.uri)) {

					if (downloadEnabled) {

						String fromUri = audioItem.uri;

						boolean canDownload = false;
						if (cacheService != null) {
							CacheItem.CacheStatus cacheStatus = cacheService.getStatus(fromUri);
							// Download is offered unless the item is queued, downloading,
							// downloaded or playing. "Download and play" is also hidden while the
							// item is streaming.
							canDownload = cacheStatus != CacheItem.CacheStatus.QUEUED && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
									&& cacheStatus != CacheItem.CacheStatus.DOWNLOADED && cacheStatus != CacheItem.CacheStatus.PLAYING;
						}
						if (canDownload) {
							if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(MENU_GROUP_QUEUE_FOR_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
						}
					}

					final String fromUri = audioItem.uri;
					boolean canCancelDownload = cacheService != null && cacheService.getStatus(fromUri) == CacheItem.CacheStatus.DOWNLOADING;

					if (canCancelDownload) {
						menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
					}

					boolean canStream = false;
					if (cacheService != null) {
						CacheItem.CacheStatus cacheStatus = cacheService.getStatus(audioItem.uri);
						// Stream is offered unless the item is streaming, downloading, downloaded
						// or playing.
						canStream = cacheStatus != CacheItem.CacheStatus.STREAMING && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
								&& cacheStatus != CacheItem.CacheStatus.DOWNLOADED && cacheStatus != CacheItem.CacheStatus.PLAYING;
					}
					if (canStream) {
						menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
					}

					// isCurrentTrack starts true. It is turned false unless the service is playing
					// this playlist and the position is the current index.
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
						isCurrentTrack = false;
					}

					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}

					// Stop appears for the current track while it is playing or paused, and rewind
					// when its position is past 0. For any other track, rewind appears when a
					// saved progress above 0 exists.
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(audioItem.uri) > 0) {
						menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
						isCurrentTrack = false;
					}

					// This branch reads the playback state from the playlist, not from the
					// service.
					AudioService.PlaybackState playbackState = playlist.playbackState;
					if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
						menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
					}

					if (isCurrentTrack) {

						if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}

						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(audioItem.uri) > 0) {
						menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}

					if (audioItem != null && cacheService.isFileAvailable(audioItem.uri)) {
						menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			if (canShare) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;

		int groupId = item.getGroupId();
		int itemId = item.getItemId();

		// Entries whose item id is -1 are not track actions and go to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		switch (groupId) {

		case MENU_GROUP_SET_RINGTONE: {

			// The write-settings check comes first and the storage permission second. Each may
			// leave a request pending for a later callback.
			if (canSetRingtone) {

				if (canWriteSettings()) {
					setRingtoneWithPermission(MENU_GROUP_SET_RINGTONE, itemId);
				}
				else {
					requestWriteSettingsPermission(MENU_GROUP_SET_RINGTONE, itemId);
				}
			}
			handled = true;
			break;
		}

		case MENU_GROUP_SET_NOTIFICATION: {

			if (canSetNotification) {

				if (canWriteSettings()) {
					setRingtoneWithPermission(MENU_GROUP_SET_NOTIFICATION, itemId);
				}
				else {
					requestWriteSettingsPermission(MENU_GROUP_SET_NOTIFICATION, itemId);
				}
			}
			handled = true;
			break;
		}

		case MENU_GROUP_SET_ALARM: {

			if (canSetAlarm) {

				if (canWriteSettings()) {
					setRingtoneWithPermission(MENU_GROUP_SET_ALARM, itemId);
				}
				else {
					requestWriteSettingsPermission(MENU_GROUP_SET_ALARM, itemId);
				}
			}
			handled = true;
			break;
		}

		case MENU_GROUP_SHARE: {

			if (canShare) {

				Intent sendIntent = null;

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String whatToShare = getTrackDescription(audioItem);
						if (whatToShare.length() == 0) {
							whatToShare = getString(R.string.listening_to, Analytics.getAppName(this, themeColor));
						}

						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, whatToShare);

					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}

			handled = true;
			break;
		}

		case MENU_GROUP_TRACK_INFO: {

			final AudioItem selectedItem = playlist != null ? playlist.getItem(itemId) : null;
			if (selectedItem != null) {
				// The item must be stored before showDialog, because onPrepareDialog reads it to
				// start the fetch.
				pendingTrackInfoItem = selectedItem;
				showDialog(GETTING_TRACK_INFO_DIALOG);
			}
			handled = true;
			break;
		}

		case MENU_GROUP_DOWNLOAD_AND_PLAY: {

			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					// A fresh request code keeps this auto-play PendingIntent distinct from
					// earlier ones for other tracks.
					int autoPlayRequestCode = IdGenerator.nextId();
					String autoPlayTitle = audioItem.title;

					PendingIntent autoPlayIntent = createPlaylistPendingIntent(this, playlist, itemId, autoPlayTitle, autoPlayRequestCode);
					if (autoPlayIntent != null) {
						// With the cache service bound, the download is asked for directly.
						// Otherwise a DOWNLOAD intent starts the service with the same uri and
						// auto-play extras.
						if (cacheService != null) {
							cacheService.downloadFileWithAutoplay(audioItem.uri, false, true, autoPlayIntent);
						}
						else {
							final Intent intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DOWNLOAD", null, Podcast7146.this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY", true);
							intent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			handled = true;
			break;
		}

		case MENU_GROUP_QUEUE_FOR_DOWNLOAD: {

			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.downloadFile(audioItem.uri, false);
					}
					else {

						final Intent intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DOWNLOAD", null, Podcast7146.this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.solvovel.weymouthNT.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			handled = true;
			break;
		}

		case MENU_GROUP_CANCEL_DOWNLOAD: {

			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			handled = true;
			break;
		}

		case MENU_GROUP_PLAY: {

			playItemAt(itemId);

			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		case MENU_GROUP_PAUSE: {

			if (audioService != null && playlist != null) {

				// Pause, stop and rewind act on the service only when the service plays this
				// playlist and the chosen row is its current index.
				boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

				if (isCurrentTrack) {
					audioService.playerType = 2;
					audioService.setActive(true);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			handled = true;
			break;
		}
		case MENU_GROUP_STOP: {

			if (audioService != null && playlist != null) {

				boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

				if (isCurrentTrack) {
					audioService.playerType = 2;
					audioService.setActive(true);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			handled = true;
			break;
		}

		case MENU_GROUP_REWIND: {

			if (audioService != null && playlist != null) {

				boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
				boolean rewound = false;

				// The current track seeks to 0 in the service and its saved progress is cleared.
				// Any other track only has its saved progress cleared, which needs the cache
				// service. The list is refreshed so the row shows the reset.
				if (isCurrentTrack) {
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemId), 0);
					}
					rewound = true;
				}
				else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(itemId), 0);
					rewound = true;
				}
				if (rewound) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			handled = true;
			break;
		}

		case MENU_GROUP_STREAM: {

			playItemAt(itemId);

			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}

		case MENU_GROUP_DELETE: {

			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(audioItem.uri);
					}
					else {

						// When the cache service is not bound, deletion goes through a DELETE
						// intent with the uri.
						final Intent intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.DELETE", null, Podcast7146.this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.solvovel.weymouthNT.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			handled = true;
			break;
		}

		default: {
			return super.onContextItemSelected(item);
		}
		}

		return handled || super.onContextItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

		// On return from the write-settings screen, a granted permission with a complete pending
		// request continues to the storage-permission step. Without the grant, the request is
		// dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, resultData);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the menu group id. A grant sets the ringtone using
		// pendingTrackIndex, which must still be set, so the reset comes after the switch. The
		// reset happens for every code, including ones passed to the superclass.
		switch (requestCode) {
		case MENU_GROUP_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case MENU_GROUP_SET_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case MENU_GROUP_SET_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private AudioCacheServiceReceiver cacheReceiver;

	@Override
	public void onStart() {

		super.onStart();

		// The default play mode is read from PodcastPreferences on every start.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// serviceBindRequested prevents a second bind while the first one has not yet connected.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.solvovel.weymouthNT.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.solvovel.weymouthNT.AudioCache.action.START", null, Podcast7146.this.getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it is not destroyed when this
			// activity unbinds in onStop.
			startService(intent);

			bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);

		}
		else if (cacheBound) {
			if (cacheService != null) {
				cacheService.loadCache("audio_cache.dat");
				cacheService.loadAndMerge("Podcast7146_cache.dat");
			}
		}

		// Each receiver is registered only if its field is null. onStop unregisters it and sets
		// the field back to null, so each registration is matched by exactly one unregistration.
		if (cacheReceiver == null) {

			final IntentFilter filter = new IntentFilter("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.DELETED");
			filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.LOADED");
			filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.solvovel.weymouthNT.AudioCache.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		if (audioReceiver == null) {

			final IntentFilter filter = new IntentFilter("com.solvovel.weymouthNT.broadcast.STATE_CHANGED");
			filter.addAction("com.solvovel.weymouthNT.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.solvovel.weymouthNT.broadcast.POSITION_CHANGED");
			filter.addAction("com.solvovel.weymouthNT.broadcast.TRACK_CHANGED");
			filter.addAction("com.solvovel.weymouthNT.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {

			IntentFilter filter = new IntentFilter("com.solvovel.weymouthNT.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.solvovel.weymouthNT.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {

			final IntentFilter filter = new IntentFilter("com.solvovel.weymouthNT.Podcast7146.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.solvovel.weymouthNT.Podcast7146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.solvovel.weymouthNT.Podcast7146.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.solvovel.weymouthNT.Podcast7146.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.solvovel.weymouthNT.Podcast7146.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {

		// Teardown order matters. The expandable playlist is saved unless the manager is already
		// saving or expanding. The sync task is cancelled, the audio service is unbound, and the
		// adapter drops its cache source. The cache save is requested, the cache service is
		// unbound, and the receivers are unregistered. Cached views are dropped and the refresh
		// animation is stopped.
		super.onStop();

		if (playlistExpandable) {
			if (!Podcast7146_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			// Enable binding again if needed:
			serviceBindRequested = false;
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (playlistAdapter != null) {
			playlistAdapter.setCacheSource(null);
		}

		// Called while cacheService is still set; it is cleared just below.
		AudioCacheService.requestSaveCache(this, cacheService);

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			final String action = intent.getAction();

			if (!"com.solvovel.weymouthNT.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.solvovel.weymouthNT.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Broadcasts are ignored unless the service is playing this playlist. STATE_CHANGED refreshes
	 * the list. POSITION_CHANGED moves the seek bar and the time text when a seek bar exists.
	 * ERROR shows its message in the track title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			final String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				// Ignore broadcasts for other playlists
				return;
			}

			if ("com.solvovel.weymouthNT.broadcast.STATE_CHANGED".equals(action)) {

				intent.getStringExtra("com.solvovel.weymouthNT.extra.STATE");
				intent.getIntExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.solvovel.weymouthNT.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar == null) {
					return;
				}

				int seekPosition = intent.getIntExtra("com.solvovel.weymouthNT.extra.SEEK_POSITION", 0);

				seekBar.setProgress(seekPosition);
				if (currentTimeView == null) {
					currentTimeView = (TextView) findViewById(R.id.time_current);
				}
				if (currentTimeView != null) {
					currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
				}
			}
			else if ("com.solvovel.weymouthNT.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.solvovel.weymouthNT.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.solvovel.weymouthNT.broadcast.ERROR".equals(action)) {

				String errorMessage = intent.getStringExtra("com.solvovel.weymouthNT.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Play starts the playlist's current index, or 0 without a playlist. Prev and next go through
	 * the service when it plays this playlist. Otherwise they move the playlist index locally and
	 * refresh the list, or show a toast when there is no playlist. Pause and stop need a bound
	 * service.
	 */
	@Override
	public void onClick(final View view) {

		if (view != null) {

			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);

					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceType.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode shuffleMode1 = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				}
				else {
					Playlist.ShuffleMode shuffleMode1 = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (viewId == R.id.indicator_repeat) {

				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step. Without a playlist the mode counts as OFF, so the first tap selects
				// ONE_TRACK.
				final Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (mode) {

				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				default:
					break;
				}
			}
		}
	}

	/**
	 * Carries the audio service's current track and state over to the given playlist.
	 */
	private void syncPlaylistWithService(Playlist loadedPlaylist) {
		// When the service's playlist equals the current field playlist, the index is left alone
		// and only the playback state is copied over. A different playlist under another id
		// returns early, and the service keeps its own. For the same playlist, the service's
		// current index is reused when it still names the service's current item. Otherwise that
		// item is found in the loaded playlist, first by item and then by uri. For example, if the
		// item has moved from row 4 to row 2, indexOf returns 2 and the loaded playlist's index is
		// set to 2.
		if (audioService != null && loadedPlaylist != null) {
			Playlist currentAudioServicePlaylist = audioService.getPlaylist();
			if (currentAudioServicePlaylist != null) {
				Playlist.prepare();
				if (!currentAudioServicePlaylist.isEqualTo(playlist)) {

					if (!currentAudioServicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					int loadedTrackIndex = currentAudioServicePlaylist.getCurrentIndex();
					if (loadedTrackIndex == -1 || !AudioItem.areSame(currentAudioServicePlaylist.getItem(loadedTrackIndex), audioService.getCurrentItem())) {
						AudioItem audioServiceTrackItem = audioService.getCurrentItem();
						if (audioServiceTrackItem != null) {

							// Attempt to get the equivalent track item
							loadedTrackIndex = loadedPlaylist.indexOf(audioServiceTrackItem);

							if (loadedTrackIndex == -1) {
								loadedTrackIndex = loadedPlaylist.indexOf(audioServiceTrackItem.uri);
							}
						}
						else {
							loadedTrackIndex = -1;
						}
					}

					if (loadedPlaylist.isValidIndex(loadedTrackIndex)) {
						loadedPlaylist.setCurrentIndex(loadedTrackIndex);
					}
				}

				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached as well when the service held no playlist, so the service ends up holding
			// the loaded one.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist, reset repeat to OFF, apply
	 * the shuffle mode, sync with the service and refresh the list. LOADED also saves the playlist
	 * back, and EXPANDED stops the animation. NOT_LOADED triggers an expansion, so a missing or
	 * unusable saved copy falls back to rebuilding. ERROR stops the animation only for
	 * ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			final String action = intent.getAction();

			if ("com.solvovel.weymouthNT.Podcast7146.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the playlist field is replaced, so it compares against the old
				// playlist. It is true when the service has no playlist or holds the one being
				// replaced.
				boolean resetService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Podcast7146_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);

					updateList();

					savePlaylist();

					if (resetService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.solvovel.weymouthNT.Podcast7146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}

			else if ("com.solvovel.weymouthNT.Podcast7146.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean resetService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Podcast7146_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);

					updateList();

					if (resetService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				stopRefreshAnimation();
			}
			else if ("com.solvovel.weymouthNT.Podcast7146.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.solvovel.weymouthNT.Podcast7146.PlaylistManager.broadcast.ERROR".equals(action)) {

				String status = intent.getStringExtra("com.solvovel.weymouthNT.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Enum.valueOf throws IllegalArgumentException for a status name the enum does
					// not define.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING: {
						stopRefreshAnimation();
						break;
					}
					default: {
						break;
					}
					}
				}
			}
		}
	}

	/**
	 * STATUS_CHANGE refreshes the list. DELETED shows a toast only for uris in this playlist.
	 * LOADED, for either of the two cache files, runs a new sync and refreshes the list. ERROR
	 * shows a non-empty message as a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			final String action = intent.getAction();

			if ("com.solvovel.weymouthNT.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.solvovel.weymouthNT.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				String fromUri = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						playlist.indexOf(fromUri);
					}
				}
			}
			else if ("com.solvovel.weymouthNT.AudioCache.broadcast.DELETED".equals(action)) {

				String fromUri = intent.getStringExtra("com.solvovel.weymouthNT.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {

					if (playlist != null && playlist.indexOf(fromUri) != -1) {

						Toast.makeText(Podcast7146.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.solvovel.weymouthNT.AudioCache.broadcast.LOADED".equals(action)) {

				String cacheFilename = intent.getStringExtra("com.solvovel.weymouthNT.extra.FILENAME");
				if (cacheFilename != null) {
					// Only the two files that this activity loads start a sync; other cache files
					// are ignored.
					if (cacheFilename.equals("audio_cache.dat") || cacheFilename.equals("Podcast7146_cache.dat")) {
						cacheSyncTask = new CacheSyncTask();
						if (cacheSyncTask != null) {
							cacheSyncTask.execute(new Void[0]);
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

				String errorMessage = intent.getStringExtra("com.solvovel.weymouthNT.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast7146.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
