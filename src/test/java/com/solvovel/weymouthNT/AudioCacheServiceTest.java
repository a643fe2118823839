/*
 * Tests AudioCacheService against a real HttpServer on a free localhost port with three paths. One
 * serves a full 100,000-byte episode, one an HTML page under an .mp3 name, and one a file that
 * stalls after its first 64 KiB until a latch opens. Each test asks the service to download,
 * cancel, delete, save or load, then runs the started services by hand. It checks the recorded
 * local broadcasts, the cache status and progress, and the files left in the cache folder.
 * Teardown opens the stalled response, stops the server and services, and registers null under
 * audio_cache.dat, so the next test starts without this map.
 */
package com.solvovel.weymouthNT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The download cache against episodes served on localhost. Robolectric runs no service by itself: each started
 * service is run here through its ServiceController (an IntentService's worker looper is waited for).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Every cache broadcast action is this prefix plus a suffix such as DOWNLOADED, and find()
     * rebuilds the full action the same way.
     */
    private static final String PREFIX = "com.solvovel.weymouthNT.AudioCache.broadcast.";
    /**
     * The extra holding the source URL, by which find() tells apart broadcasts for different
     * downloads.
     */
    private static final String FROM_URI = "com.solvovel.weymouthNT.extra.FROM_URI";
    /**
     * 64 KiB: slow.mp3 declares two chunks (131,072 bytes) but sends the second only after release
     * opens.
     */
    private static final int CHUNK = 64 * 1024;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> controllers = new HashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Filled in setUp with i cast to byte, so the pattern repeats every 256 bytes and a truncated
     * or shifted copy fails the byte comparison.
     */
    private final byte[] episode = new byte[100_000];
    /**
     * Counted down by the slow handler once its first chunk is flushed, so the test knows the
     * transfer is under way.
     */
    private final CountDownLatch firstChunkSent = new CountDownLatch(1);
    /**
     * Opened by the cancel test after its cancel is handed over, and by tearDown, so a stalled
     * handler never waits out its 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on the server's thread and read on the test thread; it holds the last Accept header
     * that episode.mp3 received.
     */
    private volatile String acceptHeader;
    private HttpServer server;
    private String base;
    private int startId;
    private AudioCacheService acs;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < episode.length; i++) {
            episode[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/episode.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, episode.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(episode);
            }
        });
        server.createContext("/page.mp3", exchange -> {
            // Sent with status 200 but as text/html, so only the content type can make this
            // download fail.
            byte[] page = "<html><body>Not here</body></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 2 * CHUNK);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[CHUNK]);
                out.flush();
                firstChunkSent.countDown();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[CHUNK]);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter();
        // Only these six suffixes are recorded. The category is added because an intent whose
        // categories are not all in the filter does not match it.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "CANCELLED", "ERROR", "LOADED"}) {
            filter.addAction(PREFIX + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // The service is taken from the same controller map that runStartedServices uses, so later
        // starts reach this instance. Whatever loadCache starts is run before the test begins.
        acs = (AudioCacheService) controller(AudioCacheService.class).get();
        acs.loadCache("audio_cache.dat");
        runStartedServices();
    }

    @After
    public void tearDown() {
        // Opens the latch first, so a stalled response can finish before the server stops.
        release.countDown();
        server.stop(0);
        for (ServiceController<? extends Service> controller : controllers.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    @Test
    public void downloadLeavesTheFileInTheCache() throws Exception {
        String url = base + "episode.mp3";
        // The transfer itself happens only when runStartedServices starts what this call queued.
        assertTrue(acs.downloadFile(url, false));
        runStartedServices();

        Intent downloaded = broadcast("DOWNLOADED", url);
        File file = new File(downloaded.getStringExtra("com.solvovel.weymouthNT.extra.TO_PATH"));
        assertTrue(java.util.Arrays.equals(episode, Files.readAllBytes(file.toPath())));
        assertEquals(file.getAbsolutePath(), acs.getFilePath(acs.getCacheItem(url).fileName));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, acs.getStatus(url));
        assertTrue(acs.isFileAvailable(url));
        assertEquals("audio/*", acceptHeader);
        // After the transfer, the service is no longer in the foreground.
        assertTrue(shadowOf(acs).isForegroundStopped());

        // Asked again, the file is already there: no second download, and the service does not stay foreground.
        assertTrue(acs.downloadFile(url, false));
        runStartedServices();
        assertNotNull(broadcast("ALREADY_IN_CACHE", url));
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void htmlAnswerEndsInErrorWithoutFile() throws Exception {
        String url = base + "page.mp3";
        assertTrue(acs.downloadFile(url, false));
        runStartedServices();

        Intent error = broadcast("ERROR", url);
        // The error message names the content type that was received.
        assertTrue(error.getStringExtra("com.solvovel.weymouthNT.extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, acs.getStatus(url));
        assertFalse(acs.isFileAvailable(url));
        // No partial file is left in the cache folder.
        assertEquals(0, new File(acs.getCacheFolder()).list().length);
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void cancelMidwayLeavesNoFile() throws Exception {
        String url = base + "slow.mp3";
        assertTrue(acs.downloadFile(url, false));
        // The downloader is started by hand and its worker is not idled, so the test can watch the
        // DOWNLOADING state while the response stalls after its first chunk.
        ServiceController<? extends Service> downloader = controller(FileDownloader.class);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
        assertTrue(firstChunkSent.await(10, TimeUnit.SECONDS));
        // Delivers whatever the downloader has posted to the main thread so far.
        idleMain();
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, acs.getStatus(url));

        acs.cancelDownload(url);
        // cancelDownload started the downloader again. That intent reaches the same controller
        // before the latch opens, so the cancel is queued while the transfer is still stalled.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
        release.countDown();
        // Idling the worker lets it finish the interrupted transfer and handle the cancel; the
        // main looper then delivers CANCELLED.
        idleWorker(downloader.get());
        idleMain();

        assertNotNull(broadcast("CANCELLED", url));
        assertEquals(CacheItem.CacheStatus.CANCELLED, acs.getStatus(url));
        assertEquals(0, new File(acs.getCacheFolder()).list().length);
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = base + "episode.mp3";
        acs.downloadFile(url, false);
        runStartedServices();
        File file = new File(broadcast("DOWNLOADED", url).getStringExtra("com.solvovel.weymouthNT.extra.TO_PATH"));

        assertTrue(acs.deleteCachedFile(url));
        // DELETED arrives asynchronously, so the main looper is idled every 10 ms until it appears
        // or 5 seconds pass; the assertion below reports a timeout.
        for (long end = System.currentTimeMillis() + 5000; find("DELETED", url) == null
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            idleMain();
        }
        assertNotNull(broadcast("DELETED", url));
        assertFalse(file.exists());
        assertFalse(acs.isFileAvailable(url));
    }

    @Test
    public void savedCacheIsReadBackInANewService() throws Exception {
        String url = base + "episode.mp3";
        acs.setProgress(url, 42_000);
        acs.setStatus(url, CacheItem.CacheStatus.PAUSED);
        // The save is carried out by runStartedServices and writes audio_cache.dat to the app's
        // files.
        AudioCacheService.requestSaveCache(app, acs);
        runStartedServices();
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // A new process: no map in memory, a new service.
        controllers.remove(AudioCacheService.class).destroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        broadcasts.clear();
        acs = (AudioCacheService) controller(AudioCacheService.class).get();
        acs.setProgress(base + "page.mp3", 9_000); // before any cache is named: merged into the loaded one
        acs.loadCache("audio_cache.dat");
        runStartedServices();

        // A null URL in find() matches any LOADED broadcast, and its FILENAME extra names the file
        // that was read.
        assertEquals("audio_cache.dat", find("LOADED", null).getStringExtra("com.solvovel.weymouthNT.extra.FILENAME"));
        assertEquals(42_000, acs.getProgress(url));
        assertEquals(CacheItem.CacheStatus.PAUSED, acs.getStatus(url));
        // The 9,000 set before loading survives the load, so the merge keeps entries the file
        // lacks.
        assertEquals(9_000, acs.getProgress(base + "page.mp3"));
    }

    @Test
    public void podcastCacheIsMergedIntoTheCurrentOneAndItsFileDeleted() throws Exception {
        String url = base + "episode.mp3";
        // Built and written directly, like a podcast's own cache file holding one entry of 7,000.
        AudioCacheMap podcastMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        podcastMap.setProgress(url, 7_000);
        File podcastFile = app.getFileStreamPath("Podcast7146_cache.dat");
        podcastMap.writeTo(podcastFile);

        acs.loadAndMerge("Podcast7146_cache.dat");
        runStartedServices();

        assertEquals("Podcast7146_cache.dat", find("LOADED", null).getStringExtra("com.solvovel.weymouthNT.extra.FILENAME"));
        assertEquals(7_000, acs.getProgress(url));
        // The merged file is deleted asynchronously, so its existence is polled for up to 5
        // seconds.
        for (long end = System.currentTimeMillis() + 5000; podcastFile.exists() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertFalse(podcastFile.exists());
    }

    private Intent broadcast(String action, String url) {
        Intent intent = find(action, url);
        // On failure, the message lists every recorded broadcast, so it shows what did arrive.
        assertNotNull(action + " for " + url + " in " + broadcasts, intent);
        return intent;
    }

    private Intent find(String action, String url) {
        // Returns the first match in arrival order.
        for (Intent intent : broadcasts) {
            if ((PREFIX + action).equals(intent.getAction())
                    && (url == null || url.equals(intent.getStringExtra(FROM_URI)))) {
                return intent;
            }
        }
        return null;
    }

    /** Runs every service started so far, and what they start in turn, until none is left. */
    private void runStartedServices() throws Exception {
        // Idles main first, so services started from main-thread callbacks are queued. The loop
        // then idles main after each start, so what a service starts in turn is found by the next
        // getNextStartedService.
        idleMain();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idleMain()) {
            ServiceController<? extends Service> controller =
                    controller(Class.forName(intent.getComponent().getClassName()));
            // There is one controller per class, so repeated starts reach the same instance. Its
            // worker is idled before the next start.
            controller.withIntent(intent).startCommand(0, ++startId);
            idleWorker(controller.get());
        }
    }

    /**
     * Reads IntentService's private mServiceLooper by reflection; idle() on its shadow runs the
     * onHandleIntent work queued there. Other services need nothing more.
     */
    private static void idleWorker(Service service) throws Exception {
        if (service instanceof IntentService) {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            shadowOf((Looper) field.get(service)).idle();
        }
    }

    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(Class<?> type) {
        // Each service class is built and created once per test.
        return controllers.computeIfAbsent(type,
                t -> Robolectric.buildService((Class<? extends Service>) t).create());
    }
}
