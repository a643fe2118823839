/*
 * Drives the two podcast screens of one feed through a Robolectric AppHost. Each test starts the
 * list screen from the launcher and acts on it through ScreenDriver helpers: the row context menu,
 * the buttons and the options menu. It then checks the screen's texts and the state of the
 * AudioService or AudioCacheService that the host hands back by name. Any step that starts
 * playback is followed by idleFor(1000), so the player is prepared before the next check. Download
 * tests follow a fixed order: hold the host's downloads, wait until one is held, act, then
 * release, which keeps a download in flight while its cancel option is used.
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

import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.SeekBar;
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
 * Podcast7148 and Podcast7148_Episode as the app joins them: started from the launcher, fed by the feed stand-in
 * (stubs/feeds/Podcast7148.xml) on localhost. The player takes 100 ms to prepare: after a start the tests let a
 * second pass.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast7148Test {

    /**
     * Row titles in feed order: index 0 is row 0. One list serves both the check of the feed's
     * rows and the check of the rows read back from the saved playlist.
     */
    private static final List<String> TITLES = Arrays.asList("October Meeting", "November Meeting");
    /**
     * Episode URIs indexed like the rows. They are compared with the service's current item,
     * looked up in the cache and expected at the end of shared text.
     */
    private static final String[] EPISODES = {"http://localhost:8000/feeds/Podcast7148_episode1.wav",
            "http://localhost:8000/feeds/Podcast7148_episode2.wav"};

    /**
     * Reassigned inside the first test, so tearDown stops whichever host the field holds when the
     * test ends.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // A fresh host before every test, so playback, cache and toast state from one test cannot
        // reach the next.
        host = startHost(60000, 100);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void showsTheFeedRefreshesItAndShowsTheSavedPlaylistWithinADay() throws Exception {
        // Kept as a controller rather than an activity so the test can drive it through pause,
        // stop and destroy before swapping hosts.
        ActivityController<Podcast7148> first = startFromLauncher(host, Podcast7148.class, 3);
        assertEquals(TITLES, rowTitles(first.get()));

        // A refresh through the manager's expand action must leave the same two titles in the same
        // order.
        refreshFromMenu(host, first.get(), "PlaylistManager.action.EXPAND");
        assertEquals(TITLES, rowTitles(first.get()));

        // Destroying the screen and then running the services it started lets their work finish
        // before the host stops, so the second host finds what they saved.
        first.pause().stop().destroy();
        host.runStartedServices();
        host.stop();
        host = new AppHost();
        // Without the feed, the list can only come from the saved playlist.
        assertEquals(TITLES, rowTitles(startFromLauncher(host, Podcast7148.class, 3).get()));
    }

    @Test
    public void playsStreamsPausesStopsRewindsAndSteps() throws Exception {
        Podcast7148 screen = startFromLauncher(host, Podcast7148.class, 3).get();
        AudioService service = host.service("AudioService");

        // Streaming row 0 is followed by a second of idling, which lets the player prepare before
        // isPlaying and the row status are read.
        chooseFromRowMenu(host, screen, 0, R.string.audio_context_menu_stream);
        idleFor(1000);
        assertTrue(service.isPlaying());
        assertEquals("October Meeting", service.getNowPlayingText());
        assertEquals(screen.getString(R.string.cache_status_streaming), rowStatus(screen, 0));

        chooseFromRowMenu(host, screen, 0, R.string.audio_context_menu_pause);
        assertTrue(service.isPaused());
        assertEquals(screen.getString(R.string.cache_status_paused), rowStatus(screen, 0));

        // Rewind is issued while paused, and the position must read exactly 0 afterwards.
        chooseFromRowMenu(host, screen, 0, R.string.audio_context_menu_rewind);
        assertEquals(0, service.getCurrentPosition());

        // From row 0, next moves to the second title and prev moves back to the first. Each step
        // gets its own second because every track change prepares a new stream.
        tap(host, screen, R.id.next);
        idleFor(1000);
        assertEquals("November Meeting", service.getNowPlayingText());
        tap(host, screen, R.id.prev);
        idleFor(1000);
        assertEquals("October Meeting", service.getNowPlayingText());

        chooseFromRowMenu(host, screen, 0, R.string.audio_context_menu_stop);
        assertTrue(service.isStopped());

        // After a stop, the list screen's play button alone must start playback again.
        tap(host, screen, R.id.play);
        idleFor(1000);
        assertTrue(service.isPlaying());
    }

    @Test
    public void downloadsCancelsDeletesAndDownloadsThenPlays() throws Exception {
        Podcast7148 screen = startFromLauncher(host, Podcast7148.class, 3).get();

        // No hold is set here, so the download has already finished when the menu call returns and
        // the row reads downloaded at once.
        chooseFromRowMenu(host, screen, 0, R.string.audio_context_menu_download);
        assertEquals(screen.getString(R.string.cache_status_downloaded), rowStatus(screen, 0));

        chooseFromRowMenu(host, screen, 0, R.string.audio_context_menu_delete);
        assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        // Besides the toast, the cache itself must no longer report the first episode's file as
        // available.
        assertFalse(((AudioCacheService) host.service("AudioCacheService")).isFileAvailable(EPISODES[0]));

        // Cancel is offered while the download is in progress.
        host.holdDownloads();
        // awaitHeldDownload returns only once the row 1 download has reached the hold, so the
        // cancel below reaches a running download; release then lets it finish and notice the
        // cancel.
        chooseFromRowMenu(host, screen, 1, R.string.audio_context_menu_download);
        host.awaitHeldDownload();
        chooseFromRowMenu(host, screen, 1, R.string.audio_context_menu_cancel_download);
        host.release();
        assertEquals(screen.getString(R.string.cache_status_cancelled), rowStatus(screen, 1));

        // Download and play on the row whose download was just cancelled, so it also shows that a
        // cancelled episode can be fetched again.
        chooseFromRowMenu(host, screen, 1, R.string.audio_context_menu_download_and_play);
        idleFor(1000);
        AudioService service = host.service("AudioService");
        assertTrue(service.isPlayingFromCache());
        assertEquals(EPISODES[1], service.getCurrentItem().uri);
    }

    @Test
    public void sharesRepeatsGoesToTheCurrentTrackAndOpensTheSettings() throws Exception {
        Podcast7148 screen = startFromLauncher(host, Podcast7148.class, 3).get();

        chooseFromRowMenu(host, screen, 1, R.string.audio_context_menu_share);
        String text = sharedText(screen);
        // Only the prefix and the suffix are checked, which leaves the date in the middle
        // unpinned. The text is passed as the message so that a failure shows it.
        assertTrue(text, text.startsWith("Listening to November Meeting (Lee Park, Town Council Digest, "));
        assertTrue(text, text.endsWith(") " + EPISODES[1]));

        tap(host, screen, R.id.play);
        idleFor(1000);
        // With a track playing, the options menu share is shorter: title and URI, without the
        // parenthesised details that the row share carries.
        assertEquals("Listening to October Meeting " + EPISODES[0], shareFromMenu(screen));

        AudioService service = host.service("AudioService");
        // The menu sets ALL_TRACKS; a tap on the repeat indicator from ALL_TRACKS turns repeat OFF
        // and shows a toast.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        tap(host, screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

        // Index 0 because the play button started the first track.
        assertGoesToTrack(screen, Podcast7148_Episode.class, 0);

        assertOpensSettings(screen);
    }

    @Test
    public void aTappedRowOpensItsEpisode() throws Exception {
        Podcast7148 screen = startFromLauncher(host, Podcast7148.class, 3).get();
        Podcast7148_Episode episode = openEpisode(host, screen, 1, Podcast7148_Episode.class).get();

        assertEquals("November Meeting", text(episode, R.id.title_text));
        // One-based position over the total: row 1 of a two-row list reads 2 of 2.
        assertEquals("2 of 2", text(episode, R.id.track_text));
        assertEquals("The budget and the seafront lights.", text(episode, R.id.description_text));
        // Only checked for being non-empty, because the shown date depends on the current time.
        assertFalse(text(episode, R.id.date_text).isEmpty());

        tap(host, episode, R.id.play);
        idleFor(1000);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(screen.getString(R.string.cache_status_streaming), text(episode, R.id.status_text));
        // Two more seconds of playback must move the seek bar to at least 2000 ms and show 0:02 in
        // minutes and seconds.
        idleFor(2000);
        assertTrue(((SeekBar) episode.findViewById(R.id.seekbar)).getProgress() >= 2000);
        assertEquals("0:02", text(episode, R.id.time_current));

        tap(host, episode, R.id.pause);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(screen.getString(R.string.cache_status_paused), text(episode, R.id.status_text));

        // Rewind while paused must bring the shown time back to 0:00.
        shadowOf(episode).clickMenuItem(R.id.rewind);
        assertEquals("0:00", text(episode, R.id.time_current));

        // The hold is set before the click, so the download option can swap to cancel while the
        // download is still running.
        host.holdDownloads();
        assertTrue(optionsItem(episode, R.id.download).isVisible());
        shadowOf(episode).clickMenuItem(R.id.download);
        assertTrue(optionsItem(episode, R.id.cancel_download).isVisible());
        // Runs the service the click started; the download then reaches the hold and the
        // in-progress status and progress bar can be checked.
        host.runStartedServices();
        host.awaitHeldDownload();
        assertTrue(text(episode, R.id.status_text).startsWith("Downloading"));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.download_progress).getVisibility());
        // Releasing the held download lets it finish, after which the status must read downloaded.
        host.release();
        assertEquals(screen.getString(R.string.cache_status_downloaded), text(episode, R.id.status_text));

        assertTrue(shareFromMenu(episode).startsWith("Listening to November Meeting (Lee Park, Town Council Digest, "));
        assertOpensSettings(episode);
        chooseFromMenu(host, episode, R.id.stop);
        assertTrue(((AudioService) host.service("AudioService")).isStopped());
    }

    @Test
    public void theTrackInfoHandlerShowsTheEpisodesTags() throws Exception {
        Podcast7148 screen = startFromLauncher(host, Podcast7148.class, 3).get();
        // Artist metadata is registered for the first episode before the dialog is built. No album
        // is registered, so the album line must be GONE, while the description comes from the
        // feed.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODES[0]),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Town Clerk");

        // Checks run inside the dialog's scroll view, where the tag fields live.
        View dialog = showTrackInfo(screen, 0).findViewById(R.id.scrollview);
        assertEquals("October Meeting", text(dialog, R.id.title_text));
        assertEquals("The Town Clerk", text(dialog, R.id.artist_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals("Parking, parks and the new library hours.", text(dialog, R.id.description_text));
    }
}
