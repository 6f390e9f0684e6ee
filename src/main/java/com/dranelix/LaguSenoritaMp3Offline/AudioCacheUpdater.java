/*
 * Records a finished download in a cache index file. For the SET_DOWNLOADED action it takes the
 * index named by AUDIO_CACHE_FILENAME from AudioCacheService if one is registered there; otherwise
 * it reads the index from disk or starts an empty one with the service's capacity. It then marks
 * the KEY record downloaded, with state DOWNLOADED and the file name of PATH, writes the index
 * back and broadcasts SAVED or ERROR. Other actions are ignored and get no broadcast.
 */
package com.dranelix.LaguSenoritaMp3Offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.dranelix.LaguSenoritaMp3Offline.CacheItem.CacheState;

import java.io.File;

public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.dranelix.LaguSenoritaMp3Offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.dranelix.LaguSenoritaMp3Offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dranelix.LaguSenoritaMp3Offline.extra.KEY");
        String path = intent.getStringExtra("com.dranelix.LaguSenoritaMp3Offline.extra.PATH");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        if (cacheMap == null) {
            File file = getFileStreamPath(fileName);
            // A file that exists but cannot be read leaves cacheMap null, which ends as ERROR
            // without writing anything.
            cacheMap = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(AudioCacheService.getCapacity(), null);
        }
        String result = "ERROR";
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, true);
            cacheMap.setState(key, CacheState.DOWNLOADED);
            // Only the last path part is stored, e.g. /music/senorita.mp3 becomes senorita.mp3;
            // getFilePath later joins it to the Music folder.
            cacheMap.setFileName(key, new File(path).getName());
            if (AudioCacheSaver.write(this, fileName, cacheMap)) {
                result = "SAVED";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.dranelix.LaguSenoritaMp3Offline.AudioCacheUpdater.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
