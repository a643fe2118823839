/*
 * Runs the Podcast7146 list screen and its episode screen end to end through the ScreenDriver
 * helpers, with a fresh AppHost for each test. Unlike Podcast7145, this podcast allows downloads.
 * The tests therefore cover downloading, deleting, cancelling a held download and
 * download-then-play, from both the row menu and the episode screen. The feed outage is simulated
 * on the same host through its unavailable flag. Another test registers media tags for an episode
 * URI to show the track-info dialog preferring those tags.
 */
package com.solvovel.weymouthNT;

import static com.solvovel.weymouthNT.ScreenDriver.assertGoesToTrack;
import static com.solvovel.weymouthNT.ScreenDriver.assertOpensSettings;
import static com.solvovel.weymouthNT.ScreenDriver.chooseFromMenu;
import static com.solvovel.weymouthNT.ScreenDriver.chooseFromRowMenu;
import static com.solvovel.weymouthNT.ScreenDriver.idleFor;
import static com.solvovel.weymouthNT.ScreenDriver.openEpisode;
import static com.solvovel.weymouthNT.ScreenDriver.refreshFromMenu;
import static com.solvovel.weymouthNT.ScreenDriver.rowStatus;
import static com.solvovel.weymouthNT.ScreenDriver.rowTitles;
import static com.solvovel.weymouthNT.ScreenDriver.shareFromMenu;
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
import android.widget.SeekBar;
import java.util.Arrays;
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
 * Podcast7146 and its episode screen as the app joins them: started from the launcher, the feed stand-in
 * (stubs/feeds/Podcast7146.xml) served on localhost, the services run by AppHost.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast7146Test {

    /**
     * Share text ends with this URI while episode 1 is current.
     */
    private static final String EPISODE_1 = "http://localhost:8000/feeds/Podcast7146_episode1.wav";
    /**
     * After download-and-play on row 1, the service's current item must carry this URI.
     */
    private static final String EPISODE_2 = "http://localhost:8000/feeds/Podcast7146_episode2.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new host is created before each test and stopped after it.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = startHost(10000, 0);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void showsTheFeedsEpisodesAndWithinADayTheSavedOnes() throws Exception {
        ActivityController<Podcast7146> first = startFromLauncher(host, Podcast7146.class, 1);
        assertEquals(Arrays.asList("Session One", "Session Two"), rowTitles(first.get()));
        first.pause().stop().destroy();

        // The same host keeps running services while its feed fails, so the second screen can only
        // get its rows from the saved file.
        host.unavailable = true; // the feed is down: what shows now comes from the saved playlist
        Podcast7146 again = startFromLauncher(host, Podcast7146.class, 1).get();

        assertEquals(Arrays.asList("Session One", "Session Two"), rowTitles(again));
        assertEquals(PlaylistStatus.SAVED, Podcast7146_PlaylistManager.readStatus(again));
    }

    @Test
    public void refreshFetchesTheFeedAgainWithTheSpinnerShowing() throws Exception {
        Podcast7146 screen = startFromLauncher(host, Podcast7146.class, 1).get();
        // The full action name of this podcast's playlist manager is the one the refresh must
        // send.
        refreshFromMenu(host, screen, "Podcast7146.PlaylistManager.action.EXPAND");
        assertEquals(Arrays.asList("Session One", "Session Two"), rowTitles(screen));
    }

    @Test
    public void playsPausesStopsRewindsAndMovesBetweenEpisodes() throws Exception {
        Podcast7146 screen = startFromLauncher(host, Podcast7146.class, 1).get();
        AudioService service = host.service("AudioService");

        tap(host, screen, R.id.play);
        assertEquals("Streaming", rowStatus(screen, 0));
        // While an episode streams, the share text is just the title and URI, with no details.
        assertEquals("Listening to Session One " + EPISODE_1, shareFromMenu(screen));

        chooseFromRowMenu(host, screen, 0, R.string.audio_context_menu_pause);
        assertEquals("Paused", rowStatus(screen, 0));

        tap(host, screen, R.id.next);
        assertEquals("Streaming", rowStatus(screen, 1));
        tap(host, screen, R.id.prev);
        assertEquals("Streaming", rowStatus(screen, 0));

        // Three seconds idle must move the position to at least 3000 ms. Rewind then drops it
        // below 1000 ms.
        idleFor(3000);
        assertTrue(service.getCurrentPosition() >= 3000);
        chooseFromRowMenu(host, screen, 0, R.string.audio_context_menu_rewind);
        assertTrue(service.getCurrentPosition() < 1000);

        tap(host, screen, R.id.stop);
        assertTrue(service.isStopped());

        // After a stop, streaming row 1 starts that row directly rather than resuming row 0.
        chooseFromRowMenu(host, screen, 1, R.string.audio_context_menu_stream);
        assertEquals("Streaming", rowStatus(screen, 1));
    }

    @Test
    public void downloadsCancelsDeletesAndDownloadsThenPlays() throws Exception {
        Podcast7146 screen = startFromLauncher(host, Podcast7146.class, 1).get();

        // With downloads not held, the download has finished by the time the menu call returns,
        // and the row reads Downloaded.
        chooseFromRowMenu(host, screen, 0, R.string.audio_context_menu_download);
        assertEquals("Downloaded", rowStatus(screen, 0));

        // Deleting the file is confirmed by a toast.
        chooseFromRowMenu(host, screen, 0, R.string.audio_context_menu_delete);
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        // Holding the next download and waiting until it has started makes the cancel land while
        // the download is in progress. Releasing it then lets it end as Cancelled.
        host.holdDownloads();
        chooseFromRowMenu(host, screen, 1, R.string.audio_context_menu_download);
        host.awaitHeldDownload();
        chooseFromRowMenu(host, screen, 1, R.string.audio_context_menu_cancel_download);
        host.release();
        assertEquals("Cancelled", rowStatus(screen, 1));

        // Download-and-play on the cancelled row fetches the episode again and plays it from the
        // cache as episode 2.
        chooseFromRowMenu(host, screen, 1, R.string.audio_context_menu_download_and_play);
        AudioService service = host.service("AudioService");
        assertTrue(service.isPlayingFromCache());
        assertEquals(EPISODE_2, service.getCurrentItem().uri);
    }

    @Test
    public void sharesRepeatsGoesToTheCurrentTrackAndOpensTheSettings() throws Exception {
        Podcast7146 screen = startFromLauncher(host, Podcast7146.class, 1).get();

        String text = shareFromMenu(screen);
        // Before anything plays, the share text has the episode details in parentheses ahead of
        // the URI.
        assertTrue(text, text.startsWith("Listening to Session One (Mia Lowe, Chapel Street Sessions, "));
        assertTrue(text, text.endsWith(") " + EPISODE_1));

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        AudioService service = host.service("AudioService");
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        tap(host, screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

        // Playing makes row 0 current, so going to the track opens the episode screen at index 0.
        tap(host, screen, R.id.play);
        assertGoesToTrack(screen, Podcast7146_Episode.class, 0);

        assertOpensSettings(screen);
    }

    @Test
    public void aTappedRowOpensItsEpisodeWhichPlaysPausesAndDownloads() throws Exception {
        Podcast7146 screen = startFromLauncher(host, Podcast7146.class, 1).get();
        Podcast7146_Episode episode = openEpisode(host, screen, 1, Podcast7146_Episode.class).get();

        assertEquals("Session Two", text(episode, R.id.title_text));
        // Row index 1 of the feed's two episodes reads 2 of 2.
        assertEquals("2 of 2", text(episode, R.id.track_text));
        assertEquals("Fiddle tunes and a singer from the bay.", text(episode, R.id.description_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());

        tap(host, episode, R.id.play);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("Streaming", text(episode, R.id.status_text));
        // After 2.5 s the bar has passed 2000 ms and the clock, in whole seconds, reads 0:02.
        idleFor(2500);
        assertTrue(((SeekBar) episode.findViewById(R.id.seekbar)).getProgress() >= 2000);
        assertEquals("0:02", text(episode, R.id.time_current));

        tap(host, episode, R.id.pause);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("Paused", text(episode, R.id.status_text));
        shadowOf(episode).clickMenuItem(R.id.rewind);
        assertEquals(0, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(episode, R.id.time_current));

        // The download is held so the screen can be checked mid-download. The status starts with
        // Downloading, the progress bar is visible, and cancel is chosen before release.
        host.holdDownloads();
        chooseFromMenu(host, episode, R.id.download);
        host.awaitHeldDownload();
        assertTrue(text(episode, R.id.status_text).startsWith("Downloading"));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.download_progress).getVisibility());
        chooseFromMenu(host, episode, R.id.cancel_download); // offered while the download is in progress
        host.release();
        assertEquals("Cancelled", text(episode, R.id.status_text));

        // The episode screen's share for this episode includes the parenthesised details.
        assertTrue(shareFromMenu(episode).startsWith("Listening to Session Two ("));
        assertOpensSettings(episode);
        chooseFromMenu(host, episode, R.id.stop);
        assertTrue(((AudioService) host.service("AudioService")).isStopped());

        // Another podcast's first episode playing leaves this screen on its own episode.
        Podcast7145 other = startFromLauncher(host, Podcast7145.class, 0).get();
        chooseFromRowMenu(host, other, 0, R.string.audio_context_menu_stream);
        assertEquals("Session Two", text(episode, R.id.title_text));
    }

    @Test
    public void theTrackInfoHandlerShowsTheEpisodesTags() throws Exception {
        Podcast7146 screen = startFromLauncher(host, Podcast7146.class, 1).get();
        // Tags are registered for episode 1's URI before the dialog opens. The dialog shows them
        // instead of the feed title, hides the album line for lack of a tag, and still takes the
        // description from the feed.
        DataSource file = DataSource.toDataSource(EPISODE_1);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Session One, live");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Trio");

        View dialog = showTrackInfo(screen, 0).findViewById(R.id.scrollview);
        assertEquals("Session One, live", text(dialog, R.id.title_text));
        assertEquals("The Trio", text(dialog, R.id.artist_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals("A folk trio opens the series.", text(dialog, R.id.description_text));
    }
}
