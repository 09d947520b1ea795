/*
 * Declares the operations a bound client calls on the cache service, and the listener through
 * which it follows item status.
 */
package unnamed;

import android.app.PendingIntent;

import com.mivorio.dev896821.app1030569.CacheItem;

/**
 * What a bound client can do with the audio cache: query and set items, download and delete.
 */
public interface AudioCacheController {

    /**
     * Hears every status change of an item, keyed by its URI.
     */
    interface StatusListener {
        /**
         * AudioCacheMap.setStatus calls this on every status set, even one equal to the old
         * status.
         */
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    /**
     * The listener that hears each status change; null removes it.
     */
    void setStatusListener(StatusListener listener);

    boolean hasItem(String fromUri);

    boolean isDownloaded(String fromUri);

    CacheItem getItem(String fromUri);

    String getFilePath(String fromUri);

    void setItemCached(String fromUri, boolean cached);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemProgress(String fromUri, int progress);

    boolean queueDownload(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String fromUri);
}
