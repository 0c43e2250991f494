package com.mivorio.dev137436.app343878;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Does the Android host's part under Robolectric, and no more: it creates the services that the
 * app binds or starts and hands them their intents (an IntentService works on its own thread),
 * runs AsyncTasks on a worker thread, delivers what they post to the main thread, and plays media
 * as a device would (every source prepares in 100 ms; the station's live stream lasts an hour,
 * anything else 10 s).
 * It also starts the station stand-in of stubs/ on its port.
 */
final class Host {

    static final int STATION_PORT = 8061;

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    private final AtomicInteger pendingTasks = new AtomicInteger();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final List<Thread> stopping = new ArrayList<>();
    private int startId;

    Host() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            pendingTasks.incrementAndGet();
            worker.execute(() -> {
                try {
                    task.run();
                } finally {
                    pendingTasks.decrementAndGet();
                }
            });
        });
        DataSource live = DataSource.toDataSource("http://127.0.0.1:" + STATION_PORT + "/live");
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new ShadowMediaPlayer.MediaInfo(source.equals(live) ? 3600000 : 10000, 100));
        // The support library's LocalBroadcastManager is one instance for the JVM: a new run of the
        // app gets a new one, so screens of an earlier run hear nothing of this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // A device has its shared storage mounted; Robolectric starts with it removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Robolectric tells bound services apart by intent: the cache service is bound with a plain
        // intent, the audio service with its actions.
        Service cache = bindable(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        Service audio = bindable(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    /**
     * Starts the station stand-in, once for the whole JVM: Robolectric loads this class anew for
     * each sandbox, so the mark is a system property. StationServer is a class of the unnamed
     * package, which only reflection reaches from here.
     */
    static void station() throws ReflectiveOperationException {
        synchronized (System.class) {
            if (System.getProperty("station.running") == null) {
                Class.forName("StationServer").getMethod("start", int.class, File.class)
                        .invoke(null, STATION_PORT, new File("stubs/station"));
                System.setProperty("station.running", "true");
            }
        }
    }

    private Service bindable(Class<? extends Service> cls) {
        Service service = Robolectric.buildService(cls).create().get();
        services.put(cls, service);
        return service;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        return (T) services.get(cls);
    }

    /**
     * Hands a started intent to its service, creating the service when it isn't running.
     */
    void start(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        if (intent.filterEquals(new Intent(app, AudioCacheService.class))
                || intent.filterEquals(new Intent("com.mivorio.dev137436.app343878.audio.action.START", null, app, AudioService.class))) {
            // Robolectric lists the intents of binds among the started ones; a bind starts nothing.
            return;
        }
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls, intent).create().get();
            services.put(cls, service);
        }
        ShadowService shadow = shadowOf(service);
        ReflectionHelpers.setField(shadow, "selfStopped", false);
        ReflectionHelpers.setField(shadow, "stopSelfId", 0);
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService && shadow.isStoppedBySelf() && shadow.getStopSelfId() == 0) {
            // stopSelf() while taking the intent: Android destroys the service at once, which
            // drops the intents still queued; the one being handled runs to its end.
            Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
            stopping.add(looper.getThread());
            service.onDestroy();
            services.remove(cls);
        }
    }

    /**
     * Runs everything the app set going until nothing is left to do.
     */
    void settle() {
        try {
            for (int round = 0; round < 200; round++) {
                boolean busy = false;
                shadowOf(Looper.getMainLooper()).idle();
                Intent intent;
                while ((intent = shadowOf(app).getNextStartedService()) != null) {
                    start(intent);
                    busy = true;
                }
                for (Thread thread : stopping) {
                    thread.join();
                }
                busy |= !stopping.isEmpty();
                stopping.clear();
                while (pendingTasks.get() > 0) {
                    Thread.sleep(5);
                    busy = true;
                }
                for (Service service : services.values().toArray(new Service[0])) {
                    if (service instanceof IntentService) {
                        Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                        shadowOf(looper).idle();
                        // Its queue is empty: Android destroys an IntentService then.
                        service.onDestroy();
                        services.remove(service.getClass());
                        busy = true;
                    }
                }
                if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                    return;
                }
            }
        } catch (ClassNotFoundException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("the app never settles");
    }

    /**
     * Lets time pass on the main thread, settling what it sets going.
     */
    void idleFor(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            settle();
        }
    }

    /**
     * Keeps each local broadcast that the filter lets through, in the order they come.
     */
    void collect(IntentFilter filter, List<Intent> into) {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.add(intent);
            }
        }, filter);
    }
}
