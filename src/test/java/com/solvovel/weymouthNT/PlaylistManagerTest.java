/*
 * Drives Podcast7146_PlaylistManager with intents, the way the screens do, and lets AppHost run
 * each started service. It then reads back the status the manager records. EXPAND is seeded from
 * the podcast's resource arrays, fetches the feed and saves the result to one JSON file. LOAD
 * reads that file back and judges it FRESH or STALE against a maximum age. The current playlist is
 * held statically, so the test sets or clears it before each intent to make the outcome show what
 * that intent did.
 */
package com.solvovel.weymouthNT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A podcast's playlist manager as the screens drive it: EXPAND from the arrays, SAVE, LOAD. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Expand and load use the same file name, so LOAD reads exactly what EXPAND wrote.
     */
    private static final String FILE = "Podcast7146_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The host serves the feed and runs started services. It is stopped after each test so nothing
     * it holds carries into the next one.
     */
    private final AppHost host = new AppHost();

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void expandFetchesTheFeedAndSavesItThenLoadGivesItFresh() throws Exception {
        // Serving must start before expand, because the EXPAND intent fetches the feed from
        // localhost.
        host.serveStubs();
        expand();
        assertEquals(PlaylistStatus.SAVED, Podcast7146_PlaylistManager.readStatus(app));
        Playlist expanded = Podcast7146_PlaylistManager.getCurrentPlaylist();
        // The expanded playlist has the feed's two items, and item URIs point at the localhost
        // feed.
        assertEquals(2, expanded.size());
        assertEquals("Session Two", expanded.getItem(1).title);
        assertEquals("http://localhost:8000/feeds/Podcast7146_episode1.wav", expanded.getUri(0));

        // The current playlist is cleared first, so a playlist present after LOAD can only have
        // come from the saved file.
        Podcast7146_PlaylistManager.setCurrentPlaylist(null);
        load(Podcast7146_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
        assertEquals(PlaylistStatus.FRESH, Podcast7146_PlaylistManager.readStatus(app));
        assertEquals(true, expanded.isEqualTo(Podcast7146_PlaylistManager.getCurrentPlaylist()));

        // Sleeping 5 ms and then loading with a 1 ms maximum age makes the saved file older than
        // allowed. The status becomes STALE and no playlist is set.
        Thread.sleep(5);
        Podcast7146_PlaylistManager.setCurrentPlaylist(null);
        load(1);
        assertEquals(PlaylistStatus.STALE, Podcast7146_PlaylistManager.readStatus(app));
        assertNull(Podcast7146_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void aFeedThatCannotBeFetchedEndsInErrorExpanding() throws Exception {
        host.serveStubs().unavailable = true;
        expand();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast7146_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadingAMissingFileGivesNotFound() throws Exception {
        // Nothing was saved in this test, so even a zero maximum age never gets judged; the file
        // is simply not there.
        load(0);
        assertEquals(PlaylistStatus.NOT_FOUND, Podcast7146_PlaylistManager.readStatus(app));
    }

    private void expand() throws Exception {
        // The seed set before the intent carries only the podcast's id. The playlist read after
        // expanding has the feed's items.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.id = "Podcast7146/podcast_playlist_2";
        Podcast7146_PlaylistManager.setCurrentPlaylist(seed.build());
        app.startService(new Intent(Podcast7146_PlaylistManager.ACTION_EXPAND, null, app, Podcast7146_PlaylistManager.class)
                .putExtra(Podcast7146_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Podcast7146_track_files)
                .putExtra(Podcast7146_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Podcast7146_track_titles)
                .putExtra(Podcast7146_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Podcast7146_track_descriptions)
                .putExtra(Podcast7146_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Podcast7146_track_types)
                .putExtra(Podcast7146_PlaylistManager.EXTRA_FILENAME, FILE)
                .putExtra(Podcast7146_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
        // startService alone does not run the service here; this call does. So status is read only
        // after it returns.
        host.runStartedServices();
    }

    private void load(long maxAgeMillis) throws Exception {
        app.startService(new Intent(Podcast7146_PlaylistManager.ACTION_LOAD, null, app, Podcast7146_PlaylistManager.class)
                .putExtra(Podcast7146_PlaylistManager.EXTRA_FILENAME, FILE)
                .putExtra(Podcast7146_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis));
        host.runStartedServices();
    }
}
