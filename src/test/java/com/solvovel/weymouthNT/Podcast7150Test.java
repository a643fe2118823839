package com.solvovel.weymouthNT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Podcast7150 and Podcast7150_Episode as the app joins them: started from the launcher, fed by the feed stand-in
 * (stubs/feeds/Podcast7150.xml) on localhost; Robolectric's MediaPlayer plays every episode for ten minutes.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast7150Test {

    private static final String EPISODE_1 = "http://localhost:8000/feeds/Podcast7150_episode1.wav";
    private static final String EPISODE_2 = "http://localhost:8000/feeds/Podcast7150_episode2.wav";

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().serveStubs();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        host.stop();
        // The cache maps and the manager's playlist are static: drop them, as a new process would.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Podcast7150_cache.dat", null);
        Podcast7150_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void showsTheFeedThenTheSavedPlaylistAndRefreshFetchesTheFeedAgain() throws Exception {
        ActivityController<Podcast7150> first = startFromLauncher();
        assertEquals(Arrays.asList("First Capsize", "Reading the Wind"), rowTitles(first.get()));
        first.pause().stop().destroy();
        host.runStartedServices();
        // Marks the saved copy so that the list can be told from the feed.
        File saved = new File(first.get().getFilesDir(), "Podcast7150_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("First Capsize", "Saved Capsize").getBytes(StandardCharsets.UTF_8));

        Podcast7150 screen = startFromLauncher().get();
        assertEquals(Arrays.asList("Saved Capsize", "Reading the Wind"), rowTitles(screen));

        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runStartedServices();
        assertEquals(Arrays.asList("First Capsize", "Reading the Wind"), rowTitles(screen));
    }

    @Test
    public void streamsFromTheRowMenuPausesAndPlaysWithTheButtons() throws Exception {
        Podcast7150 screen = startFromLauncher().get();
        AudioService service = host.service("AudioService");

        chooseFromRowMenu(screen, 0, R.string.audio_context_menu_stream);
        host.runStartedServices();
        assertEquals(EPISODE_1, service.getCurrentItem().uri);
        assertTrue(service.isStreaming());
        assertEquals("Streaming", rowStatus(screen, 0));

        screen.findViewById(R.id.pause).performClick();
        host.runStartedServices();
        assertTrue(service.isPaused());
        assertEquals("Paused", rowStatus(screen, 0));

        screen.findViewById(R.id.play).performClick();
        host.runStartedServices();
        assertTrue(service.isPlaying());
        assertEquals("Streaming", rowStatus(screen, 0));
    }

    @Test
    public void nextPreviousRewindAndStop() throws Exception {
        Podcast7150 screen = startFromLauncher().get();
        AudioService service = host.service("AudioService");
        chooseFromRowMenu(screen, 0, R.string.audio_context_menu_stream);
        host.runStartedServices();

        screen.findViewById(R.id.next).performClick();
        host.runStartedServices();
        assertEquals(EPISODE_2, service.getCurrentItem().uri);
        assertEquals("Streaming", rowStatus(screen, 1));

        screen.findViewById(R.id.prev).performClick();
        host.runStartedServices();
        assertEquals(EPISODE_1, service.getCurrentItem().uri);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(service.getCurrentPosition() >= 5000);
        chooseFromRowMenu(screen, 0, R.string.audio_context_menu_rewind);
        AppHost.idleMain();
        assertTrue(service.getCurrentPosition() < 100);

        screen.findViewById(R.id.stop).performClick();
        host.runStartedServices();
        assertTrue(service.isStopped());
        assertEquals("Stopped", rowStatus(screen, 0));
    }

    @Test
    public void downloadsAndDeletesAnEpisodeFromTheRowMenu() throws Exception {
        Podcast7150 screen = startFromLauncher().get();

        chooseFromRowMenu(screen, 1, R.string.audio_context_menu_download);
        host.runStartedServices();
        assertEquals("Downloaded", rowStatus(screen, 1));

        chooseFromRowMenu(screen, 1, R.string.audio_context_menu_delete);
        host.runStartedServices();
        assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals("Ready", rowStatus(screen, 1));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        Podcast7150 screen = startFromLauncher().get();
        AudioService service = host.service("AudioService");

        chooseFromRowMenu(screen, 1, R.string.audio_context_menu_download_and_play);
        host.runStartedServices();

        assertEquals(EPISODE_2, service.getCurrentItem().uri);
        assertTrue(service.isPlayingFromCache());
        assertEquals("Playing", rowStatus(screen, 1));
    }

    @Test
    public void sharesAnEpisodeFromTheRowMenu() throws Exception {
        Podcast7150 screen = startFromLauncher().get();

        chooseFromRowMenu(screen, 0, R.string.audio_context_menu_share);

        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String date = DateUtils.formatDateTime(screen, DateParser.parse("Fri, 06 Nov 2026 16:00:00 +0000").getTime(),
                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
        assertEquals(screen.getString(R.string.listening_to, "First Capsize (Young Sailors, Ben Cole, " + date + ") " + EPISODE_1),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void repeatButtonAndMenuSetTheServicesRepeatMode() throws Exception {
        Podcast7150 screen = startFromLauncher().get();
        AudioService service = host.service("AudioService");

        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
    }

    @Test
    public void optionsMenuSharesTheNowPlayingTitleGoesToTheCurrentTrackAndOpensTheSettings() throws Exception {
        Podcast7150 screen = startFromLauncher().get();
        chooseFromRowMenu(screen, 1, R.string.audio_context_menu_stream);
        host.runStartedServices();

        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Reading the Wind") + " " + EPISODE_2,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast7150_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trackInfoShowsTheEpisodesTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE_1),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Weymouth Sailing Club");
        Podcast7150 screen = startFromLauncher().get();

        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onContextItemSelected(menu.add(6, 0, 0, "Track info"));
        AppHost.idleMain();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("First Capsize", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Weymouth Sailing Club", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void tappingARowOpensTheEpisode() throws Exception {
        Podcast7150_Episode episode = openEpisode(1);

        assertEquals("Reading the Wind", text(episode, R.id.title_text));
        assertEquals("2 of 2", text(episode, R.id.track_text));
        assertEquals("Flags, ripples and cat's paws.", text(episode, R.id.description_text));
        long published = DateParser.parse("Fri, 13 Nov 2026 16:00:00 +0000").getTime();
        assertEquals(DateUtils.getRelativeTimeSpanString(published, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString(), text(episode, R.id.date_text));
    }

    @Test
    public void episodePlaysSeeksAndPausesWithItsControls() throws Exception {
        Podcast7150_Episode episode = openEpisode(0);
        AudioService service = host.service("AudioService");

        episode.findViewById(R.id.play).performClick();
        host.runStartedServices();
        assertEquals(EPISODE_1, service.getCurrentItem().uri);
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        seekBar.setProgress(60000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        AppHost.idleMain();
        assertTrue(service.getCurrentPosition() >= 60000);
        assertEquals("1:00", text(episode, R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        host.runStartedServices();
        assertTrue(service.isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void episodeMenuCancelsAndDownloadsWithProgress() throws Exception {
        Podcast7150_Episode episode = openEpisode(0);
        assertTrue(menuItem(episode, R.id.download).isVisible());

        shadowOf(episode).clickMenuItem(R.id.download);
        AppHost.idleMain();
        assertTrue(menuItem(episode, R.id.cancel_download).isVisible());
        // The user cancels before the downloader reaches the request: it is held back until the cancel is in.
        Intent request = shadowOf(episode.getApplication()).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        host.runStartedServices();
        episode.getApplication().startService(request);
        host.runStartedServices();
        assertEquals("Cancelled", text(episode, R.id.status_text));

        shadowOf(episode).clickMenuItem(R.id.download);
        host.runStartedServices();
        ProgressBar progress = episode.findViewById(R.id.download_progress);
        assertEquals(3, progress.getMax());
        assertEquals(3, progress.getProgress());
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertTrue(!menuItem(episode, R.id.download).isVisible());
    }

    @Test
    public void episodeMenuRewindsAndStops() throws Exception {
        Podcast7150_Episode episode = openEpisode(0);
        AudioService service = host.service("AudioService");
        episode.findViewById(R.id.play).performClick();
        host.runStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        shadowOf(episode).clickMenuItem(R.id.rewind);
        AppHost.idleMain();
        assertTrue(service.getCurrentPosition() < 100);
        assertEquals("0:00", text(episode, R.id.time_current));

        shadowOf(episode).clickMenuItem(R.id.stop);
        host.runStartedServices();
        assertTrue(service.isStopped());
    }

    @Test
    public void episodeMenuSharesAndOpensTheSettings() throws Exception {
        Podcast7150_Episode episode = openEpisode(0);

        shadowOf(episode).clickMenuItem(R.id.share);
        Intent send = shadowOf(episode).getNextStartedActivity();
        String date = DateUtils.formatDateTime(episode, DateParser.parse("Fri, 06 Nov 2026 16:00:00 +0000").getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        assertEquals(episode.getString(R.string.listening_to, "First Capsize (Ben Cole, Young Sailors, " + date + ") " + EPISODE_1),
                send.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    /** Taps the row in the list screen started from the launcher, and starts the episode screen it asks for. */
    private Podcast7150_Episode openEpisode(int row) throws Exception {
        Podcast7150 screen = startFromLauncher().get();
        layOut(screen).getChildAt(row).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        Podcast7150_Episode episode = Robolectric.buildActivity(Podcast7150_Episode.class, intent).setup().get();
        host.runStartedServices();
        return episode;
    }

    private static MenuItem menuItem(Podcast7150_Episode episode, int id) {
        AppHost.idleMain();
        return ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ActivityController<Podcast7150> startFromLauncher() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        shadowOf(list).performItemClick(5);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<Podcast7150> controller = Robolectric.buildActivity(Podcast7150.class, intent).setup();
        host.runStartedServices();
        return controller;
    }

    /** Long-presses the row and picks the item with that title from the context menu it builds. */
    private static void chooseFromRowMenu(Podcast7150 screen, int row, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        layOut(screen).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no " + screen.getString(title) + " in the menu of row " + row);
    }

    private static String rowStatus(Podcast7150 screen, int row) {
        return ((TextView) layOut(screen).getChildAt(row).findViewById(R.id.row_status)).getText().toString();
    }

    private static List<String> rowTitles(Podcast7150 screen) {
        RecyclerView recycler = layOut(screen);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private static RecyclerView layOut(Podcast7150 screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        return recycler;
    }
}
