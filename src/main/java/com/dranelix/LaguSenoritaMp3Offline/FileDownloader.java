/*
 * Downloads FROM_URI over HTTP into the file at TO_PATH on the IntentService worker thread,
 * reporting local broadcasts whose actions end in DOWNLOADING, PROGRESS, DOWNLOADED or ERROR, each
 * carrying every extra of the request. The response must be 2xx, and its media type must not
 * appear in the optional UNACCEPTABLE_MIME_TYPES list. Each failure is an IOException, which
 * deletes the partial file and reports ERROR with the exception text.
 */
package com.dranelix.LaguSenoritaMp3Offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.dranelix.LaguSenoritaMp3Offline.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.dranelix.LaguSenoritaMp3Offline.extra.TO_PATH"));
        // Sent before connecting, so receivers see DOWNLOADING even when the request then fails.
        send(broadcast(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.dranelix.LaguSenoritaMp3Offline.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.dranelix.LaguSenoritaMp3Offline.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters and case are dropped before the lookup: "text/html; charset=utf-8" is
            // checked as text/html.
            if (contentType != null && unacceptableTypes != null && unacceptableTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
            }
            // This is -1 when the server gives no length; percent then stays -1 below, and no
            // PROGRESS broadcast is sent.
            long totalBytes = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long lastPercent = -1;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long percent = totalBytes > 0 ? progressBytes * 100 / totalBytes : -1;
                    // Sends at most one PROGRESS per whole percent: for 50000 bytes, a first read
                    // of 8192 bytes gives 8192*100/50000 = 16 and sends, and later reads send only
                    // when that figure rises.
                    if (percent > lastPercent) {
                        lastPercent = percent;
                        send(broadcast(intent, "PROGRESS").putExtra("com.dranelix.LaguSenoritaMp3Offline.extra.PROGRESS_BYTES", progressBytes).putExtra("com.dranelix.LaguSenoritaMp3Offline.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            }
            // Sent after the streams are closed, so the file is complete; a failing close still
            // lands in the catch and reports ERROR.
            send(broadcast(intent, "DOWNLOADED"));
        } catch (IOException e) {
            file.delete();
            send(broadcast(intent, "ERROR").putExtra("com.dranelix.LaguSenoritaMp3Offline.extra.ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private static Intent broadcast(Intent intent, String result) {
        return new Intent("com.dranelix.LaguSenoritaMp3Offline.FileDownloader.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
    }
}
