package com.mivorio.dev896821.app1030569;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import unnamed.AudioCacheController;
import unnamed.LocalBinder;

/**
 * Plays the host's part: it runs each service that the app starts (one running instance a
 * class, as Android does), idles the main looper so broadcasts and callbacks arrive, and records
 * what happened in order.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    static final String PACKAGE = "com.mivorio.dev896821.app1030569.";
    static final String EXTRA = PACKAGE + "extra.";

    Application app;
    /** The simple name of each service started and the last word of each AudioCache broadcast. */
    final List<String> log = new ArrayList<>();
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<String, ServiceController<?>> running = new HashMap<>();
    private int startId;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            log.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };

    @Before
    public void startHost() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"})
            filter.addAction(PACKAGE + "AudioCache.broadcast." + event);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void stopHost() {
        for (ServiceController<?> controller : running.values())
            controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (String fileName : new String[] {"a", "b", "c", "old"})
            AudioCacheService.unregisterMap(fileName);
    }

    static Intent cacheIntent(String action) {
        return new Intent(PACKAGE + "AudioCache.action." + action)
                .setClass(RuntimeEnvironment.getApplication(), AudioCacheService.class);
    }

    /** Starts the cache service and binds to it, as a client in the app does. */
    @SuppressWarnings("unchecked")
    AudioCacheController bind() {
        app.startService(cacheIntent("START"));
        await(() -> service(AudioCacheService.class) != null);
        return ((LocalBinder<AudioCacheController>) service(AudioCacheService.class).onBind(cacheIntent("START")))
                .getService();
    }

    /** Runs started services and delivers broadcasts until the condition holds. */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null)
                run(started);
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out; seen: " + log, System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void run(Intent intent) {
        String name = intent.getComponent().getClassName();
        log.add(name.substring(name.lastIndexOf('.') + 1));
        ServiceController<?> controller = running.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(name, controller);
        } else {
            controller.withIntent(intent);
        }
        controller.startCommand(0, ++startId);
    }

    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<?> controller = running.get(serviceClass.getName());
        return controller == null ? null : serviceClass.cast(controller.get());
    }

    /** What stopService does: the running instance is destroyed. */
    void stop(Class<? extends Service> serviceClass) {
        running.remove(serviceClass.getName()).destroy();
    }

    int count(String event) {
        return (int) log.stream().filter(event::equals).count();
    }

    Intent last(String event) {
        Intent found = null;
        for (Intent intent : broadcasts)
            if (intent.getAction().endsWith("." + event))
                found = intent;
        return found;
    }

    /** A file outside the cache with the given text, as a file: URI to download. */
    String source(String name, String text) throws IOException {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file).toString();
    }
}
