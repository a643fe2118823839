/*
 * Drives Podcast7151 and its Podcast7151_Episode screen through ScreenDriver as a user would: each
 * test starts the list screen from launcher entry 6, taps views, long-presses rows or picks
 * options-menu items, and then reads row texts, screen texts, toasts, started intents and
 * AudioService state. setUp builds a fresh AppHost before every test and tearDown stops it, so no
 * test sees another's services or downloads. The steps tap, chooseFromRowMenu and chooseFromMenu
 * run the services they start before returning, so the asserts that follow them see the services'
 * results.
 */
package com.solvovel.weymouthNT;

import static com.solvovel.weymouthNT.ScreenDriver.assertGoesToTrack;
import static com.solvovel.weymouthNT.ScreenDriver.assertOpensSettings;
import static com.solvovel.weymouthNT.ScreenDriver.chooseFromMenu;
import static com.solvovel.weymouthNT.ScreenDriver.chooseFromRowMenu;
import static com.solvovel.weymouthNT.ScreenDriver.idleFor;
import static com.solvovel.weymouthNT.ScreenDriver.openEpisode;
import static com.solvovel.weymouthNT.ScreenDriver.optionsItem;
import static com.solvovel.weymouthNT.ScreenDriver.refreshFromMenu;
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

import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Podcast7151 and its episode screen as the app joins them: started from the launcher, the feed stand-in
 * (stubs/feeds/Podcast7151.xml) served on localhost, the services run by AppHost.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast7151Test {

    /**
     * Row titles in list order: row 0 is The Esplanade, row 1 The Nothe Fort, row 2 Hope Square.
     */
    private static final List<String> TITLES = Arrays.asList("The Esplanade", "The Nothe Fort", "Hope Square");
    /**
     * Episode URIs by row, 0 to 2, compared with the service's current item and with the shared
     * texts.
     */
    private static final String EPISODE_1 = "http://localhost:8000/feeds/Podcast7151_episode1.wav";
    private static final String EPISODE_2 = "http://localhost:8000/feeds/Podcast7151_episode2.wav";
    private static final String EPISODE_3 = "http://localhost:8000/feeds/Podcast7151_episode3.wav";

    /**
     * Used only to resolve the string resources that the toasts are compared with.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // Every file the player opens reports 60000 ms and prepares at once, which is why a
        // playing episode shows a total of 1:00.
        host = startHost(60000, 0);
    }

    @After
    public void tearDown() {
        // Stops this test's host before the next test's setUp builds a new one.
        host.stop();
    }

    @Test
    public void showsTheFeedsEpisodesAndWithinADayTheSavedOnes() throws Exception {
        ActivityController<Podcast7151> first = startFromLauncher(host, Podcast7151.class, 6);
        assertEquals(TITLES, rowTitles(first.get()));
        // Leaves the first screen through its whole lifecycle, as a user closing it would.
        first.pause().stop().destroy();
        // Runs the services the first screen started while it was being torn down, so their work
        // is finished before the feed is cut off.
        host.runStartedServices();

        host.unavailable = true; // no feed now: the second start must read the saved playlist
        Podcast7151 again = startFromLauncher(host, Podcast7151.class, 6).get();

        assertEquals(TITLES, rowTitles(again));
    }

    @Test
    public void refreshFetchesTheFeedAgainWithTheSpinnerShowing() throws Exception {
        Podcast7151 screen = startFromLauncher(host, Podcast7151.class, 6).get();
        // The refresh must start a service whose action ends in .action.EXPAND; refreshFromMenu
        // checks that the spinner is expanded before that service runs and collapsed after it.
        refreshFromMenu(host, screen, ".action.EXPAND");
        assertEquals(PlaylistStatus.SAVED, Podcast7151_PlaylistManager.readStatus(screen));
        assertEquals(TITLES, rowTitles(screen));
    }

    @Test
    public void playsPausesStopsRewindsAndMovesBetweenEpisodes() throws Exception {
        Podcast7151 screen = startFromLauncher(host, Podcast7151.class, 6).get();
        AudioService service = host.service("AudioService");

        // With nothing chosen yet, play starts row 0.
        tap(host, screen, R.id.play);
        assertEquals("Streaming", rowStatus(screen, 0));
        assertEquals("The Esplanade", service.getNowPlayingText());

        tap(host, screen, R.id.pause);
        assertEquals("Paused", rowStatus(screen, 0));

        // next moves playback to row 1, and prev brings it back to row 0.
        tap(host, screen, R.id.next);
        assertEquals("Streaming", rowStatus(screen, 1));
        tap(host, screen, R.id.prev);
        assertEquals("Streaming", rowStatus(screen, 0));

        // About 3000 ms play on, so the rewind below must bring the position back under 1000.
        idleFor(3000);
        chooseFromRowMenu(host, screen, 0, R.string.audio_context_menu_rewind);
        assertTrue(service.getCurrentPosition() < 1000);

        tap(host, screen, R.id.stop);
        assertTrue(service.isStopped());

        // After stop, streaming from row 2's menu starts that row directly.
        chooseFromRowMenu(host, screen, 2, R.string.audio_context_menu_stream);
        assertEquals("Streaming", rowStatus(screen, 2));
        assertEquals("Hope Square", service.getNowPlayingText());
        chooseFromRowMenu(host, screen, 2, R.string.audio_context_menu_pause);
        assertTrue(service.isPaused());
    }

    @Test
    public void downloadsCancelsDeletesAndDownloadsAndPlays() throws Exception {
        Podcast7151 screen = startFromLauncher(host, Podcast7151.class, 6).get();

        // This download is not held, so it runs to the end within this step.
        chooseFromRowMenu(host, screen, 0, R.string.audio_context_menu_download);
        assertEquals("Downloaded", rowStatus(screen, 0));

        chooseFromRowMenu(host, screen, 0, R.string.audio_context_menu_delete);
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals("Ready", rowStatus(screen, 0));

        // The download is held from holdDownloads until release, so the row can be read while it
        // is still running and can be cancelled before it ends.
        host.holdDownloads();
        chooseFromRowMenu(host, screen, 1, R.string.audio_context_menu_download);
        host.awaitHeldDownload();
        assertEquals("Downloading", rowStatus(screen, 1));
        chooseFromRowMenu(host, screen, 1, R.string.audio_context_menu_cancel_download);
        host.release();
        assertEquals("Cancelled", rowStatus(screen, 1));

        // Download-and-play plays episode 2 from the cache, so the row reads Playing rather than
        // Streaming.
        chooseFromRowMenu(host, screen, 1, R.string.audio_context_menu_download_and_play);
        AudioService service = host.service("AudioService");
        assertTrue(service.isPlayingFromCache());
        assertEquals(EPISODE_2, service.getCurrentItem().uri);
        assertEquals("Playing", rowStatus(screen, 1));
    }

    @Test
    public void sharesRepeatsGoesToTheCurrentTrackAndOpensTheSettings() throws Exception {
        Podcast7151 screen = startFromLauncher(host, Podcast7151.class, 6).get();

        // The row menu's share text has the title, details in parentheses and then the episode
        // URI.
        chooseFromRowMenu(host, screen, 0, R.string.audio_context_menu_share);
        assertEquals("Listening to The Esplanade (Ruth Dale, Local History Hour, Nov 7, 2026) " + EPISODE_1,
                sharedText(screen));

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on); // this podcast keeps its order
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        AudioService service = host.service("AudioService");
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        tap(host, screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

        // Once row 1 is playing, the options-menu share names only its title and URI.
        chooseFromRowMenu(host, screen, 1, R.string.audio_context_menu_stream);
        assertEquals("Listening to The Nothe Fort " + EPISODE_2, shareFromMenu(screen));

        // Go to the current track must open the episode screen with TRACK_INDEX 1, the row that is
        // playing.
        assertGoesToTrack(screen, Podcast7151_Episode.class, 1);

        assertOpensSettings(screen);
    }

    @Test
    public void aTappedRowOpensItsEpisodeWhichPlaysPausesSeeksRewindsAndStops() throws Exception {
        // Row 1 is the second of the three episodes, hence the 2 of 3 below.
        Podcast7151_Episode episode = open(1);
        AudioService service = host.service("AudioService");

        assertEquals("The Nothe Fort", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("A fort built against an invasion that never came.", text(episode, R.id.description_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());
        // Before playback the total comes from the feed (39:30); once playing it comes from the
        // player's 60000 ms, which shows as 1:00.
        assertEquals("39:30", text(episode, R.id.time_total));

        tap(host, episode, R.id.play);
        assertEquals(EPISODE_2, service.getCurrentItem().uri);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertEquals("1:00", text(episode, R.id.time_total));
        idleFor(2500); // the bar moves once a second
        // 2500 ms hold two whole ticks, so the current time reads 0:02.
        assertEquals("0:02", text(episode, R.id.time_current));

        tap(host, episode, R.id.pause);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("Paused", text(episode, R.id.status_text));

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // Sends a user drag to 30000 ms; idleMain lets the seek reach the service, and 30000 ms
        // shows as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        AppHost.idleMain();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(episode, R.id.time_current));

        shadowOf(episode).clickMenuItem(R.id.rewind);
        AppHost.idleMain();
        assertEquals(0, service.getCurrentPosition());
        assertEquals("0:00", text(episode, R.id.time_current));

        // Stop must be offered in the options menu while the episode is paused.
        chooseFromMenu(host, episode, R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void theEpisodeDownloadsWithProgressCancelsSharesAndOpensTheSettings() throws Exception {
        // Row 2 is Hope Square, whose URI is EPISODE_3.
        Podcast7151_Episode episode = open(2);

        host.holdDownloads();
        chooseFromMenu(host, episode, R.id.download);
        host.awaitHeldDownload();
        // Only the start of the status is fixed; the message shows the full text if the assert
        // fails.
        assertTrue(text(episode, R.id.status_text), text(episode, R.id.status_text).startsWith("Downloading"));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.download_progress).getVisibility());
        chooseFromMenu(host, episode, R.id.cancel_download); // offered while the download is in progress
        host.release();
        assertEquals("Cancelled", text(episode, R.id.status_text));

        // This download is not held and runs to the end, so the bar's progress equals the progress
        // value for the whole local file's length, and the bar is then hidden.
        chooseFromMenu(host, episode, R.id.download);
        ProgressBar progress = episode.findViewById(R.id.download_progress);
        assertEquals(TimeFormatter.toProgressValue(new File("stubs/feeds/Podcast7151_episode3.wav").length()),
                progress.getProgress());
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertTrue(((AudioCacheService) host.service("AudioCacheService")).isFileAvailable(EPISODE_3));
        // Delete is offered only once the file is in the cache.
        assertTrue(optionsItem(episode, R.id.delete).isVisible());

        assertEquals("Listening to Hope Square (Ruth Dale, Local History Hour, Nov 21, 2026) " + EPISODE_3,
                shareFromMenu(episode));
        assertOpensSettings(episode);
    }

    @Test
    public void theTrackInfoHandlerShowsItsDialog() throws Exception {
        Podcast7151 screen = startFromLauncher(host, Podcast7151.class, 6).get();
        // Gives EPISODE_1 an artist in the metadata retriever, so the dialog for row 0 can show
        // it; the description comes from the feed.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE_1),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ruth Dale");

        View dialog = showTrackInfo(screen, 0).findViewById(R.id.scrollview);
        assertEquals("Ruth Dale", text(dialog, R.id.artist_text));
        assertEquals("Georgian terraces and a royal visitor.", text(dialog, R.id.description_text));
    }

    /** Taps the row in the list screen started from the launcher, and starts the episode screen it asks for. */
    private Podcast7151_Episode open(int row) throws Exception {
        // Each call starts a fresh list screen from the launcher before opening the row.
        Podcast7151 screen = startFromLauncher(host, Podcast7151.class, 6).get();
        return openEpisode(host, screen, row, Podcast7151_Episode.class).get();
    }
}
