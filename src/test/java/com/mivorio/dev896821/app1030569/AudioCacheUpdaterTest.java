package com.mivorio.dev896821.app1030569;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;

import unnamed.AudioCacheController;

public class AudioCacheUpdaterTest extends HostTest {

    /**
     * Starts a download while "b" is current and switches to "a" before the downloader runs.
     */
    private String downloadForBWhileAIsCurrent(boolean bWritable) throws Exception {
        AudioCacheController controller = bind();
        AudioCacheService service = service(AudioCacheService.class);
        service.switchToFile("b", false);
        await(() -> count("ERROR") == 1);
        if (!bWritable)
            assertTrue(app.getFileStreamPath("b").mkdirs());
        String uri = source("song.mp3", "la");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(controller.download(uri, false, true, play));
        service.switchToFile("a", false);
        return uri;
    }

    @Test
    public void downloadThatEndsForAnotherFileIsRecordedInIt() throws Exception {
        String uri = downloadForBWhileAIsCurrent(true);
        await(() -> count("DOWNLOADED") == 1);

        AudioCacheMap b = AudioCacheMap.read(app.getFileStreamPath("b"));
        assertTrue(b.isDownloaded(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, b.getItem(uri).status);
        assertEquals(b.getFilePath(uri), last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));
        assertTrue(shadowOf(service(AudioCacheService.class)).isForegroundStopped());
    }

    @Test
    public void updateThatCannotWriteReleasesTheDownload() throws Exception {
        downloadForBWhileAIsCurrent(false);
        await(() -> shadowOf(service(AudioCacheService.class)).isForegroundStopped());

        assertTrue(log.contains("AudioCacheUpdater"));
        assertEquals(0, count("DOWNLOADED"));
    }
}
