/*
 * Shared test harness: the constants give the action and extra prefixes that every test builds
 * names from, listen subscribes to all AudioCache broadcasts, and runUntilIdle stands in for
 * Android's scheduling. Tests call listen in setUp and runUntilIdle after each step, because
 * started services and background work finish only inside it.
 */
package com.dranelix.LaguSenoritaMp3Offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The start. Android starts AudioCacheService; here Robolectric is its host and this class plays
 * Android's part: it sends the service one intent per step, starts each service the app asks for,
 * runs the main looper until nothing is left to do, and prints every broadcast of the service.
 *
 *   mvn -q test -Dtest=RunAudioCacheService -Dsteps="DOWNLOAD url; SAVE_CACHE songs; LOAD_CACHE songs; DELETE url"
 */
@RunWith(RobolectricTestRunner.class)
public class RunAudioCacheService {
    static final String PREFIX = "com.dranelix.LaguSenoritaMp3Offline.";
    static final String EXTRA = PREFIX + "extra.";
    /**
     * The result names listen subscribes to; a broadcast whose name is missing here reaches no
     * test receiver.
     */
    private static final String[] BROADCASTS = {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"};

    @Test
    public void run() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StringBuilder line = new StringBuilder(intent.getAction().substring(PREFIX.length()));
                for (String key : intent.getExtras().keySet()) {
                    // Extra keys are printed without the EXTRA prefix, e.g. FILENAME=songs.
                    line.append(' ').append(key.substring(EXTRA.length())).append('=').append(intent.getExtras().get(key));
                }
                System.out.println(line);
                // For a finished download it also prints the file size, to show that the bytes
                // reached TO_PATH.
                if (intent.getAction().endsWith(".DOWNLOADED")) {
                    File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
                    System.out.println("  file " + file + " holds " + file.length() + " bytes");
                }
            }
        });
        // Example: "SAVE_CACHE songs" gives the action AudioCache.action.SAVE_CACHE with
        // FILENAME=songs, while "DELETE url" puts url in FROM_URI. Empty steps, such as one after
        // a trailing semicolon or all of them when no steps property is set, are skipped.
        for (String step : System.getProperty("steps", "").split(";")) {
            String[] words = step.trim().split("\\s+", 2);
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + step.trim());
            Intent intent = new Intent(PREFIX + "AudioCache.action." + words[0]);
            if (words.length > 1) {
                boolean uri = words[0].equals("DOWNLOAD") || words[0].equals("DELETE");
                intent.putExtra(EXTRA + (uri ? "FROM_URI" : "FILENAME"), words[1]);
            }
            service.onStartCommand(intent, 0, 1);
            runUntilIdle();
        }
    }

    /** Registers a receiver for every broadcast that AudioCacheService sends. */
    static void listen(BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        for (String name : BROADCASTS) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    /** Starts every service the app asked for and runs the main looper until all is done and quiet. */
    static void runUntilIdle() {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        List<ServiceController<? extends Service>> services = new ArrayList<>();
        long quietSince = System.currentTimeMillis();
        // Ends only after 300 ms with no looper work, no new service start and every started
        // service stopped by itself; any activity restarts the quiet period.
        while (System.currentTimeMillis() - quietSince < 300) {
            boolean busy = !mainLooper.isIdle();
            mainLooper.idle();
            Intent started;
            // Each service the app started is created and given its start command here, because
            // Robolectric records starts without running them.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                services.add(Robolectric.buildService(serviceClass(started), started).create().startCommand(0, 1));
                busy = true;
            }
            for (ServiceController<? extends Service> controller : services) {
                // An IntentService stops itself once its queue is empty, so an unfinished one
                // keeps the loop busy.
                busy |= !shadowOf(controller.get()).isStoppedBySelf();
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            }
            try {
                // Pauses so worker threads and AsyncTasks can post their results to the main
                // looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // Needs an intent with an explicit component whose class extends Service.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
