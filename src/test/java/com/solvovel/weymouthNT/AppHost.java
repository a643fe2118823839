package com.solvovel.weymouthNT;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The part of Android's host that Robolectric leaves out, for the start command and the tests: it serves the feed
 * stand-ins under stubs/ on localhost, runs each started service through a ServiceController (an IntentService's
 * work included) and connects each bind of the two bound services to a real instance.
 */
final class AppHost {

    static final int STUB_PORT = 8000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private HttpServer server;
    private volatile CountDownLatch hold;
    private volatile CountDownLatch held;
    /** When set, the stub server answers every request with 503, as a host that is down. */
    volatile boolean unavailable;
    private int startId;

    /**
     * Starts as a new process would: with the app's static state cleared (Robolectric keeps it from one test to the
     * next), and with binds of AudioService and AudioCacheService connected to real instances, as Android would.
     */
    AppHost() {
        clearStaticState();
        bindable("AudioCacheService", "com.solvovel.weymouthNT.AudioCache.action.START");
        bindable("AudioService", "com.solvovel.weymouthNT.audio.action.START");
    }

    /** Serves stubs/ on localhost:8000, where the podcasts' arrays point. */
    AppHost serveStubs() throws Exception {
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", STUB_PORT), 0);
            } catch (java.net.BindException busy) {
                // Another run serves the stubs on this machine: wait for it to finish.
                if (tries == 600) {
                    throw busy;
                }
                Thread.sleep(200);
            }
        }
        server.createContext("/", exchange -> {
            File file = new File("stubs", exchange.getRequestURI().getPath());
            if (unavailable || !file.isFile()) {
                exchange.sendResponseHeaders(unavailable ? 503 : 404, -1);
                exchange.close();
                return;
            }
            String name = file.getName();
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "application/rss+xml"
                    : name.endsWith(".html") ? "text/html" : name.endsWith(".wav") ? "audio/wav" : "audio/mpeg");
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                byte[] data = Files.readAllBytes(file.toPath());
                CountDownLatch hold = this.hold;
                if (hold != null && name.endsWith(".wav")) {
                    // Half the file, then wait: the download is seen in progress until release().
                    out.write(data, 0, data.length / 2);
                    out.flush();
                    held.countDown();
                    hold.await(10, TimeUnit.SECONDS);
                    out.write(data, data.length / 2, data.length - data.length / 2);
                } else {
                    out.write(data);
                }
            } catch (InterruptedException | IOException e) {
                // the client went away (a cancelled download)
            }
        });
        server.start();
        return this;
    }

    /** From now on an audio file is served only half, until release(): a download stays in progress. */
    void holdDownloads() {
        held = new CountDownLatch(1);
        hold = new CountDownLatch(1);
    }

    /** Waits until a held download has begun, then delivers what it broadcast so far. */
    void awaitHeldDownload() throws InterruptedException {
        held.await(10, TimeUnit.SECONDS);
        Thread.sleep(100);
        idleMain();
    }

    /** Serves the rest of a held download, and serves whole files again; then runs what is left. */
    void release() throws Exception {
        hold.countDown();
        hold = null;
        runStartedServices();
    }

    /** Stops the stub server and ends the services, so that none of them answers a later test's broadcasts. */
    void stop() {
        if (server != null) {
            server.stop(0);
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        clearStaticState();
    }

    /** Clears the static state of the app and of LocalBroadcastManager, which Robolectric keeps between tests. */
    private static void clearStaticState() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (String name : new String[] {"com.solvovel.weymouthNT.AudioCacheService", "com.solvovel.weymouthNT.AudioService",
                "com.solvovel.weymouthNT.Podcast7145_PlaylistManager", "com.solvovel.weymouthNT.Podcast7146_PlaylistManager",
                "com.solvovel.weymouthNT.Podcast7147_PlaylistManager", "com.solvovel.weymouthNT.Podcast7148_PlaylistManager",
                "com.solvovel.weymouthNT.Podcast7149_PlaylistManager", "com.solvovel.weymouthNT.Podcast7150_PlaylistManager",
                "com.solvovel.weymouthNT.Podcast7151_PlaylistManager"}) {
            try {
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    // the state the app keeps: the cache maps, the running player, the managers' playlists
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                            && field.getType() != String.class) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Runs every service started so far, and what they start in turn, until none is left. While downloads are held,
     * it leaves the IntentServices' work running.
     */
    void runStartedServices() throws Exception {
        boolean started = true;
        while (started) {
            idleMain();
            started = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idleMain()) {
                controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
                started = true;
            }
            for (ServiceController<? extends Service> controller : services.values()) {
                if (hold == null && controller.get() instanceof IntentService) {
                    Field field = IntentService.class.getDeclaredField("mServiceLooper");
                    field.setAccessible(true);
                    shadowOf((Looper) field.get(controller.get())).idle();
                }
            }
            idleMain();
            started |= shadowOf(app).peekNextStartedService() != null;
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(String simpleName) throws Exception {
        return (T) controller("com.solvovel.weymouthNT." + simpleName).get();
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(String className) throws Exception {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            services.put(className, controller);
        }
        return controller;
    }

    private void bindable(String simpleName, String action) {
        try {
            Service service = controller("com.solvovel.weymouthNT." + simpleName).get();
            Intent intent = new Intent(action, null, app, service.getClass());
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(app, service.getClass()), service.onBind(intent));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
