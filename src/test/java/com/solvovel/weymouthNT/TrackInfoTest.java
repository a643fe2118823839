/*
 * Runs two Robolectric tests of the app's screens and services. The first saves a playlist with
 * one live-stream item and opens the Podcast7146 screen. It then picks track info for item 0 and
 * waits for a dialog with a scroll view, then checks its title, listener and bitrate text. The
 * second puts a downloaded file in a cache map registered as "audio_cache.dat", registers
 * MediaStoreStandIn as the media provider and starts SetRingtoneService with the episode. It then
 * checks the copied file, the inserted row, the default notification URI and the local broadcast.
 */
package com.solvovel.weymouthNT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    @After
    public void tearDown() {
        // Runs after each test and puts null under the same name the second test registers its map
        // with, so that map does not carry into later tests.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    @Test
    public void aLiveStreamsTrackInfoShowsTheStatusPagesListenerCounts() throws Exception {
        // Paired with host.stop() in the finally block, so serving ends even when an assertion
        // fails.
        AppHost host = new AppHost().serveStubs();
        try {
            // the podcast's saved playlist holds a live stream, served beside the status page stand-in
            Playlist.PlaylistExpander live = new Playlist.PlaylistExpander("Podcast7146/podcast_playlist_2", null);
            live.detailActivityClassName = "com.solvovel.weymouthNT.Podcast7146_Episode";
            live.expand(new String[] {"http://localhost:8000/feeds/live"}, new String[] {"Harbour Radio"},
                    new String[] {"Live from the quay."}, new String[] {"LIVE_STREAM"});
            // Saved before the activity is built, so the screen finds this playlist in
            // Podcast7146_playlist.json during setup.
            new Playlist.PlaylistLoader(live.build()).save(RuntimeEnvironment.getApplication(), "Podcast7146_playlist.json");
            Podcast7146 screen = Robolectric.buildActivity(Podcast7146.class).setup().get();
            // Runs the services the screen started during setup, before any track is picked.
            host.runStartedServices();

            ScreenDriver.pickTrackInfo(screen, 0);
            View dialog = null;
            // Polls at most 100 times at 50 ms, about 5 seconds in all, idling the main looper
            // each time so the background result can build the dialog; if none appears, dialog
            // stays null and the checks below fail.
            for (int wait = 0; dialog == null && wait < 100; wait++) {
                // the status page is fetched on a background thread
                Thread.sleep(50);
                AppHost.idleMain();
                // A dialog ends the wait only once it holds R.id.scrollview, so an earlier dialog
                // without it does not.
                dialog = ShadowDialog.getLatestDialog() == null ? null
                        : ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
            }
            assertEquals("Harbour Radio\n\nWeymouth Live - Harbour Evening Show", ScreenDriver.text(dialog, R.id.title_text));
            String counts = ScreenDriver.text(dialog, R.id.shoutcast_text);
            // The message argument prints the whole text when either part is missing.
            assertTrue(counts, counts.contains("Listeners: 14 (12 unique)") && counts.contains("Bitrate: 128 kbps"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void setRingtoneServiceMakesADownloadedEpisodeTheDefaultNotificationSound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the episode, downloaded into the audio cache
        String url = "http://127.0.0.1:8000/feeds/episode1.mp3";
        AudioCacheMap cache = new AudioCacheMap(10, null);
        // makeLocalPath gives the path the cache would use for this URL; the file is written there
        // with four bytes, then recorded as the URL's local path and marked downloaded.
        File cached = new File(cache.makeLocalPath(url));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[] {1, 2, 3, 4});
        cache.setLocalPath(url, cached.getPath());
        cache.setDownloaded(url, true);
        // Registered under the name that tearDown resets.
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        AudioItem episode = new AudioItem();
        episode.uri = url;
        episode.title = "Episode 1";
        episode.type = AudioItem.TrackType.REMOTE_FILE;
        // Android's media store, which Robolectric leaves out
        MediaStoreStandIn mediaStore = new MediaStoreStandIn();
        // Both authority names map to one provider object, so an insert through either lands in
        // the same inserted field checked below.
        ShadowContentResolver.registerProviderInternal("media", mediaStore);
        ShadowContentResolver.registerProviderInternal("0@media", mediaStore);
        List<String> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("com.solvovel.weymouthNT.SetRingtoneService.RINGTONE_SET"));

        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.solvovel.weymouthNT.SetRingtoneService.AUDIO_ITEM", episode);
        intent.putExtra("com.solvovel.weymouthNT.SetRingtoneService.AUDIO_FOLDER", (String) null);
        intent.putExtra("com.solvovel.weymouthNT.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Every looper is idled, then the main one again, so work the service queued and anything
        // it posts back to the main thread finish before the checks.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "episode1.mp3");
        assertTrue(copy.isFile());
        assertEquals(copy.getAbsolutePath(), mediaStore.inserted.getAsString("_data"));
        assertEquals(Boolean.TRUE, mediaStore.inserted.getAsBoolean("is_notification"));
        // The expected URI ends in 1 because insert appends id 1 to the URI it was given.
        assertEquals(Uri.parse("content://media/external/audio/media/1"),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(List.of("com.solvovel.weymouthNT.SetRingtoneService.RINGTONE_SET"), broadcasts);
    }

    /** Keeps the one row inserted and tells its type, as Android's media provider would. */
    private static final class MediaStoreStandIn extends ContentProvider {
        /**
         * Values of the last insert; null until one happens.
         */
        ContentValues inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            // Every insert gets id 1, so a second insert would overwrite the first.
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public String getType(Uri uri) {
            // Reads the MIME type from the stored row, or gives null before any insert.
            return inserted != null ? inserted.getAsString("mime_type") : null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Delete, query and update change nothing and return no rows.
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
