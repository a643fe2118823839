/*
 * Tests AudioService's play, pause, resume, stop, end-of-track and error handling.
 * ShadowMediaPlayer describes both URLs as 10,000 ms long with a 100 ms preparation delay, so no
 * server is needed. setUp binds a real AudioCacheService as the host would, records STATE_CHANGED,
 * TRACK_CHANGED and ERROR broadcasts, and gives a created service a two-track playlist. Each test
 * sends start commands through the controller and moves the main looper's clock with idle(). It
 * then checks the last broadcast of an action, the service's state, and the cache status and
 * progress of the track.
 */
package com.solvovel.weymouthNT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * ShadowMediaPlayer answers for these URLs from addMediaInfo, so nothing has to listen on port
     * 8000.
     */
    private static final String[] URLS = {"http://127.0.0.1:8000/audio/one.mp3", "http://127.0.0.1:8000/audio/two.mp3"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioCacheService cache;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private int startId;

    @Before
    public void setUp() {
        for (String url : URLS) {
            // 10,000 ms long and ready 100 ms after prepare; the waits below (200, 3,100, 10,500
            // ms) are chosen against these two numbers.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 100));
        }
        // The host's part: AudioService's bind of AudioCacheService reaches a real instance.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The intent must match the action and class that AudioService binds with, or the shadow
        // does not connect the bind.
        Intent bind = new Intent("com.solvovel.weymouthNT.AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, AudioCacheService.class), cache.onBind(bind));

        IntentFilter filter = new IntentFilter("com.solvovel.weymouthNT.broadcast.STATE_CHANGED");
        filter.addAction("com.solvovel.weymouthNT.broadcast.TRACK_CHANGED");
        filter.addAction("com.solvovel.weymouthNT.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.id = "Podcast7145/podcast_playlist_1";
        builder.detailActivityClassName = "com.solvovel.weymouthNT.Podcast7145_Episode";
        // Two REMOTE_FILE items titled One and Two, so URLS[i] is track i.
        playlist = builder.expand(URLS, new String[] {"One", "Two"}, new String[] {"", ""},
                new String[] {"REMOTE_FILE", "REMOTE_FILE"}).build();
        // Runs what create and the bind posted to the main looper before the playlist is set.
        idle(0);
        service.setPlaylist(playlist);
        // Matches the PLAYER_TYPE that each play intent sends and that the first test checks in
        // the broadcast.
        service.playerType = 2;
        service.setActive(true);
    }

    @Test
    public void playOfTrackOneBroadcastsPlayingWithThatItem() {
        play(1);
        // 200 ms is past the 100 ms preparation delay, so playback has started.
        idle(200);

        Intent last = lastBroadcast("com.solvovel.weymouthNT.broadcast.STATE_CHANGED");
        assertEquals("Playing", last.getStringExtra("com.solvovel.weymouthNT.extra.STATE"));
        assertEquals(2, last.getIntExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 0));
        AudioItem item = last.getParcelableExtra("com.solvovel.weymouthNT.extra.CURRENT_ITEM");
        assertEquals(URLS[1], item.uri);
        assertEquals(1, service.trackIndex);
        assertEquals(CacheItem.CacheStatus.STREAMING, cache.getStatus(URLS[1]));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void pauseThenPlayResumesAtThePosition() {
        play(0);
        // 3,100 ms covers the 100 ms preparation plus about 3 seconds of playback, so the position
        // is at least 2,900 even if the start lagged.
        idle(3100);
        command(new Intent(service.getPauseAction(), null, app, AudioService.class));
        int position = service.getCurrentPosition();
        assertTrue(position >= 2900);
        assertEquals(CacheItem.CacheStatus.PAUSED, cache.getStatus(URLS[0]));
        // Pausing stores the position as the cache progress for that URL.
        assertEquals(position, cache.getProgress(URLS[0]));

        play(0);

        // isPlaying right after a 0 ms idle shows that the resume did not wait for a new 100 ms
        // preparation.
        assertTrue(service.isPlaying());
        // The shadow player's clock may move a few milliseconds on a loaded machine.
        int resumed = service.getCurrentPosition();
        assertTrue(resumed + " after " + position, resumed >= position && resumed < position + 500);
    }

    @Test
    public void stopStopsAndRemovesTheNotification() {
        play(0);
        idle(200);
        command(new Intent(service.getStopAction(), null, app, AudioService.class));

        assertEquals("Stopped", lastBroadcast("com.solvovel.weymouthNT.broadcast.STATE_CHANGED")
                .getStringExtra("com.solvovel.weymouthNT.extra.STATE"));
        assertEquals(CacheItem.CacheStatus.STOPPED, cache.getStatus(URLS[0]));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void endOfTheLastTrackWithRepeatOffStops() {
        play(1);
        // 10,500 ms passes the 100 ms preparation and the 10,000 ms track, so completion has
        // fired; with repeat off, the service stops at index 1.
        idle(10500);

        assertTrue(service.isStopped());
        assertEquals(1, service.trackIndex);
    }

    @Test
    public void endOfTheLastTrackWithRepeatAllGoesToTrackZero() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(1);
        idle(10500);
        // The extra 200 ms lets track 0 finish its own 100 ms preparation after the wrap-around.
        idle(200);

        assertEquals(0, lastBroadcast("com.solvovel.weymouthNT.broadcast.TRACK_CHANGED")
                .getIntExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", -1));
        assertTrue(service.isPlaying());
        assertEquals(URLS[0], service.getCurrentItem().uri);
    }

    @Test
    public void aDataSourceThatFailsGivesError() {
        // Makes setting URL 0 as the data source throw, so playing it fails before any
        // preparation.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URLS[0]), new IOException("unreachable"));
        play(0);

        Intent error = lastBroadcast("com.solvovel.weymouthNT.broadcast.ERROR");
        // The expected text is the app's audio_error_playing string with the item's title, One.
        assertEquals(app.getString(R.string.audio_error_playing, "One"),
                error.getStringExtra("com.solvovel.weymouthNT.extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    private void play(int index) {
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        intent.putExtra("com.solvovel.weymouthNT.extra.TRACK_INDEX", index);
        intent.putExtra("com.solvovel.weymouthNT.extra.PLAYER_TYPE", 2);
        command(intent);
    }

    private void command(Intent intent) {
        // Each start gets a fresh id. The 0 ms idle runs only what is already due, without moving
        // the clock.
        controller.withIntent(intent).startCommand(0, ++startId);
        idle(0);
    }

    private Intent lastBroadcast(String action) {
        // Takes the last match, since broadcasts pile up over the whole test.
        Intent last = null;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        assertNotNull(action, last);
        return last;
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs everything due by then; this is how
        // playback time passes in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
