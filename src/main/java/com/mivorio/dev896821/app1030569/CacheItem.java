/*
 * A mutable record with public fields; a new item is READY, not cached, has progress 0 and an
 * empty path.
 */
package com.mivorio.dev896821.app1030569;

/**
 * One cached audio item: its status, whether its file is in the cache, the download progress and
 * the file's path.
 */
public class CacheItem {

    public enum Status {
        /**
         * toText stores these by name and read parses them with valueOf, so renaming one makes
         * saved lines fail to read.
         */
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public Status status = Status.READY;
    public boolean cached;
    public int progress;
    public String filePath = "";

    /**
     * A new item that nothing has been recorded for.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
