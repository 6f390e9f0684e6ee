/*
 * Keeps a map from audio URLs to cached files and runs its loading, saving and downloads through
 * separate services, learning their results from local broadcasts. Public calls and start commands
 * change the active map and start the downloader, loader, saver or updater. Four inner receivers
 * match each reply to the file name or URL in flight, update the map, rebroadcast an AudioCache
 * event and clear the in-flight marker. Maps are also kept in a static registry keyed by cache
 * file name, shared by every instance in the process. A count of active downloads holds the
 * service in the foreground; at zero, a changed map is saved and the notification dropped.
 */
package com.dranelix.LaguSenoritaMp3Offline;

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

import com.dranelix.LaguSenoritaMp3Offline.AudioCacheMap.CacheDeletionListener;
import com.dranelix.LaguSenoritaMp3Offline.CacheItem.CacheState;
import com.dranelix.LaguSenoritaMp3Offline.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound and started service that implements CacheController by passing each call to the active
 * cacheMap. onCreate must run before the other methods, because it sets broadcastManager and
 * notificationManager, which the send methods and the receivers use.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Handles AudioCacheLoader results. A reply counts only when its FILENAME matches
     * loadingFileName, except MERGE_AND_DELETE replies, which fold another saved cache into the
     * current one whatever is loading.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.dranelix.LaguSenoritaMp3Offline.AudioCacheLoader.broadcast.LOADED".equals(intent.getAction())) {
                String fileName = intent.getStringExtra("com.dranelix.LaguSenoritaMp3Offline.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merge path: the loaded file is a different cache. If it names the current
                    // file, or nothing is registered under it, cacheMap stays null and the
                    // broadcast is dropped with no reply.
                    if (intent.getBooleanExtra("com.dranelix.LaguSenoritaMp3Offline.extra.MERGE_AND_DELETE", false)) {
                        AudioCacheMap cacheMap = null;
                        if (!fileName.equals(AudioCacheService.this.currentFileName)) {
                            cacheMap = AudioCacheService.getCacheMap(fileName);
                        }
                        if (cacheMap != null) {
                            // The listeners are rewired first, so deletions and status changes on
                            // the adopted map reach this service.
                            cacheMap.deletionListener = AudioCacheService.this.deletionListener;
                            cacheMap.statusListener = AudioCacheService.this.internalStatusListener;
                            // The loaded map takes in the entries of the current one unless they
                            // are the same object or there is no current map. It then becomes the
                            // current map and is registered under currentFileName, so the combined
                            // content now lives under the current name.
                            if (!(cacheMap == AudioCacheService.this.cacheMap || AudioCacheService.this.cacheMap == null)) {
                                cacheMap.merge(AudioCacheService.this.cacheMap);
                            }
                            AudioCacheService.this.cacheMap = cacheMap;
                            putCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
                            // The source file is removed from app storage on a background task. A
                            // failed delete only produces an ERROR broadcast naming the path; the
                            // merge itself stands.
                            File file = AudioCacheService.this.getFileStreamPath(fileName);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteCallback() {
                                    @Override
                                    public final void onDeleted(boolean success) {
                                        if (!success) {
                                            AudioCacheService.this.sendError(path, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }).execute(path);
                            }
                            // The source is flagged in preferences, where isMarkedNotFound reads
                            // it, and its registry entry is removed, so getCacheMap no longer
                            // returns it.
                            AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                            if (fileName != null && fileName.length() > 0) {
                                if (AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(fileName);
                                }
                            }
                            // Bumping lastChangeTime makes hasChangedSinceSave true, so the next
                            // saveIfChanged writes the merged map.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.sendLoaded(fileName);
                            return;
                        }
                    } else if (fileName.equals(AudioCacheService.this.loadingFileName)) {
                        // Plain load, accepted only for the file this service asked for.
                        // useCache(fileName, true) adopts the map registered for that name and,
                        // when it differs from the map in use, merges the old one into it.
                        AudioCacheService.this.useCache(fileName, true);
                        if (fileName.equals(AudioCacheService.this.queuedFileName)) {
                            AudioCacheService.this.queuedFileName = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.sendLoaded(fileName);
                        // loadingFileName is cleared last; until then, loadCache refuses to start
                        // the same file again.
                        AudioCacheService.this.loadingFileName = "";
                        return;
                    }
                }
            } else if ("com.dranelix.LaguSenoritaMp3Offline.AudioCacheLoader.broadcast.CANCELLED".equals(intent.getAction())) {
                // A cancelled load is forwarded only when it is the load in flight; the current
                // map is left as it was.
                String fileName = intent.getStringExtra("com.dranelix.LaguSenoritaMp3Offline.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.sendCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.dranelix.LaguSenoritaMp3Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intent.getAction())) {
                String fileName = intent.getStringExtra("com.dranelix.LaguSenoritaMp3Offline.extra.FILENAME");
                // A missing merge source is only flagged in preferences; no event is broadcast for
                // it.
                if (intent.getBooleanExtra("com.dranelix.LaguSenoritaMp3Offline.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    // A missing plain load becomes a generic ERROR broadcast with an empty FILE
                    // extra.
                    AudioCacheService.this.sendError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.dranelix.LaguSenoritaMp3Offline.AudioCacheLoader.broadcast.ERROR".equals(intent.getAction())) {
                String fileName = intent.getStringExtra("com.dranelix.LaguSenoritaMp3Offline.extra.FILENAME");
                // Failed merge loads are ignored; only a failure of the load in flight produces an
                // ERROR broadcast.
                if (!intent.getBooleanExtra("com.dranelix.LaguSenoritaMp3Offline.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.sendError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. SAVED, CANCELLED and ERROR are each accepted only for
     * savingFileName. Each one clears that marker and then starts any load held in queuedFileName,
     * so a queued load begins only after the save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.dranelix.LaguSenoritaMp3Offline.AudioCacheSaver.broadcast.SAVED".equals(intent.getAction())) {
                String fileName = intent.getStringExtra("com.dranelix.LaguSenoritaMp3Offline.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // lastSaveTime is stamped when the saver reports success. Any change with an
                    // earlier lastChangeTime, including one made while the save ran, then counts
                    // as saved.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.dranelix.LaguSenoritaMp3Offline.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.dranelix.LaguSenoritaMp3Offline.extra.FILENAME", fileName);
                    AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
                    AudioCacheService.this.savingFileName = "";
                    // If the queued file is already loading, loadCache does nothing, and the queue
                    // entry is still dropped on the next line.
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            } else if ("com.dranelix.LaguSenoritaMp3Offline.AudioCacheSaver.broadcast.CANCELLED".equals(intent.getAction())) {
                String fileName = intent.getStringExtra("com.dranelix.LaguSenoritaMp3Offline.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.sendCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            } else if ("com.dranelix.LaguSenoritaMp3Offline.AudioCacheSaver.broadcast.ERROR".equals(intent.getAction())) {
                String fileName = intent.getStringExtra("com.dranelix.LaguSenoritaMp3Offline.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.sendError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads into cache files other than
     * the current one. KEY carries the source URL. Each result for a pending key releases that key
     * and one unit of activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            String path;
            if ("com.dranelix.LaguSenoritaMp3Offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.dranelix.LaguSenoritaMp3Offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    path = intent.getStringExtra("com.dranelix.LaguSenoritaMp3Offline.extra.PATH");
                    // The autoplay PendingIntent is fired before the pending check, so it runs
                    // even for keys this instance is not tracking. A cancelled PendingIntent is
                    // silently ignored.
                    if (intent.getBooleanExtra("com.dranelix.LaguSenoritaMp3Offline.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.dranelix.LaguSenoritaMp3Offline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // For a pending key: drop the URL, broadcast DOWNLOADED and decrement the
                    // count. At zero, the map is saved if it changed and the foreground
                    // notification is removed. A key that is not pending only gets the DOWNLOADED
                    // broadcast.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(key);
                            // pendingUrls goes back to null when it empties; isPending and
                            // addPendingUrl both handle a null set.
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.sendDownloaded(key, path);
                        AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                        // Clamped at zero. Example: after two downloads start, activeDownloads is
                        // 2. The first result takes it to 1 and nothing else happens; the second
                        // takes it to 0, which saves and stops the foreground state.
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                            return;
                        }
                        return;
                    }
                    AudioCacheService.this.sendDownloaded(key, path);
                }
            } else if ("com.dranelix.LaguSenoritaMp3Offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates only release bookkeeping; no AudioCache event is
                // broadcast for them.
                key = intent.getStringExtra("com.dranelix.LaguSenoritaMp3Offline.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingUrls != null) {
                        AudioCacheService.this.pendingUrls.remove(key);
                        if (AudioCacheService.this.pendingUrls.isEmpty()) {
                            AudioCacheService.this.pendingUrls = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.dranelix.LaguSenoritaMp3Offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.dranelix.LaguSenoritaMp3Offline.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingUrls != null) {
                        AudioCacheService.this.pendingUrls.remove(key);
                        if (AudioCacheService.this.pendingUrls.isEmpty()) {
                            AudioCacheService.this.pendingUrls = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader progress and results. isCurrentCache is true when the download was
     * started for the active cache file. Downloads for other files are acted on here only if the
     * current map already contains their URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fromUri;
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.dranelix.LaguSenoritaMp3Offline.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFileName);
            String toPath;
            Intent broadcast;
            // DOWNLOADING marks the entry, tracks the URL as pending, and rebroadcasts an
            // AudioCache DOWNLOADING event with the same URI and target path.
            if ("com.dranelix.LaguSenoritaMp3Offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.dranelix.LaguSenoritaMp3Offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cacheMap.contains(fromUri)) {
                        toPath = intent.getStringExtra("com.dranelix.LaguSenoritaMp3Offline.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setState(fromUri, CacheState.DOWNLOADING);
                        AudioCacheService.this.addPendingUrl(fromUri);
                        broadcast = new Intent();
                        broadcast.setAction("com.dranelix.LaguSenoritaMp3Offline.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.dranelix.LaguSenoritaMp3Offline.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.dranelix.LaguSenoritaMp3Offline.extra.TO_PATH", toPath);
                        AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            // saveFile decides whether this result uses up one unit of activeDownloads. It stays
            // true unless the download is neither for the current cache nor pending here.
            boolean saveFile = true;
            PendingIntent pendingIntent;
            if ("com.dranelix.LaguSenoritaMp3Offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.dranelix.LaguSenoritaMp3Offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cacheMap.contains(fromUri)) {
                        toPath = intent.getStringExtra("com.dranelix.LaguSenoritaMp3Offline.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setDownloaded(fromUri, true);
                        AudioCacheService.this.cacheMap.setState(fromUri, CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.dranelix.LaguSenoritaMp3Offline.extra.AUTOPLAY", false)) {
                            pendingIntent = intent.getParcelableExtra("com.dranelix.LaguSenoritaMp3Offline.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // A download for another cache file that is not in this instance's pending
                        // set was not counted through it, so the counter is left alone.
                        if (!(isCurrentCache || AudioCacheService.this.isPending(fromUri))) {
                            saveFile = false;
                        }
                        // The URL leaves pendingUrls whatever saveFile is, and DOWNLOADED is
                        // broadcast before the counter can end the foreground state.
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(fromUri);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.sendDownloaded(fromUri, toPath);
                        if (saveFile) {
                            AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the current map lacks the URL, as long as the download names
                    // a different cache file.
                    if (!isCurrentCache) {
                        // The download belongs to another cache file; the updater records it there.
                        String downloadedPath = intent.getStringExtra("com.dranelix.LaguSenoritaMp3Offline.extra.TO_PATH");
                        // The cache name, URI and path must all be non-empty. The updater gets
                        // every extra of the original broadcast, then the cache file name, KEY and
                        // PATH set explicitly. It starts as a foreground service and replies
                        // through AudioCacheUpdaterReceiver.
                        if (!(cacheFileName == null || cacheFileName.isEmpty() || fromUri == null || fromUri.isEmpty() || downloadedPath == null || downloadedPath.isEmpty())) {
                            Intent updaterIntent = new Intent("com.dranelix.LaguSenoritaMp3Offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.dranelix.LaguSenoritaMp3Offline.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.dranelix.LaguSenoritaMp3Offline.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.dranelix.LaguSenoritaMp3Offline.extra.PATH", downloadedPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.dranelix.LaguSenoritaMp3Offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.dranelix.LaguSenoritaMp3Offline.extra.FROM_URI");
                // PROGRESS only refreshes the notification; the map is not touched.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.dranelix.LaguSenoritaMp3Offline.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.dranelix.LaguSenoritaMp3Offline.extra.TOTAL_BYTES", 0);
                    String fileName = intent.getStringExtra("com.dranelix.LaguSenoritaMp3Offline.extra.TO_PATH");
                    // Only the file name from TO_PATH is shown. For example, /sdcard/music/a.mp3
                    // gives a.mp3 after the last slash, and a path with only backslashes is cut at
                    // the last backslash. A name with neither separator is shown whole; a missing
                    // path shows empty text.
                    if (fileName == null) {
                        fileName = "";
                    } else {
                        int lastIndexOf = fileName.lastIndexOf('/');
                        if (lastIndexOf < 0) {
                            lastIndexOf = fileName.lastIndexOf('\\');
                        }
                        if (lastIndexOf >= 0) {
                            fileName = fileName.substring(lastIndexOf + 1);
                        }
                    }
                    // The shared builder is changed and rebuilt, and notify uses the same id as
                    // startForeground, so this updates the foreground notification in place. Both
                    // byte counts are narrowed to int for setProgress.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.dranelix.LaguSenoritaMp3Offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // CANCELLED and ERROR both set the entry's state. Just as for DOWNLOADED, the
                // counter is released only for the current cache or a pending URL.
                fromUri = intent.getStringExtra("com.dranelix.LaguSenoritaMp3Offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.contains(fromUri))) {
                    AudioCacheService.this.cacheMap.setState(fromUri, CacheState.CANCELLED);
                    if (isCurrentCache || AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(fromUri);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.dranelix.LaguSenoritaMp3Offline.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.dranelix.LaguSenoritaMp3Offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.contains(fromUri))) {
                    AudioCacheService.this.cacheMap.setState(fromUri, CacheState.ERROR);
                    // An ERROR with a message is rebroadcast with the URI and message; without
                    // one, a generic ERROR with an empty FILE is sent.
                    String errorMessage = intent.getStringExtra("com.dranelix.LaguSenoritaMp3Offline.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        AudioCacheService.this.sendError();
                    } else {
                        AudioCacheService.this.sendError(fromUri, errorMessage);
                    }
                    if (isCurrentCache || AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(fromUri);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Process-wide registry from cache file name to map. putCacheMap creates it on first use as a
     * ConcurrentHashMap, and every instance of the service shares it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * The map currently in use. It is null only after onDestroy, which is why the public accessors
     * check it.
     */
    AudioCacheMap cacheMap;
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file the current map belongs to; empty until useCache sets it. Downloads
     * are tagged with it so their replies can be matched back.
     */
    String currentFileName = "";
    /**
     * Turns the map's deletion callbacks into DELETED or ERROR broadcasts; it is attached to each
     * map this service adopts.
     */
    private CacheDeletionListener deletionListener = new CacheDeletionListener() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                AudioCacheService.this.sendDeleted(fromUri, toPath);
            } else {
                AudioCacheService.this.sendError(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File name of the load in flight, or empty. Loader replies for any other name are ignored,
     * and loadCache will not restart this name while it is set.
     */
    private String loadingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * File name of the save in flight, or empty. Saver replies for other names are ignored, and
     * startSaver will not start a second save of this name.
     */
    private String savingFileName;
    private NotificationManager notificationManager;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * When set, receives each status change after the local STATUS_CHANGE broadcast has been sent.
     */
    private CacheStatusListener externalStatusListener;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Number of downloads started through download() that have not yet reported an end. It is kept
     * at zero or above, and the foreground notification is removed when it reaches zero.
     */
    private int activeDownloads;
    /**
     * Wall-clock stamps compared by hasChangedSinceSave. lastChangeTime moves on every status
     * change, merge and plain load; lastSaveTime moves when the saver reports SAVED.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * URLs of downloads this instance is waiting on, or null when there are none. download()
     * returns early for a URL already here instead of starting it again.
     */
    private Set<String> pendingUrls;
    /**
     * File name to load once the current save ends, or empty.
     */
    private String queuedFileName = "";

    /**
     * All field initializers, including both listeners, run before this body, so deletionListener
     * is already set here. The status listener is attached later, in onCreate.
     */
    public AudioCacheService() {
        this.cacheMap = new AudioCacheMap(getCapacity(), this.deletionListener);
    }

    /**
     * Stamps lastChangeTime so saveIfChanged sees unsaved work. Then broadcasts STATUS_CHANGE with
     * the state name and key, before calling the external listener.
     */
    private CacheStatusListener internalStatusListener = new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheState cacheState) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.dranelix.LaguSenoritaMp3Offline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dranelix.LaguSenoritaMp3Offline.extra.STATUS", cacheState.name());
            intent.putExtra("com.dranelix.LaguSenoritaMp3Offline.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, cacheState);
            }
        }
    };

    /**
     * Every map this service creates is given this same capacity.
     */
    static int getCapacity() {
        return 1024;
    }

    /**
     * Saves the current map under fileName. startSaver ignores a null or empty name, a null map,
     * or a name that is already being saved.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, this.cacheMap);
    }

    /**
     * This and the other setters and getters below pass the call to the current map. Once cacheMap
     * is null they do nothing, or return an empty default.
     */
    public final void setProgress(String key, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, progress);
        }
    }

    public final void setProgress(String key, int progress, CacheState cacheState) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, progress, cacheState);
        }
    }

    public final void setState(String key, CacheState cacheState) {
        if (this.cacheMap != null) {
            this.cacheMap.setState(key, cacheState);
        }
    }

    /**
     * Local broadcast carrying the source URI and the local path. The other send methods build
     * their events the same way, with CATEGORY_DEFAULT.
     */
    final void sendDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguSenoritaMp3Offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguSenoritaMp3Offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.dranelix.LaguSenoritaMp3Offline.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Switches to the map registered for fileName. If none is registered, a new empty map is
     * registered under that name and a load from storage is started; a LOADED reply for it calls
     * useCache again and finds it. Otherwise the registered map gets this service's listeners and,
     * when merge is true, takes in the entries of the map being replaced.
     */
    final void useCache(String fileName, boolean merge) {
        AudioCacheMap cacheMap = getCacheMap(fileName);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(getCapacity(), this.deletionListener);
            this.cacheMap.statusListener = this.internalStatusListener;
            putCacheMap(fileName, this.cacheMap);
            loadCache(fileName);
        } else {
            cacheMap.deletionListener = this.deletionListener;
            cacheMap.statusListener = this.internalStatusListener;
            if (merge && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.merge(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        // currentFileName changes in both branches, so downloads started after this point are
        // tagged with the new name even while its load is still running.
        this.currentFileName = fileName;
    }

    /**
     * Returns true when the URL is already pending, is already cached on disk, or a download was
     * started. Returns false for a null map, a null or empty URL, or no network. A cached entry
     * whose file is gone is downloaded again.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(url)) {
            return true;
        }
        if (!(this.cacheMap == null || url == null || url.length() <= 0)) {
            String path;
            // With overwrite set, this shortcut is skipped and a new file name is generated below.
            // The downloader itself is always sent OVERWRITE false.
            if (!overwrite && this.cacheMap.isDownloaded(url)) {
                path = this.cacheMap.getFilePath(url);
                if (new File(path).exists()) {
                    this.cacheMap.setState(url, CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.dranelix.LaguSenoritaMp3Offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dranelix.LaguSenoritaMp3Offline.extra.FROM_URI", url);
                    intent.putExtra("com.dranelix.LaguSenoritaMp3Offline.extra.TO_PATH", path);
                    this.broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // Order matters here. showForegroundNotification raises activeDownloads before the
            // downloader starts, and addPendingUrl marks the URL so the downloader's result
            // broadcasts pass isPending.
            if (NetworkUtils.isAvailable()) {
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                this.cacheMap.setState(url, CacheState.QUEUED);
                // The directory is created before a name is generated, and the name is stored in
                // the map, so getFilePath returns the target path sent as TO_PATH.
                new File(this.cacheMap.getDirectory()).mkdirs();
                path = this.cacheMap.generateFileName(url);
                this.cacheMap.setFileName(url, path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.dranelix.LaguSenoritaMp3Offline.extra.FROM_URI", url);
                downloadIntent.putExtra("com.dranelix.LaguSenoritaMp3Offline.extra.TO_PATH", this.cacheMap.getFilePath(url));
                downloadIntent.putExtra("com.dranelix.LaguSenoritaMp3Offline.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.dranelix.LaguSenoritaMp3Offline.extra.AUTOPLAY", autoplay);
                // AUDIO_CACHE_FILENAME ties the result to this cache file; FileDownloaderReceiver
                // compares it with currentFileName when the reply arrives.
                downloadIntent.putExtra("com.dranelix.LaguSenoritaMp3Offline.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                downloadIntent.putExtra("com.dranelix.LaguSenoritaMp3Offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.dranelix.LaguSenoritaMp3Offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.dranelix.LaguSenoritaMp3Offline.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.dranelix.LaguSenoritaMp3Offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(downloadIntent);
                addPendingUrl(url);
                return true;
            }
        }
        return false;
    }

    public final String getCacheDirectory() {
        return this.cacheMap != null ? this.cacheMap.getDirectory() : "";
    }

    /**
     * Starts AudioCacheLoader for fileName unless the name is null, empty or already loading. The
     * result comes back through AudioCacheLoaderReceiver.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dranelix.LaguSenoritaMp3Offline.extra.FILENAME", fileName);
            this.loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(this.queuedFileName)) {
                this.queuedFileName = "";
            }
        }
    }

    final void sendDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguSenoritaMp3Offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguSenoritaMp3Offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.dranelix.LaguSenoritaMp3Offline.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    public final void setDownloaded(String key, boolean downloaded) {
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * Generic error with no message. FILE is set to empty so receivers always find the extra.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguSenoritaMp3Offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguSenoritaMp3Offline.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    final void sendError(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguSenoritaMp3Offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguSenoritaMp3Offline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dranelix.LaguSenoritaMp3Offline.extra.FILE", file);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * False when nothing is pending or url is null.
     */
    final boolean isPending(String url) {
        return this.pendingUrls != null && url != null && this.pendingUrls.contains(url);
    }

    public final boolean download(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true whenever the URL is known and downloaded, even if its path is empty and nothing
     * more is done; false otherwise. A file already gone is unmarked at once. An existing file is
     * deleted on a background task, and only on success is the entry unmarked, set READY and a
     * DELETED event sent.
     */
    public final boolean delete(String url) {
        if (this.cacheMap != null && url != null && url.length() > 0 && this.cacheMap.isDownloaded(url)) {
            final String path = this.cacheMap.getFilePath(url);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            if (success) {
                                AudioCacheService.this.cacheMap.setDownloaded(url, false);
                                AudioCacheService.this.cacheMap.setState(url, CacheState.READY);
                                AudioCacheService.this.sendDeleted(url, path);
                                return;
                            }
                            AudioCacheService.this.sendError(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    this.cacheMap.setDownloaded(url, false);
                    this.cacheMap.setState(url, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final CacheItem getItem(String key) {
        return this.cacheMap != null ? this.cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean contains(String key) {
        return this.cacheMap != null && this.cacheMap.contains(key);
    }

    public final boolean isDownloaded(String key) {
        return this.cacheMap != null && this.cacheMap.isDownloaded(key);
    }

    public final String getFilePath(String key) {
        return this.cacheMap != null ? this.cacheMap.getFilePath(key) : "";
    }

    public final String getFileName(String key) {
        return this.cacheMap != null ? this.cacheMap.getFileName(key) : "";
    }

    final void sendLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguSenoritaMp3Offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguSenoritaMp3Offline.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void sendCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguSenoritaMp3Offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguSenoritaMp3Offline.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null map removes the entry instead of storing it, and a null or empty name is ignored. The
     * registry is created on first use.
     */
    public static void putCacheMap(String fileName, AudioCacheMap audioCacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (audioCacheMap != null) {
                    cacheMaps.put(fileName, audioCacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map is registered, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        return (fileName == null || fileName.length() <= 0 || cacheMaps == null) ? null : cacheMaps.get(fileName);
    }

    /**
     * fileName must be non-null. An empty name is never marked and gives false. Reads the flag
     * written by markNotFound.
     */
    static boolean isMarkedNotFound(Context context, String fileName) {
        if (fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                return sharedPreferences.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /**
     * Stores notfound_ followed by fileName as true in the private AudioCacheService preferences;
     * apply writes them to disk in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + fileName, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * The map is registered under fileName before the saver starts, so getCacheMap(fileName)
     * returns it while the save runs. Setting savingFileName blocks a second save of that name
     * until the saver reports back. The saver runs as a foreground service.
     */
    private void startSaver(String fileName, AudioCacheMap audioCacheMap) {
        if (fileName != null && fileName.length() > 0 && audioCacheMap != null && !fileName.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, audioCacheMap);
            intent.putExtra("com.dranelix.LaguSenoritaMp3Offline.extra.FILENAME", fileName);
            this.savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Called when downloads drain and on destroy. Saves the current map under currentFileName only
     * if a change is newer than the last confirmed save.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(this.currentFileName, this.cacheMap);
        }
    }

    /**
     * Example: a status change at 5000 ms after a save confirmed at 4000 ms gives true. A save
     * confirmed later, at 6000 ms, makes it false again.
     */
    private boolean hasChangedSinceSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once on the audio_cache channel and then reused. Callers change its content text and
     * progress before build, so the last values carry over into later notifications.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Each call counts one more active download and puts the service in the foreground under the
     * shared notification id.
     */
    private void showForegroundNotification(Notification notification) {
        this.activeDownloads = this.activeDownloads + 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Creates the set on first use; adding a URL that is already present keeps a single entry.
     */
    private void addPendingUrl(String url) {
        if (this.pendingUrls == null) {
            this.pendingUrls = new ArraySet<>();
        }
        this.pendingUrls.add(url);
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, for later clients.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up the broadcast manager, the notification channel, the map and four receivers. Each
     * receiver is created and registered only while its field is null, so none is registered
     * twice. The names of the load and save in flight start out empty.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The context is handed to NetworkUtils here, before any download can call
        // NetworkUtils.isAvailable.
        NetworkUtils.setContext(getApplicationContext());
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on, and this id must match the one in
        // getNotificationBuilder. The channel is low importance, hidden on the lock screen, with
        // no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // The constructor already made a map; it is replaced only if it is null or the
        // AudioCacheMap.EMPTY instance. The status listener is attached here, not in the
        // constructor.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(getCapacity(), this.deletionListener);
        }
        this.cacheMap.statusListener = this.internalStatusListener;
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranelix.LaguSenoritaMp3Offline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dranelix.LaguSenoritaMp3Offline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dranelix.LaguSenoritaMp3Offline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dranelix.LaguSenoritaMp3Offline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dranelix.LaguSenoritaMp3Offline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranelix.LaguSenoritaMp3Offline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dranelix.LaguSenoritaMp3Offline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dranelix.LaguSenoritaMp3Offline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranelix.LaguSenoritaMp3Offline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dranelix.LaguSenoritaMp3Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.dranelix.LaguSenoritaMp3Offline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dranelix.LaguSenoritaMp3Offline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranelix.LaguSenoritaMp3Offline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.dranelix.LaguSenoritaMp3Offline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.dranelix.LaguSenoritaMp3Offline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not recreate the service on its own
     * after killing it. SAVE_CACHE and LOAD_CACHE fall back to currentFileName when FILENAME is
     * missing or empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.dranelix.LaguSenoritaMp3Offline.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.dranelix.LaguSenoritaMp3Offline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.dranelix.LaguSenoritaMp3Offline.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            // With ONLY_IF_CHANGED true, the save runs only when hasChangedSinceSave; without it,
            // the save always runs.
            if (!intent.getBooleanExtra("com.dranelix.LaguSenoritaMp3Offline.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.dranelix.LaguSenoritaMp3Offline.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.dranelix.LaguSenoritaMp3Offline.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            loadCache(fileName);
        } else if (!action.equals("com.dranelix.LaguSenoritaMp3Offline.AudioCache.action.SET_ITEM")) {
            // SET_ITEM is accepted with no work. Other actions are checked for DOWNLOAD and
            // DELETE, and unknown ones are ignored.
            if (action.equals("com.dranelix.LaguSenoritaMp3Offline.AudioCache.action.DOWNLOAD")) {
                download(intent.getStringExtra("com.dranelix.LaguSenoritaMp3Offline.extra.FROM_URI"), intent.getBooleanExtra("com.dranelix.LaguSenoritaMp3Offline.extra.OVERWRITE", false), intent.getBooleanExtra("com.dranelix.LaguSenoritaMp3Offline.extra.AUTOPLAY", false), intent.getParcelableExtra("com.dranelix.LaguSenoritaMp3Offline.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.dranelix.LaguSenoritaMp3Offline.AudioCache.action.DELETE")) {
                delete(intent.getStringExtra("com.dranelix.LaguSenoritaMp3Offline.extra.FROM_URI"));
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered first, so no result reaches the service while it shuts down. The
     * map is then saved if it changed, while cacheMap is still set. Finally its listeners are cut,
     * so the map, which may stay in the static registry, no longer calls back into this instance.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveIfChanged();
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deletionListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
