/*
 * End-to-end Robolectric tests of downloading through AudioCacheService against a local HTTP
 * server. setUp serves a fixed song body as audio/mpeg, an HTML body as text/html for /page.mp3
 * and a 404 for /missing.mp3. Broadcast actions are recorded without their package prefix, so
 * tests can check their order and presence.
 */
package com.dranelix.LaguSenoritaMp3Offline;

import static com.dranelix.LaguSenoritaMp3Offline.RunAudioCacheService.EXTRA;
import static com.dranelix.LaguSenoritaMp3Offline.RunAudioCacheService.PREFIX;
import static com.dranelix.LaguSenoritaMp3Offline.RunAudioCacheService.runUntilIdle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dranelix.LaguSenoritaMp3Offline.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final byte[] SONG = new byte[50000];
    private final List<String> actions = new ArrayList<>();
    private final Application application = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String baseUrl;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Seeding with 7 fills the song with the same bytes on every run.
        new Random(7).nextBytes(SONG);
        // Port 0 lets the system pick a free port, which is read back below into baseUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = !exchange.getRequestURI().getPath().equals("/missing.mp3");
            boolean page = exchange.getRequestURI().getPath().equals("/page.mp3");
            byte[] body = page ? "<html></html>".getBytes() : SONG;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // The 404 still sends the song body; only the status code marks the file as missing.
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        RunAudioCacheService.listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction().substring(PREFIX.length()));
            }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadFetchesTheSongOnceAndPlaysIt() throws Exception {
        String url = baseUrl + "/senorita.mp3";
        // An immutable PendingIntent for the action play, which the test expects to be broadcast
        // once the download finishes.
        PendingIntent autoplay = PendingIntent.getBroadcast(application, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        runUntilIdle();

        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        assertTrue(actions.indexOf("AudioCache.broadcast.DOWNLOADING") < actions.indexOf("AudioCache.broadcast.DOWNLOADED"));
        assertTrue(service.isDownloaded(url));
        assertEquals(CacheState.DOWNLOADED, service.getItem(url).state);
        // The service is expected to leave the foreground once the download is done.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("play", shadowOf(application).getBroadcastIntents().get(0).getAction());

        actions.clear();
        // A second download of a cached URL must start no service and answer ALREADY_IN_CACHE
        // instead.
        service.download(url);
        assertNull(shadowOf(application).getNextStartedService());
        runUntilIdle();
        assertTrue(actions.contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aPageOrAMissingFileIsAnError() {
        // A 200 response carrying HTML and a 404 must both end as ERROR, leave no file and stop
        // the foreground; the path is the assert message that tells the two apart.
        for (String path : new String[]{"/page.mp3", "/missing.mp3"}) {
            String url = baseUrl + path;
            actions.clear();
            service.download(url);
            runUntilIdle();

            assertTrue(path, actions.contains("AudioCache.broadcast.ERROR"));
            assertEquals(path, CacheState.ERROR, service.getItem(url).state);
            assertFalse(path, new File(service.getFilePath(url)).exists());
            assertTrue(path, shadowOf(service).isForegroundStopped());
        }
    }
}
