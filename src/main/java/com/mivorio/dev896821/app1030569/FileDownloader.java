/*
 * Each start queues one request on the shared worker. download answers DOWNLOADING, then PROGRESS
 * for each buffer, then DOWNLOADED; on any IOException it removes the target file and answers
 * ERROR or CANCELLED instead. reply copies FROM_URI and AUDIO_CACHE_FILENAME into every answer so
 * a receiver can match it to its request, and TO_PATH is added to every answer except CANCELLED
 * and ERROR.
 */
package com.mivorio.dev896821.app1030569;

import android.app.PendingIntent;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches a URI (http, https or file) into a file, one download after another off the main
 * thread, and reports each step as a FileDownloader broadcast. Stopping the service cancels the
 * download under way and those still queued, and removes the partial file.
 */
public class FileDownloader extends BackgroundService {

    private static final String BROADCAST = "com.mivorio.dev896821.app1030569.FileDownloader.broadcast.";

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                download(intent);
            }
        }, startId);
        return START_NOT_STICKY;
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        // A request still queued when the service stopped answers CANCELLED without opening
        // anything.
        if (cancelled) {
            answer(reply(request, "CANCELLED"));
            return;
        }
        answer(reply(request, "DOWNLOADING").putExtra(EXTRA + "TO_PATH", toPath));
        File file = new File(toPath);
        try {
            URLConnection connection = new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // getResponseCode connects and reads the status. Codes of 400 and above end as
                // ERROR with the code and message, while other codes go on to the body.
                if (http.getResponseCode() >= 400)
                    throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters and letter case are dropped before the check, so "Audio/MPEG; charset=x"
            // is compared as "audio/mpeg"; the list must hold lower-case types to match.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException("Unacceptable content type " + type + ": " + fromUri);

            // This is -1 when the server gives no length, and it is passed on as TOTAL_BYTES
            // unchanged.
            long total = connection.getContentLength();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                int count;
                // Checked before each read, so a stop takes effect within one buffer of at most
                // 65536 bytes.
                while (!cancelled && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    done += count;
                    answer(reply(request, "PROGRESS").putExtra(EXTRA + "TO_PATH", toPath)
                            .putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            // Thrown rather than returned, so the catch deletes the partial file and answers
            // CANCELLED.
            if (cancelled)
                throw new IOException("Cancelled: " + fromUri);
            answer(reply(request, "DOWNLOADED").putExtra(EXTRA + "TO_PATH", toPath)
                    .putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                    .putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")));
        } catch (IOException e) {
            // Runs on every failure, including one before any byte was written, and its result is
            // not checked.
            file.delete();
            // A stop takes precedence over the failure's cause. Otherwise an exception without a
            // message is described by toString, so ERROR_MESSAGE is never null.
            if (cancelled)
                answer(reply(request, "CANCELLED"));
            else
                answer(reply(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                        e.getMessage() != null ? e.getMessage() : e.toString()));
        }
    }

    /**
     * A broadcast of the event for the request's URI and cache file.
     */
    private static Intent reply(Intent request, String event) {
        return new Intent(BROADCAST + event)
                .putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"))
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
    }
}
