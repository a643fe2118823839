package com.solvovel.weymouthNT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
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

    private static final String[] EPISODES = {
            "http://localhost:8000/feeds/Podcast7149_episode1.wav",
            "http://localhost:8000/feeds/Podcast7149_episode2.wav",
            "http://localhost:8000/feeds/Podcast7149_episode3.wav"};

    private final List<ActivityController<?>> screens = new ArrayList<>();
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String episode : EPISODES) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(episode), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        host = new AppHost().serveStubs();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        host.stop();
        Podcast7149_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Podcast7149_cache.dat", null);
    }

    @Test
    public void showsTheFeedsEpisodesThenTheSavedPlaylistWithinADay() throws Exception {
        ActivityController<Podcast7149> first = startFromLauncher();
        assertEquals(Arrays.asList("Mackerel Three Ways", "Crab Season", "Bread by the Sea"), rowTitles(first.get()));
        first.pause().stop().destroy();
        host.runStartedServices();

        host.stop(); // the feed is gone: the rows can only come from the saved playlist
        Podcast7149_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Arrays.asList("Mackerel Three Ways", "Crab Season", "Bread by the Sea"),
                rowTitles(startFromLauncher().get()));
    }

    @Test
    public void refreshFetchesTheFeedAgain() throws Exception {
        Podcast7149 screen = startFromLauncher().get();
        File saved = new File(screen.getFilesDir(), "Podcast7149_playlist.json");
        assertTrue(saved.delete());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runStartedServices();

        assertTrue(saved.exists()); // the manager expanded the feed again and saved it
        assertEquals(3, rowTitles(screen).size());
    }

    @Test
    public void playButtonStreamsTheCurrentEpisodeAndTheListFollows() throws Exception {
        Podcast7149 screen = startFromLauncher().get();

        screen.findViewById(R.id.play).performClick();
        host.runStartedServices();

        AudioService service = host.service("AudioService");
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(EPISODES[0], service.getCurrentItem().uri);
        assertEquals("Streaming", rowStatus(screen, 0));
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Mackerel Three Ways " + EPISODES[0],
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowMenuStreamsPausesRewindsAndStops() throws Exception {
        Podcast7149 screen = startFromLauncher().get();
        AudioService service = host.service("AudioService");

        select(screen, 1, "Stream");
        host.runStartedServices();
        assertTrue(service.isPlaying());
        assertEquals(EPISODES[1], service.getCurrentItem().uri);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        select(screen, 1, "Pause");
        host.runStartedServices();
        assertTrue(service.isPaused());
        assertEquals("Paused", rowStatus(screen, 1));
        assertTrue(service.getCurrentPosition() > 0);

        select(screen, 1, "Rewind");
        AppHost.idleMain();
        assertEquals(0, service.getCurrentPosition());

        select(screen, 1, "Stop");
        host.runStartedServices();
        assertTrue(service.isStopped());
    }

    @Test
    public void nextAndPreviousButtonsMoveThePlayback() throws Exception {
        Podcast7149 screen = startFromLauncher().get();
        AudioService service = host.service("AudioService");
        screen.findViewById(R.id.play).performClick();
        host.runStartedServices();

        screen.findViewById(R.id.next).performClick();
        host.runStartedServices();
        assertEquals(EPISODES[1], service.getCurrentItem().uri);

        screen.findViewById(R.id.prev).performClick();
        host.runStartedServices();
        assertEquals(EPISODES[0], service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void rowMenuDownloadsAndDeletesAnEpisode() throws Exception {
        Podcast7149 screen = startFromLauncher().get();
        AudioCacheService cache = host.service("AudioCacheService");

        select(screen, 0, "Download");
        host.runStartedServices();
        assertEquals("Downloaded", rowStatus(screen, 0));
        File file = new File(cache.getFilePath(cache.getCacheItem(EPISODES[0]).fileName));
        assertTrue(file.exists());

        select(screen, 0, "Delete");
        for (long end = System.currentTimeMillis() + 5000; file.exists() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        AppHost.idleMain();
        assertFalse(file.exists());
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuDownloadAndPlayPlaysTheDownloadedFile() throws Exception {
        Podcast7149 screen = startFromLauncher().get();
        AudioCacheService cache = host.service("AudioCacheService");

        select(screen, 2, "Download and play");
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
        Podcast7149 screen = startFromLauncher().get();

        select(screen, 1, "Share");

        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listening to Crab Season (Jo Marsh, Kitchen at the Quay, "));
        assertTrue(text, text.endsWith(") " + EPISODES[1]));
    }

    @Test
    public void optionsMenuSetsRepeatGoesToTheCurrentTrackAndOpensTheSettings() throws Exception {
        Podcast7149 screen = startFromLauncher().get();
        AudioService service = host.service("AudioService");
        select(screen, 2, "Stream");
        host.runStartedServices();

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast7149_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));

        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trackInfoShowsTheEpisodesTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODES[1]),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Jo Marsh");
        Podcast7149 screen = startFromLauncher().get();
        RoboMenuItem trackInfo = new RoboMenuItem(1);
        trackInfo.setGroupId(6);

        screen.onContextItemSelected(trackInfo);
        screen.trackInfoTask.get();
        AppHost.idleMain();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Crab Season", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Jo Marsh", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void tappingARowOpensTheEpisodeScreenAtThatEpisode() throws Exception {
        Podcast7149_Episode episode = openEpisode(1).get();

        assertEquals("Crab Season", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("Picking, dressing and a crab soup.", text(episode, R.id.description_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());

        shadowOf(episode).clickMenuItem(R.id.share);
        assertTrue(shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("Listening to Crab Season (Jo Marsh, Kitchen at the Quay, "));
        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void episodePlayPauseSeekBarRewindAndStop() throws Exception {
        Podcast7149_Episode episode = openEpisode(0).get();
        AudioService service = host.service("AudioService");

        episode.findViewById(R.id.play).performClick();
        host.runStartedServices();
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        assertEquals("1:00", text(episode, R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(seekBar.getProgress() >= 2000);

        episode.findViewById(R.id.pause).performClick();
        host.runStartedServices();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        shadowOf(episode).clickMenuItem(R.id.rewind);
        AppHost.idleMain();
        assertEquals(0, service.getCurrentPosition());
        assertEquals("0:00", text(episode, R.id.time_current));

        shadowOf(episode).clickMenuItem(R.id.stop);
        host.runStartedServices();
        assertTrue(service.isStopped());
    }

    @Test
    public void episodeMenuCancelsADownloadAndDownloadsWithProgress() throws Exception {
        Podcast7149_Episode episode = openEpisode(2).get();
        List<String> statusTexts = new ArrayList<>();
        TextView status = episode.findViewById(R.id.status_text);
        status.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                statusTexts.add(s.toString());
            }
        });

        shadowOf(episode).clickMenuItem(R.id.download);
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        host.runStartedServices();
        RuntimeEnvironment.getApplication().startService(download); // the downloader reaches it after the cancel
        host.runStartedServices();
        assertEquals("Cancelled", status.getText().toString());

        shadowOf(episode).clickMenuItem(R.id.download);
        host.runStartedServices();
        assertTrue(statusTexts.toString(), statusTexts.stream().anyMatch(t -> t.matches("Downloading .* of .*")));
        assertEquals("Downloaded", status.getText().toString());
    }

    /** Taps row {@code index} of the screen and starts the episode screen it asks for. */
    private ActivityController<Podcast7149_Episode> openEpisode(int index) throws Exception {
        Podcast7149 screen = startFromLauncher().get();
        layOut(screen).getChildAt(index).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        ActivityController<Podcast7149_Episode> controller =
                Robolectric.buildActivity(Podcast7149_Episode.class, intent).setup();
        screens.add(controller);
        host.runStartedServices();
        return controller;
    }

    /** Long-presses row {@code index} and picks the context-menu entry titled {@code title}. */
    private static void select(Podcast7149 screen, int index, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        layOut(screen).getChildAt(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no " + title + " in the menu of row " + index);
    }

    private static String rowStatus(Podcast7149 screen, int index) {
        return ((TextView) layOut(screen).getChildAt(index).findViewById(R.id.row_status)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps "Podcast 7149" in the launcher, starts the screen it asks for, and runs what that starts (the feed). */
    private ActivityController<Podcast7149> startFromLauncher() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        shadowOf(list).performItemClick(4);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<Podcast7149> controller = Robolectric.buildActivity(Podcast7149.class, intent).setup();
        screens.add(controller);
        host.runStartedServices();
        return controller;
    }

    private static RecyclerView layOut(Podcast7149 screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        return recycler;
    }

    private static List<String> rowTitles(Podcast7149 screen) {
        RecyclerView recycler = layOut(screen);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }
}
