/*
 * Holds the cache items for each URI in insertion order, turns them to and from a tab-separated
 * text, and merges two maps. Setters go through itemFor, which creates an item on first use, while
 * getters hand back a detached empty item so that a query never adds a URI. setStatus is the only
 * setter that notifies, and merge is the only method that deletes files, through DeleteFileTask.
 */
package com.mivorio.dev896821.app1030569;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import unnamed.AudioCacheController;
import unnamed.DeleteFileTask;

/**
 * The cached items of one cache file, keyed by URI. A map that a service may hold is read and
 * changed on the main thread only; its text is written and read off it.
 */
public class AudioCacheMap {

    /**
     * Hears the outcome of deleting a file that a merge dropped.
     */
    public interface DeleteListener {
        void onDeleted(String fromUri, String path, boolean deletedOK);
    }

    /**
     * A map that stands for none.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteListener deleteListener;
    AudioCacheController.StatusListener statusListener;

    /**
     * LinkedHashMap keeps the order in which URIs were first recorded, so toText writes them in
     * that order and read rebuilds the same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * The item for the URI, or an empty one when the map has none.
     */
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // The fallback is a fresh item that is not put in the map, so setting its fields changes
        // nothing and hasItem stays false.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Unlike getItem, this stores the new item, so every setter adds the URI to the map even when
     * it only sets a default value.
     */
    private CacheItem itemFor(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    public boolean isDownloaded(String fromUri) {
        return getItem(fromUri).cached;
    }

    public String getFilePath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    public void setFilePath(String fromUri, String path) {
        itemFor(fromUri).filePath = path;
    }

    public void setCached(String fromUri, boolean cached) {
        itemFor(fromUri).cached = cached;
    }

    public void setProgress(String fromUri, int progress) {
        itemFor(fromUri).progress = progress;
    }

    public void setStatus(String fromUri, CacheItem.Status status) {
        itemFor(fromUri).status = status;
        if (statusListener != null)
            statusListener.onStatusChanged(fromUri, status);
    }

    /**
     * The one folder on external storage that holds the cached files.
     */
    public String getFolder() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A path in the cache folder of the URI's own: a name derived from the whole URI, followed by
     * the URI's last segment.
     */
    public String createFilePath(String fromUri) {
        // A name-based UUID depends only on the URI's bytes, so the same URI always gets the same
        // file name, and two URIs that share a last segment still get different names.
        String name = UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString();
        String last = Uri.parse(fromUri).getLastPathSegment();
        // Every character other than a letter, digit, underscore, dot or hyphen becomes an
        // underscore, so a last segment "my song.mp3" gives "<uuid>-my_song.mp3". With no last
        // segment, the name is the UUID alone.
        if (last != null && last.length() > 0)
            name += "-" + last.replaceAll("[^\\w.-]", "_");
        return new File(getFolder(), name).getAbsolutePath();
    }

    /**
     * Adds the other map's items. Where both hold a URI, the cached item is kept, this map's when
     * both or neither are cached; when both are cached at different paths, the dropped file is
     * deleted and the outcome reported to deleteListener.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String fromUri = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem ours = items.get(fromUri);
            // Their item wins when this map lacks the URI or when only theirs is cached. When ours
            // is cached, or neither is, or both are cached at one path, ours stays and nothing is
            // deleted.
            if (ours == null || (theirs.cached && !ours.cached)) {
                // The same CacheItem object then sits in both maps, so a later change made through
                // either map shows in the other.
                items.put(fromUri, theirs);
            } else if (ours.cached && theirs.cached && !ours.filePath.equals(theirs.filePath)) {
                final String path = theirs.filePath;
                // Deletion runs on its own thread and the listener is called on the main thread,
                // so merge returns before any file is gone.
                new DeleteFileTask(new DeleteFileTask.Listener() {
                    @Override
                    public void onFinished(boolean succeeded) {
                        if (deleteListener != null)
                            deleteListener.onDeleted(fromUri, path, succeeded);
                    }
                }).execute(path);
            }
        }
    }

    /**
     * The map as text: a line an item, with its URI, status, cached flag, progress and path
     * separated by tabs.
     */
    public String toText() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // An item never given a path writes an empty last field: for example, the URI, then
            // READY, true and 40, each after a tab, then a tab and the newline.
            text.append(entry.getKey()).append('\t').append(item.status.name()).append('\t')
                    .append(item.cached).append('\t').append(item.progress).append('\t')
                    .append(item.filePath).append('\n');
        }
        return text.toString();
    }

    public static void write(File file, String text) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(text);
        }
    }

    /**
     * Reads a map that toText wrote; a line of another form fails the whole read.
     */
    public static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit -1 keeps trailing empty fields, so a line ending in an empty path
                // still splits into five. Without it, that line would give four fields and fail.
                String[] fields = line.split("\t", -1);
                if (fields.length != 5)
                    throw new IOException("Malformed cache line: " + line);
                CacheItem item = map.itemFor(fields[0]);
                // Integer.parseInt's NumberFormatException is a kind of IllegalArgumentException,
                // so a bad status name and a bad progress number both become the IOException.
                try {
                    item.status = CacheItem.Status.valueOf(fields[1]);
                    item.progress = Integer.parseInt(fields[3]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Malformed cache line: " + line, e);
                }
                // parseBoolean never throws: any field other than "true", in any letter case,
                // reads as false.
                item.cached = Boolean.parseBoolean(fields[2]);
                item.filePath = fields[4];
            }
        }
        return map;
    }
}
