/*
 * Drives the cache service through a bound controller and DELETE start intents, checking the
 * broadcasts it sends and the items it keeps. Files to cache come from source, and deletes are
 * tried only after the downloads' DOWNLOADED answers arrive.
 */
package com.mivorio.dev896821.app1030569;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

import unnamed.AudioCacheController;

public class AudioCacheServiceTest extends HostTest {

    @Test
    public void startCreatesTheNotificationChannel() {
        app.startService(cacheIntent("START"));
        await(() -> service(AudioCacheService.class) != null);

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The channel name is compared with an app string resource, so the test follows whatever
        // text that resource holds.
        assertEquals(app.getString(2131558491), manager.getNotificationChannel("audio_cache").getName().toString());
    }

    @Test
    public void boundClientSetsItemsAndHearsEachStatusChange() {
        AudioCacheController controller = bind();
        List<String> heard = new ArrayList<>();
        // The listener receives the URI and the status, and the list records the calls in order.
        controller.setStatusListener((uri, status) -> heard.add(uri + " " + status));

        controller.setItemStatus("http://host/one.mp3", CacheItem.Status.QUEUED);
        controller.setItemStatus("http://host/two.mp3", CacheItem.Status.ERROR);
        // Each setItemStatus also sends a STATUS_CHANGE broadcast whose FILE extra holds the URI
        // and whose STATUS extra holds the status name.
        await(() -> count("STATUS_CHANGE") == 2);

        assertEquals(List.of("http://host/one.mp3 QUEUED", "http://host/two.mp3 ERROR"), heard);
        assertEquals("ERROR", last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://host/two.mp3", last("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
        assertTrue(controller.hasItem("http://host/one.mp3"));
        assertFalse(controller.hasItem("http://host/three.mp3"));
        assertEquals(CacheItem.Status.ERROR, controller.getItem("http://host/two.mp3").status);
    }

    @Test
    public void deleteRemovesTheCachedFiles() throws Exception {
        AudioCacheController controller = bind();
        String one = source("one.mp3", "1");
        String two = source("two.mp3", "2");
        controller.queueDownload(one);
        controller.queueDownload(two);
        await(() -> count("DOWNLOADED") == 2);
        File oneFile = new File(controller.getFilePath(one));
        File twoFile = new File(controller.getFilePath(two));
        assertTrue(oneFile.exists() && twoFile.exists());

        // The two deletes are separate starts that may finish in either order, so their answers
        // are compared as a set.
        app.startService(cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", one));
        app.startService(cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", two));
        await(() -> count("DELETED") == 2);

        assertFalse(oneFile.exists() || twoFile.exists());
        Set<String> deleted = broadcasts.stream().filter(i -> i.getAction().endsWith(".DELETED"))
                .map(i -> i.getStringExtra(EXTRA + "FROM_URI") + " " + i.getStringExtra(EXTRA + "TO_PATH"))
                .collect(Collectors.toSet());
        assertEquals(Set.of(one + " " + oneFile.getPath(), two + " " + twoFile.getPath()), deleted);
        // After deletion the item stays in the map, but it is no longer cached and its status is
        // back to READY.
        assertFalse(controller.getItem(one).cached);
        assertEquals(CacheItem.Status.READY, controller.getItem(two).status);
    }

    @Test
    public void deleteStillRunningWhenTheServiceStopsIsRecorded() throws Exception {
        AudioCacheController controller = bind();
        String one = source("one.mp3", "1");
        controller.queueDownload(one);
        await(() -> count("DOWNLOADED") == 1);
        File file = new File(controller.getFilePath(one));
        // The item object is kept before the delete, to show that the change lands on that same
        // object.
        CacheItem item = controller.getItem(one);

        controller.deleteCachedFile(one);
        // The service is stopped while the delete may still be running, yet its DELETED answer and
        // the change to the item must still come.
        stop(AudioCacheService.class);
        await(() -> count("DELETED") == 1);

        assertFalse(file.exists() || item.cached);
    }

    @Test
    public void deleteThatFailsSendsErrorAndOneWithoutUriChangesNothing() throws Exception {
        AudioCacheController controller = bind();
        String one = source("one.mp3", "1");
        controller.queueDownload(one);
        await(() -> count("DOWNLOADED") == 1);
        // A folder that holds a file cannot be deleted.
        File file = new File(controller.getFilePath(one));
        // The path stays the same, so the service still finds its item cached while the delete
        // must fail.
        assertTrue(file.delete() && new File(file, "inside").mkdirs());

        // A DELETE without FROM_URI sends no answer, so the single ERROR belongs to the second
        // start.
        app.startService(cacheIntent("DELETE"));
        app.startService(cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", one));
        await(() -> count("ERROR") == 1);

        // The expected message is an app string resource formatted with the path.
        assertEquals(app.getString(2131558702, file.getPath()), last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(0, count("DELETED"));
        assertTrue(controller.isDownloaded(one));
        assertEquals(CacheItem.Status.DOWNLOADED, controller.getItem(one).status);
    }
}
