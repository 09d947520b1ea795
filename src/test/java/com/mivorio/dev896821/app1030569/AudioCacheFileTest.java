/*
 * Exercises saving, loading, switching and merging cache files through the started services and a
 * bound controller, waiting on the answers they broadcast. Where a test needs a known starting
 * file, the file is written and read directly with AudioCacheMap.
 */
package com.mivorio.dev896821.app1030569;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

import unnamed.AudioCacheController;

public class AudioCacheFileTest extends HostTest {

    private static Intent withFile(Intent intent, String fileName) {
        return intent.putExtra(EXTRA + "FILENAME", fileName);
    }

    /**
     * Builds a one-item file with the same setters and text format the services use, without
     * starting any service.
     */
    private void writeCacheFile(String fileName, String uri, String path) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setCached(uri, true);
        map.setFilePath(uri, path);
        map.setStatus(uri, CacheItem.Status.DOWNLOADED);
        AudioCacheMap.write(app.getFileStreamPath(fileName), map.toText());
    }

    @Test
    public void savedCacheLoadsIntoANewService() {
        AudioCacheController controller = bind();
        controller.setItemStatus("http://host/one.mp3", CacheItem.Status.ERROR);
        controller.setItemCached("http://host/two.mp3", true);
        controller.setItemProgress("http://host/two.mp3", 40);
        // Saves the three changes under the name "a"; the file must exist before the service is
        // stopped.
        app.startService(withFile(cacheIntent("SAVE_CACHE"), "a"));
        await(() -> count("SAVED") == 1);
        assertTrue(app.getFileStreamPath("a").exists());

        stop(AudioCacheService.class);
        // The map is unregistered as well as stopped, so the later load cannot find the old map
        // and must rebuild it from the file.
        AudioCacheService.unregisterMap("a");
        app.startService(withFile(cacheIntent("LOAD_CACHE"), "a"));
        await(() -> count("LOADED") == 1);

        AudioCacheService service = service(AudioCacheService.class);
        assertEquals("a", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.ERROR, service.getItem("http://host/one.mp3").status);
        assertTrue(service.isDownloaded("http://host/two.mp3"));
        assertEquals(40, service.getItem("http://host/two.mp3").progress);

        // "nothing" was never written, and the test expects this load to end in an ERROR answer.
        app.startService(withFile(cacheIntent("LOAD_CACHE"), "nothing"));
        await(() -> count("ERROR") == 1);
    }

    @Test
    public void saveOnlyIfChangedStartsNoSaverWhenNothingChanged() throws Exception {
        AudioCacheController controller = bind();
        controller.setItemStatus("http://host/one.mp3", CacheItem.Status.QUEUED);
        app.startService(withFile(cacheIntent("SAVE_CACHE"), "a"));
        await(() -> count("SAVED") == 1);

        // With ONLY_IF_CHANGED set and nothing changed since the last save, no second
        // AudioCacheSaver entry may appear.
        Intent onlyIfChanged = withFile(cacheIntent("SAVE_CACHE"), "a").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        app.startService(onlyIfChanged);
        await(() -> true);
        assertEquals(1, count("AudioCacheSaver"));

        Thread.sleep(5);
        // A status change after the pause makes the same request save again, which gives the
        // second SAVED.
        controller.setItemStatus("http://host/one.mp3", CacheItem.Status.READY);
        app.startService(onlyIfChanged);
        await(() -> count("SAVED") == 2);
    }

    @Test
    public void loadAskedForDuringASaveWaitsForTheSave() {
        AudioCacheController controller = bind();
        controller.setItemStatus("http://host/one.mp3", CacheItem.Status.QUEUED);
        app.startService(withFile(cacheIntent("SAVE_CACHE"), "a"));
        // The load is asked for while the save may still run, and the log must show SAVED before
        // the loader starts.
        app.startService(withFile(cacheIntent("LOAD_CACHE"), "a"));
        await(() -> count("LOADED") == 1);

        assertTrue(log.indexOf("SAVED") < log.indexOf("AudioCacheLoader"));
        assertTrue(controller.hasItem("http://host/one.mp3"));
    }

    @Test
    public void endOfTheLastDownloadSavesTheCurrentFile() throws Exception {
        AudioCacheController controller = bind();
        // "c" has no file yet, so switching to it first brings one ERROR; the download that ends
        // later must still be saved into "c".
        service(AudioCacheService.class).switchToFile("c", false);
        await(() -> count("ERROR") == 1);
        String uri = source("one.mp3", "1");
        controller.queueDownload(uri);
        await(() -> count("SAVED") == 1);

        assertEquals("c", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.read(app.getFileStreamPath("c")).isDownloaded(uri));
    }

    @Test
    public void switchToFileLoadsItAndMakesItCurrent() throws Exception {
        writeCacheFile("b", "http://host/one.mp3", "/music/one.mp3");
        AudioCacheController controller = bind();
        AudioCacheService service = service(AudioCacheService.class);
        service.switchToFile("b", false);
        await(() -> count("LOADED") == 1);

        assertEquals("b", service.currentFileName);
        assertEquals("/music/one.mp3", controller.getFilePath("http://host/one.mp3"));
    }

    @Test
    public void mergeAndDeleteAdoptsTheFileAndDropsTheDuplicate() throws Exception {
        // Sets up the clash: the current map has shared cached at ours, while the file "old" has
        // shared cached at theirs, plus a queued entry for theirs.mp3.
        AudioCacheController controller = bind();
        String shared = source("shared.mp3", "s");
        controller.queueDownload(shared);
        await(() -> count("DOWNLOADED") == 1);
        File ours = new File(controller.getFilePath(shared));
        File theirs = new File(app.getFilesDir(), "theirs.mp3");
        Files.write(theirs.toPath(), new byte[1]);
        controller.setItemStatus("http://host/ours.mp3", CacheItem.Status.READY);
        writeCacheFile("old", shared, theirs.getPath());
        AudioCacheMap old = AudioCacheMap.read(app.getFileStreamPath("old"));
        old.setStatus("http://host/theirs.mp3", CacheItem.Status.QUEUED);
        AudioCacheMap.write(app.getFileStreamPath("old"), old.toText());

        // The loader is started directly with MERGE_AND_DELETE set, rather than through a cache
        // intent.
        app.startService(withFile(new Intent(app, AudioCacheLoader.class), "old")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        await(() -> count("LOADED") == 1 && count("DELETED") == 1 && !app.getFileStreamPath("old").exists());

        assertTrue(controller.hasItem("http://host/ours.mp3") && controller.hasItem("http://host/theirs.mp3"));
        // Their path wins over ours, so the file deleted and reported in DELETED's TO_PATH is our
        // own download.
        assertEquals(theirs.getPath(), controller.getFilePath(shared));
        assertEquals(ours.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(ours.exists());
        assertTrue(AudioCacheService.isNotFound(app, "old"));
    }
}
