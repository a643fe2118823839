/*
 * Runs the Podcast7145 list screen and its episode screen end to end through the ScreenDriver
 * helpers. A fresh AppHost serves the feed and runs the app's services for each test. Each test
 * starts the list from the launcher and then acts through taps, option-menu items and row context
 * menus. It checks what the rows, the host's AudioService, toasts and shared text show. One test
 * replaces the host partway through to show that a restart reads the saved playlist instead of the
 * network, and tearDown stops whichever host is current.
 */
package com.solvovel.weymouthNT;

import static com.solvovel.weymouthNT.ScreenDriver.assertGoesToTrack;
import static com.solvovel.weymouthNT.ScreenDriver.assertOpensSettings;
import static com.solvovel.weymouthNT.ScreenDriver.chooseFromMenu;
import static com.solvovel.weymouthNT.ScreenDriver.chooseFromRowMenu;
import static com.solvovel.weymouthNT.ScreenDriver.idleFor;
import static com.solvovel.weymouthNT.ScreenDriver.openEpisode;
import static com.solvovel.weymouthNT.ScreenDriver.refreshFromMenu;
import static com.solvovel.weymouthNT.ScreenDriver.rowMenu;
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
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Podcast7145 and its episode screen as the app joins them: started from the launcher, the feed stand-in
 * (stubs/feeds/Podcast7145.xml) served on localhost, the services run by AppHost. This podcast offers no
 * downloads (downloadEnabled is false), so no download job is tested.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast7145Test {

    /**
     * This is the feed's row order. Tests address rows by position, so index 1 is The Old Ferry
     * and index 2 is Lamplighters.
     */
    private static final List<String> TITLES = Arrays.asList("Tide Tables", "The Old Ferry", "Lamplighters");
    /**
     * Episode URIs sit on the localhost feed, and share text ends with the current episode's URI.
     */
    private static final String EPISODE_1 = "http://localhost:8000/feeds/Podcast7145_episode1.wav";
    private static final String EPISODE_2 = "http://localhost:8000/feeds/Podcast7145_episode2.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The field is not final because the first test swaps in a new host.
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
        ActivityController<Podcast7145> first = startFromLauncher(host, Podcast7145.class, 0);
        assertEquals(TITLES, rowTitles(first.get()));
        // The first screen is destroyed and started services are run so that work this start
        // queued can finish before the feed is taken away.
        first.pause().stop().destroy();
        host.runStartedServices();

        host.stop(); // no feed now: the second start must read the saved playlist
        host = new AppHost();
        Podcast7145 again = startFromLauncher(host, Podcast7145.class, 0).get();

        assertEquals(TITLES, rowTitles(again));
        // The restarted screen reports SAVED: its rows came from the file written on the first
        // start.
        assertEquals(PlaylistStatus.SAVED, Podcast7145_PlaylistManager.readStatus(again));
    }

    @Test
    public void refreshFetchesTheFeedAgainWithTheSpinnerShowing() throws Exception {
        Podcast7145 screen = startFromLauncher(host, Podcast7145.class, 0).get();
        // The third argument is the intent action the refresh is expected to send while the
        // spinner shows.
        refreshFromMenu(host, screen, ".action.EXPAND");
        assertEquals(PlaylistStatus.SAVED, Podcast7145_PlaylistManager.readStatus(screen));
        assertEquals(TITLES, rowTitles(screen));
    }

    @Test
    public void playsPausesStopsRewindsAndMovesBetweenEpisodes() throws Exception {
        Podcast7145 screen = startFromLauncher(host, Podcast7145.class, 0).get();
        AudioService service = host.service("AudioService");

        // With nothing yet chosen, Play starts row 0, and because it isn't cached it streams.
        tap(host, screen, R.id.play);
        assertEquals("Streaming", rowStatus(screen, 0));
        assertEquals("Tide Tables", service.getNowPlayingText());

        chooseFromRowMenu(host, screen, 0, R.string.audio_context_menu_pause);
        assertEquals("Paused", rowStatus(screen, 0));

        // Next and then Prev move the streaming row from 0 to 1 and back, following the feed
        // order.
        tap(host, screen, R.id.next);
        assertEquals("Streaming", rowStatus(screen, 1));
        tap(host, screen, R.id.prev);
        assertEquals("Streaming", rowStatus(screen, 0));

        // Three seconds of playback first give rewind something to undo. A position under 1000 ms
        // afterwards shows it went back to the start.
        idleFor(3000);
        chooseFromRowMenu(host, screen, 0, R.string.audio_context_menu_rewind);
        assertTrue(service.getCurrentPosition() < 1000);

        tap(host, screen, R.id.stop);
        assertTrue(service.isStopped());

        // After a stop, streaming a chosen row starts that row directly. The now-playing text
        // follows it to row 2.
        chooseFromRowMenu(host, screen, 2, R.string.audio_context_menu_stream);
        assertEquals("Streaming", rowStatus(screen, 2));
        assertEquals("Lamplighters", service.getNowPlayingText());
    }

    @Test
    public void playsAnEpisodeTheCacheAlreadyHas() throws Exception {
        ActivityController<Podcast7145> controller = startFromLauncher(host, Podcast7145.class, 0);
        Podcast7145 screen = controller.get();
        // A four-byte file is put at the path the cache map gives for episode 2 and marked
        // downloaded, so the screen meets an episode already in the cache.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        File file = new File(cache.makeLocalPath(EPISODE_2));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3, 4});
        cache.setLocalPath(EPISODE_2, file.getPath());
        cache.setDownloaded(EPISODE_2, true);

        // The screen's cache sync keeps a file it can still read while the policy disallows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // Stopping and restarting the screen runs its cache sync. Running the services lets the
        // sync finish before the entry is checked.
        controller.stop().start();
        host.runStartedServices();
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").getItem(EPISODE_2).downloaded);
        // Storage is set back to writable before playing, so only the sync ran in the read-only
        // state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // A Delete entry in row 1's menu shows the screen treats that episode as downloaded.
        assertTrue(rowMenu(screen, 1).contains(screen.getString(R.string.audio_context_menu_delete)));
        chooseFromRowMenu(host, screen, 1, R.string.audio_context_menu_play);

        AudioService service = host.service("AudioService");
        // Play on a cached row uses the local file, so the row reads Playing rather than
        // Streaming.
        assertTrue(service.isPlayingFromCache());
        assertEquals(EPISODE_2, service.getCurrentItem().uri);
        assertEquals("Playing", rowStatus(screen, 1));
    }

    @Test
    public void sharesRepeatsGoesToTheCurrentTrackAndOpensTheSettings() throws Exception {
        Podcast7145 screen = startFromLauncher(host, Podcast7145.class, 0).get();

        // Before anything plays, the share text names the first episode, then its details in
        // parentheses, then its URI.
        String text = shareFromMenu(screen);
        assertTrue(text, text.startsWith("Listening to Tide Tables (Harbour Lights, Ann Reed, "));
        assertTrue(text, text.endsWith(") " + EPISODE_1));

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on); // this podcast keeps its order
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        AudioService service = host.service("AudioService");
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        // Tapping the repeat indicator turns ALL_TRACKS off and announces it in a toast.
        tap(host, screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

        chooseFromRowMenu(host, screen, 1, R.string.audio_context_menu_stream);
        // Once row 1 streams, the share text holds only the title and URI, with no parenthesised
        // details.
        assertEquals("Listening to The Old Ferry " + EPISODE_2, shareFromMenu(screen));

        // Row 1 is now current, so going to the track must open the episode screen at index 1.
        assertGoesToTrack(screen, Podcast7145_Episode.class, 1);

        assertOpensSettings(screen);
    }

    @Test
    public void aTappedRowOpensItsEpisodeWhichPlaysPausesRewindsAndStops() throws Exception {
        Podcast7145 screen = startFromLauncher(host, Podcast7145.class, 0).get();
        Podcast7145_Episode episode = openEpisode(host, screen, 1, Podcast7145_Episode.class).get();

        assertEquals("The Old Ferry", text(episode, R.id.title_text));
        // The track counter counts from one: row index 1 of three rows reads 2 of 3.
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("Stories of the ferry crossing before the bridge.", text(episode, R.id.description_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());

        tap(host, episode, R.id.play);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("Streaming", text(episode, R.id.status_text));
        idleFor(2500); // the bar moves once a second
        // After 2.5 s the bar has passed 2000 ms. The clock shows whole seconds, so 2500 ms reads
        // 0:02.
        assertTrue(((SeekBar) episode.findViewById(R.id.seekbar)).getProgress() >= 2000);
        assertEquals("0:02", text(episode, R.id.time_current));

        tap(host, episode, R.id.pause);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("Paused", text(episode, R.id.status_text));

        // Rewinding while paused puts both the bar and the clock back to zero.
        shadowOf(episode).clickMenuItem(R.id.rewind);
        assertEquals(0, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(episode, R.id.time_current));

        String text = shareFromMenu(episode);
        // The episode screen's share lists the two names in the opposite order to the list
        // screen's share for row 0.
        assertTrue(text, text.startsWith("Listening to The Old Ferry (Ann Reed, Harbour Lights, "));
        assertOpensSettings(episode);
        // Stop comes last, after share and settings, and must leave the service stopped.
        chooseFromMenu(host, episode, R.id.stop);
        assertTrue(((AudioService) host.service("AudioService")).isStopped());
    }

    @Test
    public void theTrackInfoHandlerShowsItsDialog() throws Exception {
        Podcast7145 screen = startFromLauncher(host, Podcast7145.class, 0).get();

        View dialog = showTrackInfo(screen, 0).findViewById(R.id.scrollview);
        assertEquals("Tide Tables", text(dialog, R.id.title_text));
        // No artist tag is registered in this test, so the dialog hides the artist line and shows
        // the feed's title and description.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("How the spring tides shape the harbour week.", text(dialog, R.id.description_text));
    }
}
