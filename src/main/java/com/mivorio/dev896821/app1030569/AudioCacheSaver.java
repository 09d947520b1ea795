/*
 * onStartCommand goes to the foreground, turns the registered map into text on the main thread,
 * and hands only that string and the file name to the worker. The worker writes the string with
 * AudioCacheMap.write and answers. Changes made to the map after the start are not part of that
 * save.
 */
package com.mivorio.dev896821.app1030569;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that cache file off the main thread and answers
 * SAVED; ERROR when there is no such map or the write fails, CANCELLED when stopped first. It is
 * started as a foreground service.
 */
public class AudioCacheSaver extends BackgroundService {

    /**
     * The notification a cache file writer shows while it is in the foreground.
     */
    static Notification foregroundNotification(Context context) {
        // Also used by AudioCacheUpdater, which shows the same notification under a different id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before any work, since a service started as a foreground service must call
        // startForeground soon after it starts.
        startForeground(1, foregroundNotification(this));
        final String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getRegisteredMap(fileName);
        // The map is read here, on the main thread; only its text goes to the worker.
        final String text = map != null ? map.toText() : null;
        runInBackground(new Runnable() {
            @Override
            public void run() {
                String event = "SAVED";
                // Cancellation is checked before the missing map, so a stopped save answers
                // CANCELLED even when there was nothing to write.
                if (cancelled)
                    event = "CANCELLED";
                else if (text == null)
                    event = "ERROR";
                else {
                    try {
                        AudioCacheMap.write(getFileStreamPath(fileName), text);
                    } catch (IOException e) {
                        event = "ERROR";
                    }
                }
                answer(new Intent("com.mivorio.dev896821.app1030569.AudioCacheSaver.broadcast." + event)
                        .putExtra(EXTRA + "FILENAME", fileName));
            }
        }, startId);
        return START_NOT_STICKY;
    }
}
