/*
 * Loads a cache index in the background: reads the serialized AudioCacheMap stored in the app's
 * private file named by the FILENAME extra, registers it with AudioCacheService.putCacheMap under
 * that name, and reports the outcome as a local broadcast whose action ends in LOADED, ERROR or
 * FILE_NOT_FOUND. The reply copies every extra of the request, so receivers can match it to what
 * they asked for.
 */
package com.dranelix.LaguSenoritaMp3Offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dranelix.LaguSenoritaMp3Offline.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            AudioCacheMap cacheMap = read(file);
            // Reached only when the file exists, so from here a failed read reports ERROR rather
            // than FILE_NOT_FOUND.
            result = "ERROR";
            if (cacheMap != null) {
                AudioCacheService.putCacheMap(fileName, cacheMap);
                result = "LOADED";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.dranelix.LaguSenoritaMp3Offline.AudioCacheLoader.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }

    /**
     * Returns null instead of throwing when the stream is unreadable, holds an unknown class or
     * holds another type; its listeners are transient, so a map read here has none set.
     */
    static AudioCacheMap read(File file) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (AudioCacheMap) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }
}
