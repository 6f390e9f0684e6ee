/*
 * Robolectric tests of saving, loading and merging cache index files through AudioCacheService and
 * its helper services. Each test drives the service with onStartCommand, lets runUntilIdle run the
 * started services and the main looper, and checks the last broadcast collected by the receiver
 * registered in setUp. Index files live in Robolectric's app files folder.
 */
package com.dranelix.LaguSenoritaMp3Offline;

import static com.dranelix.LaguSenoritaMp3Offline.RunAudioCacheService.EXTRA;
import static com.dranelix.LaguSenoritaMp3Offline.RunAudioCacheService.PREFIX;
import static com.dranelix.LaguSenoritaMp3Offline.RunAudioCacheService.runUntilIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dranelix.LaguSenoritaMp3Offline.CacheItem.CacheState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheIndexTest {
    private static final String URL = "http://127.0.0.1/songs/senorita.mp3";
    private final Application application = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        RunAudioCacheService.listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        });
    }

    private void start(AudioCacheService service, String action, String fileName) {
        // runUntilIdle also starts the loader or saver the service asked for, so the result
        // broadcast has arrived by the time this returns.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action." + action).putExtra(EXTRA + "FILENAME", fileName), 0, 1);
        runUntilIdle();
    }

    /**
     * Fails the test unless the newest broadcast's action ends in the given result.
     */
    private Intent last(String broadcast) {
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PREFIX + "AudioCache.broadcast." + broadcast, intent.getAction());
        return intent;
    }

    @Test
    public void aSavedIndexLoadsIntoANewServiceThatSavesItAgain() {
        service.setDownloaded(URL, true);
        service.cacheMap.setFileName(URL, "senorita.mp3");
        service.setState(URL, CacheState.DOWNLOADED);
        start(service, "SAVE_CACHE", "songs");
        assertEquals("songs", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        controller.destroy();
        // Clears the map registered as songs, so the new service below has to read it from disk
        // instead of reusing memory.
        AudioCacheService.putCacheMap("songs", null);

        AudioCacheService loaded = Robolectric.buildService(AudioCacheService.class).create().get();
        start(loaded, "LOAD_CACHE", "songs");
        assertEquals("songs", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(loaded.isDownloaded(URL));
        assertEquals("senorita.mp3", loaded.getFileName(URL));
        assertEquals(CacheState.DOWNLOADED, loaded.getItem(URL).state);

        // With a null file name the test expects the save to go to songs, the name last loaded.
        start(loaded, "SAVE_CACHE", null);
        assertEquals("songs", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void aMissingOrBrokenIndexIsAnErrorAndCanBeLoadedAgain() throws Exception {
        start(service, "LOAD_CACHE", "missing");
        last("ERROR");
        // Three bytes are not a valid serialization stream, so the read fails and the load must
        // report ERROR instead of crashing.
        Files.write(application.getFileStreamPath("broken").toPath(), new byte[]{1, 2, 3});
        start(service, "LOAD_CACHE", "broken");
        last("ERROR");

        // Without running the looper, this only checks that a new load after failures starts
        // AudioCacheLoader again.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing"), 0, 1);
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void anOldIndexIsMergedIntoTheCurrentOneAndDeleted() {
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getCapacity(), null);
        old.setDownloaded(URL + "?old", true);
        assertTrue(AudioCacheSaver.write(application, "old", old));
        service.setState(URL, CacheState.QUEUED);

        // The loader is started directly with MERGE_AND_DELETE. The asserts expect the old entries
        // merged into the service's map, the current QUEUED record kept, the old file gone and its
        // name marked not found.
        application.startService(new Intent(application, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        runUntilIdle();

        assertEquals("old", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isDownloaded(URL + "?old"));
        assertEquals(CacheState.QUEUED, service.getItem(URL).state);
        assertFalse(application.getFileStreamPath("old").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(application, "old"));
    }

    @Test
    public void aDownloadForAnotherIndexIsRecordedInThatFile() {
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getCapacity(), null);
        other.setState(URL + "?other", CacheState.READY);
        assertTrue(AudioCacheSaver.write(application, "other", other));

        // Simulates a finished download by hand, aimed at the index other and not at the service's
        // current index.
        LocalBroadcastManager.getInstance(application).sendBroadcast(new Intent(PREFIX + "FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FROM_URI", URL)
                .putExtra(EXTRA + "TO_PATH", "/music/senorita.mp3").putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other"));
        runUntilIdle();

        AudioCacheMap saved = AudioCacheLoader.read(application.getFileStreamPath("other"));
        assertTrue(saved.contains(URL + "?other"));
        assertTrue(saved.isDownloaded(URL));
        assertEquals(CacheState.DOWNLOADED, saved.getItem(URL).state);
        assertEquals("senorita.mp3", saved.getFileName(URL));
        assertEquals(URL, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The download lands only in other's file; the service's in-memory map gains no record for
        // URL.
        assertFalse(service.contains(URL));
    }
}
