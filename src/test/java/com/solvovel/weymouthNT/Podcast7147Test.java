package com.solvovel.weymouthNT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Podcast7147 and Podcast7147_Episode as the app joins them: started from the launcher, fed by the feed stand-in
 * (stubs/feeds/Podcast7147.xml) on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast7147Test {

    private static final List<String> TITLES = Arrays.asList("Bowleaze to Osmington", "Portland Bill", "Chesil Beach");
    private static final String EPISODE_1 = "http://localhost:8000/feeds/Podcast7147_episode1.wav";

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().serveStubs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every episode, streamed or downloaded, plays for a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A fresh process: no cache map left in the static registry by an earlier test.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Podcast7147_cache.dat", null);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void listShowsTheFeedThenTheSavedPlaylistAndRefreshFetchesAgain() throws Exception {
        ActivityController<Podcast7147> controller = startFromLauncher();
        Podcast7147 screen = controller.get();
        assertEquals(TITLES, rowTitles(screen));

        // Refresh: the spinner turns while the feed is fetched again and the playlist saved anew.
        File saved = screen.getFileStreamPath("Podcast7147_playlist.json");
        assertTrue(saved.delete());
        MenuItem refresh = menu(screen).findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.runStartedServices();
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(saved.exists());
        assertEquals(TITLES, rowTitles(screen));

        // Started again within a day, with the feed gone: the list comes from the saved playlist.
        controller.pause().stop().destroy();
        host.runStartedServices();
        host.stop();
        assertEquals(TITLES, rowTitles(startFromLauncher().get()));
    }

    @Test
    public void playsStreamsPausesStopsRewindsAndSkipsFollowingTheService() throws Exception {
        Podcast7147 screen = startFromLauncher().get();
        AudioService service = host.service("AudioService");

        click(screen, R.id.play);
        assertEquals("Streaming", rowStatus(screen, 0));
        assertTrue(service.isPlaying());
        click(screen, R.id.pause);
        assertEquals("Paused", rowStatus(screen, 0));

        chooseFromRowMenu(screen, 1, "Stream");
        assertEquals(Arrays.asList("Stopped", "Streaming", "Not downloaded"), rowStatuses(screen));
        click(screen, R.id.next);
        assertEquals("Chesil Beach", service.getCurrentItem().title);
        click(screen, R.id.prev);
        assertEquals("Portland Bill", service.getCurrentItem().title);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(service.getCurrentPosition() >= 5000);
        chooseFromRowMenu(screen, 1, "Rewind");
        assertTrue(service.getCurrentPosition() < 1000);

        click(screen, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("Stopped", rowStatus(screen, 1));
    }

    @Test
    public void downloadsDeletesAndDownloadsAndPlaysFromTheRowMenu() throws Exception {
        Podcast7147 screen = startFromLauncher().get();
        AudioService service = host.service("AudioService");

        chooseFromRowMenu(screen, 0, "Download");
        assertEquals("Downloaded", rowStatus(screen, 0));
        chooseFromRowMenu(screen, 0, "Delete");
        assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        chooseFromRowMenu(screen, 1, "Download and play");
        assertEquals("Playing", rowStatus(screen, 1));
        assertTrue(service.isPlayingFromCache());
        assertEquals("Portland Bill", service.getCurrentItem().title);
    }

    @Test
    public void optionsShareRepeatGoToTheCurrentTrackAndOpenTheSettings() throws Exception {
        Podcast7147 screen = startFromLauncher().get();
        AudioService service = host.service("AudioService");
        click(screen, R.id.play);

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Bowleaze to Osmington " + EPISODE_1, share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast7147_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));

        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTappedRowOpensItsEpisodeScreen() throws Exception {
        Podcast7147 list = startFromLauncher().get();
        rows(list).get(1).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        Podcast7147_Episode screen = Robolectric.buildActivity(Podcast7147_Episode.class, intent).setup().get();
        host.runStartedServices();
        AudioService service = host.service("AudioService");

        assertEquals("Portland Bill", text(screen, R.id.title_text));
        assertFalse(text(screen, R.id.date_text).isEmpty());
        assertEquals("Lighthouses and quarries at the tip.", text(screen, R.id.description_text));
        assertEquals("2 of 3", text(screen, R.id.track_text));

        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("1:00", text(screen, R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        assertEquals("0:05", text(screen, R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 5000);
        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        chooseFromMenu(screen, R.id.rewind);
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        chooseFromMenu(screen, R.id.stop);
        assertTrue(service.isStopped());

        chooseFromMenu(screen, R.id.download);
        ProgressBar progress = screen.findViewById(R.id.download_progress);
        assertEquals(3, progress.getMax());
        assertEquals(3, progress.getProgress());
        assertEquals("Downloaded", text(screen, R.id.status_text));
        assertFalse(menu(screen).findItem(R.id.download).isVisible());

        chooseFromMenu(screen, R.id.share);
        String shared = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("Listening to Portland Bill (Sam Ives, Coastal Path Walks, "));
        chooseFromMenu(screen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theTrackInfoHandlerShowsItsDialog() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE_1),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sam Ives");
        Podcast7147 screen = startFromLauncher().get();

        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        AppHost.idleMain();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Bowleaze to Osmington", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Sam Ives", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    }

    /** Picks an item of the screen's options menu, then runs the services it starts. */
    private void chooseFromMenu(Activity screen, int id) throws Exception {
        screen.invalidateOptionsMenu();
        AppHost.idleMain();
        assertTrue(menu(screen).findItem(id).isVisible());
        shadowOf(screen).clickMenuItem(id);
        host.runStartedServices();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps a button of the screen and runs the service it starts. */
    private void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        host.runStartedServices();
    }

    /** Long-presses a row and picks an entry of its context menu, then runs the services it starts. */
    private void chooseFromRowMenu(Podcast7147 screen, int row, String entry) throws Exception {
        rows(screen).get(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (entry.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(items).performItemClick(i);
                host.runStartedServices();
                return;
            }
        }
        throw new AssertionError("no " + entry + " in the menu of row " + row);
    }

    /** Taps "Podcast 7147" in the launcher, starts the screen it asks for, and runs what that starts. */
    private ActivityController<Podcast7147> startFromLauncher() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        shadowOf(list).performItemClick(2);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<Podcast7147> controller = Robolectric.buildActivity(Podcast7147.class, intent).setup();
        host.runStartedServices();
        return controller;
    }

    private static Menu menu(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private static List<View> rows(Podcast7147 screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(recycler.getChildAt(i));
        }
        return rows;
    }

    private static String rowStatus(Podcast7147 screen, int row) {
        return rowStatuses(screen).get(row);
    }

    private static List<String> rowStatuses(Podcast7147 screen) {
        List<String> statuses = new ArrayList<>();
        for (View row : rows(screen)) {
            statuses.add(((TextView) row.findViewById(R.id.row_status)).getText().toString());
        }
        return statuses;
    }

    private static List<String> rowTitles(Podcast7147 screen) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(screen)) {
            titles.add(((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }
}
