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
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    @Test
    public void downloaderReadsTheListenerCountsOfTheStreamsStatusPage() throws Exception {
        // the stand-in status page, served beside a live stream as a Shoutcast server does
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feeds/7.html", exchange -> {
            byte[] page = Files.readAllBytes(new File("stubs/feeds/7.html").toPath());
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        List<ListenerStats> results = new ArrayList<>();

        Downloader downloader = new Downloader(results::add);
        downloader.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/feeds/live");
        downloader.get();
        shadowOf(Looper.getMainLooper()).idle();

        ListenerStats stats = results.get(0);
        assertEquals(14, stats.currentListeners);
        assertEquals(1, stats.status);
        assertEquals(87, stats.peakListeners);
        assertEquals(100, stats.maxListeners);
        assertEquals(12, stats.uniqueListeners);
        assertEquals(128, stats.bitrate);
        assertEquals("Weymouth Live - Harbour Evening Show", stats.getSongTitle());
    }

    @Test
    public void shoutcastTrackInfoTaskReadsTheTagsOfARemoteFile() throws Exception {
        String url = "http://127.0.0.1:8000/feeds/episode1.mp3";
        DataSource file = DataSource.toDataSource(url);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low Tide");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Harbour Crew");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Weymouth Nights");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        List<TrackInfo> results = new ArrayList<>();

        ShoutcastTrackInfoTask task = new ShoutcastTrackInfoTask(results::add);
        task.execute(url);
        task.get();
        shadowOf(Looper.getMainLooper()).idle();

        TrackInfo tags = results.get(0);
        assertEquals("Low Tide", tags.title);
        assertEquals("Harbour Crew", tags.artist);
        assertEquals("Weymouth Nights", tags.album);
        assertEquals("2019", tags.year);
    }

    @Test
    public void setRingtoneServiceMakesADownloadedEpisodeTheDefaultNotificationSound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the episode, downloaded into the audio cache
        String url = "http://127.0.0.1:8000/feeds/episode1.mp3";
        AudioCacheMap cache = new AudioCacheMap(10, null);
        File cached = new File(cache.makeLocalPath(url));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[] {1, 2, 3, 4});
        cache.setLocalPath(url, cached.getPath());
        cache.setDownloaded(url, true);
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        AudioItem episode = new AudioItem();
        episode.uri = url;
        episode.title = "Episode 1";
        episode.type = AudioItem.TrackType.REMOTE_FILE;
        // Android's media store, which Robolectric leaves out
        MediaStoreStandIn mediaStore = new MediaStoreStandIn();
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
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "episode1.mp3");
        assertTrue(copy.isFile());
        assertEquals(copy.getAbsolutePath(), mediaStore.inserted.getAsString("_data"));
        assertEquals(Boolean.TRUE, mediaStore.inserted.getAsBoolean("is_notification"));
        assertEquals(Uri.parse("content://media/external/audio/media/1"),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(List.of("com.solvovel.weymouthNT.SetRingtoneService.RINGTONE_SET"), broadcasts);
    }

    /** Keeps the one row inserted and tells its type, as Android's media provider would. */
    private static final class MediaStoreStandIn extends ContentProvider {
        ContentValues inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public String getType(Uri uri) {
            return inserted != null ? inserted.getAsString("mime_type") : null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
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
