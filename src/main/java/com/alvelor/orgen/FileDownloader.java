/*
 * Downloads files in the background for in-process listeners. Each start request with FROM_URI
 * becomes a Download, stored in downloads under that uri and run on a new thread. The thread
 * connects, checks the HTTP status and content type, and copies the body to TO_PATH while
 * broadcasting throttled progress. It then broadcasts one outcome, removes its own entry and stops
 * the service once no download remains. Cancel requests run on the main thread and only set a flag
 * that the copy loop reads, so the map and lastStartId are the state shared between threads.
 */
package com.alvelor.orgen;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, each download on its own thread, and reports by local broadcast
 * "com.example.orgen.FileDownloader.broadcast." DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
 * ERROR. Action "com.example.orgen.FileDownloader.action.CANCEL" stops the running download of
 * FROM_URI and deletes its partial file.
 */
public class FileDownloader extends Service {

    /** PROGRESS is broadcast at most this often. */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** Running downloads by FROM_URI. */
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    /**
     * Set on the main thread by every start and read by download threads when they stop the
     * service, hence volatile; stopSelf with it does nothing if a newer start has arrived since.
     */
    private volatile int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String fromUri = intent.getStringExtra("com.example.orgen.extra.FROM_URI");
        if ("com.example.orgen.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Only a download requested no later than the cancel is stopped.
            Download download = (fromUri != null) ? downloads.get(fromUri) : null;
            // A cancel without TIMESTAMP defaults to Long.MAX_VALUE and so stops any running
            // download of that uri, while a download requested without one has timestamp 0; a
            // download stamped 1000 survives a cancel stamped 900.
            if ((download != null) && (download.timestamp
                    <= intent.getLongExtra("com.example.orgen.extra.TIMESTAMP", Long.MAX_VALUE))) {
                download.cancel();
            } else if (downloads.isEmpty()) {
                // A cancel that finds nothing running still counts as a start, so the service
                // stops itself here when nothing is running; while other downloads run, their
                // threads stop it later.
                stopSelf(startId);
            }
        } else if (fromUri != null) {
            Download download = new Download(intent);
            // A second request for the same uri replaces the entry, so later cancels reach only
            // the newer download; the older one keeps running.
            downloads.put(fromUri, download);
            new Thread(download, "FileDownloader").start();
        }
        // Not sticky: after the process is killed the system does not restart the service with a
        // null intent, so each call here gets a real request.
        return START_NOT_STICKY;
    }

    /** One download, run on its own thread. */
    private final class Download implements Runnable {

        private final Intent request;
        private final String fromUri;
        private final String toPath;
        final long timestamp;
        /**
         * Written by cancel() on the main thread and read by the download thread between reads,
         * hence volatile.
         */
        private volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
            fromUri = request.getStringExtra("com.example.orgen.extra.FROM_URI");
            toPath = request.getStringExtra("com.example.orgen.extra.TO_PATH");
            timestamp = request.getLongExtra("com.example.orgen.extra.TIMESTAMP", 0);
        }

        /**
         * Stops the download before its next read. Disconnecting from here would wait for a read
         * that is in progress, since the connection's stream locks its reads and its close alike.
         */
        void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            File file = new File(toPath);
            String errorMessage = null;
            HttpURLConnection connection = null;
            // Sent before connecting, so listeners hear of the download even when connecting then
            // fails.
            broadcast("DOWNLOADING");
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                String accept = request.getStringExtra("com.example.orgen.extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // This call sends the request and waits for the headers; connect failures surface
                // here as IOException.
                int code = connection.getResponseCode();
                String contentType = connection.getContentType();
                ArrayList<String> unacceptable =
                        request.getStringArrayListExtra("com.example.orgen.extra.UNACCEPTABLE_MIME_TYPES");
                // Any status outside 200 to 299, such as 304 or 404, is an error and nothing is
                // saved; the content type is compared without parameters and in lower case, so
                // "Audio/MPEG; charset=x" is checked as "audio/mpeg".
                if ((code < 200) || (code > 299)) {
                    errorMessage = "HTTP " + code + " " + fromUri;
                } else if ((contentType != null) && (unacceptable != null) && unacceptable.contains(
                        contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                    errorMessage = "Unacceptable content type " + contentType + " " + fromUri;
                } else {
                    save(connection, file);
                }
            } catch (IOException e) {
                errorMessage = e.toString();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // A cancelled or failed download leaves no file; a cancel that lands after the copy
            // finished still deletes the complete file, since cancelled is read again here.
            if (cancelled || (errorMessage != null)) {
                file.delete();
            }
            // Cancel wins over an error: a cancelled download that also failed broadcasts only
            // CANCELLED.
            if (cancelled) {
                broadcast("CANCELLED");
            } else if (errorMessage != null) {
                Intent intent = intent("ERROR");
                intent.putExtra("com.example.orgen.extra.ERROR_MESSAGE", errorMessage);
                send(intent);
            } else {
                broadcast("DOWNLOADED");
            }
            // The two-argument remove drops the entry only while it still maps to this download,
            // so a newer request for the same uri keeps its entry.
            downloads.remove(fromUri, this);
            if (downloads.isEmpty()) {
                stopSelf(lastStartId);
            }
        }

        /** Copies the response body to the file until it ends or the download is cancelled. */
        private void save(HttpURLConnection connection, File file) throws IOException {
            // -1 when the server sends no length; it goes out as TOTAL_BYTES unchanged, so
            // receivers can get -1.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            // Starting at 0 makes the first chunk broadcast PROGRESS, as elapsedRealtime counts
            // from boot.
            long lastProgressTime = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                // cancelled is checked before each read, so a cancel takes effect after at most
                // one more blocking read; read gives -1 at the end of the body.
                for (int count; !cancelled && ((count = in.read(buffer)) > 0); ) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = SystemClock.elapsedRealtime();
                    // With the last broadcast at 10000 ms, chunks at 10300 and 10450 send nothing
                    // and one at 10550 sends PROGRESS; the last bytes may go unreported before
                    // DOWNLOADED.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                        lastProgressTime = now;
                        Intent intent = intent("PROGRESS");
                        intent.putExtra("com.example.orgen.extra.PROGRESS_BYTES", progressBytes);
                        intent.putExtra("com.example.orgen.extra.TOTAL_BYTES", totalBytes);
                        send(intent);
                    }
                }
            }
        }

        private void broadcast(String what) {
            send(intent(what));
        }

        /** A broadcast carrying the request's FROM_URI, TO_PATH, cache file name and AUTOPLAY extras. */
        private Intent intent(String what) {
            Intent intent = new Intent("com.example.orgen.FileDownloader.broadcast." + what);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.orgen.extra.FROM_URI", fromUri);
            intent.putExtra("com.example.orgen.extra.TO_PATH", toPath);
            intent.putExtra("com.example.orgen.extra.AUDIO_CACHE_FILENAME",
                    request.getStringExtra("com.example.orgen.extra.AUDIO_CACHE_FILENAME"));
            intent.putExtra("com.example.orgen.extra.AUTOPLAY",
                    request.getBooleanExtra("com.example.orgen.extra.AUTOPLAY", false));
            // Forwarded only when the request carries one, so receivers can test for its presence.
            PendingIntent autoPlayIntent = request.getParcelableExtra("com.example.orgen.extra.AUTOPLAY_INTENT");
            if (autoPlayIntent != null) {
                intent.putExtra("com.example.orgen.extra.AUTOPLAY_INTENT", autoPlayIntent);
            }
            return intent;
        }

        private void send(Intent intent) {
            // Local broadcasts reach only receivers registered in this process.
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }
    }
}
