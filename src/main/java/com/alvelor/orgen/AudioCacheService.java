/*
 * Keeps the download cache map for the current cache file name, runs the helper services that
 * download, save, load and update it, and turns their local broadcasts into AudioCache events.
 * Requests arrive through onStartCommand or a bound client; downloads go out to FileDownloader,
 * saves to AudioCacheSaver, loads to AudioCacheLoader, and finished downloads tagged with another
 * cache file to AudioCacheUpdater. Four receivers registered in onCreate apply the replies to
 * cacheMap and re-broadcast them. A static registry maps file names to maps: saveCache registers a
 * map before saving, and getCacheMap and getDownloadedPath read it back. activeDownloadCount and
 * pendingUrls pair each counted download with one release, and the foreground notification is
 * dropped when the count reaches zero.
 */
package com.alvelor.orgen;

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
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder wrapping this instance. The AudioCacheControl methods near the
 * end forward to whichever map is current at call time, and return neutral values once cacheMap is
 * null after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Static, so it outlives any one service instance. Created lazily by the first
     * registerCacheMap call, so getCacheMap returns null before that. Keys are cache file names.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    LocalBroadcastManager broadcastManager;
    /**
     * Name under which cacheMap is saved and loaded. Empty until switchCache sets it. Each
     * download is tagged with this value, and FileDownloaderReceiver compares the tag with it to
     * decide whether a result belongs to the current map.
     */
    String currentFileName = "";
    /**
     * Load waiting for the current save to end. After a saver result for the save in flight, a
     * non-empty value is loaded and cleared. startLoad also clears it when it loads the same name.
     */
    private String queuedFileName = "";
    /**
     * Name of the save in flight. saveCache skips a second save of the same name until the saver
     * reports SAVED, CANCELLED or ERROR for it.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, used the same way by startLoad and cleared by the loader
     * receiver.
     */
    private String loadingFileName;
    /**
     * hasChangedSinceSave compares these two stamps. For example, a status change at 1000 and a
     * SAVED at 1200 count as unchanged; a further change at 1300 makes the next saveIfChanged
     * write again.
     */
    private long lastActivityTime;
    private long lastSaveTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Uris with a download under way. It is set back to null when it empties, so every reader
     * checks for null first.
     */
    private Set<String> pendingUrls;
    /**
     * Raised once for each startDownload call that gets past the in-progress check. Lowered by
     * onDownloadFinished. The service stays in the foreground while it is above zero.
     */
    private int activeDownloadCount;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional second receiver of each status change, called after the local broadcast and skipped
     * when null.
     */
    private AudioCacheControl.StatusCallback statusListener;

    /**
     * Given to each map this service creates or adopts. It reports a deletion through a DELETED
     * broadcast, or through an ERROR broadcast with a formatted message when the deletion fails.
     * onDestroy detaches it again.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = (fileName, path, success) -> {

        if (success) {

            broadcastDeleted(fileName, path);
        } else {

            broadcastErrorFor(fileName, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Built at construction with the delete callback. Its status listener is only attached in
     * onCreate, because statusCallback needs broadcastManager, which onCreate sets.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Installed as the status listener of the current map. Each status change stamps
     * lastActivityTime, which makes hasChangedSinceSave true so the next saveIfChanged writes the
     * map. It then announces the change as STATUS_CHANGE, with the status enum name and the item
     * key.
     */
    private StatusCallback statusCallback = (fileName, status) -> {

        lastActivityTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.example.orgen.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.orgen.extra.STATUS", status.name());
        intent.putExtra("com.example.orgen.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
        if (statusListener != null) {

            statusListener.setItemStatus(fileName, status);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {

        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // getNotificationBuilder passes, or the download notification has no channel to post to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared EMPTY map with a private one, so status changes are
        // never written into the shared sentinel.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {

            cacheMap = new AudioCacheMap(deleteCallback);
        }
        // Status changes only reach broadcasts and statusListener once this link is made.
        cacheMap.statusListener = statusCallback;

        // listen to downloader broadcasts
        if (downloaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.example.orgen.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.orgen.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.orgen.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.orgen.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.orgen.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {

                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // listen to saver broadcasts
        if (saverReceiver == null) {

            IntentFilter filter = new IntentFilter("com.example.orgen.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.orgen.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.orgen.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {

                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so the first saveCache call is not skipped.
                savingFileName = "";
            }
        }

        // listen to loader broadcasts
        if (loaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.example.orgen.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.orgen.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.orgen.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.orgen.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {

                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight.
                loadingFileName = "";
            }
        }

        // listen to updater broadcasts
        if (updaterReceiver == null) {

            IntentFilter filter = new IntentFilter("com.example.orgen.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.orgen.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.orgen.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {

                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {

        // Receivers are removed first, so no reply can reach the service while it tears down.
        if (downloaderReceiver != null) {

            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {

            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing this before saveIfChanged keeps a save still in flight under the same name
            // from blocking the final save below. That save's own reply can no longer arrive,
            // because the receiver is gone.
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

        // Runs while cacheMap is still set, because saveCache needs the map and registers it for
        // the saver.
        saveIfChanged();

        if (cacheMap != null) {

            // A map kept in the static registry outlives this service, so its listeners are
            // detached to stop it calling back into a destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_NOT_STICKY means the system does not restart the service after a kill just to
        // deliver a null intent. Every branch below reads extras by literal key names that the
        // senders must match.
        String action = intent.getAction();

        if (action.equals("com.example.orgen.AudioCache.action.START")) {

            // nothing to do
        } else if (action.equals("com.example.orgen.AudioCache.action.SAVE_CACHE")) {

            // A missing or empty FILENAME falls back to the current file. If both are empty,
            // saveCache ignores the request.
            String fileName = intent.getStringExtra("com.example.orgen.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0)) &&
                    (currentFileName != null) && (currentFileName.length() > 0)) {

                fileName = currentFileName;
            }
            // Without ONLY_IF_CHANGED, the save always runs. With it, the save runs only after
            // activity newer than the last SAVED. For example, activity at 1300 and the last save
            // at 1200 trigger a save.
            if (!intent.getBooleanExtra("com.example.orgen.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {

                startSave(fileName);
            }
        } else if (action.equals("com.example.orgen.AudioCache.action.LOAD_CACHE")) {

            String fileName = intent.getStringExtra("com.example.orgen.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0)) &&
                    (currentFileName != null) && (currentFileName.length() > 0)) {

                fileName = currentFileName;
            }
            // Another file becomes current first, so its LOADED result is applied.
            if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(currentFileName)) {

                // Without merge: a registered map for that name is adopted directly. Otherwise a
                // fresh map is registered and its load is started inside switchCache, so the
                // startLoad below skips, because loadingFileName already holds the name.
                switchCache(fileName, false);
            }
            startLoad(fileName);
        } else if (action.equals("com.example.orgen.AudioCache.action.SET_ITEM")) {

            // nothing to do
        } else if (action.equals("com.example.orgen.AudioCache.action.DOWNLOAD")) {

            // The four extras map one to one onto startDownload's parameters. A missing flag means
            // false, and a missing intent means null.
            startDownload(intent.getStringExtra("com.example.orgen.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.orgen.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.orgen.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.orgen.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.example.orgen.AudioCache.action.DELETE")) {

            deleteCached(intent.getStringExtra("com.example.orgen.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Returns true whenever the cache is enabled and the uri is a cached entry, even if the
     * deletion started here fails later. Returns false otherwise. An existing file is deleted in
     * the background, and the entry is reset to not kept and READY only on success, with a DELETED
     * broadcast. A file already gone resets the entry at once, without a broadcast. An empty path
     * changes nothing but still returns true.
     */
    public final boolean deleteCached(String uri) {

        if ((cacheMap != null) && (uri != null) && (uri.length() > 0) &&
                CacheSettings.isEnabled() && cacheMap.isCached(uri)) {

            String path = cacheMap.getCachedPath(uri);
            if ((path != null) && (path.length() > 0)) {

                if (new File(path).exists()) {

                    FileDeleteTask task = new FileDeleteTask((success) -> {

                        if (success) {

                            cacheMap.setKeep(uri, false);
                            cacheMap.setStatus(uri, CacheItem.CacheItemStatus.READY);
                            broadcastDeleted(uri, path);
                        } else {

                            broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    });

                    task.execute(path);
                    return true;
                }

                cacheMap.setKeep(uri, false);
                cacheMap.setStatus(uri, CacheItem.CacheItemStatus.READY);
            }

            return true;
        }

        return false;
    }

    /**
     * Strictly greater: equal stamps count as unchanged.
     */
    private boolean hasChangedSinceSave() {

        return (lastActivityTime > lastSaveTime);
    }

    /**
     * Each counted download ends here exactly once. For example, with two downloads the count goes
     * from 2 to 1 and the notification stays. The next call reaches 0, saves if changed, and
     * removes the foreground notification. A count that would drop below zero is clamped to 0.
     */
    private void onDownloadFinished() {

        activeDownloadCount--;

        if (activeDownloadCount <= 0) {

            activeDownloadCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    final boolean isDownloading(String fromUri) {

        return (pendingUrls != null) && (fromUri != null) && pendingUrls.contains(fromUri);
    }

    /**
     * Drops the set once it is empty, matching the null checks in isDownloading and
     * trackPendingUrl.
     */
    private void removePendingUrl(String fromUri) {

        if (pendingUrls != null) {

            pendingUrls.remove(fromUri);

            if (pendingUrls.isEmpty()) {

                pendingUrls = null;
            }
        }
    }

    /**
     * Strips everything up to the last separator. A backslash is only used when no '/' is present,
     * so "C:\\x\\y.ogg" gives "y.ogg", "a/b\\c.mp3" gives "b\\c.mp3", and null gives "".
     */
    private static String fileNameOf(String fullPath) {

        if (fullPath != null) {

            int sepIdx = fullPath.lastIndexOf('/');
            if (sepIdx < 0) {

                sepIdx = fullPath.lastIndexOf('\\');
            }
            if (sepIdx >= 0) {

                fullPath = fullPath.substring(sepIdx + 1);
            }
        } else {

            fullPath = "";
        }

        return fullPath;
    }

    /**
     * Built once and reused: each later download and progress update changes this same builder, so
     * fields such as the progress bar persist until set again. The channel id must match the one
     * created in onCreate.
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
     * Saves under currentFileName. saveCache does nothing if that name is empty or the map is
     * null.
     */
    private void saveIfChanged() {

        if (hasChangedSinceSave()) {

            saveCache(currentFileName, cacheMap);
        }
    }

    public final boolean startDownloadDefault(String fromUri) {

        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true if the uri is already pending (the count is untouched), if a cached file
     * already exists, or if the download was handed to FileDownloader. Returns false otherwise.
     * Every path past the first check raises the count once, and releases it once: either here for
     * the early exits, or later from a receiver when the download ends.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay,
                                       PendingIntent autoPlayIntent) {

        if (isDownloading(fromUri)) {

            return true;
        }

        // The content text is reset because the shared builder may still hold the last progress
        // file name.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // increment the download counter
        activeDownloadCount++;
        // Uses the same id as the progress updates in FileDownloaderReceiver, so those updates
        // replace this notification instead of adding new ones.
        startForeground(R.id.audio_download_notification, notification);

        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {

            // already in cache? (unless overwrite)
            if (!overwrite && cacheMap.isCached(fromUri)) {

                String toPath = cacheMap.getCachedPath(fromUri);

                // A cached entry whose file is gone falls through and is downloaded again.
                if ((new File(toPath)).exists()) {

                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.example.orgen.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.example.orgen.extra.FROM_URI", fromUri);
                    intent.putExtra("com.example.orgen.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(intent);
                    // nothing is downloaded, so the count and the foreground are given back
                    onDownloadFinished();

                    return true;
                }
            }

            // With caching disabled, nothing is queued and the method ends in the false path
            // below.
            if (CacheSettings.isEnabled()) {

                cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);

                // cache dir present?
                (new File(cacheMap.getCacheDir())).mkdirs();

                // call FileDownloader
                String path = cacheMap.buildPath(fromUri);
                // The path is stored in the entry before the downloader starts, and TO_PATH is
                // read back from the map, so both sides agree on the target file.
                cacheMap.setPath(fromUri, path);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.example.orgen.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.orgen.extra.TO_PATH", cacheMap.getCachedPath(fromUri));
                intent.putExtra("com.example.orgen.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.orgen.extra.AUTOPLAY", autoPlay);
                // Tagging with the file that is current now lets the downloader receiver spot
                // results that arrive after the service switched to another cache file.
                intent.putExtra("com.example.orgen.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.example.orgen.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {

                    intent.putExtra("com.example.orgen.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                intent.putExtra("com.example.orgen.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.orgen.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Tracking the uri makes repeated calls for it return early at the top. It also
                // lets end-of-download broadcasts decide whether to release the count.
                trackPendingUrl(fromUri);

                return true;
            }
        }
        onDownloadFinished();

        return false;
    }

    final void startSave(String fileName) {

        saveCache(fileName, cacheMap);
    }

    /**
     * Registers the map under fileName before starting the saver, so it can be reached through
     * getCacheMap under that name. A save of the same name already in flight makes this a no-op
     * until a saver result clears savingFileName. The saver is started as a foreground service.
     */
    private void saveCache(String fileName, AudioCacheMap cacheMap) {

        if ((fileName != null) && (fileName.length() > 0) && (cacheMap != null)) {

            if (!fileName.equals(savingFileName)) {

                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                AudioCacheService.registerCacheMap(fileName, cacheMap);
                intent.putExtra("com.example.orgen.extra.FILENAME", fileName);
                savingFileName = fileName;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * The path of a cache file name in the cache folder.
     */
    final String getCacheFilePath(String fileName) {

        // Depends on cacheMap being set, so this is only usable between onCreate and onDestroy.
        return new File(cacheMap.getCacheDir(), fileName).getAbsolutePath();
    }

    /**
     * The downloaded copy of that uri in the screen's cache, "audio_cache.dat", or null when there
     * is none.
     */
    static String getDownloadedPath(String uri) {

        // Reads the static registry, so it works without a service instance. It yields null when
        // the registry was never created or that name is not registered.
        AudioCacheMap map = getCacheMap("audio_cache.dat");
        String path = ((map != null) && map.getItem(uri).downloaded) ? map.getCachedPath(uri) : "";

        // Checking the disk means an entry marked downloaded whose file was removed yields null.
        return new File(path).exists() ? path : null;
    }

    public static AudioCacheMap getCacheMap(String fileName) {

        // A null or empty name, or a registry not yet created, gives null.
        if ((fileName != null) && (fileName.length() > 0) && (cacheRegistry != null)) {

            return cacheRegistry.get(fileName);
        }

        return null;
    }

    /**
     * Passing a null map unregisters the name, and a null or empty name is ignored. Registering
     * again under a name replaces the earlier map.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {

        if ((fileName != null) && (fileName.length() > 0)) {

            if (cacheRegistry == null) {

                cacheRegistry = new ConcurrentHashMap<>();
            }

            if (cacheRegistry != null) {

                if (cacheMap != null) {

                    cacheRegistry.put(fileName, cacheMap);
                } else {

                    cacheRegistry.remove(fileName);
                }
            }
        }
    }

    /**
     * loadingFileName is cleared by the loader receiver on LOADED for the current file, and on
     * CANCELLED, FILE_NOT_FOUND or ERROR for the load in flight. Until then, repeat requests for
     * the same name are ignored.
     */
    final void startLoad(String fileName) {

        // skip if this file is already being loaded
        if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(loadingFileName)) {

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.orgen.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);

            if (fileName.equals(queuedFileName)) {

                queuedFileName = "";
            }
        }
    }

    /**
     * If the name has a registered map, that map is adopted with this service's listeners. When
     * merge is set and it differs from the current map, it first takes over the current map's
     * state. If the name has no registered map, an empty one is registered and its load is
     * started. Either way, the name becomes current. For example, LOAD_CACHE for an unregistered
     * "b.dat" registers an empty map; when the loader reports LOADED, switchCache("b.dat", true)
     * finds that same map, so no takeover runs.
     */
    final void switchCache(String map, boolean merge) {

        AudioCacheMap cacheMap = getCacheMap(map);
        if (cacheMap == null) {

            this.cacheMap = new AudioCacheMap(deleteCallback);
            this.cacheMap.statusListener = statusCallback;
            registerCacheMap(map, this.cacheMap);
            startLoad(map);
        } else {

            cacheMap.deleteListener = deleteCallback;
            cacheMap.statusListener = statusCallback;
            // merge in the current status?
            if (merge && (this.cacheMap != null) && cacheMap != this.cacheMap) {

                cacheMap.takeOver(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        currentFileName = map;
    }

    /**
     * Folds the map loaded from another file into the current state. The loaded map takes over the
     * current map, becomes current, and is registered under currentFileName. The source file in
     * the app's private files directory is deleted in the background with its result ignored,
     * marked not found, and removed from the registry. Returns false, changing nothing, for an
     * empty name, the current name, or a name with no registered map.
     */
    private boolean mergeCachedFile(String fileName) {

        if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(currentFileName)) {

            AudioCacheMap cacheMap = getCacheMap(fileName);
            if (cacheMap != null) {

                cacheMap.deleteListener = deleteCallback;
                cacheMap.statusListener = statusCallback;
                if ((cacheMap != this.cacheMap) && (this.cacheMap != null)) {

                    cacheMap.takeOver(this.cacheMap);
                }
                this.cacheMap = cacheMap;
                AudioCacheService.registerCacheMap(currentFileName, this.cacheMap);

                // delete the merged cache file
                File file = getFileStreamPath(fileName);
                String fullFileName = file.getAbsolutePath();
                if (file.exists()) {

                    FileDeleteTask task = new FileDeleteTask((success) -> {
                    });
                    task.execute(fullFileName);
                }

                // Marking the name means isMarkedNotFound reports it from now on. Nothing in this
                // class clears the flag.
                markNotFound(AudioCacheService.this, fileName);
                if ((fileName != null) && (fileName.length() > 0) && (cacheRegistry != null)) {

                    cacheRegistry.remove(fileName);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Looks up the key "notfound_" plus the name in this service's private preferences. The result
     * is false for an empty name or a name never marked.
     */
    static boolean isMarkedNotFound(Context context, String fileName) {

        if (fileName.length() > 0) {

            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {

                return prefs.getBoolean("notfound_" + fileName, false);
            }
        }

        return false;
    }

    private static void markNotFound(Context context, String fileName) {

        if ((fileName != null) && (fileName.length() > 0)) {

            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putBoolean("notfound_" + fileName, true);
                    // apply writes to disk in the background. The in-memory preferences already
                    // return true for the key right after this call.
                    editor.apply();
                }
            }
        }
    }

    final void broadcastLoaded(String fileName) {

        Intent intent = new Intent();
        intent.setAction("com.example.orgen.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.orgen.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {

        Intent intent = new Intent();
        intent.setAction("com.example.orgen.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.orgen.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an empty FILE and no ERROR_MESSAGE, for failures that have no file or message to
     * report.
     */
    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction("com.example.orgen.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.orgen.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The second argument is sent as ERROR_MESSAGE, and the callers here pass a formatted message,
     * not a path.
     */
    final void broadcastErrorFor(String fromUri, String path) {

        Intent intent = new Intent();
        intent.setAction("com.example.orgen.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.orgen.extra.ERROR_MESSAGE", path);
        intent.putExtra("com.example.orgen.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.example.orgen.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.orgen.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.orgen.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.example.orgen.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.orgen.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.orgen.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A set, so tracking the same uri again, as the DOWNLOADING handler does after startDownload,
     * leaves one entry.
     */
    private void trackPendingUrl(String fromUri) {

        if (pendingUrls == null) {

            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * Needs all three values non-empty. It copies every extra of the downloader broadcast, so
     * fields such as AUTOPLAY and AUTOPLAY_INTENT travel along. It then sets the cache file name,
     * KEY and PATH, overwriting any copied values with those names.
     */
    private void startUpdaterForDownload(String fileName, String fromUri, String toPath,
                                         Intent sourceIntent) {

        if ((fileName != null) && !fileName.isEmpty() &&
                (fromUri != null) && !fromUri.isEmpty() &&
                (toPath != null) && !toPath.isEmpty()) {

            Intent intent = new Intent("com.example.orgen.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (sourceIntent != null) {

                intent.putExtras(sourceIntent.getExtras());
            }
            intent.putExtra("com.example.orgen.extra.AUDIO_CACHE_FILENAME", fileName);
            intent.putExtra("com.example.orgen.extra.KEY", fromUri);
            intent.putExtra("com.example.orgen.extra.PATH", toPath);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    @Override
    public final void setKeepFlag(String fromUri, boolean keep) {

        if (cacheMap != null) {

            cacheMap.setKeep(fromUri, keep);
        }
    }

    @Override
    public final void setProgress(String fromUri, int progress) {

        if (cacheMap != null) {

            cacheMap.setProgress(fromUri, progress);
        }
    }

    @Override
    public final boolean hasEntry(String fromUri) {

        return (cacheMap != null) && cacheMap.hasEntry(fromUri);
    }

    @Override
    public final boolean isCached(String fromUri) {

        return (cacheMap != null) && cacheMap.isCached(fromUri);
    }

    @Override
    public final String getCachedPath(String fromUri) {

        return ((cacheMap != null) ? cacheMap.getCachedPath(fromUri) : "");
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.CacheItemStatus status) {

        if (cacheMap != null) {

            cacheMap.setStatus(fromUri, status);
        }
    }

    @Override
    public final CacheItem getCacheItem(String fromUri) {

        // Outside onCreate to onDestroy, callers get CacheItem.empty() instead of null.
        return ((cacheMap != null) ? cacheMap.getItem(fromUri) : CacheItem.empty());
    }

    /**
     * Each downloader action is acted on only when the uri is non-empty, and either the download
     * was tagged with the current file or the current map already has an entry for it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        // handles broadcasts from the downloader
        @Override
        public void onReceive(Context context,
                              Intent intent) {

            String action = intent.getAction();

            String fileName = intent.getStringExtra("com.example.orgen.extra.AUDIO_CACHE_FILENAME");
            // A download is for the current map only if its tag matches currentFileName now.
            // Downloads started before a switch compare false.
            boolean isForCurrent = ((fileName != null) && fileName.equals(currentFileName));

            if ("com.example.orgen.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.example.orgen.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (isForCurrent || cacheMap.hasEntry(fromUri))) {

                    String toPath = intent.getStringExtra("com.example.orgen.extra.TO_PATH");

                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                    // Tracking here as well marks a download announced by the downloader as
                    // pending even if startDownload of this instance did not track it. If it did,
                    // the set keeps one entry.
                    trackPendingUrl(fromUri);

                    Intent i = new Intent();
                    i.setAction("com.example.orgen.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.example.orgen.extra.FROM_URI", fromUri);
                    i.putExtra("com.example.orgen.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(i);
                }
            }

            if ("com.example.orgen.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.example.orgen.extra.FROM_URI");
                if ((fromUri != null) &&
                        (fromUri.length() > 0) &&
                        (isForCurrent || cacheMap.hasEntry(fromUri))) {

                    String toPath = intent.getStringExtra("com.example.orgen.extra.TO_PATH");

                    // A finished download is flagged to keep and marked DOWNLOADED before autoplay
                    // fires, so a player started by the pending intent sees it as cached. A
                    // cancelled pending intent is ignored.
                    cacheMap.setKeep(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra("com.example.orgen.extra.AUTOPLAY", false);
                    if (autoPlay) {

                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.orgen.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {

                            try {

                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                                // do nothing
                            }
                        }
                    }
                    // Computed before removePendingUrl, because removing the uri would make
                    // isDownloading false. Only a download tagged with the current file, or one
                    // still pending, releases the count, so downloads this instance never counted
                    // do not lower it.
                    boolean trackedDownload = isForCurrent;
                    if (!trackedDownload && isDownloading(fromUri)) {

                        trackedDownload = true;
                    }

                    removePendingUrl(fromUri);

                    broadcastDownloaded(fromUri, toPath);

                    if (trackedDownload) {

                        onDownloadFinished();
                    }
                }

                // for files not currently loaded, delegate handling to a separate service
                if (!isForCurrent) {

                    String toPath = intent.getStringExtra("com.example.orgen.extra.TO_PATH");
                    startUpdaterForDownload(fileName, fromUri, toPath, intent);
                }
            }

            if ("com.example.orgen.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra("com.example.orgen.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (isForCurrent || cacheMap.hasEntry(fromUri))) {

                    // The byte counts are cast to int for setProgress, and missing extras count as
                    // 0.
                    long progressBytes = intent.getLongExtra("com.example.orgen.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.orgen.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.example.orgen.extra.TO_PATH");

                    String progressText = "";
                    if (toPath != null) {

                        progressText = fileNameOf(toPath);
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(progressText)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    // Reposting under the foreground notification's id updates the progress in
                    // place, showing the target file name.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.example.orgen.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.example.orgen.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (isForCurrent || cacheMap.hasEntry(fromUri))) {

                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                    // The count is released only for the current file or a pending uri, as for
                    // DOWNLOADED.
                    boolean trackedCancel = (isForCurrent || isDownloading(fromUri));
                    if (trackedCancel) {

                        removePendingUrl(fromUri);
                        onDownloadFinished();
                    }
                }
            }

            if ("com.example.orgen.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.example.orgen.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (isForCurrent || cacheMap.hasEntry(fromUri))) {

                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);

                    // A message from the downloader is forwarded in the FILE extra of the
                    // AudioCache ERROR broadcast. A missing or empty one gives the plain
                    // broadcastError.
                    String errorPath = intent.getStringExtra("com.example.orgen.extra.ERROR_MESSAGE");
                    if ((errorPath != null) && (errorPath.length() > 0)) {

                        Intent i = new Intent();
                        i.setAction("com.example.orgen.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.example.orgen.extra.FILE", errorPath);
                        broadcastManager.sendBroadcast(i);
                    } else {

                        broadcastError();
                    }

                    boolean trackedError = (isForCurrent || isDownloading(fromUri));
                    if (trackedError) {

                        removePendingUrl(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Only results for the save in flight are applied; replies for other names are ignored. All
     * three outcomes clear savingFileName before starting a queued load, so that load is not held
     * back by the finished save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,
                              Intent intent) {

            String action = intent.getAction();

            // saved
            if ("com.example.orgen.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                // ensure it was for the saver currently active
                String fileName = intent.getStringExtra("com.example.orgen.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {

                    // remember when the cache was last saved
                    lastSaveTime = System.currentTimeMillis();

                    // broadcast saved event
                    Intent i = new Intent();
                    i.setAction("com.example.orgen.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.example.orgen.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(i);

                    savingFileName = "";

                    // queued loader? now?
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {

                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }

                return;
            }

            // cancelled
            if ("com.example.orgen.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra("com.example.orgen.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {

                    broadcastCancelled(fileName);

                    savingFileName = "";

                    // queued loader? now?
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {

                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }

                return;
            }

            // error
            if ("com.example.orgen.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra("com.example.orgen.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {

                    broadcastError();

                    savingFileName = "";

                    // queued loader? now?
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {

                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED is applied for a merge request, or for the file that is current at arrival.
     * CANCELLED, FILE_NOT_FOUND and ERROR only act on the load in flight, and are ignored for
     * merge requests.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,
                              Intent intent) {

            String action = intent.getAction();

            if ("com.example.orgen.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String fileName = intent.getStringExtra("com.example.orgen.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0)) {

                    if (intent.getBooleanExtra("com.example.orgen.extra.MERGE_AND_DELETE", false)) {

                        // If the merge finds no registered map for the name, or the name is empty
                        // or current, nothing is broadcast and the handler simply returns below.
                        if (mergeCachedFile(fileName)) {

                            // Stamping activity makes the merged state count as changed, so the
                            // next saveIfChanged writes it under the current name.
                            lastActivityTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);

                            return;
                        }
                    } else if (fileName.equals(currentFileName)) {

                        // With merge set, a map the registry now holds for this name takes over
                        // the state collected while loading. For example, statuses set on the
                        // placeholder map during the load are carried into it.
                        switchCache(fileName, true);

                        if (fileName.equals(queuedFileName)) {

                            queuedFileName = "";
                        }

                        // A freshly loaded map counts as changed, so the next saveIfChanged writes
                        // it back under the current name.
                        lastActivityTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }

                return;
            }

            if ("com.example.orgen.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra("com.example.orgen.extra.FILENAME");
                if ((fileName != null) && fileName.equals(loadingFileName)) {

                    broadcastCancelled(fileName);
                    loadingFileName = "";

                    return;
                }

                return;
            }

            if ("com.example.orgen.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String fileName = intent.getStringExtra("com.example.orgen.extra.FILENAME");
                if (intent.getBooleanExtra("com.example.orgen.extra.MERGE_AND_DELETE", false)) {

                    // A source file that is missing during a merge is only marked, so
                    // isMarkedNotFound reports it later. Nothing is broadcast, and loadingFileName
                    // is left as it is.
                    markNotFound(AudioCacheService.this, fileName);

                    return;
                }

                if ((fileName != null) && fileName.equals(loadingFileName)) {

                    broadcastError();
                    loadingFileName = "";

                    return;
                }

                return;
            }

            if ("com.example.orgen.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra("com.example.orgen.extra.FILENAME");
                // Errors while loading a file for merging produce no broadcast.
                if (!intent.getBooleanExtra("com.example.orgen.extra.MERGE_AND_DELETE", false)) {

                    if ((fileName != null) && fileName.equals(loadingFileName)) {

                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's replies for downloads handed to it by startUpdaterForDownload, matched
     * by the KEY extra. None of the three actions changes an entry of the current map.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,
                              Intent intent) {

            String action = intent.getAction();

            if ("com.example.orgen.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String fromUri = intent.getStringExtra("com.example.orgen.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {

                    String toPath = intent.getStringExtra("com.example.orgen.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.example.orgen.extra.AUTOPLAY", false);
                    if (autoPlay) {

                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.orgen.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {

                            try {

                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                                // do nothing
                            }
                        }
                    }

                    // If the downloader receiver already removed the uri from pending, the count
                    // was released there. So DOWNLOADED is broadcast without releasing it again,
                    // and each counted download is released once.
                    boolean trackedDownload = isDownloading(fromUri);
                    if (trackedDownload) {

                        removePendingUrl(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        onDownloadFinished();
                    } else {

                        broadcastDownloaded(fromUri, toPath);
                    }
                }

                return;
            }

            if ("com.example.orgen.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.example.orgen.extra.KEY");
                // Cancelled or failed updates only release the count for a uri still pending, for
                // the same reason as after SAVED.
                if ((fromUri != null) && (fromUri.length() > 0) && isDownloading(fromUri)) {

                    removePendingUrl(fromUri);
                    onDownloadFinished();
                }

                return;
            }

            if ("com.example.orgen.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.example.orgen.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0) && isDownloading(fromUri)) {

                    removePendingUrl(fromUri);
                    onDownloadFinished();
                }
            }
        }
    }
}
