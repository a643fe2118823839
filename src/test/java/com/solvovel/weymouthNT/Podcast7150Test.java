/*
 * Drives the list and episode screens of a two-episode feed through a host set up by startHost
 * with ten-minute media and no preparation delay, so checks follow actions directly. Each test
 * starts the list screen from the launcher; open() starts it again and taps a row to reach the
 * episode screen. The saved-playlist test edits the saved JSON, which is how it tells the saved
 * copy apart from the feed. Expected dates are computed at run time with DateUtils from the parsed
 * publication time, so the checks hold in any locale, time zone or current time. Downloads are
 * held, awaited and released to reach the cancel path while a download is running.
 */
package com.solvovel.weymouthNT;

import static com.solvovel.weymouthNT.ScreenDriver.assertGoesToTrack;
import static com.solvovel.weymouthNT.ScreenDriver.assertOpensSettings;
import static com.solvovel.weymouthNT.ScreenDriver.chooseFromMenu;
import static com.solvovel.weymouthNT.ScreenDriver.chooseFromRowMenu;
import static com.solvovel.weymouthNT.ScreenDriver.idleFor;
import static com.solvovel.weymouthNT.ScreenDriver.openEpisode;
import static com.solvovel.weymouthNT.ScreenDriver.optionsItem;
import static com.solvovel.weymouthNT.ScreenDriver.rowStatus;
import static com.solvovel.weymouthNT.ScreenDriver.rowTitles;
import static com.solvovel.weymouthNT.ScreenDriver.shareFromMenu;
import static com.solvovel.weymouthNT.ScreenDriver.sharedText;
import static com.solvovel.weymouthNT.ScreenDriver.showTrackInfo;
import static com.solvovel.weymouthNT.ScreenDriver.startFromLauncher;
import static com.solvovel.weymouthNT.ScreenDriver.startHost;
import static com.solvovel.weymouthNT.ScreenDriver.tap;
import static com.solvovel.weymouthNT.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Podcast7150 and Podcast7150_Episode as the app joins them: started from the launcher, fed by the feed stand-in
 * (stubs/feeds/Podcast7150.xml) on localhost; Robolectric's MediaPlayer plays every episode for ten minutes.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast7150Test {

    /**
     * URI of row 0; EPISODE_2 is row 1.
     */
    private static final String EPISODE_1 = "http://localhost:8000/feeds/Podcast7150_episode1.wav";
    private static final String EPISODE_2 = "http://localhost:8000/feeds/Podcast7150_episode2.wav";

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // A new host before each test and stopped after it, so player and cache state stay within
        // one test.
        host = startHost(600000, 0);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void showsTheFeedThenTheSavedPlaylistAndRefreshFetchesTheFeedAgain() throws Exception {
        // The count 5 is passed through as given.
        ActivityController<Podcast7150> first = startFromLauncher(host, Podcast7150.class, 5);
        assertEquals(Arrays.asList("First Capsize", "Reading the Wind"), rowTitles(first.get()));
        first.pause().stop().destroy();
        host.runStartedServices();
        // Marks the saved copy so that the list can be told from the feed.
        File saved = new File(first.get().getFilesDir(), "Podcast7150_playlist.json");
        // The whole file is read as UTF-8 and only the first title is replaced, so the second row
        // still matches the feed while the first can be told apart.
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("First Capsize", "Saved Capsize").getBytes(StandardCharsets.UTF_8));

        // The feed is still served here, yet the list must show the edited title, so the rows are
        // read from the saved copy.
        Podcast7150 screen = startFromLauncher(host, Podcast7150.class, 5).get();
        assertEquals(Arrays.asList("Saved Capsize", "Reading the Wind"), rowTitles(screen));

        // A refresh and its services must bring back the feed's title in place of the edited one.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runStartedServices();
        assertEquals(Arrays.asList("First Capsize", "Reading the Wind"), rowTitles(screen));
    }

    @Test
    public void streamsFromTheRowMenuPausesAndPlaysWithTheButtons() throws Exception {
        Podcast7150 screen = startFromLauncher(host, Podcast7150.class, 5).get();
        AudioService service = host.service("AudioService");

        chooseFromRowMenu(host, screen, 0, R.string.audio_context_menu_stream);
        assertEquals(EPISODE_1, service.getCurrentItem().uri);
        assertTrue(service.isStreaming());
        assertEquals("Streaming", rowStatus(screen, 0));

        // The pause and play buttons must switch the row's status between Paused and Streaming.
        tap(host, screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals("Paused", rowStatus(screen, 0));

        tap(host, screen, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Streaming", rowStatus(screen, 0));
    }

    @Test
    public void nextPreviousRewindAndStop() throws Exception {
        Podcast7150 screen = startFromLauncher(host, Podcast7150.class, 5).get();
        AudioService service = host.service("AudioService");
        chooseFromRowMenu(host, screen, 0, R.string.audio_context_menu_stream);

        tap(host, screen, R.id.next);
        assertEquals(EPISODE_2, service.getCurrentItem().uri);
        // After next, it is row 1 whose status reads Streaming.
        assertEquals("Streaming", rowStatus(screen, 1));

        tap(host, screen, R.id.prev);
        assertEquals(EPISODE_1, service.getCurrentItem().uri);

        // After five seconds of idling the position is at least 5000 ms. After the rewind it only
        // has to be under 100 ms, a margin rather than exactly 0.
        idleFor(5000);
        assertTrue(service.getCurrentPosition() >= 5000);
        chooseFromRowMenu(host, screen, 0, R.string.audio_context_menu_rewind);
        assertTrue(service.getCurrentPosition() < 100);

        tap(host, screen, R.id.stop);
        assertTrue(service.isStopped());
        // After the stop button, row 0 reads Stopped.
        assertEquals("Stopped", rowStatus(screen, 0));
    }

    @Test
    public void downloadsAndDeletesAnEpisodeFromTheRowMenu() throws Exception {
        Podcast7150 screen = startFromLauncher(host, Podcast7150.class, 5).get();

        chooseFromRowMenu(host, screen, 1, R.string.audio_context_menu_download);
        assertEquals("Downloaded", rowStatus(screen, 1));

        chooseFromRowMenu(host, screen, 1, R.string.audio_context_menu_delete);
        assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        // After the delete, the row falls back to Ready.
        assertEquals("Ready", rowStatus(screen, 1));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        Podcast7150 screen = startFromLauncher(host, Podcast7150.class, 5).get();
        AudioService service = host.service("AudioService");

        chooseFromRowMenu(host, screen, 1, R.string.audio_context_menu_download_and_play);

        assertEquals(EPISODE_2, service.getCurrentItem().uri);
        assertTrue(service.isPlayingFromCache());
        // Playing from the cache shows Playing on the row, not Streaming.
        assertEquals("Playing", rowStatus(screen, 1));
    }

    @Test
    public void sharesAnEpisodeFromTheRowMenu() throws Exception {
        Podcast7150 screen = startFromLauncher(host, Podcast7150.class, 5).get();

        chooseFromRowMenu(host, screen, 0, R.string.audio_context_menu_share);

        // The expected date uses the abbreviate-all and show-date flags. The check at the episode
        // screen passes the same two flags in the other order, and OR gives the same value either
        // way.
        String date = DateUtils.formatDateTime(screen, DateParser.parse("Fri, 06 Nov 2026 16:00:00 +0000").getTime(),
                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
        // The row share wraps title, credits and date, then a space and the URI, in the
        // listening_to format argument.
        assertEquals(screen.getString(R.string.listening_to, "First Capsize (Young Sailors, Ben Cole, " + date + ") " + EPISODE_1),
                sharedText(screen));
    }

    @Test
    public void repeatButtonAndMenuSetTheServicesRepeatMode() throws Exception {
        Podcast7150 screen = startFromLauncher(host, Podcast7150.class, 5).get();
        AudioService service = host.service("AudioService");

        // The first tap from the initial mode gives ONE_TRACK with its toast. After the menu sets
        // ALL_TRACKS, a tap goes to OFF.
        tap(host, screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        tap(host, screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
    }

    @Test
    public void optionsMenuSharesTheNowPlayingTitleGoesToTheCurrentTrackAndOpensTheSettings() throws Exception {
        Podcast7150 screen = startFromLauncher(host, Podcast7150.class, 5).get();
        chooseFromRowMenu(host, screen, 1, R.string.audio_context_menu_stream);

        // Here only the title is the format argument, and the URI is appended after a space
        // outside it.
        assertEquals(screen.getString(R.string.listening_to, "Reading the Wind") + " " + EPISODE_2,
                shareFromMenu(screen));

        // Index 1 because row 1 was streamed.
        assertGoesToTrack(screen, Podcast7150_Episode.class, 1);

        assertOpensSettings(screen);
    }

    @Test
    public void trackInfoShowsTheEpisodesTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE_1),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Weymouth Sailing Club");
        Podcast7150 screen = startFromLauncher(host, Podcast7150.class, 5).get();

        Dialog dialog = showTrackInfo(screen, 0);
        assertTrue(dialog.isShowing());
        assertEquals("First Capsize", text(dialog, R.id.title_text));
        assertEquals("Weymouth Sailing Club", text(dialog, R.id.artist_text));
    }

    @Test
    public void tappingARowOpensTheEpisode() throws Exception {
        Podcast7150_Episode episode = open(1);

        assertEquals("Reading the Wind", text(episode, R.id.title_text));
        assertEquals("2 of 2", text(episode, R.id.track_text));
        assertEquals("Flags, ripples and cat's paws.", text(episode, R.id.description_text));
        // The expected text is relative to the current time at minute resolution, with abbreviated
        // relative units and month, so it follows the clock the test runs under.
        long published = DateParser.parse("Fri, 13 Nov 2026 16:00:00 +0000").getTime();
        assertEquals(DateUtils.getRelativeTimeSpanString(published, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString(), text(episode, R.id.date_text));
    }

    @Test
    public void episodePlaysSeeksAndPausesWithItsControls() throws Exception {
        Podcast7150_Episode episode = open(0);
        AudioService service = host.service("AudioService");

        tap(host, episode, R.id.play);
        assertEquals(EPISODE_1, service.getCurrentItem().uri);
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // The listener is called by hand with fromUser true, as a drag by the user would report
        // it. idleMain then lets the seek and the time label update before they are read.
        seekBar.setProgress(60000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        AppHost.idleMain();
        // Sixty thousand milliseconds shows as 1:00.
        assertTrue(service.getCurrentPosition() >= 60000);
        assertEquals("1:00", text(episode, R.id.time_current));

        tap(host, episode, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void episodeMenuCancelsAndDownloadsWithProgress() throws Exception {
        Podcast7150_Episode episode = open(0);
        assertTrue(optionsItem(episode, R.id.download).isVisible());

        host.holdDownloads();
        // With downloads held, the click must swap download for cancel in the menu and start
        // FileDownloader. peek leaves that service queued for runStartedServices.
        shadowOf(episode).clickMenuItem(R.id.download);
        AppHost.idleMain();
        assertTrue(optionsItem(episode, R.id.cancel_download).isVisible());
        assertEquals(FileDownloader.class.getName(),
                shadowOf(episode.getApplication()).peekNextStartedService().getComponent().getClassName());
        host.runStartedServices();
        host.awaitHeldDownload();
        // Cancel is chosen once the download has reached the hold; release then lets it end as
        // Cancelled.
        chooseFromMenu(host, episode, R.id.cancel_download);
        host.release();
        assertEquals("Cancelled", text(episode, R.id.status_text));

        chooseFromMenu(host, episode, R.id.download);
        ProgressBar progress = episode.findViewById(R.id.download_progress);
        // A completed download leaves the bar full at 3 of 3. The menu then hides download and
        // shows delete.
        assertEquals(3, progress.getMax());
        assertEquals(3, progress.getProgress());
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertFalse(optionsItem(episode, R.id.download).isVisible());
        assertTrue(optionsItem(episode, R.id.delete).isVisible());
    }

    @Test
    public void episodeMenuRewindsAndStops() throws Exception {
        Podcast7150_Episode episode = open(0);
        AudioService service = host.service("AudioService");
        tap(host, episode, R.id.play);
        // Five seconds of playback so the rewind visibly moves the position back to under 100 ms
        // and the time to 0:00.
        idleFor(5000);

        shadowOf(episode).clickMenuItem(R.id.rewind);
        AppHost.idleMain();
        assertTrue(service.getCurrentPosition() < 100);
        assertEquals("0:00", text(episode, R.id.time_current));

        chooseFromMenu(host, episode, R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void episodeMenuSharesAndOpensTheSettings() throws Exception {
        Podcast7150_Episode episode = open(0);

        String date = DateUtils.formatDateTime(episode, DateParser.parse("Fri, 06 Nov 2026 16:00:00 +0000").getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        // The episode share has the same shape as the row share, but the two credits appear in the
        // other order.
        assertEquals(episode.getString(R.string.listening_to, "First Capsize (Ben Cole, Young Sailors, " + date + ") " + EPISODE_1),
                shareFromMenu(episode));

        assertOpensSettings(episode);
    }

    /** Taps the row in the list screen started from the launcher, and starts the episode screen it asks for. */
    private Podcast7150_Episode open(int row) throws Exception {
        // Every call starts a fresh list screen and returns the episode activity, not its
        // controller.
        Podcast7150 screen = startFromLauncher(host, Podcast7150.class, 5).get();
        return openEpisode(host, screen, row, Podcast7150_Episode.class).get();
    }
}
