package com.solvovel.weymouthNT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Podcast7146 and its episode screen as the app joins them: started from the launcher, the feed stand-in
 * (stubs/feeds/Podcast7146.xml) served on localhost, the services run by AppHost.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast7146Test {

    private static final String EPISODE_1 = "http://localhost:8000/feeds/Podcast7146_episode1.wav";
    private static final String EPISODE_2 = "http://localhost:8000/feeds/Podcast7146_episode2.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new AppHost().serveStubs();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void showsTheFeedsEpisodesAndWithinADayTheSavedOnes() throws Exception {
        ActivityController<Podcast7146> first = startFromLauncher();
        assertEquals(Arrays.asList("Session One", "Session Two"), rowTitles(first.get()));
        first.pause().stop().destroy();

        host.unavailable = true; // the feed is down: what shows now comes from the saved playlist
        Podcast7146 again = startFromLauncher().get();

        assertEquals(Arrays.asList("Session One", "Session Two"), rowTitles(again));
        assertEquals(PlaylistStatus.SAVED, Podcast7146_PlaylistManager.readStatus(again));
    }

    @Test
    public void refreshFetchesTheFeedAgainWithTheSpinnerShowing() throws Exception {
        Podcast7146 screen = startFromLauncher().get();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);

        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith("Podcast7146.PlaylistManager.action.EXPAND"));
        host.runStartedServices();

        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("Session One", "Session Two"), rowTitles(screen));
    }

    @Test
    public void playsPausesStopsRewindsAndMovesBetweenEpisodes() throws Exception {
        Podcast7146 screen = startFromLauncher().get();
        AudioService service = host.service("AudioService");

        tap(screen, R.id.play);
        assertEquals("Streaming", rowStatus(screen, 0));
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Session One " + EPISODE_1,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        select(screen, rowMenu(screen, 0), R.string.audio_context_menu_pause);
        assertEquals("Paused", rowStatus(screen, 0));

        tap(screen, R.id.next);
        assertEquals("Streaming", rowStatus(screen, 1));
        tap(screen, R.id.prev);
        assertEquals("Streaming", rowStatus(screen, 0));

        idle(3000);
        assertTrue(service.getCurrentPosition() >= 3000);
        select(screen, rowMenu(screen, 0), R.string.audio_context_menu_rewind);
        assertTrue(service.getCurrentPosition() < 1000);

        tap(screen, R.id.stop);
        assertTrue(service.isStopped());

        select(screen, rowMenu(screen, 1), R.string.audio_context_menu_stream);
        assertEquals("Streaming", rowStatus(screen, 1));
    }

    @Test
    public void downloadsCancelsDeletesAndDownloadsThenPlays() throws Exception {
        Podcast7146 screen = startFromLauncher().get();

        select(screen, rowMenu(screen, 0), R.string.audio_context_menu_download);
        assertEquals("Downloaded", rowStatus(screen, 0));

        select(screen, rowMenu(screen, 0), R.string.audio_context_menu_delete);
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        host.holdDownloads();
        select(screen, rowMenu(screen, 1), R.string.audio_context_menu_download);
        host.awaitHeldDownload();
        select(screen, rowMenu(screen, 1), R.string.audio_context_menu_cancel_download);
        host.release();
        assertEquals("Cancelled", rowStatus(screen, 1));

        select(screen, rowMenu(screen, 1), R.string.audio_context_menu_download_and_play);
        AudioService service = host.service("AudioService");
        assertTrue(service.isPlayingFromCache());
        assertEquals(EPISODE_2, service.getCurrentItem().uri);
    }

    @Test
    public void sharesRepeatsGoesToTheCurrentTrackAndOpensTheSettings() throws Exception {
        Podcast7146 screen = startFromLauncher().get();

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listening to Session One (Mia Lowe, Chapel Street Sessions, "));
        assertTrue(text, text.endsWith(") " + EPISODE_1));

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        AudioService service = host.service("AudioService");
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        tap(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

        tap(screen, R.id.play);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast7146_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));

        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTappedRowOpensItsEpisodeWhichPlaysPausesAndDownloads() throws Exception {
        Podcast7146 screen = startFromLauncher().get();
        row(screen, 1).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        Podcast7146_Episode episode = Robolectric.buildActivity(Podcast7146_Episode.class, intent).setup().get();
        host.runStartedServices();

        assertEquals("Session Two", text(episode, R.id.title_text));
        assertEquals("2 of 2", text(episode, R.id.track_text));
        assertEquals("Fiddle tunes and a singer from the bay.", text(episode, R.id.description_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());

        episode.findViewById(R.id.play).performClick();
        host.runStartedServices();
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("Streaming", text(episode, R.id.status_text));
        idle(2500);
        assertTrue(((SeekBar) episode.findViewById(R.id.seekbar)).getProgress() >= 2000);
        assertEquals("0:02", text(episode, R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        host.runStartedServices();
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("Paused", text(episode, R.id.status_text));
        shadowOf(episode).clickMenuItem(R.id.rewind);
        assertEquals(0, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(episode, R.id.time_current));

        host.holdDownloads();
        shadowOf(episode).clickMenuItem(R.id.download);
        host.runStartedServices();
        host.awaitHeldDownload();
        assertTrue(text(episode, R.id.status_text).startsWith("Downloading"));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.download_progress).getVisibility());
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.cancel_download).isVisible());
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        host.runStartedServices();
        host.release();
        assertEquals("Cancelled", text(episode, R.id.status_text));

        shadowOf(episode).clickMenuItem(R.id.share);
        assertTrue(shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Session Two ("));
        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
        shadowOf(episode).clickMenuItem(R.id.stop);
        host.runStartedServices();
        assertTrue(((AudioService) host.service("AudioService")).isStopped());
    }

    @Test
    public void theTrackInfoHandlerShowsTheEpisodesTags() throws Exception {
        Podcast7146 screen = startFromLauncher().get();
        DataSource file = DataSource.toDataSource(EPISODE_1);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Session One, live");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Trio");

        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        AppHost.idleMain();

        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Session One, live", text(dialog, R.id.title_text));
        assertEquals("The Trio", text(dialog, R.id.artist_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals("A folk trio opens the series.", text(dialog, R.id.description_text));
    }

    /** Taps "Podcast 7146" in the launcher, starts the screen it asks for, and runs what that starts. */
    private ActivityController<Podcast7146> startFromLauncher() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        shadowOf(list).performItemClick(1);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<Podcast7146> controller = Robolectric.buildActivity(Podcast7146.class, intent).setup();
        host.runStartedServices();
        return controller;
    }

    private void tap(Podcast7146 screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        host.runStartedServices();
    }

    /** The row's long-press menu, as the framework builds it. */
    private static Menu rowMenu(Podcast7146 screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    private void select(Podcast7146 screen, Menu menu, int titleId) throws Exception {
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId))) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull(screen.getString(titleId) + " not offered", chosen);
        screen.onContextItemSelected(chosen);
        host.runStartedServices();
    }

    private static View row(Podcast7146 screen, int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1000, 2000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> rowTitles(Podcast7146 screen) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
            titles.add(text(row(screen, i), R.id.row_title));
        }
        return titles;
    }

    private static String rowStatus(Podcast7146 screen, int position) {
        return text(row(screen, position), R.id.row_status);
    }

    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
