/*
 * Keeps the current AudioCacheMap of downloaded audio items and drives helper services that
 * download, save, load and update it. Work arrives through onStartCommand actions or the
 * AudioCacheController methods. Results come back as local broadcasts to four inner receivers, and
 * this service re-broadcasts them as AudioCache.broadcast actions. The receivers share state with
 * the service: currentFilename, the loadingFilename and savingFilename guards, the
 * pendingDownloads set, and the activeDownloads counter that keeps the service in the foreground.
 * lastChangeTime and lastSaveTime decide whether a save is needed. A static filename-to-map
 * registry holds maps by cache filename; it is filled before the saver is started and keeps maps
 * after this service is destroyed.
 */
package com.weldatro.osmanmusic;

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
 * Implements AudioCacheController so bound clients can call the same cache operations that start
 * commands trigger.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Name of the cache file the current map belongs to. While it is empty, SAVE_CACHE and
     * LOAD_CACHE without a FILENAME extra do nothing, because startSave and startLoad reject empty
     * names.
     */
    String currentFilename = "";
    /**
     * Attached to every map this service creates or adopts. It turns the map's delete outcome into
     * a DELETED broadcast, or into an ERROR broadcast whose localized message contains the target
     * path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String fromURI, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromURI, toPath);
            } else {
                broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Field initializers run in textual order, so deleteCallback is already assigned when this map
     * is built. statusListener is not attached here; onCreate does that.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    /**
     * Filename of the load in flight. startLoad ignores a second request for the same name, and
     * only a result whose filename equals this value is handled as the current load.
     */
    private String loadingFilename;
    /**
     * Filename of the save in flight. startSave ignores a repeat request for it, and the saver
     * receiver acts only on results carrying this exact name.
     */
    private String savingFilename;
    @SuppressWarnings("FieldCanBeLocal")
    private String queuedFilename = "";
    /**
     * Number of downloads started by startDownload that have not finished. Each finishing pending
     * download decrements it; at zero it is clamped, the cache is saved if modified and the
     * foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * Keys of downloads in flight. Whenever the last key is removed the set is set back to null,
     * so every reader goes through isPending or checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Millisecond timestamps compared by hasUnsavedChanges. lastSaveTime is stamped when a save of
     * savingFilename succeeds.
     */
    private long lastSaveTime;
    /**
     * Stamped on every status change and after each load or merge.
     */
    private long lastChangeTime;

    private AudioCacheController.StatusListener listener;
    /**
     * Attached as the current map's listener. It stamps lastChangeTime so a later saveIfModified
     * will save, broadcasts STATUS_CHANGE, and forwards the event to listener if one is set.
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String cacheKey, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(cacheKey, status);
            if (listener != null) {
                listener.onStatusChanged(cacheKey, status);
            }
        }
    };

    /**
     * Created once by getNotificationBuilder and reused, so progress updates rewrite the same
     * builder and notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    LocalBroadcastManager localBroadcastManager;

    public AudioCacheService() {
    }

    /**
     * Sets up the notification channel, ensures a usable current map and registers the four local
     * receivers. The null checks register each receiver only once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O. The id "audio_cache" must match the channel id used
        // in getNotificationBuilder. The channel has low importance, is hidden on the lock screen,
        // and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            String id = "audio_cache";
            int importance = NotificationManager.IMPORTANCE_LOW;
            //noinspection InlinedApi
            NotificationChannel notificationChannel = new NotificationChannel(id, name, importance);
            //noinspection InlinedApi
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared EMPTY_CACHE sentinel with a fresh one, so the
        // listener is never attached to the sentinel.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        cache.statusListener = this.statusListener;

        // Every filter below adds CATEGORY_DEFAULT; the broadcasts sent by this class add the same
        // category. LocalBroadcastManager delivers only within this process.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.weldatro.osmanmusic.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.weldatro.osmanmusic.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.weldatro.osmanmusic.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.weldatro.osmanmusic.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.weldatro.osmanmusic.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.weldatro.osmanmusic.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.weldatro.osmanmusic.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.weldatro.osmanmusic.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // No save is in flight at registration, so the guard starts empty instead of null.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.weldatro.osmanmusic.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.weldatro.osmanmusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.weldatro.osmanmusic.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.weldatro.osmanmusic.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.weldatro.osmanmusic.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.weldatro.osmanmusic.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.weldatro.osmanmusic.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result arrives after the map is detached.
        // saveIfModified runs before cache is nulled because startSave needs the map. putCache
        // keeps that map reachable in the static registry while it is saved.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfModified();
        if (cache != null) {
            // The map may outlive this service in the static registry, so its callbacks into this
            // instance are cleared.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a new ServiceBinder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // True enables methods onRebind
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles the cache actions: save, load, download and delete.
     *
     * @param intent intent
     * @param flags flags
     * @param startId start id
     * @return number indicating system how to handle service after it being killed
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when
        // the FILENAME extra is missing or empty; if both are empty the call below ignores the
        // request. START and SET_ITEM only ensure the service is running.
        String action = intent.getAction();
        if (action.equals("com.weldatro.osmanmusic.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.weldatro.osmanmusic.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.weldatro.osmanmusic.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED the save runs only when a change is newer than the last
            // successful save; without it the save always starts, subject to startSave's guards.
            boolean onlyIfChanged = intent.getBooleanExtra("com.weldatro.osmanmusic.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.weldatro.osmanmusic.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.weldatro.osmanmusic.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            startLoad(filename);
        } else if (action.equals("com.weldatro.osmanmusic.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.weldatro.osmanmusic.AudioCache.action.DOWNLOAD")) {
            String fromURI = intent.getStringExtra("com.weldatro.osmanmusic.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.weldatro.osmanmusic.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.weldatro.osmanmusic.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.weldatro.osmanmusic.extra.AUTOPLAY_INTENT");
            // The boolean result of startDownload is not used for start commands; outcomes reach
            // listeners as broadcasts.
            startDownload(fromURI, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.weldatro.osmanmusic.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.weldatro.osmanmusic.extra.FROM_URI"));
        }
        // The system will not recreate the service after killing it unless start commands are
        // still pending.
        return START_NOT_STICKY;
    }

    /**
     * Receives results from AudioCacheUpdater, which FileDownloaderReceiver starts when a finished
     * download belongs to a cache file other than the current one. Every branch ignores broadcasts
     * without a KEY. Only SAVED notifies listeners; CANCELLED and ERROR only settle the download
     * counters.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //noinspection IfCanBeSwitch
            if ("com.weldatro.osmanmusic.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.weldatro.osmanmusic.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }
                String path = intent.getStringExtra("com.weldatro.osmanmusic.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.weldatro.osmanmusic.extra.AUTOPLAY", false);
                // The autoplay PendingIntent is fired before bookkeeping. A CanceledException
                // means its target no longer accepts it and is ignored.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.weldatro.osmanmusic.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignore) {
                            // Ignore
                        }
                    }
                }
                // isPending returning true implies pendingDownloads is non-null, so it is used
                // without a check here.
                if (isPending(key)) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        // stopForeground(true) also removes the download notification.
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.weldatro.osmanmusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.weldatro.osmanmusic.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }
                // A download counts against activeDownloads only if its key is still pending, so a
                // repeated result for the same key does not decrement twice.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            } else if ("com.weldatro.osmanmusic.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.weldatro.osmanmusic.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles downloader progress and results. Each branch needs a non-empty FROM_URI. It acts on
     * the current map only when the download was started for currentFilename (saveCurrent) or the
     * current map already has the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.weldatro.osmanmusic.extra.AUDIO_CACHE_FILENAME");
            // startDownload stamps AUDIO_CACHE_FILENAME with currentFilename, so saveCurrent stays
            // true until the service switches to another cache file.
            boolean saveCurrent = (filename != null && filename.equals(currentFilename));
            //noinspection IfCanBeSwitch
            if ("com.weldatro.osmanmusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.weldatro.osmanmusic.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (saveCurrent || cache.hasItem(fromURI)) {
                        String path = intent.getStringExtra("com.weldatro.osmanmusic.extra.TO_PATH");
                        cache.setStatus(fromURI, CacheItem.Status.DOWNLOADING);
                        // pendingDownloads is a set, so adding a key that startDownload already
                        // added changes nothing.
                        addPending(fromURI);
                        broadcastDownloading(fromURI, path);
                    }
                }
            } else if ("com.weldatro.osmanmusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.weldatro.osmanmusic.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (saveCurrent || cache.hasItem(fromURI)) {
                        String path = intent.getStringExtra("com.weldatro.osmanmusic.extra.TO_PATH");
                        cache.setFlag(fromURI, true);
                        cache.setStatus(fromURI, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.weldatro.osmanmusic.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.weldatro.osmanmusic.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                    // Ignore
                                }
                            }
                        }
                        // Computed before the key is removed, because afterwards isPending would
                        // return false. A download for the current file counts as pending even if
                        // its key is not in the set.
                        boolean wasPending = saveCurrent || isPending(fromURI);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromURI, path);
                        if (wasPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download started for another cache file, its extras are forwarded to
                    // AudioCacheUpdater together with that filename, the key and the path. This
                    // requires all three to be non-empty. It runs even when the current map lacks
                    // the key. AudioCacheUpdaterReceiver handles the outcome.
                    if (!saveCurrent) {
                        String path = intent.getStringExtra("com.weldatro.osmanmusic.extra.TO_PATH");
                        if (filename != null && fromURI != null && path != null && filename.length() > 0 && fromURI.length() > 0 && path.length() > 0) {
                            Intent i = new Intent("com.weldatro.osmanmusic.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            i.putExtras(intent.getExtras());
                            i.putExtra("com.weldatro.osmanmusic.extra.AUDIO_CACHE_FILENAME", filename);
                            i.putExtra("com.weldatro.osmanmusic.extra.KEY", fromURI);
                            i.putExtra("com.weldatro.osmanmusic.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            } else if ("com.weldatro.osmanmusic.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.weldatro.osmanmusic.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (saveCurrent || cache.hasItem(fromURI)) {
                        long bytesRead = intent.getLongExtra("com.weldatro.osmanmusic.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.weldatro.osmanmusic.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.weldatro.osmanmusic.extra.TO_PATH");
                        if (path != null) {
                            // Keeps only the last path segment as the notification text. For
                            // "/data/cache/track.mp3", lastIndexOf('/') is 11, start becomes 12,
                            // and the text is "track.mp3". A backslash is searched only when there
                            // is no '/'; with no separator the whole path is used.
                            int start = path.lastIndexOf('/');
                            if (start < 0) {
                                start = path.lastIndexOf('\\');
                            }
                            if (start >= 0) {
                                ++start;
                                path = path.substring(start);
                            }
                        }
                        if (path == null) {
                            path = "";
                        }
                        // Missing byte extras default to 0. Both longs are narrowed to int for
                        // setProgress. Using the same id as startForeground updates the foreground
                        // notification in place.
                        Notification notification = getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int) totalBytes, (int) bytesRead, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.weldatro.osmanmusic.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.weldatro.osmanmusic.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (saveCurrent || cache.hasItem(fromURI)) {
                        // A cancelled download marks the item CANCELLED and releases its slot the
                        // same way a finished one does.
                        cache.setStatus(fromURI, CacheItem.Status.CANCELLED);
                        if (saveCurrent || isPending(fromURI)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.weldatro.osmanmusic.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.weldatro.osmanmusic.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (saveCurrent || cache.hasItem(fromURI)) {
                        cache.setStatus(fromURI, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.weldatro.osmanmusic.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is passed on in the FILE extra. Otherwise
                        // broadcastError sends an empty FILE. broadcastErrorMessage instead puts
                        // the text under ERROR_MESSAGE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.weldatro.osmanmusic.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.weldatro.osmanmusic.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (saveCurrent || isPending(fromURI)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each branch acts only on the filename equal to
     * savingFilename, so a result from a save replaced by a newer startSave is ignored. Each
     * branch clears the guard so the next save can start, then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //noinspection IfCanBeSwitch
            if ("com.weldatro.osmanmusic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.weldatro.osmanmusic.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime, so after a cancel or error
                    // hasUnsavedChanges stays true.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.weldatro.osmanmusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.weldatro.osmanmusic.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.weldatro.osmanmusic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.weldatro.osmanmusic.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A LOADED broadcast is treated either as a merge-and-delete
     * of another file or as the load of the current file. A LOADED broadcast that is neither is
     * ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //noinspection IfCanBeSwitch
            if ("com.weldatro.osmanmusic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.weldatro.osmanmusic.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.weldatro.osmanmusic.extra.MERGE_AND_DELETE", false)) {
                        // doMergeAndDelete returns false when the filename is current or no map is
                        // registered under it; then nothing is broadcast.
                        if (doMergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // loadingFilename still equals filename at this point, so if no map is
                        // registered, the startLoad inside switchCache is ignored by its guard.
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.weldatro.osmanmusic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.weldatro.osmanmusic.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.weldatro.osmanmusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.weldatro.osmanmusic.extra.FILENAME");
                // Without the merge flag this ends the current load with an error. With the flag
                // the file is only recorded as not found; no broadcast is sent.
                if (!intent.getBooleanExtra("com.weldatro.osmanmusic.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                } else {
                    markNotFound(AudioCacheService.this, filename);
                }
            } else if ("com.weldatro.osmanmusic.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.weldatro.osmanmusic.extra.FILENAME");
                // Errors from merge-and-delete loads are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.weldatro.osmanmusic.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Registers or removes the map for a filename. A null or empty filename is ignored.
     * ConcurrentHashMap rejects null values, so a null map removes the entry instead. The registry
     * is created lazily on first use.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                caches.put(filename, cache);
            } else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Marks cache file as, for sure, unable to be loaded with Audio cache loader
     * @param context app/service context
     * @param filename filename to mark
     */
    private static void markNotFound(Context context, String filename) {
        // Stores the boolean key "notfound_" plus filename in the private preferences file
        // "AudioCacheService". apply() writes to disk asynchronously. Null or empty filenames are
        // ignored.
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Static, so registered maps outlive any one service instance for the life of the process.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Saves the current map under the given name; see startSave for the guards.
     */
    void saveCache(String filename) {
        startSave(filename, cache);
    }

    /**
     * Needs a non-empty filename, a map, and a filename different from the save in flight.
     * Starting a save for another name overwrites savingFilename, so the earlier save's result no
     * longer matches and is dropped by the saver receiver. The saver intent carries only the
     * filename, and the map is registered under it first.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename != null
                && filename.length() > 0
                && cache != null
                && !filename.equals(savingFilename)) {
            Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            putCache(filename, cache);
            saveIntent.putExtra("com.weldatro.osmanmusic.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
        }
    }

    /**
     *
     * @param filename Cache filename
     * @return AudioCacheMap instance or null if none
     */
    public static AudioCacheMap getCache(String filename) {
        // Returns null for a null or empty name, before any map is registered, or when the name
        // has no entry.
        return (filename != null && filename.length() > 0 && caches != null) ? caches.get(filename) : null;
    }

    /**
     * Makes the cache stored under the filename current, loading it if there is none
     * @param filename filename
     * @param doMerge merge local map
     */
    void switchCache(String filename, boolean doMerge) {
        // Without a registered map, a new empty map becomes current, is registered, and a load is
        // requested, subject to startLoad's guard. With one, that map gets this service's
        // callbacks. When doMerge is true and it differs from the current map, the current map is
        // merged into it before the switch. currentFilename changes in both cases.
        AudioCacheMap map = getCache(filename);
        if (map == null) {
            map = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cache = map;
            cache.statusListener = this.statusListener;
            putCache(filename, cache);
            startLoad(filename);
        } else {
            map.deleteCallback = deleteCallback;
            map.statusListener = statusListener;
            if (doMerge && cache != null && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        currentFilename = filename;
    }

    private boolean doMergeAndDelete(String filename) {
        // Merges the map loaded under another filename with the current one, then deletes that
        // other file. It returns true only when a map was registered under filename; the current
        // filename is never merged into itself.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap map = getCache(filename);
            if (map != null) {
                map.deleteCallback = deleteCallback;
                map.statusListener = statusListener;
                if (map != cache && cache != null) {
                    // mergeFrom is called on the loaded map with the current map as argument, and
                    // the loaded map becomes current.
                    map.mergeFrom(cache);
                }
                cache = map;
                // The merged map stays under the current filename
                putCache(currentFilename, cache);
                // Also drops the other filename from the registry and marks it not found, so it is
                // not merged again.
                deleteFileAt(filename);
                return true;
            }
        }
        return false;
    }

    /**
     * getFileStreamPath resolves the name inside the app's private files directory. Deletion runs
     * through FileDeleter and reports failure as an ERROR broadcast with an empty FILE. The
     * not-found mark and the registry removal happen whether or not the file existed.
     */
    private void deleteFileAt(String filename) {
        File file = getFileStreamPath(filename);
        final String path = file.getAbsolutePath();
        if (file.exists()) {
            new FileDeleter(new FileDeleter.FileDeleterCallback() {
                @Override
                public void onDeleted(boolean deleted) {
                    if (!deleted) {
                        broadcastErrorMessage("", getString(R.string.unable_to_delete_file, path));
                    }
                }
            }).execute(path);
        }
        markNotFound(AudioCacheService.this, filename);
        if (filename != null && filename.length() > 0
                && caches != null) {
            caches.remove(filename);
        }
    }

    /**
     * Strictly greater, so equal timestamps count as saved. For example, a change at 1500 with a
     * save at 1200 returns true; a later save at 1800 makes it false.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves under currentFilename; startSave ignores the request while that name is empty.
     */
    private void saveIfModified() {
        if (hasUnsavedChanges()) {
            startSave(currentFilename, cache);
        }
    }

    /**
     * Ignores null or empty names and a repeat of the load in flight. loadingFilename is set
     * before the loader starts, so its result can be matched. The loader is started with plain
     * startService, unlike the saver.
     */
    void startLoad(String filename) {
        if (filename != null && filename.length() > 0
                && !filename.equals(loadingFilename)) {
            Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadIntent.putExtra("com.weldatro.osmanmusic.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loadIntent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Each broadcast helper below builds a local broadcast with CATEGORY_DEFAULT and only the
     * extras shown.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.weldatro.osmanmusic.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weldatro.osmanmusic.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.weldatro.osmanmusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is sent as an empty string, so receivers find a value instead of null.
        intent.putExtra("com.weldatro.osmanmusic.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String fromURI, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.weldatro.osmanmusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weldatro.osmanmusic.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.weldatro.osmanmusic.extra.FILE", fromURI);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.weldatro.osmanmusic.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weldatro.osmanmusic.extra.FROM_URI", fromURI);
        intent.putExtra("com.weldatro.osmanmusic.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastStatusChange(String fromURI, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.weldatro.osmanmusic.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, so status must be non-null.
        intent.putExtra("com.weldatro.osmanmusic.extra.STATUS", status.name());
        intent.putExtra("com.weldatro.osmanmusic.extra.FILE", fromURI);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.weldatro.osmanmusic.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weldatro.osmanmusic.extra.FROM_URI", fromURI);
        intent.putExtra("com.weldatro.osmanmusic.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.weldatro.osmanmusic.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weldatro.osmanmusic.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.weldatro.osmanmusic.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weldatro.osmanmusic.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.weldatro.osmanmusic.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weldatro.osmanmusic.extra.FROM_URI", fromURI);
        intent.putExtra("com.weldatro.osmanmusic.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload when the item is cached and its file exists, instead of starting a
     * download.
     */
    private void broadcastAlreadyInCache(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.weldatro.osmanmusic.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weldatro.osmanmusic.extra.FROM_URI", fromURI);
        intent.putExtra("com.weldatro.osmanmusic.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Passed as the first argument to every AudioCacheMap constructor in this class.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    private void startForegroundNotification(Notification notification) {
        // Counts one started download per call. Every download shares one notification id, so
        // concurrent downloads show a single foreground notification.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Uses the "audio_cache" channel created in onCreate. It is ongoing and alerts only
            // once, so frequent progress updates do not sound or vibrate again.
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
     * The set is created lazily because every removal path sets it back to null when it becomes
     * empty.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    boolean isPending(String key) {
        // Null-safe; false for a null key or when nothing is pending.
        return (pendingDownloads != null
                && key != null
                && pendingDownloads.contains(key));
    }

    /**
     * Each receiver field is null while unregistered; onCreate and onDestroy use that as the
     * registration flag.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Returns true without starting anything when the key is already pending, or when overwrite is
     * false and the cached file exists (the item becomes READY and ALREADY_IN_CACHE is sent).
     * Returns false without a map, for an empty URI, or when storage is unavailable. Otherwise it
     * starts a download and returns true.
     */
    @SuppressWarnings("SameParameterValue")
    public final boolean startDownload(String fromURI, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(fromURI)) {
            return true;
        }
        if (cache == null
                || fromURI == null
                || fromURI.length() == 0) {
            return false;
        }
        if (!overwrite) {
            if (cache.isCached(fromURI)) {
                String filename = cache.getPath(fromURI);
                File file = new File(filename);
                if (file.exists()) {
                    cache.setStatus(fromURI, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromURI, filename);
                    return true;
                }
            }
        }
        if (!StorageChecker.isAvailable()) {
            return false;
        }
        // Entering the foreground also increments activeDownloads, which the receivers later
        // decrement once per pending download.
        startForegroundNotification(
                getNotificationBuilder()
                        .setContentText("")
                        .build()
        );
        cache.setStatus(fromURI, CacheItem.Status.QUEUED);
        // The target directory is created and a file name is stored for the key, so getPath below
        // yields the download destination.
        new File(cache.getDirectory()).mkdirs();
        String fileName = cache.createFileName(fromURI);
        cache.setFileName(fromURI, fileName);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.weldatro.osmanmusic.extra.FROM_URI", fromURI);
        intent.putExtra("com.weldatro.osmanmusic.extra.TO_PATH", cache.getPath(fromURI));
        intent.putExtra("com.weldatro.osmanmusic.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.weldatro.osmanmusic.extra.AUTOPLAY", autoPlay);
        // Echoed back in every downloader broadcast. FileDownloaderReceiver compares it with
        // currentFilename to decide whether the result belongs to the current map.
        intent.putExtra("com.weldatro.osmanmusic.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.weldatro.osmanmusic.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null) {
            intent.putExtra("com.weldatro.osmanmusic.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        // The downloader always receives OVERWRITE as false. The overwrite parameter only decides
        // whether the existing-file check above runs.
        intent.putExtra("com.weldatro.osmanmusic.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.weldatro.osmanmusic.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        this.startService(intent);
        // Marked pending after the service starts. The DOWNLOADING broadcast adds the same key
        // again with no effect.
        addPending(fromURI);
        return true;
    }

    public final boolean deleteItem(final String fromURI) {
        // Returns false when there is no map, the URI is empty, storage is unavailable, or the
        // item is not cached. Otherwise it returns true right away, even though deletion completes
        // asynchronously and may report an error later.
        if (cache == null
                || fromURI == null
                || fromURI.length() == 0
                || !StorageChecker.isAvailable()
                || !cache.isCached(fromURI)) {
            return false;
        }
        final String filename = cache.getPath(fromURI);
        if (filename != null && filename.length() > 0) {
            if (new File(filename).exists()) {
                // Runs after the asynchronous delete. It clears the flag, resets the item to READY
                // and broadcasts DELETED; on failure it broadcasts an ERROR with the path. It
                // reads the cache field at the time it runs.
                FileDeleter deleter = new FileDeleter(new FileDeleter.FileDeleterCallback() {
                    @Override
                    public void onDeleted(boolean deleted) {
                        if (deleted) {
                            cache.setFlag(fromURI, false);
                            cache.setStatus(fromURI, CacheItem.Status.READY);
                            broadcastDeleted(fromURI, filename);
                        } else {
                            broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, filename));
                        }
                    }
                });
                deleter.execute(filename);
            } else {
                // With the file already gone, the item is reset quietly; no DELETED broadcast is
                // sent.
                cache.setFlag(fromURI, false);
                cache.setStatus(fromURI, CacheItem.Status.READY);
            }
        }
        return true;
    }


    /*
     Interface AudioCacheController
     */
    @Override
    public final void setItemProgress(String fromURI, int value) {
        // The setters through setItemFlag do nothing when cache is null, as it is after onDestroy.
        if (cache != null) {
            cache.setProgress(fromURI, value);
        }
    }

    @Override
    public final void setProgressWithStatus(String fromURI, int value, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgress(fromURI, value, status);
        }
    }

    @Override
    public final void setItemStatus(String fromURI, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fromURI, status);
        }
    }

    @Override
    public final void setItemFlag(String fromURI, boolean flag) {
        if (cache != null) {
            cache.setFlag(fromURI, flag);
        }
    }

    @Override
    public final String getCacheDirectory() {
        // The getters below return "", CacheItem.empty() or false when there is no current map.
        return (cache != null) ? cache.getDirectory() : "";
    }

    @Override
    public final CacheItem getItem(String key) {
        return (cache != null) ? cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        return (cache != null) && cache.hasItem(key);
    }

    @Override
    public final boolean isCached(String key) {
        return (cache != null) && cache.isCached(key);
    }

    @Override
    public final String getItemPath(String key) {
        return (cache != null) ? cache.getPath(key) : "";
    }

    @Override
    public final String getItemFileName(String key) {
        return (cache != null) ? cache.getFileName(key) : "";
    }

    @Override
    public final boolean download(String key) {
        return startDownload(key, false, false, null);
    }
}
