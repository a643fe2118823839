package com.solvovel.weymouthNT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Podcast7151 and its episode screen as the app joins them: started from the launcher, the feed stand-in
 * (stubs/feeds/Podcast7151.xml) served on localhost, the services run by AppHost.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast7151Test {

    private static final List<String> TITLES = Arrays.asList("The Esplanade", "The Nothe Fort", "Hope Square");
    private static final String EPISODE_1 = "http://localhost:8000/feeds/Podcast7151_episode1.wav";
    private static final String EPISODE_2 = "http://localhost:8000/feeds/Podcast7151_episode2.wav";
    private static final String EPISODE_3 = "http://localhost:8000/feeds/Podcast7151_episode3.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new AppHost().serveStubs();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void showsTheFeedsEpisodesAndWithinADayTheSavedOnes() throws Exception {
        ActivityController<Podcast7151> first = startFromLauncher();
        assertEquals(TITLES, rowTitles(first.get()));
        first.pause().stop().destroy();
        host.runStartedServices();

        host.unavailable = true; // no feed now: the second start must read the saved playlist
        Podcast7151 again = startFromLauncher().get();

        assertEquals(TITLES, rowTitles(again));
    }

    @Test
    public void refreshFetchesTheFeedAgainWithTheSpinnerShowing() throws Exception {
        Podcast7151 screen = startFromLauncher().get();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);

        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith(".action.EXPAND"));
        host.runStartedServices();

        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Podcast7151_PlaylistManager.readStatus(screen));
        assertEquals(TITLES, rowTitles(screen));
    }

    @Test
    public void playsPausesStopsRewindsAndMovesBetweenEpisodes() throws Exception {
        Podcast7151 screen = startFromLauncher().get();
        AudioService service = host.service("AudioService");

        tap(screen, R.id.play);
        assertEquals("Streaming", rowStatus(screen, 0));
        assertEquals("The Esplanade", service.getNowPlayingText());

        tap(screen, R.id.pause);
        assertEquals("Paused", rowStatus(screen, 0));

        tap(screen, R.id.next);
        assertEquals("Streaming", rowStatus(screen, 1));
        tap(screen, R.id.prev);
        assertEquals("Streaming", rowStatus(screen, 0));

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        select(screen, rowMenu(screen, 0), R.string.audio_context_menu_rewind);
        assertTrue(service.getCurrentPosition() < 1000);

        tap(screen, R.id.stop);
        assertTrue(service.isStopped());

        select(screen, rowMenu(screen, 2), R.string.audio_context_menu_stream);
        assertEquals("Streaming", rowStatus(screen, 2));
        assertEquals("Hope Square", service.getNowPlayingText());
        select(screen, rowMenu(screen, 2), R.string.audio_context_menu_pause);
        assertTrue(service.isPaused());
    }

    @Test
    public void downloadsCancelsDeletesAndDownloadsAndPlays() throws Exception {
        Podcast7151 screen = startFromLauncher().get();

        select(screen, rowMenu(screen, 0), R.string.audio_context_menu_download);
        assertEquals("Downloaded", rowStatus(screen, 0));

        select(screen, rowMenu(screen, 0), R.string.audio_context_menu_delete);
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals("Ready", rowStatus(screen, 0));

        host.holdDownloads();
        select(screen, rowMenu(screen, 1), R.string.audio_context_menu_download);
        host.awaitHeldDownload();
        assertEquals("Downloading", rowStatus(screen, 1));
        select(screen, rowMenu(screen, 1), R.string.audio_context_menu_cancel_download);
        host.release();
        assertEquals("Cancelled", rowStatus(screen, 1));

        select(screen, rowMenu(screen, 1), R.string.audio_context_menu_download_and_play);
        AudioService service = host.service("AudioService");
        assertTrue(service.isPlayingFromCache());
        assertEquals(EPISODE_2, service.getCurrentItem().uri);
        assertEquals("Playing", rowStatus(screen, 1));
    }

    @Test
    public void sharesRepeatsGoesToTheCurrentTrackAndOpensTheSettings() throws Exception {
        Podcast7151 screen = startFromLauncher().get();

        select(screen, rowMenu(screen, 0), R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to The Esplanade (Ruth Dale, Local History Hour, Nov 7, 2026) " + EPISODE_1,
                share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on); // this podcast keeps its order
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        AudioService service = host.service("AudioService");
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        tap(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

        select(screen, rowMenu(screen, 1), R.string.audio_context_menu_stream);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to The Nothe Fort " + EPISODE_2,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast7151_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTappedRowOpensItsEpisodeWhichPlaysPausesSeeksRewindsAndStops() throws Exception {
        Podcast7151_Episode episode = openEpisode(1);
        AudioService service = host.service("AudioService");

        assertEquals("The Nothe Fort", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("A fort built against an invasion that never came.", text(episode, R.id.description_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());
        assertEquals("39:30", text(episode, R.id.time_total));

        episode.findViewById(R.id.play).performClick();
        host.runStartedServices();
        assertEquals(EPISODE_2, service.getCurrentItem().uri);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertEquals("1:00", text(episode, R.id.time_total));
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS); // the bar moves once a second
        assertEquals("0:02", text(episode, R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        host.runStartedServices();
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("Paused", text(episode, R.id.status_text));

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        AppHost.idleMain();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(episode, R.id.time_current));

        shadowOf(episode).clickMenuItem(R.id.rewind);
        AppHost.idleMain();
        assertEquals(0, service.getCurrentPosition());
        assertEquals("0:00", text(episode, R.id.time_current));

        shadowOf(episode).clickMenuItem(R.id.stop);
        host.runStartedServices();
        assertTrue(service.isStopped());
    }

    @Test
    public void theEpisodeDownloadsWithProgressCancelsSharesAndOpensTheSettings() throws Exception {
        Podcast7151_Episode episode = openEpisode(2);

        host.holdDownloads();
        assertTrue(optionsItem(episode, R.id.download).isVisible());
        shadowOf(episode).clickMenuItem(R.id.download);
        host.runStartedServices();
        host.awaitHeldDownload();
        assertTrue(text(episode, R.id.status_text), text(episode, R.id.status_text).startsWith("Downloading"));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.download_progress).getVisibility());
        assertTrue(optionsItem(episode, R.id.cancel_download).isVisible());
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        host.release();
        assertEquals("Cancelled", text(episode, R.id.status_text));

        shadowOf(episode).clickMenuItem(R.id.download);
        host.runStartedServices();
        ProgressBar progress = episode.findViewById(R.id.download_progress);
        assertEquals(TimeFormatter.toProgressValue(new File("stubs/feeds/Podcast7151_episode3.wav").length()),
                progress.getProgress());
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertTrue(((AudioCacheService) host.service("AudioCacheService")).isFileAvailable(EPISODE_3));

        shadowOf(episode).clickMenuItem(R.id.share);
        assertEquals("Listening to Hope Square (Ruth Dale, Local History Hour, Nov 21, 2026) " + EPISODE_3,
                shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theTrackInfoHandlerShowsItsDialog() throws Exception {
        Podcast7151 screen = startFromLauncher().get();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE_1),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ruth Dale");

        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        AppHost.idleMain();

        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Ruth Dale", text(dialog, R.id.artist_text));
        assertEquals("Georgian terraces and a royal visitor.", text(dialog, R.id.description_text));
    }

    /** Taps "Podcast 7151" in the launcher, starts the screen it asks for, and runs what that starts. */
    private ActivityController<Podcast7151> startFromLauncher() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        shadowOf(list).performItemClick(6);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<Podcast7151> controller = Robolectric.buildActivity(Podcast7151.class, intent).setup();
        host.runStartedServices();
        return controller;
    }

    /** Taps the row in the list screen and starts the episode screen it asks for. */
    private Podcast7151_Episode openEpisode(int position) throws Exception {
        Podcast7151 screen = startFromLauncher().get();
        row(screen, position).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        Podcast7151_Episode episode = Robolectric.buildActivity(Podcast7151_Episode.class, intent).setup().get();
        host.runStartedServices();
        return episode;
    }

    private void tap(Podcast7151 screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        host.runStartedServices();
    }

    /** The row's long-press menu, as the framework builds it. */
    private static Menu rowMenu(Podcast7151 screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    private void select(Podcast7151 screen, Menu menu, int titleId) throws Exception {
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId))) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull(screen.getString(titleId) + " not offered", chosen);
        screen.onContextItemSelected(chosen);
        host.runStartedServices();
    }

    /** The options-menu item as the screen last prepared it. */
    private static MenuItem optionsItem(Activity screen, int id) {
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    private static View row(Podcast7151 screen, int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1000, 2000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> rowTitles(Podcast7151 screen) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
            titles.add(text(row(screen, i), R.id.row_title));
        }
        return titles;
    }

    private static String rowStatus(Podcast7151 screen, int position) {
        return text(row(screen, position), R.id.row_status);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
