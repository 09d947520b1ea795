/*
 * Subclasses call runInBackground from onStartCommand and answer from the worker. onDestroy raises
 * cancelled, which running and queued work checks.
 */
package com.mivorio.dev896821.app1030569;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A helper service that does its work off the main thread, one start after another, and answers
 * on the app-local broadcaster. Stopping it marks the work cancelled.
 */
abstract class BackgroundService extends Service {

    static final String EXTRA = "com.mivorio.dev896821.app1030569.extra.";

    /**
     * A single thread, so starts run strictly in arrival order and never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * volatile because onDestroy writes it on the main thread while the worker reads it.
     */
    volatile boolean cancelled;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs the work off the main thread, then stops the service unless a later start came.
     */
    final void runInBackground(final Runnable work, final int startId) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                work.run();
                // stopSelf with an id stops the service only if that id is the latest start id, so
                // earlier work finishing does not stop a later start.
                stopSelf(startId);
            }
        });
    }

    final void answer(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // shutdown still runs work already queued, and that work sees cancelled set and answers
        // CANCELLED.
        worker.shutdown();
        super.onDestroy();
    }
}
