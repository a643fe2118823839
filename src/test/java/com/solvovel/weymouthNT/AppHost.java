package com.solvovel.weymouthNT;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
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
    private int startId;

    /** Connects binds of AudioService and AudioCacheService to real instances, as Android would. */
    AppHost() {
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
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String name = file.getName();
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "application/rss+xml"
                    : name.endsWith(".html") ? "text/html" : name.endsWith(".wav") ? "audio/wav" : "audio/mpeg");
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        });
        server.start();
        return this;
    }

    void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Runs every service started so far, and what they start in turn, until none is left. */
    void runStartedServices() throws Exception {
        idleMain();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idleMain()) {
            ServiceController<? extends Service> controller = controller(intent.getComponent().getClassName());
            controller.withIntent(intent).startCommand(0, ++startId);
            if (controller.get() instanceof IntentService) {
                Field field = IntentService.class.getDeclaredField("mServiceLooper");
                field.setAccessible(true);
                shadowOf((Looper) field.get(controller.get())).idle();
            }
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
