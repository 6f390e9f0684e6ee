/*
 * Writes the in-memory cache index registered with AudioCacheService under the FILENAME extra to
 * the app's private file of the same name, then broadcasts SAVED or ERROR with the request's
 * extras copied. ERROR covers both no map registered under that name and a failed write.
 */
package com.dranelix.LaguSenoritaMp3Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs as a foreground service with a minimal notification on the audio_cache channel,
        // using the same notification id as AudioCacheUpdater.
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dranelix.LaguSenoritaMp3Offline.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String result = cacheMap != null && write(this, fileName, cacheMap) ? "SAVED" : "ERROR";
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.dranelix.LaguSenoritaMp3Offline.AudioCacheSaver.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }

    static boolean write(Context context, String fileName, AudioCacheMap cacheMap) {
        // MODE_PRIVATE replaces any existing file of that name; this static write is also used by
        // AudioCacheUpdater and the tests.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(cacheMap);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
