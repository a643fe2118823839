package com.solvovel.weymouthNT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Podcast7145 and its episode screen as the app joins them: started from the launcher, the feed stand-in
 * (stubs/feeds/Podcast7145.xml) served on localhost, the services run by AppHost. This podcast offers no
 * downloads (downloadEnabled is false), so no download job is tested.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast7145Test {

    private static final List<String> TITLES = Arrays.asList("Tide Tables", "The Old Ferry", "Lamplighters");
    private static final String EPISODE_1 = "http://localhost:8000/feeds/Podcast7145_episode1.wav";
    private static final String EPISODE_2 = "http://localhost:8000/feeds/Podcast7145_episode2.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // The audio cache's maps live in a static registry: start each test from an empty cache.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Podcast7145_cache.dat", null);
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
        ActivityController<Podcast7145> first = startFromLauncher();
        assertEquals(TITLES, rowTitles(first.get()));
        first.pause().stop().destroy();
        host.runStartedServices();

        host.stop(); // no feed now: the second start must read the saved playlist
        Podcast7145 again = startFromLauncher().get();

        assertEquals(TITLES, rowTitles(again));
        assertEquals(PlaylistStatus.SAVED, Podcast7145_PlaylistManager.readStatus(again));
    }

    @Test
    public void refreshFetchesTheFeedAgainWithTheSpinnerShowing() throws Exception {
        Podcast7145 screen = startFromLauncher().get();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);

        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith(".action.EXPAND"));
        host.runStartedServices();

        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Podcast7145_PlaylistManager.readStatus(screen));
        assertEquals(TITLES, rowTitles(screen));
    }

    @Test
    public void playsPausesStopsRewindsAndMovesBetweenEpisodes() throws Exception {
        Podcast7145 screen = startFromLauncher().get();
        AudioService service = host.service("AudioService");

        tap(screen, R.id.play);
        assertEquals("Streaming", rowStatus(screen, 0));
        assertEquals("Tide Tables", service.getNowPlayingText());

        select(screen, rowMenu(screen, 0), R.string.audio_context_menu_pause);
        assertEquals("Paused", rowStatus(screen, 0));

        tap(screen, R.id.next);
        assertEquals("Streaming", rowStatus(screen, 1));
        tap(screen, R.id.prev);
        assertEquals("Streaming", rowStatus(screen, 0));

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        select(screen, rowMenu(screen, 0), R.string.audio_context_menu_rewind);
        assertTrue(service.getCurrentPosition() < 1000);

        tap(screen, R.id.stop);
        assertTrue(service.isStopped());

        select(screen, rowMenu(screen, 2), R.string.audio_context_menu_stream);
        assertEquals("Streaming", rowStatus(screen, 2));
        assertEquals("Lamplighters", service.getNowPlayingText());
    }

    @Test
    public void playsAnEpisodeTheCacheAlreadyHas() throws Exception {
        Podcast7145 screen = startFromLauncher().get();
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        File file = new File(cache.makeLocalPath(EPISODE_2));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3, 4});
        cache.setLocalPath(EPISODE_2, file.getPath());
        cache.setDownloaded(EPISODE_2, true);

        Menu menu = rowMenu(screen, 1);
        assertNotNull(find(screen, menu, R.string.audio_context_menu_delete));
        select(screen, menu, R.string.audio_context_menu_play);

        AudioService service = host.service("AudioService");
        assertTrue(service.isPlayingFromCache());
        assertEquals(EPISODE_2, service.getCurrentItem().uri);
        assertEquals("Playing", rowStatus(screen, 1));
    }

    @Test
    public void sharesRepeatsGoesToTheCurrentTrackAndOpensTheSettings() throws Exception {
        Podcast7145 screen = startFromLauncher().get();

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listening to Tide Tables (Harbour Lights, Ann Reed, "));
        assertTrue(text, text.endsWith(") " + EPISODE_1));

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on); // this podcast keeps its order
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        AudioService service = host.service("AudioService");
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        tap(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

        select(screen, rowMenu(screen, 1), R.string.audio_context_menu_stream);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to The Old Ferry " + EPISODE_2,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast7145_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTappedRowOpensItsEpisodeWhichPlaysPausesRewindsAndStops() throws Exception {
        Podcast7145 screen = startFromLauncher().get();
        row(screen, 1).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        Podcast7145_Episode episode = Robolectric.buildActivity(Podcast7145_Episode.class, intent).setup().get();
        host.runStartedServices();

        assertEquals("The Old Ferry", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("Stories of the ferry crossing before the bridge.", text(episode, R.id.description_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());

        episode.findViewById(R.id.play).performClick();
        host.runStartedServices();
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("Streaming", text(episode, R.id.status_text));
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS); // the bar moves once a second
        assertTrue(((SeekBar) episode.findViewById(R.id.seekbar)).getProgress() >= 2000);
        assertEquals("0:02", text(episode, R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        host.runStartedServices();
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("Paused", text(episode, R.id.status_text));

        shadowOf(episode).clickMenuItem(R.id.rewind);
        assertEquals(0, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(episode, R.id.time_current));

        shadowOf(episode).clickMenuItem(R.id.share);
        String text = shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listening to The Old Ferry (Ann Reed, Harbour Lights, "));
        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
        shadowOf(episode).clickMenuItem(R.id.stop);
        host.runStartedServices();
        assertTrue(((AudioService) host.service("AudioService")).isStopped());
    }

    @Test
    public void theTrackInfoHandlerShowsItsDialog() throws Exception {
        Podcast7145 screen = startFromLauncher().get();

        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        AppHost.idleMain();

        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Tide Tables", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("How the spring tides shape the harbour week.", text(dialog, R.id.description_text));
    }

    /** Taps "Podcast 7145" in the launcher, starts the screen it asks for, and runs what that starts. */
    private ActivityController<Podcast7145> startFromLauncher() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<Podcast7145> controller = Robolectric.buildActivity(Podcast7145.class, intent).setup();
        host.runStartedServices();
        return controller;
    }

    private void tap(Podcast7145 screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        host.runStartedServices();
    }

    /** The row's long-press menu, as the framework builds it. */
    private static Menu rowMenu(Podcast7145 screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    private static MenuItem find(Podcast7145 screen, Menu menu, int titleId) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(Podcast7145 screen, Menu menu, int titleId) throws Exception {
        MenuItem chosen = find(screen, menu, titleId);
        assertNotNull(screen.getString(titleId) + " not offered", chosen);
        screen.onContextItemSelected(chosen);
        host.runStartedServices();
    }

    private static View row(Podcast7145 screen, int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1000, 2000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> rowTitles(Podcast7145 screen) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
            titles.add(text(row(screen, i), R.id.row_title));
        }
        return titles;
    }

    private static String rowStatus(Podcast7145 screen, int position) {
        return text(row(screen, position), R.id.row_status);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
