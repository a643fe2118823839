/*
 * Drives the list and episode screens of a three-episode feed through an AppHost that serves the
 * feed files. setUp marks external storage as mounted and gives every episode URI sixty seconds of
 * media with no preparation delay, so most assertions follow an action directly rather than after
 * idling. Each screen a test starts is recorded through start() or open(), and tearDown destroys
 * those not yet destroyed before stopping the host. Work that leaves the main thread is awaited
 * explicitly: a poll for a deleted file, a get() on the track-info task, and the hold, await and
 * release sequence for downloads. A TextWatcher records every status text, so short-lived progress
 * texts can still be checked.
 */
package com.solvovel.weymouthNT;

import static com.solvovel.weymouthNT.ScreenDriver.assertGoesToTrack;
import static com.solvovel.weymouthNT.ScreenDriver.assertOpensSettings;
import static com.solvovel.weymouthNT.ScreenDriver.chooseFromMenu;
import static com.solvovel.weymouthNT.ScreenDriver.chooseFromRowMenu;
import static com.solvovel.weymouthNT.ScreenDriver.idleFor;
import static com.solvovel.weymouthNT.ScreenDriver.openEpisode;
import static com.solvovel.weymouthNT.ScreenDriver.optionsItem;
import static com.solvovel.weymouthNT.ScreenDriver.pickFromRowMenu;
import static com.solvovel.weymouthNT.ScreenDriver.pickTrackInfo;
import static com.solvovel.weymouthNT.ScreenDriver.rowStatus;
import static com.solvovel.weymouthNT.ScreenDriver.rowTitles;
import static com.solvovel.weymouthNT.ScreenDriver.shareFromMenu;
import static com.solvovel.weymouthNT.ScreenDriver.sharedText;
import static com.solvovel.weymouthNT.ScreenDriver.startFromLauncher;
import static com.solvovel.weymouthNT.ScreenDriver.tap;
import static com.solvovel.weymouthNT.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Podcast7149 and Podcast7149_Episode as the app joins them: started from the launcher, fed by the feed stand-in
 * (stubs/feeds/Podcast7149.xml) on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast7149Test {

    /**
     * Episode URIs indexed like the list rows, 0 to 2.
     */
    private static final String[] EPISODES = {
            "http://localhost:8000/feeds/Podcast7149_episode1.wav",
            "http://localhost:8000/feeds/Podcast7149_episode2.wav",
            "http://localhost:8000/feeds/Podcast7149_episode3.wav"};

    /** The screens a test started, destroyed after it (AppHost ends the services, not the activities). */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Replaced in the first test by a host that serves nothing; tearDown stops the one held at the
     * end.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // Set before any screen starts, so code that checks the storage state finds it mounted
        // from the first call.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String episode : EPISODES) {
            // Sixty seconds of duration and a preparation delay of 0 for each URI, which yields a
            // seek bar maximum of 60000 and a total time of 1:00 in the episode tests.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(episode), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // This host serves the feed files; the bare new AppHost() later in the first test does
        // not.
        host = new AppHost().serveStubs();
    }

    @After
    public void tearDown() {
        // The isDestroyed check skips controllers a test already took down itself, such as the
        // first screen of the saved-playlist test.
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        host.stop();
    }

    @Test
    public void showsTheFeedsEpisodesThenTheSavedPlaylistWithinADay() throws Exception {
        // The list is kept as a controller so it can be destroyed before the host is swapped.
        ActivityController<Podcast7149> first = start();
        assertEquals(Arrays.asList("Mackerel Three Ways", "Crab Season", "Bread by the Sea"), rowTitles(first.get()));
        first.pause().stop().destroy();
        // Lets the services started while the screen shut down finish before the host stops, so
        // the saved playlist is in place for the next host.
        host.runStartedServices();

        host.stop(); // the feed is gone: the rows can only come from the saved playlist
        host = new AppHost();
        assertEquals(Arrays.asList("Mackerel Three Ways", "Crab Season", "Bread by the Sea"), rowTitles(start().get()));
    }

    @Test
    public void refreshFetchesTheFeedAgain() throws Exception {
        Podcast7149 screen = start().get();
        File saved = new File(screen.getFilesDir(), "Podcast7149_playlist.json");
        // The delete must succeed, which proves that starting the screen wrote this file. Its
        // return after the refresh then proves the refresh rewrote it.
        assertTrue(saved.delete());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runStartedServices();

        assertTrue(saved.exists()); // the manager expanded the feed again and saved it
        assertEquals(3, rowTitles(screen).size());
    }

    @Test
    public void playButtonStreamsTheCurrentEpisodeAndTheListFollows() throws Exception {
        Podcast7149 screen = start().get();

        // Unlike Podcast7148Test, there is no idle after the tap; the media info from setUp has a
        // preparation delay of 0.
        tap(host, screen, R.id.play);

        AudioService service = host.service("AudioService");
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(EPISODES[0], service.getCurrentItem().uri);
        assertEquals("Streaming", rowStatus(screen, 0));
        // Options-menu share with a track playing: title, a space, then the URI.
        assertEquals("Listening to Mackerel Three Ways " + EPISODES[0], shareFromMenu(screen));
    }

    @Test
    public void rowMenuStreamsPausesRewindsAndStops() throws Exception {
        Podcast7149 screen = start().get();
        AudioService service = host.service("AudioService");

        chooseFromRowMenu(host, screen, 1, R.string.audio_context_menu_stream);
        assertTrue(service.isPlaying());
        assertEquals(EPISODES[1], service.getCurrentItem().uri);
        // Three seconds of playback so that the position after the pause is above 0 and the rewind
        // has something to undo.
        idleFor(3000);

        chooseFromRowMenu(host, screen, 1, R.string.audio_context_menu_pause);
        assertTrue(service.isPaused());
        assertEquals("Paused", rowStatus(screen, 1));
        assertTrue(service.getCurrentPosition() > 0);

        chooseFromRowMenu(host, screen, 1, R.string.audio_context_menu_rewind);
        assertEquals(0, service.getCurrentPosition());

        chooseFromRowMenu(host, screen, 1, R.string.audio_context_menu_stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void nextAndPreviousButtonsMoveThePlayback() throws Exception {
        Podcast7149 screen = start().get();
        AudioService service = host.service("AudioService");
        tap(host, screen, R.id.play);

        tap(host, screen, R.id.next);
        assertEquals(EPISODES[1], service.getCurrentItem().uri);

        tap(host, screen, R.id.prev);
        assertEquals(EPISODES[0], service.getCurrentItem().uri);
        // The step back must leave the player playing rather than paused.
        assertTrue(service.isPlaying());
    }

    @Test
    public void rowMenuDownloadsAndDeletesAnEpisode() throws Exception {
        Podcast7149 screen = start().get();
        AudioCacheService cache = host.service("AudioCacheService");

        chooseFromRowMenu(host, screen, 0, R.string.audio_context_menu_download);
        assertEquals("Downloaded", rowStatus(screen, 0));
        // The file path is built from the cache item's fileName, so the check looks at the file
        // the cache itself recorded.
        File file = new File(cache.getFilePath(cache.getCacheItem(EPISODES[0]).fileName));
        assertTrue(file.exists());

        chooseFromRowMenu(host, screen, 0, R.string.audio_context_menu_delete);
        // The loop polls every 10 ms for up to 5000 ms until the file is gone; idleMain then runs
        // what was posted to the main thread, including the toast.
        for (long end = System.currentTimeMillis() + 5000; file.exists() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        AppHost.idleMain();
        assertFalse(file.exists());
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuDownloadAndPlayPlaysTheDownloadedFile() throws Exception {
        Podcast7149 screen = start().get();
        AudioCacheService cache = host.service("AudioCacheService");

        // pickFromRowMenu chooses without running services. That leaves a gap to register media
        // info for the local cached path before runStartedServices downloads the file and plays
        // it.
        pickFromRowMenu(screen, 2, R.string.audio_context_menu_download_and_play);
        // The cache item already exists after the pick, which is why its fileName can be resolved
        // before the download runs.
        String file = cache.getFilePath(cache.getCacheItem(EPISODES[2]).fileName);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(60000, 0));
        host.runStartedServices();

        AudioService service = host.service("AudioService");
        assertTrue(new File(file).exists());
        assertTrue(service.isPlaying() && service.isPlayingFromCache());
        assertEquals(EPISODES[2], service.getCurrentItem().uri);
    }

    @Test
    public void rowMenuSharesTheEpisode() throws Exception {
        Podcast7149 screen = start().get();

        chooseFromRowMenu(host, screen, 1, R.string.audio_context_menu_share);

        String text = sharedText(screen);
        assertTrue(text, text.startsWith("Listening to Crab Season (Jo Marsh, Kitchen at the Quay, "));
        // Only the start and the end are pinned; the date between them is left free. The text is
        // the failure message.
        assertTrue(text, text.endsWith(") " + EPISODES[1]));
    }

    @Test
    public void optionsMenuSetsRepeatGoesToTheCurrentTrackAndOpensTheSettings() throws Exception {
        Podcast7149 screen = start().get();
        AudioService service = host.service("AudioService");
        // Streaming row 2 makes it the current track, which is why the go-to-track check expects
        // index 2.
        chooseFromRowMenu(host, screen, 2, R.string.audio_context_menu_stream);

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);

        assertGoesToTrack(screen, Podcast7149_Episode.class, 2);

        assertOpensSettings(screen);
    }

    @Test
    public void trackInfoShowsTheEpisodesTags() throws Exception {
        // Registered before the screen starts, so the metadata is there whenever the track-info
        // work reads it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODES[1]),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Jo Marsh");
        Podcast7149 screen = start().get();

        pickTrackInfo(screen, 1);
        // get() waits for the screen's track-info task, then idleMain runs what it posted, so the
        // latest dialog is showing before its fields are read.
        screen.trackInfoTask.get();
        AppHost.idleMain();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Crab Season", text(dialog, R.id.title_text));
        assertEquals("Jo Marsh", text(dialog, R.id.artist_text));
    }

    @Test
    public void tappingARowOpensTheEpisodeScreenAtThatEpisode() throws Exception {
        // open() also starts the list screen through start(), so both screens are recorded for
        // tearDown.
        Podcast7149_Episode episode = open(1).get();

        assertEquals("Crab Season", text(episode, R.id.title_text));
        // Row 1 of three rows reads 2 of 3.
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("Picking, dressing and a crab soup.", text(episode, R.id.description_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());

        assertTrue(shareFromMenu(episode).startsWith("Listening to Crab Season (Jo Marsh, Kitchen at the Quay, "));
        assertOpensSettings(episode);
    }

    @Test
    public void episodePlayPauseSeekBarRewindAndStop() throws Exception {
        Podcast7149_Episode episode = open(0).get();
        AudioService service = host.service("AudioService");

        tap(host, episode, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        assertEquals("1:00", text(episode, R.id.time_total));
        // Three seconds of idling is checked against a 2000 ms lower bound, which leaves slack for
        // how far the player's clock advances.
        idleFor(3000);
        assertTrue(seekBar.getProgress() >= 2000);

        tap(host, episode, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        shadowOf(episode).clickMenuItem(R.id.rewind);
        // Lets the rewind's posted updates run before the position and the shown time are read.
        AppHost.idleMain();
        assertEquals(0, service.getCurrentPosition());
        assertEquals("0:00", text(episode, R.id.time_current));

        chooseFromMenu(host, episode, R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void episodeMenuCancelsADownloadAndDownloadsWithProgress() throws Exception {
        Podcast7149_Episode episode = open(2).get();
        // Every value the status view takes is recorded, because the Downloading progress text is
        // replaced by Downloaded before any later line can read it.
        List<String> statusTexts = new ArrayList<>();
        TextView status = episode.findViewById(R.id.status_text);
        status.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                statusTexts.add(s.toString());
            }
        });

        // Hold, then wait until the download is held, cancel, release: the cancel reaches a
        // download that is still running, and the status must then read Cancelled.
        host.holdDownloads();
        chooseFromMenu(host, episode, R.id.download);
        host.awaitHeldDownload();
        chooseFromMenu(host, episode, R.id.cancel_download);
        host.release();
        assertEquals("Cancelled", status.getText().toString());

        // Cleared so the regex check sees only the texts of the second download.
        statusTexts.clear();
        chooseFromMenu(host, episode, R.id.download);
        // Any recorded text shaped like Downloading x of y passes. The full list is the failure
        // message.
        assertTrue(statusTexts.toString(), statusTexts.stream().anyMatch(t -> t.matches("Downloading .* of .*")));
        assertEquals("Downloaded", status.getText().toString());
        // Once the episode is downloaded, the options menu offers delete.
        assertTrue(optionsItem(episode, R.id.delete).isVisible());
    }

    /** Starts the list screen from the launcher; it is destroyed after the test. */
    private ActivityController<Podcast7149> start() throws Exception {
        // The count 4 is passed through as given; the controller is recorded for tearDown.
        ActivityController<Podcast7149> screen = startFromLauncher(host, Podcast7149.class, 4);
        screens.add(screen);
        return screen;
    }

    /** Taps row {@code index} of the list screen and starts the episode screen it asks for. */
    private ActivityController<Podcast7149_Episode> open(int index) throws Exception {
        // Each call starts a new list screen and opens the given row from it, and both controllers
        // end up recorded.
        ActivityController<Podcast7149_Episode> episode =
                openEpisode(host, start().get(), index, Podcast7149_Episode.class);
        screens.add(episode);
        return episode;
    }
}
