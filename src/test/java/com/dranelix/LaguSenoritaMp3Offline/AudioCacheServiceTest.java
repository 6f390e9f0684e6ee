/*
 * Robolectric tests of AudioCacheService's in-memory behaviour: binding, status broadcasts,
 * deleting downloaded files and least-recently-used eviction. A receiver registered in setUp
 * collects broadcasts in order. runUntilIdle is needed wherever a file deletion or a started
 * service finishes asynchronously.
 */
package com.dranelix.LaguSenoritaMp3Offline;

import static com.dranelix.LaguSenoritaMp3Offline.RunAudioCacheService.EXTRA;
import static com.dranelix.LaguSenoritaMp3Offline.RunAudioCacheService.PREFIX;
import static com.dranelix.LaguSenoritaMp3Offline.RunAudioCacheService.runUntilIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dranelix.LaguSenoritaMp3Offline.CacheItem.CacheState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String URL = "http://127.0.0.1/songs/senorita.mp3";
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioCacheService service;

    @Before
    public void setUp() {
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        RunAudioCacheService.listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        });
    }

    /**
     * Marks url downloaded under fileName in the given map and writes a three-byte file at the
     * path the map derives, creating the Music folder first, so delete and eviction have a real
     * file to remove.
     */
    private File downloadedFile(AudioCacheMap cacheMap, String url, String fileName) throws Exception {
        cacheMap.setDownloaded(url, true);
        cacheMap.setFileName(url, fileName);
        File file = new File(cacheMap.getFilePath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return file;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundServiceSetsItemsAndBroadcastsStateChanges() {
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        assertSame(service, bound);

        bound.setState(URL, CacheState.DOWNLOADING);
        // The repeat is a no-op because setState reports only changes, so exactly one
        // STATUS_CHANGE is expected.
        bound.setState(URL, CacheState.DOWNLOADING);
        runUntilIdle();

        assertEquals(1, broadcasts.size());
        assertEquals(PREFIX + "AudioCache.broadcast.STATUS_CHANGE", broadcasts.get(0).getAction());
        assertEquals("DOWNLOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(URL, broadcasts.get(0).getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheState.DOWNLOADING, bound.getItem(URL).state);
    }

    @Test
    public void deleteRemovesTheFileOfADownloadedSongOnly() throws Exception {
        File file = downloadedFile(service.cacheMap, URL, "senorita.mp3");

        // The asserts expect the file gone, a DELETED broadcast with the file path as TO_PATH, and
        // the record back to READY and not downloaded.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.DELETE").putExtra(EXTRA + "FROM_URI", URL), 0, 1);
        runUntilIdle();

        assertFalse(file.exists());
        assertEquals(PREFIX + "AudioCache.broadcast.DELETED", broadcasts.get(0).getAction());
        assertEquals(file.getPath(), broadcasts.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isDownloaded(URL));
        assertEquals(CacheState.READY, service.getItem(URL).state);

        broadcasts.clear();
        // A key that was never downloaded must return false, broadcast nothing and create no
        // record.
        assertFalse(service.delete(URL + "?not-downloaded"));
        runUntilIdle();
        assertTrue(broadcasts.isEmpty());
        assertFalse(service.contains(URL + "?not-downloaded"));

        File offline = downloadedFile(service.cacheMap, URL + "?offline", "offline.mp3");
        // With no active network, deleting a downloaded file is still expected to succeed.
        shadowOf((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(service.delete(URL + "?offline"));
        runUntilIdle();
        assertFalse(offline.exists());
        assertFalse(service.isDownloaded(URL + "?offline"));
    }

    @Test
    public void aFullCacheDropsItsLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
        // Capacity 2 with the service's own deletion listener, so evicting a downloaded record
        // reaches the service and comes out as a DELETED broadcast.
        AudioCacheMap cacheMap = new AudioCacheMap(2, service.cacheMap.deletionListener);
        service.cacheMap = cacheMap;
        File oldest = downloadedFile(cacheMap, URL + "1", "1.mp3");
        service.setProgress(URL + "2", 10);
        // Adding the third key makes the size 3, so key 1, the least recently used, is evicted and
        // its file deleted on an AsyncTask that runUntilIdle lets finish.
        service.setProgress(URL + "3", 20);
        runUntilIdle();

        assertFalse(service.contains(URL + "1"));
        assertFalse(oldest.exists());
        assertEquals(PREFIX + "AudioCache.broadcast.DELETED", broadcasts.get(0).getAction());
        assertEquals(URL + "1", broadcasts.get(0).getStringExtra(EXTRA + "FROM_URI"));

        service.getItem(URL + "2");
        // getItem touched key 2, leaving the order 3, 2; adding 4 gives 3, 2, 4 and evicts 3.
        service.setProgress(URL + "4", 30);
        assertTrue(service.contains(URL + "2"));
        assertFalse(service.contains(URL + "3"));

        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setDownloaded(URL + "2", true);
        // Merging a downloaded key 2 replaces its record and moves it after 4; the size stays 2,
        // so nothing is evicted.
        cacheMap.merge(other);
        assertTrue(service.isDownloaded(URL + "2"));
        assertTrue(service.contains(URL + "4"));
    }
}
