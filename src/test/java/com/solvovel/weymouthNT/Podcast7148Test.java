package com.solvovel.weymouthNT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Podcast7148 and Podcast7148_Episode as the app joins them: started from the launcher, fed by the feed stand-in
 * (stubs/feeds/Podcast7148.xml) on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast7148Test {

    private static final List<String> TITLES = Arrays.asList("October Meeting", "November Meeting");
    private static final String[] EPISODES = {"http://localhost:8000/feeds/Podcast7148_episode1.wav",
            "http://localhost:8000/feeds/Podcast7148_episode2.wav"};

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new AppHost().serveStubs();
    }

    @After
    public void tearDown() {
        host.stop();
        // The cache maps live in a static registry, which outlives the test's app.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Podcast7148_cache.dat", null);
    }

    @Test
    public void showsTheFeedRefreshesItAndShowsTheSavedPlaylistWithinADay() throws Exception {
        ActivityController<Podcast7148> first = startFromLauncher();
        assertEquals(TITLES, rowTitles(first.get()));

        MenuItem refresh = shadowOf(first.get()).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(first.get()).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getAction()
                .endsWith("PlaylistManager.action.EXPAND"));
        host.runStartedServices();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(TITLES, rowTitles(first.get()));

        first.pause().stop().destroy();
        host.runStartedServices();
        host.stop();
        // Without the feed, the list can only come from the saved playlist.
        assertEquals(TITLES, rowTitles(startFromLauncher().get()));
    }

    @Test
    public void playsStreamsPausesStopsRewindsAndSteps() throws Exception {
        Podcast7148 screen = startFromLauncher().get();
        AudioService service = host.service("AudioService");

        chooseFromRowMenu(screen, 0, R.string.audio_context_menu_stream);
        play();
        assertTrue(service.isPlaying());
        assertEquals("October Meeting", service.getNowPlayingText());
        assertEquals(screen.getString(R.string.cache_status_streaming), rowStatus(screen, 0));

        chooseFromRowMenu(screen, 0, R.string.audio_context_menu_pause);
        host.runStartedServices();
        assertTrue(service.isPaused());
        assertEquals(screen.getString(R.string.cache_status_paused), rowStatus(screen, 0));

        chooseFromRowMenu(screen, 0, R.string.audio_context_menu_rewind);
        assertEquals(0, service.getCurrentPosition());

        screen.onClick(screen.findViewById(R.id.next));
        play();
        assertEquals("November Meeting", service.getNowPlayingText());
        screen.onClick(screen.findViewById(R.id.prev));
        play();
        assertEquals("October Meeting", service.getNowPlayingText());

        chooseFromRowMenu(screen, 0, R.string.audio_context_menu_stop);
        host.runStartedServices();
        assertTrue(service.isStopped());

        screen.onClick(screen.findViewById(R.id.play));
        play();
        assertTrue(service.isPlaying());
    }

    @Test
    public void downloadsCancelsDeletesAndDownloadsThenPlays() throws Exception {
        Podcast7148 screen = startFromLauncher().get();

        chooseFromRowMenu(screen, 0, R.string.audio_context_menu_download);
        host.runStartedServices();
        assertEquals(screen.getString(R.string.cache_status_downloaded), rowStatus(screen, 0));

        chooseFromRowMenu(screen, 0, R.string.audio_context_menu_delete);
        host.runStartedServices();
        assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(((AudioCacheService) host.service("AudioCacheService")).isFileAvailable(EPISODES[0]));

        // Cancel is offered while the downloader is at work: it has said DOWNLOADING and holds the request.
        chooseFromRowMenu(screen, 1, R.string.audio_context_menu_download);
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(
                "com.solvovel.weymouthNT.FileDownloader.broadcast.DOWNLOADING").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request));
        host.runStartedServices();
        chooseFromRowMenu(screen, 1, R.string.audio_context_menu_cancel_download);
        host.runStartedServices();
        screen.startService(request);
        host.runStartedServices();
        assertEquals(screen.getString(R.string.cache_status_cancelled), rowStatus(screen, 1));

        chooseFromRowMenu(screen, 1, R.string.audio_context_menu_download_and_play);
        play();
        AudioService service = host.service("AudioService");
        assertTrue(service.isPlayingFromCache());
        assertEquals(EPISODES[1], service.getCurrentItem().uri);
    }

    @Test
    public void sharesRepeatsGoesToTheCurrentTrackAndOpensTheSettings() throws Exception {
        Podcast7148 screen = startFromLauncher().get();

        chooseFromRowMenu(screen, 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listening to November Meeting (Lee Park, Town Council Digest, "));
        assertTrue(text, text.endsWith(") " + EPISODES[1]));

        screen.onClick(screen.findViewById(R.id.play));
        play();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to October Meeting " + EPISODES[0],
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        AudioService service = host.service("AudioService");
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        screen.onClick(screen.findViewById(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast7148_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));

        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTappedRowOpensItsEpisode() throws Exception {
        Podcast7148 screen = startFromLauncher().get();
        layOut(screen).getChildAt(1).performClick();
        Podcast7148_Episode episode = Robolectric.buildActivity(Podcast7148_Episode.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        host.runStartedServices();

        assertEquals("November Meeting", text(episode, R.id.title_text));
        assertEquals("2 of 2", text(episode, R.id.track_text));
        assertEquals("The budget and the seafront lights.", text(episode, R.id.description_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());

        episode.findViewById(R.id.play).performClick();
        play();
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(screen.getString(R.string.cache_status_streaming), text(episode, R.id.status_text));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(((SeekBar) episode.findViewById(R.id.seekbar)).getProgress() >= 2000);
        assertEquals("0:02", text(episode, R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        host.runStartedServices();
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(screen.getString(R.string.cache_status_paused), text(episode, R.id.status_text));

        shadowOf(episode).clickMenuItem(R.id.rewind);
        assertEquals("0:00", text(episode, R.id.time_current));

        Menu menu = shadowOf(episode).getOptionsMenu();
        episode.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.download).isVisible());
        List<String> progress = new ArrayList<>();
        IntentFilter progressFilter = new IntentFilter("com.solvovel.weymouthNT.FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(episode).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                progress.add(text(episode, R.id.status_text) + " / "
                        + episode.findViewById(R.id.download_progress).getVisibility());
            }
        }, progressFilter);
        shadowOf(episode).clickMenuItem(R.id.download);
        episode.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.cancel_download).isVisible());
        host.runStartedServices();
        assertTrue(progress.toString(), progress.get(0).startsWith("Downloading")
                && progress.get(0).endsWith(" / " + View.VISIBLE));
        assertEquals(screen.getString(R.string.cache_status_downloaded), text(episode, R.id.status_text));

        shadowOf(episode).clickMenuItem(R.id.share);
        assertTrue(shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("Listening to November Meeting (Lee Park, Town Council Digest, "));
        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
        shadowOf(episode).clickMenuItem(R.id.stop);
        host.runStartedServices();
        assertTrue(((AudioService) host.service("AudioService")).isStopped());
    }

    @Test
    public void theTrackInfoHandlerShowsTheEpisodesTags() throws Exception {
        Podcast7148 screen = startFromLauncher().get();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODES[0]),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Town Clerk");
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);

        screen.onContextItemSelected(trackInfo);
        AppHost.idleMain();

        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("October Meeting", text(dialog, R.id.title_text));
        assertEquals("The Town Clerk", text(dialog, R.id.artist_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals("Parking, parks and the new library hours.", text(dialog, R.id.description_text));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Runs the started services, then lets the player prepare the track and play a second of it. */
    private void play() throws Exception {
        host.runStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /** Long-presses the row and picks the item with that text from its context menu. */
    private static void chooseFromRowMenu(Podcast7148 screen, int row, int textId) {
        layOut(screen).getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (screen.getString(textId).equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(items).performItemClick(i);
                AppHost.idleMain();
                return;
            }
        }
        throw new AssertionError("no " + screen.getString(textId) + " in the menu of row " + row);
    }

    private static String rowStatus(Podcast7148 screen, int row) {
        return ((TextView) layOut(screen).getChildAt(row).findViewById(R.id.row_status)).getText().toString();
    }

    private static RecyclerView layOut(Podcast7148 screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        return recycler;
    }

    /** Taps "Podcast 7148" in the launcher, starts the screen it asks for, and runs what that starts (the feed). */
    private ActivityController<Podcast7148> startFromLauncher() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(launcher.getListView()).performItemClick(3);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<Podcast7148> controller = Robolectric.buildActivity(Podcast7148.class, intent).setup();
        host.runStartedServices();
        return controller;
    }

    private static List<String> rowTitles(Podcast7148 screen) {
        RecyclerView recycler = layOut(screen);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }
}
