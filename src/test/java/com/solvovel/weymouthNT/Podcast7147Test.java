/*
 * Runs the Podcast7147 list screen and Podcast7147_Episode end to end through the ScreenDriver
 * helpers, with a fresh AppHost for each test. Tests start the list from the launcher and then
 * follow the AudioService through play, pause, stop, rewind and skipping. They also cover
 * downloads with a held, cancellable download, the options menu and the track-info dialog. The
 * first test deletes the saved playlist before a refresh, so the file reappearing proves the
 * refresh saved again. It then restarts against a new host with no feed to show the saved playlist
 * is read.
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
import static com.solvovel.weymouthNT.ScreenDriver.rowTexts;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Podcast7147 and Podcast7147_Episode as the app joins them: started from the launcher, fed by the feed stand-in
 * (stubs/feeds/Podcast7147.xml) on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast7147Test {

    /**
     * This is the feed's row order. Rows are addressed by index against it, so row 1 is Portland
     * Bill.
     */
    private static final List<String> TITLES = Arrays.asList("Bowleaze to Osmington", "Portland Bill", "Chesil Beach");
    /**
     * The share text ends with this URI while the first episode plays. The metadata test also
     * registers its artist tag against it.
     */
    private static final String EPISODE_1 = "http://localhost:8000/feeds/Podcast7147_episode1.wav";

    /**
     * The field is not final because the first test replaces the host.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // Every episode, streamed or downloaded, plays for a minute.
        host = startHost(60000, 0);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void listShowsTheFeedThenTheSavedPlaylistAndRefreshFetchesAgain() throws Exception {
        ActivityController<Podcast7147> controller = startFromLauncher(host, Podcast7147.class, 2);
        Podcast7147 screen = controller.get();
        assertEquals(TITLES, rowTitles(screen));

        // Refresh: the spinner turns while the feed is fetched again and the playlist saved anew.
        File saved = screen.getFileStreamPath("Podcast7147_playlist.json");
        // A successful delete also proves the launcher start had saved the file.
        assertTrue(saved.delete());
        refreshFromMenu(host, screen, ".action.EXPAND");
        assertTrue(saved.exists());
        assertEquals(TITLES, rowTitles(screen));

        // Started again within a day, with the feed gone: the list comes from the saved playlist.
        controller.pause().stop().destroy();
        // Running started services before stopping the host lets work queued by the first screen
        // finish.
        host.runStartedServices();
        host.stop();
        host = new AppHost();
        assertEquals(TITLES, rowTitles(startFromLauncher(host, Podcast7147.class, 2).get()));
    }

    @Test
    public void playsStreamsPausesStopsRewindsAndSkipsFollowingTheService() throws Exception {
        Podcast7147 screen = startFromLauncher(host, Podcast7147.class, 2).get();
        AudioService service = host.service("AudioService");

        tap(host, screen, R.id.play);
        assertEquals("Streaming", rowStatus(screen, 0));
        assertTrue(service.isPlaying());
        tap(host, screen, R.id.pause);
        assertEquals("Paused", rowStatus(screen, 0));

        // Streaming row 1 leaves row 0 at Stopped and row 2 at Not downloaded: only the current
        // row shows a playing state.
        chooseFromRowMenu(host, screen, 1, R.string.audio_context_menu_stream);
        assertEquals(Arrays.asList("Stopped", "Streaming", "Not downloaded"), rowTexts(screen, R.id.row_status));
        // Next and Prev move the service's current item along the feed order, from Portland Bill
        // to Chesil Beach and back.
        tap(host, screen, R.id.next);
        assertEquals("Chesil Beach", service.getCurrentItem().title);
        tap(host, screen, R.id.prev);
        assertEquals("Portland Bill", service.getCurrentItem().title);

        // Five seconds idle put the position at 5000 ms or more, so a rewind that drops it below
        // 1000 ms has visibly moved back.
        idleFor(5000);
        assertTrue(service.getCurrentPosition() >= 5000);
        chooseFromRowMenu(host, screen, 1, R.string.audio_context_menu_rewind);
        assertTrue(service.getCurrentPosition() < 1000);

        tap(host, screen, R.id.stop);
        assertTrue(service.isStopped());
        // The row that was current when stopped reads Stopped.
        assertEquals("Stopped", rowStatus(screen, 1));
    }

    @Test
    public void downloadsDeletesCancelsAndDownloadsAndPlaysFromTheRowMenu() throws Exception {
        Podcast7147 screen = startFromLauncher(host, Podcast7147.class, 2).get();
        AudioService service = host.service("AudioService");

        // An unheld download finishes within the menu call, so the row reads Downloaded at once.
        chooseFromRowMenu(host, screen, 0, R.string.audio_context_menu_download);
        assertEquals("Downloaded", rowStatus(screen, 0));
        chooseFromRowMenu(host, screen, 0, R.string.audio_context_menu_delete);
        assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        // Cancel is offered only while the download is in progress.
        host.holdDownloads();
        // The held download is seen in progress as Downloading before cancel is chosen. Release
        // then lets it finish as Cancelled.
        chooseFromRowMenu(host, screen, 1, R.string.audio_context_menu_download);
        host.awaitHeldDownload();
        assertEquals("Downloading", rowStatus(screen, 1));
        chooseFromRowMenu(host, screen, 1, R.string.audio_context_menu_cancel_download);
        host.release();
        assertEquals("Cancelled", rowStatus(screen, 1));

        // Download-and-play on row 1 plays the cached file, so the row reads Playing and the
        // current item is Portland Bill.
        chooseFromRowMenu(host, screen, 1, R.string.audio_context_menu_download_and_play);
        assertEquals("Playing", rowStatus(screen, 1));
        assertTrue(service.isPlayingFromCache());
        assertEquals("Portland Bill", service.getCurrentItem().title);
    }

    @Test
    public void optionsShareRepeatGoToTheCurrentTrackAndOpenTheSettings() throws Exception {
        Podcast7147 screen = startFromLauncher(host, Podcast7147.class, 2).get();
        AudioService service = host.service("AudioService");
        tap(host, screen, R.id.play);

        // While playing, the share text is only the title and URI.
        assertEquals("Listening to Bowleaze to Osmington " + EPISODE_1, shareFromMenu(screen));

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        tap(host, screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

        // Play made row 0 current, so going to the track opens the episode screen at index 0.
        assertGoesToTrack(screen, Podcast7147_Episode.class, 0);

        assertOpensSettings(screen);
    }

    @Test
    public void aTappedRowOpensItsEpisodeScreen() throws Exception {
        Podcast7147 list = startFromLauncher(host, Podcast7147.class, 2).get();
        Podcast7147_Episode screen = openEpisode(host, list, 1, Podcast7147_Episode.class).get();
        AudioService service = host.service("AudioService");

        assertEquals("Portland Bill", text(screen, R.id.title_text));
        assertFalse(text(screen, R.id.date_text).isEmpty());
        assertEquals("Lighthouses and quarries at the tip.", text(screen, R.id.description_text));
        assertEquals("2 of 3", text(screen, R.id.track_text));

        tap(host, screen, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Once playing, the total time shows the episode's full minute as 1:00.
        assertEquals("1:00", text(screen, R.id.time_total));
        // 5.5 s of idle time reads 0:05 on the whole-second clock, and the bar is at least 5000
        // ms.
        idleFor(5500);
        assertEquals("0:05", text(screen, R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 5000);
        tap(host, screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        chooseFromMenu(host, screen, R.id.rewind);
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        chooseFromMenu(host, screen, R.id.stop);
        assertTrue(service.isStopped());

        // An unheld download completes at once, with the progress bar full at its maximum.
        // Download then disappears from the options menu because the episode is already
        // downloaded.
        chooseFromMenu(host, screen, R.id.download);
        ProgressBar progress = screen.findViewById(R.id.download_progress);
        assertEquals(3, progress.getMax());
        assertEquals(3, progress.getProgress());
        assertEquals("Downloaded", text(screen, R.id.status_text));
        assertFalse(optionsItem(screen, R.id.download).isVisible());

        chooseFromMenu(host, screen, R.id.share);
        // sharedText reads back the text the share menu item sent.
        String shared = sharedText(screen);
        assertTrue(shared, shared.startsWith("Listening to Portland Bill (Sam Ives, Coastal Path Walks, "));
        chooseFromMenu(host, screen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theTrackInfoHandlerShowsItsDialog() throws Exception {
        // The artist tag is registered before the screen starts. With no title tag, the dialog
        // title still comes from the feed.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE_1),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sam Ives");
        Podcast7147 screen = startFromLauncher(host, Podcast7147.class, 2).get();

        Dialog dialog = showTrackInfo(screen, 0);
        assertTrue(dialog.isShowing());
        assertEquals("Bowleaze to Osmington", text(dialog, R.id.title_text));
        assertEquals("Sam Ives", text(dialog, R.id.artist_text));
    }
}
