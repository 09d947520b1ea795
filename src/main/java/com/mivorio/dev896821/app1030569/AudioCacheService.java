/*
 * Keeps an in-memory map of cached audio downloads keyed by source URI and tied to a current file
 * name, and drives separate downloader, loader, saver and updater services by starting them with
 * intents and listening for their local broadcasts. A download request raises a counter and puts
 * the service in the foreground. DOWNLOADED, CANCELLED or ERROR replies for a pending or
 * current-cache URI lower the counter, and reaching zero saves the map if it changed and leaves
 * the foreground. Status changes from the map stamp lastUpdateTime, and comparing it with
 * lastSaveTime decides whether a save is needed. Loads and saves are tracked by file name, so a
 * load asked for during a save waits until the save reports back.
 */
package com.mivorio.dev896821.app1030569;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.AudioCacheController;
import unnamed.CompactSet;
import unnamed.DeleteFileTask;
import unnamed.LocalBinder;
import unnamed.StorageHelper;

/**
 * Receivers, counters and the current map all live on this one instance. LocalBroadcastManager
 * delivers the incoming broadcasts on the main thread. Clients that call the controller methods
 * from that same thread therefore never overlap with a receiver callback.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Assigned in onCreate. Every outgoing and incoming broadcast of this class goes through it,
     * so those broadcasts stay inside the app process. The broadcast helpers must not run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Called by the map when it deletes a file. Success is forwarded as a DELETED broadcast.
     * Failure is forwarded as an ERROR broadcast whose message is a resource string formatted with
     * the path. Every map adopted later gets this listener attached again, so deletions from
     * whichever map is current are reported.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fromUri, String path, boolean deletedOK) {
            if (deletedOK)
                broadcastDeleted(fromUri, path);
            else {
                String message = getString(2131558702, path);
                broadcastErrorFor(fromUri, message);
            }
        }
    };

    /**
     * The map for currentFileName. switchToFile and the merge-on-load branch replace it, and
     * onDestroy sets it to null, which is why every public accessor checks for null. onCreate
     * keeps this initial map unless it is null or AudioCacheMap.EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Name of the load in flight, or "" when there is none (null until onCreate). Loader
     * broadcasts for any other name are ignored, and loadFile will not start a second load of this
     * name.
     */
    private String loadingFileName;
    /**
     * Name of the save in flight, or "". While it is non-empty, LOAD_CACHE requests are parked in
     * queuedFileName instead of starting.
     */
    private String savingFileName;
    /**
     * A load deferred until the saver answers. Each saver outcome starts it and then clears it.
     */
    private String queuedFileName = "";
    /**
     * File the current map belongs to. download stamps it into each request so that replies can be
     * matched back to this cache.
     */
    String currentFileName = "";
    private AudioCacheController.StatusListener listener;

    /**
     * URIs whose downloads are being counted. The set is kept null instead of empty: every removal
     * site resets it to null once it is empty, and isPending treats null as "nothing pending".
     */
    private Set<String> pendingUrls;

    /**
     * Number of downloads holding the foreground notification. Example: two downloads give 2. The
     * first DOWNLOADED drops it to 1 and the notification stays. The second drops it to 0, which
     * clamps the count, saves if changed and calls stopForeground.
     */
    private int activeDownloads;
    /**
     * Millisecond timestamps. isChangedSinceSave is true only when the last update is newer than
     * the last successful save. Example: an update at 1000 after a save at 900 counts as changed.
     */
    private long lastUpdateTime;
    private long lastSaveTime;

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Reacts to downloader broadcasts. An event is handled only if its AUDIO_CACHE_FILENAME names
     * the current file or its URI is already in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fileName = intent.getStringExtra("com.mivorio.dev896821.app1030569.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing, so untagged events rely on the map lookup alone.
            final boolean currentCache = fileName != null && fileName.equals(currentFileName);

            // Marks the item as downloading and records it as pending, so the matching end
            // broadcast later lowers activeDownloads.
            if ("com.mivorio.dev896821.app1030569.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev896821.app1030569.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (currentCache || cacheMap.hasItem(fromUri))) {
                    final String path = intent.getStringExtra("com.mivorio.dev896821.app1030569.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingUrl(fromUri);
                    broadcastDownloading(fromUri, path);
                }
            }

            if ("com.mivorio.dev896821.app1030569.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev896821.app1030569.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (currentCache || cacheMap.hasItem(fromUri)) {

                        final String path = intent.getStringExtra("com.mivorio.dev896821.app1030569.extra.TO_PATH");
                        // The item is marked cached before the autoplay intent fires, so whatever
                        // the intent starts finds the item already downloaded.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev896821.app1030569.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pi =
                                    intent.getParcelableExtra("com.mivorio.dev896821.app1030569.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    // If the PendingIntent has been cancelled, send throws
                                    // CanceledException, which is ignored here, and the rest of
                                    // the bookkeeping still runs.
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Evaluated before the URI is removed from pendingUrls below; after the
                        // removal, isPending would report false and the count would never be
                        // released.
                        boolean countIt = currentCache || isPending(fromUri);

                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(fromUri, path);

                        // Downloads counted neither as current nor as pending (for example a
                        // tagged file that only the map knows) do not touch the counter.
                        if (countIt) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // a download for another cache file is recorded by the updater service
                    if (!currentCache) {
                        // When the URI is also in the current map, both the branch above and this
                        // one run. The reply is passed on only if the file name, URI and path are
                        // all non-empty.
                        final String path = intent.getStringExtra("com.mivorio.dev896821.app1030569.extra.TO_PATH");

                        if (fileName != null && !fileName.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && path != null && !path.isEmpty()) {

                            final Intent serviceIntent =
                                    new Intent("com.mivorio.dev896821.app1030569.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            getApplicationContext(), AudioCacheUpdater.class);
                            // All original extras, including the autoplay ones, are copied first.
                            // The three keys set afterwards then take precedence; reversing the
                            // order would let the copied extras overwrite them.
                            serviceIntent.putExtras(intent.getExtras());
                            serviceIntent.putExtra(
                                    "com.mivorio.dev896821.app1030569.extra.AUDIO_CACHE_FILENAME", fileName);
                            serviceIntent.putExtra("com.mivorio.dev896821.app1030569.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.mivorio.dev896821.app1030569.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }

                }
            }

            // Updates the shared notification with the file's last path segment. Example:
            // "/a/b/song.mp3" gives "song.mp3", "x\\y.mp3" gives "y.mp3", and a path with no
            // separator is shown whole. Missing byte extras default to 0, giving a 0-of-0 bar.
            if ("com.mivorio.dev896821.app1030569.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev896821.app1030569.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cacheMap.hasItem(fromUri)) {

                        long progressBytes = intent.getLongExtra("com.mivorio.dev896821.app1030569.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev896821.app1030569.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.mivorio.dev896821.app1030569.extra.TO_PATH");
                        String displayName = "";
                        if (path != null) {
                            int pos = path.lastIndexOf('/');
                            if (pos < 0)
                                pos = path.lastIndexOf('\\');
                            if (pos >= 0)
                                displayName = path.substring(pos + 1);
                            else
                                displayName = path;
                        }

                        // The builder is the one download uses for startForeground, and the
                        // notification id is the same, so this replaces the foreground
                        // notification in place rather than adding a second one.
                        Notification notification =
                                getNotificationBuilder().setContentText(displayName).setProgress(
                                        (int) totalBytes, (int) progressBytes, false).build();
                        notificationManager.notify(R.id.audio_cache_download_notification, notification);
                    }
                }
            }

            // The status is set to CANCELLED for any URI this cache knows, but the counter is
            // released only for current-cache or pending downloads.
            if ("com.mivorio.dev896821.app1030569.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev896821.app1030569.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (currentCache || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // A non-empty downloader message is forwarded in the FILE extra of the ERROR
            // broadcast. Otherwise broadcastError sends an ERROR whose FILE is "".
            if ("com.mivorio.dev896821.app1030569.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev896821.app1030569.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.mivorio.dev896821.app1030569.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev896821.app1030569.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev896821.app1030569.extra.FILE", message);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if (currentCache || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    };

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Reacts to loader broadcasts. Ordinary replies are accepted only for the name in
     * loadingFileName. MERGE_AND_DELETE replies instead fold another file into the current cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev896821.app1030569.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev896821.app1030569.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {
                    // Takes the map registered under the loaded name, merges it with the current
                    // map, adopts it as the current map under currentFileName, deletes the loaded
                    // file in the background, flags it as not found and drops its registry entry.
                    // loadingFileName is left untouched here.
                    if (intent.getBooleanExtra("com.mivorio.dev896821.app1030569.extra.MERGE_AND_DELETE", false)) {
                        // merge the loaded map into the current one, then delete the loaded file
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap map = getRegisteredMap(fileName);
                            if (map != null) {
                                // The listeners are attached before the swap, so status changes
                                // and deletions in the adopted map reach this service.
                                map.deleteListener = mapListener;
                                map.statusListener = statusListener;
                                if (map != cacheMap && cacheMap != null)
                                    map.merge(cacheMap);
                                cacheMap = map;
                                // After the swap, switchToFile or getRegisteredMap for the current
                                // name returns the merged map.
                                registerMap(currentFileName, cacheMap);

                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete result is not used; the registry entry and the
                                    // not-found flag are updated whether or not the deletion
                                    // succeeds.
                                    new DeleteFileTask(
                                            new DeleteFileTask.Listener() {
                                                @Override
                                                public void onFinished(boolean succeeded) {
                                                }
                                            }
                                    ).execute(path);
                                }

                                markNotFound(AudioCacheService.this, fileName);

                                unregisterMap(fileName);

                                // Stamping the update time makes the next saveIfChanged write the
                                // merged map under the current name.
                                lastUpdateTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);

                            }
                        }

                    } else if (fileName.equals(loadingFileName)) {
                        // If no map is registered under this name, switchToFile installs an empty
                        // one, and its own loadFile call is skipped because loadingFileName still
                        // equals this name until it is cleared below.
                        switchToFile(fileName, true);
                        if (fileName.equals(queuedFileName))
                            queuedFileName = "";

                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);

                        loadingFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev896821.app1030569.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev896821.app1030569.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            // In merge mode, only the not-found flag is stored and nothing is broadcast;
            // markNotFound ignores a null or empty name. Otherwise only the load in flight
            // produces an ERROR broadcast.
            if ("com.mivorio.dev896821.app1030569.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev896821.app1030569.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev896821.app1030569.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev896821.app1030569.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev896821.app1030569.extra.FILENAME");
                // Errors from merge loads are dropped without any broadcast or state change.
                if (intent.getBooleanExtra("com.mivorio.dev896821.app1030569.extra.MERGE_AND_DELETE", false))
                    return;

                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    };

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * SAVED, CANCELLED and ERROR all clear savingFileName and then start any queued load. Only
     * SAVED stamps lastSaveTime, so after a cancelled or failed save the map still counts as
     * changed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev896821.app1030569.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev896821.app1030569.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // loadFile runs before queuedFileName is cleared, so the queued name is
                        // read while it is still set.
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev896821.app1030569.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev896821.app1030569.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev896821.app1030569.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev896821.app1030569.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    };

    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Handles replies from the updater for downloads that belong to another cache file. SAVED
     * fires autoplay and broadcasts DOWNLOADED whether or not the key is pending. All three
     * actions release the counter only for pending keys.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev896821.app1030569.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev896821.app1030569.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev896821.app1030569.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev896821.app1030569.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pi =
                                intent.getParcelableExtra("com.mivorio.dev896821.app1030569.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    if (isPending(key)) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // No broadcast is sent for a cancelled or failed update; the counter is simply
            // released if the key was pending.
            if ("com.mivorio.dev896821.app1030569.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev896821.app1030569.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev896821.app1030569.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev896821.app1030569.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    };

    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On Android 8 and later, notifications need a channel. This one is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration. Creating a channel that
        // already exists with the same id does not make a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(2131558491),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map that is still usable from field initialisation is kept. Either way, the status
        // listener is attached so map changes are stamped and broadcast.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.mivorio.dev896821.app1030569.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev896821.app1030569.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev896821.app1030569.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev896821.app1030569.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev896821.app1030569.FileDownloader.broadcast.ERROR");
            // Outgoing intents from this class add CATEGORY_DEFAULT. An intent that carries
            // categories matches only filters that list all of them, and a filter that lists it
            // still matches intents with no category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(
                    downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.mivorio.dev896821.app1030569.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev896821.app1030569.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev896821.app1030569.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(
                    saverReceiver, filter);
            // Tracking names are reset together with receiver registration, so replies from a
            // previous instance's saves or loads are not mistaken for current ones.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.mivorio.dev896821.app1030569.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev896821.app1030569.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev896821.app1030569.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev896821.app1030569.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(
                    loaderReceiver, filter);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.mivorio.dev896821.app1030569.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev896821.app1030569.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev896821.app1030569.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(
                    updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The map may still be held by the static registry after this service ends. Detaching the
        // listeners stops it from calling back into the destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM do nothing beyond making sure the service
        // is created. START_NOT_STICKY means the system will not restart the service with a null
        // intent after killing it.
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev896821.app1030569.AudioCache.action.START")) {
        } else

            if (action.equals("com.mivorio.dev896821.app1030569.AudioCache.action.SAVE_CACHE")) {
                // An empty or missing name falls back to currentFileName. With ONLY_IF_CHANGED
                // set, the save is skipped unless an update happened after the last successful
                // save.
                String fileName = intent.getStringExtra("com.mivorio.dev896821.app1030569.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) &&
                        currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
                if (!intent.getBooleanExtra("com.mivorio.dev896821.app1030569.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave()) {
                    saveCache(fileName);
                }
            } else

                if (action.equals("com.mivorio.dev896821.app1030569.AudioCache.action.LOAD_CACHE")) {
                    // Uses the same fallback to currentFileName as SAVE_CACHE.
                    String fileName = intent.getStringExtra("com.mivorio.dev896821.app1030569.extra.FILENAME");
                    if ((fileName == null || fileName.length() == 0) &&
                            currentFileName != null && currentFileName.length() > 0)
                        fileName = currentFileName;
                    // A load asked for while a save is in flight waits for the save's answer.
                    if (savingFileName != null && savingFileName.length() > 0)
                        queuedFileName = fileName;
                    else
                        loadFile(fileName);
                } else

                    if (action.equals("com.mivorio.dev896821.app1030569.AudioCache.action.SET_ITEM")) {
                    } else

                        if (action.equals("com.mivorio.dev896821.app1030569.AudioCache.action.DOWNLOAD")) {
                            // Passes the request on to download. Its boolean result is not used
                            // here; the outcome is reported through broadcasts.
                            String fromUri = intent.getStringExtra("com.mivorio.dev896821.app1030569.extra.FROM_URI");
                            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev896821.app1030569.extra.OVERWRITE", false);
                            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev896821.app1030569.extra.AUTOPLAY", false);
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.mivorio.dev896821.app1030569.extra.AUTOPLAY_INTENT");
                            download(fromUri, overwrite, autoplay, autoplayIntent);
                        } else

                            if (action.equals("com.mivorio.dev896821.app1030569.AudioCache.action.DELETE")) {
                                String fromUri = intent.getStringExtra("com.mivorio.dev896821.app1030569.extra.FROM_URI");
                                deleteCachedFile(fromUri);
                            }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder built on this instance. Returning true from onUnbind
        // asks the system to call onRebind when a client binds again.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Stamps the update time first, so isChangedSinceSave sees the change. It then broadcasts the
     * new status and finally tells the bound client, if any.
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastUpdateTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, status);
            if (listener != null)
                listener.onStatusChanged(fromUri, status);
        }
    };

    /**
     * Process-wide registry of maps by file name, created on first registration. Being static, it
     * outlives service instances. ConcurrentHashMap allows reads and writes from several threads
     * without extra locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * A null or empty name is ignored. A null map removes the entry instead of storing null, which
     * ConcurrentHashMap would reject.
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (map != null)
                cacheMaps.put(fileName, map);
            else
                unregisterMap(fileName);
        }
    }

    public static void unregisterMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null)
            cacheMaps.remove(fileName);
    }

    public static AudioCacheMap getRegisteredMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Stores a "notfound_"-prefixed flag in a private preferences file. apply writes
     * asynchronously, so the in-memory value is visible at once, before it reaches disk.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * fileName must not be null. An empty name, or a name never flagged, gives false.
     */
    static boolean isNotFound(Context context, String fileName) {
        if (fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                return sp.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /**
     * Reuses the registered map for the name, optionally merging the current map into it. Without
     * a registered map, it starts from an empty registered map and asks the loader to fill it.
     * Either way, currentFileName changes right away, before any load finishes.
     */
    final void switchToFile(String fileName, boolean mergeCurrentMap) {
        AudioCacheMap map = getRegisteredMap(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            registerMap(fileName, cacheMap);

            loadFile(fileName);
        } else {
            map.deleteListener = mapListener;
            map.statusListener = statusListener;
            if (mergeCurrentMap && cacheMap != null && map != cacheMap)
                map.merge(cacheMap);
            cacheMap = map;
        }
        currentFileName = fileName;
    }

    private boolean isChangedSinceSave() {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Saves the current map under the given name, which need not be currentFileName.
     */
    final void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Ignores null, empty, or a name already loading. loadingFileName is set before the loader
     * starts, so the LOADED reply can be matched. Starting a queued name directly clears the queue
     * entry.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 &&
                !fileName.equals(loadingFileName)) {

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev896821.app1030569.extra.FILENAME", fileName);

            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    /**
     * A second save of the name already being saved is skipped. The map is registered under the
     * name before the saver starts, so getRegisteredMap for that name returns this map from then
     * on.
     */
    private void startSave(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null &&
                !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(fileName, map);
            intent.putExtra("com.mivorio.dev896821.app1030569.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With an empty currentFileName, startSave does nothing, so unsaved changes to an unnamed map
     * stay only in memory.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSave(currentFileName, cacheMap);
        }
    }

    /**
     * Built once and shared. Each caller sets its own content text on the same builder before
     * calling build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                            "audio_cache")
                            .setContentTitle(getString(2131558675))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private NotificationCompat.Builder notificationBuilder;



    /**
     * CompactSet is created only when the first URI is added, matching the null-when-empty rule
     * for pendingUrls.
     */
    private void addPendingUrl(String fromUri) {
        if (pendingUrls == null)
            pendingUrls = new CompactSet<>();
        pendingUrls.add(fromUri);
    }

    final boolean isPending(String fromUri) {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    public final void setStatusListener(AudioCacheController.StatusListener listener) {
        this.listener = listener;
    }

    /**
     * This and the next two setters do nothing once onDestroy has cleared cacheMap.
     */
    public final void setItemCached(String fromUri, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, cached);
        }
    }


    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    /**
     * A plain request: no overwrite, no autoplay, no autoplay intent.
     */
    public final boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * The count is raised and the foreground notification shown before any checks. Each path that
     * does not leave a download running gives the count back. A file that is already downloaded
     * returns true with ALREADY_IN_CACHE. A queued fetch returns true. A null map, an empty URI or
     * unavailable storage returns false.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay,
                                   PendingIntent autoplayIntent) {
        // A repeat request for a pending URI returns true without counting it twice.
        if (isPending(fromUri))
            return true;

        Notification notification =
                getNotificationBuilder().setContentText("").build();
        activeDownloads++;
        startForeground(R.id.audio_cache_download_notification, notification);

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // The cached file is reused only if it still exists on disk. If it has gone, the code
            // falls through and downloads it again.
            if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                final String path = cacheMap.getFilePath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    // Nothing is fetched, so the count taken above is released.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return true;
                }
            }

            if (StorageHelper.isAvailable()) {

                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                String folder = cacheMap.getFolder();
                File dir = new File(folder);
                dir.mkdirs();
                // The path is created and stored in the map first, and TO_PATH then reads the
                // stored value back.
                String path = cacheMap.createFilePath(fromUri);
                cacheMap.setFilePath(fromUri, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev896821.app1030569.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev896821.app1030569.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.mivorio.dev896821.app1030569.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev896821.app1030569.extra.AUTOPLAY", autoplay);
                // If currentFileName changes before the reply arrives, the reply no longer matches
                // the current file, and the DOWNLOADED branch forwards it to AudioCacheUpdater
                // under this name.
                intent.putExtra("com.mivorio.dev896821.app1030569.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev896821.app1030569.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.mivorio.dev896821.app1030569.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.mivorio.dev896821.app1030569.extra.OVERWRITE", false);

                ArrayList<String>
                        unacceptableMimeTypes = new ArrayList<String>();
                // Tells the downloader to reject responses of type text/html.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev896821.app1030569.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);

                // Recorded as pending only after the downloader has started, so completion
                // broadcasts for this URI release the count.
                addPendingUrl(fromUri);
                return true;
            }
        }

        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return false;
    }

    /**
     * Returns true whenever the item is downloaded, even if its path is empty. Returns false when
     * there is no map, the URI is empty, storage is unavailable, or the item is not downloaded. A
     * missing file is just marked uncached and READY, with no DELETED broadcast.
     */
    public final boolean deleteCachedFile(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && StorageHelper.isAvailable()) {
            if (cacheMap.isDownloaded(fromUri)) {
                final String path = cacheMap.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    // The callback may run after onDestroy has cleared cacheMap.
                    final AudioCacheMap map = cacheMap;
                    File file = new File(path);
                    if (file.exists()) {
                        new DeleteFileTask(
                                        new DeleteFileTask.Listener() {
                                            @Override
                                            public void onFinished(boolean succeeded) {
                                                // On success the item goes back to READY and
                                                // uncached. On failure only an ERROR broadcast is
                                                // sent, and the item's state is left as it was.
                                                if (succeeded) {
                                                    map.setCached(fromUri, false);
                                                    map.setStatus(fromUri, CacheItem.Status.READY);
                                                    broadcastDeleted(fromUri, path);
                                                } else {
                                                    String message = getString(2131558702, path);
                                                    broadcastErrorFor(fromUri, message);
                                                }
                                            }
                                        }
                                ).execute(path);
                        return true;

                    } else {
                        cacheMap.setCached(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        return true;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The status is sent as its enum name, and the URI goes in the FILE extra, not in FROM_URI.
     */
    final void broadcastStatusChange(String fromUri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev896821.app1030569.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev896821.app1030569.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev896821.app1030569.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev896821.app1030569.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev896821.app1030569.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev896821.app1030569.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev896821.app1030569.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev896821.app1030569.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev896821.app1030569.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An empty FILE marks a general failure, unlike broadcastErrorFor, which names the URI and
     * adds a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev896821.app1030569.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev896821.app1030569.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev896821.app1030569.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev896821.app1030569.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev896821.app1030569.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev896821.app1030569.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev896821.app1030569.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev896821.app1030569.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev896821.app1030569.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev896821.app1030569.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev896821.app1030569.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev896821.app1030569.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev896821.app1030569.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev896821.app1030569.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev896821.app1030569.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev896821.app1030569.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev896821.app1030569.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These accessors fall back to false, CacheItem.empty() or "" once onDestroy has cleared
     * cacheMap.
     */
    public final boolean hasItem(String fromUri) {
        return cacheMap != null && cacheMap.hasItem(fromUri);
    }

    public final boolean isDownloaded(String fromUri) {
        return cacheMap != null && cacheMap.isDownloaded(fromUri);
    }

    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getItem(fromUri);
        return CacheItem.empty();
    }

    public final String getFilePath(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getFilePath(fromUri);
        return "";
    }
}
