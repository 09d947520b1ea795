/*
 * When a map is registered, it is changed and turned into text on the main thread. Otherwise the
 * worker reads the file, or starts a new map, applies the same change and writes the result, so
 * both routes leave KEY recorded as downloaded in the file. The reply intent is filled on the main
 * thread and gets its action only once the outcome is known.
 */
package com.mivorio.dev896821.app1030569;

import android.app.PendingIntent;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that ended for another cache file than the current one: KEY is marked
 * cached at PATH and DOWNLOADED in the map of AUDIO_CACHE_FILENAME (the registered one, else the
 * file's, else a new one), and the file is written off the main thread. Answers SAVED, ERROR or
 * CANCELLED with KEY, PATH and the autoplay extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends BackgroundService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses id 2, not the saver's 1, so the two foreground notifications stay separate.
        startForeground(2, AudioCacheSaver.foregroundNotification(this));
        final String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA + "KEY");
        final String path = intent.getStringExtra(EXTRA + "PATH");
        final Intent reply = new Intent()
                .putExtra(EXTRA + "KEY", key)
                .putExtra(EXTRA + "PATH", path)
                .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                .putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));

        // A registered map may be held by a service, so it is changed here, on the main thread.
        AudioCacheMap registered = AudioCacheService.getRegisteredMap(fileName);
        // The text is taken right after the change, so the worker writes this state even if the
        // map changes later.
        final String registeredText = registered != null ? setDownloaded(registered, key, path).toText() : null;
        runInBackground(new Runnable() {
            @Override
            public void run() {
                String event = "SAVED";
                if (cancelled)
                    event = "CANCELLED";
                else {
                    try {
                        File file = getFileStreamPath(fileName);
                        String text = registeredText;
                        // Only reached when no map is registered; a read that fails leaves the
                        // file as it was and answers ERROR.
                        if (text == null)
                            text = setDownloaded(file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null),
                                    key, path).toText();
                        AudioCacheMap.write(file, text);
                    } catch (IOException e) {
                        event = "ERROR";
                    }
                }
                answer(reply.setAction("com.mivorio.dev896821.app1030569.AudioCacheUpdater.broadcast." + event));
            }
        }, startId);
        return START_NOT_STICKY;
    }

    private static AudioCacheMap setDownloaded(AudioCacheMap map, String key, String path) {
        map.setCached(key, true);
        map.setFilePath(key, path);
        // Status is set last, so a status listener already sees the item cached at its new path.
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
        return map;
    }
}
