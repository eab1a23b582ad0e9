/*
 * Runs as an Android service that keeps one in-memory cache of downloaded audio items, an
 * AudioCacheMap keyed by source URI, and swaps it between named cache files. Work arrives as start
 * intents in onStartCommand or as CacheBinding calls on a bound instance, and is handed to other
 * services: FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Their results
 * come back as local broadcasts to four inner receivers, which update the current map and
 * re-broadcast AudioCache.broadcast events. A static registry keyed by file name holds the maps,
 * and startSaver registers a map there before starting the saver, which is given only the name.
 * Two timestamps decide whether a save is due, and a counter of active downloads keeps the service
 * in the foreground until the last one ends.
 */
package com.lanlevan.podcast;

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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheBinding {
    /**
     * Static, so it outlives any one service instance. It is created lazily by putCache; until
     * then getCache returns null. ConcurrentHashMap rejects null keys and values, which is why
     * putCache drops empty names and removes entries instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    LocalBroadcastManager broadcastManager;
    /**
     * An empty string means no cache file has been chosen yet; switchToCache treats that case as
     * the first activation and merges the in-memory items into the target.
     */
    private String currentFileName = "";
    /**
     * When this is non-empty, a loader for it is started once a save finishes, is cancelled or
     * fails. startLoader and a matching LOADED broadcast clear it.
     */
    private String queuedFileName = "";
    private AudioCacheMap currentCache;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file whose load is in progress, or empty when idle. startLoader uses it to drop
     * duplicate requests, and the loader receiver only reports CANCELLED and errors for a matching
     * name.
     */
    private String loadingFileName;
    /**
     * Name of the file being saved, or empty when idle. A second save request for the same name is
     * dropped while this matches, and saver results for any other name are ignored.
     */
    private String savingFileName;
    /**
     * lastChangeTime is stamped on every status change and after a load; lastSaveTime is set from
     * saveStartTime when a save completes. hasPendingSave compares the two, so a change made while
     * a save runs still counts: save starts at 1000, change at 1500, SAVED at 2000 gives
     * lastSaveTime 1000 < 1500, so a save is still due.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * URIs whose downloads this service is tracking. The set is reset to null each time its last
     * entry is removed, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Incremented once per enqueued download by showForegroundNotification and decremented when a
     * tracked download ends. It is clamped at zero, and reaching zero saves the cache if needed
     * and leaves the foreground state.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Installed on each map that becomes current, so every status change stamps lastChangeTime,
     * goes out as a STATUS_CHANGE broadcast and reaches externalListener when that is set.
     */
    private CacheBinding.CacheStatusListener statusListener;
    private CacheBinding.CacheStatusListener externalListener;

    /**
     * Turns file-delete results reported by a cache map into a DELETED broadcast on success or an
     * ERROR broadcast with a readable message on failure.
     */
    private AudioCacheMap.CacheEntryListener entryListener = new AudioCacheMap.CacheEntryListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Each call counts one more active download. Calling startForeground again with the same
     * notification id replaces the shown notification. With two enqueued downloads the count is 2,
     * so the first DOWNLOADED only brings it to 1 and the service stays in the foreground.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Runs before onCreate, so there is no Context and broadcastManager is still null. The status
     * listener is built here, but it is only attached to a map in onCreate and activateCache, once
     * broadcastManager exists.
     */
    public AudioCacheService() {
        lastChangeTime = 0;
        lastSaveTime = 0;
        currentCache = new AudioCacheMap(getDefaultCacheSize(), entryListener);
        statusListener = new CacheBinding.CacheStatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.CacheState status) {
                // Every state change marks the cache as changed, which makes hasPendingSave true
                // until a save that started after this moment completes.
                lastChangeTime = System.currentTimeMillis();
                Intent local = new Intent();
                local.setAction("com.lanlevan.podcast.AudioCache.broadcast.STATUS_CHANGE");
                local.addCategory(Intent.CATEGORY_DEFAULT);
                local.putExtra("com.lanlevan.podcast.extra.STATUS", status.name());
                local.putExtra("com.lanlevan.podcast.extra.FILE", key);

                broadcastManager.sendBroadcast(local);
                if (externalListener != null) {
                    externalListener.onStatusChanged(key, status);
                }
            }
        };
    }

    /**
     * Capacity handed to every AudioCacheMap this class creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Registers a map under a file name, or removes the entry when cache is null. Null or empty
     * names are ignored, so they never reach the registry.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() == 0) return;
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }

        if (cacheRegistry == null) return;
        if (cache != null) {
            cacheRegistry.put(fileName, cache);
        } else {
            cacheRegistry.remove(fileName);
        }
    }

    /**
     * Returns null for an empty name, before the registry exists, or for a name never registered.
     * activateCache treats null as "not loaded yet" and starts a loader.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap  items;
        if (fileName == null || fileName.length() == 0) return null;
        if (cacheRegistry != null) {
            items = cacheRegistry.get(fileName);
        } else {
            items = null;
        }

        return items;
    }

    /**
     * Writes a flag named "notfound_" plus the file name into this service's private preferences,
     * so a file named old.cache gets the key notfound_old.cache. requestMergeAndDelete reads the
     * same key and skips files that were already merged or found missing.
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

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance; clients then call the
        // CacheBinding methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again instead of
        // onBind.
        return true;
    }

    /**
     * Sets up what the constructor cannot: the broadcast manager, the notification channel and the
     * four result receivers. Each receiver is registered only if its field is null, and the saving
     * and loading names are reset to empty so their equals checks start from an idle state.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notifications on Android O and later need a channel. This one is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration, and its id "audio_cache"
        // matches the one getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Swaps in a fresh map when there is none or it is the shared EMPTY map, so the status
        // listener below is never attached to AudioCacheMap.EMPTY.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), entryListener);
        }
        currentCache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            // Listens for the five FileDownloader results handled by FileDownloaderReceiver; a
            // filter lacking an action means that result never reaches the service.
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lanlevan.podcast.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lanlevan.podcast.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lanlevan.podcast.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lanlevan.podcast.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lanlevan.podcast.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lanlevan.podcast.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lanlevan.podcast.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lanlevan.podcast.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lanlevan.podcast.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lanlevan.podcast.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lanlevan.podcast.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters the receivers first, so no late result changes the cache while it is being torn
     * down. Clearing savingFileName also lets the final saveCurrentCache start even if an earlier
     * save of the same file was still pending.
     */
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

        // Starts a saver only when changes are newer than the last completed save.
        saveCurrentCache();
        // The map may still be held in the static registry, so detaching its listeners keeps it
        // from calling back into a destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.entryListener = null;
        }

        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM only get the service running, and the
     * others map to a save, a load, a download or a delete. START_NOT_STICKY means the system will
     * not restart the service after killing it unless new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.lanlevan.podcast.AudioCache.action.START")) {
            // do nothing
        } else if (action.equals("com.lanlevan.podcast.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME extra falls back to the active cache file, and stays
            // empty when none is active, in which case startSaver does nothing.
            String fileName = intent.getStringExtra("com.lanlevan.podcast.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // Despite its name, the flag holds whether to save at all: with ONLY_IF_CHANGED set it
            // follows hasPendingSave, and without it the save always runs.
            boolean onlyIfChanged;
            if (intent.getBooleanExtra("com.lanlevan.podcast.extra.ONLY_IF_CHANGED", false)) {
                onlyIfChanged = hasPendingSave();
            } else {
                onlyIfChanged = true;
            }
            if (onlyIfChanged) {
                queueSave(fileName);
            }
        } else if (action.equals("com.lanlevan.podcast.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.lanlevan.podcast.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // startLoader ignores empty names and a name that is already loading.
            startLoader(fileName);
        } else if (action.equals("com.lanlevan.podcast.AudioCache.action.SET_ITEM")) {
            // do nothing
        } else if (action.equals("com.lanlevan.podcast.AudioCache.action.DOWNLOAD")) {
            boolean overwrite = intent.getBooleanExtra("com.lanlevan.podcast.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
            // The optional PendingIntent is passed through to FileDownloader and sent back by a
            // receiver once the file is downloaded and AUTOPLAY is set.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT");
            enqueueDownload(intent.getStringExtra("com.lanlevan.podcast.extra.FROM_URI"), overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.lanlevan.podcast.AudioCache.action.DELETE")) {
            // The DELETE action reads its key from FROM_URI, the same extra a download uses.
            deleteCache(intent.getStringExtra("com.lanlevan.podcast.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Requires a non-null name, since length is called on it directly. Choosing the current name
     * does nothing. With no current name yet, the target is activated with load=true so items
     * added before any file was chosen are merged into it. Otherwise the old map is registered and
     * saved under its own name before the target is activated without merging.
     */
    public void switchToCache(String fileName) {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) return;

                if (currentFileName == null || currentFileName.length() <= 0) {
                    activateCache(fileName, true);
                    return;
                }
                putCache(currentFileName, currentCache);
                queueSave(currentFileName);
            }
            activateCache(fileName, false);
        }
    }

    /**
     * If the registry has no map for the name, a fresh empty map becomes current and a loader is
     * started; when the loader reports LOADED for this name the receiver calls back here with
     * load=true, and the map the registry holds then becomes current, merged with the in-memory
     * one if they differ. An existing map gets this service's listeners attached before it becomes
     * current.
     */
    private void activateCache(String fileName, boolean load) {
        AudioCacheMap newCache = getCache(fileName);
        if (newCache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), entryListener);
            currentCache.statusListener = statusListener;

            putCache(fileName, currentCache);
            startLoader(fileName);
        } else {
            newCache.entryListener = entryListener;
            newCache.statusListener = statusListener;

            if (load && currentCache != null && newCache != currentCache) {
                newCache.merge(currentCache);
            }

            currentCache = newCache;
        }

        currentFileName = fileName;
    }

    /**
     * Saves only when something changed since the last completed save; used when downloads drain
     * and on destroy.
     */
    private void saveCurrentCache() {
        if (hasPendingSave()) {
            System.currentTimeMillis();
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Unlike saveCurrentCache, this saves even when nothing changed.
     */
    private void queueSave(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * Registers the map under the file name and starts AudioCacheSaver with that name. Empty names
     * and null maps are ignored, and a request for the name currently being saved is dropped, not
     * queued. saveStartTime is stamped before the service starts, which lets the SAVED handler
     * count changes made during the save as still unsaved.
     */
    private void startSaver(String fileName, AudioCacheMap items) {
        if (fileName == null || fileName.length() == 0) return;
        if (items == null) return;
        if (fileName.equals(savingFileName)) return;
        Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

        putCache(fileName, items);
        saverIntent.putExtra("com.lanlevan.podcast.extra.FILENAME", fileName);
        savingFileName = fileName;
        saveStartTime = System.currentTimeMillis();

        // From Android O, starting a service while the app is in the background needs
        // startForegroundService, and the started service must then call startForeground within a
        // short time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(saverIntent);
        } else {
            startService(saverIntent);
        }
    }

    /**
     * Starts AudioCacheLoader for a file unless the name is empty or that file is already loading.
     * The result arrives through AudioCacheLoaderReceiver, which clears loadingFileName.
     */
    final void startLoader(String fileName) {
        if (fileName == null || fileName.length() == 0) return;
        if (fileName.equals(loadingFileName)) return;

        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.lanlevan.podcast.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(loaderIntent);

        if (fileName.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    /**
     * True when a status change or load happened after the start time of the last completed save,
     * as stamped by the saver receiver.
     */
    private boolean hasPendingSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so progress updates change the same builder and the foreground
     * notification keeps one look. setOnlyAlertOnce stops repeated updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns an empty string when no cache is active.
     */
    public String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getCacheDirectory();
        }
        return "";
    }

    /**
     * Sent instead of starting a download when the file already exists on disk and overwrite is
     * false.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent local = new Intent();
        local.setAction("com.lanlevan.podcast.AudioCache.broadcast.ALREADY_IN_CACHE");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.lanlevan.podcast.extra.FROM_URI", fromUri);
        local.putExtra("com.lanlevan.podcast.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(local);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent local = new Intent();
        local.setAction("com.lanlevan.podcast.AudioCache.broadcast.DOWNLOADED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.lanlevan.podcast.extra.FROM_URI", fromUri);
        local.putExtra("com.lanlevan.podcast.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(local);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent local = new Intent();
        local.setAction("com.lanlevan.podcast.AudioCache.broadcast.DELETED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.lanlevan.podcast.extra.FROM_URI", fromUri);
        local.putExtra("com.lanlevan.podcast.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(local);
    }

    void broadcastErrorMessage(String fileName, String error) {
        Intent local = new Intent();
        local.setAction("com.lanlevan.podcast.AudioCache.broadcast.ERROR");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE", error);
        local.putExtra("com.lanlevan.podcast.extra.FILE", fileName);

        broadcastManager.sendBroadcast(local);
    }

    /**
     * Generic error with an empty FILE and no ERROR_MESSAGE extra; listeners can tell it apart
     * from broadcastErrorMessage by the missing message.
     */
    void broadcastError() {
        Intent local = new Intent();
        local.setAction("com.lanlevan.podcast.AudioCache.broadcast.ERROR");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.lanlevan.podcast.extra.FILE", "");

        broadcastManager.sendBroadcast(local);
    }

    void broadcastLoaded(String fileName) {
        Intent local = new Intent();
        local.setAction("com.lanlevan.podcast.AudioCache.broadcast.LOADED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.lanlevan.podcast.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(local);
    }

    void broadcastCancelled(String fileName) {
        Intent local = new Intent();
        local.setAction("com.lanlevan.podcast.AudioCache.broadcast.CANCELLED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.lanlevan.podcast.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(local);
    }

    /**
     * Steps, in order: a URI already being tracked returns true with no new work; a missing cache
     * or empty URI returns false; a file already on disk returns true after marking it READY,
     * unless overwrite is set; no network returns false. Otherwise the service enters the
     * foreground, marks the item QUEUED, starts FileDownloader and tracks the URI. If the cache
     * records a file that no longer exists on disk, the download runs anyway.
     */
    @Override
    public boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(uri)) {
            return true;
        }
        if (currentCache == null || uri == null || uri.length() <= 0) {
            return false;
        }

        if (!overwrite && currentCache.hasCachedFile(uri)) {
            String toPath = currentCache.getFilePath(uri);
            File file = new File(toPath);
            if (file.exists()) {
                currentCache.setStatus(uri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(uri, toPath);
                return true;
            }
        }

        if (!NetworkState.isConnected()) {
            return false;
        }

        // Counts this download and shows a notification with empty text; PROGRESS broadcasts fill
        // in the file name and progress bar later.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());

        currentCache.setStatus(uri, CacheItem.CacheState.QUEUED);

        // mkdirs returns false when the directory already exists, so its result is not checked.
        new File(currentCache.getCacheDirectory()).mkdirs();
        String filePath = currentCache.createPartialFilePath(uri);
        currentCache.setPartialFilePath(uri, filePath);
        Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
        downloaderIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", uri);
        // TO_PATH is the final file path, while the partial path is recorded separately in the
        // cache entry.
        downloaderIntent.putExtra("com.lanlevan.podcast.extra.TO_PATH", currentCache.getFilePath(uri));
        downloaderIntent.putExtra("com.lanlevan.podcast.extra.ACCEPT_HEADER", "audio/*");
        downloaderIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache file active now. The downloader receiver compares it
        // with currentFileName to tell whether a result belongs to the current cache, since the
        // user may switch caches before the download ends.
        downloaderIntent.putExtra("com.lanlevan.podcast.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloaderIntent.putExtra("com.lanlevan.podcast.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloaderIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The downloader is always told not to overwrite; the overwrite argument only controls the
        // already-in-cache check above.
        downloaderIntent.putExtra("com.lanlevan.podcast.extra.OVERWRITE", false);
        ArrayList<String> mimes = new ArrayList<>();
        mimes.add("text/html");  // unacceptable mime type
        // The downloader receives a list of MIME types to reject; here it holds just text/html.
        downloaderIntent.putStringArrayListExtra("com.lanlevan.podcast.extra.UNACCEPTABLE_MIME_TYPES", mimes);
        startService(downloaderIntent);

        // Tracked only after the downloader has been started, so an early return above never
        // leaves a stale entry.
        addPendingDownload(uri);

        return true;
    }

    @Override
    public boolean startDownload(String uri) {
        return enqueueDownload(uri, false, false, null);
    }

    /**
     * Only items in QUEUED or DOWNLOADING get a cancel request; the state change and counter
     * update follow when FileDownloader broadcasts CANCELLED.
     */
    @Override
    public void cancelDownload(String uri) {
        if (currentCache == null || uri == null || uri.length() <= 0) return;

        CacheItem.CacheState currentStatus = currentCache.getState(uri);
        if (currentStatus == CacheItem.CacheState.QUEUED || currentStatus == CacheItem.CacheState.DOWNLOADING) {
            Intent stopIntent = new Intent("com.lanlevan.podcast.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            stopIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", uri);
            stopIntent.putExtra("com.lanlevan.podcast.extra.TIMESTAMP", System.currentTimeMillis());
            stopIntent.putExtra("com.lanlevan.podcast.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(stopIntent);
        }
    }

    /**
     * Returns false without a current cache, with an empty key, while offline, or when the item
     * has no cached file. Otherwise returns true, even when the recorded path is empty and nothing
     * is done. An existing file is deleted on a background FileDeleter and the item is marked
     * unsaved and READY on success; a file already missing is reset at once.
     */
    @Override
    public boolean deleteCache(final String key) {
        if (currentCache == null || key == null || key.length() <= 0) {
            return false;
        }

        if (!NetworkState.isConnected()) {
            return false;
        }

        if (currentCache.hasCachedFile(key)) {
            final String path = currentCache.getFilePath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                currentCache.setSaved(key, false);
                                currentCache.setStatus(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    currentCache.setSaved(key, false);
                    currentCache.setStatus(key, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * With no current cache the update is dropped silently, which holds for all four setters
     * below.
     */
    @Override
    public void setItemProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    @Override
    public void setItemProgressStatus(String key, int progress, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setProgressStatus(key, progress, state);
        }
    }

    @Override
    public void setItemSaved(String key, boolean saved) {
        if (currentCache != null) {
            currentCache.setSaved(key, saved);
        }
    }

    @Override
    public void setItemStatus(String key, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no current cache, so callers need no
     * null check.
     */
    @Override
    public CacheItem getCacheItem(String key) {
        CacheItem item;
        if (currentCache != null) {
            item = currentCache.getItem(key);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    @Override
    public boolean isCached(String key) {
        boolean cached;
        if (currentCache != null) {
            cached = currentCache.contains(key);
        } else {
            cached = false;
        }
        return cached;
    }

    /**
     * Unlike isCached, which checks for any entry under the key, this asks whether the entry has a
     * downloaded file.
     */
    @Override
    public boolean isFileCached(String key) {
        boolean cached;
        if (currentCache != null) {
            cached = currentCache.hasCachedFile(key);
        } else {
            cached = false;
        }
        return cached;
    }

    /**
     * Both path getters return an empty string instead of null when no cache is active.
     */
    @Override
    public String getCachedFilePath(String key) {
        if (currentCache != null) {
            return currentCache.getFilePath(key);
        }
        return "";
    }

    @Override
    public String getPartialFilePath(String key) {
        if (currentCache != null) {
            return currentCache.getPartialFilePath(key);
        }
        return "";
    }

    /**
     * ArraySet ignores duplicates, so a URI marked by both enqueueDownload and a DOWNLOADING
     * broadcast appears once.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    final boolean isPendingDownload(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Loads another cache file in merge-and-delete mode, so the loader receiver folds its items
     * into the current cache and then deletes that file. Files flagged by markNotFound and the
     * current file are skipped. loadingFileName is not set here, so this load never blocks or is
     * blocked by a normal load.
     */
    @Override
    public void requestMergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            boolean isNotFound = false;
            if (fileName.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sp != null) {
                    isNotFound = sp.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!isNotFound && !fileName.equals(currentFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.lanlevan.podcast.extra.FILENAME", fileName);
                loaderIntent.putExtra("com.lanlevan.podcast.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Applies FileDownloader results to the current cache. A result counts as current when its
     * AUDIO_CACHE_FILENAME matches currentFileName; otherwise most branches act only if the
     * current map still has an entry for the URI, and DOWNLOADED also forwards the result to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.lanlevan.podcast.extra.AUDIO_CACHE_FILENAME");
            boolean fileMatch = false;
            if (cacheFileName != null && cacheFileName.equals(currentFileName)) {
                fileMatch = true;
            }

            // Marks the item DOWNLOADING, tracks the URI in case the download was not started by
            // enqueueDownload here, and re-broadcasts the event under the AudioCache action.
            if ("com.lanlevan.podcast.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanlevan.podcast.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!fileMatch) {
                    // check if item is in cache
                    if (!currentCache.contains(fromUri)) {
                        return;
                    }
                }

                String toPath = intent.getStringExtra("com.lanlevan.podcast.extra.TO_PATH");
                currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                addPendingDownload(fromUri);
                Intent local = new Intent();
                local.setAction("com.lanlevan.podcast.AudioCache.broadcast.DOWNLOADING");
                local.addCategory(Intent.CATEGORY_DEFAULT);
                local.putExtra("com.lanlevan.podcast.extra.FROM_URI", fromUri);
                local.putExtra("com.lanlevan.podcast.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(local);
            }

            // Unlike the other branches, this one continues even when the current cache has no
            // entry, because a finished download must still be recorded in its own cache file
            // below.
            if ("com.lanlevan.podcast.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanlevan.podcast.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;

                String toPath = intent.getStringExtra("com.lanlevan.podcast.extra.TO_PATH");
                boolean stopAudio = false;
                if (fileMatch || currentCache.contains(fromUri)) {
                    currentCache.setSaved(fromUri, true);
                    currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                    if (intent.getBooleanExtra("com.lanlevan.podcast.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException error) {
                                // may fail
                            }
                        }
                    }

                    // Checked before the URI is removed from pendingDownloads, since afterwards
                    // isPendingDownload would be false and the counter would never drop.
                    if (fileMatch || isPendingDownload(fromUri)) {
                        stopAudio = true;
                    }

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(fromUri, toPath);

                    // Only downloads counted by showForegroundNotification decrement the counter;
                    // the last one saves the cache if it changed and removes the notification.
                    if (stopAudio) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }

                // The download belongs to another cache file, so AudioCacheUpdater is asked to
                // record it there. All downloader extras are copied across, including any autoplay
                // extras, before the file name, key and path are set explicitly.
                if (!fileMatch) {
                    toPath = intent.getStringExtra("com.lanlevan.podcast.extra.TO_PATH");
                    if (cacheFileName != null && cacheFileName.length() > 0 && fromUri != null && fromUri.length() > 0
                            && toPath != null && toPath.length() > 0) {
                        Intent startUpdaterIntent = new Intent("com.lanlevan.podcast.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            startUpdaterIntent.putExtras(intent.getExtras());
                        }
                        startUpdaterIntent.putExtra("com.lanlevan.podcast.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                        startUpdaterIntent.putExtra("com.lanlevan.podcast.extra.KEY", fromUri);
                        startUpdaterIntent.putExtra("com.lanlevan.podcast.extra.PATH", toPath);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(startUpdaterIntent);
                        } else {
                            startService(startUpdaterIntent);
                        }
                    }
                }
            } else if ("com.lanlevan.podcast.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanlevan.podcast.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!fileMatch) {
                    // check if item is in cache
                    if (!currentCache.contains(fromUri)) {
                        return;
                    }
                }

                long progressBytes = intent.getLongExtra("com.lanlevan.podcast.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.lanlevan.podcast.extra.TOTAL_BYTES", 0);
                String filePath = intent.getStringExtra("com.lanlevan.podcast.extra.TO_PATH");
                if (filePath == null) {
                    filePath = "";
                } else {
                    int pathIndex = filePath.lastIndexOf('/');
                    if (pathIndex < 0) {
                        pathIndex = filePath.lastIndexOf('\\');
                    }
                    if (pathIndex >= 0) {
                        pathIndex++;
                        filePath = filePath.substring(pathIndex);
                    }
                }

                Notification notification = getNotificationBuilder().setContentText(filePath).setProgress((int)totalBytes, (int)progressBytes, false).build();
                // Posting with the startForeground id updates the foreground notification in
                // place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.lanlevan.podcast.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanlevan.podcast.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!fileMatch) {
                    // check if item is in cache
                    if (!currentCache.contains(fromUri)) {
                        return;
                    }
                }

                // Cancellation is recorded even for untracked URIs, but only tracked ones adjust
                // the download counter.
                currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                if (fileMatch || isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.lanlevan.podcast.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanlevan.podcast.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!fileMatch) {
                    // check if item is in cache
                    if (!currentCache.contains(fromUri)) {
                        return;
                    }
                }
                currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                String error = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Intent local = new Intent();
                    local.setAction("com.lanlevan.podcast.AudioCache.broadcast.ERROR");
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    local.putExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE", error);
                    local.putExtra("com.lanlevan.podcast.extra.FILE", fromUri);
                    broadcastManager.sendBroadcast(local);
                } else {
                    broadcastError();
                }
                if (fileMatch || isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results only for the file named in savingFileName; results for any
     * other name are ignored. Every outcome clears savingFileName so the next save can start, and
     * starts any queued loader.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanlevan.podcast.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.lanlevan.podcast.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamped with the time the save started, which makes hasPendingSave false
                    // only for changes stamped before that.
                    lastSaveTime = saveStartTime;
                    Intent local = new Intent();
                    local.setAction("com.lanlevan.podcast.AudioCache.broadcast.SAVED");
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    local.putExtra("com.lanlevan.podcast.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(local);
                    savingFileName = "";
                    // Loading the queued file only after the save ends means it cannot read a file
                    // that is still being written.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.lanlevan.podcast.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.lanlevan.podcast.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.lanlevan.podcast.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.lanlevan.podcast.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. LOADED either activates the loaded file when it is current
     * or merges a file requested through requestMergeAndDelete; a LOADED for any other file is
     * ignored. Failures and cancels in merge mode never clear loadingFileName, because
     * requestMergeAndDelete never set it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanlevan.podcast.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.lanlevan.podcast.extra.FILENAME");
                boolean deleteFile;
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.lanlevan.podcast.extra.MERGE_AND_DELETE", false)) {
                        deleteFile = true;
                    } else if (fileName.equals(currentFileName)) {
                        // Passing load=true makes the registry's map current and merges the
                        // in-memory items into it if the maps differ.
                        activateCache(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // Stamping a change makes hasPendingSave true, so the next
                        // saveCurrentCache writes the loaded and merged state back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                        deleteFile = false;
                    } else {
                        deleteFile = false;
                    }
                    if (deleteFile) {
                        // The merge runs only when the loaded file is not the current one and the
                        // loader left a map for it in the registry; otherwise nothing happens.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap itemCache = getCache(fileName);
                            if (itemCache != null) {
                                if (itemCache != null) {
                                    itemCache.entryListener = entryListener;
                                    itemCache.statusListener = statusListener;
                                    if (itemCache != currentCache && currentCache != null) {
                                        // The current items are merged into the loaded map, which
                                        // then becomes current under currentFileName, so the
                                        // result is saved to the current file and not the one
                                        // being deleted.
                                        itemCache.merge(currentCache);
                                    }
                                    currentCache = itemCache;
                                    putCache(currentFileName, currentCache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete result is not checked.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                // Flags the file so later requestMergeAndDelete calls skip it,
                                // then removes its map from the registry.
                                markNotFound(AudioCacheService.this, fileName);

                                if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(fileName);
                                }

                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    }
                }
            } else if ("com.lanlevan.podcast.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.lanlevan.podcast.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.lanlevan.podcast.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.lanlevan.podcast.extra.FILENAME");
                if (intent.getBooleanExtra("com.lanlevan.podcast.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.lanlevan.podcast.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.lanlevan.podcast.extra.FILENAME");
                if (!intent.getBooleanExtra("com.lanlevan.podcast.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in a cache file other than the
     * current one. It mirrors the DOWNLOADED path of the downloader receiver without touching the
     * current cache's item state: optional autoplay, releasing the tracked URI and the foreground
     * slot, and a DOWNLOADED broadcast on success.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanlevan.podcast.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanlevan.podcast.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.lanlevan.podcast.extra.PATH");
                    boolean stopAudio = false;

                    if (intent.getBooleanExtra("com.lanlevan.podcast.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException error) {
                                // may fail
                            }
                        }
                    }

                    // Must be checked before the removal below, or the download counter would
                    // never be decremented.
                    if (isPendingDownload(fromUri)) {
                        stopAudio = true;
                    }

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(fromUri, toPath);

                    if (stopAudio) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.lanlevan.podcast.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates only release the tracked download; neither sends a
                // broadcast.
                String fromUri = intent.getStringExtra("com.lanlevan.podcast.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.lanlevan.podcast.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanlevan.podcast.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
