/*
 * The start intent's extras are read on the main thread, the read and the registration run on the
 * worker that runInBackground supplies, and the string load returns becomes the last part of the
 * answer's action. Because of that, a receiver can only ever get one of load's four values.
 */
package com.mivorio.dev896821.app1030569;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME off the main thread into a new map, registers it under that name
 * and answers LOADED; FILE_NOT_FOUND, ERROR or CANCELLED otherwise. Each answer carries FILENAME
 * and the MERGE_AND_DELETE extra the load was started with.
 */
public class AudioCacheLoader extends BackgroundService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false);
        runInBackground(new Runnable() {
            @Override
            public void run() {
                answer(new Intent("com.mivorio.dev896821.app1030569.AudioCacheLoader.broadcast." + load(fileName))
                        .putExtra(EXTRA + "FILENAME", fileName)
                        .putExtra(EXTRA + "MERGE_AND_DELETE", mergeAndDelete));
            }
        }, startId);
        return START_NOT_STICKY;
    }

    private String load(String fileName) {
        if (cancelled)
            return "CANCELLED";
        // getFileStreamPath resolves the name in the app's private files folder, the same place
        // AudioCacheSaver writes that name.
        File file = getFileStreamPath(fileName);
        if (!file.exists())
            return "FILE_NOT_FOUND";
        try {
            AudioCacheMap map = AudioCacheMap.read(file);
            // Checked again after the read, which may be slow, so that a load stopped meanwhile
            // answers CANCELLED and registers nothing.
            if (cancelled)
                return "CANCELLED";
            AudioCacheService.registerMap(fileName, map);
            return "LOADED";
        } catch (IOException e) {
            return "ERROR";
        }
    }
}
